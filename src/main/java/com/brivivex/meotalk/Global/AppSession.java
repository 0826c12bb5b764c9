/*
 * Holds the signed-in user's state for the whole app in one lazily created instance: token, user
 * id, own profile (mMe), a per-user local database, an unread message count and a GPS helper.
 * initContext must be called before initDB or any network call, since each of them uses the stored
 * context. mUserId must be set to something other than -1 before getMyInfo or updateMyInfo do
 * anything. getMyInfo reads the profile from the local database and falls back to a server fetch
 * that fills mMe and stores it. updateMyInfo writes mMe locally, then sends its fields, status,
 * mood and photos to the server through separate requests.
 */
package com.brivivex.meotalk.Global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.Utilities.GPSUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous Handler held in mUploadHandler.
 */
@SuppressLint("HandlerLeak")
public class AppSession {

    private static AppSession mInstance = null;

    //Context
    private Context context;

    public String mToken;
    /**
     * -1 means no user is signed in; initDB, getMyInfo and updateMyInfo all check for it.
     */
    public int mUserId;
    /**
     * Profile of the signed-in user. The server fetch fills it from a background callback, so it
     * can be incomplete right after getMyInfo returns.
     */
    public User mMe;
    public DBManager mDBManager;

    public int mNewMsgCnt = 0;

    public GPSUtility mGpsUtil;

    /**
     * The first call builds the instance and resets the id to -1 and the token to null; later
     * calls return the same object. The first call must be made on a thread with a Looper, because
     * the mUploadHandler field is created during construction.
     */
    public static AppSession sharedSession() {
        if (mInstance == null ) {
            mInstance = new AppSession();
            mInstance.initialize();
        }

        return mInstance;
    }

    private void initialize() {
        this.mUserId = -1;
        this.mToken = null;
    }

    public void initContext(Context context) {
        this.context = context;
    }

    /**
     * Opens one database per user, named "User" plus the id; for example, id 42 gives "User42".
     * With id -1 nothing is opened and mDBManager keeps its old value.
     */
    public void initDB() {
        if (mUserId != -1) {
            mDBManager = new DBManager(this.context, "User" + mUserId);
        }
    }

    /**
     * Creates mMe with only the id if it is missing, then copies the stored contact for that id
     * into it. If no local record exists, it starts an asynchronous server request and returns
     * while mMe still holds only the id.
     */
    public void getMyInfo() {
        if (mUserId != -1) {
            if (mMe == null) {
                mMe = new User();
                mMe.setUserId(mUserId);
            }

            if (mDBManager == null) {
                initDB();
            }

            // mDBManager is set at this point, because initDB runs under the same mUserId != -1
            // condition checked above.
            User myInfo = mDBManager.getContact(mUserId);

            if (myInfo == null) {
                getUserInfoFromServer(mUserId);
            } else {
                mMe.cloneUser(myInfo);
            }

        }
    }

    /**
     * Does nothing without a signed-in user and a loaded mMe. Otherwise it saves mMe as a local
     * contact first, so the local copy is updated even if the server requests fail.
     */
    public void updateMyInfo() {
        if (mUserId != -1 && mMe != null) {

            if (mDBManager == null) {
                initDB();
            }

            mDBManager.addContact(mMe);

            updateMyInfoToServer();

        }
    }

