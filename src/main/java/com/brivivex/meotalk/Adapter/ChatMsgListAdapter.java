/*
 * Binds chat messages to list rows and picks one body view for each message: a contact card, an
 * inline video, a map, a photo, a voice player, a loading spinner or text. Incoming messages show
 * the sender's avatar and name on the left, and outgoing ones show the user's own avatar on the
 * right. The adapter keeps its own message list, which add, getCount, getItem and updateItem all
 * share. Voice playback uses one shared VoiceAudioPlayer tracked by mPlayIndex: a tap tears down
 * any current player, marks the tapped message as playing and attaches a new player, and the
 * player's onStop callback resets it. Media that has an id but no local path is downloaded once,
 * and the download handler writes the saved path into the message, redraws the list and updates
 * the database row.
 */
package com.brivivex.meotalk.Adapter;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Listener.IVoicePlayerListener;
import com.brivivex.meotalk.Model.ChatMsg;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;
import com.brivivex.meotalk.View.VoiceAudioPlayer;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatMsgListAdapter extends ArrayAdapter<ChatMsg> implements IVoicePlayerListener {
	/**
	 * getView reassigns these view fields on every call, so they always refer to the views of the
	 * most recently bound row, not to any particular message.
	 */
	private EmojiconTextView mChatMsgText;
	private TextView mChatDateText;
	
	private CircularImageView mLeftImgView;
	private CircularImageView mRightImgView;
	private ImageView mPhotoImgView;
	
	private LinearLayout mChatItemLayout;
	private LinearLayout mChatItemMsgLayout;
	private FrameLayout mBodyLayout;
	private FrameLayout mAudioPlayLayout;
	private VoiceAudioPlayer mAudioPlayer;
	private Button mBtnAudioPlay;
	private RelativeLayout mLoadingLayout;
	private LinearLayout mMapLayout;
	private LinearLayout mVideoLayout;
	private LinearLayout mContactLayout;
	private TextView mContactNameTxt;
	private TextView mTxtOppName;
	
	private AQuery mAQ;
	private Context mContext;
	/**
	 * Backs getCount, getItem and getIndex; the ArrayAdapter's own store is filled by add but not
	 * read here.
	 */
	private List<ChatMsg> mChMsgList = new ArrayList<ChatMsg>();
	/**
	 * Messages whose download has started, in start order; the position in this list travels with
	 * the download as its tag and comes back in arg2, and entries are only appended, so each index
	 * stays valid.
	 */
	private List<ChatMsg> mDownloadingItems = new ArrayList<ChatMsg>();
	private ChatMainActivity mChatMainActivity;
	
	/**
	 * List position of the message whose voice player is currently attached, or -1 when nothing is
	 * playing.
	 */
	private int mPlayIndex = -1;
	
	private ChatMsgListAdapter mThis;
	private DBManager mDBManager;
	
	@Override
	public void add(ChatMsg object) {
		mChMsgList.add(object);
		super.add(object);
	}

	public ChatMsgListAdapter(Context context, int textViewResourceId, ChatMainActivity activity) {
		super(context, textViewResourceId);
		mContext = context;
		mChatMainActivity = activity;
		mThis = this;
		mDBManager = DBManager.getInstance();
	}
	
	@Override
	public int getCount() {
		return this.mChMsgList.size();
	}

	@Override
	public ChatMsg getItem(int index) {
		// Returns null instead of throwing for an out-of-range position, e.g. getItem(-1) or
		// getItem(getCount()).
		if (index < 0 || index >= this.mChMsgList.size()) {
			return null;
		}
		return this.mChMsgList.get(index);
	}
	
	/**
	 * Replaces by position and redraws; the index must be in range, because List.set throws for
	 * -1, which getIndex returns on no match.
	 */
	public void updateItem(ChatMsg msg, int index) {
		mChMsgList.set(index, msg);
		notifyDataSetChanged();
	}
	
	/**
	 * Linear search with ChatMsg.equals that returns the first matching position, or -1 if there
	 * is none.
	 */
	public int getIndex(ChatMsg msg) {
		int index = -1;
		for (int i = 0; i < mChMsgList.size(); i++) {
			ChatMsg message = mChMsgList.get(i);
			if (msg.equals(message)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    View row = convertView;
	    final ChatMsg chMsg = getItem(position);

	    // A fresh row is inflated when no convertView exists, when this message is playing, or
	    // when it sits at mPlayIndex + 1. With mPlayIndex at -1, that last test matches position
	    // 0.
	    if (row == null || chMsg.isPlaying || position == mPlayIndex + 1) {
	        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(R.layout.list_item_chatmessage, parent, false);
	    }

	    mChatItemLayout = (LinearLayout) row.findViewById(R.id.ChatMsg_Item_Layout);
	    mChatItemMsgLayout = (LinearLayout) row.findViewById(R.id.ChatMsg_Item_MsgLayout);
	    mLeftImgView = (CircularImageView) row.findViewById(R.id.ChatMsg_Item_LeftImage);
	    mRightImgView = (CircularImageView) row.findViewById(R.id.ChatMsg_Item_RightImage);
	    mPhotoImgView = (ImageView) row.findViewById(R.id.ChatMsg_Item_ImgView);
	    mBodyLayout = (FrameLayout) row.findViewById(R.id.ChatMsg_Item_BodyLayout);
	    mChatMsgText = (EmojiconTextView) row.findViewById(R.id.ChatMsg_Item_Txt);
	    mAudioPlayLayout = (FrameLayout) row.findViewById(R.id.ChatMsg_Item_AudioPlayLayout);
	    mBtnAudioPlay = (Button) row.findViewById(R.id.ChatMsg_Item_BtnAudioPlay);
	    mLoadingLayout = (RelativeLayout) row.findViewById(R.id.ChatMsg_Item_LoadingLayout);
	    mChatDateText = (TextView) row.findViewById(R.id.ChatMsg_Item_TxtDate);
	    mMapLayout = (LinearLayout) row.findViewById(R.id.ChatMsg_Item_MapLayout);
	    mVideoLayout = (LinearLayout) row.findViewById(R.id.ChatMsg_Item_VideoLayout);
	    mContactLayout = (LinearLayout) row.findViewById(R.id.ChatMsg_Item_ContactLayout);
	    mContactNameTxt = (TextView) row.findViewById(R.id.ChatMsg_Item_ContactNameTxt);
	    mTxtOppName = (TextView) row.findViewById(R.id.ChatMsg_Item_Txt_OppName);

	    // Creates a new AQuery on each bind, used for every image load and cached-file lookup in
	    // this row.
	    mAQ = new AQuery(mContext);

	    // isFrom marks an incoming message, which gets the yellow bubble aligned left; outgoing
	    // messages get the green bubble aligned right.
	    mBodyLayout.setBackgroundResource(chMsg.isFrom ? R.drawable.bubble_yellow : R.drawable.bubble_green);
	    mChatItemMsgLayout.setGravity(chMsg.isFrom ? Gravity.LEFT : Gravity.RIGHT);

	    // Both avatars are reset to the placeholder before any load, so a recycled row does not
	    // briefly show a previous sender's picture.
	    mLeftImgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_unknown_user));
	    mLeftImgView.setBorderColor(mContext.getResources().getColor(R.color.back_color1));
	    mLeftImgView.setBorderWidth(5);
	    mRightImgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_unknown_user));
	    mRightImgView.setBorderColor(mContext.getResources().getColor(R.color.back_color1));
	    mRightImgView.setBorderWidth(5);
	    mLeftImgView.setVisibility(chMsg.isFrom ? View.VISIBLE : View.GONE);
	    mRightImgView.setVisibility(!chMsg.isFrom ? View.VISIBLE : View.GONE);
	    
	    final User opponent = UserManager.sharedManager().getContactWithUserId(chMsg.fromUserId);
	    final User me = AppSession.sharedSession().mMe;
	    
	    // A sender id other than -1 with no known contact asks the activity to fetch the user;
	    // this repeats on every bind while the contact stays unknown.
	    if (opponent == null && chMsg.fromUserId != -1) {
	    	mChatMainActivity.getUserInfoFromServer(chMsg.fromUserId);
	    }
	    
	    if (chMsg.isFrom) {
	    	if (opponent != null) {
	    		mTxtOppName.setText(opponent.getUserName());
	    		mTxtOppName.setVisibility(View.VISIBLE);
	    	} else {
	    		mTxtOppName.setVisibility(View.GONE);
	    	}
	    } else {
	    	mTxtOppName.setVisibility(View.GONE);
	    }

	    if (chMsg.isFrom) {
	    	// Loads the sender's photo with AQuery memory and file caching and a placeholder
	    	// fallback; a tap opens the cached file fullscreen and does nothing until the file is
	    	// in the cache.
	    	if (chMsg.fromUserId != -1 && opponent != null && opponent.photoUrl != null && !opponent.photoUrl.equals("")) {
	    		mAQ.id(mLeftImgView).image(opponent.photoUrl, true, true, 0, R.drawable.img_unknown_user);
	    		mLeftImgView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						File file = mAQ.getCachedFile(opponent.photoUrl);
						if (file != null) {
							mChatMainActivity.gotoFullscreenImageActivity(file.getAbsolutePath());
						}
					}
				});
	    	}
	    } else {
	    	if (me.photoUrl != null && !me.photoUrl.equals("")) {
	    		if (me.photoUrl.contains("http://")) {
		    		mAQ.id(mRightImgView).image(me.photoUrl, true, true, 0, R.drawable.img_unknown_user);
		    	} else {
		    		File file = new File(me.photoUrl);
		    		mAQ.id(mRightImgView).image(file, 0);
		    	}
	    		
	    		mRightImgView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						File file = mAQ.getCachedFile(me.photoUrl);
						if (file != null) {
							mChatMainActivity.gotoFullscreenImageActivity(file.getAbsolutePath());
						}
					}
				});
	    	}
	    }

	    mChatMsgText.setTextColor(((chMsg.isFrom) ? mContext.getResources().getColor(R.color.black) : mContext.getResources().getColor(R.color.black)));

	    String date = GlobalFunctions.getTimeStringFromMilliseconds(chMsg.getMsgDate());
	    mChatDateText.setText(date);

	    // The branch order decides the body: contact, video, location, photo, voice,
	    // not-yet-downloaded media, then text. Each branch hides the other bodies because the row
	    // may be recycled, so a message with both an image path and a voice path shows as a photo.
	    if (chMsg.getMediaType() != null && chMsg.getMediaType().equals("contact")) {
	        // 폰북에서 친구를 전달 받은 경우
	        mAudioPlayLayout.setVisibility(View.GONE);
	        mChatMsgText.setVisibility(View.GONE);
	        mLoadingLayout.setVisibility(View.GONE);
	        mPhotoImgView.setVisibility(View.GONE);
	        mMapLayout.setVisibility(View.GONE);
	        mVideoLayout.setVisibility(View.GONE);
	        mContactLayout.setVisibility(View.VISIBLE);
	        mContactNameTxt.setText(chMsg.cName);

	        mContactLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (chMsg.isFrom) {
		            	mChatMainActivity.importContact(chMsg);
		            }
				}
			});
	    } else if (chMsg.getVideoPath() != null && chMsg.getMediaType().equals("video")) {
	        mAudioPlayLayout.setVisibility(View.GONE);
	        mChatMsgText.setVisibility(View.GONE);
	        mLoadingLayout.setVisibility(View.GONE);
	        mPhotoImgView.setVisibility(View.GONE);
	        mMapLayout.setVisibility(View.GONE);
	        mContactLayout.setVisibility(View.GONE);
	        mVideoLayout.setVisibility(View.VISIBLE);
	        mVideoLayout.setClickable(true);

	        // A new VideoView replaces whatever the video layout held and starts playing inline;
	        // tapping the layout opens the full video screen instead.
	        VideoView videoView = new VideoView(mContext);
	        mVideoLayout.removeAllViews();
	        mVideoLayout.addView(videoView);

	        videoView.setMinimumWidth(100);
	        videoView.setMinimumHeight(100);
	        videoView.setVideoPath(chMsg.getVideoPath());
	        videoView.start();

	        mVideoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mChatMainActivity.gotoVideoActivity(chMsg);
				}
			});
	    } else if (chMsg.getMediaType() != null && chMsg.getMediaType().equals("location")) {
	        mAudioPlayLayout.setVisibility(View.GONE);
	        mChatMsgText.setVisibility(View.GONE);
	        mLoadingLayout.setVisibility(View.GONE);
	        mPhotoImgView.setVisibility(View.GONE);
	        mVideoLayout.setVisibility(View.GONE);
	        mContactLayout.setVisibility(View.GONE);
	        mMapLayout.setVisibility(View.VISIBLE);

	        mMapLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mChatMainActivity.gotoMapActivity(chMsg);
				}
			});
	    } else if (chMsg.getImagePath() != null) {
	        mAudioPlayLayout.setVisibility(View.GONE);
	        mChatMsgText.setVisibility(View.GONE);
	        mLoadingLayout.setVisibility(View.GONE);
	        mMapLayout.setVisibility(View.GONE);
	        mVideoLayout.setVisibility(View.GONE);
	        mContactLayout.setVisibility(View.GONE);
	        mPhotoImgView.setVisibility(View.VISIBLE);
	        
	        File file = new File(chMsg.getImagePath());
	        // The image path is loaded as a local file; a tap passes the same path to the
	        // fullscreen viewer.
	        mAQ.id(mPhotoImgView).image(file, 0);
	        
	        mPhotoImgView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mChatMainActivity.gotoFullscreenImageActivity(chMsg.getImagePath());
				}
			});
	    } else if (chMsg.getVoicePath() != null) {
	        mPhotoImgView.setVisibility(View.GONE);
	        mChatMsgText.setVisibility(View.GONE);
	        mLoadingLayout.setVisibility(View.GONE);
	        mMapLayout.setVisibility(View.GONE);
	        mVideoLayout.setVisibility(View.GONE);
	        mContactLayout.setVisibility(View.GONE);
	        mAudioPlayLayout.setVisibility(View.VISIBLE);
	        mBtnAudioPlay.setVisibility(View.VISIBLE);

	        // While this message plays, the shared player is detached from its previous parent and
	        // moved into this row, and the play button is hidden; this needs mAudioPlayer to be
	        // non-null and attached whenever a message is marked playing.
	        if (chMsg.isPlaying) {
	            ViewGroup vgParent = (ViewGroup)mAudioPlayer.getParent();
	            vgParent.removeView(mAudioPlayer);

	            mAudioPlayLayout.addView(mAudioPlayer);
	            mBtnAudioPlay.setVisibility(View.GONE);
	        }

	        // The listener captures this row's layout, button and message, because the matching
	        // fields are overwritten by later getView calls.
	        OnMyClickListener audioListener = new OnMyClickListener(mContext, mAudioPlayLayout, mBtnAudioPlay, chMsg) {
	            @Override
	            public void onClick(View v) {

	                // Only one voice message plays at a time, so any attached player is torn down
	                // before the new one is created.
	                if (mPlayIndex != -1) {
	                	resetAudioPlayer();
	                }

	                message.isPlaying = true;
	                mPlayIndex = position;

	                createAudioPlayer(layout, message);
	            }
	        };
	        
	        mBtnAudioPlay.setOnClickListener(audioListener);

	    } else if (chMsg.mediaId > 0 && chMsg.mediaType != null && !chMsg.mediaType.equals("")) {
	        if (!chMsg.isDownloading) {
	            downloadMedia(chMsg);
	        }

	        mPhotoImgView.setVisibility(View.GONE);
	        mAudioPlayLayout.setVisibility(View.GONE);
	        mChatMsgText.setVisibility(View.GONE);
	        mMapLayout.setVisibility(View.GONE);
	        mVideoLayout.setVisibility(View.GONE);
	        mContactLayout.setVisibility(View.GONE);

	        mLoadingLayout.setVisibility(View.VISIBLE);
	    } else if (chMsg.getMessage() != null && !chMsg.getMessage().equals("")) {
	        mChatMsgText.setText(chMsg.message);

	        mPhotoImgView.setVisibility(View.GONE);
	        mAudioPlayLayout.setVisibility(View.GONE);
	        mLoadingLayout.setVisibility(View.GONE);
	        mMapLayout.setVisibility(View.GONE);
	        mVideoLayout.setVisibility(View.GONE);
	        mContactLayout.setVisibility(View.GONE);

	        mChatMsgText.setVisibility(View.VISIBLE);
	    }

	    return row;
	}
	
	private void createAudioPlayer(ViewGroup vg, ChatMsg msg) {
		// Builds a player for the message's voice file and direction and adds it to the captured
		// layout. It registers this adapter as the observer so playback end arrives in onStop,
		// then redraws.
		mAudioPlayer = new VoiceAudioPlayer(mContext, msg.getVoicePath(), msg.isFrom);
		mAudioPlayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		vg.addView(mAudioPlayer);
		
		mAudioPlayer.setObserver(this);
        notifyDataSetChanged();
	}
	
	public void resetAudioPlayer() {
		// Needs an attached player and a valid mPlayIndex. It hides and detaches the player, shows
		// the play button held in the field, clears the message's isPlaying flag, closes and drops
		// the player, and sets mPlayIndex back to -1.
		mAudioPlayer.setVisibility(View.GONE);
        ViewGroup vgParent = (ViewGroup) mAudioPlayer.getParent();
        vgParent.removeView(mAudioPlayer);

        mBtnAudioPlay.setVisibility(View.VISIBLE);
        ChatMsg msg = getItem(mPlayIndex);
        msg.isPlaying = false;
        mAudioPlayer.close();
        mAudioPlayer = null;
        
        mPlayIndex = -1;
	}

	/**
	 * Called by the voice player when playback stops.
	 */
	@Override
	public void onStop() {
		resetAudioPlayer();
		// Redraws after the reset so the row goes back to its play button.
		notifyDataSetChanged();
	}
	
	private String getTemporaryFilePath(String subDir, String name, String ext) {
        // Builds <external storage>/<package name>/<subDir>/<name><ext> and creates the
        // directories if needed; e.g. subDir "MeoTalk/Recv/Photos", name "123", ext ".jpg" gives
        // .../<package name>/MeoTalk/Recv/Photos/123.jpg.
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/" + mContext.getPackageName() + "/" + subDir);

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        String filename = name + ext;
        return tempDir.getAbsolutePath() + "/" + filename;
    }
	
	/**
	 * Carries a row's layout, button and message for an anonymous subclass to use in onClick; the
	 * base onClick does nothing, and the context argument is not stored.
	 */
	private class OnMyClickListener implements View.OnClickListener {

        protected final FrameLayout layout;
        protected final Button button;
        protected final ChatMsg message;

        public OnMyClickListener(Context mContext, FrameLayout view, Button btn, ChatMsg msg) {
            layout = view;
            button = btn;
            message = msg;
        }

        @Override
        public void onClick(View view) {

        }
    }

    private void downloadMedia(ChatMsg msg) {
        // Marks the message as downloading, appends it to mDownloadingItems and names the output
        // file by the current time in milliseconds. The tag is the new entry's index, so the third
        // download gets "2"; a type other than photo, voice or video leaves the output path empty.
        NetManager netManager = new NetManager(mContext);

        msg.isDownloading = true;
        mDownloadingItems.add(msg);

        String url = "https://chat.example/app/api/index.php/media/download?token=" + AppSession.sharedSession().mToken + "&mediaid=" + String.valueOf(msg.mediaId);
        String outputFile = "";

        if (msg.mediaType.equals("photo")) {
            outputFile = getTemporaryFilePath("MeoTalk/Recv/Photos", String.valueOf(System.currentTimeMillis()), ".jpg");
        } else if (msg.mediaType.equals("voice")) {
            outputFile = getTemporaryFilePath("MeoTalk/Recv/Voices", String.valueOf(System.currentTimeMillis()), ".mp4");
        } else if (msg.mediaType.equals("video")) {
            outputFile = getTemporaryFilePath("MeoTalk/Recv/Voices", String.valueOf(System.currentTimeMillis()), ".mp4");
        }

        netManager.startDownloading(url, outputFile, String.valueOf(mDownloadingItems.size() - 1), mDownloadHandler);

    }

    /**
     * A Handler built with no Looper argument uses the Looper of the thread that creates the
     * adapter. Only kDOWNLOAD_SUCCEED in arg1 is handled: arg2 is the index into mDownloadingItems
     * and obj is the saved file path.
     */
    private Handler mDownloadHandler = new Handler() {
        public void handleMessage(Message m) {
            switch (m.arg1) {
                case GlobalConstants.kDOWNLOAD_SUCCEED:
                    {
                        String result = m.obj.toString();
                        int index = m.arg2;

                        ChatMsg oldMsg = mDownloadingItems.get(index);
                        // The current adapter position is found by equality because positions can
                        // shift while the download runs.
                        int oldIndex = getIndex(oldMsg);

                        if (oldMsg.mediaType.equals("photo")) {
                            oldMsg.setImagePath(result);
                        } else if (oldMsg.mediaType.equals("voice")) {
                            oldMsg.setVoicePath(result);
                        } else if (oldMsg.mediaType.equals("video")) {
                            oldMsg.setVideoPath(result);
                        }

                        // Marks the message succeeded and no longer downloading, then redraws
                        // through updateItem and writes the message back to the database.
                        oldMsg.setSucceed(true);
                        oldMsg.isDownloading = false;

                        updateItem(oldMsg, oldIndex);
                        mDBManager.updateChatMsg(oldMsg);
                    }
                    break;
            }
        }
    };
}
