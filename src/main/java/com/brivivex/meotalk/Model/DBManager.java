/*
 * Keeps the chat app's contacts, messages and groups in a local SQLite file through Android's
 * SQLiteOpenHelper, with one table for each kind of record. Each add method first counts the
 * matching rows, then either updates or inserts, so contacts are keyed by userId, groups by
 * groupId and messages by their msgTime value. The read methods rebuild User, ChatMsg and Group
 * objects from cursor columns by position, which relies on the CREATE TABLE column order in
 * onCreate. Booleans are written as the text "true" or "false" and are queried by that text. The
 * constructor also stores itself in a static field that getInstance returns, so getInstance gives
 * null until an instance has been built.
 */
package com.brivivex.meotalk.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivivex.meotalk.Global.GlobalFunctions;

import java.util.LinkedList;
import java.util.List;

public class DBManager extends SQLiteOpenHelper {

    /**
     * Schema version passed to SQLiteOpenHelper; raising it above the version stored in an
     * existing file makes the helper call onUpgrade, which drops all three tables and every row in
     * them.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Prefix of the database file name; the constructor appends an underscore, the caller's dbName
     * and ".db".
     */
    private static final String DATABASE_NAME = "MeoTalk_DB";
    private static final String TABLE_CONTACTS = "Contacts";
    private static final String TABLE_MESSAGES = "Messages";
    private static final String TABLE_GROUPS = "Groups";
    private static final String COL_CONTACTS_ID = "id";
    private static final String COL_CONTACTS_USERID = "userId";
    private static final String COL_CONTACTS_USERNAME = "userName";
    private static final String COL_CONTACTS_EMAIL = "email";
    private static final String COL_CONTACTS_LASTMSG = "lastMsg";
    private static final String COL_CONTACTS_LASTTIME = "lastTime";
    private static final String COL_CONTACTS_ISFRIEND = "isFriend";
    private static final String COL_CONTACTS_JSONSTR = "jsonStr";
    private static final String COL_CONTACTS_AVATAR = "avatar";
    private static final String COL_CONTACTS_BGPHOTOPATH = "bgPhotoPath";
    private static final String COL_CONTACTS_BGPHOTOID = "bgPhotoID";
    private static final String COL_CONTACTS_PHONENUM = "phoneNum";
    private static final String COL_CONTACTS_BIRTHDAY = "birthday";
    private static final String COL_CONTACTS_INTERESTS = "interests";
    private static final String COL_CONTACTS_ETHCITY = "ethcity";
    private static final String COL_CONTACTS_COMPANY = "company";
    private static final String COL_CONTACTS_OCCUPATION = "occupation";
    private static final String COL_CONTACTS_EDUCATION = "education";
    private static final String COL_CONTACTS_DESCRIPTION = "description";
    private static final String COL_CONTACTS_MOOD = "mood";

    /**
     * Contact columns in the same order as the CREATE TABLE statement, so cursor index 1 is
     * userId, 6 isFriend, 10 bgPhotoID and 19 mood, whether a query uses this projection
     * (getContact) or SELECT * (getAllMyContacts).
     */
    private static final String[] COLUMNS_CONTACTS = {
            COL_CONTACTS_ID,
            COL_CONTACTS_USERID,
            COL_CONTACTS_USERNAME,
            COL_CONTACTS_EMAIL,
            COL_CONTACTS_LASTMSG,
            COL_CONTACTS_LASTTIME,
            COL_CONTACTS_ISFRIEND,
            COL_CONTACTS_JSONSTR,
            COL_CONTACTS_AVATAR,
            COL_CONTACTS_BGPHOTOPATH,
            COL_CONTACTS_BGPHOTOID,
            COL_CONTACTS_PHONENUM,
            COL_CONTACTS_BIRTHDAY,
            COL_CONTACTS_INTERESTS,
            COL_CONTACTS_ETHCITY,
            COL_CONTACTS_COMPANY,
            COL_CONTACTS_OCCUPATION,
            COL_CONTACTS_EDUCATION,
            COL_CONTACTS_DESCRIPTION,
            COL_CONTACTS_MOOD
    };

    private static final String COL_MESSAGES_ID = "id";
    private static final String COL_MESSAGES_MSG = "message";
    private static final String COL_MESSAGES_FROM_USERID = "fromUserId";
    private static final String COL_MESSAGES_FROM_GROUPID = "fromGroupId";
    private static final String COL_MESSAGES_TO_USERID = "toUserId";
    private static final String COL_MESSAGES_TO_GROUPID = "toGroupId";
    private static final String COL_MESSAGES_MSG_TIME = "msgTime";
    private static final String COL_MESSAGES_ISFROM = "isFrom";
    private static final String COL_MESSAGES_IMGPATH = "imagePath";
    private static final String COL_MESSAGES_VOIPATH = "voicePath";
    private static final String COL_MESSAGES_MEDIAPATH = "mediaPath";
    private static final String COL_MESSAGES_HASSEEN = "hasSeen";
    private static final String COL_MESSAGES_MEDIAID = "mediaId";
    private static final String COL_MESSAGES_MEDIATYPE = "mediaType";
    private static final String COL_MESSAGES_ISSUCCEED = "isSucceed";
    private static final String COL_MESSAGES_LAT = "lat";
    private static final String COL_MESSAGES_LNG = "lng";
    private static final String COL_MESSAGES_CNAME = "cname";
    private static final String COL_MESSAGES_CPNUM = "cpnum";

    /**
     * Message columns in table order: index 2 fromUserId, 3 toUserId, 4 fromGroupId, 5 toGroupId,
     * 6 msgTime, 15 lat, 16 lng, 18 cpnum; the message getters read cursor positions in exactly
     * this order.
     */
    private static final String[] COLUMNS_MESSAGES = {
            COL_MESSAGES_ID,
            COL_MESSAGES_MSG,
            COL_MESSAGES_FROM_USERID,
            COL_MESSAGES_TO_USERID,
            COL_MESSAGES_FROM_GROUPID,
            COL_MESSAGES_TO_GROUPID,
            COL_MESSAGES_MSG_TIME,
            COL_MESSAGES_ISFROM,
            COL_MESSAGES_IMGPATH,
            COL_MESSAGES_VOIPATH,
            COL_MESSAGES_MEDIAPATH,
            COL_MESSAGES_HASSEEN,
            COL_MESSAGES_MEDIAID,
            COL_MESSAGES_MEDIATYPE,
            COL_MESSAGES_ISSUCCEED,
            COL_MESSAGES_LAT,
            COL_MESSAGES_LNG,
            COL_MESSAGES_CNAME,
            COL_MESSAGES_CPNUM
    };

    private static final String COL_GROUP_ID = "id";
    private static final String COL_GROUP_GROUPID = "groupId";
    private static final String COL_GROUP_GROUPNAME = "groupname";
    private static final String COL_GROUP_GROUPDESC = "groupdesc";
    private static final String COL_GROUP_USERS = "users";
    private static final String COL_GROUP_OWNERID = "ownerid";
    private static final String COL_GROUP_LASTMSG = "lastMsg";
    private static final String COL_GROUP_LASTTIME = "lastTIme";
    private static final String COL_GROUP_JSONSTR = "jsonStr";
    private static final String COL_GROUP_LEVEL = "groupLevel";
    private static final String COL_GROUP_NUM = "groupNum";
    private static final String COL_GROUP_TYPE = "groupType";
    private static final String COL_GROUP_NOTE = "groupNote";
    private static final String COL_GROUP_FOUNDTIME = "foundTime";

