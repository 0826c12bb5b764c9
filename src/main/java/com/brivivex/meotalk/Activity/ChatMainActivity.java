/*
 * Runs one chat conversation, with a single user or a group depending on the isGroup flag of the
 * User in the launching intent. Stored messages fill ChatMsgListAdapter at start. Each message the
 * user makes (text, location, contact, photo, voice, video) is added to the adapter, stored
 * through DBManager, then sent: text-like kinds as a form post, media as a file upload. Incoming
 * messages come through onNotification and saveMessage, which store them and show those of this
 * conversation. Picker and camera results return through onActivityResult by request code. The
 * bottom panels are switched by paired show and hide helpers so that one is open at a time.
 */
package com.brivivex.meotalk.Activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Adapter.ChatMsgListAdapter;
import com.brivivex.meotalk.Adapter.TextWatcherAdapter;
import com.brivivex.meotalk.Event.ChatEvent;
import com.brivivex.meotalk.Event.Event;
import com.brivivex.meotalk.Global.AppLog;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.AppSettings;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Listener.INotificationListener;
import com.brivivex.meotalk.Model.ChatMsg;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.Notification.NotificationCenter;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.Utilities.VoiceRecorder;
import com.brivivex.meotalk.View.DropDownListView;
import com.brivivex.meotalk.View.YesNoDialog;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the chat screen, the class is the emoji grid's click and backspace listener, which
 * both edit mEditMsg, and a plain click listener whose onClick only closes the drop-down menu.
 */
@SuppressLint("NewApi")
public class ChatMainActivity extends BaseActivity implements INotificationListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        View.OnClickListener {

    private FrameLayout mMainLayout;
    private LinearLayout mBottomLayout;
    /**
     * mBotMainLayout and mVoiceRecordLayout take turns on screen: showVoiceRecView hides the main
     * bar and hideVoiceRecView brings it back.
     */
    private LinearLayout mBotMainLayout, mAddOthersLayout, mVoiceRecordLayout;
    private FrameLayout mEmoticonLayout;
    private ImageButton mBtnBack, mBtnPopup;
    private ImageButton mBtnGallery, mBtnCamrea, mBtnLocation, mBtnVoiceCall, mBtnVideo, mBtnContact;
    private ImageButton mBtnVoice, mBtnAddOthers, mBtnEmoticons;
    private EmojiconEditText mEditMsg;
    private Button mBtnSend, mBtnVoiceRec;
    private ImageButton mBtnRecClose;
    private ChatMsgListAdapter mChatMsgArrAdapter;
    private ListView mChattingListView;
    private TextView mTxtTitle;
    private LinearLayout topLayout;
    private ImageView mImgWallaper;
    /**
     * Drop-down menu opened by mBtnPopup; its rows are the strings in menuItems, and
     * menuDropDownItemClickListener maps a row position to an action.
     */
    private DropDownListView menuDropDownView;
    private Vector<String> menuItems;
    private ProgressBar mVolumeProg;

    /**
     * mGetObj is created on first use by getNewMessages and then reused, with its previous GET
     * closed before each new request.
     */
    private NetManager mGetObj, mPostObj;

    /**
     * AQuery instance bound to this activity, used to load the wallpaper image from a file.
     */
    private AQuery mAQ;

    /**
     * initData sets exactly one of mOpponentPerson and mOpponentGroup and leaves the other null.
     * Every send path checks the person first, then the group, to pick the receiver id and the
     * server route.
     */
    private User mOpponentPerson;
    /**
     * Can be replaced by a new Group object when the getGroupInfo response arrives.
     */
    private Group mOpponentGroup;

    private DBManager mDBManager;

    /**
     * Set by onCameraClicked before the camera starts and read back when REQUEST_CAMERA returns.
     * It is kept in the instance state because the activity may be recreated while the camera app
     * is in front.
     */
    private String mTakenPhotoPath;

    /**
     * Time of ACTION_DOWN on the record button; the release compares against it to drop recordings
     * shorter than AUDIO_RECORDING_TIME_MIN_INTERVAL.
     */
    private long mTouchDownTime;
    private static final long AUDIO_RECORDING_TIME_MIN_INTERVAL = 500; // .5 sec

    /**
     * OUTPUT_FORMATS and FILE_EXTS are parallel arrays read with the same CURRENT_FORMAT index:
     * index 0 pairs MPEG_4 with ".mp4" and index 1 pairs THREE_GPP with ".3gp". Changing one array
     * needs the same change in the other.
     */
    private int[] OUTPUT_FORMATS = { MediaRecorder.OutputFormat.MPEG_4,
            MediaRecorder.OutputFormat.THREE_GPP };
    /**
     * The extension constants are compile-time constants, so Java allows them to be used here even
     * though they are declared below.
     */
    private String[] FILE_EXTS = { AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP };
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private int CURRENT_FORMAT = 0;

    /**
     * One recorder serves the whole screen: initData builds it and each press of the record button
     * points it at a new output file before starting.
     */
    private VoiceRecorder mVRecorder = null;

    /**
     * Holds the row picked in showChoiceDialog, written just before its callback runs because a
     * Callable cannot take arguments; -1 means no pick yet.
     */
    private int mSelectedIndex = -1;

    /**
     * Request codes passed to startActivityForResult. onActivityResult tells the returning picker
     * or camera apart by them, so the values must stay distinct.
     */
    private static final int REQUEST_GALLERY = 887;
    private static final int REQUEST_CAMERA = 888;
    private static final int REQUEST_CONTACT = 889;
    private static final int REQUEST_VIDEO_CAM = 890;
    private static final int REQUEST_VIDEO_SEL = 891;

    /**
     * True only between onResume and onPause; onNotification drops chat events while it is false.
     */
    private boolean isFront = false;

    /**
     * Closes the pop-up first so it does not stay over the next screen. Position 0 opens the
     * opponent's profile and position 1 opens group management for mOpponentGroup.
     */
    AdapterView.OnItemClickListener menuDropDownItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (menuDropDownView.popupWindow.isShowing()) {
                menuDropDownView.popDown();
            }

            System.out.println("click item : " + position);

            if (mOpponentPerson != null || mOpponentGroup == null) {
            }

