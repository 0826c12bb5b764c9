/*
 * Shared constants read by name across the app: notification sound resource ids, image size
 * limits, message and push keys, integer status codes, server response strings, timing values,
 * storage folders, stored-value keys, server addresses with endpoint paths, and sensor keys. The
 * int and String fields are compile-time constants that Java copies into the classes using them,
 * so changing a value needs those classes recompiled. The sound array is final only as a
 * reference; its eight elements are R.raw ids generated by the Android build.
 */
package com.brivivex.meotalk.Global;

import com.brivivex.meotalk.R;

/**
 * Silences the compiler's unused-member warnings across the class, so constants that nothing reads
 * raise none.
 */
@SuppressWarnings("unused")
public class GlobalConstants 
{
	//SOUNDS
	public static final int[] kSOUND_ARRAY = {R.raw.notification_1, R.raw.notification_2, R.raw.notification_3, R.raw.notification_4, R.raw.notification_5, R.raw.notification_6, R.raw.notification_7, R.raw.notification_8};
	
	//API
	public static final int kIMG_COMPRESSION = 100;
	/**
	 * Size limits fall from general scaling at 1000 through background at 800 to avatar at 500, so
	 * the background and avatar limits both sit below the scaling one.
	 */
	public static final int kIMG_SCALE_SIZE = 1000;
	public static final int kIMG_BG_SIZE = 800;
	public static final int kIMG_AVATAR_SIZE = 500;

	//KEYS
	public static final String kACTIVITY_CHATMAIN = "ACTIVITY_CHAT_MAIN";
	/**
	 * Each message type value is a short lower-case word that differs from its constant name, for
	 * example kMSG_TYPE_CHAR holds "chat", so string comparisons must use the value.
	 */
	public static final String kMSG_TYPE_CHAR =  "chat";
	public static final String kMSG_TYPE_CONTACTS =  "contact";
	public static final String kMSG_TYPE_PHOTO =  "photo";
	public static final String kMSG_TYPE_VIDEO =	 "video";
	public static final String kMSG_TYPE_VOICE =	 "voice";
	public static final String kMSG_TYPE_LOCATION =  "location";
	public static final String kEXTRAS_TAG = "TAG";

	/**
	 * Each push event value here and in the group block below equals its constant name without the
	 * leading k, so a received value can be matched against the name as written.
	 */
	public static final String kPUSH_NEW_PRIVATE_MESSAGE = "PUSH_NEW_PRIVATE_MESSAGE";
	public static final String kPUSH_CONTACT_INVITED_ME = "PUSH_CONTACT_INVITED_ME";
	public static final String kPUSH_CONTACT_REMOVED_ME = "PUSH_CONTACT_REMOVED_ME";
	
	public static final String kPUSH_GROUP_CONTACT_INVITED_ME = "PUSH_GROUP_CONTACT_INVITED_ME";
	public static final String kPUSH_GROUP_CONTACT_REMOVED_ME = "PUSH_GROUP_CONTACT_REMOVED_ME";
	public static final String kPUSH_GROUP_CONTACT_CHANGED = "PUSH_GROUP_CONTACT_CHANGED";
	public static final String kPUSH_NEW_GROUP_MESSAGE = "PUSH_NEW_GROUP_MESSAGE";
	
	
	public static final int kUPLOAD_FAILED = 904;
	public static final int kUPLOAD_SUCCEED = 905;
	public static final int kDOWNLOAD_FAILED = 906;
	public static final int kDOWNLOAD_INPROGRESS = 907;
	public static final int kDOWNLOAD_SUCCEED = 908;

	public static final int kJSON_PARSING_SUCCEED = 909;
	public static final int kJSON_PARSING_FAILED = 910;

	//RESPONSES
	public static final String kRESP_RESULT_OK = "RESULT_OK";
	/**
	 * Like the OK value above, each response value is its constant name without the kRESP_ prefix,
	 * for example kRESP_INVALID_TOKEN holds "INVALID_TOKEN".
	 */
	public static final String kRESP_RESULT_FALIED = "RESULT_FALIED";
	public static final String kRESP_INVALID_REQUEST = "INVALID_REQUEST";
	public static final String kRESP_INVALID_TOKEN = "INVALID_TOKEN";
	public static final String kRESP_INVALID_PARAM = "INVALID_PARAM";
	public static final String kRESP_MISSED_PARAM = "MISSED_PARAM";
		
	//MESSAGE
	public static final int kCHAT_SOCKET_OPENED =  901;
	public static final int kCHAT_SOCKET_CLOSED = 902;
	public static final int kCHAT_SOCKET_RECEIVED = 903;
	public static final int kCHAT_SOCKET_FAILED = 904;
	