    /**
     * Group columns in table order, used as the projection in getGroup and getMyGroup; index 4
     * holds the serialized member list and indices 5, 9 and 10 are parsed as integers.
     */
    private static final String[] COLUMNS_GROUPS = {
            COL_GROUP_ID,
            COL_GROUP_GROUPID,
            COL_GROUP_GROUPNAME,
            COL_GROUP_GROUPDESC,
            COL_GROUP_USERS,
            COL_GROUP_OWNERID,
            COL_GROUP_LASTMSG,
            COL_GROUP_LASTTIME,
            COL_GROUP_JSONSTR,
            COL_GROUP_LEVEL,
            COL_GROUP_NUM,
            COL_GROUP_TYPE,
            COL_GROUP_NOTE,
            COL_GROUP_FOUNDTIME
    };

    /**
     * Instance handed out by getInstance; every call to the constructor overwrites it, so it
     * always refers to the most recently built DBManager, and it is null before any has been
     * built.
     */
    private static DBManager sInstance = null;

    /**
     * Returns the last constructed instance without creating one, so callers must construct a
     * DBManager first or they receive null.
     */
    public static DBManager getInstance() {
        return sInstance;
    }

    public DBManager(Context context, String dbName) {
        // Builds a separate file for each dbName; for example, dbName "42" opens
        // "MeoTalk_DB_42.db", whose tables are independent of every other file.
        super(context, DATABASE_NAME + "_" + dbName + ".db", null, DATABASE_VERSION);

        // Registers this object for getInstance; this happens on every construction, not just the
        // first.
        sInstance = this;
    }

    /**
     * SQLiteOpenHelper calls this when the file has no schema yet, and onUpgrade calls it after
     * dropping the tables; IF NOT EXISTS leaves a table that already exists untouched. Each
     * table's id is an AUTOINCREMENT key that the getters skip, because they start reading at
     * index 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // SQL statement to create a contacts table
        String CREATE_CONTACT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + " (" +
                COL_CONTACTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_CONTACTS_USERID + " INTEGER ," +
                COL_CONTACTS_USERNAME + " TEXT, " +
                COL_CONTACTS_EMAIL + " TEXT, " +
                COL_CONTACTS_LASTMSG + " TEXT, " +
                COL_CONTACTS_LASTTIME + " TEXT, " +
                COL_CONTACTS_ISFRIEND + " TEXT, " +
                COL_CONTACTS_JSONSTR + " TEXT, " +
                COL_CONTACTS_AVATAR + " TEXT, " +
                COL_CONTACTS_BGPHOTOPATH + " TEXT, " +
                COL_CONTACTS_BGPHOTOID + " INTEGER, " +
                COL_CONTACTS_PHONENUM + " TEXT, " +
                COL_CONTACTS_BIRTHDAY + " TEXT, " +
                COL_CONTACTS_INTERESTS + " TEXT, " +
                COL_CONTACTS_ETHCITY + " TEXT, " +
                COL_CONTACTS_COMPANY + " TEXT, " +
                COL_CONTACTS_OCCUPATION + " TEXT, " +
                COL_CONTACTS_EDUCATION + " TEXT, " +
                COL_CONTACTS_DESCRIPTION + " TEXT, " +
                COL_CONTACTS_MOOD + " TEXT )";

        // create contacts table
        db.execSQL(CREATE_CONTACT_TABLE);

        // SQL statement to create a message table
        String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES + " (" +
                COL_MESSAGES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," +
                COL_MESSAGES_MSG + " TEXT ," +
                COL_MESSAGES_FROM_USERID + " INTEGER ," +
                COL_MESSAGES_TO_USERID + " INTEGER ," +
                COL_MESSAGES_FROM_GROUPID + " INTEGER ," +
                COL_MESSAGES_TO_GROUPID + " INTEGER ," +
                COL_MESSAGES_MSG_TIME + " LONG ," +
                COL_MESSAGES_ISFROM + " TEXT ," +
                COL_MESSAGES_IMGPATH + " TEXT ," +
                COL_MESSAGES_VOIPATH + " TEXT ," +
                COL_MESSAGES_MEDIAPATH + " TEXT ," +
                COL_MESSAGES_HASSEEN + " TEXT ," +
                COL_MESSAGES_MEDIAID + " INTEGER ," +
                COL_MESSAGES_MEDIATYPE + " TEXT ," +
                COL_MESSAGES_ISSUCCEED + " TEXT ," +
                COL_MESSAGES_LAT + " TEXT ," +
                COL_MESSAGES_LNG + " TEXT ," +
                COL_MESSAGES_CNAME + " TEXT ," +
                COL_MESSAGES_CPNUM + " TEXT )";

        // create messages table
        db.execSQL(CREATE_MESSAGES_TABLE);

        // SQL statement to create a group table
        String CREATE_MYGROUP_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUPS + " (" +
                COL_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," +
                COL_GROUP_GROUPID + " INTEGER ," +
                COL_GROUP_GROUPNAME + " TEXT ," +
                COL_GROUP_GROUPDESC + " TEXT ," +
                COL_GROUP_USERS + " TEXT ," +
                COL_GROUP_OWNERID + " INTEGER ," +
                COL_GROUP_LASTMSG + " TEXT ," +
                COL_GROUP_LASTTIME + " TEXT ," +
                COL_GROUP_JSONSTR + " TEXT ," +
                COL_GROUP_LEVEL + " INTEGER ," +
                COL_GROUP_NUM + " INTEGER ," +
                COL_GROUP_TYPE + " TEXT ," +
                COL_GROUP_NOTE + " TEXT ," +
                COL_GROUP_FOUNDTIME + " TEXT )";

        // create groups table
        db.execSQL(CREATE_MYGROUP_TABLE);
    }

    /**
     * Handles any version change by discarding all stored contacts, messages and groups and then
     * rebuilding the empty schema; no data is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older tables if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        // Each table is dropped before onCreate runs, so onCreate's IF NOT EXISTS then creates all
        // three afresh with the current column lists.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);

        // create fresh tables
        this.onCreate(db);
    }

    //---------------------------------------------------------------------

    /**
     * add methods for Contact
     * */
    public void addContact(User contact){

        // Acts as an upsert keyed on userId: if a row with this userId exists, updateContact
        // rewrites it, and otherwise a new row is inserted. getCountOfContact closes the database,
        // so the getWritableDatabase call below opens it again.
        if (getCountOfContact(contact) > 0) {
            updateContact(contact);
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_CONTACTS_USERID, contact.getUserId());
        values.put(COL_CONTACTS_USERNAME, contact.getUserName());
        values.put(COL_CONTACTS_EMAIL, contact.getEmail());
        values.put(COL_CONTACTS_LASTMSG, contact.getLastMsg());
        values.put(COL_CONTACTS_LASTTIME, contact.getLastTime());
        // Stores the flag as the text "true" or "false"; getAllFriends selects on the literal
        // 'true', and the getters parse it back with Boolean.parseBoolean.
        values.put(COL_CONTACTS_ISFRIEND, String.valueOf(contact.isFriend()));
        values.put(COL_CONTACTS_JSONSTR, contact.getJsonStr());
        values.put(COL_CONTACTS_AVATAR, contact.getPhotoUrl());
        values.put(COL_CONTACTS_BGPHOTOPATH, contact.getBgPhotoUrl());
        // bgPhotoID is an INTEGER column that the getters read as a string and pass to
        // Integer.parseInt, so a row with NULL here would make those reads throw
        // NumberFormatException.
        values.put(COL_CONTACTS_BGPHOTOID, contact.getBgPhotoId());
        values.put(COL_CONTACTS_PHONENUM, contact.getPhonenumber());
        values.put(COL_CONTACTS_BIRTHDAY, contact.getBirthday());
        values.put(COL_CONTACTS_INTERESTS, contact.getInterests());
        values.put(COL_CONTACTS_ETHCITY, contact.getEthnicity());
        values.put(COL_CONTACTS_COMPANY, contact.getCompany());
        values.put(COL_CONTACTS_OCCUPATION, contact.getOccupation());
        values.put(COL_CONTACTS_EDUCATION, contact.getEducation());
        values.put(COL_CONTACTS_DESCRIPTION, contact.getDescription());
        values.put(COL_CONTACTS_MOOD, contact.getMood());

        // The returned row id (or -1 on failure) is ignored; the row's id comes from
        // AUTOINCREMENT, and lookups go by userId.
        db.insert(TABLE_CONTACTS, null, values);
        db.close();
    }