    /**
     * Sends a GET with the token and user id, then parses the "content" object of the reply into
     * mMe and writes the result to the local database.
     */
    private void getUserInfoFromServer(int userId) {
        final NetManager net = new NetManager(this.context);

        String strURL = "https://api.server.example/app/api/index.php/user/getUserInfo";

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", this.mToken);
        params.put("userID", String.valueOf(userId));

        net.startGet(this.context, strURL, params, new INetCallBack(){

            @Override
            public void onComplete(Object result, String errorMsg) {

                if (net != null) {
                    net.closeGet();
                }

                if (result != null && result instanceof String) {
                    try {
                        // The reply is checked for the RESULT_OK marker by substring before any
                        // JSON parsing; replies without it are only closed.
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;

                            try {
                                final JSONObject jsonResponse = new JSONObject(strResponse);

                                // run() is called directly below, so the Runnable runs on the
                                // thread that delivered the callback and no new thread is started.
                                Thread thread = new Thread(new Runnable(){
                                    public void run() {
                                        try {
                                            // org.json's getJSONObject throws JSONException when
                                            // the key is missing, so a reply without "content"
                                            // ends in the catch block below.
                                            if (jsonResponse.getJSONObject("content") != null) {
                                                JSONObject jsonObj =  jsonResponse.getJSONObject("content");
                                                mMe.setUserId(jsonObj.getInt("id"));
                                                mMe.setUserName(jsonObj.getString("username"));

                                                String userInfoStr = jsonObj.getString("userInfo");
                                                // An empty userInfo value skips all profile fields,
                                                // leaving only the id and username updated and
                                                // nothing written to the database.
                                                if (userInfoStr != null && !userInfoStr.equals("")) {
                                                    if (jsonObj.getJSONObject("userInfo") != null) {
                                                        JSONObject userInfo =  jsonObj.getJSONObject("userInfo");
                                                        mMe.setEmail(userInfo.getString("email"));
                                                        mMe.setAddress(userInfo.getString("address1"));
                                                        mMe.description = userInfo.getString("description");
                                                        mMe.interests = userInfo.getString("interests");
                                                        mMe.birthday = userInfo.getString("birthday");
                                                        mMe.company = userInfo.getString("company");
                                                        mMe.education = userInfo.getString("education");
                                                        mMe.mood = userInfo.getString("moodMessage");
                                                        mMe.country = userInfo.getString("ethnicity");
                                                        mMe.ethnicity = userInfo.getString("ethnicity");

                                                        mMe.status = userInfo.getString("status");
                                                        // The avatar and background fields take the server's
                                                        // avatarID and bgPhotoID values as they are.
                                                        mMe.photoUrl = userInfo.getString("avatarID");
                                                        mMe.bgPhotoUrl = userInfo.getString("bgPhotoID");

                                                        // Storing the result means the next getMyInfo call
                                                        // finds the profile locally instead of asking the
                                                        // server.
                                                        mDBManager.addContact(mMe);
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                thread.run();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (((String) result).contains("RESULT_FALIED")) {


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //Close net manager
                net.closeGet();
            }

        });

    }

    /**
     * Sends the text profile fields as query parameters of a POST with an empty body map. Status
     * and mood go out through their own requests only when non-empty, and each non-empty photo
     * field starts an upload whose result goes to mUploadHandler.
     */
    private void updateMyInfoToServer() {
        final NetManager net = new NetManager(this.context);

        String strURL = "https://api.server.example/app/api/index.php/user/updateMyInfo";

        Map<String, String> getParams = new HashMap<String, String>();
        getParams.put("token", this.mToken);
        getParams.put("fullName", mMe.userName);
        getParams.put("email", mMe.email);
        getParams.put("description", mMe.description);
        getParams.put("interests", mMe.interests);
        getParams.put("birthday", mMe.birthday);
        getParams.put("company", mMe.company);
        getParams.put("education", mMe.education);
        getParams.put("ethnicity", mMe.ethnicity);

        if (mMe.getStatus() != null && !mMe.getStatus().equals("")) {
            setStatus(mMe.getStatus());
        }

        if (mMe.getMood() != null && !mMe.getMood().equals("")) {
            setMoodMessage(mMe.getMood());
        }

        Map<String, String> postParams = new HashMap<String, String>();

        if (mMe.photoUrl != null && !mMe.photoUrl.equals("")) {
            // The token and the type are placed directly in the upload URL, because startUpload
            // takes no parameter map.
            String uploadURL = "https://api.server.example/app/api/index.php/user/updateAvatar?token=" + this.mToken + "&type=photo";
            NetManager uploadnet = new NetManager(this.context);
            uploadnet.startUpload(uploadURL, "photo", mMe.photoUrl, mUploadHandler);
        }

        if (mMe.bgPhotoUrl != null && !mMe.bgPhotoUrl.equals("")) {
            String uploadURL = "https://api.server.example/app/api/index.php/user/updateBgPhoto?token=" + this.mToken + "&type=photo";
            NetManager uploadnet = new NetManager(this.context);
            uploadnet.startUpload(uploadURL, "photo", mMe.bgPhotoUrl, mUploadHandler);
        }

        // All of these requests start independently and none waits for another, so they can
        // complete in any order.
        net.startPost(this.context, strURL, getParams, postParams, new INetCallBack(){

            @Override
            public void onComplete(Object result, String errorMsg) {

                if (net != null) {
                    net.closeAll();
                }

                if (result != null && result instanceof String) {
                    try {
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;

                            try {
                                new JSONObject(strResponse);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (((String) result).contains("RESULT_FALIED")) {


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });

    }

    /**
     * Sends a GET with the session token and the new mood message; the reply is examined for its
     * marker but otherwise has no effect.
     */
    private void setMoodMessage(String moodMessage) {
        final NetManager net = new NetManager(this.context);

        String strURL = "https://api.server.example/app/api/index.php/user/setMoodMessage";
        Map<String, String> params = new HashMap<String, String>();
        // Reads the token through sharedSession(), which returns this same object when it was
        // obtained the usual way.
        params.put("token", AppSession.sharedSession().mToken);
        params.put("moodMessage", moodMessage);

        net.startGet(this.context, strURL, params, new INetCallBack(){

            @Override
            public void onComplete(Object result, String errorMsg) {
                if (net != null) {
                    net.closeGet();
                }

                if (result != null && result instanceof String) {
                    try {
                        if (((String) result).contains("RESULT_OK")) {

                        }
                        else if (((String) result).contains("RESULT_FALIED")) {


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                net.closeGet();
            }
        });
    }

    /**
     * Sends a GET with the session token and the new status; as with the mood request, the reply
     * does not change any state.
     */
    private void setStatus(String status) {
        final NetManager net = new NetManager(this.context);

        String strURL = "https://api.server.example/app/api/index.php/user/setStatus";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("status", status);

        net.startGet(this.context, strURL, params, new INetCallBack(){

            @Override
            public void onComplete(Object result, String errorMsg) {

                if (net != null) {
                    net.closeGet();
                }

                if (result != null && result instanceof String) {
                    try {
                        if (((String) result).contains("RESULT_OK")) {

                        }
                        else if (((String) result).contains("RESULT_FALIED")) {


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                net.closeGet();
            }

        });
    }

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * AppSession, so upload results are delivered on that thread.
     */
    private Handler mUploadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the upload outcome code; only kUPLOAD_SUCCEED is matched, so every
            // other code is ignored.
            switch (msg.arg1) {
                case GlobalConstants.kUPLOAD_SUCCEED: {
                    String result = msg.obj.toString();
                    if (result instanceof String && result.contains("RESULT_OK")) {
                    }

                    break;
                }
            }
        }
    };
}
