/*
 * Keeps the user's app preferences in one lazily created instance with public fields. The first
 * access loads every field from PFManager, falling back to a default for any missing key. Callers
 * change the fields and then call saveSettings, and any changes not saved are lost on the next
 * loadSettings.
 */
package com.brivivex.meotalk.Global;

public class AppSettings {

    private static AppSettings mInstance = null;

    // Global settings keys
    private static final String kWALLPAPER_PATH = "WallpaperPath";
    /**
     * Each key names the PFManager entry for the field of matching meaning; saveSettings and
     * loadSettings must use the same key for a field.
     */
    private static final String kMEDIA_AUTO_DOWNLOAD = "MediaAutoDownload";
    private static final String kSAVE_INCOMING_MEDIA = "SaveIncomingMedia";
    private static final String kPRIVATE_ALERT = "PrivateAlert";
    private static final String kGROUP_ALERT = "GroupAlert";
    private static final String kSYSTEM_STATUS = "SystemStatus";
    private static final String kLOCALE_CODE = "Locale";
    private static final String kVIBRATE = "Vibrate";
    private static final String kNOTIFICATION = "Notification";

    public String wallpaperPath;
    //Chats Settings
    public boolean mediaAutoDownload;
    public boolean saveIncomingMedia;
    //Notifications Settings
    public int privateMsgAlert;
    public int groupMsgAlert;
    public String systemStatus;
    public String locale;
    public boolean vibrate;
    public boolean notification;

    /**
     * Only the first call reads stored values; later calls return the same object, including any
     * changes made to it that have not been saved.
     */
    public static AppSettings sharedSettings() {
        if (mInstance == null ) {
            mInstance = new AppSettings();
            mInstance.initialize();
        }

        return mInstance;
    }

    private void initialize() {
        loadSettings();
    }

    /**
     * Writes every field back under its key, so a call stores the complete current state rather
     * than just the changed fields.
     */
    public void saveSettings() {
        PFManager.setString(kWALLPAPER_PATH, this.wallpaperPath);
        PFManager.setBoolean(kMEDIA_AUTO_DOWNLOAD, this.mediaAutoDownload);
        PFManager.setBoolean(kSAVE_INCOMING_MEDIA, this.saveIncomingMedia);
        PFManager.setInt(kPRIVATE_ALERT, this.privateMsgAlert);
        PFManager.setInt(kGROUP_ALERT, this.groupMsgAlert);
        PFManager.setString(kSYSTEM_STATUS, this.systemStatus);
        PFManager.setString(kLOCALE_CODE, this.locale);

        PFManager.setBoolean(kVIBRATE, this.vibrate);
        PFManager.setBoolean(kNOTIFICATION, this.notification);
    }

    /**
     * Replaces all fields with stored values, so unsaved changes are discarded. For example, with
     * nothing stored the status becomes "Online", the locale "EN", vibrate off and notifications
     * on.
     */
    public void loadSettings() {
        //get...(key, default-value if key does not exist)
        this.wallpaperPath = PFManager.getString(kWALLPAPER_PATH, "");
        this.mediaAutoDownload = PFManager.getBoolean(kMEDIA_AUTO_DOWNLOAD, true);
        this.saveIncomingMedia = PFManager.getBoolean(kSAVE_INCOMING_MEDIA, true);
        this.privateMsgAlert = PFManager.getInt(kPRIVATE_ALERT, 0);
        this.groupMsgAlert = PFManager.getInt(kGROUP_ALERT, 0);
        this.systemStatus = PFManager.getString(kSYSTEM_STATUS, "Online");
        this.locale = PFManager.getString(kLOCALE_CODE, "EN");

        this.vibrate = PFManager.getBoolean(kVIBRATE, false);
        this.notification = PFManager.getBoolean(kNOTIFICATION, true);
    }

}
