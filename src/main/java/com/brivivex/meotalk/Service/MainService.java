/*
 * Runs as a started service that binds to WebSocketService and registers itself as its socket
 * listener. It turns socket events into NotificationCenter posts. For incoming JSON pushes, it
 * builds ChatMsg records, updates unread counters on the contact or group and in the session, and
 * stores the message in the database. It posts a system notification only when the app process is
 * not found among running processes. Public access goes through a static instance set in onCreate.
 */
package com.brivivex.meotalk.Service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Event.ChatEvent;
import com.brivivex.meotalk.Event.ContactEvent;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.AppSettings;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Listener.ISocketListener;
import com.brivivex.meotalk.Model.ChatMsg;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Notification.NotificationCenter;
import com.brivivex.meotalk.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service implements ISocketListener {
	
	/**
	 * Set in onCreate and never cleared, so getInstance returns null only before the first
	 * creation.
	 */
	private static MainService sInstance = null;
	
	public boolean mIsRunning = false;
	private Context mContext = null;
	
	// Web Socket Service
	private WebSocketService mChatService;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public MainService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Storing the instance here lets other code reach the service through getInstance without
		// binding to it.
		sInstance = this;
		mIsRunning = true;
		mContext = this.getApplicationContext();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("SERVICE_MAIN", "End");		
		if (mChatService != null) {
			stopChattingService();
		}
		
		mIsRunning = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("SERVICE_MAIN", "Start");
		
		// Start Web Socket
		startChattingService();
		
		// Each start command rebinds to the socket service, because startChattingService tears
		// down any existing binding first.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static MainService getInstance() {
		return sInstance;
	}
	
	private void startApp() {
	}
	
	private void quitApp() {
	}
	
	private void revokeApp() {
	}
	
	//================ BEGIN SOCKET SERVICE SECTION ===============
	
	public void startChattingService() {
		// A running connection is stopped before rebinding, so a second start leaves only one live
		// binding.
		if (mChatService != null) {
			stopChattingService();
		}
		
		Intent intent = new Intent(MainService.this, WebSocketService.class);
		// The application context is used here and in stopChattingService, so unbinding matches
		// the context that bound. WebSocketService opens its socket inside onBind.
		this.getApplicationContext().bindService(intent, mChatServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void stopChattingService() {
		if (mChatService != null) {
			Intent intent = new Intent(MainService.this, WebSocketService.class);
			// The socket service is stopped and then unbound, and the field is cleared. This guard
			// keeps a second call from unbinding a connection that is no longer held.
			this.getApplicationContext().stopService(intent);			
			this.getApplicationContext().unbindService(mChatServiceConnection);
			mChatService = null;
		}
	}
	
	private ServiceConnection mChatServiceConnection = new ServiceConnection() {
		
		@SuppressWarnings("static-access")
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			WebSocketService.LocalBinder binder = (WebSocketService.LocalBinder) service;
			mChatService = binder.getService();
			// After this call, socket open, close, error and message callbacks arrive in onOpen,
			// onClose, onError and onMessage below.
			mChatService.addObserver(MainService.this);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the field makes stopChattingService skip the unbind after the system drops
			// the connection.
			mChatService = null;
		}
	};
	
	//================ END SOCKET SERVICE SECTION ===============
	
	
	//================== BEGIN ANDROID SYSTEM ===============
	
	private boolean isAppRunning()
	{
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// The loop compares each running process name to one fixed name with case-sensitive
		// equals, and returns true on the first match.
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for( int i = 0; i < procInfos.size(); i++)
		{
			if(procInfos.get(i).processName.equals("com.brivivex.MeoTalk"))
			{
				return true;
			}
		}
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showLocalNotification(final User person, String title, String msg, final int nID) {
	     // Nothing is posted while notifications are turned off in the app settings.
	     if(AppSettings.sharedSettings().notification)
	     {
			// Every chat uses the same notification id, so each new notification replaces the
			// previous one on screen.
			final int notificationId = GlobalConstants.kNF_ID;
			// One pending intent per chat, so that the notification opens its own chat; group ids are kept apart from user ids.
			final int requestCode = person.isGroup ? -((Group) person).groupId : person.getUserId();

			final Context ctx = (MainService.this).getApplicationContext();
			final Intent intent = new Intent(ctx, ChatMainActivity.class);
			intent.putExtra("User", person);
			
			// FLAG_ONE_SHOT lets the pending intent fire only once. The request code separates the
			// intents of different chats.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

			NotificationCompat.Builder b = new NotificationCompat.Builder(ctx);
				
			b.setAutoCancel(true).setWhen(System.currentTimeMillis())
			.setSmallIcon(R.drawable.ic_launcher).setTicker("MeoTalk")
			.setContentTitle(title).setContentText(msg);
				
			//Create Sound Settings ---------------------------------------
			final int alert = person.isGroup ? AppSettings.sharedSettings().groupMsgAlert:
				AppSettings.sharedSettings().privateMsgAlert;
			// Sound comes either from a custom raw resource or from the defaults. When the setting
			// is 0, default sound and lights are used instead.
			int defaults = 0;
			
			if(alert != 0)
			{
				// The setting holds a resource id, and it is turned into an android.resource URI
				// under this package.
				String alertPath = "android.resource://" + this.getPackageName() + "/" + alert;
				Uri uri = Uri.parse(alertPath);
				b.setSound(uri);
			}
			else
			{
				defaults |= Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS;
			}
			
			//Create Vibrate Settings
			if (AppSettings.sharedSettings().vibrate) {
				// Vibration is added to the same defaults mask, so it combines with either sound
				// choice.
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			b.setDefaults(defaults);
			// ---------------------------------------------------------------
			
			b.setContentIntent(contentIntent);
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is fixed, so posting replaces any notification from this service
			// that is still shown.
			notificationManager.notify(notificationId, b.build());
	     }
	}
	
	//================== END ANDROID SYSTEM ===============
	
	//================== BEGIN CONTACT SERVICE ===============
	
	@Override
	public void onOpen() {
		// Socket events are passed to UI listeners only as NotificationCenter posts. Both posts
		// carry null data.
		NotificationCenter.notifyNotification(NotificationCenter.NOTIFICATION_WEBSOCKET_CONNECTED, null);
	}
	
	@Override
	public void onClose() {
		NotificationCenter.notifyNotification(NotificationCenter.NOTIFICATION_WEBSOCKET_CLOSED, null);
	}
	
	@Override
	public void onError() {
		// Errors are posted as closed, so listeners see one disconnected state for both close and
		// error.
		NotificationCenter.notifyNotification(NotificationCenter.NOTIFICATION_WEBSOCKET_CLOSED, null);
	}
	
	
	@Override
	public void onMessage(String message) {
		// Any parse or lookup failure in this method ends in the catch at the bottom. The message
		// is then dropped without being stored or counted.
		try {
			JSONObject jsonMsg = new JSONObject(message);
			// The top-level "message" field names the push type. The payload sits under "content".
			String pushMsg = jsonMsg.getString("message");
			
			if (pushMsg.equals("PUSH_NEW_PRIVATE_MESSAGE") || pushMsg.equals("PUSH_NEW_GROUP_MESSAGE")) {
				JSONObject msgObj = jsonMsg.getJSONObject("content");
				String type = msgObj.getString("type");
				
				ChatMsg chatMsg = new ChatMsg();
				Log.e("CHAT_MSG = ", msgObj.toString());
				
				// The ids arrive as strings and are parsed. A non-numeric id throws and drops the
				// whole push.
				chatMsg.setId(Integer.parseInt(msgObj.getString("id")));
				chatMsg.setFrom(true);
				chatMsg.setFromUserId(Integer.parseInt(msgObj.getString("fromUser")));
				Log.e("RMS Date", msgObj.getString("sentDate"));
				Log.e("RMS Mils", "" + GlobalFunctions.getMillisecondsFrom(msgObj.getString("sentDate")));
				// The stored date is the device clock at receipt. The server's sentDate is only
				// logged.
				chatMsg.setMsgDate(System.currentTimeMillis());
				chatMsg.setMediaType(type);
				
				if (type.equals("photo") || type.equals("voice") || type.equals("video")) {
					// For media types the message field holds the numeric media id, and the text
					// is left empty.
					chatMsg.mediaId = Integer.parseInt(msgObj.getString("message"));
					chatMsg.setMessage("");
				}
				else {
					chatMsg.setMessage(msgObj.getString("message"));
					// Location and contact payloads are JSON inside the message string. If the
					// inner parse fails, the inner catch keeps the raw text and leaves the extra
					// fields unset.
					if (type.equals("location")){
						try {
							JSONObject msgJSON = new JSONObject(msgObj.getString("message"));
							
							chatMsg.lat = msgJSON.getDouble("lat");
							chatMsg.lng = msgJSON.getDouble("lng");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if (type.equals("contact")) { // Contact
						try {
							
							JSONObject jsonObject = new JSONObject(msgObj.getString("message"));
							
							chatMsg.cName = jsonObject.getString("name");
							chatMsg.cPhoneNum = jsonObject.getString("phone");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
				
				
				if (pushMsg.equals("PUSH_NEW_GROUP_MESSAGE")) {
					// Group messages take their target from "toChannel", and -1 marks that there
					// is no recipient user.
					chatMsg.setToGroupId(Integer.parseInt(msgObj.getString("toChannel")));
					chatMsg.setToUserId(-1);
					
					GroupManager gManager = GroupManager.sharedManager();
					
					// The group must already be known locally. A null lookup throws at the group
					// name or counter use, and the push is dropped.
					Group group = gManager.getGroupWithId(chatMsg.getToGroupId());
					
					if(!isAppRunning())
					{
						if( type.equals("photo") || type.equals("voice") || type.equals("video") ) {
							// Media messages show their type word as the notification text, so a
							// photo reads "photo".
							showLocalNotification(group, group.getGroupName(), chatMsg.getMediaType(), chatMsg.getId());
						}
						else {
							showLocalNotification(group, group.getGroupName(), chatMsg.getMessage(), chatMsg.getId());
						}
					}
					// The unread count is raised and the group saved whether or not a notification
					// was shown.
					group.newMsgCount++;
					
					gManager.updateGroup(group);
				}
				else if (pushMsg.equals("PUSH_NEW_PRIVATE_MESSAGE")) {
					// Private messages are addressed to the logged-in user, and -1 marks that
					// there is no group.
					chatMsg.setToUserId(AppSession.sharedSession().mUserId);
					chatMsg.setToGroupId(-1);
					
					UserManager cManager = UserManager.sharedManager();
					// The sender must be a known contact, or the null result throws and the
					// message is dropped like an unknown group.
					User person = cManager.getContactWithUserId(chatMsg.getFromUserId());
					
					if(!isAppRunning())
					{
						if( type.equals("photo") || type.equals("voice") || type.equals("video") ) {
							showLocalNotification(person, person.getUserName(), chatMsg.getMediaType(), chatMsg.getId());
						}
						else {
							showLocalNotification(person, person.getUserName(), chatMsg.getMessage(), chatMsg.getId());
						}
					}
					
					person.newMsgCount++;
					cManager.updateContact(person);
				}

				// The message is stored only after the contact or group update succeeded, since
				// any earlier throw skips this line.
				DBManager.getInstance().addMessage(chatMsg);

				AppSession session = AppSession.sharedSession();
				session.mNewMsgCnt++;
				
				// Listeners receive the built ChatMsg after it has been saved and the session
				// count raised.
				NotificationCenter.notifyNotification(NotificationCenter.NOTIFICATION_CHAT_CHANGED, new ChatEvent(chatMsg));
				
			} else if (pushMsg.equals("PUSH_CONTACT_INVITED_ME")) {
				
				// getJSONObject throws when "content" is absent, so that case ends in the outer
				// catch rather than skipping this block.
				if (jsonMsg.getJSONObject("content") != null) {
					JSONObject jsonObj = jsonMsg.getJSONObject("content");
					
					int fromUserId = jsonObj.getInt("fromUser");
					// Only the id is filled on this User, and listeners have to load the rest
					// themselves.
					User user = new User();
					user.setUserId(fromUserId);
					
					NotificationCenter.notifyNotification(NotificationCenter.NOTIFICATION_CONTACT_ADDED, new ContactEvent(user));
				}
				
			} else if (pushMsg.equals("PUSH_CONTACT_REMOVED_ME")) {
				
				if (jsonMsg.getJSONObject("content") != null) {
				}
				
			} else if (pushMsg.equals("PUSH_GROUP_CONTACT_INVITED_ME")) {
				
				if (jsonMsg.getJSONObject("content") != null) {
					JSONObject jsonObj = jsonMsg.getJSONObject("content");
					int groupId = Integer.parseInt(jsonObj.getString("group"));
					int fromUserId = Integer.parseInt(jsonObj.getString("fromUser"));
					
					// The group is described only by its id and the inviting user as owner. It is
					// posted under the contact-added name, wrapped in a ContactEvent.
					Group group = new Group();
					group.ownerId = fromUserId;
					group.groupId = groupId;
					
					NotificationCenter.notifyNotification(NotificationCenter.NOTIFICATION_CONTACT_ADDED, new ContactEvent(group));
				}
				
			} else if (pushMsg.equals("PUSH_GROUP_CONTACT_REMOVED_ME")) {
				
				if (jsonMsg.getJSONObject("content") != null) {
				}
				
			} else if (pushMsg.equals("PUSH_GROUP_CONTACT_CHANGED")) {
				
				if (jsonMsg.getJSONObject("content") != null) {
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//================== END CONTACT SERVICE ===============	
}
