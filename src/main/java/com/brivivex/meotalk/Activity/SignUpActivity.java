/*
 * Registers a new account and then logs straight in with it. The user fills in username, password
 * and confirmation, and may set an avatar from a context menu that opens either the gallery picker
 * or the camera. The chosen file path is kept in mTakenPhotoPath, shown in the circular image, and
 * later stored as the new user's photoUrl. Sign-up checks the fields and sends a signup request
 * through the shared NetManager. On success it chains into login(), which saves the returned token
 * and user ID in AppSession and PFManager, then opens MainActivity and finishes this screen.
 */
package com.brivivex.meotalk.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {

    private CircularImageView mImgView;
    private EditText mEditUsername, mEditPassword, mEditConfirm;
    private Button mBtnSignup, mBtnGetCode;
    private TextView mTxtAgree;
    private CheckBox mChkAgree;
    private ImageButton mBtnBack;

    /**
     * One NetManager serves both signUp() and login(). Each call creates it on first use, or
     * otherwise calls closeGet() on it before starting the next request.
     */
    private NetManager mGetObj;
    /**
     * Absolute path of the avatar image. onCamera() sets it before launching the camera,
     * setAvatar() overwrites it for either source, and it is saved across recreation.
     */
    private String mTakenPhotoPath;
    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult to tell a
     * gallery pick from a camera capture.
     */
    private static final int SELECT_FILE = 887;
    private static final int REQUEST_CAMERA = 888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Restores the pending camera path, because the activity may be recreated while the camera
        // app is in front. Without it the REQUEST_CAMERA branch would have no path to read.
        if (savedInstanceState != null) {
            mTakenPhotoPath = savedInstanceState.getString("TakenPhotoPath");
        }
        initialize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TakenPhotoPath", mTakenPhotoPath);
    }

    private void initialize() {
        mEditUsername = (EditText) findViewById(R.id.edit_signup_username);
        mEditPassword = (EditText) findViewById(R.id.edit_signup_password);
        mEditConfirm = (EditText) findViewById(R.id.edit_signup_confirm);
        mBtnSignup = (Button) findViewById(R.id.btn_signup);
        mBtnGetCode = (Button) findViewById(R.id.btn_signup_getcode);
        mBtnBack = (ImageButton) findViewById(R.id.Signup_btn_back);
        mTxtAgree = (TextView) findViewById(R.id.txt_signup_agreement);
        mChkAgree = (CheckBox) findViewById(R.id.chkbox_signup_agreement);

        mImgView = (CircularImageView) findViewById(R.id.SignUp_CImgAvatar);
        mImgView.setImageDrawable(getResources().getDrawable(R.drawable.img_unknown_user));
        mImgView.setBorderColor(getResources().getColor(R.color.back_color1));
        mImgView.setBorderWidth(5);
        mImgView.setOnClickListener(this);
        // Registering the avatar for a context menu lets onClick open the same menu with
        // openContextMenu on a plain tap, not only on a long press.
        registerForContextMenu(mImgView);

        mBtnSignup.setOnClickListener(this);
        mBtnGetCode.setOnClickListener(this);
        mTxtAgree.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);

        mChkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getResources().getString(R.string.set_avatar_dlg_title));
        // Both items share the avatar's view ID as their item ID, so onContextItemSelected tells
        // them apart by comparing titles against the same string resources.
        menu.add(0, v.getId(), 0, getResources().getString(R.string.choose_from_gallery));
        menu.add(0, v.getId(), 0, getResources().getString(R.string.take_from_camrea));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true when one of the two avatar items was handled. Any other item returns false
        // so the framework can keep processing it.
        if (item.getTitle().toString().equals(getResources().getString(R.string.choose_from_gallery))) {
            onGallery();
        } else if (item.getTitle().toString().equals(getResources().getString(R.string.take_from_camrea))) {
            onCamera();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //==============================================================================================
    // Sets the avatar from the camera or gallery result.
    //==============================================================================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The camera writes the photo to the file given in EXTRA_OUTPUT, so the result intent
            // is not read here. The image is loaded from the path chosen in onCamera(), and
            // exceptions are printed and ignored.
            if (requestCode == REQUEST_CAMERA) {
                File f = new File(mTakenPhotoPath);
                try {
                    setAvatar(f.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == SELECT_FILE) {
                // For a gallery pick, the content URI is resolved to a file path through
                // GlobalFunctions.getPath before decoding.
                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, SignUpActivity.this);
                setAvatar(tempPath);
            }
        }
    }

    public void signUp() {
        final String username = mEditUsername.getText().toString();
        final String password = mEditPassword.getText().toString();
        String confirm = mEditConfirm.getText().toString();

        // Validation stops at the first problem, so an empty username is reported before a
        // password mismatch. Two matching empty passwords pass this check, but login() later skips
        // its request when either value is empty.
        if (username.equals("")) {
            showToastMsg(getResources().getString(R.string.msg_input_username));

        } else if (!password.equals(confirm)) {
            showToastMsg(getResources().getString(R.string.msg_confirm_notmatch));

        } else {
            showLoadingDialog();
            if (mGetObj == null) {
                mGetObj = new NetManager(this);
            } else {
                mGetObj.closeGet();
            }

            String strURL = "https://hk.chatservice.example/chat/api/index.php/user/signup";
            Map< String, String> params = new HashMap<String, String>();
            params.put("username", username);
            params.put("password", password);

            // A null result is treated as a connection error. A String result is parsed as JSON
            // carrying a resultCode field, and the loading dialog is hidden first whatever the
            // outcome.
            mGetObj.startGet(this, strURL, params, new INetCallBack() {
                @Override
                public void onComplete(Object result, String errorMsg) {
                    hideLoadingDialog();

                    if (result == null) {
                        Toast.makeText(SignUpActivity.this, SignUpActivity.this.getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT).show();
                    } else {

                        if (result instanceof String) {
                            try {
                                String strResponse = (String) result;

                                JSONObject jsonResponse = new JSONObject(strResponse);

                                String resultCode = null;
                                if (jsonResponse.getString("resultCode")!= null) {
                                    resultCode = jsonResponse.getString("resultCode");
                                }

                                // On "RESULT_OK", content holds the new user ID as text, e.g. "42"
                                // gives mUserId 42. A non-numeric value is caught and printed, and
                                // the success message and automatic login still follow.
                                if (resultCode.equals("RESULT_OK")) {
                                    try {
                                        if (jsonResponse.getString("content") != null) {
                                            String userID = jsonResponse.getString("content");
                                            AppSession.sharedSession().mUserId = Integer.parseInt(userID);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    showToastMsg(getResources().getString(R.string.msg_signup_succeed));
                                    login(username, password);
                                    return;

                                } else if(resultCode.equals("RESULT_FALIED")){
                                    showToastMsg(getResources().getString(R.string.err_signupfailed));
                                    return;
                                }

                            } catch (Exception ex) {
                                showToastMsg(getResources().getString(R.string.err_parse));
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs in with the credentials just registered, and does nothing when either one is empty. On
     * success, content is a JSON object with token and userID as text, e.g.
     * {"token":"t","userID":"7"}.
     */
    private void login(final String username, final String password) {
        if (!username.equals("") && !password.equals("")) {
            showLoadingDialog();
            if (mGetObj == null) {
                mGetObj = new NetManager(this);
            } else {
                mGetObj.closeGet();
            }

            String strURL = "https://hk.chatservice.example/chat/api/index.php/user/login";
            Map<String, String> params = new HashMap<String, String>();

            params.put("username", username);
            params.put("password", password);

            mGetObj.startGet(SignUpActivity.this, strURL, params, new INetCallBack() {
                @Override
                public void onComplete(Object result, String errorMsg) {
                    hideLoadingDialog();
                    if (mGetObj != null) mGetObj.closeGet();

                    if (result == null) {
                        Toast.makeText(SignUpActivity.this, SignUpActivity.this.getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT).show();
                    } else {

                        if (result instanceof String) {
                            try {
                                String strResponse = (String) result;
                                JSONObject jsonResponse = new JSONObject(strResponse);

                                String resultCode = null;
                                if (jsonResponse.getString("resultCode") != null) {
                                    resultCode = jsonResponse.getString("resultCode");
                                }

                                if (resultCode.equals("RESULT_OK")) {
                                    try {
                                        if (jsonResponse.getJSONObject("content") != null) {
                                            JSONObject jsonObj = jsonResponse.getJSONObject("content");
                                            String token = jsonObj.getString("token");
                                            int userId = Integer.parseInt(jsonObj.getString("userID"));

                                            // Token and user ID go both into the in-memory session
                                            // and into PFManager under API_TOKEN and API_USERID.
                                            // SplashActivity reads those two keys at the next
                                            // launch and skips the intro screen when both are set.
                                            AppSession.sharedSession().mToken = token;
                                            PFManager.setString("API_TOKEN", token);

                                            AppSession.sharedSession().mUserId = userId;
                                            PFManager.setInt("API_USERID", userId);

                                            AppSession.sharedSession().mMe = new User();
                                            AppSession.sharedSession().mMe.userId = userId;
                                            // The avatar is recorded as the local file path from
                                            // setAvatar() or onCamera(), or null if none was
                                            // chosen. updateMyInfo() is then called with this User
                                            // in place.
                                            AppSession.sharedSession().mMe.photoUrl = mTakenPhotoPath;
                                            AppSession.sharedSession().mMe.userName = username;

                                            AppSession.sharedSession().updateMyInfo();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // Navigation runs even when reading content failed, because
                                    // that exception is caught inside the inner try and only
                                    // printed.
                                    gotoMainScreen();
                                    return;

                                } else if (resultCode.equals("RESULT_FALIED")) {
                                    // On "RESULT_FALIED" the server's content text itself is shown
                                    // as the message.
                                    if (jsonResponse.getString("content") != null) {
                                        String content = jsonResponse.getString("content");
                                        showToastMsg(content);
                                    } else {
                                        showToastMsg("" + SignUpActivity.this.getResources().getString(R.string.err_signupfailed));
                                    }
                                    return;
                                }

                            } catch (Exception ex) {
                                Toast.makeText(SignUpActivity.this, R.string.err_parse, Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    private void gotoMainScreen() {
        Intent mIntent = new Intent(SignUpActivity.this, MainActivity.class);
        // finish() removes this screen, so Back from the main screen does not return to sign-up.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        finish();
    }

    private void goBackToLoginScreen() {
        finish();
    }

    /**
     * Decodes the whole file with default options. If decoding fails, BitmapFactory returns null
     * and the view is given that null bitmap.
     */
    private void setAvatar(String filePath) {
        mTakenPhotoPath = filePath;
        Bitmap avatarBitmap = BitmapFactory.decodeFile(filePath, null);
        mImgView.setImageBitmap(avatarBitmap);

    }

    //==============================================================================================
    // The following 4 methods do handling from gallery and camera.
    //==============================================================================================
    private void onGallery() {
        // ACTION_PICK on the external images collection, wrapped in a chooser so the user can pick
        // which app supplies the image.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    private void onCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds, so each capture gets a new file. The
        // path is stored before launching so onActivityResult can find it.
        mTakenPhotoPath = getTemporaryFilePath("MeoTalk/Sent/Photos", String.valueOf(System.currentTimeMillis()), ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTakenPhotoPath)));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    public String getPath(Uri uri, Activity activity) {
        return GlobalFunctions.getPath(uri, activity);
    }

    private String getTemporaryFilePath(String subDir, String name, String ext) {

        // Builds <external storage>/<package name>/<subDir>/<name><ext>, creating missing
        // directories first. For example, subDir "MeoTalk/Sent/Photos", name "12345" and ext
        // ".jpg" end in .../MeoTalk/Sent/Photos/12345.jpg.
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath()+"/"+getPackageName()+"/"+subDir);

        if(!tempDir.exists()){
            tempDir.mkdirs();
        }

        String filename = name + ext;
        return tempDir.getAbsolutePath() + "/" + filename;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields set in initialize(). Tapping the
        // avatar opens the gallery/camera context menu.
        if (v == mBtnSignup) {
            signUp();
        } else if (v == mBtnGetCode) {
            // no action
        } else if (v == mTxtAgree) {
            // no action
        } else if (v == mBtnBack) {
            goBackToLoginScreen();
        } else if (v == mImgView) {
            openContextMenu(v);
        }
    }
}
