/*
 * Runs the main tabbed screen of the chat client. On creation it starts the background service if
 * needed, loads contacts and groups from a per-user local database (or from the server when that
 * store is near empty), and swaps four tab fragments into one container. While in the foreground a
 * fixed-rate timer uploads the device coordinates. Notification-center events for new contacts,
 * chat messages and socket state update the database, the shared managers and the contact and chat
 * fragments through refreshDatas. Server replies are screened for a result marker before JSON
 * parsing, and per-user detail replies are parsed on a background AsyncTask and returned through
 * mJSONHandler. It also compares the installed version with the server's latest, downloads a newer
 * package with DownloadManager, and offers to install it once the download-complete broadcast
 * matches the queued id.
 */
package com.brivivex.meotalk.Activity;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.brivivex.meotalk.Event.ChatEvent;
import com.brivivex.meotalk.Event.ContactEvent;
import com.brivivex.meotalk.Event.Event;
import com.brivivex.meotalk.Fragments.ChatListFragment;
import com.brivivex.meotalk.Fragments.ContactMainFragment;
import com.brivivex.meotalk.Fragments.MeFragment;
import com.brivivex.meotalk.Fragments.MoreFragment;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.Listener.INotificationListener;
import com.brivivex.meotalk.Model.ChatMsg;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.Moment;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.Notification.NotificationCenter;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.Service.MainService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to clicks on the four tab-bar layouts and receives notification-center events through
 * onNotification.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, INotificationListener{

	/**
	 * The single container every tab fragment is placed into. setFragment checks that this view
	 * exists before doing anything.
	 */
	public static int MAIN_FRAGMENT_CONTAINER_ID = R.id.Main_FragmentLayout;
	/**
	 * Keys into mFragmentsList and the values held by mCurrentFragmentID. setSelectedButton and
	 * setDeSelectedButton map each one to its tab views.
	 */
	public static int FRAGMENT_ID_CONTACT  = 881;
	public static int FRAGMENT_ID_CHAT     = 882;
	public static int FRAGMENT_ID_MORE     = 883;
	public static int FRAGMENT_ID_PROFILE  = 884;
	
	/**
	 * Request code passed when ChatMainActivity is started for a result.
	 */
	private static int REQUEST_CHATMAIN		= 1001;
	
	/**
	 * Static, so it is shared by every instance of this activity. It stays -1 until initView picks
	 * the chat tab. setFragment deselects whatever id it holds before selecting the new one, and
	 * -1 matches no tab, so setDeSelectedButton falls through to its default contact views.
	 */
	public static int mCurrentFragmentID   = -1;
	
	private List<User> mDownloadItems 	   = new ArrayList<User>();;
	/**
	 * Filled once in initView and reused on every tab switch, so each tab keeps the same fragment
	 * object and refreshDatas always reaches the instances that are shown.
	 */
	protected SparseArray<Fragment> mFragmentsList;
	
	/**
	 * Opened in initData under a name built from the session user id, so each account gets its own
	 * store. The server callbacks, mJSONHandler and onNotification write contacts, groups and
	 * messages through it.
	 */
	private DBManager mDBManager;
	private LinearLayout mContactLayout;
	private LinearLayout mChatLayout;
	private LinearLayout mMoreLayout;
	private LinearLayout mMeLayout;
	
	/**
	 * Unread-message badge on the chat tab. Its text holds the count and the whole layout is
	 * hidden when there is nothing to show.
	 */
	private RelativeLayout mChatNotificationLayout;
	private TextView mTxtChatNotification;
	/**
	 * Shows the socket state text, switched by the websocket notifications in onNotification.
	 */
	private TextView mTxtStatus;
	
	/**
	 * Drives the periodic coordinate upload. It is created in onResume and cancelled in onPause,
	 * so at most one is alive while the screen is visible.
	 */
	private Timer mTimer;
	/**
	 * True only between onResume and onPause. The timer task posts only while it is set, and
	 * onNotification cancels the status-bar notification only while it is set.
	 */
	private boolean isFront;
	
	private DownloadManager downloadManager;
	/**
	 * Id returned by DownloadManager.enqueue. downloadReceiver ignores any completion broadcast
	 * whose id differs from it.
	 */
	private long downloadReference;
	
	/**
	 * These fields are filled from the latest-version reply in getLatestAppVersion and read by
	 * checkVersion and downloadReceiver. versionCode is the server's version parsed to a float,
	 * not the installed build number.
	 */
	private String downloadUrl;
	private String versionName;
	private float versionCode;
	private String updatedDate;
	private String meoServerURL;
	private String qqStoreURL;
	private String playstoreURL;
	
	/**
	 * A TimerTask runs on the Timer's own thread. Sending an empty message here moves
	 * setYourCoordinate onto the thread that built this handler, the main thread that constructs
	 * the activity, where toasts and NetManager calls are made.
	 */
	private Handler mTimerHandler = new Handler(){
		public void handleMessage(Message msg){
			setYourCoordinate();
		}
	};
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// The order matters. initData opens mDBManager, which later callbacks write to. initUI
		// binds the tab layouts that setSelectedButton colours, so it must run before initView
		// selects the first tab.
		initService();
		initData();
		initUI();// UI setting
		initView(); // View setting
	}

	/**
	 * Starts MainService only when it is not already listed among running services, so a second
	 * start command is not issued on every launch of this screen.
	 */
	private void initService() {
		
		// init main service
		if (!isServiceRunning()) {
			
			Log.i("MAIN SERVICE :=", "STARTING...");
			Intent intent = new Intent(this, MainService.class);
			startService(intent);			
		}
	}
	
	private boolean isServiceRunning() {
		    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		    // Matches each running service by its fully qualified class name against MainService.
		    // The first match returns true, and an empty list returns false.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (MainService.class.getName().equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
	}
	
	private void initData() {
		
		// Create / open the database.
		mDBManager = new DBManager(this, "User" + AppSession.sharedSession().mUserId);
		
		// Load my data from server
		AppSession.sharedSession().getMyInfo();
		
		// load data with my id
		List<User> savedUsers = mDBManager.getAllMyContacts();
		// A store with zero or one contact is treated as not yet synced, and the buddy list is
		// fetched from the server. For example, 1 saved contact leads to a server fetch, while 2
		// load locally. Fetched contacts are added one by one as their detail replies arrive.
		if(savedUsers.size() <= 1){
			getAllUsersFromServer();
		} else{
			
			UserManager cManager = UserManager.sharedManager();
			// Clears the shared contact manager before re-adding the saved contacts, so recreating
			// this activity does not duplicate entries.
			cManager.removeAllContacts();

			for(User user : savedUsers){
				ChatMsg msg = mDBManager.getLastChatMessageForUser(user);
				if(msg != null){
					// Text messages show their text as the list preview. Any other media type
					// shows its type string instead.
					if("chat".equals(msg.getMediaType()))
						user.lastMsg = msg.getMessage();
					else
						user.lastMsg = msg.getMediaType();
					// The time of the last message is formatted from its millisecond timestamp for
					// display in the list.
					user.lastTime = GlobalFunctions.getTimeStringFromMilliseconds(msg.msgDate);
				}
				cManager.addContact(user);
			}
		}
		
		// load groups
		List<Group> savedGroups = mDBManager.getAllMyGroups();
		// Unlike contacts, groups fall back to the server only when the store is completely empty.
		if(savedGroups.size() == 0){
			getAllGroupsFromServer();
		} else{
			GroupManager grpManager = GroupManager.sharedManager();
			grpManager.removeAllGroups();
			for(Group group : savedGroups){
				ChatMsg msg = mDBManager.getLastChatMessageForUser(group);
				if(msg != null){
					// Group previews always take the raw message text, whatever the media type,
					// unlike the contact loop above.
					group.lastMsg = msg.message;
					group.lastTime = GlobalFunctions.getTimeStringFromMilliseconds(msg.msgDate);
				}
				grpManager.addGroup(group);
			}
		}
	}

	
	/**
	 * Binds the tab bar, hides the badge until there is a count, and starts in the disconnected
	 * state until a socket notification arrives. Socket events are registered here once per
	 * creation, while contact and chat events are registered in onResume.
	 */
	private void initUI() {
		
		mContactLayout = (LinearLayout)findViewById(R.id.Main_Tabbar_ContactLayout);
		mChatLayout = (LinearLayout)findViewById(R.id.Main_Tabbar_ChatLayout);
		mMoreLayout = (LinearLayout)findViewById(R.id.Main_Tabbar_MoreLayout);
		mMeLayout = (LinearLayout)findViewById(R.id.Main_Tabbar_MeLayout);		
		
		mChatNotificationLayout = (RelativeLayout)findViewById(R.id.Main_Tabbar_ChatNotification_Layout);
		mTxtChatNotification = (TextView)findViewById(R.id.Main_Tabbar_ChatNotification_Txt);
		mTxtStatus = (TextView)findViewById(R.id.txt_main_status);
		mChatNotificationLayout.setVisibility(View.GONE);
		
		mContactLayout.setOnClickListener(this);
		mChatLayout.setOnClickListener(this);
		mMoreLayout.setOnClickListener(this);
		mMeLayout.setOnClickListener(this);
		
		mTxtStatus.setText("DISCONNECTED");
		
		NotificationCenter.registerNotification(this, "NOTIFICATIONWEBSOCKETCONNECTED");
		NotificationCenter.registerNotification(this, "NOTIFICATIONWEBSOCKETCLOSED");
		
		// Must be set before getLatestAppVersion runs, because its reply can lead to
		// startDownload, which enqueues through this manager.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		
		// checkGPS may show a blocking dialog. The version check is asynchronous and acts only
		// when its reply arrives.
		checkGPS();
		getLatestAppVersion();
	}
	
	private void initView() {		
		// Each tab gets one fragment instance keyed by its id. refreshDatas and onNotification
		// cast the contact and chat entries back to their concrete types.
		mFragmentsList = new SparseArray<Fragment>();
		mFragmentsList.append(FRAGMENT_ID_CONTACT, new ContactMainFragment());
		mFragmentsList.append(FRAGMENT_ID_CHAT, new ChatListFragment());			
		mFragmentsList.append(FRAGMENT_ID_MORE, new MoreFragment());
		mFragmentsList.append(FRAGMENT_ID_PROFILE, new MeFragment());
		// The chat tab is the one shown first.
		mCurrentFragmentID = FRAGMENT_ID_CHAT;
		setFragment(mCurrentFragmentID);						
	}
	

	/**
	 * Replaces any running timer so only one schedule exists. The first run fires immediately
	 * (delay 0) and repeats every VAL_REFRESH_TIME_INTERVAL milliseconds.
	 */
	private void startTimer() {
		
		if(mTimer != null)
			cancelTimer();
		
		mTimer = new Timer();
	    TimerTask task = new TimerTask() {
	        @Override
	        public void run() {
	        	// Checked on every tick because a tick may already be under way when onPause flips
	        	// the flag and cancels the timer.
	        	if(isFront == true)
	        		mTimerHandler.sendEmptyMessage(0);
	        }
	    };
	    
	    mTimer.scheduleAtFixedRate(task, 0, GlobalConstants.VAL_REFRESH_TIME_INTERVAL);
	}
	
	/**
	 * Assumes mTimer is non-null. startTimer checks this before calling, and onPause runs after
	 * onResume has created a timer.
	 */
	private void cancelTimer() {
		mTimer.cancel();
	    mTimer = null;
	}
	
	/**
	 * Pushes the current manager data into the contact and chat fragments. It is called after
	 * every change to contacts, groups or messages. The casts depend on the mapping built in
	 * initView.
	 */
	public void refreshDatas() {
		
		ContactMainFragment cContactFrag = (ContactMainFragment)mFragmentsList.get(FRAGMENT_ID_CONTACT); 
		cContactFrag.refreshData();
		
		ChatListFragment cRecentFrag = (ChatListFragment)mFragmentsList.get(FRAGMENT_ID_CHAT);
		cRecentFrag.refreshData();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// These two registrations run on every resume. The socket events were registered once in
		// initUI.
		NotificationCenter.registerNotification(this, "NOTIFICATIONCONTACTADDED");
		NotificationCenter.registerNotification(this, "NOTIFICATIONCHATCHANGED");
		
		isFront = true;
		startTimer();
		// Shows any count gathered while away, or hides the badge. Hiding also resets the session
		// counter to 0.
		if(AppSession.sharedSession().mNewMsgCnt > 0)
			showChatMsgNotification(AppSession.sharedSession().mNewMsgCnt);
		else
			hideChatMsgNotification();
		
		// Clears the app's status-bar notification after a short delay, since the user is now
		// looking at the app.
		cancelNotification();
		refreshDatas();
		
		// Registered here and unregistered in onPause, so this receiver sees a download completion
		// only while the screen is in front.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filter);
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		isFront = false;
		cancelTimer();
		unregisterReceiver(downloadReceiver);
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Cache trimming runs only when this activity is the root of its task, i.e. when the app's
		// base screen goes away.
		if(isTaskRoot()){
			long triggerSize = 3000000L; //start cleaning when cache reaches 3MB
			long targetSize = 2000000L; //remove oldest elements to reduce cache size to 2MB
			AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		}
	}
	
	@Override
    public void onBackPressed()
	{
		// Back sends the user to the launcher home screen instead of finishing, so this activity
		// stays in its task and keeps its state.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public void gotoChatMainActivity(User person) {
        // Opens the chat screen for one contact or group, passed under the "User" key. Because of
        // CLEAR_TOP, an existing chat screen in the task and anything above it are cleared first.
        Intent intent = new Intent(this, ChatMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("User", person);
        startActivityForResult(intent, REQUEST_CHATMAIN);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}	
	
	public void gotoAddFriendActivity() {
        // This and the other go-to helpers below share one pattern: CLEAR_TOP so an existing
        // instance is reused with the screens above it dropped, followed by the
        // slide-in-from-right transition.
        Intent intent = new Intent(this, AddFriendActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}

	public void gotoChatAppPointsActivity() {
        Intent intent = new Intent(this, ChatAppPointsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	public void gotoGEPointsActivity() {
        Intent intent = new Intent(this, GEPointsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	public void gotoMomentsActivity() {
        // Despite the helper's name, this opens MeoLiveActivity. The moment-detail helper below
        // opens MomentsActivity.
        Intent intent = new Intent(this, MeoLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}

	public void gotoSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}

	public void gotoCreateGroupActivity() {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	public void gotoContactDetailActivityWithBuddy(User user) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("User", user);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);	
	}

	public void gotoRadarActivity() {
        Intent intent = new Intent(this, RadarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	public void gotoGamesActivity() {
        Intent intent = new Intent(this, GamesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	public void gotoAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	public void goBackToLoginPage() {
		// Uses the left-slide transition for the backward move and finishes this activity, so the
		// main screen leaves the back stack after logout.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
	    finish();
	}

	
	public void gotoMomentDetailActivityWithMoment(final Moment moment) {
		// The selected moment travels under the "Moment" key.
		Intent intent = new Intent(this, MomentsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Moment", moment);
	    startActivity(intent);
	    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	public void gotoNewMomentActivity() {
		Intent intent = new Intent(this, NewMomentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	public void gotoFullscreenImageActivity(String imgPath) {
        // Passes the image path under "FilePath" and keeps the system default transition.
        Intent intent = new Intent(this, FullscreenImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FilePath", imgPath);
        startActivity(intent);
	}
	
	/**
	 * Stops the background service first, then clears the token and user id in both the session
	 * and the saved preferences, with -1 meaning no user. The per-user database is only dropped
	 * from the session here, not deleted.
	 */
	public void logout() {
		
		// Remove my id
		Intent intent = new Intent(this, MainService.class);
		stopService(intent);
		AppSession.sharedSession().mToken = "";
		PFManager.setString("API_TOKEN", "");
		AppSession.sharedSession().mUserId = -1;
		PFManager.setInt("API_USERID", -1);
		AppSession.sharedSession().mMe = null;
		AppSession.sharedSession().mDBManager = null;
		
		// Clear Contacts
		UserManager cManager = UserManager.sharedManager();
		// The shared managers outlive this activity, so they are emptied here so the next account
		// does not see these contacts and groups.
		cManager.removeAllContacts();
		
		// Clear Groups
		GroupManager gManager = GroupManager.sharedManager();
		gManager.removeAllGroups();
		
		// Goto login page
		goBackToLoginPage();
	}
	
	// Callbacks
	///////////////////////////////////////////////////////////////////////////////	
	private boolean setFragment(int fragmentID) {

		boolean isOK = false;
		
		View view = findViewById(MAIN_FRAGMENT_CONTAINER_ID);	
		if( view != null) {

			Fragment fragment = mFragmentsList.get(fragmentID);
			if(fragment != null) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(MAIN_FRAGMENT_CONTAINER_ID, fragment);
				// commit only schedules the transaction, so the new fragment appears on a later
				// main-loop pass.
				fragmentTransaction.commit();
		
				// Must run before mCurrentFragmentID is overwritten, because it reads the old
				// tab's id.
				setDeSelectedButton(mCurrentFragmentID);
				setSelectedButton(fragmentID);
				
				mCurrentFragmentID = fragmentID;
				isOK = true;
			}
		}
		
		return isOK;
	}

	@Override
	public void onClick(View view) {
		
		// Compares view identity with the four bound layouts. Clicks on any other view are
		// ignored.
		if(view == mContactLayout) {						
			setFragment(FRAGMENT_ID_CONTACT);
		}
		else if(view == mChatLayout) {
			setFragment(FRAGMENT_ID_CHAT);	
			// Opening the chat tab clears the badge and resets the unread counter to 0.
			hideChatMsgNotification();
		}
		else if(view == mMoreLayout) {			
			setFragment(FRAGMENT_ID_MORE);	
		}
		else if(view == mMeLayout) {			
			setFragment(FRAGMENT_ID_PROFILE);
		}
	}
	
	///////////////////////////////////////////
    public void setSelectedButton(int fragmentId) {
		
		// Defaults to the contact tab's views, so an id outside the four constants highlights the
		// contact tab.
		int imageViewID = R.id.Main_Tabbar_ImgView_Contact;
		int textViewID  = R.id.Main_Tabbar_TxtView_Contact;
		int imageResID  = R.drawable.icon_tab_contact_clicked;
		LinearLayout layout = mContactLayout;
		
		if(fragmentId == FRAGMENT_ID_CONTACT) {
			imageViewID = R.id.Main_Tabbar_ImgView_Contact;
			textViewID = R.id.Main_Tabbar_TxtView_Contact;
			imageResID = R.drawable.icon_tab_contact_clicked;
			layout = mContactLayout;
		}
		else if(fragmentId == FRAGMENT_ID_CHAT) {
			imageViewID = R.id.Main_Tabbar_ImgView_Chat;
			textViewID = R.id.Main_Tabbar_TxtView_Chat;
			imageResID = R.drawable.icon_tab_chat_clicked;
			layout = mChatLayout;
		}
		else if(fragmentId == FRAGMENT_ID_MORE) {
			imageViewID = R.id.Main_Tabbar_ImgView_More;
			textViewID = R.id.Main_Tabbar_TxtView_More;
			imageResID = R.drawable.icon_tab_more_clicked;
			layout = mMoreLayout;
		}
		else if(fragmentId == FRAGMENT_ID_PROFILE) {
			imageViewID = R.id.Main_Tabbar_ImgView_Me;
			textViewID = R.id.Main_Tabbar_TxtView_Me;
			imageResID = R.drawable.icon_tab_me_clicked;
			layout = mMeLayout;
		}
		
		// The selected style is the clicked icon, white text and the back_color1 background.
		// setDeSelectedButton restores font_color1 text and a clear background.
		ImageView imgView = (ImageView)findViewById(imageViewID);
		TextView txtView = (TextView)findViewById(textViewID);
		imgView.setImageDrawable(getResources().getDrawable(imageResID));
		txtView.setTextColor(getResources().getColor(R.color.white)); 
		layout.setBackgroundColor(getResources().getColor(R.color.back_color1));
	}
	
    public void setDeSelectedButton(int fragmentId) {
		
		// Mirrors setSelectedButton with the normal icons. Any id other than the four constants,
		// such as the initial -1, lands on the contact views.
		int imageViewID = R.id.Main_Tabbar_ImgView_Contact;
		int textViewID  = R.id.Main_Tabbar_TxtView_Contact;
		int imageResID  = R.drawable.icon_tab_chat;
		LinearLayout layout = mContactLayout;
		
		if(fragmentId == FRAGMENT_ID_CONTACT) {
			imageViewID = R.id.Main_Tabbar_ImgView_Contact;
			textViewID = R.id.Main_Tabbar_TxtView_Contact;
			imageResID = R.drawable.icon_tab_contact;	
			layout = mContactLayout;
		}
		else if(fragmentId == FRAGMENT_ID_CHAT) {
			imageViewID = R.id.Main_Tabbar_ImgView_Chat;
			textViewID = R.id.Main_Tabbar_TxtView_Chat;
			imageResID = R.drawable.icon_tab_chat;
			layout = mChatLayout;
		}
		else if(fragmentId == FRAGMENT_ID_MORE) {
			imageViewID = R.id.Main_Tabbar_ImgView_More;
			textViewID = R.id.Main_Tabbar_TxtView_More;
			imageResID = R.drawable.icon_tab_more;
			layout = mMoreLayout;
		}
		else if(fragmentId == FRAGMENT_ID_PROFILE) {
			imageViewID = R.id.Main_Tabbar_ImgView_Me;
			textViewID = R.id.Main_Tabbar_TxtView_Me;
			imageResID = R.drawable.icon_tab_me;	
			layout = mMeLayout;
		}
		
		ImageView imgView = (ImageView)findViewById(imageViewID);
		TextView txtView = (TextView)findViewById(textViewID);
		imgView.setImageDrawable(getResources().getDrawable(imageResID));
		txtView.setTextColor(getResources().getColor(R.color.font_color1));
		layout.setBackgroundColor(getResources().getColor(R.color.clear));
	}
    ///////////////////////////////////////////
    
	// UI CALLBACK
	private void showChatMsgNotification(int cnt) {
		
		mTxtChatNotification.setText(String.valueOf(cnt));
		mChatNotificationLayout.setVisibility(View.VISIBLE);
		
		if(mCurrentFragmentID == FRAGMENT_ID_CHAT)
			hideChatMsgNotification();
	}
	
	private void hideChatMsgNotification() {
		
		// Resets the badge text to "1" and the session counter to 0, so the next show starts from
		// a fresh count.
		mTxtChatNotification.setText(String.valueOf(1));
		mChatNotificationLayout.setVisibility(View.GONE);
		
		AppSession.sharedSession().mNewMsgCnt = 0;
	}
	
	// Server Calls
	///////////////////////////////////////////////////////////////////////////////
	private void getLatestAppVersion()
	{
		// Requests the latest released version with the session token. On a reply containing
		// RESULT_OK it fills the version fields and runs checkVersion. Parse errors are only
		// logged, and neither failure shows a toast here.
		final NetManager net = new NetManager(this);
		String strURL = "https://api.chatserver.example/api/index.php/sysconfig/getLastAppVersion";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		net.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object result, String errorMsg) {
				
				if(net != null)
					net.closeGet();
				
				if(result == null) {
					
					showToastMsg(getResources().getString(R.string.err_connection));
				}
				else if(result instanceof String) {
										
					try {
						
						if(((String)result).contains("RESULT_OK")) { 
							
							String strResponse = (String)result;
							
							try {
								JSONObject jsonResponse = new JSONObject(strResponse);
								// getJSONObject throws JSONException when the key is absent or is
								// not an object, so a reply without "content" ends up in the catch
								// below instead of skipping the block.
								if(jsonResponse.getJSONObject("content") != null){
									JSONObject resp = jsonResponse.getJSONObject("content");
									
									versionName = resp.getString("versionName");
									// The version arrives as a string and is parsed to a float,
									// e.g. "1.3" becomes 1.3f. A non-numeric value throws, is
									// caught below, and checkVersion is not reached.
									versionCode = Float.parseFloat(resp.getString("versionCode"));
									updatedDate = resp.getString("updatedTime");
									downloadUrl = resp.getString("downloadUrl");
									meoServerURL = resp.getString("meoServerUrl");
									qqStoreURL = resp.getString("qqStoreUrl");
									playstoreURL = resp.getString("playStoreUrl");
									
									checkVersion();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else if(((String)result).contains("RESULT_FALIED")) {
							
						}
					} 
					catch (Exception e) {
						
						e.printStackTrace();
					}					
				}
				net.closeGet();
			}			
		});				
	}
	
	@SuppressWarnings("deprecation")
	private void getAllUsersFromServer()
	{
		// The loading dialog is hidden at the top of the callback, so it closes on every outcome,
		// including a null result.
		showLoadingDialog();
		final NetManager net = new NetManager(this);
		String strURL = "https://api.chatserver.example/api/index.php/chat/buddies";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		net.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object result, String errorMsg) {
				
				hideLoadingDialog();
				if(net != null)
					net.closeGet();
				
				if(result == null) {
					
					showToastMsg(getResources().getString(R.string.err_connection));
				}
				else if(result instanceof String) {
										
					try {
						
						if(((String)result).contains("RESULT_OK")) { 
							
							String strResponse = (String)result;
							
							try {
								JSONObject jsonResponse = new JSONObject(strResponse);
								if(jsonResponse.getJSONArray("content") != null){
									JSONArray array = jsonResponse.getJSONArray("content");
									// Each entry carries only a buddy id under "user". One detail
									// request is sent per buddy, skipping the own id. For example,
									// [5, 7, own id] issues two requests, each of which adds its
									// contact on its own when its reply is parsed.
									for(int i = 0; i < array.length(); i ++) {
										
										int userid = array.getJSONObject(i).getInt("user");
										// Skip myself
										if(userid == AppSession.sharedSession().mUserId)
											continue;
										
										getUserInfoFromServer(userid);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else if(((String)result).contains("RESULT_FALIED")) {
							
							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					} 
					catch (Exception e) {
						
						showToastMsg(getResources().getString(R.string.err_parse));
						e.printStackTrace();
					}					
				}
				net.closeGet();
			}			
		});
	}
	
	@SuppressWarnings("deprecation")
	private void getUserInfoFromServerAsync(final int userId)
	{
		// Uses AsyncHttpClient rather than NetManager and parses the reply inline on the callback
		// instead of through JSONParseForUser. Transport failures are ignored without a message.
		final AsyncHttpClient asyncHttpClient = new AsyncHttpClient(); 
		final RequestParams reqParams = new RequestParams();
		reqParams.put("token", AppSession.sharedSession().mToken);
		reqParams.put("userID", String.valueOf(userId));
		
		this.runOnUiThread(new Runnable() {
		    public void run() {
		    	
		    	asyncHttpClient.get(MainActivity.this, "https://api.chatserver.example/api/index.php/user/getUserInfo",
						reqParams, new TextHttpResponseHandler() {

							@Override
							public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

							}

							@Override
							public void onSuccess(int i, Header[] headers, String result) {

								if (result == null) {

									showToastMsg(getResources().getString(R.string.err_connection));
								} else if (result instanceof String) {

									try {

										if (result.contains("RESULT_OK")) {

											String strResponse = result;

											try {
												JSONObject jsonResponse = new JSONObject(strResponse);

												try {
													if (jsonResponse.getJSONObject("content") != null) {

														JSONObject jsonObj = jsonResponse.getJSONObject("content");
														User user = new User();

														user.setUserId(jsonObj.getInt("id"));
														user.setUserName(jsonObj.getString("username"));

														// The own account is never added as a contact.
														if (user.getUserId() != AppSession.sharedSession().mUserId) {

															// org.json returns the text "null" from getString
															// for a JSON null, so this screens out users whose
															// info block is null.
															if(!jsonObj.getString("userInfo").equals("null")){
																if (jsonObj.getJSONObject("userInfo") != null) {

																	JSONObject userInfo = jsonObj.getJSONObject("userInfo");

																	user.setEmail(userInfo.getString("email"));
																	user.setAddress(userInfo.getString("address1"));
																	user.description = userInfo.getString("description");
																	user.status = userInfo.getString("status");

																	user.birthday = userInfo.getString("birthday");
																	user.company = userInfo.getString("company");
																	user.education = userInfo.getString("education");
																	user.mood = userInfo.getString("moodMessage");
																	user.country = userInfo.getString("ethnicity");
																	user.lastTime = userInfo.getString("lastOnline");
																	// optDouble falls back to 0 for a missing or
																	// non-numeric coordinate, so the contact gets 0,0
																	// instead of an exception.
																	user.lat = userInfo.optDouble("lat", 0);
																	user.lng = userInfo.optDouble("lng", 0);
																	user.photoUrl = userInfo.getString("avatarID");
																	user.bgPhotoUrl = userInfo.getString("bgPhotoID");
																}
															}
															// The contact is stored in the database and the
															// shared manager, then invited and shown, in that
															// order.
															mDBManager.addContact(user);
															UserManager cManager = UserManager.sharedManager();
															cManager.addContact(user);

															sendInvitation(user);
															refreshDatas();
														}
													}
												}
												catch (JSONException e) {
													e.printStackTrace();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else if (result.contains("RESULT_FALIED")) {

											showToastMsg(getResources().getString(R.string.err_requestfailed));
										}
									}
									catch (Exception e) {

										showToastMsg(getResources().getString(R.string.err_parse));
										e.printStackTrace();
									}
								}
							}
						});
		    }
		    
		});
	}
	
	private void getUserInfoFromServer(final int userId)
	{
		// The request is started on the main thread because callers include network callbacks and
		// notification handlers. A RESULT_OK reply is parsed by JSONParseForUser in the
		// background, and the resulting user arrives in mJSONHandler.
		final NetManager net = new NetManager(this);

		final Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("userID", String.valueOf(userId));

		this.runOnUiThread(new Runnable() {
			public void run() {
				net.startGet(MainActivity.this, "https://api.chatserver.example/api/index.php/user/getUserInfo",
						params, new INetCallBack() {

					@Override
					public void onComplete(Object result, String errorMsg) {

						if(net != null)
							net.closeGet();

						if(result == null) {

							showToastMsg(getResources().getString(R.string.err_connection));
						}
						else if(result instanceof String) {

							try {

								if(((String)result).contains("RESULT_OK")) {

									String strResponse = (String)result;

									JSONParseForUser task = new JSONParseForUser(mJSONHandler);
									task.execute(strResponse);
								}
								else if(((String)result).contains("RESULT_FALIED")) {

									showToastMsg(getResources().getString(R.string.err_requestfailed));
								}
							}
							catch (Exception e) {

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
	
	public void sendInvitation(final User newBuddy)
	{
		// Sends an invitation to the given buddy id. A RESULT_OK reply is only parsed as JSON and
		// nothing is read from it.
		final NetManager net = new NetManager(this);
		String strURL = "https://api.chatserver.example/api/index.php/chat/inviteBuddy";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("buddyid", String.valueOf(newBuddy.getUserId()));
		net.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object result, String errorMsg) {
				
				if(net != null)
					net.closeGet();
				
				if(result == null) {
					
					showToastMsg(getResources().getString(R.string.err_connection));
				}
				else if(result instanceof String) {
										
					try {
						
						if(((String)result).contains("RESULT_OK")) { 
							
							String strResponse = (String)result;
							
							try {
								JSONObject jsonResponse = new JSONObject(strResponse);
								
								// Do nothing
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else if(((String)result).contains("RESULT_FALIED")) {
							
							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					} 
					catch (Exception e) {
						
						showToastMsg(getResources().getString(R.string.err_parse));
						e.printStackTrace();
					}					
				}
			}			
		});
	}
	
	private void getAllGroupsFromServer()
	{
		// Fetches the full group list with the session token. Each group is stored in the database
		// and the shared group manager as it is read.
		showLoadingDialog();
		final NetManager net = new NetManager(this);
		String strURL = "https://api.chatserver.example/api/index.php/group/allGroups";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		net.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object result, String errorMsg) {
				
				hideLoadingDialog();
				if(net != null)
					net.closeGet();
				
				if(result == null) {
					
					showToastMsg(getResources().getString(R.string.err_connection));
				}
				else if(result instanceof String) {
										
					try {
						
						if(((String)result).contains("RESULT_OK")) { 
							
							String strResponse = (String)result;
							
							try {
								JSONObject jsonResponse = new JSONObject(strResponse);
								if(jsonResponse.getJSONArray("content") != null){
									JSONArray array = jsonResponse.getJSONArray("content");
									for(int i = 0; i < array.length(); i ++) {
										
										JSONObject obj = array.getJSONObject(i);
										
										// The list reply names the owner "ownerUser". Fields the
										// list does not carry are filled with null and empty
										// strings in the Group constructor.
										int grpId = obj.getInt("id");
										int ownderId = obj.getInt("ownerUser");
										String grpName = obj.getString("name");
										int type = obj.getInt("type");
										String grpDesc = obj.getString("description");
										
										Group group = new Group(grpId, grpName, grpDesc, null, ownderId, "", "");
										mDBManager.addGroup(group);
										GroupManager.sharedManager().addGroup(group);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else if(((String)result).contains("RESULT_FALIED")) {
							
							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					} 
					catch (Exception e) {
						
						showToastMsg(getResources().getString(R.string.err_parse));
						e.printStackTrace();
					}					
				}
				net.closeGet();
			}			
		});
	}
	
	private void getGroupInfo(int groupID)
	{
		// Fetches one group by id. getGroupInfo takes the owner from "founderID", where the group
		// list uses "ownerUser".
		final NetManager net = new NetManager(this);
		String strURL = "https://api.chatserver.example/api/index.php/group/getGroupInfo";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("groupID", String.valueOf(groupID));
		net.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object result, String errorMsg) {
				
				hideLoadingDialog();
				if(net != null)
					net.closeGet();
				
				if(result == null) {
					
					showToastMsg(getResources().getString(R.string.err_connection));
				}
				else if(result instanceof String) {
										
					try {
						
						if(((String)result).contains("RESULT_OK")) { 
							
							String strResponse = (String)result;
							
							try {
								JSONObject jsonResponse = new JSONObject(strResponse);
								if(jsonResponse.getJSONObject("content") != null){
									JSONObject obj = jsonResponse.getJSONObject("content");
									int grpId = obj.getInt("id");
									int ownerId = obj.getInt("founderID");
									String grpName = obj.getString("name");
									String type = obj.getString("type");
									String grpDesc = obj.getString("description");
									Group group = new Group(grpId, grpName, grpDesc, null, ownerId, "", "");
									mDBManager.addGroup(group);
									
									// Also requests the owner's details, so the owner is added as
									// a contact when that reply is parsed.
									getUserInfoFromServer(ownerId);
									GroupManager.sharedManager().addGroup(group);
								}
								// Runs after a successful parse even when "content" was absent, so
								// the lists redraw with whatever the managers already hold.
								refreshDatas();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else if(((String)result).contains("RESULT_FALIED")) {
							
							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					} 
					catch (Exception e) {
						
						showToastMsg(getResources().getString(R.string.err_parse));
						e.printStackTrace();
					}					
				}
				net.closeGet();
			}			
		});
	}
	
	///////////////////////////////////////////////////////////////////////////////
	private void setYourCoordinate()
	{
		// Each guard shows a toast and returns. Because the timer calls this every interval, the
		// toast repeats for as long as no location is available.
		if(AppSession.sharedSession() == null){
			showToastMsg(getResources().getString(R.string.err_cannot_find_location));
			return;
		}
		if(AppSession.sharedSession().mGpsUtil == null){
			showToastMsg(getResources().getString(R.string.err_cannot_find_location));
			return;
		}
		
		double lat 		= AppSession.sharedSession().mGpsUtil.getLatitude();
		double lng 		= AppSession.sharedSession().mGpsUtil.getLongitude();
		
		// A fix of exactly 0,0 is taken to mean no location yet, so nothing is sent.
		if(lat == 0 && lng==0){
			showToastMsg(getResources().getString(R.string.err_cannot_find_location));
			return;
		}
		
		final NetManager net = new NetManager(this);
		String strURL = "https://api.chatserver.example/api/index.php/user/setCoordinate";

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		// Coordinates are sent as their decimal text, e.g. 12.5 becomes "12.5". On success nothing
		// is read from the reply.
		params.put("lat", String.valueOf(lat));
		params.put("lng", String.valueOf(lng));

		net.startGet(this, strURL, params, new INetCallBack() {

			@Override
			public void onComplete(Object result, String errorMsg) {

				if(net != null)
					net.closeGet();

				if(result == null) {

					showToastMsg(getResources().getString(R.string.err_connection));
				}
				else if(result instanceof String) {

					try {

						if(((String)result).contains("RESULT_OK")) {

							String strResponse = (String)result;

							try {
								JSONObject jsonResponse = new JSONObject(strResponse);

																								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else if(((String)result).contains("RESULT_FALIED")) {

							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					}
					catch (Exception e) {

						showToastMsg(getResources().getString(R.string.err_parse));
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	// JSON parse result handler
	///////////////////////////////////////////////////////////////////////////////
	private Handler mJSONHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			
			switch(message.arg1){
			
			case GlobalConstants.kJSON_PARSING_SUCCEED:
				
				User user = (User)message.obj;
				mDBManager.addContact(user);
				UserManager cManager = UserManager.sharedManager();
				cManager.addContact(user);
				
				refreshDatas();
				break;
				
			case GlobalConstants.kJSON_PARSING_FAILED:
			default:
				break;
			}
		}
	};
	
	/**
	 * Parses a user-detail reply off the main thread. It reports through the handler passed to the
	 * constructor rather than through onPostExecute, which adds nothing.
	 */
	private class JSONParseForUser extends AsyncTask<String, String, User> {
	    
	    private Handler mHandler;

	    public JSONParseForUser(Handler handler) {

	        super();
	        mHandler = handler;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	    protected User doInBackground(String... args) {
	    	
	    	String strResponse = args[0];
	    	User user = null;
	    	try {
				
				JSONObject jsonResponse = new JSONObject(strResponse);
			
				// A missing "content" makes getJSONObject throw, which sends the failure message
				// from the catch below.
				if(jsonResponse.getJSONObject("content") != null){
					
					JSONObject jsonObj = jsonResponse.getJSONObject("content");
					
					user = new User();
													
					user.setUserId(jsonObj.getInt("id"));
					user.setUserName(jsonObj.getString("username"));
					
					String userInfoStr = jsonObj.getString("userInfo");
					
					// The detail block is read only when userInfo's text is neither empty nor
					// "null". Otherwise the user keeps just the id and name.
					if(userInfoStr != null && !userInfoStr.equals("") && !userInfoStr.equals("null"))
					{
						if(jsonObj.getJSONObject("userInfo") != null){
		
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
							// The "ethnicity" value fills both the country and the ethnicity
							// fields.
							user.ethnicity = userInfo.getString("ethnicity");
							String lat = userInfo.getString("lat");
							// An empty or "null" coordinate is replaced by "0" before parsing,
							// giving 0.0, e.g. lat "null" becomes 0.0.
							if(lat.equals("") || lat.equals("null")) lat = "0";
							user.lat = Double.parseDouble(lat);
							String lng = userInfo.getString("lng");
							if(lng.equals("") || lng.equals("null")) lng = "0";
							user.lng = Double.parseDouble(lng);
							user.photoUrl = userInfo.getString("avatarID");
							user.bgPhotoUrl = userInfo.getString("bgPhotoID");
						}
					}
					
					// The success message is sent from the background thread and handled on the
					// main thread by mJSONHandler, with the parsed user as obj.
					Message msg = new Message();
					msg.arg1 = GlobalConstants.kJSON_PARSING_SUCCEED;
					msg.obj = user;
					mHandler.sendMessage(msg);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				
				// The failure message carries no user, only the failure code in arg1.
				Message msg = new Message();
    			msg.arg1 = GlobalConstants.kJSON_PARSING_FAILED;
    			mHandler.sendMessage(msg);
			}

	    	// Returns the user, or null when parsing failed before one was built.
	    	return user;
	    }
	    
	    protected void onPostExecute(User user) {
	        super.onPostExecute(user);
	    }		
	}
	
	
	// NF CALLBACK
	@Override
	public void onNotification(final String nfName, final Event event) {
		
		// Events may arrive on any thread, so all handling moves to the main thread. The event is
		// cast according to its name: ContactEvent for a contact added, ChatEvent for a chat
		// change.
		runOnUiThread(new Runnable() {
		    public void run() {
	        	if(nfName.equals("NOTIFICATIONCONTACTADDED")) {
					  
	        		User user = ((ContactEvent)event).data;
	        		// A group arrives as a User with isGroup set and is cast to Group, then
	        		// fetched by group id. A plain user is fetched by user id instead.
	        		if(user.isGroup) {
	        			Group grp = (Group)user;
	        			getGroupInfo(grp.getGroupId());
	        		}
	        		else {
	        			getUserInfoFromServer(user.getUserId());
	        		}
	        		
	        		// Redraws right away with what is already loaded. The fetches above refresh
	        		// again when their replies are handled.
	        		refreshDatas();
				}
	        	else if(nfName.equals("NOTIFICATIONCHATCHANGED")) {
	        								  
	        		ChatMsg chatMsg = ((ChatEvent)event).data;
	        		// The message is stored before the last-message lookup below, so the preview
	        		// reflects this very message.
	        		mDBManager.addMessage(chatMsg);
	        		
	        		showChatMsgNotification(AppSession.sharedSession().mNewMsgCnt);
	        		
	        		// A toGroupId of -1 marks a one-to-one message. Any other value names the
	        		// target group.
	        		if(chatMsg.toGroupId != -1) { // Group
	        			
						// The group is found by its id in the shared manager, and its preview
						// follows the same media-type rule as contacts in initData.
						Group fromGrp = GroupManager.sharedManager().getGroupWithId(chatMsg.getToGroupId());
						
						ChatMsg msg = mDBManager.getLastChatMessageForUser(fromGrp);
						if(msg != null){
							if("chat".equals(msg.getMediaType()))
								fromGrp.lastMsg = msg.getMessage();
							else
								fromGrp.lastMsg = msg.getMediaType();
							fromGrp.lastTime = GlobalFunctions.getTimeStringFromMilliseconds(msg.msgDate);
							
							GroupManager.sharedManager().updateGroup(fromGrp);
						}
						
	       				ChatListFragment chFrag = (ChatListFragment)mFragmentsList.get(FRAGMENT_ID_CHAT);
						chFrag.showGroupNotification();
					}
	        		else { // 1:1
	        			// For a one-to-one message, the sender is looked up by fromUserId and its
	        			// preview and time are updated the same way.
	        			User fromUser = UserManager.sharedManager().getContactWithUserId(chatMsg.fromUserId);
						ChatMsg msg = mDBManager.getLastChatMessageForUser(fromUser);
						if(msg != null){
							if("chat".equals(msg.getMediaType()))
								fromUser.lastMsg = msg.getMessage();
							else
								fromUser.lastMsg = msg.getMediaType();
							fromUser.lastTime = GlobalFunctions.getTimeStringFromMilliseconds(msg.msgDate);
							
							UserManager.sharedManager().updateContact(fromUser);
						}
	        			
	       				ChatListFragment chFrag = (ChatListFragment)mFragmentsList.get(FRAGMENT_ID_CHAT);
						chFrag.showChatNotification();
	        		}
	        		
	        		refreshDatas();
	        	}
	        	else if(nfName.equals("NOTIFICATIONWEBSOCKETCONNECTED")) {
	        		mTxtStatus.setText("CONNECTED");
	        	}
	        	else if(nfName.equals("NOTIFICATIONWEBSOCKETCLOSED")) {
	        		mTxtStatus.setText("DISCONNECTED");
	        	}
	        	
	        	// The status-bar notification is cleared only while this screen is in front.
	        	if(isFront == true)
	        		cancelNotification();
		    }
		});	    
	}
	
	private void cancelNotification() {

		// Each call starts a new one-shot Timer. After VAL_CANCEL_NF_TIME_INTERVAL milliseconds it
		// cancels the notification with id kNF_ID, which NotificationManager allows from the timer
		// thread.
		Timer t = new Timer();
	    TimerTask task = new TimerTask() {
	        @Override
	        public void run() {
	        	NotificationManager notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        	notificationMgr.cancel(GlobalConstants.kNF_ID);
	        }
	    };
	    
	    t.schedule(task, GlobalConstants.VAL_CANCEL_NF_TIME_INTERVAL);
	}
	
	@SuppressWarnings("deprecation")
	private void checkVersion() {
		
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The installed versionName must parse as a float, e.g. "1.2". A value such as "1.2.3"
		// throws NumberFormatException, which reaches the catch in getLatestAppVersion since this
		// runs inside its try.
		String oldVersionName = pInfo.versionName;
		// This local int shadows the server field, which is why the comparisons below use
		// this.versionCode to mean the server version.
		int versionCode = pInfo.versionCode;
		
		float oldVersion = Float.parseFloat(oldVersionName);
		
		if(oldVersion >= this.versionCode) // Current app is the latest version
		{
			
		}
		else // Need to update the app
		{
			// Both keys are written by downloadReceiver. -1 and "" are the defaults meaning no
			// package has been downloaded yet.
			float savedFileVersion = PFManager.getFloat("NewVersionNum", -1);
			String savedFilePath = PFManager.getString("MeoTalkApp", "");
			
			// Example: installed 1.2, server 1.3, saved 1.3 with a stored path leads straight to
			// the install dialog. If saved is still -1, a download of "MeoTalkApp_1.3.apk" is
			// started instead.
			if(savedFileVersion >= this.versionCode && savedFileVersion >= oldVersion && !savedFilePath.equals("")) // New version already downloaded
			{
				showAppUpdateDialog(versionName, this.versionCode, updatedDate, downloadUrl, Uri.parse(savedFilePath));
			}
			else
			{
				startDownload(downloadUrl, "MeoTalk " + getResources().getString(R.string.download), "MeoTalkApp_" + this.versionCode + ".apk");
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void checkGPS() {
		// Exceptions from either provider check are swallowed and leave that flag false. The
		// dialog appears only when both the GPS and network providers are off.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		if (!gps_enabled && !network_enabled) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Your Location Service is not available.");
			builder.setMessage("Please enable Location Services and GPS");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) { 

							// Move to GPS Setting
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// OK opens the system location settings. Cancel just dismisses, and
							// the check runs again only on the next creation of this activity.
							startActivity(intent);
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						}
					});
			Dialog alertDialog = builder.create();
			// Only taps outside the dialog are blocked. The back key can still dismiss it.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	@SuppressWarnings("deprecation")
	private void showAppUpdateDialog(String versionName, final float versionCode, String date, String url, final Uri filePath)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.newversion));
		// The body joins the version name, the float version, the update date and the update
		// prompt text.
		builder.setMessage(versionName + versionCode + " : " + date + "\n\n" + getResources().getString(R.string.updateapp));
		builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// OK hands the downloaded file to the system installer. "Remind later" only
				// dismisses, and the dialog comes back when checkVersion runs on a later launch.
				installNewVersion(filePath);
			}
		}).setNegativeButton(getResources().getString(R.string.remindlater), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void startDownload(String url, String title, String apkName)
	{
		// With no download URL, nothing is queued and the user is never asked to update.
		if(url == null || url.equals(""))
			return;

		Uri Download_Uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

		//Restrict the types of networks over which this download may proceed. 
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		//Set whether this download may proceed over a roaming connection. 
		request.setAllowedOverRoaming(false);
		//Set the title of this download, to be displayed in notifications (if enabled). 
		request.setTitle(title);
		// The file goes to this app's own external downloads directory under the given name.
		request.setDestinationInExternalFilesDir(this,Environment.DIRECTORY_DOWNLOADS, apkName);
		// The returned id is what downloadReceiver matches completion broadcasts against.
		downloadReference = downloadManager.enqueue(request);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void installNewVersion(Uri newVersion)
	{
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the system route the file to its installer. NEW_TASK
		// starts it in its own task.
		installIntent.setDataAndType(newVersion, "application/vnd.android.package-archive");
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(installIntent);
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onReceive(Context context, Intent intent)
		{
			// -1 is used when the broadcast lacks an id, and it can never equal a queued id.
			long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			if(downloadReference != referenceId)
				return;

			// DownloadManager returns null here for a download that did not finish successfully,
			// so nothing is saved or shown.
			Uri downloaded = downloadManager.getUriForDownloadedFile(downloadReference);
			if(downloaded == null) // the download failed
				return;

			Log.e("APP_UPDATE","Downloading of the new app version complete");

			// Remembers the file and the server version so that checkVersion can offer this file
			// next time instead of downloading again.
			PFManager.setString("MeoTalkApp", downloaded.toString());
			PFManager.setFloat("NewVersionNum", versionCode);
			showAppUpdateDialog(versionName, versionCode, updatedDate, downloadUrl, downloaded);
		}
	};
	
	private void startOtherApp(String packageName, String defaultActivityName)
	{
		// Launches another app's named activity through an explicit component with the
		// main/launcher intent. If that app is not installed, startActivity throws
		// ActivityNotFoundException, which is not caught here.
		Intent i = new Intent();
		i.setComponent(new ComponentName(packageName, defaultActivityName));
		i.setAction("android.intent.action.MAIN");
		i.addCategory("android.intent.category.LAUNCHER");
		i.addCategory("android.intent.category.DEFAULT");
		this.startActivity(i);
	}

	private void showPlaystoreDownload(String packageName)
	{
		 final String appPackageName = packageName;
		    // Tries the store app's own link scheme first. When no app handles it,
		    // ActivityNotFoundException falls back to the store's web page in a browser.
		    try {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		    } catch (ActivityNotFoundException anfe) {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		    }
	}
	
}
