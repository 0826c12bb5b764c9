/*
 * Holds one websocket client to the chat server and shares it with bound callers through a local
 * binder. The library's callbacks are turned into Handler messages, so listener notification, the
 * login handshake and timer logic run on the thread that created the service. Binding opens the
 * connection. Once the socket opens, a once-per-second timer counts toward a forced reconnect. A
 * failure or a missing session token schedules a single delayed retry. Listeners are held in a
 * Vector and called in the order they were added.
 */
package com.brivivex.meotalk.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Listener.ISocketListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class WebSocketService extends Service {
	
	/**
	 * The count of one-second auto-connect ticks before a forced reconnect. At 1000 ms per tick,
	 * this is about two minutes.
	 */
	private static final int AUTO_CONNECT_TIME = 120; // Second
	private static WebSocketService sInstance = null;
	/**
	 * Static, so the client is shared across service instances. It is replaced on every
	 * connectWebSocket call.
	 */
	private static ChatWebSocketClient mWebSocketClient = null;
	
	private boolean mIsRunning = false;
	
	public static WebSocketService getInstance() {
		return sInstance;
	}
	
	private final IBinder mBinder = new LocalBinder();
	private Vector<ISocketListener> listeners;
	
	// Subclass of WebSocketClient
	public class ChatWebSocketClient extends WebSocketClient
	{
		private Handler mHandler;
		private URI uri;
		public ChatWebSocketClient(URI serverURI, Handler handler) {
			super(serverURI);
			this.mHandler = handler;
			this.uri = serverURI;
		}
		
		@Override
		public void onClose(int code, String reason, boolean remote) {
			Log.e("WEB_SOCKET_SERVICE", "Closed " + reason);
			
			Message msg = new Message();
			msg.what = GlobalConstants.kCHAT_SOCKET_CLOSED;
			// The library calls back on its own thread, so events are posted to mSocketHandler
			// rather than handled here.
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onError(Exception ex) {
			Log.e("WEB_SOCKET_SERVICE", "Error !!! " + ex.getMessage());
			
			Message msg = new Message();
			msg.what = GlobalConstants.kCHAT_SOCKET_FAILED;
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onMessage(String message) {
			Message msg = new Message();
			msg.what = GlobalConstants.kCHAT_SOCKET_RECEIVED;
			msg.obj = message;
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onOpen(ServerHandshake handshake) {
			Log.e("WEB_SOCKET_SERVICE", "Opened !!! " + handshake);
			
			Message msg = new Message();
			msg.what = GlobalConstants.kCHAT_SOCKET_OPENED;
			mHandler.sendMessage(msg);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		sInstance = this;
		mIsRunning = true;
		Log.e("WEB_SOCKET_SERVICE", "Created");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		disconnectWebSocket();
		Log.e("WEB_SOCKET_SERVICE", "End");
		mIsRunning = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("WEB_SOCKET_SERVICE", "StartCommand");
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e("WEB_SOCKET_SERVICE", "OnBind");
		// Each bind drops any existing socket and starts a new connection before the binder is
		// returned.
		connectWebSocket();
		return mBinder;
	}
	
	private void connectWebSocket() {
		if (mWebSocketClient != null) {
			disconnectWebSocket();
		}
		
		URI uri;
		try {
			 uri = new URI("wss://ws.chat-server.example:9300");
		} catch (URISyntaxException e) {
			 e.printStackTrace();
			return;
		}
		
		// Without a session token, no socket is made and onFailed runs. A bind at this point
		// happens before MainService adds itself as an observer, so only the retry timer reacts.
		if(AppSession.sharedSession().mToken != null)
		{
			mWebSocketClient = new ChatWebSocketClient(uri, mSocketHandler);
			mWebSocketClient.connect();
			Log.e("WEB_SOCKET_SERVICE", "Connecting...");
		}
		else {
			onFailed();
		}
	}
	
	private void disconnectWebSocket() {
		if (mWebSocketClient != null) {
			// Timers are stopped only when a client existed, so with no client the running timers
			// stay as they are.
			mWebSocketClient.close();
			mWebSocketClient = null;
			Log.e("WEB_SOCKET_SERVICE", "Closing...");
			
			stopAutoConnectTimer();
			stopReconnectTimer();
		}
	}
	
	public void sendMessage(String message) {
		
		// Messages are silently discarded while no client exists or the connection is not open.
		if (mWebSocketClient != null && mWebSocketClient.getConnection().isOpen()) {
			mWebSocketClient.send(message);
		}
	}
	
	private void doHandShake() {
		
		// Listeners hear about the open before the login is sent, because the login is sent from
		// inside this same handler call.
		for(int i = 0; i < listeners.size(); i++) {
			ISocketListener delegate = listeners.elementAt(i);
			if (delegate != null) {
				delegate.onOpen();
			}
		}
		
		try {
			JSONObject jsonObj = new JSONObject();
			// The login frame carries the session token as its message. It is sent as soon as the
			// socket opens.
			jsonObj.put("type", "login");
			jsonObj.put("message", AppSession.sharedSession().mToken);
			
			sendMessage(jsonObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void onReceive(String message) {
		for(int i = 0; i < listeners.size(); i++) {
			ISocketListener delegate = listeners.elementAt(i);
			if (delegate != null) {
				delegate.onMessage(message);
			}
		}
	}
	
	private void onClosed() {
		for(int i = 0; i < listeners.size(); i++) {
			ISocketListener delegate = listeners.elementAt(i);
			if (delegate != null) {
				delegate.onClose();
			}
		}
	}
	
	private void onFailed() {
		for(int i = 0; i < listeners.size(); i++) {
			ISocketListener delegate = listeners.elementAt(i);
			if (delegate != null) {
				delegate.onError();
			}
		}
		
		//Start a timer
		startReconnectTimer();
	}
	
	private boolean mIsSocketRunning = false;
	
	Handler mSocketHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GlobalConstants.kCHAT_SOCKET_OPENED) { // Opened
				// The order matters here. Any pending retry is cancelled, the two-minute counter
				// starts, and then the handshake runs.
				stopReconnectTimer();
				
				startAutoConnectTimer();
				
				doHandShake();
				
				mIsSocketRunning = true;
			} else if (msg.what == GlobalConstants.kCHAT_SOCKET_CLOSED) { // Closed
				mIsSocketRunning = false;
				
				onClosed();
			} else if (msg.what == GlobalConstants.kCHAT_SOCKET_FAILED) { // Error
				mIsSocketRunning = false;
				
				onFailed();
			} else if (msg.what == GlobalConstants.kCHAT_SOCKET_RECEIVED) { // Message
				String message = (String)msg.obj;
				onReceive(message);
			}
		}
	};
	
	private Timer mReconnectTimer;
	private TimerTask mReconnectTimerTask;
	Handler mReconnectSocketHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A retry connects only if no socket has opened since it was scheduled and the service
			// is still alive.
			if (!mIsSocketRunning && mIsRunning) {
				connectWebSocket();
			}
		}
	};
	
	private void startReconnectTimer() {
		
		// Stop auto connect timer
		stopAutoConnectTimer();
		
		// Rescheduling cancels any pending retry, so repeated failures leave at most one retry
		// waiting.
		if (mReconnectTimer != null) {
			mReconnectTimer.cancel();
			mReconnectTimerTask.cancel();
		}
		
		mReconnectTimer = new Timer();
		mReconnectTimerTask = new TimerTask() {
			@Override
			public void run() {
				mReconnectSocketHandler.sendEmptyMessage(0);
			}
		};
		
		// A one-shot timer whose task only posts to the handler, so connectWebSocket runs on the
		// handler's thread.
		mReconnectTimer.schedule(mReconnectTimerTask, GlobalConstants.VAL_RECONNECT_TIME_INTERVAL);
	}
	
	private void stopReconnectTimer() 
	{
		if (mReconnectTimer != null) 
		{
			mReconnectTimer.cancel();
			mReconnectTimerTask.cancel();
		}
		
		mReconnectTimer = null;
		mReconnectTimerTask = null;
	}
	
	// Auto Connect
	private Timer mAutoConnectTimer;
	private TimerTask mAutoConnectTimerTask;
	
	Handler mAutoConnectSocketHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Each tick adds one and schedules the next. For example, tick 120 reaches
			// AUTO_CONNECT_TIME and forces a disconnect and reconnect in place of scheduling
			// another tick.
			mCounter++;
			if (mCounter >= AUTO_CONNECT_TIME) {
				
				if( mIsRunning )
				{
					// The counter resets only when a reconnect happens. If the service has
					// stopped, the tick chain simply ends.
					mCounter = 0;
					disconnectWebSocket();
					connectWebSocket();
				}
				
			}
			else {
				startAutoConnectTimer();
			}
		}
	};
	
	private int mCounter = 0;
	private void startAutoConnectTimer() 
	{
		if (mAutoConnectTimer != null) 
		{
			mAutoConnectTimer.cancel();
			mAutoConnectTimerTask.cancel();
		}
		
		mAutoConnectTimer = new Timer();
		mAutoConnectTimerTask = new TimerTask() {
			@Override
			public void run() {
				mAutoConnectSocketHandler.sendEmptyMessage(0);
			}
		};
		
		// Each tick is a fresh one-shot Timer fired after 1000 ms, rather than a repeating
		// schedule.
		mAutoConnectTimer.schedule(mAutoConnectTimerTask, 1000);
	}
	
	private void stopAutoConnectTimer() {
		if (mAutoConnectTimer != null) {
			mAutoConnectTimer.cancel();
			mAutoConnectTimerTask.cancel();
		}
		
		mAutoConnectTimer = null;
		mAutoConnectTimerTask = null;
	}
	
	public WebSocketService() {
		super();
		
		// The list is made in the constructor, so it exists before onCreate or onBind and
		// addObserver can never see null.
		listeners = new Vector<ISocketListener>();
	}
	
	public class LocalBinder extends Binder
	{
		public WebSocketService getService() {
			// Returns this service object directly, which works only for callers in the same
			// process.
			return WebSocketService.this;
		}
	}
	
	// Observer
	public void addObserver(ISocketListener delegate) {
		// Vector.add does not check for duplicates, so adding a listener twice makes it receive
		// every event twice.
		listeners.add(delegate);
	}

	public void removeObserver(ISocketListener delegate) {
		listeners.remove(delegate);
	}
	
	public void removeAllObservers() {
		listeners.removeAllElements();
    }
}
