/*
 * Shows the signed-in user's profile header (avatar, name, background picture) above a list of
 * moments. On creation it binds the views, draws the header from the session user, fills the list
 * from MomentManager's mMyMoments, and then requests buddies' moments from the server. The network
 * callback clears and refills the shared MomentManager store, then redraws the list from it.
 * Tapping the background lets the user pick a gallery image or take a camera photo;
 * onActivityResult hands the file to setBG, which scales it, shows it and saves it as the user's
 * background. mTakenPhotoPath carries the camera target file from launch to result, and it
 * survives recreation through the saved instance state.
 */
package com.brivivex.meotalk.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Adapter.MomentListAdapter;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Model.Moment;
import com.brivivex.meotalk.Model.MomentManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks itself, so the back and new-moment buttons share one onClick that branches on
 * which view was tapped.
 */
public class MeoLiveActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBtnBack;
    private ImageButton mBtnNew;
    private ImageView mImgBg;
    private CircularImageView mAvatarView;
    private TextView mTxtName;

    private ListView mMomentListView;
    private MomentListAdapter mMomentListAdapter;

    private AQuery mAQ;

    /**
     * Request codes that onActivityResult uses to tell the gallery and camera results apart; the
     * two values only need to differ.
     */
    private final static int SELECT_FILE = 887;
    private final static int REQUEST_CAMERA = 888;

    /**
     * Set by onCamera to the file the camera app should write, read back in onActivityResult, then
     * replaced by setBG with the scaled output path.
     */
    private String mTakenPhotoPath;

    /**
     * Written by showChoiceDialog just before its callback runs. The initial -1 matches no case in
     * the background-choice switch, so nothing is launched until a row is tapped.
     */
    private int mSelectedIndex = -1; // 0: Gallery, 1: Camera

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meolive);
        // Restores the camera target when the activity is recreated while the camera app is in
        // front; without it, onActivityResult would build a File from a null path.
        if (savedInstanceState != null)
            mTakenPhotoPath = savedInstanceState.getString("TakenPhotoPath");
        initialize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putString("TakenPhotoPath", mTakenPhotoPath);
    }

    private void initialize() {
        mBtnBack = (ImageButton)findViewById(R.id.MeoLive_Btn_Back);
        mBtnNew = (ImageButton) findViewById(R.id.MeoLive_Btn_NewMoment);

        mBtnBack.setOnClickListener(this);
        mBtnNew.setOnClickListener(this);

        mImgBg = (ImageView)findViewById(R.id.MeoLive_ImgView_Bg);
        mAvatarView = (CircularImageView)findViewById(R.id.MeoLive_CImgView_Avatar);
        mTxtName = (TextView)findViewById(R.id.MeoLive_Txt_Name);

        mMomentListView = (ListView)findViewById(R.id.MeoLive_MomentsListView);
        // The adapter starts empty; refreshData fills it from the shared moment store.
        mMomentListAdapter = new MomentListAdapter(this, R.layout.list_item_moment);
        mMomentListView.setAdapter(mMomentListAdapter);
        mMomentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Moment moment = mMomentListAdapter.getItem(position);
                gotoMomentDetailActivityWithMoment(moment);
            }
        });

        // Created before drawMyPane, which loads the avatar and background through it.
        mAQ = new AQuery(this);

        drawMyPane();
        initData();
    }

    private void drawMyPane() {
        // The placeholder is set first, so the avatar shows the unknown-user image when the user
        // has no photo URL or while the remote one is loading.
        mAvatarView.setBorderColor(getResources().getColor(R.color.back_color1));
        mAvatarView.setBorderWidth(3);
        mAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.img_unknown_user));
        // Captured once; both click listeners below use this same User object.
        final User me = AppSession.sharedSession().mMe;
        if (me.photoUrl != null && ! me.photoUrl.equals("")) {
            // Through AQuery, uses memory and file caching with no target width and falls back to
            // the unknown-user drawable if loading fails.
            mAQ.id(mAvatarView).image(me.photoUrl, true, true, 0, R.drawable.img_unknown_user);
        }
        if (me.bgPhotoUrl != null && ! me.bgPhotoUrl.equals(""))
            mAQ.id(mImgBg).image(me.bgPhotoUrl, true, true, 0, R.drawable.img_profile_back);

        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoFullscreenImageActivity(me.getPhotoUrl());
            }
        });

        mImgBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option order fixes the indexes the callback switches on: 0 opens the
                // gallery, 1 the camera. Reordering this array means changing the switch cases
                // too.
                showChoiceDialog(getResources().getString(R.string.set_bg_dlg_title), new String[]{ getResources().getString(R.string.choose_from_gallery), getResources().getString(R.string.take_from_camrea)},
                        new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                switch (mSelectedIndex) {
                                    case 0:
                                        onGallery();
                                        break;
                                    case 1:
                                        onCamera();
                                        break;
                                }
                                // The Callable's return value is ignored by showChoiceDialog, so
                                // null is enough.
                                return null;
                            }
                        });
            }
        });

        mTxtName.setText(me.getUserName());
    }

    private void initData() {
        // Shows the locally stored moments at once; the server request then replaces the store and
        // calls refreshData again when it answers.
        refreshData();
        getBuddiesMoments();
    }

    private void refreshData() {
        // Empties the list first so repeated calls (from initData, onResume and each network
        // callback) never show duplicates; moments are then appended in store order.
        mMomentListAdapter.clearAdapter();
        mMomentListAdapter.notifyDataSetChanged();

        List<Moment> moments = MomentManager.sharedManager().mMyMoments;
        for (Moment mnt : moments) {
            mMomentListAdapter.add(mnt);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, and any previous background stays in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // Points at the file the camera app was told to write in onCamera.
                File f = new File(mTakenPhotoPath);
                try {
                    // setBG writes a scaled copy to a new file and only then reassigns
                    // mTakenPhotoPath. Because f still holds the original camera file, the delete
                    // removes the full-size photo and keeps the scaled one.
                    setBG(f.getAbsolutePath());
                    f.delete();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (requestCode == SELECT_FILE){
                // The gallery returns a content Uri, which GlobalFunctions.getPath turns into a
                // file path that the scaler can read.
                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, this);
                setBG(tempPath);
            }
        }
    }

    private void setBG(String filePath) {
        // Builds a unique name from the current time; for example, 12345 ms gives
        // "My_BGPhoto_12345.jpg" in the MeoTalk/Sent/Photos folder.
        String outputPath = GlobalFunctions.getTemporaryFilePath("MeoTalk/Sent/Photos", "My_BGPhoto_" + GlobalFunctions.getCurrentTimeMilliseconds(),".jpg");
        // Reads the picked or captured image and writes a copy scaled to kIMG_BG_SIZE to
        // outputPath; the source file is not changed here.
        GlobalFunctions.scaleBitmapFile(filePath, outputPath, GlobalConstants.kIMG_BG_SIZE);

        File file = new File(outputPath);
        mAQ.id(mImgBg).image(file, 0);

        // The local file path is stored as the user's background URL, and updateMyInfo then pushes
        // the change through the session.
        mTakenPhotoPath = outputPath;

        AppSession.sharedSession().mMe.setBgPhotoUrl(mTakenPhotoPath);
        AppSession.sharedSession().updateMyInfo();
    }

    /**
     * Requests the first page of this user's own moments (from 0, count 10, filtered by mUserId).
     * The callback follows the same parse-and-replace flow used by the other two moment requests.
     */
    private void getMoments() {
        final NetManager net = new NetManager(this);
        String strURL = "https://api.example/app/api/index.php/moment/getMoment";

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("userID", String.valueOf(AppSession.sharedSession().mUserId));
        params.put("from", String.valueOf(0));
        params.put("count", String.valueOf(10));

        net.startGet(this, strURL, params, new INetCallBack() {
            @Override
            public void onComplete(Object result, String errorMsg) {
                if (net != null)
                    net.closeGet();

                // A null result is treated as a connection failure and only shows a toast.
                if (result == null) {
                    showToastMsg(getResources().getString(R.string.err_connection));
                } else if (result instanceof String) {
                    try {
                        // The raw text is scanned for the status word before any JSON parsing, so
                        // a response without it is neither parsed nor reported.
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;
                            try {
                                final JSONObject jsonResponse = new JSONObject(strResponse);
                                // With org.json, a missing "content" object makes getJSONObject
                                // throw; that goes to the inner catch, which only prints the trace
                                // and leaves the store and list unchanged.
                                if(jsonResponse.getJSONObject("content") != null) {
                                    JSONArray array = jsonResponse.getJSONObject("content").getJSONArray("foundMoments");

                                    // The store is cleared before the loop. If a later item
                                    // throws, the store keeps only the items added so far and
                                    // refreshData is not reached.
                                    MomentManager.sharedManager().removeAllMoments();

                                    for(int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);

                                        Moment moment = new Moment();
                                        moment.id = Integer.parseInt(obj.getString("id"));
                                        moment.time = obj.getString("updateDate");
                                        moment.photoUrl = obj.getString("resourceID");
                                        moment.type = obj.getString("type");
                                        moment.message = obj.getString("message");

                                        String likesCnt = obj.getString("likes");
                                        // An empty likes string counts as zero: "" gives 0 and "7"
                                        // gives 7; any other non-numeric text throws and stops the
                                        // loop.
                                        moment.likesCnt = likesCnt.equals("") ? 0 : Integer.parseInt(likesCnt);

                                        int ownerID = Integer.parseInt(obj.getString("ownerID"));

                                        // The current user's own moments are attached to the
                                        // session user; any other owner is looked up among the
                                        // contacts.
                                        User owner = null;
                                        if(ownerID == AppSession.sharedSession().mUserId)
                                            owner = AppSession.sharedSession().mMe;
                                        else
                                            owner = UserManager.sharedManager().getContactWithUserId(ownerID);

                                        moment.owner = owner;

                                        // Moments whose owner cannot be resolved are dropped
                                        // rather than stored with a null owner.
                                        if(owner != null)
                                            MomentManager.sharedManager().addMoment(moment);
                                    }

                                    // Redraws the list from the store that was just rebuilt.
                                    refreshData();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (((String) result).contains("RESULT_FALIED")) {
                            showToastMsg(getResources().getString(R.string.err_requestfailed));
                        }
                    } catch (Exception e) {
                        showToastMsg(getResources().getString(R.string.err_parse));
                        e.printStackTrace();
                    }
                }
                net.closeGet();
            }
        });
    }

    /**
     * Requests the first ten friends' moments using only the session token, then parses and stores
     * them exactly as getMoments does.
     */
    private void getFriendsMoments() {
        final NetManager net = new NetManager(this);
        String strURL = "https://api.example/app/api/index.php/moment/getFriendsMoment";

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("from", String.valueOf(0));
        params.put("count", String.valueOf(10));

        net.startGet(this, strURL, params, new INetCallBack() {
            @Override
            public void onComplete(Object result, String errorMsg) {
                if (net != null)
                    net.closeGet();

                if (result == null) {
                    showToastMsg(getResources().getString(R.string.err_connection));
                } else if (result instanceof String) {
                    try {
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;
                            try {
                                final JSONObject jsonResponse = new JSONObject(strResponse);
                                if(jsonResponse.getJSONObject("content") != null) {
                                    JSONArray array = jsonResponse.getJSONObject("content").getJSONArray("foundMoments");

                                    MomentManager.sharedManager().removeAllMoments();

                                    for(int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);

                                        Moment moment = new Moment();
                                        moment.id = Integer.parseInt(obj.getString("id"));
                                        moment.time = obj.getString("updateDate");
                                        moment.photoUrl = obj.getString("resourceID");
                                        moment.type = obj.getString("type");
                                        moment.message = obj.getString("message");

                                        String likesCnt = obj.getString("likes");
                                        moment.likesCnt = likesCnt.equals("") ? 0 : Integer.parseInt(likesCnt);

                                        int ownerID = Integer.parseInt(obj.getString("ownerID"));

                                        User owner = null;
                                        if(ownerID == AppSession.sharedSession().mUserId)
                                            owner = AppSession.sharedSession().mMe;
                                        else
                                            owner = UserManager.sharedManager().getContactWithUserId(ownerID);

                                        moment.owner = owner;

                                        if(owner != null)
                                            MomentManager.sharedManager().addMoment(moment);
                                    }

                                    refreshData();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (((String) result).contains("RESULT_FALIED")) {
                            showToastMsg(getResources().getString(R.string.err_requestfailed));
                        }
                    } catch (Exception e) {
                        showToastMsg(getResources().getString(R.string.err_parse));
                        e.printStackTrace();
                    }
                }
                net.closeGet();
            }
        });
    }

    /**
     * The request initData actually makes: it fetches the first ten buddies' moments with the
     * session token and replaces the shared store with the resolvable ones.
     */
    private void getBuddiesMoments() {
        final NetManager net = new NetManager(this);
        String strURL = "https://api.example/app/api/index.php/moment/getBuddiesMoment";

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("from", String.valueOf(0));
        params.put("count", String.valueOf(10));

        net.startGet(this, strURL, params, new INetCallBack() {
            @Override
            public void onComplete(Object result, String errorMsg) {
                if (net != null)
                    net.closeGet();

                if (result == null) {
                    showToastMsg(getResources().getString(R.string.err_connection));
                } else if (result instanceof String) {
                    try {
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;
                            try {
                                final JSONObject jsonResponse = new JSONObject(strResponse);
                                if(jsonResponse.getJSONObject("content") != null) {
                                    JSONArray array = jsonResponse.getJSONObject("content").getJSONArray("foundMoments");

                                    MomentManager.sharedManager().removeAllMoments();

                                    for(int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);

                                        Moment moment = new Moment();
                                        moment.id = Integer.parseInt(obj.getString("id"));
                                        moment.time = obj.getString("updateDate");
                                        moment.photoUrl = obj.getString("resourceID");
                                        moment.type = obj.getString("type");
                                        moment.message = obj.getString("message");

                                        String likesCnt = obj.getString("likes");
                                        moment.likesCnt = likesCnt.equals("") ? 0 : Integer.parseInt(likesCnt);

                                        int ownerID = Integer.parseInt(obj.getString("ownerID"));

                                        User owner = null;
                                        if(ownerID == AppSession.sharedSession().mUserId)
                                            owner = AppSession.sharedSession().mMe;
                                        else
                                            owner = UserManager.sharedManager().getContactWithUserId(ownerID);

                                        moment.owner = owner;

                                        if(owner != null)
                                            MomentManager.sharedManager().addMoment(moment);
                                    }

                                    refreshData();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (((String) result).contains("RESULT_FALIED")) {
                            showToastMsg(getResources().getString(R.string.err_requestfailed));
                        }
                    } catch (Exception e) {
                        showToastMsg(getResources().getString(R.string.err_parse));
                        e.printStackTrace();
                    }
                }
                net.closeGet();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list from the shared store whenever the screen returns to the front, so
        // moments changed while another screen was on top show up. On first launch this repeats
        // the load done in initData.
        refreshData();
    }

    /**
     * Shows a list dialog; the chosen index is stored in mSelectedIndex
     * before resultFunc is called.
     */
    private void showChoiceDialog(String title, String[] options, final Callable<Integer> resultFunc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is stored in a field because the Callable takes no arguments; the
                // callback reads mSelectedIndex to learn which row was tapped.
                mSelectedIndex = which;
                try {
                    resultFunc.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        // Cancel only dismisses the dialog; mSelectedIndex keeps whatever value it had before.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onGallery() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setType("image/*");

        // Wraps the pick intent in a chooser; the result comes back to onActivityResult under
        // SELECT_FILE.
        startActivityForResult(
                Intent.createChooser(intent, "Select File"),
                SELECT_FILE);
    }

    private void onCamera() {
        Intent intent =  new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // The path is chosen and stored before the camera starts, because the camera app returns
        // no path and onActivityResult reads this field to find the photo. For example, 12345 ms
        // gives ".../<package>/MeoTalk/Sent/Photos/12345.jpg".
        mTakenPhotoPath = getTemporaryFilePath("MeoTalk/Sent/Photos",
                String.valueOf(System.currentTimeMillis()), ".jpg");

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTakenPhotoPath)));

        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Delegates to GlobalFunctions.getPath, which resolves a picked content Uri to a file path.
     */
    public String getPath(Uri uri, Activity activity) {
        return GlobalFunctions.getPath(uri, activity);
    }

    private String getTemporaryFilePath(String subDir, String name, String ext) {
        File tempDir= Environment.getExternalStorageDirectory();
        // Builds external storage root + "/" + package name + "/" + subDir, creating any missing
        // folders so the camera app can write the file there.
        tempDir = new File(tempDir.getAbsolutePath()+"/" + getPackageName() + "/" + subDir);
        if(!tempDir.exists())
            tempDir.mkdirs();

        String filename = name + ext;
        return tempDir.getAbsolutePath() + "/" + filename;
    }

    private void goBack() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // Compares view identity, so only these two buttons react; any other view passed in is
        // ignored.
        if(v == mBtnBack)
            goBack();
        else if(v == mBtnNew)
            gotoNewMomentActivity();
    }

    /**
     * Opens the contact detail screen with the user under the "User" extra. CLEAR_TOP reuses an
     * existing instance in the task and closes the activities above it.
     */
    public void gotoContactDetailActivityWithBuddy(User user) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("User", user);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Opens the moment detail screen for the tapped list item, passing the Moment under the
     * "Moment" extra, with the same slide transition as the other screens.
     */
    public void gotoMomentDetailActivityWithMoment(Moment moment) {
        Intent intent = new Intent(this, MomentsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Moment", moment);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Opens the screen for writing a new moment. When the user returns, onResume refreshes the
     * list.
     */
    public void gotoNewMomentActivity() {
        Intent intent = new Intent(this, NewMomentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Passes the image location under "FilePath"; unlike the other navigation methods, it keeps
     * the default transition.
     */
    public void gotoFullscreenImageActivity(String imgPath) {
        Intent intent = new Intent(this, FullscreenImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("FilePath", imgPath);

        startActivity(intent);
    }
}
