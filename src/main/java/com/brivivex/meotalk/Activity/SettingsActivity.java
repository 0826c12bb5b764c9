/*
 * Shows and edits the values held in the shared AppSettings singleton. Each setting button opens a
 * dialog: a plain list through showChoiceDialog, or a single-choice list with sound preview
 * through showSingleChoiceDialog. The dialog stores the tapped index in mSelectedIndex and then
 * runs the Callable passed by the button, which turns that index into a setting value and calls
 * drawSettingStatus. drawSettingStatus rewrites every status label from AppSettings, resets the
 * index to -1 and saves. The wallpaper is picked through a context menu that starts the gallery or
 * camera and finishes in onActivityResult. A locale change is confirmed in a yes/no dialog, which
 * stores the code, updates the resource configuration and relaunches the app.
 */
package com.brivivex.meotalk.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivivex.meotalk.Global.AppSettings;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.YesNoDialog;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Only the back button uses this activity as its click listener; every other button gets its own
 * anonymous listener in initialize.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBtnBack;

    private Button mBtnWallPaper;
    private Button mBtnMediaAutoDownload;
    private Button mBtnSaveIncomingMedia;
    private Button mBtnChatBackup;
    private Button mBtnNewMessageAlert;
    private Button mBtnGroupMessageAlert;
    private Button mBtnNetStatus;
    private Button mBtnSystemStatus;
    private Button mBtnArchiveChats;
    private Button mBtnClearChats;

    private Button mBtnLocale;
    private Button mBtnVibrate;
    private Button mBtnNotification;

    private TextView mTxtWallPaper;
    private TextView mTxtMediaAutoDownload;
    private TextView mTxtSaveIncomingMedia;
    private TextView mTxtChatBackup;
    private TextView mTxtNewMessageAlert;
    private TextView mTxtGroupMessageAlert;
    private TextView mTxtNetStatus;
    private TextView mTxtSystemStatus;

    private TextView mTxtLocale;
    private TextView mTxtVibrate;
    private TextView mTxtNotification;

    /**
     * Used both to read the Wi-Fi state for the network label and to switch Wi-Fi on or off from
     * the network dialog.
     */
    WifiManager wifiManager;

    /**
     * Holds the locale code picked in the locale dialog until the restart dialog's Yes handler
     * reads it, because that confirmation runs in a later callback.
     */
    private String mNewLocale;

    /**
     * Index of the last tapped dialog item, shared between the dialog helpers and the Callables.
     * It is written by a dialog click, read by the Callable, and reset to -1 by drawSettingStatus.
     * A value of -1 means no choice, which the Callables ignore.
     */
    private int mSelectedIndex = -1;
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private static final int REQUEST_CAMERA = 888;
    private static final int SELECT_FILE = 887;

    /**
     * The file the camera is asked to write; kept in the instance state, since the activity may be
     * recreated while the camera app is in front.
     */
    private String mTakenPhotoPath;
    /**
     * Player for the sound being previewed in the single-choice dialog. Each tap, OK and Cancel
     * stop it and set it to null before anything else plays.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Display labels for the alert dialogs. Index i below the last entry maps to
     * GlobalConstants.kSOUND_ARRAY[i], so picking "Notification-3" (index 2) stores
     * kSOUND_ARRAY[2]. The last entry, "System", is stored as 0.
     */
    private String[] mSoundsArray = new String[] { "Notification-1", "Notification-2", "Notification-3", "Notification-4", "Notification-5", "Notification-6", "Notification-7", "Notification-8", "System"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because its findViewById calls look up views
        // in this layout.
        setContentView(R.layout.activity_settings);
        initialize();
        // Restores the camera output path after recreation so that onActivityResult can still open
        // the photo.
        if (savedInstanceState != null) {
            mTakenPhotoPath = savedInstanceState.getString("mTakenPhotoPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putString("mTakenPhotoPath", mTakenPhotoPath);
    }

    private void initialize() {

        mBtnBack = (ImageButton)findViewById(R.id.Settings_Btn_Back);

        mBtnWallPaper = (Button)findViewById(R.id.Setting_Btn_ChatWallpaper);
        mBtnMediaAutoDownload = (Button)findViewById(R.id.Setting_Btn_MediaAutoDownload);
        mBtnSaveIncomingMedia = (Button)findViewById(R.id.Setting_Btn_SaveIncomingMedia);
        mBtnChatBackup = (Button)findViewById(R.id.Setting_Btn_ChatBackup);
        mBtnNewMessageAlert = (Button)findViewById(R.id.Setting_Btn_NewMessageAlert);
        mBtnGroupMessageAlert = (Button)findViewById(R.id.Setting_Btn_GroupMessageAlert);
        mBtnNetStatus = (Button)findViewById(R.id.Setting_Btn_NetworkStatus);
        mBtnSystemStatus = (Button)findViewById(R.id.Setting_Btn_SystemStatus);
        mBtnArchiveChats = (Button)findViewById(R.id.Setting_Btn_ArchieveAllChats);
        mBtnClearChats = (Button)findViewById(R.id.Setting_Btn_ClearAllChats);

        mBtnLocale = (Button)findViewById(R.id.Setting_Btn_ChangeLocale);
        mBtnVibrate = (Button)findViewById(R.id.Setting_Btn_Vibrate);
        mBtnNotification = (Button)findViewById(R.id.Setting_Btn_Notification);

        mTxtWallPaper = (TextView)findViewById(R.id.Setting_Txt_ChatWallpaper);
        mTxtMediaAutoDownload = (TextView)findViewById(R.id.Setting_Txt_MediaAutoDownload);
        mTxtSaveIncomingMedia = (TextView)findViewById(R.id.Setting_Txt_SaveIncomingMedia);
        mTxtChatBackup = (TextView)findViewById(R.id.Setting_Txt_LastBackup);
        mTxtNewMessageAlert = (TextView)findViewById(R.id.Setting_Txt_NewMessageAlert);
        mTxtGroupMessageAlert = (TextView)findViewById(R.id.Setting_Txt_GroupMessageAlert);
        mTxtNetStatus = (TextView)findViewById(R.id.Setting_Txt_NetStatus);
        mTxtSystemStatus = (TextView)findViewById(R.id.Setting_Txt_SystemStatus);
        mTxtLocale = (TextView)findViewById(R.id.Setting_Txt_Locale);
        mTxtVibrate = (TextView)findViewById(R.id.Setting_Txt_Vibrate);
        mTxtNotification = (TextView)findViewById(R.id.Setting_Txt_Notification);

        // Must be fetched before drawSettingStatus runs, because it calls isWifiEnabled on this
        // manager.
        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        // Draw Layout according to setting values.
        drawSettingStatus();

        mBtnBack.setOnClickListener(this);

        // Chat Wallpaper
        registerForContextMenu(mBtnWallPaper);
        // A plain tap opens the context menu registered just above, which offers gallery, camera
        // or disable.
        mBtnWallPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });

        // Media Auto Download
        mBtnMediaAutoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Option 0 is "on" and option 1 is "off". The Callable runs only after
                // showChoiceDialog has stored the tapped index in mSelectedIndex.
                showChoiceDialog(getResString(R.string.txt_setting_mediadownload), new String[]{getResString(R.string.on),
                        getResString(R.string.off)}, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // Any other value, such as -1, leaves the setting unchanged.
                        switch (mSelectedIndex) {
                            case 0: {
                                AppSettings.sharedSettings().mediaAutoDownload = true;
                            }
                            break;
                            case 1: {
                                AppSettings.sharedSettings().mediaAutoDownload = false;
                            }
                            break;
                            default:
                                break;
                        }
                        // Redraws all labels and saves, so the change persists at once.
                        drawSettingStatus();
                        return null;
                    }
                });
            }
        });

        // Save Incoming Media
        mBtnSaveIncomingMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showChoiceDialog(getResString(R.string.txt_setting_saveincoming), new String[]{getResString(R.string.on),
                        getResString(R.string.off)}, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        switch (mSelectedIndex) {
                            case 0: {
                                AppSettings.sharedSettings().saveIncomingMedia = true;
                            }
                            break;
                            case 1: {
                                AppSettings.sharedSettings().saveIncomingMedia = false;
                            }
                            break;
                            default:
                                break;
                        }
                        drawSettingStatus();
                        return null;
                    }
                });
            }
        });

        // Chat Backup
        mBtnChatBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Network Status
        mBtnNetStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switches the device Wi-Fi radio rather than an app setting.
                showChoiceDialog(getResString(R.string.wifi_status), new String[]{getResString(R.string.on),
                        getResString(R.string.off)}, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        switch (mSelectedIndex) {
                            case 0: {
                                wifiManager.setWifiEnabled(true);
                                mTxtNetStatus.setText(getResString(R.string.connected_wifi));
                            }
                            break;
                            case 1: {
                                wifiManager.setWifiEnabled(false);
                                mTxtNetStatus.setText(getResString(R.string.disconnected_wifi));
                            }
                            default:
                                break;
                        }
                        // The label text set above is replaced here by whatever
                        // wifiManager.isWifiEnabled reports at this moment.
                        drawSettingStatus();
                        return null;
                    }
                });
            }
        });

        // System Status
        mBtnSystemStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The five options are in the same order as cases 0 to 4. The English strings
                // stored here are matched literally in drawSettingStatus to choose the label, so
                // both places must use identical text.
                showChoiceDialog(getResString(R.string.change_status), new String[]{
                                getResString(R.string.online), getResString(R.string.offline),
                                getResString(R.string.busy), getResString(R.string.battery),
                                getResString(R.string.meeting)}, new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {

                                switch (mSelectedIndex) {
                                    case 0: {
                                        AppSettings.sharedSettings().systemStatus = "Online";
                                    }
                                    break;
                                    case 1: {
                                        AppSettings.sharedSettings().systemStatus = "Offline";
                                    }
                                    break;
                                    case 2: {
                                        AppSettings.sharedSettings().systemStatus = "Busy";
                                    }
                                    break;
                                    case 3: {
                                        AppSettings.sharedSettings().systemStatus = "Battery about to Die";
                                    }
                                    break;
                                    case 4: {
                                        AppSettings.sharedSettings().systemStatus = "Meeting";
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                drawSettingStatus();
                                return null;
                            }
                        });
            }
        });

        // New Message Alert
        mBtnNewMessageAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the single-choice dialog so that each tap previews its sound. The Callable
                // runs only when OK is pressed.
                showSingleChoiceDialog(getResString(R.string.private_sound_alert), mSoundsArray, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // The index is still -1 when OK is pressed without tapping any item, and
                        // then nothing is stored.
                        if (mSelectedIndex != -1) {
                            // The last entry is the system sound.
                            if (mSelectedIndex == mSoundsArray.length - 1) {
                                AppSettings.sharedSettings().privateMsgAlert = 0;
                            } else {
                                // For example, index 0 stores kSOUND_ARRAY[0]. That array must
                                // hold at least mSoundsArray.length - 1 entries.
                                AppSettings.sharedSettings().privateMsgAlert = GlobalConstants.kSOUND_ARRAY[mSelectedIndex];
                            }
                            drawSettingStatus();
                        }
                        return null;
                    }
                });
            }
        });

        // Group Message Alert
        mBtnGroupMessageAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSingleChoiceDialog(getResString(R.string.group_sound_alert), mSoundsArray, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        if (mSelectedIndex != -1) {
                            // The last entry is the system sound.
                            if (mSelectedIndex == mSoundsArray.length - 1) {
                                // 0 is the value drawSettingStatus reads as the system sound.
                                AppSettings.sharedSettings().groupMsgAlert = 0;
                            } else {
                                AppSettings.sharedSettings().groupMsgAlert = GlobalConstants.kSOUND_ARRAY[mSelectedIndex];
                            }
                            drawSettingStatus();
                        }
                        return null;
                    }
                });
            }
        });

        // Vibrate
        mBtnVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same on/off mapping as the other toggles: index 0 sets true and index 1 sets
                // false.
                showChoiceDialog(getResString(R.string.txt_setting_vibrate), new String[]{getResString(R.string.on),
                        getResString(R.string.off)}, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        switch (mSelectedIndex) {
                            case 0: {
                                AppSettings.sharedSettings().vibrate = true;
                            }
                            break;
                            case 1: {
                                AppSettings.sharedSettings().vibrate = false;
                            }
                            break;
                            default:
                                break;
                        }
                        drawSettingStatus();
                        return null;
                    }
                });
            }
        });

        // Notification
        mBtnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Besides setting the flag, drawSettingStatus enables or disables the two alert
                // buttons and the vibrate button to match it.
                showChoiceDialog(getResString(R.string.notification), new String[]{getResString(R.string.on),
                        getResString(R.string.off)}, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        switch (mSelectedIndex) {
                            case 0: {
                                AppSettings.sharedSettings().notification = true;
                            }
                            break;
                            case 1: {
                                AppSettings.sharedSettings().notification = false;
                            }
                            break;
                            default:
                                break;
                        }
                        drawSettingStatus();
                        return null;
                    }
                });
            }
        });

        // Archive All Chats Mode
        mBtnArchiveChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Clear All Chats
        mBtnClearChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the stored messages, then clears the cached lastMsg on every loaded user
                // and group so that none of them still points at a removed message. No redraw or
                // save happens here.
                DBManager.getInstance().freshAllMessages();
                for (User user : UserManager.sharedManager().mMyUsers) user.lastMsg = null;
                for (Group group : GroupManager.sharedManager().mMyGroups) group.lastMsg = null;
            }
        });

        // Locale
        mBtnLocale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Index 0 maps to "EN", 1 to "ZH" and 2 to "FR". drawSettingStatus shows "FR" with
                // the R.string.ind_a label.
                showChoiceDialog(getResString(R.string.txt_setting_changeyourlocale), new String[]{
                        getResString(R.string.en), getResString(R.string.zh),
                        getString(R.string.ind)}, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // Nothing is stored here. AppSettings.locale changes only when the user
                        // answers Yes in the restart dialog.
                        String curLocale = AppSettings.sharedSettings().locale;
                        switch (mSelectedIndex) {
                            case 0: {
                                mNewLocale = "EN";
                            }
                            break;
                            case 1: {
                                mNewLocale = "ZH";
                            }
                            break;
                            case 2: {
                                mNewLocale = "FR";
                            }
                            break;
                        }
                        // Picking the locale that is already active skips the restart prompt.
                        if (!mNewLocale.equals(curLocale)) {
                            showRestartConfirmDlg();
                        }
                        drawSettingStatus();
                        return null;
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the wallpaper setting stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The camera wrote the image to the path chosen in onCamera, or to the one
                // restored in onCreate, because that path was passed as EXTRA_OUTPUT.
                File f = new File(mTakenPhotoPath);
                try {
                    setWallpaperBG(f.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == SELECT_FILE) {
                // The gallery returns a content Uri, which GlobalFunctions.getPath turns into a
                // file path before it is stored.
                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, SettingsActivity.this);
                setWallpaperBG(tempPath);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getResString(R.string.set_wallpaper));
        // All three items share the button's id, so onContextItemSelected tells them apart by
        // their localized title.
        menu.add(0, v.getId(), 0, getResString(R.string.choose_from_gallery));
        menu.add(0, v.getId(), 0, getResString(R.string.take_from_camrea));
        menu.add(0, v.getId(), 0, getResString(R.string.disable_wallpaper));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Compares against the same string resources used to build the menu, so the match holds in
        // every language.
        if (item.getTitle().toString().equals(getResString(R.string.choose_from_gallery))) {
            onGallery();
        } else if (item.getTitle().toString().equals(getResString(R.string.take_from_camrea))) {
            onCamera();
        } else if (item.getTitle().toString().equals(getResString(R.string.disable_wallpaper))) {
            onDisableWallPaper();
        } else {
            // Returning false lets other handlers process items that this menu did not add.
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saving here covers leaving with the hardware back key, as goBack does for the toolbar
        // back button.
        AppSettings.sharedSettings().saveSettings();
    }

    /**
     * Shorthand used for every label and dialog string on this screen.
     */
    private String getResString(int resId) {
        return getResources().getString(resId);
    }

    /**
     *
     * Draw Layout according to setting values.
     */
    @SuppressWarnings("deprecation")
    private void drawSettingStatus() {
        // Called at startup and after every change, and it rewrites every status label from the
        // current AppSettings values.
        AppSettings appSetting = AppSettings.sharedSettings();

        // Chat Wallpaper
        if (appSetting.wallpaperPath != null && !appSetting.wallpaperPath.equals("")) {
            mTxtWallPaper.setText(getResString(R.string.active));
        } else {
            mTxtWallPaper.setText(getResString(R.string.non_active));
        }

        // Media Auto Download
        if (appSetting.mediaAutoDownload) {
            mTxtMediaAutoDownload.setText(getResString(R.string.on));
        } else {
            mTxtMediaAutoDownload.setText(getResString(R.string.off));
        }

        // Save Incoming Media
        if (appSetting.saveIncomingMedia) {
            mTxtSaveIncomingMedia.setText(getResString(R.string.on));
        } else {
            mTxtSaveIncomingMedia.setText(getResString(R.string.off));
        }

        // New Message Alert
        int privateAlert = AppSettings.sharedSettings().privateMsgAlert;
        // 0 stands for the system sound. Any other value is searched for in kSOUND_ARRAY.
        if (privateAlert != 0) {
            // Linear search for the sound's position. If privateAlert equals kSOUND_ARRAY[4], the
            // loop breaks with index 4 and the label reads "Notification-5".
            int index = 0;
            for (int alert : GlobalConstants.kSOUND_ARRAY) {
                if (alert == privateAlert) {
                    break;
                }
                index++;
            }
            mTxtNewMessageAlert.setText(mSoundsArray[index]);
        } else {
            mTxtNewMessageAlert.setText(getResString(R.string.system));
        }

        // Group Message Alert
        int groupAlert = AppSettings.sharedSettings().groupMsgAlert;
        if (groupAlert != 0) {
            // Same lookup as for private alerts, applied to the group alert value.
            int index = 0;
            for (int alert : GlobalConstants.kSOUND_ARRAY) {
                if (alert == groupAlert) {
                    break;
                }
                index++;
            }
            mTxtGroupMessageAlert.setText(mSoundsArray[index]);
        } else {
            mTxtGroupMessageAlert.setText(getResString(R.string.system));
        }

        // Vibrate
        if (appSetting.vibrate) {
            mTxtVibrate.setText(getResString(R.string.on));
        } else {
            mTxtVibrate.setText(getResString(R.string.off));
        }

        // Notification
        if (appSetting.notification) {
            // The two alert buttons and the vibrate button depend on notifications, so they are
            // enabled only while notifications are on.
            mTxtNotification.setText(getResString(R.string.on));
            mBtnNewMessageAlert.setEnabled(true);
            mBtnGroupMessageAlert.setEnabled(true);
            mBtnVibrate.setEnabled(true);
        } else {
            mTxtNotification.setText(getResString(R.string.off));
            mBtnNewMessageAlert.setEnabled(false);
            mBtnGroupMessageAlert.setEnabled(false);
            mBtnVibrate.setEnabled(false);
        }

        // Network Status
        if(wifiManager.isWifiEnabled()){
            mTxtNetStatus.setText(getResString(R.string.connected_wifi));
        } else{
            mTxtNetStatus.setText(getResString(R.string.disconnected_wifi));
        }
        // Matches the exact English strings written by the system status dialog. A value that
        // matches none of them leaves the label as it was.
        if (AppSettings.sharedSettings().systemStatus.equals("Online")) {
            mTxtSystemStatus.setText(getResString(R.string.online));
        } else if (AppSettings.sharedSettings().systemStatus.equals("Offline")) {
            mTxtSystemStatus.setText(getResString(R.string.offline));
        } else if (AppSettings.sharedSettings().systemStatus.equals("Busy")) {
            mTxtSystemStatus.setText(getResString(R.string.busy));
        } else if (AppSettings.sharedSettings().systemStatus.equals("Battery about to Die")) {
            mTxtSystemStatus.setText(getResString(R.string.battery));
        } else if (AppSettings.sharedSettings().systemStatus.equals("Meeting")) {
            mTxtSystemStatus.setText(getResString(R.string.meeting));
        }

        // Locale
        if (AppSettings.sharedSettings().locale.equals("EN")) {
            mTxtLocale.setText(getResString(R.string.en));
        } else if (AppSettings.sharedSettings().locale.equals("ZH")) {
            mTxtLocale.setText(getResString(R.string.zh));
        } else if (AppSettings.sharedSettings().locale.equals("FR")) {
            mTxtLocale.setText(getResString(R.string.ind_a));
        }
        // Clears the index so a later dialog's Callable does not act on this choice.
        mSelectedIndex = -1;
        // Each redraw also persists, so every setting change is saved immediately, not only on
        // leaving the screen.
        AppSettings.sharedSettings().saveSettings();
    }

    /**
     *
     * @param imgPath: imgPath
     *            set background image.
     */
    @SuppressWarnings("deprecation")
    private void setWallpaperBG(String imgPath) {
        // Stores only the path: the camera file, or the path resolved from the gallery Uri. The
        // screen itself shows just the active or non-active label.
        AppSettings.sharedSettings().wallpaperPath = imgPath;

        drawSettingStatus();
    }

    private void goBack() {
        // Saves before finishing so that the last changes persist even though onBackPressed is not
        // involved.
        AppSettings.sharedSettings().saveSettings();
        finish();
    }

    private void showChoiceDialog(String title, final String[] options,
                                  final Callable<Integer> resultFunc) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        // A tap on an item runs this handler, which passes the choice through mSelectedIndex
        // rather than as an argument. An exception from the Callable is printed, and the dialog is
        // dismissed either way.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showToastMsg(options[which] + " Selected");
                mSelectedIndex = which;
                try {
                    resultFunc.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        // Set the negative button
        builder.setNegativeButton(getResString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog, so resultFunc never runs and no setting
                    // changes.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Create the alert dialog
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void showSingleChoiceDialog(String title, final String[] options,
                                        final Callable<Integer> resultFunc) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        // -1 starts with no item checked, so the user must tap one before OK has an index to
        // apply.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer = null;
                }
                // The last item ("System") has no entry to preview. Every other index is used
                // directly in kSOUND_ARRAY, which therefore needs at least options.length - 1
                // entries.
                if (which != options.length - 1) {
                    // Maps the tapped row to its raw sound entry; e.g. row 1 plays
                    // kSOUND_ARRAY[1].
                    mMediaPlayer = MediaPlayer.create(SettingsActivity.this,GlobalConstants.kSOUND_ARRAY[which]);
                    mMediaPlayer.start();
                }
                mSelectedIndex = which;
            }
        });

        // OK stops any preview first, then lets the Callable apply the tapped index.
        builder.setPositiveButton(getResString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer = null;
                }
                try {
                    resultFunc.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        // Set the negative button
        builder.setNegativeButton(getResString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel stops the preview without calling resultFunc, so the stored alert
                    // stays unchanged.
                    public void onClick(DialogInterface dialog, int which) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.stop();
                            mMediaPlayer = null;
                        }
                        dialog.dismiss();
                    }
                });

        // Create the alert dialog
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void onGallery() {
        // Asks a picker for an image from external media. The result arrives in onActivityResult
        // under SELECT_FILE.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"),
                SELECT_FILE);
    }

    private void onCamera() {
        // The file name is the current time in milliseconds, so each capture gets its own file.
        // The path is kept in a field so that onActivityResult and onSaveInstanceState can reach
        // it.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        mTakenPhotoPath = getTemporaryFilePath("MeoTalk/Sent/Photos",
                String.valueOf(System.currentTimeMillis()), ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(mTakenPhotoPath)));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Returns the DATA column of the first row the query returns for the Uri, or, when the provider
     * gives no path (cloud, documents), the path of a copy of its content.
     */
    private String getPath(Uri uri, Activity activity) {
        // Delegates to the shared helper, which turns the Uri into a file path.
        return GlobalFunctions.getPath(uri, activity);
    }

    @SuppressWarnings("deprecation")
    private void onDisableWallPaper() {
        // Empty string is the "no wallpaper" value that drawSettingStatus recognises.
        AppSettings.sharedSettings().wallpaperPath = "";

        drawSettingStatus();
    }

    private String getTemporaryFilePath(String subDir, String name, String ext) {

        // Builds <external storage>/<package name>/<subDir>/<name><ext>. For example, subDir
        // "MeoTalk/Sent/Photos", name "123" and ext ".jpg" end in
        // ".../MeoTalk/Sent/Photos/123.jpg".
        File tempDir = Environment.getExternalStorageDirectory();
        File subDirFile = new File(tempDir.getAbsolutePath() + "/"
                + getPackageName() + "/" + subDir);
        // mkdirs creates any missing parent directories too. Its result is not checked, so the
        // returned path may point into a folder that does not exist.
        if (!subDirFile.exists()) {
            subDirFile.mkdirs();
        }

        String filename = (name + ext);
        return subDirFile.getAbsolutePath() + "/" + filename;

    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so any other view does nothing
        // here.
        if (v == mBtnBack) {
            goBack();
        }
    }


    private void vibrate(int milliseconds){
        // Fetches the system vibrator and vibrates for the given number of milliseconds.
        Vibrator v = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    @SuppressWarnings("deprecation")
	private void changeLocale(String language_code) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Locale codes are stored in uppercase, so "ZH" becomes new Locale("zh"). Only this
        // activity's Resources configuration is updated.
        conf.locale = new Locale(language_code.toLowerCase());
        res.updateConfiguration(conf, dm);
    }

    private void showRestartConfirmDlg(){
        // The dialog is shown before its title and buttons are filled in, so the listeners are
        // attached to views it has already created.
        final YesNoDialog diag = new YesNoDialog(this);
        diag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        diag.show();

        TextView textView = diag.txtTitle;
        Button yes  = diag.btnYes;
        Button no   = diag.btnNo;

        textView.setText(getResources().getString(R.string.msg_change_locale));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new code is stored and saved before the restart, so the relaunched app reads
                // the new locale.
                AppSettings.sharedSettings().locale = mNewLocale;
                AppSettings.sharedSettings().saveSettings();
                changeLocale(mNewLocale);
                restartApp();
                diag.dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diag.dismiss();
            }
        });

        diag.show();
    }

    private void restartApp(){
        // Uses this package's own launch intent. FLAG_ACTIVITY_CLEAR_TOP removes the activities
        // above an existing instance of the launch activity in the task.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