	//SYSTEM
	public static final int VAL_CANCEL_NF_TIME_INTERVAL = 2000;
	/**
	 * The refresh value 100000 is ten times the reconnect value 10000 and fifty times the
	 * notification cancel value 2000.
	 */
	public static final int VAL_REFRESH_TIME_INTERVAL = 100000;
	public static final int VAL_RECONNECT_TIME_INTERVAL = 10000;
	public static final int kNF_ID = 1234;
	/**
	 * Folder paths are relative, with no leading slash, and split sent from received and photos
	 * from voices under one common top folder.
	 */
	public static final String PHOTO_SENT_FOLDER = "MeoTalk/Sent/Photos";
	public static final String PHOTO_RECV_FOLDER = "MeoTalk/Recv/Photos";
	public static final String VOICE_SENT_FOLDER = "MeoTalk/Sent/Voices";
	public static final String VOICE_RECV_FOLDER = "MeoTalk/Recv/Voices";
	/**
	 * Other code sees the string values rather than the constant names, for example kPF_TOKEN
	 * holds "API_TOKEN".
	 */
	public static final String kPF_NEW_APP = "MeoTalkApp";
	public static final String kPF_NEW_VER_NUM = "NewVersionNum";
	public static final String kPF_TOKEN = "API_TOKEN";
	public static final String kPF_USERID = "API_USERID";
	public static final String kPF_IS_BR_REGISTERED = "BR_REGISTERED";

	//API CONSTANTS - REMOTE HK
	public static final String URL_API_ROOT = "https://hk.service.example/chat/api/index.php";
	/**
	 * The chat server address uses the secure WebSocket scheme with an explicit port, while the
	 * API root above uses HTTPS.
	 */
	public static final String URL_CHAT_SERVER = "wss://hk.service.example:9300";
	
	/**
	 * Endpoint paths each begin with a slash and hold no scheme or host, grouped by their first
	 * segment, such as user, media or sysconfig.
	 */
	public static final String URL_API_SIGNUP = "/user/signup";
	public static final String URL_API_DOWNLOAD_MEDIA = "/media/download";
	public static final String URL_API_UPDATEAVATAR = "/user/updateAvatar";
	public static final String URL_API_UPDATEBGPHOTO = "/user/updateBgPhoto";
	public static final String URL_API_UPDATEMYINFO = "/user/updateMyInfo";
	public static final String URL_API_USERSEARCH = "/user/search";
	public static final String URL_API_ADDFOLLOWING = "/user/addFollowing";

	public static final String URL_API_LOGIN = "/user/login";
	public static final String URL_API_SETSTATUS = "/user/setStatus";
	public static final String URL_API_GETUSERINFO = "/user/getUserInfo";
	public static final String URL_API_SETCOORDINATE = "/user/setCoordinate";
	public static final String URL_API_CHANGEPASSWORD = "/user/changePassword";
	public static final String URL_API_SETMOODMSG = "/user/setMoodMessage";
	public static final String URL_API_LATESTAPP = "/sysconfig/getLastAppVersion";
	
	public static final String URL_API_GETMOMENT = "/moment/getMoment";
	public static final String URL_API_GETBUDDIESMOMENTS = "/moment/getBuddiesMoment";
	public static final String URL_API_GETFRIENDSMOMENTS = "/moment/getFriendsMoment";
	public static final String URL_API_DELETEMOMENT = "/moment/deleteMoment";
	public static final String URL_API_CREATEMOMENT = "/moment/createMoment";
	
	public static final String URL_API_GETCOMMENT = "/comment/getComment";
	public static final String URL_API_DELETECOMMENT = "/comment/deleteComment";
	public static final String URL_API_CREATECOMMENT = "/comment/createComment";
	public static final String URL_API_UPDATEMOMENT = "/moment/updateMoment";
	public static final String URL_API_UPDATECOMMENT = "/comment/updateComment";
	
	/**
	 * Private and group messages use separate send paths under the chat and group segments; the
	 * buddy calls share the chat segment.
	 */
	public static final String URL_SEND_PRIVATE_MESSAGE = "/chat/sendMessage";
	public static final String URL_SEND_GROUP_MESSAGE = "/group/sendMessage";
	public static final String URL_API_INVITE_BUDDY = "/chat/inviteBuddy";
	public static final String URL_API_REMOVE_BUDDY = "/chat/byeBuddy";
	public static final String URL_API_GET_MY_BUDDYLIST = "/chat/buddies";
	public static final String URL_API_GET_UNREAD_MSGS = "/chat/getNewMessages";
	
	public static final String URL_API_CREATE_MYGROUP = "/group/createNew";
	public static final String URL_API_GET_AllGROUPS = "/group/allGroups";
	public static final String URL_API_ADDBUDDY_TOGROUP = "/group/addBuddyToGroup";
	public static final String URL_API_REMOVEBUDDY_FROMGROUP = "/group/removeBuddyFromGroup";
	public static final String URL_API_GET_GROUPINFO = "/group/getGroupInfo";
	public static final String URL_API_GETBUDYYLIST_INGROUP = "/group/buddiesInGroup";
	public static final String URL_API_GET_UPDATEGROUP = "/group/updateGroupInfo";
	
	public static final String URL_API_NEARBY = "/explore/searchNearby";
	
	//wifi sensor
	public static final String kWIFI_NUMBERS = "wifinumbers";
	/**
	 * Sensor keys are lower-case words, several differing from their constant names, for example
	 * kWIFI_DETECT_STATUS holds "wifiswitch".
	 */
	public static final String kWIFI_SCAN_TIME = "wifiscantime";
	public static final String kWIFI_LOG_UPDATE = "wifilog";
	public static final String kWIFI_DETECT_STATUS = "wifiswitch";
	public static final String kBATTERY_LEVEL = "batterylevel";
	public static final String kGPS_LOCATION = "mylocation";
	public static final String kGPSSIGNAL_STRENGTH = "gpssignal";
	public static final String KGSMSIGNAL_STRENGTH = "gsmsignal";
	public static final String kSENDWIFI="wifisend";
}