            switch (position) {
                case 0:
                    gotoContactDeatilActivity();
                    break;
                case 1:
                    gotoInviteFriendActivity(mOpponentGroup);
                    break;
            }
        }
    };

    /**
     * Multiplied by 10 in mPollTask, giving a 100 ms refresh of the volume bar.
     */
    private final static int POLL_INTERVAL = 10;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run there.
     */
    private Handler mHandler = new Handler();

    /**
     * The record button's ACTION_DOWN starts the chain by calling run() directly; ACTION_UP and
     * onDestroy end it with removeCallbacks.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            displayVolume();
            // Reposts itself, so one call starts a chain that refreshes the volume bar every
            // POLL_INTERVAL * 10 = 100 ms, until the release of the record button removes it.
            mHandler.postDelayed(mPollTask, POLL_INTERVAL * 10);
        }
    };

    /**
     * initData must run before initUI: initUI reads the opponent fields for the title and menu and
     * uses mDBManager to load the history.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatmain);

        // The camera's photo path outlives this activity being recreated while the camera app is
        // in front.
        if (savedInstanceState != null) {
            // Restores the photo path of a capture that was under way when the activity was
            // destroyed; see onSaveInstanceState.
            mTakenPhotoPath = savedInstanceState.getString("TakenPhotoPath");
        }

        initData();

        initUI();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initData() {
        // Earlier registrations for the name are removed before this activity registers, so the
        // removal cannot drop this activity's own registration.
        NotificationCenter.removeNotificationsFor("NOTIFICATIONCHATCHANGED");
        NotificationCenter.registerNotification(this, "NOTIFICATIONCHATCHANGED");

        Intent intent = getIntent();

        // The launching intent must carry a serializable "User" extra. A group arrives as a User
        // whose isGroup is true and is cast back to Group here, which requires that object to be a
        // Group.
        User user = (User) intent.getExtras().getSerializable("User");

        if (user.isGroup) {
            mOpponentGroup = (Group) user;
            // Opening the conversation counts as reading it, so the unread count is set to 0 and
            // pushed to the shared manager that other screens read.
            mOpponentGroup.newMsgCount = 0;
            GroupManager.sharedManager().updateGroup(mOpponentGroup);

            // Asks the server for fresh group details; the callback stores them and replaces
            // mOpponentGroup.
            getGroupInfo(mOpponentGroup.getGroupId());
        } else {
            mOpponentPerson = user;
            mOpponentPerson.newMsgCount = 0;
            UserManager.sharedManager().updateContact(mOpponentPerson);

            // The profile reply is parsed off the main thread by JSONParseForUser and lands in
            // mJSONHandler.
            getUserInfoFromServer(mOpponentPerson.getUserId());
        }

        // The initial output path uses the current time in milliseconds plus
        // FILE_EXTS[CURRENT_FORMAT], for example "123" + ".mp4" under MeoTalk/Sent/Voices.
        mVRecorder = new VoiceRecorder(
                getTemporaryFilePath("MeoTalk/Sent/Voices", String.valueOf(System.currentTimeMillis()), FILE_EXTS[CURRENT_FORMAT]),
                OUTPUT_FORMATS[CURRENT_FORMAT]);

        // Set last in initData, but before initUI, whose loadOldChattingData reads from it.
        mDBManager = DBManager.getInstance();
    }

    /**
     * Finds every view, binds the adapter, builds the menu and wallpaper, attaches the touch, text
     * and focus listeners, places the emoji fragment and finally loads the stored messages. The
     * buttons without a listener here reach the on...Clicked methods by other means.
     */
    public void initUI() {
        mAQ = new AQuery(this);

        mMainLayout = (FrameLayout) findViewById(R.id.ChatMain_MainLayout);
        mBottomLayout = (LinearLayout) findViewById(R.id.ChatMain_BottomLayout);

        mEditMsg = (EmojiconEditText) findViewById(R.id.ChatMain_SendMsg_Edit);
        mBtnVoice = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_Voice);
        mBtnAddOthers = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_AddOthers);
        mBtnEmoticons = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_Emoticon);
        mBtnSend = (Button) findViewById(R.id.ChatMain_Bottom_Btn_Send);
        mBtnVoiceRec = (Button) findViewById(R.id.ChatMain_Bottom_Btn_Record);

        topLayout = (LinearLayout) findViewById(R.id.Map_TopLayout);
        mBotMainLayout = (LinearLayout) findViewById(R.id.ChatMain_Bottom_MainLayout);
        mAddOthersLayout = (LinearLayout) findViewById(R.id.ChatMain_Bottom_AddOthers_Layout);
        mVoiceRecordLayout = (LinearLayout) findViewById(R.id.ChatMain_Bottom_VoiceRecord_Layout);
        mEmoticonLayout = (FrameLayout) findViewById(R.id.ChatMain_Bottom_Emoticon_Layout);
        mVolumeProg = (ProgressBar) findViewById(R.id.ChatMain_ProgressBar_Volume);

        mBtnBack = (ImageButton) findViewById(R.id.ChatMain_Btn_Back);
        mBtnPopup = (ImageButton) findViewById(R.id.ChatMain_Btn_Popup);
        mBtnGallery = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_Gallery);
        mBtnCamrea = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_Camera);
        mBtnLocation = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_SendLocation);
        mBtnVoiceCall = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_VoiceCall);
        mBtnVideo = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_SendVideo);
        mBtnContact = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_SendContact);
        mBtnRecClose = (ImageButton) findViewById(R.id.ChatMain_Bottom_Btn_RecClose);

        mImgWallaper = (ImageView) findViewById(R.id.ChatMain_ImgView_Wallaper);

        mChattingListView = (ListView) findViewById(R.id.ChatMain_ListView);

        // The activity is passed both as the context and as the adapter's third argument.
        mChatMsgArrAdapter = new ChatMsgListAdapter(this, R.layout.list_item_chatmessage, this);
        mChattingListView.setAdapter(mChatMsgArrAdapter);

        mTxtTitle = (TextView) findViewById(R.id.ChatMain_Txt_Title);

        // Both kinds of opponent get a single "view profile" row, so the title falls back to an
        // empty string when neither opponent is set.
        menuItems = new Vector<>();
        String name = "";
        if (mOpponentPerson != null) {
            name = mOpponentPerson.getUserName();
            menuItems.add(getResources().getString(R.string.view_profile));
        } else if (mOpponentGroup != null) {
            name = mOpponentGroup.getGroupName();
            menuItems.add(getResources().getString(R.string.view_profile));
        }

        mTxtTitle.setText(name);

        menuDropDownView = new DropDownListView(this, menuItems);
        menuDropDownView.listView.setOnItemClickListener(menuDropDownItemClickListener);

        // A null or empty wallpaper path from AppSettings falls back to the bundled default
        // background.
        String wallPaperPath = AppSettings.sharedSettings().wallpaperPath;
        if (wallPaperPath != null && !wallPaperPath.equals("")) {
            File file = new File(wallPaperPath);
            mAQ.id(mImgWallaper).image(file, 0);
        } else {
            mImgWallaper.setImageDrawable(getResources().getDrawable(R.drawable.img_defaultbg));
        }

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        mBtnPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuDropDownView.popupWindow.isShowing()) {
                    menuDropDownView.popDown();
                } else {
                    // Anchors the pop-up to topLayout, offset by that layout's width.
                    menuDropDownView.popUp(topLayout, new Point(topLayout.getWidth(), 0));
                }
            }
        });

        // Touching the message list closes the keyboard and every bottom panel. Returning false
        // leaves the touch unconsumed, so the list still scrolls and its rows still get clicks.
        mChattingListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(mEditMsg);
                hideAddOthersView();
                hideVoiceRecView();
                hideEmoticonsView();

                return false;
            }
        });

        // Hold-to-record: ACTION_DOWN starts a recording and the volume polling; ACTION_UP stops
        // both, then either drops the recording or sends it as a "voice" message. Example: down at
        // 1000 ms and up at 1400 ms gives 400 < 500, so a toast is shown and nothing is sent.
        mBtnVoiceRec.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AppLog.logString("Start Recording");
                        mBtnVoiceRec.setText(getResources().getString(R.string.btn_releasetosend));

                        // A new timestamped file for each press keeps earlier voice messages,
                        // whose paths are stored in their ChatMsg, from being overwritten.
                        mVRecorder.setOutputFile(
                                getTemporaryFilePath("MeoTalk/Sent/Voices", String.valueOf(System.currentTimeMillis()), FILE_EXTS[CURRENT_FORMAT]));
                        mVRecorder.start();
                        // Runs the first refresh at once; the task then reposts itself every 100
                        // ms.
                        mPollTask.run();

                        mTouchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        AppLog.logString("Stop Recording");
                        // The polling is stopped before the recorder, so displayVolume is not
                        // posted again after recording ends.
                        mHandler.removeCallbacks(mPollTask);
                        long touchUpTime = System.currentTimeMillis();
                        // Short presses still call stop() so the recorder is left stopped in both
                        // branches.
                        if( touchUpTime - mTouchDownTime < AUDIO_RECORDING_TIME_MIN_INTERVAL){
                            showToastMsg(getResources().getString(R.string.msg_shortrecorind));
                            mVRecorder.stop();
                        } else {
                            mVRecorder.stop();

                            // The text is fixed; the content travels as the file at voicePath with
                            // media type "voice".
                            ChatMsg msg = new ChatMsg(false, "VOICE!!!!");
                            if (mOpponentPerson != null) {
                                msg.setToUserId(mOpponentPerson.userId);
                            } else if (mOpponentGroup != null) {
                                msg.setToGroupId(mOpponentGroup.groupId);
                            }
                            msg.setFromUserId(AppSession.sharedSession().mUserId);
                            msg.setFrom(false);
                            msg.setMsgDate(System.currentTimeMillis());

                            // Read after stop(), so the path is that of the finished recording.
                            msg.setVoicePath(mVRecorder.getRecordedVoice().getPath());

                            msg.setMediaType("voice");
                            msg.setHasSeen(true);

                            // Same order as the other send paths: shown in the list, stored
                            // locally, then uploaded.
                            mChatMsgArrAdapter.add(msg);

                            mDBManager.addMessage(msg);

                            sendVoiceMessage(msg);
                        }

                        mBtnVoiceRec.setText(getResources().getString(R.string.btn_holdtorec));
                        break;
                }
                // Returning false passes the event on to the button's own handling as well.
                return false;
            }
        });

        mEditMsg.setFocusable(true);
        mEditMsg.setFocusableInTouchMode(true);
        // Lets views inside the list rows take focus before the list itself.
        mChattingListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Touching the text box closes the bottom panels so the keyboard is not hidden behind
        // them. Returning false lets the box still take the touch and focus.
        mEditMsg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideAddOthersView();
                hideVoiceRecView();
                hideEmoticonsView();

                return false;
            }
        });

        // A box holding exactly one space or one newline is cleared, so such a character alone
        // never shows the send button. Typing " " into an empty box gives " ", the box is cleared
        // and the button stays hidden; two spaces are kept.
        mEditMsg.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mEditMsg.getText().toString().equals(" ")
                        || mEditMsg.getText().toString().equals("\n")) {
                    mEditMsg.getText().clear();
                }

                // The send button is visible exactly when the box is non-empty, so onSendClicked
                // is reached with some text.
                if (!mEditMsg.getText().toString().equals("")) {
                    showSendButton();
                } else {
                    hideSendButton();
                }
            }
        });

        // When the box gains focus, a check 200 ms later gives it the focus back if something else
        // has taken it meanwhile.
        mEditMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    v.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // take the focus back if it was lost meanwhile
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                        }
                    }, 200);
                }
            }
        });

        // Puts the emoji grid into the emoticon panel, passing useSystemDefault = false to the
        // fragment.
        setEmojiconFragment(false);

        // Runs last, once mChatMsgArrAdapter exists to receive the stored messages.
        loadOldChattingData();
    }

    /**
     * isFront becomes true here so onNotification starts accepting events, and any pending
     * notification is cleared after the delay in cancelNotification.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isFront = true;

        cancelNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; the path may be null when no capture was started.
        outState.putString("TakenPhotoPath", mTakenPhotoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the volume polling chain in case the activity goes away while the record button is
        // still held.
        mHandler.removeCallbacks(mPollTask);
    }

    /**
     * Uses replace, so calling this again swaps the fragment instead of stacking a second one in
     * the panel.
     */
    private void setEmojiconFragment(boolean useSystemDefault) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ChatMain_Bottom_Emoticon_Layout,
                        EmojiconsFragment.newInstance(useSystemDefault))
                .commit();
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Writes the picked emoji into the message box; the text watcher then updates the send
        // button.
        EmojiconsFragment.input(mEditMsg, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Deletes from the message box when the emoji panel's backspace key is pressed.
        EmojiconsFragment.backspace(mEditMsg);
    }

    /**
     * Starts from an empty list, so with no opponent set the chat opens empty. Otherwise the DB
     * query for the user or the group supplies the messages, added in the order returned.
     */
    private void loadOldChattingData() {
        List<ChatMsg> list = new LinkedList<>();
        if (mOpponentPerson != null) {
            list = mDBManager.getAllMessagesWithUser(mOpponentPerson.userId);
        } else if (mOpponentGroup != null) {
            list = mDBManager.getAllMessagesWithGroup(mOpponentGroup.groupId);
        }

        for (ChatMsg msg : list) {
            mChatMsgArrAdapter.add(msg);
        }
    }

    /**
     * Back closes the first visible panel, checked in the order add-others, voice record,
     * emoticons; it leaves the screen only when none is open.
     */
    @Override
    public void onBackPressed() {
        if (mAddOthersLayout.getVisibility() == View.VISIBLE) {
            hideAddOthersView();
        } else if (mVoiceRecordLayout.getVisibility() == View.VISIBLE) {
            hideVoiceRecView();
        } else if (mEmoticonLayout.getVisibility() == View.VISIBLE) {
            hideEmoticonsView();
        } else {
            goBack();
        }
    }

    /**
     * Handles the five request codes; any result other than RESULT_OK leaves the chat unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, camera or recorder leaves the chat unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The camera wrote the full-size photo to mTakenPhotoPath, since onCameraClicked
                // passed it as EXTRA_OUTPUT.
                File f = new File(mTakenPhotoPath);

                try {
                    // cacheBitmapDataToFile writes a scaled copy as a new file and opens the send
                    // dialog. The full-size original is deleted afterwards, and only the copy is
                    // sent.
                    cacheBitmapDataToFile(f.getAbsolutePath());
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_GALLERY) {
                // The gallery result is resolved to a file path and goes through the same scaling
                // and confirmation as a camera photo.
                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, ChatMainActivity.this);

                cacheBitmapDataToFile(tempPath);
            } else if (requestCode == REQUEST_VIDEO_CAM) {
                // Videos are not re-encoded: the picked file's path goes straight into the
                // confirmation dialog, which previews the video. A "No" only closes the dialog.
                Uri uriVideo = data.getData();

                final String videoPath = getPath(uriVideo, ChatMainActivity.this);

                showVideoConfirmDialog(getResources().getString(R.string.msg_send_media), videoPath, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Accepting a video shows, stores and uploads it, as a photo is.
                        ChatMsg msg = new ChatMsg(false, "");
                        if (mOpponentPerson != null) {
                            msg.setToUserId(mOpponentPerson.userId);
                        } else if (mOpponentGroup != null) {
                            msg.setToGroupId(mOpponentGroup.groupId);
                        }
                        msg.setFromUserId(AppSession.sharedSession().mUserId);
                        msg.setFrom(false);
                        msg.setMsgDate(System.currentTimeMillis());


                        msg.setVideoPath(videoPath);

                        msg.setMediaType("video");
                        msg.setHasSeen(true);

                        mChatMsgArrAdapter.add(msg);

                        mDBManager.addMessage(msg);

                        sendVideoMessage(msg);

                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                });
            } else if (requestCode == REQUEST_VIDEO_SEL) {
                // Same flow as REQUEST_VIDEO_CAM, for a video chosen from the gallery.
                Uri selectedVideoUri = data.getData();
                final String videoPath = getPath(selectedVideoUri, ChatMainActivity.this);

                showVideoConfirmDialog(getResources().getString(R.string.msg_send_media), videoPath, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        ChatMsg msg = new ChatMsg(false, "");
                        if (mOpponentPerson != null) {
                            msg.setToUserId(mOpponentPerson.userId);
                        } else if (mOpponentGroup != null) {
                            msg.setToGroupId(mOpponentGroup.groupId);
                        }
                        msg.setFromUserId(AppSession.sharedSession().mUserId);
                        msg.setFrom(false);
                        msg.setMsgDate(System.currentTimeMillis());


                        msg.setVideoPath(videoPath);

                        msg.setMediaType("video");
                        msg.setHasSeen(true);

                        mChatMsgArrAdapter.add(msg);

                        mDBManager.addMessage(msg);

                        sendVideoMessage(msg);

                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                });
            } else if (requestCode == REQUEST_CONTACT) {
                // Shares a picked contact as a "contact" message whose text is a JSON object with
                // "name" and "phone".
                Uri contact = data.getData();
                String name = "";
                String phNo;
                ContentResolver cr = getContentResolver();
                // Queries the picked contact's row, sorted by display name.
                Cursor c = cr.query(contact, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);

                // isFrom is false as for every message this screen sends; incoming ones built in
                // getNewMessages use true.
                ChatMsg chMsg = new ChatMsg();
                chMsg.isFrom = false;
                if (mOpponentPerson != null) {
                    chMsg.setToUserId(mOpponentPerson.userId);
                } else if (mOpponentGroup != null) {
                    chMsg.setToGroupId(mOpponentGroup.groupId);
                }

                // Contacts without a phone number are skipped. For a contact with several numbers,
                // each phone row overwrites cName and cPhoneNum, so the last row wins: numbers A
                // then B leave B. With no number at all, this code never sets the two fields.
                while (c.moveToNext()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);

                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            name = contactName;
                            phNo = phoneNo;

                            chMsg.cName = name;
                            chMsg.cPhoneNum = phNo;
                        }
                    }
                }

                // If building the JSON fails, the message text stays empty and the message is
                // still shown, stored and sent.
                String msg = "";
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", chMsg.cName);
                    jsonObject.put("phone", chMsg.cPhoneNum);
                    msg = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                chMsg.setMessage(msg);
                chMsg.setMsgDate(System.currentTimeMillis());
                chMsg.setMediaType("contact");
                // Shown and stored locally, then posted by sendMessage with type "contact".
                mChatMsgArrAdapter.add(chMsg);

                mDBManager.addMessage(chMsg);

                sendMessage(chMsg);
            }
        }
    }

    /**
     * Creates one device contact in a single batch. Operation 0 inserts the raw contact, and every
     * data row points at it through withValueBackReference(RAW_CONTACT_ID, 0), so operation 0 must
     * stay first. A null argument skips its row; company and jobTitle must be non-null, and their
     * row is added only when both are non-empty.
     */
    private void saveContact(String displayName, String mobileNumber, String homeNumber, String workNumber, String emailID, String company, String jobTitle) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // The raw contact is created with no account type or name.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        //------------------------------------------------------ Names
        if (displayName != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            displayName).build());
        }

        //------------------------------------------------------ Mobile Number
        if (mobileNumber != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }

        //------------------------------------------------------ Home Numbers
        if (homeNumber != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, homeNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());
        }

        //------------------------------------------------------ Work Numbers
        if (workNumber != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, workNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    .build());
        }

        //------------------------------------------------------ Email
        if (emailID != null) {
            // The email row is always typed as a work address.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA1, emailID)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }

        //------------------------------------------------------ Organization
        if (!company.equals("") && !jobTitle.equals("")) {
            // TYPE is given twice with the same value, so the row is stored once as a work
            // organization.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                            ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                            ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }

        // Asking the Contact provider to create a new contact
        try {
            // All rows go to the contacts provider in one applyBatch call. Success shows "Saved"
            // and opens the contacts list; either exception shows "Save failed".
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            showToastMsg("Saved");

            showContactsView();
        } catch (RemoteException e) {
            e.printStackTrace();
            showToastMsg("Save failed");
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            showToastMsg("Save failed");
        }
    }

    private void showContactsView() {
        // Started for result with REQUEST_CONTACT, so a RESULT_OK coming back from it reaches the
        // contact branch of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CONTACT);
    }

    /**
     * Asks for confirmation without an image (the empty path hides it) and on yes saves the shared
     * name and phone. Company and job title are empty, so saveContact adds no organization row.
     */
    public void importContact(ChatMsg msg) {
        final ChatMsg chMsg = msg;
        showPhotoConfirmDialog(getResources().getString(R.string.msg_save_contact), "", new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                saveContact(chMsg.cName, chMsg.cPhoneNum, "", "", "", "", "");

                return null;
            }
        }, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        });
    }

    /**
     * Opens group management for the given group, with FLAG_ACTIVITY_CLEAR_TOP and the slide-in
     * animation.
     */
    public void gotoInviteFriendActivity(Group group) {
        Intent intent = new Intent(this, GroupManageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Group", group);

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Opens the image at imgPath full screen, passed as the "FilePath" extra.
     */
    public void gotoFullscreenImageActivity(String imgPath) {
        Intent intent = new Intent(this, FullscreenImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FilePath", imgPath);

        startActivity(intent);
    }

    /**
     * Opens the map at the message's lat and lng, passed as the "Lat" and "Lng" extras.
     */
    public void gotoMapActivity(ChatMsg chatMsg) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Lat", chatMsg.lat);
        intent.putExtra("Lng", chatMsg.lng);

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Plays the message's video file, passed as the "FilePath" extra.
     */
    public void gotoVideoActivity(ChatMsg chatMsg) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FilePath", chatMsg.getVideoPath());

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * The group is checked first; with neither opponent set, nothing happens.
     */
    public void gotoContactDeatilActivity() {
        if (mOpponentGroup != null) {
            gotoContactDetailActivityWithBuddy(mOpponentGroup);
        } else if (mOpponentPerson != null) {
            gotoContactDetailActivityWithBuddy(mOpponentPerson);
        }
    }

    /**
     * Accepts a Group as well, since a Group is passed as a User here. The chat screen finishes
     * after starting the profile, so Back from the profile does not return to it.
     */
    public void gotoContactDetailActivityWithBuddy(User user) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("User", user);

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        finish();
    }

    private void goBack() {
        finish();
    }

    /**
     * Null-safe because network callbacks call this; it only redraws the rows the adapter already
     * holds.
     */
    public void refreshList() {
        if (mChatMsgArrAdapter != null) {
            mChatMsgArrAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes a scaled JPEG copy of the image at filePath under MeoTalk/Sent/Photos, then asks
     * before sending it. Sizing is in two steps: halving by inSampleSize while the half width
     * still exceeds the target width, then an exact matrix scale. Any exception is only printed,
     * and no dialog appears.
     */
    private void cacheBitmapDataToFile(String filePath) {
        String outpath = getTemporaryFilePath("MeoTalk/Sent/Photos", String.valueOf(System.currentTimeMillis()), ".jpg");
        File file = new File(outpath);
        try {
            OutputStream fOut = new FileOutputStream(file);

            // decode image size (decode metadata only, not the whole image)
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            // save width and height
            int desiredWidth = GlobalConstants.kIMG_SCALE_SIZE;
            // Example with a target width of 640 and a 3000 by 2000 source: 1500 > 640 gives
            // sample 2 (1500 by 1000), and 750 > 640 gives sample 4 (750 by 500). Halving again
            // would give 375, which is not over 640, so the loop stops. The exact scale is 640 /
            // 750 ≈ 0.853, giving about 640 by 427.
            int inWidth = options.outWidth;
            int inHeight = options.outHeight;

            // never upscale
            if (desiredWidth > inWidth) {
                // For a 400-wide source the target becomes 400, the loop never runs and the scale
                // is 1.0.
                desiredWidth = inWidth;
            }

            // calc rough re-size (this is no exact resize)
            int inSampleSize = 1;
            while ((inWidth / 2) > desiredWidth) {
                inWidth /= 2;
                inHeight /= 2;
                inSampleSize *= 2;
            }

            // calc exact destination size
            float desiredScale = (float) desiredWidth / (float) inWidth;

            // decode with inSampleSize
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The second decode reads the pixels at 1/inSampleSize of the original size, so the
            // full-size bitmap is never loaded in memory.
            Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(filePath, options);

            // resize
            Matrix matrix = new Matrix();
            matrix.postScale(desiredScale, desiredScale);
            // The final true asks for filtering while scaling, which gives smoother edges.
            Bitmap scaledBitmap = Bitmap.createBitmap(
                    sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);

            // save
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, GlobalConstants.kIMG_COMPRESSION, fOut);
            fOut.flush();
            fOut.close();

            final String imgPath = outpath;
            // The dialog shows the scaled file, and "Yes" sends that same file as a "photo"
            // message through the usual show, store and upload steps.
            showPhotoConfirmDialog(getResources().getString(R.string.msg_send_media), imgPath, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ChatMsg msg = new ChatMsg(false, "");
                    if (mOpponentPerson != null) {
                        msg.setToUserId(mOpponentPerson.userId);
                    } else if (mOpponentGroup != null) {
                        msg.setToGroupId(mOpponentGroup.groupId);
                    }
                    msg.setFromUserId(AppSession.sharedSession().mUserId);
                    msg.setFrom(false);
                    msg.setMsgDate(System.currentTimeMillis());

                    msg.setMediaType("photo");
                    msg.setImagePath(imgPath);
                    msg.setHasSeen(true);

                    mChatMsgArrAdapter.add(msg);

                    mDBManager.addMessage(msg);

                    sendImageMessage(msg);

                    return null;
                }
            }, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return null;
                }
            });
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Yes/no dialog that shows an image when imgPath is non-empty. Each button runs its Callable,
     * prints any exception, and closes the dialog either way.
     */
    private void showPhotoConfirmDialog(String title, String imgPath, final Callable<Void> yesFunc, final Callable<Void> noFunc) {
        final YesNoDialog diag = new YesNoDialog(ChatMainActivity.this);
        // The transparent window background lets the dialog's own layout show without the default
        // frame.
        diag.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Dialog.onCreate runs on the first show, so showing first means any views the dialog
        // builds there exist before the setters and btnYes/btnNo are used.
        diag.show();
        diag.setTitle(title);
        if (!imgPath.equals("")) {
            diag.setShowImage(true);
            diag.setImgPath(imgPath);
        } else {
            diag.setShowImage(false);
        }

        Button yes = diag.btnYes;
        Button no = diag.btnNo;

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    yesFunc.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                diag.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    noFunc.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                diag.dismiss();
            }
        });

        diag.show();
    }

    /**
     * Same as showPhotoConfirmDialog, but previews a video when videoPath is non-empty.
     */
    private void showVideoConfirmDialog(String title, String videoPath, final Callable<Void> yesFunc, final Callable<Void> noFunc) {
        final YesNoDialog diag = new YesNoDialog(ChatMainActivity.this);
        diag.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        diag.show();
        diag.setTitle(title);
        if (!videoPath.equals("")) {
            diag.setShowVideo(true);
            diag.setVideoPath(videoPath);
        } else {
            diag.setShowVideo(false);
        }

        Button yes = diag.btnYes;
        Button no = diag.btnNo;

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    yesFunc.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                diag.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    noFunc.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                diag.dismiss();
            }
        });

        diag.show();
    }

    /**
     * List dialog whose tap stores the row index in mSelectedIndex before calling resultFunc,
     * which reads it. "Cancel" only dismisses, without calling resultFunc.
     */
    private void showChoiceDialog(String title, String[] options, final Callable<Integer> resultFunc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatMainActivity.this);
        builder.setTitle(title);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedIndex = which;

                try {
                    resultFunc.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps the recorder's amplitude onto the progress bar: 100 × amplitude / 32367, cut to an int.
     * An amplitude of 16000 gives 49.4, shown as 49.
     */
    private void displayVolume() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread is used because the progress bar must be changed on the main
                // thread.
                mVolumeProg.setProgress((int) (100.0 * (mVRecorder.getAmplitude() / 32367.0)));
            }
        });
    }

    /**
     * Returns the DATA column of the first row, that is, the file path reported by the content
     * provider for this uri, or, when the provider gives none (cloud, documents), the path of a
     * copy of its content.
     */
    public String getPath(Uri uri, Activity activity) {
        return GlobalFunctions.getPath(uri, activity);
    }

    /**
     * Builds <external storage>/<package name>/<subDir>/<name><ext>, creating the folders when
     * absent; for example subDir "MeoTalk/Sent/Photos", name "123" and ext ".jpg" end in
     * ".../MeoTalk/Sent/Photos/123.jpg".
     */
    private String getTemporaryFilePath(String subDir, String name, String ext) {
        File tempDir = Environment.getExternalStorageDirectory();
        File subDirFile = new File(tempDir.getAbsolutePath() + "/" + getPackageName() + "/" + subDir);
        if (!subDirFile.exists() ) {
            subDirFile.mkdirs();
        }

        String filename = name + ext;

        return subDirFile.getAbsolutePath() + "/" + filename;
    }

    /**
     * The selection is posted rather than set at once. onSendClicked calls this before adding the
     * message, yet the posted step runs after that add, so the new last row is the one selected.
     */
    private void scrollToEnd() {
        mChattingListView.post(new Runnable() {
            @Override
            public void run() {
                mChattingListView.setSelection(mChatMsgArrAdapter.getCount() - 1);
            }
        });
    }

    /**
     * On Honeycomb and later the field keeps text input as a raw type and becomes selectable; on
     * older systems the raw type is TYPE_NULL and the field stays focusable.
     */
    private void disableSoftKeyboard(EditText v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setRawInputType(InputType.TYPE_CLASS_TEXT);
            v.setTextIsSelectable(true);
        } else {
            v.setRawInputType(InputType.TYPE_NULL);
            v.setFocusable(true);
        }
    }

    /**
     * Hides the keyboard for the window of the given field; it does nothing to focus.
     */
    private void hideKeyboard(EditText v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void showVolumeView() {
        mVolumeProg.setVisibility(View.VISIBLE);
    }

    private void hideVolumeView() {
        mVolumeProg.setVisibility(View.GONE);
    }

    /**
     * Opening the voice panel hides the main input bar and turns the voice button into a close
     * icon. setBackground exists only from Jelly Bean on, so older systems use
     * setBackgroundDrawable.
     */
    private void showVoiceRecView() {
        mVoiceRecordLayout.setVisibility(View.VISIBLE);
        mVoiceRecordLayout.requestFocus();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mBtnVoice.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bot_close));
        } else {
            mBtnVoice.setBackground(getResources().getDrawable(R.drawable.btn_bot_close));
        }

        mBotMainLayout.setVisibility(View.GONE);
    }

    /**
     * Reverses showVoiceRecView: the panel goes, the main input bar returns and the voice icon is
     * restored.
     */
    private void hideVoiceRecView() {
        mVoiceRecordLayout.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mBtnVoice.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bot_voice));
        } else {
            mBtnVoice.setBackground(getResources().getDrawable(R.drawable.btn_bot_voice));
        }

        mBotMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * While the add-others panel is open its toggle button shows the close icon; the same
     * API-level split picks the setter.
     */
    private void showAddOthersView() {
        mAddOthersLayout.setVisibility(View.VISIBLE);
        mBtnAddOthers.requestFocus();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mBtnAddOthers.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bot_close));
        } else {
            mBtnAddOthers.setBackground(getResources().getDrawable(R.drawable.btn_bot_close));
        }
    }

    private void hideAddOthersView() {
        mAddOthersLayout.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mBtnAddOthers.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bot_addothers));
        } else {
            mBtnAddOthers.setBackground(getResources().getDrawable(R.drawable.btn_bot_addothers));
        }
    }

    /**
     * Same toggle icon pattern for the emoticon panel.
     */
    private void showEmoticonsView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mBtnEmoticons.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bot_close));
        } else {
            mBtnEmoticons.setBackground(getResources().getDrawable(R.drawable.btn_bot_close));
        }

        mEmoticonLayout.setVisibility(View.VISIBLE);
    }

    private void hideEmoticonsView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mBtnEmoticons.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bot_emot));
        } else {
            mBtnEmoticons.setBackground(getResources().getDrawable(R.drawable.btn_bot_emot));
        }

        mEmoticonLayout.setVisibility(View.GONE);
    }

    private void showSendButton() {
        mBtnSend.setVisibility(View.VISIBLE);
    }

    /**
     * Focus goes back to the message box whenever the send button hides, including right after a
     * send.
     */
    private void hideSendButton() {
        mBtnSend.setVisibility(View.GONE);
        mEditMsg.requestFocus();
    }


    /**
     * Always opens the voice panel; it closes through onRecCloseClicked, Back or a list touch, not
     * by a second press.
     */
    public void onVoiceClicked(View v) {
        hideKeyboard(mEditMsg);
        showVoiceRecView();
        hideAddOthersView();
        hideEmoticonsView();
    }

    /**
     * Toggles the emoticon panel; opening it closes the keyboard and the two other panels first.
     */
    public void onEmoticonClicked(View v) {
        if (mEmoticonLayout.getVisibility() == View.GONE) {
            hideKeyboard(mEditMsg);
            hideVoiceRecView();
            hideAddOthersView();
            showEmoticonsView();
        } else {
            hideEmoticonsView();
        }
    }

    /**
     * Toggles the add-others panel the same way.
     */
    public void onAddOthersClicked(View v) {
        if (mAddOthersLayout.getVisibility() == View.GONE) {
            hideKeyboard(mEditMsg);
            hideVoiceRecView();
            hideEmoticonsView();
            showAddOthersView();
        } else {
            hideAddOthersView();
        }
    }

    /**
     * Sends the typed text as a "chat" message. The text is taken into the ChatMsg before the box
     * is cleared. The message is posted first and then added to the list and stored.
     */
    public void onSendClicked(View v) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatMsg chmsg = new ChatMsg(false, mEditMsg.getText().toString());
                if (mOpponentPerson != null) {
                    chmsg.setToUserId(mOpponentPerson.userId);
                } else if (mOpponentGroup != null) {
                    chmsg.setToGroupId(mOpponentGroup.groupId);
                }
                long mils = System.currentTimeMillis();
                // Logs the send time both as a date and as raw milliseconds.
                Log.e("SMS Date", GlobalFunctions.getCurrentDateFromMillis(mils).toString());
                Log.e("SMS Mils", "" + mils);
                chmsg.setMsgDate(mils);
                chmsg.setHasSeen(true);

                chmsg.setMediaType("chat");
                mEditMsg.getText().clear();

                hideSendButton();
                scrollToEnd();

                sendMessage(chmsg);

                // Save Message to local DB
                mChatMsgArrAdapter.add(chmsg);
                mDBManager.addMessage(chmsg);
            }
        });
    }

    public void onGalleryClicked(View v) {
        // Opens a chooser over image pickers; the result comes back as REQUEST_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_GALLERY);
    }

    /**
     * The output file is chosen before the camera starts and passed as EXTRA_OUTPUT, so the result
     * Intent is not needed to find the photo.
     */
    public void onCameraClicked(View v) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mTakenPhotoPath = getTemporaryFilePath("MeoTalk/Sent/Photos", String.valueOf(System.currentTimeMillis()), ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTakenPhotoPath)));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Sends the current GPS fix as a "location" message whose text is JSON with "lat" and "lng";
     * the fields lat and lng are also set for gotoMapActivity.
     */
    public void onSendLocationClicked(View v) {
        double lat = AppSession.sharedSession().mGpsUtil.getLatitude();
        double lng = AppSession.sharedSession().mGpsUtil.getLongitude();

        // A fix of exactly (0, 0) is read as no location available, and only a toast is shown.
        if (lat == 0 && lng == 0) {
            showToastMsg(getResources().getString(R.string.err_cannot_find_location));
        } else {
            ChatMsg chmsg = new ChatMsg(false, "LOCATION !!!");
            chmsg.setMediaType("location");
            chmsg.lat = lat;
            chmsg.lng = lng;

            chmsg.setMediaType("location");

            if (mOpponentPerson != null) {
                chmsg.setToUserId(mOpponentPerson.userId);
            } else if (mOpponentGroup != null) {
                chmsg.setToGroupId(mOpponentGroup.groupId);
            }

            long mils = System.currentTimeMillis();
            chmsg.setMsgDate(mils);
            chmsg.setHasSeen(true);

            String msg = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lat", chmsg.lat);
                jsonObject.put("lng", chmsg.lng);
                msg = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            chmsg.setMessage(msg);
            chmsg.setMediaType("location");

            mChatMsgArrAdapter.add(chmsg);

            mDBManager.addMessage(chmsg);

            sendMessage(chmsg);
        }
    }

    public void onVoiceCallClicked(View v) {

    }

    /**
     * Row 0 of the choice dialog picks a video from the gallery and row 1 records one, in the
     * order of the options array.
     */
    public void onSendVideoClicked(View v) {
        showChoiceDialog(getResources().getString(R.string.share_video),
                new String[]{getResources().getString(R.string.choose_from_gallery), getResources().getString(R.string.take_from_camrea)}, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        switch (mSelectedIndex) {
                            case 0:
                                chooseVideo();
                                break;
                            case 1:
                                takeVideo();
                                break;
                        }

                        return null;
                    }
                });
    }

    /**
     * No output file is given, so the recorded clip is found from the result's data Uri in
     * onActivityResult.
     */
    private void takeVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(intent, REQUEST_VIDEO_CAM);
    }

    private void chooseVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_VIDEO_SEL);
    }


    /**
     * Picks one contact; onActivityResult turns it into a "contact" message.
     */
    public void onSendContactClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CONTACT);
    }

    public void onRecCloseClicked(View v) {
        hideVoiceRecView();
    }

    /**
     * Posts a text-like message to the user or group sendMessage route. The token, buddyid or
     * channelid and type go in getParams, and the message text in the post body. The callback only
     * gives feedback: a null result shows a connection error, and a "RESULT_FALIED" response shows
     * a request error.
     */
    public void sendMessage(final ChatMsg msg) {

        final NetManager netManager = new NetManager(this);

        String strURL = "";
        Map<String, String> getParams = new HashMap<String, String>();
        getParams.put("token", AppSession.sharedSession().mToken);

        if (mOpponentPerson != null) {
            getParams.put("buddyid", String.valueOf(mOpponentPerson.userId));

            strURL = "https://chat.example/api/index.php/chat/sendMessage";
        } else if (mOpponentGroup != null) {
            getParams.put("channelid", String.valueOf(mOpponentGroup.groupId));
            strURL = "https://chat.example/api/index.php/group/sendMessage";
        }

        getParams.put("type", msg.getMediaType());

        Map<String, String> postParams = new HashMap<>();
        postParams.put("message", msg.getMessage());

        netManager.startPost(this, strURL, getParams, postParams, new INetCallBack() {
            @Override
            public void onComplete(Object result, String errorMsg) {
                if (mPostObj != null) {
                    mPostObj.closeAll();
                }
                if (result == null) {
                    Toast.makeText(ChatMainActivity.this, getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT).show();
                } else if (result instanceof String) {
                    try {
                        // The markers "RESULT_OK" and "RESULT_FALIED" are matched as substrings of
                        // the raw response, in that order, not read as JSON fields.
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;
                            JSONObject jsonResponse = null;
                            try {
                                jsonResponse = new JSONObject(strResponse);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (((String) result).contains("RESULT_FALIED")) {
                            showToastMsg(getResources().getString(R.string.err_requestfailed));
                        }
                    } catch (Exception e) {
                        Toast.makeText(ChatMainActivity.this, getResources().getString(R.string.err_parse), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uploads the photo file under the form field "photo", with token, receiver id and type built
     * into the URL query; the outcome goes to mUploadHandler.
     */
    private void sendImageMessage(ChatMsg msg) {
        NetManager netManager = new NetManager(this);
        String token = AppSession.sharedSession().mToken;
        String buddyId;
        String channelid;
        String strURL = "";
        if (mOpponentPerson != null) {
            buddyId = String.valueOf(mOpponentPerson.userId);
            strURL = "https://chat.example/api/index.php/chat/sendMessage?token=" + token + "&buddyid=" + buddyId + "&type=" + "photo";
        } else if (mOpponentGroup != null) {
            channelid = String.valueOf(mOpponentGroup.groupId);
            strURL = "https://chat.example/api/index.php/group/sendMessage?token=" + token + "&channelid=" + channelid + "&type=" + "photo";
        }

        netManager.startUpload(strURL, "photo", msg.getImagePath(), mUploadHandler);
    }

    /**
     * Same scheme as sendImageMessage, sending the recorded file under the field name "voice".
     */
    private void sendVoiceMessage(ChatMsg msg) {
        NetManager netManager = new NetManager(this);
        String token = AppSession.sharedSession().mToken;
        String buddyId;
        String channelid;
        String strURL = "";
        if (mOpponentPerson != null) {
            buddyId = String.valueOf(mOpponentPerson.userId);
            strURL = "https://chat.example/api/index.php/chat/sendMessage?token=" + token + "&buddyid=" + buddyId + "&type=" + "voice";
        } else if (mOpponentGroup != null) {
            channelid = String.valueOf(mOpponentGroup.groupId);
            strURL = "https://chat.example/api/index.php/group/sendMessage?token=" + token + "&channelid=" + channelid + "&type=" + "voice";
        }

        netManager.startUpload(strURL, "voice", msg.getVoicePath(), mUploadHandler);
    }

    private void sendVideoMessage(ChatMsg msg) {
        NetManager netManager = new NetManager(this);
        String token = AppSession.sharedSession().mToken;
        String buddyId;
        String channelid;
        String strURL = "";
        if (mOpponentPerson != null) {
            buddyId = String.valueOf(mOpponentPerson.userId);
            strURL = "https://chat.example/api/index.php/chat/sendMessage?token=" + token + "&buddyid=" + buddyId + "&type=" + "video";
        } else if (mOpponentGroup != null) {
            channelid = String.valueOf(mOpponentGroup.groupId);
            strURL = "https://chat.example/api/index.php/group/sendMessage?token=" + token + "&channelid=" + channelid + "&type=" + "video";
        }

        // Same scheme as sendImageMessage, with the file sent under the field name "video".
        netManager.startUpload(strURL, "video", msg.getVideoPath(), mUploadHandler);
    }

    /**
     * Fetches pending messages with the session token. Each entry of the "content" array becomes
     * an incoming ChatMsg built from fromUser, toUser, sentDate and message, and is shown and
     * stored. A bad entry ends the loop, and the entries before it stay added.
     */
    private void getNewMessages() {
        if (mGetObj == null) {
            mGetObj = new NetManager(ChatMainActivity.this);
        } else {
            mGetObj.closeGet();
        }

        String strURL = "https://chat.example/api/index.php/chat/getNewMessages";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppSession.sharedSession().mToken);

        mGetObj.startGet(ChatMainActivity.this, strURL, params, new INetCallBack() {
            @Override
            public void onComplete(Object result, String errorMsg) {
                if (mGetObj != null) {
                    mGetObj.closeGet();
                }
                if (result == null) {
                    // 네트워크상태가 안좋다.
                    Toast.makeText(ChatMainActivity.this, getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT).show();
                } else if (result instanceof String) {
                    try {
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;
                            try {
                                JSONObject jsonResponse = new JSONObject(strResponse);
                                JSONArray newMsgs = jsonResponse.getJSONArray("content");
                                for (int i = 0; i < newMsgs.length(); i++) {
                                    JSONObject msg = newMsgs.getJSONObject(i);
                                    ChatMsg chatMsg = new ChatMsg();
                                    // Incoming messages are marked with setFrom(true), unlike the
                                    // ones this screen sends.
                                    chatMsg.setFrom(true);
                                    chatMsg.setFromUserId(Integer.parseInt(msg.getString("fromUser")));
                                    chatMsg.setToUserId(Integer.parseInt(msg.getString("toUser")));
                                    chatMsg.setMsgDate(GlobalFunctions.getMillisecondsFrom(msg.getString("sentDate")));
                                    chatMsg.setMessage(msg.getString("message"));
                                    chatMsg.setHasSeen(true);

                                    mChatMsgArrAdapter.add(chatMsg);

                                    mDBManager.addMessage(chatMsg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (((String) result).contains("RESULT_FALIED")) {
                            showToastMsg(getResources().getString(R.string.err_requestfailed));
                        }

                    } catch (Exception e) {
                        Toast.makeText(ChatMainActivity.this, getResources().getString(R.string.err_parse), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads group details and, on "RESULT_OK", builds a Group from id, founderID, name and
     * description. The Group is stored in the DB and in GroupManager, becomes mOpponentGroup, and
     * the list is redrawn.
     */
    private void getGroupInfo(int groupID) {
        final NetManager net = new NetManager(this);

        String strURL = "https://chat.example/api/index.php/group/getGroupInfo";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("groupID", String.valueOf(groupID));

        net.startGet(this, strURL, params, new INetCallBack() {
            @Override
            public void onComplete(Object result, String errorMsg) {

                hideLoadingDialog();
                if (net != null) {
                    net.closeGet();
                }

                if (result == null) {
                    // 네트워크상태가 안좋다.
                    showToastMsg(getResources().getString(R.string.err_connection));
                } else if (result instanceof String) {

                    try {
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;

                            JSONObject jsonResponse = null;
                            try {
                                jsonResponse = new JSONObject(strResponse);

                                // getJSONObject throws when "content" is missing; the catch below
                                // then prints the error and skips the redraw.
                                if (jsonResponse.getJSONObject("content") != null) {
                                    JSONObject obj = jsonResponse.getJSONObject("content");
                                    int grpId = obj.getInt("id");
                                    int ownderId = obj.getInt("founderID");
                                    String grpName = obj.getString("name");
                                    String type = obj.getString("type");
                                    String grpDesc = obj.getString("description");

                                    Group group = new Group(grpId, grpName, grpDesc, null, ownderId, "", "");
                                    DBManager.getInstance().addGroup(group);

                                    GroupManager.sharedManager().addGroup(group);

                                    mOpponentGroup = group;
                                }

                                refreshList();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (((String) result).contains("RESULT_FALIED")) {
                            // 서버요청에러
                            showToastMsg(getResources().getString(R.string.err_requestfailed));
                        }

                    } catch (Exception e) {
                        // Json 분석과정에서 발생하는 에러
                        showToastMsg(getResources().getString(R.string.err_parse));
                        e.printStackTrace();
                    }
                }

                net.closeGet();
            }
        });
    }

    /**
     * Requests a user's profile by id. A "RESULT_OK" reply is handed whole to JSONParseForUser,
     * which parses it in the background and reports through mJSONHandler.
     */
    public void getUserInfoFromServer(int userId) {
        final NetManager net = new NetManager(this);

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("userID", String.valueOf(userId));

        // The request is started on the main thread whatever thread calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                net.startGet(ChatMainActivity.this, "https://chat.example/api/index.php/user/getUserInfo", params, new INetCallBack() {
                    @Override
                    public void onComplete(Object result, String errorMsg) {

                        if (net != null) {
                            net.closeGet();
                        }

                        if (result == null) {
                            // 네트워크상태가 안좋다.
                            showToastMsg(getResources().getString(R.string.err_connection));
                        } else if (result instanceof String) {

                            try {
                                if (((String) result).contains("RESULT_OK")) {
                                    String strResponse = (String) result;

                                    new JSONParseForUser(mJSONHandler).execute(strResponse);
                                } else if (((String) result).contains("RESULT_FALIED")) {
                                    // 서버요청에러
                                    showToastMsg(getResources().getString(R.string.err_requestfailed));
                                }

                            } catch (Exception e) {
                                // Json 분석과정에서 발생하는 에러
                                showToastMsg(getResources().getString(R.string.err_parse));
                                e.printStackTrace();
                            }
                        }

                        net.closeGet();
                    }
                });
            }
        });
    }

    /**
     * Stores every message passed in, then shows it only if it belongs to this conversation: for a
     * group when toGroupId matches, for a person when fromUserId matches. Afterwards the
     * opponent's last message and time are recomputed from the DB and pushed to the shared
     * manager.
     */
    private void saveMessage(ChatMsg chatMsg) {
        final ChatMsg chMsg = chatMsg;

        mDBManager.addMessage(chatMsg);

        if (mOpponentGroup != null) {
            if (chatMsg.toGroupId == mOpponentGroup.groupId) {
                // The list and managers are updated on the main thread because the caller's thread
                // is not known.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChatMsgArrAdapter.add(chMsg);

                        ChatMsg msg = mDBManager.getLastChatMessageForUser(mOpponentGroup);
                        if (msg != null) {
                            // A "chat" message shows its text as the preview; any other kind shows
                            // its media type name, so a photo shows "photo".
                            if ("chat".equals(msg.getMediaType())) {
                                mOpponentGroup.lastMsg = msg.getMessage();
                            } else {
                                mOpponentGroup.lastMsg = msg.getMediaType();
                            }
                            mOpponentGroup.lastTime = GlobalFunctions.getTimeStringFromMilliseconds(msg.msgDate);

                            GroupManager.sharedManager().updateGroup(mOpponentGroup);
                        }
                    }
                });
            }
        } else if (mOpponentPerson != null) {
            if (chatMsg.fromUserId == mOpponentPerson.userId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChatMsgArrAdapter.add(chMsg);

                        ChatMsg msg = mDBManager.getLastChatMessageForUser(mOpponentPerson);
                        if (msg != null) {
                            if ("chat".equals(msg.getMediaType())) {
                                mOpponentPerson.lastMsg = msg.getMessage();
                            } else {
                                mOpponentPerson.lastMsg = msg.getMediaType();
                            }

                            mOpponentPerson.lastTime = GlobalFunctions.getTimeStringFromMilliseconds(msg.msgDate);

                            UserManager.sharedManager().updateContact(mOpponentPerson);
                        }
                    }
                });
            }
        }
    }

    // +++++++++++++++++++++++++++++++++++++++++
    // start async json parser
    // -----------------------------------------

    private Handler mUploadHandler = new Handler() {
        // Upload results arrive with a status in arg1 and the server response in obj.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case GlobalConstants.kUPLOAD_SUCCEED:
                    String result = msg.obj.toString();
                    if (result instanceof String) {
                        if (result.contains("RESULT_OK")) {
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Created on the main thread, so handleMessage runs there although JSONParseForUser sends from
     * its background thread. Failure messages match no case and are ignored.
     */
    private Handler mJSONHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case GlobalConstants.kJSON_PARSING_SUCCEED:
                    User user = (User) msg.obj;

                    // getUserInfoFromServer is also started by the list for any sender it does not
                    // know (the user, a group member), so only the opponent's own profile is copied.
                    if (mOpponentPerson != null && mOpponentPerson.userId == user.userId) mOpponentPerson.cloneUser(user);

                    // Every fetched profile is stored in the DB and the contact manager, whether
                    // or not it is the opponent.
                    DBManager.getInstance().addContact(user);
                    UserManager.sharedManager().updateContact(user);

                    // A redraw asks again about every sender the list cannot find among the
                    // contacts, so it is done only when this user is one.
                    if (UserManager.sharedManager().hasContact(user)) refreshList();

                    break;
            }
        }
    };

    /**
     * Parses a getUserInfo response off the main thread and sends the result to the given handler,
     * which reports back instead of onPostExecute. Success sends kJSON_PARSING_SUCCEED with the
     * User; a JSONException sends kJSON_PARSING_FAILED.
     */
    private class JSONParseForUser extends AsyncTask<String, String, User> {
        private Handler mHandler;

        public JSONParseForUser(Handler handler) {
            mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected User doInBackground(String... args) {
            String strResponse = args[0];

            User user = null;

            JSONObject jsonResponse = null;
            try {
                jsonResponse = new JSONObject(strResponse);
                if (jsonResponse.getJSONObject("content") != null) {
                    JSONObject jsonObj = jsonResponse.getJSONObject("content");

                    user = new User();

                    user.setUserId(jsonObj.getInt("id"));
                    user.setUserName(jsonObj.getString("username"));

                    // "userInfo" is read first as a string, so an empty value skips the nested
                    // fields; a present value must also parse as an object.
                    String userInfoStr = jsonObj.getString("userInfo");
                    if (userInfoStr != null && !userInfoStr.equals("") && jsonObj.getJSONObject("userInfo") != null) {
                        JSONObject userInfo = jsonObj.getJSONObject("userInfo");

                        user.setEmail(userInfo.getString("email"));
                        user.setAddress(userInfo.getString("address1"));

                        user.description = userInfo.getString("description");
                        user.status = userInfo.getString("status");
                        user.interests = userInfo.getString("interests");
                        user.birthday = userInfo.getString("birthday");
                        user.company = userInfo.getString("company");
                        user.education = userInfo.getString("education");
                        user.mood = userInfo.getString("moodMessage");
                        user.country = userInfo.getString("ethnicity");
                        user.ethnicity = userInfo.getString("ethnicity");

                        // Empty coordinates are read as 0: "" becomes "0", giving 0.0. Any other
                        // non-numeric text makes parseDouble throw.
                        String lat = userInfo.getString("lat");
                        if (lat.equals("")) {
                            lat = "0";
                        }
                        user.lat = Double.parseDouble(lat);

                        String lng = userInfo.getString("lng");
                        if (lng.equals("")) {
                            lng = "0";
                        }
                        user.lng = Double.parseDouble(lng);

                        user.photoUrl = userInfo.getString("avatarID");
                        user.bgPhotoUrl = userInfo.getString("bgPhotoID");
                    }

                    Message msg = new Message();
                    msg.arg1 = GlobalConstants.kJSON_PARSING_SUCCEED;
                    msg.obj = user;
                    mHandler.sendMessage(msg);
                }
            } catch (JSONException e) {
                // Any missing key throws JSONException, so a failure message is sent instead of a
                // success.
                e.printStackTrace();

                Message msg = new Message();
                msg.arg1 = GlobalConstants.kJSON_PARSING_FAILED;
                mHandler.sendMessage(msg);
            }

            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);
        }
    }

    /**
     * Accepts chat events only while the screen is in front. Photos and voice messages wait for a
     * yes when media auto-download is off, and declining leaves them neither stored nor shown.
     * Other kinds go straight to saveMessage.
     */
    @Override
    public void onNotification(String nfName, Event evt) {
        if (isFront && nfName.equals("NOTIFICATIONCHATCHANGED")) {
            ChatMsg chatMsg = ((ChatEvent) evt).data;
            chatMsg.setHasSeen(true);

            final ChatMsg chMsg = chatMsg;

            // A toGroupId other than -1 marks a group message, which is dropped while this screen
            // shows a person.
            if (chatMsg.getToGroupId() != -1 && mOpponentPerson != null) {
                return;
            }

            // With auto download off, only "photo" and "voice" ask first; video and other kinds
            // are saved at once.
            if (AppSettings.sharedSettings().mediaAutoDownload == false
                    && (chMsg.getMediaType().equals("photo") || chMsg.getMediaType().equals("voice"))) {

                showPhotoConfirmDialog(getResources().getString(R.string.msg_accept_media),
                        "",
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                saveMessage(chMsg);

                                return null;
                            }
                        }, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                return null;
                            }
                        });
            } else {
                saveMessage(chatMsg);
            }
            // The open conversation's unread count is reset because its message is being read on
            // screen right now. Another conversation's count, or a sender GroupManager or
            // UserManager does not know, is left alone.
            Group fromGrp = null;
            User fromUser = null;
            if (chatMsg.toGroupId != -1) {
                fromGrp = GroupManager.sharedManager().getGroupWithId(chatMsg.getToGroupId());
                if (isFront && fromGrp != null && mOpponentGroup != null && fromGrp.groupId == mOpponentGroup.groupId) {
                    fromGrp.newMsgCount = 0;
                }
            } else {
                fromUser = UserManager.sharedManager().getContactWithUserId(chatMsg.fromUserId);
                if (isFront && fromUser != null && mOpponentPerson != null && fromUser.userId == mOpponentPerson.userId) {
                    fromUser.newMsgCount = 0;
                }
            }

            if (isFront) {
                cancelNotification();
            }
        }
    }

    /**
     * Clears the app's notification kNF_ID after VAL_CANCEL_NF_TIME_INTERVAL ms, on a new Timer
     * created for each call.
     */
    private void cancelNotification() {
        Timer t = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GlobalConstants.kNF_ID);
            }
        };
        t.schedule(task, GlobalConstants.VAL_CANCEL_NF_TIME_INTERVAL);
    }

    /**
     * Only closes the drop-down menu if it is showing.
     */
    @Override
    public void onClick(View v) {
        if (menuDropDownView.popupWindow.isShowing()) {
            menuDropDownView.popDown();
        }
    }
}
