/*
 * A startup screen that prepares shared application state and then routes the user. initialize()
 * gives AppSession, PFManager and GlobalFunctions their context and loads the saved token and user
 * ID. It also registers the battery, boot and Wi-Fi receivers once per process, applies the stored
 * locale and initializes the Facebook SDK. A Timer then waits three seconds and signals mHandler,
 * whose startApp() opens MainActivity when a session was saved, or IntroActivity otherwise.
 */
package com.brivivex.meotalk.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.FacebookSdk;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.AppSettings;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.Receiver.BatteryReceiver;
import com.brivivex.meotalk.Receiver.BootReceiver;
import com.brivivex.meotalk.Receiver.WifiReceiver;
import com.brivivex.meotalk.Utilities.GPSUtility;
import com.brivivex.meotalk.Utilities.LogUtil;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity{

    // The application the receivers are registered on; they last as long as its process.
    private static Context mReceiverContext = null;

    /**
     * Created on the main thread, so it carries the Timer's background callback back to the UI
     * thread, where the dialog and activity launch happen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideLoadingDialog();
            startApp();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initialize();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // private functions.............
    private void initialize() {

        AppSession.sharedSession();
        AppSession.sharedSession().initContext(getApplicationContext());
        PFManager.initializePreferenceManager(this);
        GlobalFunctions.initContext(getApplicationContext());

        // The defaults "" and -1 mark a missing session. These are the keys SignUpActivity's login
        // writes, and startApp() tests exactly these two values.
        String token = PFManager.getString("API_TOKEN", "");
        int userId = PFManager.getInt("API_USERID", -1);

        AppSession.sharedSession().mToken = token;
        AppSession.sharedSession().mUserId = userId;

        AppSession.sharedSession().getMyInfo();
        AppSession.sharedSession().mGpsUtil = GPSUtility.getInstance(getApplicationContext());

        // Receivers are registered on the application context rather than this activity, so they
        // outlive the splash screen. Each registration has its own try, so one failure does not
        // stop the others.
        boolean isBRRegistered = mReceiverContext == getApplicationContext();
        if (!isBRRegistered) {
            try {
                BroadcastReceiver mBatteryReceiver = new BatteryReceiver();
                IntentFilter mIF = new IntentFilter();
                mIF.addAction(Intent.ACTION_BATTERY_CHANGED);
                mIF.addAction(Intent.ACTION_BATTERY_LOW);
                mIF.addAction(Intent.ACTION_BATTERY_OKAY);
                mIF.addAction(Intent.ACTION_POWER_CONNECTED);
                mIF.addAction(Intent.ACTION_POWER_DISCONNECTED);
                getApplicationContext().registerReceiver(mBatteryReceiver, mIF);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                BroadcastReceiver mBootReceiver = new BootReceiver();
                getApplicationContext().registerReceiver(mBootReceiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                BroadcastReceiver mWifiReceiver = new WifiReceiver();
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
                getApplicationContext().registerReceiver(mWifiReceiver, intentFilter);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Recorded after all three attempts, even if one of them threw.
            mReceiverContext = getApplicationContext();
        }

        AppSettings.sharedSettings().loadSettings();

        // Follows loadSettings() so that the saved locale is the one applied.
        changeLocale(AppSettings.sharedSettings().locale);

        LogUtil logUtil = new LogUtil();
        logUtil.start();

        Log.e("KEY_HASH := ",""+GlobalFunctions.printKeyHash(SplashActivity.this));
        FacebookSdk.sdkInitialize(getApplicationContext());

        startDelayTime();
    }

    private void startDelayTime() {
        Timer t = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run () {
                mHandler.sendEmptyMessage(0);
            }
        };
        // Fires once after 3000 ms. The task only posts an empty message, because startApp()
        // touches the UI.
        t.schedule(task, 3000);
    }

    private void startApp() {
        System.out.println("MeoTalk App: Start!!");
        String token = AppSession.sharedSession().mToken;
        int userId = AppSession.sharedSession().mUserId;

        // Either an empty token or a user ID of -1 counts as logged out. For example, token "abc"
        // with ID -1 still goes to the intro screen.
        if (token.equals("") || userId == -1) {
            gotoIntroScreen();
        } else {
            gotoMainScreen();
        }
    }

    private void gotoMainScreen() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        finish();
    }

    private void gotoIntroScreen() {
        Intent intent = new Intent(SplashActivity.this, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        finish();
    }

    /**
     * Only the language is set, lowercased, so "EN" becomes "en". The change is applied to this
     * activity's Resources configuration.
     */
    private void changeLocale(String language_code) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(language_code.toLowerCase());
        res.updateConfiguration(conf,dm);
    }
}