    /**
     * get counts of Contact
     * */
    public int getCountOfContact(User contact) {
        // Counts rows whose userId equals the contact's; for example, userId 7 binds the text "7",
        // which SQLite converts to the number 7 because the column has INTEGER affinity, giving 0
        // when absent or 1 after one addContact.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        try {
            String selectQuery = "SELECT COUNT(*) FROM " + TABLE_CONTACTS + " WHERE " + COL_CONTACTS_USERID + " = ?";
            c = db.rawQuery(selectQuery, new String[]{ String.valueOf(contact.getUserId()) });

            // COUNT(*) yields one row even when nothing matches, so this branch only guards
            // against an empty cursor; no match reaches the next line as a count of 0.
            if (c.moveToFirst() == false) return 0;

            return c.getInt(0);
        } finally {
              if (c != null) c.close();
              // The finally block closes the cursor and the database on every return path,
              // including both early returns above.
              if (db != null) db.close();
        }
    }

    /**
     * get methods for Contact(s)
     * */
    public User getContact(int id) {

        // Looks up a contact by its userId (not by the AUTOINCREMENT id column) and returns the
        // first matching row as a new User, or null when no row matches.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_CONTACTS, // a. table
                COLUMNS_CONTACTS, // b. column names
                COL_CONTACTS_USERID + " = ?", // c. selections
                new String[]{String.valueOf(id)}, // d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit

        User contact = null;

        if (cursor != null && cursor.moveToFirst()) {
            contact = new User();
            // userId is read as text and parsed, so "7" becomes 7; a NULL value would throw
            // NumberFormatException from Integer.parseInt.
            contact.setUserId(Integer.parseInt(cursor.getString(1)));
            contact.setUserName(cursor.getString(2));
            contact.setEmail(cursor.getString(3));
            contact.setLastMsg(cursor.getString(4));
            contact.setLastTime(cursor.getString(5));
            // Boolean.parseBoolean returns true only for "true" in any letter case; "false", NULL
            // or any other text becomes false.
            contact.setFriend(Boolean.parseBoolean(cursor.getString(6)));
            contact.setJsonStr(cursor.getString(7));
            contact.setPhotoUrl(cursor.getString(8));
            contact.setBgPhotoUrl(cursor.getString(9));
            contact.setBgPhotoId(Integer.parseInt(cursor.getString(10)));
            contact.setPhonenumber(cursor.getString(11));
            contact.setBirthday(cursor.getString(12));
            contact.setInterests(cursor.getString(13));
            contact.setEthnicity(cursor.getString(14));
            contact.setCompany(cursor.getString(15));
            contact.setOccupation(cursor.getString(16));
            contact.setEducation(cursor.getString(17));
            contact.setDescription(cursor.getString(18));
            contact.setMood(cursor.getString(19));
        }
        // The cursor is closed here, on both the found and the not-found path, before the contact
        // (or null) is returned.
        if (cursor != null) cursor.close();

        return contact;
    }

    /**
     * Returns every stored contact, friend or not, in the order SQLite yields the rows (there is
     * no ORDER BY); an empty table gives an empty list, never null.
     */
    public List<User> getAllMyContacts() {
        List<User> contacts = new LinkedList<User>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_CONTACTS;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // SELECT * returns columns in CREATE TABLE order, which is why the fixed indices below
        // line up with the contact fields.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build contact and add it to list
        User contact;
        // With no rows, moveToFirst returns false and the do-while body never runs; with rows,
        // each pass builds one User before moveToNext advances the cursor.
        if (cursor.moveToFirst()) {
            do {
                contact = new User();
                contact.setUserId(Integer.parseInt(cursor.getString(1)));
                contact.setUserName(cursor.getString(2));
                contact.setEmail(cursor.getString(3));
                contact.setLastMsg(cursor.getString(4));
                contact.setLastTime(cursor.getString(5));
                contact.setFriend(Boolean.parseBoolean(cursor.getString(6)));
                contact.setJsonStr(cursor.getString(7));
                contact.setPhotoUrl(cursor.getString(8));
                contact.setBgPhotoUrl(cursor.getString(9));
                // As in getContact, every contact row needs a numeric bgPhotoID, or
                // Integer.parseInt throws and the whole list is lost.
                contact.setBgPhotoId(Integer.parseInt(cursor.getString(10)));
                contact.setPhonenumber(cursor.getString(11));
                contact.setBirthday(cursor.getString(12));
                contact.setInterests(cursor.getString(13));
                contact.setEthnicity(cursor.getString(14));
                contact.setCompany(cursor.getString(15));
                contact.setOccupation(cursor.getString(16));
                contact.setEducation(cursor.getString(17));
                contact.setDescription(cursor.getString(18));
                contact.setMood(cursor.getString(19));

                // Add contact to contacts
                contacts.add(contact);
            } while (cursor.moveToNext());
        }
        // Only the cursor is closed here; the database handle stays open.
        cursor.close();

        return contacts;
    }

    /**
     * get methods for Friend List(s)
     * */
    public List<User> getAllFriends() {
        // Returns contacts whose isFriend column holds exactly the text 'true', the form written
        // by addContact and updateContact via String.valueOf(boolean); rows with 'false' or NULL
        // are left out.
        List<User> buddies = new LinkedList<User>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_CONTACTS + " WHERE " + COL_CONTACTS_ISFRIEND + "=\'true\'";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // The filter is written into the SQL text itself, so no selection arguments are passed.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build friend and add it to list
        User buddy;
        // Uses the same column positions as getAllMyContacts; every User in the result is set from
        // column 6 and so has its friend flag true.
        if (cursor.moveToFirst()) {
            do {
                buddy = new User();
                buddy.setUserId(Integer.parseInt(cursor.getString(1)));
                buddy.setUserName(cursor.getString(2));
                buddy.setEmail(cursor.getString(3));
                buddy.setLastMsg(cursor.getString(4));
                buddy.setLastTime(cursor.getString(5));
                buddy.setFriend(Boolean.parseBoolean(cursor.getString(6)));
                buddy.setJsonStr(cursor.getString(7));
                buddy.setPhotoUrl(cursor.getString(8));
                buddy.setBgPhotoUrl(cursor.getString(9));
                buddy.setBgPhotoId(Integer.parseInt(cursor.getString(10)));
                buddy.setPhonenumber(cursor.getString(11));
                buddy.setBirthday(cursor.getString(12));
                buddy.setInterests(cursor.getString(13));
                buddy.setEthnicity(cursor.getString(14));
                buddy.setCompany(cursor.getString(15));
                buddy.setOccupation(cursor.getString(16));
                buddy.setEducation(cursor.getString(17));
                buddy.setDescription(cursor.getString(18));
                buddy.setMood(cursor.getString(19));

                // Add friend to friends
                buddies.add(buddy);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return buddies;
    }

    /**
     * update methods for Contact
     * */
    public void updateContact(User contact){

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // userId is left out of the values because it is the WHERE key; if no row has this userId,
        // nothing is changed and no row is added, which is why addContact decides between insert
        // and update first.
        ContentValues values = new ContentValues();
        values.put(COL_CONTACTS_USERNAME, contact.getUserName());
        values.put(COL_CONTACTS_EMAIL, contact.getEmail());
        values.put(COL_CONTACTS_LASTMSG, contact.getLastMsg());
        values.put(COL_CONTACTS_LASTTIME, contact.getLastTime());
        // The friend flag must be written in the same "true"/"false" text form as in addContact,
        // or getAllFriends will no longer match the row.
        values.put(COL_CONTACTS_ISFRIEND, String.valueOf(contact.isFriend()));
        values.put(COL_CONTACTS_JSONSTR, contact.getJsonStr());
        values.put(COL_CONTACTS_AVATAR, contact.getPhotoUrl());
        values.put(COL_CONTACTS_BGPHOTOPATH, contact.getBgPhotoUrl());
        values.put(COL_CONTACTS_BGPHOTOID, contact.getBgPhotoId());
        values.put(COL_CONTACTS_PHONENUM, contact.getPhonenumber());
        values.put(COL_CONTACTS_BIRTHDAY, contact.getBirthday());
        values.put(COL_CONTACTS_INTERESTS, contact.getInterests());
        values.put(COL_CONTACTS_ETHCITY, contact.getEthnicity());
        values.put(COL_CONTACTS_COMPANY, contact.getCompany());
        values.put(COL_CONTACTS_OCCUPATION, contact.getOccupation());
        values.put(COL_CONTACTS_EDUCATION, contact.getEducation());
        values.put(COL_CONTACTS_DESCRIPTION, contact.getDescription());
        values.put(COL_CONTACTS_MOOD, contact.getMood());

        // 3. updating row
        db.update(TABLE_CONTACTS, values, COL_CONTACTS_USERID + " = ?", new String[]{String.valueOf(contact.getUserId())});

        // 4. close
        db.close();
    }

    /**
     * delete methods for Contact(s)
     * */
    public void removeContact(User contact) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete row
        db.delete(TABLE_CONTACTS, COL_CONTACTS_USERID + " = ?", new String[]{String.valueOf(contact.getUserId())});

        // 3. close
        db.close();
    }

    /**
     * Deletes every contact row in one statement by passing a null WHERE clause; the message and
     * group tables are not touched.
     */
    public void freshAllContact() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACTS, null, null);
        db.close();
    }

    //---------------------------------------------------------------------

    /**
     * add methods for ChatMessage
     * */
    public void addMessage(ChatMsg message){

        // Upsert keyed on the message time: if any row already has the same msgTime, updateChatMsg
        // rewrites it; for example, two different messages both stamped 5000 end up as one row
        // that holds the later call's data.
        if (getCountOfChatmsg(message) > 0) {
            updateChatMsg(message);
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_MESSAGES_MSG, message.getMessage());
        values.put(COL_MESSAGES_FROM_USERID, message.getFromUserId());
        values.put(COL_MESSAGES_TO_USERID, message.getToUserId());
        values.put(COL_MESSAGES_FROM_GROUPID, message.getFromGroupId());
        values.put(COL_MESSAGES_TO_GROUPID, message.getToGroupId());
        // msgTime is declared LONG, which SQLite gives NUMERIC affinity, so stored times sort and
        // compare as numbers in ORDER BY and in the >= filter of getChatMessagesFromDate.
        values.put(COL_MESSAGES_MSG_TIME, message.getMsgDate());
        // isFrom is stored as "true" or "false"; the received and sent queries filter on exactly
        // these literals.
        values.put(COL_MESSAGES_ISFROM, String.valueOf(message.isFrom()));
        values.put(COL_MESSAGES_IMGPATH, message.getImagePath());
        values.put(COL_MESSAGES_VOIPATH, message.getVoicePath());
        values.put(COL_MESSAGES_MEDIAPATH, message.getVideoPath());
        values.put(COL_MESSAGES_HASSEEN, String.valueOf(message.isHasSeen()));
        values.put(COL_MESSAGES_MEDIAID, message.getMediaId());
        values.put(COL_MESSAGES_MEDIATYPE, message.getMediaType());
        values.put(COL_MESSAGES_ISSUCCEED, String.valueOf(message.isSucceed()));
        // Coordinates are stored as text produced by String.valueOf, for example 37.5 becomes
        // "37.5", and the getters convert that text back with Double.parseDouble.
        values.put(COL_MESSAGES_LAT, String.valueOf(message.getLat()));
        values.put(COL_MESSAGES_LNG, String.valueOf(message.getLng()));
        values.put(COL_MESSAGES_CNAME, message.getcName());
        values.put(COL_MESSAGES_CPNUM, message.getcPhoneNum());

        // Inserts a new row whose id comes from AUTOINCREMENT; the message objects never hold that
        // id, since the getters begin at index 1.
        db.insert(TABLE_MESSAGES, null, values);
        db.close();
    }

    /**
     * Counts rows that share this message's msgTime; the bound text, such as "5000", compares as
     * the number 5000 under the column's NUMERIC affinity. That count is the only test addMessage
     * uses to decide between insert and update.
     */
    public int getCountOfChatmsg(ChatMsg msg) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        try {
            String selectQuery = "SELECT COUNT(*) FROM " + TABLE_MESSAGES + " WHERE " + COL_MESSAGES_MSG_TIME + " = ?";
            c = db.rawQuery(selectQuery, new String[]{String.valueOf(msg.getMsgDate())});

            // COUNT(*) always yields one row, so a message with no match returns 0 from the next
            // line; this branch only covers an empty cursor.
            if (c.moveToFirst() == false) return 0;

            return c.getInt(0);
        } finally {
            if (c != null) c.close();
            // Both the cursor and the database are closed whatever the outcome, so a following
            // getWritableDatabase call opens a fresh handle.
            if (db != null) db.close();
        }
    }

    /**
     * Rewrites every column of each row whose msgTime equals this message's; msgTime itself is
     * written back with the same value, and if no row matches, nothing changes.
     */
    public void updateChatMsg(ChatMsg msg){
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The values cover the same eighteen columns as addMessage, so an update leaves no column
        // from an earlier version of the message.
        values.put(COL_MESSAGES_MSG, msg.getMessage());
        values.put(COL_MESSAGES_FROM_USERID, msg.getFromUserId());
        values.put(COL_MESSAGES_TO_USERID, msg.getToUserId());
        values.put(COL_MESSAGES_FROM_GROUPID, msg.getFromGroupId());
        values.put(COL_MESSAGES_TO_GROUPID, msg.getToGroupId());
        values.put(COL_MESSAGES_MSG_TIME, msg.getMsgDate());
        values.put(COL_MESSAGES_ISFROM, String.valueOf(msg.isFrom()));
        values.put(COL_MESSAGES_IMGPATH, msg.getImagePath());
        values.put(COL_MESSAGES_VOIPATH, msg.getVoicePath());
        values.put(COL_MESSAGES_MEDIAPATH, msg.getVideoPath());
        values.put(COL_MESSAGES_HASSEEN, String.valueOf(msg.isHasSeen()));
        values.put(COL_MESSAGES_MEDIAID, msg.getMediaId());
        values.put(COL_MESSAGES_MEDIATYPE, msg.getMediaType());
        values.put(COL_MESSAGES_ISSUCCEED, String.valueOf(msg.isSucceed()));
        values.put(COL_MESSAGES_LAT, String.valueOf(msg.getLat()));
        values.put(COL_MESSAGES_LNG, String.valueOf(msg.getLng()));
        values.put(COL_MESSAGES_CNAME, msg.getcName());
        values.put(COL_MESSAGES_CPNUM, msg.getcPhoneNum());

        // 3. updating row
        db.update(TABLE_MESSAGES, values, COL_MESSAGES_MSG_TIME + " = ?", new String[]{String.valueOf(msg.getMsgDate())});

        // 4. close
        db.close();
    }

    /**
     * get methods for CHatMessage(s)
     * */
    public List<ChatMsg> getReceivedMessagesForUser(int senderId) {
        // Returns messages from senderId that have isFrom set to 'true', oldest first. The id is
        // embedded as the text '5' for sender 5, which the INTEGER column's affinity turns into 5
        // before comparing.
        List<ChatMsg> messages = new LinkedList<ChatMsg>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COL_MESSAGES_FROM_USERID + " = " + "\'" + String.valueOf(senderId) + "\'"
                        + " AND " + COL_MESSAGES_ISFROM + " = " + "\'" + String.valueOf(true) + "\'"
                        + " ORDER BY " + COL_MESSAGES_MSG_TIME + " ASC";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // No selection arguments are passed because the filter values are already in the SQL text.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build message and add it to list
        ChatMsg message;
        // With no matching rows, moveToFirst is false and an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                message = new ChatMsg();
                message.setMessage(cursor.getString(1));
                // Positions follow the table order: 2 fromUserId, 3 toUserId, 4 fromGroupId, 5
                // toGroupId.
                message.setFromUserId(cursor.getInt(2));
                message.setToUserId(cursor.getInt(3));
                message.setFromGroupId(cursor.getInt(4));
                message.setToGroupId(cursor.getInt(5));
                // msgTime is read as a long, giving the same number that addMessage stored from
                // getMsgDate.
                message.setMsgDate(cursor.getLong(6));
                // isFrom, hasSeen and isSucceed are each rebuilt from their "true"/"false" text in
                // columns 7, 11 and 14.
                message.setFrom(Boolean.parseBoolean(cursor.getString(7)));
                message.setImagePath(cursor.getString(8));
                message.setVoicePath(cursor.getString(9));
                message.setVideoPath(cursor.getString(10));
                message.setHasSeen(Boolean.parseBoolean(cursor.getString(11)));
                message.setMediaId(cursor.getInt(12));
                message.setMediaType(cursor.getString(13));
                message.setSucceed(Boolean.parseBoolean(cursor.getString(14)));
                // Parses the lat and lng text written by addMessage; each row needs a parseable
                // number here, since Double.parseDouble throws on anything else.
                message.setLat(Double.parseDouble(cursor.getString(15)));
                message.setLng(Double.parseDouble(cursor.getString(16)));
                message.setcName(cursor.getString(17));
                message.setcPhoneNum(cursor.getString(18));

                // Add message to message list
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return messages;
    }

    /**
     * Counterpart of getReceivedMessagesForUser: matches rows addressed to receiverId with isFrom
     * 'false', oldest first.
     */
    public List<ChatMsg> getSentMessagesForUser(int receiverId) {
        List<ChatMsg> messages = new LinkedList<ChatMsg>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COL_MESSAGES_TO_USERID + " = " + "\'" + String.valueOf(receiverId) + "\'"
                        + " AND " + COL_MESSAGES_ISFROM + " = " + "\'" + String.valueOf(false) + "\'"
                        + " ORDER BY " + COL_MESSAGES_MSG_TIME + " ASC";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows are mapped with the same fixed positions as the received query, so both lists hold
        // identically built ChatMsg objects.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build message and add it to list
        ChatMsg message;
        if (cursor.moveToFirst()) {
            do {
                message = new ChatMsg();
                message.setMessage(cursor.getString(1));
                message.setFromUserId(cursor.getInt(2));
                message.setToUserId(cursor.getInt(3));
                message.setFromGroupId(cursor.getInt(4));
                message.setToGroupId(cursor.getInt(5));
                message.setMsgDate(cursor.getLong(6));
                message.setFrom(Boolean.parseBoolean(cursor.getString(7)));
                message.setImagePath(cursor.getString(8));
                message.setVoicePath(cursor.getString(9));
                message.setVideoPath(cursor.getString(10));
                message.setHasSeen(Boolean.parseBoolean(cursor.getString(11)));
                message.setMediaId(cursor.getInt(12));
                message.setMediaType(cursor.getString(13));
                message.setSucceed(Boolean.parseBoolean(cursor.getString(14)));
                message.setLat(Double.parseDouble(cursor.getString(15)));
                message.setLng(Double.parseDouble(cursor.getString(16)));
                message.setcName(cursor.getString(17));
                message.setcPhoneNum(cursor.getString(18));

                // Add message to message list
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return messages;
    }

    /**
     * Returns the whole one-to-one conversation with opponentId, in both directions, oldest first.
     * The toGroupId = -1 condition keeps out group traffic; for opponent 5, a row from 5 to a
     * group is excluded even though fromUserId matches.
     */
    public List<ChatMsg> getAllMessagesWithUser(int opponentId) {
        List<ChatMsg> messages = new LinkedList<ChatMsg>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE (" + COL_MESSAGES_TO_USERID + " = " + "\'" + String.valueOf(opponentId) + "\'"
                            + " OR " + COL_MESSAGES_FROM_USERID + " = " + "\'" + String.valueOf(opponentId) + "\') AND " + COL_MESSAGES_TO_GROUPID + " = " + "\'" + String.valueOf(-1) + "\'"
                            + " ORDER BY " + COL_MESSAGES_MSG_TIME + " ASC";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // The parentheses in the WHERE clause matter: without them, AND would bind tighter than OR
        // and the -1 test would apply to only the fromUserId branch.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build message and add it to list
        ChatMsg message;
        if (cursor.moveToFirst()) {
            do {
                message = new ChatMsg();
                message.setMessage(cursor.getString(1));
                message.setFromUserId(cursor.getInt(2));
                message.setToUserId(cursor.getInt(3));
                message.setFromGroupId(cursor.getInt(4));
                message.setToGroupId(cursor.getInt(5));
                message.setMsgDate(cursor.getLong(6));
                message.setFrom(Boolean.parseBoolean(cursor.getString(7)));
                message.setImagePath(cursor.getString(8));
                message.setVoicePath(cursor.getString(9));
                message.setVideoPath(cursor.getString(10));
                message.setHasSeen(Boolean.parseBoolean(cursor.getString(11)));
                message.setMediaId(cursor.getInt(12));
                message.setMediaType(cursor.getString(13));
                message.setSucceed(Boolean.parseBoolean(cursor.getString(14)));
                message.setLat(Double.parseDouble(cursor.getString(15)));
                message.setLng(Double.parseDouble(cursor.getString(16)));
                message.setcName(cursor.getString(17));
                message.setcPhoneNum(cursor.getString(18));

                // Add message to message list
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return messages;
    }

    /**
     * Returns messages tagged with senderGrpId as fromGroupId that have isFrom 'true', oldest
     * first; the group id is embedded in the SQL as quoted text.
     */
    public List<ChatMsg> getReceivedMessagesForGroup(int senderGrpId) {
        List<ChatMsg> messages = new LinkedList<ChatMsg>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COL_MESSAGES_FROM_GROUPID + " = " + "\'" + String.valueOf(senderGrpId) + "\'"
                        + " AND " + COL_MESSAGES_ISFROM + " = " + "\'" + String.valueOf(true) + "\'"
                        + " ORDER BY " + COL_MESSAGES_MSG_TIME + " ASC";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // Same mapping as the user queries; nothing in the row separates group messages except the
        // group id columns tested in the WHERE clause.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build message and add it to list
        ChatMsg message;
        if (cursor.moveToFirst()) {
            do {
                message = new ChatMsg();
                message.setMessage(cursor.getString(1));
                message.setFromUserId(cursor.getInt(2));
                message.setToUserId(cursor.getInt(3));
                message.setFromGroupId(cursor.getInt(4));
                message.setToGroupId(cursor.getInt(5));
                message.setMsgDate(cursor.getLong(6));
                message.setFrom(Boolean.parseBoolean(cursor.getString(7)));
                message.setImagePath(cursor.getString(8));
                message.setVoicePath(cursor.getString(9));
                message.setVideoPath(cursor.getString(10));
                message.setHasSeen(Boolean.parseBoolean(cursor.getString(11)));
                message.setMediaId(cursor.getInt(12));
                message.setMediaType(cursor.getString(13));
                message.setSucceed(Boolean.parseBoolean(cursor.getString(14)));
                message.setLat(Double.parseDouble(cursor.getString(15)));
                message.setLng(Double.parseDouble(cursor.getString(16)));
                message.setcName(cursor.getString(17));
                message.setcPhoneNum(cursor.getString(18));

                // Add message to message list
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return messages;
    }

    /**
     * Returns messages tagged with receiverGrpId as toGroupId that have isFrom 'false', oldest
     * first.
     */
    public List<ChatMsg> getSentMessagesForGroup(int receiverGrpId) {
        List<ChatMsg> messages = new LinkedList<ChatMsg>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COL_MESSAGES_TO_GROUPID + " = " + "\'" + String.valueOf(receiverGrpId) + "\'"
                        + " AND " + COL_MESSAGES_ISFROM + " = " + "\'" + String.valueOf(false) + "\'"
                        + " ORDER BY " + COL_MESSAGES_MSG_TIME + " ASC";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // Built the same way as getSentMessagesForUser, with the group id in the SQL text instead
        // of a bound argument.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build message and add it to list
        ChatMsg message;
        if (cursor.moveToFirst()) {
            do {
                message = new ChatMsg();
                message.setMessage(cursor.getString(1));
                message.setFromUserId(cursor.getInt(2));
                message.setToUserId(cursor.getInt(3));
                message.setFromGroupId(cursor.getInt(4));
                message.setToGroupId(cursor.getInt(5));
                message.setMsgDate(cursor.getLong(6));
                message.setFrom(Boolean.parseBoolean(cursor.getString(7)));
                message.setImagePath(cursor.getString(8));
                message.setVoicePath(cursor.getString(9));
                message.setVideoPath(cursor.getString(10));
                message.setHasSeen(Boolean.parseBoolean(cursor.getString(11)));
                message.setMediaId(cursor.getInt(12));
                message.setMediaType(cursor.getString(13));
                message.setSucceed(Boolean.parseBoolean(cursor.getString(14)));
                message.setLat(Double.parseDouble(cursor.getString(15)));
                message.setLng(Double.parseDouble(cursor.getString(16)));
                message.setcName(cursor.getString(17));
                message.setcPhoneNum(cursor.getString(18));

                // Add message to message list
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return messages;
    }

    /**
     * Returns every message in which the group appears as either toGroupId or fromGroupId, with no
     * isFrom filter, sorted oldest first.
     */
    public List<ChatMsg> getAllMessagesWithGroup(int opponentGrpId) {
        List<ChatMsg> messages = new LinkedList<ChatMsg>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COL_MESSAGES_TO_GROUPID + " = " + "\'" + String.valueOf(opponentGrpId) + "\'"
                + " OR " + COL_MESSAGES_FROM_GROUPID + " = " + "\'" + String.valueOf(opponentGrpId) + "\'"
                + " ORDER BY " + COL_MESSAGES_MSG_TIME + " ASC";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // With no explicit AND in this WHERE clause, the OR needs no parentheses; the ORDER BY
        // applies to the whole result.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build message and add it to list
        ChatMsg message;
        if (cursor.moveToFirst()) {
            do {
                message = new ChatMsg();
                message.setMessage(cursor.getString(1));
                message.setFromUserId(cursor.getInt(2));
                message.setToUserId(cursor.getInt(3));
                message.setFromGroupId(cursor.getInt(4));
                message.setToGroupId(cursor.getInt(5));
                message.setMsgDate(cursor.getLong(6));
                message.setFrom(Boolean.parseBoolean(cursor.getString(7)));
                message.setImagePath(cursor.getString(8));
                message.setVoicePath(cursor.getString(9));
                message.setVideoPath(cursor.getString(10));
                message.setHasSeen(Boolean.parseBoolean(cursor.getString(11)));
                message.setMediaId(cursor.getInt(12));
                message.setMediaType(cursor.getString(13));
                message.setSucceed(Boolean.parseBoolean(cursor.getString(14)));
                message.setLat(Double.parseDouble(cursor.getString(15)));
                message.setLng(Double.parseDouble(cursor.getString(16)));
                message.setcName(cursor.getString(17));
                message.setcPhoneNum(cursor.getString(18));

                // Add message to message list
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return messages;
    }

    /**
     * Matches fromUserId in one-to-one messages (toGroupId -1), or toGroupId for a group (where
     * group messages are kept), so this is the newest message received from that peer or in that
     * group, or null when there is none. With
     * isGroup set, user must really be a Group or the cast
     * throws ClassCastException.
     */
    public ChatMsg getLastChatMessageForUser(User user) {
        // The row is mapped with the same fixed positions as the list getters; the result is a new
        // ChatMsg detached from the database.
        ChatMsg message = null;

        // 1. build the query
        String query;
        // The public isGroup field, not the runtime class, chooses the branch, which is why the
        // cast below depends on that flag being set correctly.
        if (user.isGroup) {
            Group group = (Group)user;
            // The group branch tests only toGroupId, unlike getAllMessagesWithGroup, which also
            // accepts fromGroupId; a row tagged only with fromGroupId cannot be returned here.
            query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COL_MESSAGES_TO_GROUPID + " = " + "\'" + String.valueOf(group.getGroupId()) + "\'"
                    + " ORDER BY " + COL_MESSAGES_MSG_TIME + " DESC LIMIT 1";
        }
        else {
            query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COL_MESSAGES_FROM_USERID + " = " + "\'" + String.valueOf(user.getUserId()) + "\'"
                    + " AND " + COL_MESSAGES_TO_GROUPID + " = " + "\'" + String.valueOf(-1) + "\'"
                    + " ORDER BY " + COL_MESSAGES_MSG_TIME + " DESC LIMIT 1";
        }

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // Both branches end in DESC LIMIT 1, so the cursor holds at most one row.
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            message = new ChatMsg();
            message.setMessage(cursor.getString(1));
            message.setFromUserId(cursor.getInt(2));
            message.setToUserId(cursor.getInt(3));
            message.setFromGroupId(cursor.getInt(4));
            message.setToGroupId(cursor.getInt(5));
            message.setMsgDate(cursor.getLong(6));
            message.setFrom(Boolean.parseBoolean(cursor.getString(7)));
            message.setImagePath(cursor.getString(8));
            message.setVoicePath(cursor.getString(9));
            message.setVideoPath(cursor.getString(10));
            message.setHasSeen(Boolean.parseBoolean(cursor.getString(11)));
            message.setMediaId(cursor.getInt(12));
            message.setMediaType(cursor.getString(13));
            message.setSucceed(Boolean.parseBoolean(cursor.getString(14)));
            message.setLat(Double.parseDouble(cursor.getString(15)));
            message.setLng(Double.parseDouble(cursor.getString(16)));
            message.setcName(cursor.getString(17));
            message.setcPhoneNum(cursor.getString(18));
        }
        // The cursor is closed whether or not a row was found; the database handle is not closed.
        if (cursor != null) cursor.close();

        return message;
    }

    /**
     * Returns the messages with a user or group from lastMsgDate onward, oldest first; the >=
     * comparison is inclusive, so for "5000" the rows at 5000, 5001 and later come back. The group
     * branch accepts either group id column, and the user branch requires toGroupId -1.
     */
    public List<ChatMsg> getChatMessagesFromDate(User user, String lastMsgDate) {
        List<ChatMsg> messages = new LinkedList<ChatMsg>();

        // 1. build the query; the date is passed as a bound argument
        String query;
        // As in getLastChatMessageForUser, isGroup chooses the branch and the cast requires the
        // object to be a Group.
        if (user.isGroup) {
            Group group = (Group)user;
            // The parentheses group the two id tests so the time filter applies to both of them.
            query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE (" + COL_MESSAGES_TO_GROUPID + " = " + "\'" + String.valueOf(group.getGroupId()) + "\'"
                    + " OR " + COL_MESSAGES_FROM_GROUPID + " = " + "\'" + String.valueOf(group.getGroupId()) + "\')"
                    + " AND " + COL_MESSAGES_MSG_TIME + " >= ?"
                    + " ORDER BY " + COL_MESSAGES_MSG_TIME + " ASC";
        }
        else {
            // For a user, the conversation runs in both directions, limited to one-to-one rows by
            // the -1 group marker, before the time filter applies.
            query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE (" + COL_MESSAGES_TO_USERID + " = " + "\'" + String.valueOf(user.getUserId()) + "\'"
                    + " OR " + COL_MESSAGES_FROM_USERID + " = " + "\'" + String.valueOf(user.getUserId()) + "\') AND " + COL_MESSAGES_TO_GROUPID + " = " + "\'" + String.valueOf(-1) + "\'"
                    + " AND " + COL_MESSAGES_MSG_TIME + " >= ?"
                    + " ORDER BY " + COL_MESSAGES_MSG_TIME + " ASC";
        }

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // The bound date text is compared with the NUMERIC msgTime column, so "5000" is converted
        // and compared as the number 5000 rather than as a string.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(lastMsgDate)});

        // 3. go over each row, build message and add it to list
        ChatMsg message;
        if (cursor.moveToFirst()) {
            do {
                message = new ChatMsg();
                message.setMessage(cursor.getString(1));
                message.setFromUserId(cursor.getInt(2));
                message.setToUserId(cursor.getInt(3));
                message.setFromGroupId(cursor.getInt(4));
                message.setToGroupId(cursor.getInt(5));
                message.setMsgDate(cursor.getLong(6));
                message.setFrom(Boolean.parseBoolean(cursor.getString(7)));
                message.setImagePath(cursor.getString(8));
                message.setVoicePath(cursor.getString(9));
                message.setVideoPath(cursor.getString(10));
                message.setHasSeen(Boolean.parseBoolean(cursor.getString(11)));
                message.setMediaId(cursor.getInt(12));
                message.setMediaType(cursor.getString(13));
                message.setSucceed(Boolean.parseBoolean(cursor.getString(14)));
                message.setLat(Double.parseDouble(cursor.getString(15)));
                message.setLng(Double.parseDouble(cursor.getString(16)));
                message.setcName(cursor.getString(17));
                message.setcPhoneNum(cursor.getString(18));

                // Add message to message list
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return messages;
    }

    public void removeChatMessagesBeforeDate(String date)
    {

    }

    /**
     * remove methods for ChatMsg(s)
     * */

    public void freshAllMessages() {
        // Deletes every message row with a null WHERE clause; AUTOINCREMENT keeps later ids from
        // reusing the deleted ones.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGES, null, null);
        db.close();
    }

    //---------------------------------------------------------------------

    /**
     * add methods for Group
     * */
    public void addGroup(Group group){
        // Upsert keyed on groupId: an existing group is rewritten through updateGroup, and
        // otherwise a new row is inserted.
        if (getCountOfGroup(group) > 0) {
            updateGroup(group);
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_GROUP_GROUPID, group.getGroupId());
        values.put(COL_GROUP_GROUPNAME, group.getGroupName());
        values.put(COL_GROUP_GROUPDESC, group.getGroupDesc());
        // The member list is flattened into one text column by GlobalFunctions.getStringFromList;
        // the getters rebuild it with getListFromString, so the two must stay inverse to each
        // other.
        values.put(COL_GROUP_USERS, GlobalFunctions.getStringFromList(group.getUsers()));
        values.put(COL_GROUP_OWNERID, group.getOwnerId());
        values.put(COL_GROUP_LASTMSG, group.getLastMsg());
        values.put(COL_GROUP_LASTTIME, group.getLastTime());
        values.put(COL_GROUP_JSONSTR, group.getJsonStr());
        values.put(COL_GROUP_LEVEL, group.getLevel());
        values.put(COL_GROUP_NUM, group.getNumber());
        values.put(COL_GROUP_TYPE, group.getGroupType());
        values.put(COL_GROUP_NOTE, group.getNote());
        values.put(COL_GROUP_FOUNDTIME, group.getFoundTime());

        // The insert result is ignored; the group is later found by groupId or ownerId, never by
        // the AUTOINCREMENT id.
        db.insert(TABLE_GROUPS, null, values);
        db.close();
    }

    /**
     * get counts of Group
     * */
    public int getCountOfGroup(Group group) {
        // Counts rows with this groupId, bound as text and compared numerically under the INTEGER
        // affinity; addGroup treats any count above zero as already stored.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        try {
            String selectQuery = "SELECT COUNT(*) FROM " + TABLE_GROUPS + " WHERE " + COL_GROUP_GROUPID + " = ?";
            c = db.rawQuery(selectQuery, new String[]{ String.valueOf(group.getGroupId()) });

            // COUNT(*) returns one row even for zero matches, so this branch only covers an empty
            // cursor.
            if (c.moveToFirst() == false) return 0;

            return c.getInt(0);
        } finally {
            if (c != null) c.close();
            // Closing here means addGroup's following getWritableDatabase call opens the database
            // again.
            if (db != null) db.close();
        }
    }

    /**
     * get methods for Group(s)
     * */
    public Group getGroup(int id) {

        // Looks up a group by groupId (not by the id column) and returns the first matching row,
        // or null when none matches.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_GROUPS, // a. table
                COLUMNS_GROUPS, // b. column names
                COL_GROUP_GROUPID + " = ?", // c. selections
                new String[]{String.valueOf(id)}, // d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit

        Group group = null;

        if (cursor != null && cursor.moveToFirst()) {
            group = new Group();
            // groupId is stored as an INTEGER but read as text and parsed, so "12" becomes 12;
            // NULL would throw NumberFormatException.
            group.setGroupId(Integer.parseInt(cursor.getString(1)));
            group.setGroupName(cursor.getString(2));
            group.setGroupDesc(cursor.getString(3));
            // The list from getListFromString is copied into a new LinkedList, so the Group always
            // receives a LinkedList whatever list type that helper returns.
            group.setUsers(new LinkedList<>(GlobalFunctions.getListFromString(cursor.getString(4))));
            // ownerId, groupLevel (index 9) and groupNum (index 10) are parsed the same way, so
            // each stored group needs numeric values in all three columns.
            group.setOwnerId(Integer.parseInt(cursor.getString(5)));
            group.setLastMsg(cursor.getString(6));
            group.setLastTime(cursor.getString(7));
            group.setJsonStr(cursor.getString(8));
            group.setLevel(Integer.parseInt(cursor.getString(9)));
            group.setNumber(Integer.parseInt(cursor.getString(10)));
            group.setGroupType(cursor.getString(11));
            group.setNote(cursor.getString(12));
            group.setFoundTime(cursor.getString(13));
        }
        if (cursor != null) cursor.close();

        return group;
    }

    /**
     * Returns a group whose ownerid equals ownerId, or null. Without ORDER BY, when several groups
     * share an owner, which one comes first is left to SQLite.
     */
    public Group getMyGroup(int ownerId) {

        SQLiteDatabase db = this.getReadableDatabase();

        // The owner id is passed as a selection argument, and the INTEGER affinity makes the text
        // "3" match the stored 3.
        Cursor cursor = db.query(TABLE_GROUPS, // a. table
                COLUMNS_GROUPS, // b. column names
                COL_GROUP_OWNERID + " = ?", // c. selections
                new String[]{String.valueOf(ownerId)}, // d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit

        Group group = null;

        // Row mapping is identical to getGroup, including the member list rebuilt from column 4.
        if (cursor != null && cursor.moveToFirst()) {
            group = new Group();
            group.setGroupId(Integer.parseInt(cursor.getString(1)));
            group.setGroupName(cursor.getString(2));
            group.setGroupDesc(cursor.getString(3));
            group.setUsers(new LinkedList<>(GlobalFunctions.getListFromString(cursor.getString(4))));
            group.setOwnerId(Integer.parseInt(cursor.getString(5)));
            group.setLastMsg(cursor.getString(6));
            group.setLastTime(cursor.getString(7));
            group.setJsonStr(cursor.getString(8));
            group.setLevel(Integer.parseInt(cursor.getString(9)));
            group.setNumber(Integer.parseInt(cursor.getString(10)));
            group.setGroupType(cursor.getString(11));
            group.setNote(cursor.getString(12));
            group.setFoundTime(cursor.getString(13));
        }
        if (cursor != null) cursor.close();

        return group;
    }

    /**
     * Returns every stored group in SQLite's row order; an empty table gives an empty list.
     */
    public List<Group> getAllMyGroups() {
        List<Group> groups = new LinkedList<Group>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_GROUPS;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build group and add it to list
        Group group;
        // Each pass builds a new Group with the same positional mapping as getGroup.
        if (cursor.moveToFirst()) {
            do {
                group = new Group();
                group.setGroupId(Integer.parseInt(cursor.getString(1)));
                group.setGroupName(cursor.getString(2));
                group.setGroupDesc(cursor.getString(3));
                // Each group gets its own LinkedList copy of the parsed members.
                group.setUsers(new LinkedList<>(GlobalFunctions.getListFromString(cursor.getString(4))));
                group.setOwnerId(Integer.parseInt(cursor.getString(5)));
                group.setLastMsg(cursor.getString(6));
                group.setLastTime(cursor.getString(7));
                group.setJsonStr(cursor.getString(8));
                group.setLevel(Integer.parseInt(cursor.getString(9)));
                group.setNumber(Integer.parseInt(cursor.getString(10)));
                group.setGroupType(cursor.getString(11));
                group.setNote(cursor.getString(12));
                group.setFoundTime(cursor.getString(13));

                // Add group to groups
                groups.add(group);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return groups;
    }

    /**
     * update methods for Group
     * */
    public void updateGroup(Group group){

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // Unlike updateContact, the key column groupId is written too, with the same value used in
        // the WHERE clause, so the row keeps its key. If no row has this groupId, nothing changes.
        ContentValues values = new ContentValues();
        values.put(COL_GROUP_GROUPID, group.getGroupId());
        values.put(COL_GROUP_GROUPNAME, group.getGroupName());
        values.put(COL_GROUP_GROUPDESC, group.getGroupDesc());
        // Uses the same serializer as addGroup, so updated and inserted rows store members in one
        // format.
        values.put(COL_GROUP_USERS, GlobalFunctions.getStringFromList(group.getUsers()));
        values.put(COL_GROUP_OWNERID, group.getOwnerId());
        values.put(COL_GROUP_LASTMSG, group.getLastMsg());
        values.put(COL_GROUP_LASTTIME, group.getLastTime());
        values.put(COL_GROUP_JSONSTR, group.getJsonStr());
        values.put(COL_GROUP_LEVEL, group.getLevel());
        values.put(COL_GROUP_NUM, group.getNumber());
        values.put(COL_GROUP_TYPE, group.getGroupType());
        values.put(COL_GROUP_NOTE, group.getNote());
        values.put(COL_GROUP_FOUNDTIME, group.getFoundTime());

        // 3. updating row
        db.update(TABLE_GROUPS, values, COL_GROUP_GROUPID + " = ?", new String[]{String.valueOf(group.getGroupId())});

        // 4. close
        db.close();
    }

    /**
     * delete methods for Group(s)
     * */
    public void removeGroup(Group group) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete row
        db.delete(TABLE_GROUPS, COL_GROUP_GROUPID + " = ?", new String[]{String.valueOf(group.getGroupId())});

        // 3. close
        db.close();
    }

    /**
     * Deletes every group row with a null WHERE clause, leaving the contacts and messages tables
     * unchanged.
     */
    public void freshAllGroups() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GROUPS, null, null);
        db.close();
    }

    //---------------------------------------------------------------------
}
