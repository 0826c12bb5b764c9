/*
 * Shows a detail screen for either one contact or a group, both passed in as a single serialized
 * User whose isGroup flag picks the branch. On creation it reads that object, binds every view,
 * and draws what the object already holds. It also asks the server for fresh data, and the reply
 * redraws the screen through the same drawUserInfo method. Group viewers can leave the group or,
 * as owner, open its management screen; user viewers can follow the contact or open a chat. mUser,
 * mGroup and mAQ are the state these steps share.
 */
package com.brivivex.meotalk.Activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;
import com.brivivex.meotalk.View.YesNoDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each network call here is asynchronous and reports back through an INetCallBack or through
 * mJSONHandler, which then redraws the screen.
 */
@SuppressLint("NewApi")
public class ContactDetailActivity extends BaseActivity {
	
	/**
	 * Holds the object read from the intent. For a user it is updated in place by cloneUser when
	 * server data arrives, so it stays the same object after initData.
	 */
	private User mUser;
	/**
	 * Set only for groups. It starts as a cast of mUser and is later replaced by the Group built
	 * from the getGroupInfo reply, after which it is no longer the same object as mUser.
	 */
	private Group mGroup;
	private ScrollView mMainScrollView;
	private RelativeLayout mHeaderLayout;
	private ImageView mBackImgView;

	private LinearLayout mItemLayout_Location, mItemLayout_GrpLevel, mItemLayout_GrpNumber, mItemLayout_GrpType, mItemLayout_GrpMember,
		mItemLayout_GrpMeetup, mItemLayout_GrpFounder, mItemLayout_GrpNote, mItemLayout_FoundTime, mItemLayout_GrpDescription;
	private LinearLayout mItemLayout_Status, mItemLayout_Birthday, mItemLayout_Parkezy, mItemLayout_Company, mItemLayout_Education, mItemLayout_Followings, mItemLayout_Followers;
	private LinearLayout mItemLayout_Mood;
	private TextView mTxtLocation, mTxtCompany, mTxtEducation, mTxtFollowers, mTxtFollowings, mTxtFoundTime, mTxtMood;
	private TextView mTxtGrpLevel, mTxtGrpNumber, mTxtGrpType, mTxtGrpMember, mTxtGrpMeetup, mTxtGrpFounder, mTxtGrpNote;
	private TextView mTxtBirthday, mTxtStatus, mTxtParkezy;
	private EditText mEditGrpMeetup, mEditGrpNote, mEditGrpDescription;
	private ImageView mImgViewGrpFounder;
	private Button mBtnLocation, mBtnGrpLevel, mBtnGrpType, mBtnGrpMember, mBtnGrpMeetup, mBtnGrpFounder, mBtnGrpNote;
	private Button mBtnMessage, mBtnGrpManage;
	private ImageButton mImgBtnGrpMeetup, mImgBtnGrpNote;
	private ImageButton mBtnBack, mBtnEdit;
	private AQuery mAQ;
	
	/**
	 * Four avatar slots are hidden at startup; only mImgView1 is shown again, and only when the
	 * contact has a photo URL.
	 */
	private CircularImageView mImgView1;
	private CircularImageView mImgView2;
	private CircularImageView mImgView3;
	private CircularImageView mImgView4;
	
	private TextView mTxtTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must run before initUI, because initUI reads mUser and mGroup at once to choose
		// which request to send.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactdetail);
		
		initData();
		initUI();
		
	}
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initData() {
        // Expects a Serializable extra under the key "User". With no extras at all, getExtras
        // returns null and the next line throws a NullPointerException.
        Intent intent = getIntent();
		//Read User Object From Intent
		mUser = (User) intent.getExtras().getSerializable("User");
		if(mUser.isGroup){
			// The cast relies on the isGroup flag matching the runtime class; a plain User with
			// the flag set would throw a ClassCastException here.
			mGroup = (Group) mUser;
		}
    }
    
	public void initUI() {
		//Main Components
		mMainScrollView = (ScrollView)findViewById(R.id.ContactDetail_Main_ScrollView);
		mHeaderLayout = (RelativeLayout)findViewById(R.id.ContactDetail_Header_Layout);
		mBackImgView = (ImageView)findViewById(R.id.ContactDetail_ImgView_Background);
		mItemLayout_Location = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Location);
		mItemLayout_GrpLevel = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_GrpLevel);
		mItemLayout_GrpNumber = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_GrpNumber);
		mItemLayout_GrpType = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_GrpType);
		mItemLayout_GrpMember = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_GrpMember);
		mItemLayout_GrpMeetup = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_GrpMeetup);
		mItemLayout_GrpFounder = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_GrpFounder);
		mItemLayout_GrpNote = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_GrpNote);
		mItemLayout_FoundTime = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_FoundTime);
		mItemLayout_GrpDescription = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_GrpDescription);
		mItemLayout_Status = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Status);
		mItemLayout_Birthday = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Birthday);
		mItemLayout_Parkezy = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Parkezy);
		mItemLayout_Company = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Company);
		mItemLayout_Education = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Education);
		mItemLayout_Followings = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Followings);
		mItemLayout_Followers = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Followers);
		mItemLayout_Mood = (LinearLayout)findViewById(R.id.ContactDetail_ItemLayout_Mood);
		
		mTxtLocation = (TextView)findViewById(R.id.ContactDetail_TxtView_Location);
		mTxtGrpLevel = (TextView)findViewById(R.id.ContactDetail_TxtView_GrpLevel);
		mTxtGrpNumber = (TextView)findViewById(R.id.ContactDetail_TxtView_GrpNumber);
		mTxtGrpType = (TextView)findViewById(R.id.ContactDetail_TxtView_GrpType);
		mTxtGrpMember = (TextView)findViewById(R.id.ContactDetail_TxtView_GrpMember);
		mTxtGrpMeetup = (TextView)findViewById(R.id.ContactDetail_TxtView_GrpMeetup);
		mTxtGrpFounder = (TextView)findViewById(R.id.ContactDetail_TxtView_GrpFounder);
		mTxtGrpNote = (TextView)findViewById(R.id.ContactDetail_TxtView_GrpNote);
		mTxtFoundTime = (TextView)findViewById(R.id.ContactDetail_TxtView_FoundTime);
		mTxtStatus = (TextView)findViewById(R.id.ContactDetail_Txt_Status);
		mTxtBirthday = (TextView)findViewById(R.id.ContactDetail_Txt_Birthday);
		mTxtParkezy = (TextView)findViewById(R.id.ContactDetail_Txt_Parkezy);
		mTxtCompany = (TextView)findViewById(R.id.ContactDetail_Txt_Company);
		mTxtEducation = (TextView)findViewById(R.id.ContactDetail_Txt_Education);
		mTxtFollowings = (TextView)findViewById(R.id.ContactDetail_Txt_Followings);
		mTxtFollowers = (TextView)findViewById(R.id.ContactDetail_Txt_Followers);
		mTxtMood = (TextView)findViewById(R.id.ContactDetail_Txt_Mood);
		
		mEditGrpMeetup = (EditText)findViewById(R.id.ContactDetail_Edit_GrpMeetUp);
		mEditGrpNote = (EditText)findViewById(R.id.ContactDetail_Edit_GrpNote);
		mEditGrpDescription = (EditText)findViewById(R.id.ContactDetail_Edit_GrpDescription);
		
		mImgViewGrpFounder = (ImageView)findViewById(R.id.ContactDetail_ImgView_GrpFounder);
		
		mBtnLocation = (Button)findViewById(R.id.ContactDetail_Btn_Location);
		mBtnGrpLevel = (Button)findViewById(R.id.ContactDetail_Btn_GrpLevel);
		mBtnGrpType = (Button)findViewById(R.id.ContactDetail_Btn_GrpType);
		mBtnGrpMember = (Button)findViewById(R.id.ContactDetail_Btn_GrpMember);
		mBtnGrpMeetup = (Button)findViewById(R.id.ContactDetail_Btn_GrpMeetup);
		mBtnGrpFounder = (Button)findViewById(R.id.ContactDetail_Btn_GrpFounder);
		mBtnGrpNote = (Button)findViewById(R.id.ContactDetail_Btn_GrpNote);
		mBtnMessage = (Button)findViewById(R.id.ContactDetail_Btn_Message);
		mBtnGrpManage = (Button)findViewById(R.id.ContactDetail_Btn_GrpManage);
		mImgBtnGrpMeetup = (ImageButton)findViewById(R.id.ContactDetail_ImgBtn_GrpMeetUp);
		mImgBtnGrpNote = (ImageButton)findViewById(R.id.ContactDetail_ImgBtn_GrpNote);
		
		mBtnBack = (ImageButton)findViewById(R.id.ContactDetail_Btn_Back);
		mBtnEdit = (ImageButton)findViewById(R.id.ContactDetail_Btn_Edit);
		
		mImgView1 = (CircularImageView)findViewById(R.id.ContactDetail_CImageView1);
		mImgView2 = (CircularImageView)findViewById(R.id.ContactDetail_CImageView2);
		mImgView3 = (CircularImageView)findViewById(R.id.ContactDetail_CImageView3);
		mImgView4 = (CircularImageView)findViewById(R.id.ContactDetail_CImageView4);
		mImgView1.setVisibility(View.GONE);
		mImgView2.setVisibility(View.GONE);
		mImgView3.setVisibility(View.GONE);
		mImgView4.setVisibility(View.GONE);
		
		mTxtTitle = (TextView) findViewById(R.id.ContactDetail_Txt_Title);
		
		//-----------------------------------------------------------------------
		//Set OnClickListener
		mBtnMessage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				gotoChatMainActivity();	
			}
		});
		
		mBtnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		//Show User Info
		mAQ = new AQuery(this);
		// mAQ must exist before drawUserInfo below, which loads images through it. The request
		// sent here completes later in a callback, which draws the screen again.
		if(!mUser.isGroup){
			getUserInfoFromServer(mUser.getUserId());
		}
		else{
			getGroupInfo(mGroup.getGroupId());
		}
		
		// Draws at once from the intent's data, so the screen is filled before the server replies.
		drawUserInfo();
	}

	/**
	 * Runs several times: once from initUI and again after each successful server reply. For that
	 * reason it sets the visibility of every row in both branches and re-registers each click
	 * listener; a new listener replaces the old one instead of adding a second.
	 */
	private void drawUserInfo(){
		
		//Show Profile Photo
		if(mUser.photoUrl != null && !mUser.photoUrl.equals("")){		
			// This view is made visible here and never hidden again, so a later redraw with an
			// empty URL keeps the earlier image.
			mImgView1.setVisibility(View.VISIBLE);
			mImgView1.setImageDrawable(getResources().getDrawable(R.drawable.img_unknown_user));
			// AQuery loads the URL with memory and file caching on and target width 0, and uses
			// img_unknown_user as the fallback image.
			mAQ.id(mImgView1).image(mUser.photoUrl, true, true, 0, R.drawable.img_unknown_user);
			mImgView1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The full-screen view opens only once AQuery has cached the file on disk. A
					// tap before the download finishes does nothing.
					File file = mAQ.getCachedFile(mUser.photoUrl);
					if(file != null){
						String imgPath = file.getAbsolutePath();
						gotoFullscreenImageActivity(imgPath);
					}
				}
			});
		}
		
		//Show Cover Photo
		if(mUser.bgPhotoUrl != null && !mUser.bgPhotoUrl.equals("")){		
			// The cover photo follows the same pattern as the avatar: a placeholder first, then
			// the cached download, and a tap opens the cached file if there is one.
			mBackImgView.setImageDrawable(getResources().getDrawable(R.drawable.img_profile_back));
			mAQ.id(mBackImgView).image(mUser.bgPhotoUrl, true, true, 0, R.drawable.img_profile_back);
			mBackImgView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					File file = mAQ.getCachedFile(mUser.bgPhotoUrl);
					if(file != null){
						String imgPath = file.getAbsolutePath();
						gotoFullscreenImageActivity(imgPath);
					}
				}
			});
		}
		
		//InitComponent
		//Group : Level, Number, Type, Member, Meetup, Founder, Note, FoundTime Description
		//User  : Status, Place, Company, Education, Followid, Followers, Mood
		
		//Set ITEM LAYOUT Hide
		if(mUser.isGroup){
			// Group rows are turned on and all user rows off. Each branch makes the two sets
			// mutually exclusive.
			mItemLayout_GrpLevel.setVisibility(View.VISIBLE);
			mItemLayout_GrpNumber.setVisibility(View.VISIBLE);
			mItemLayout_GrpType.setVisibility(View.VISIBLE);
			mItemLayout_GrpMember.setVisibility(View.VISIBLE);
			mItemLayout_GrpMeetup.setVisibility(View.VISIBLE);
			mItemLayout_GrpFounder.setVisibility(View.VISIBLE);
			mItemLayout_GrpNote.setVisibility(View.VISIBLE);
			mItemLayout_FoundTime.setVisibility(View.VISIBLE);
			mItemLayout_GrpDescription.setVisibility(View.VISIBLE);
			
			mItemLayout_Location.setVisibility(View.GONE);
			mItemLayout_Status.setVisibility(View.GONE);
			mItemLayout_Birthday.setVisibility(View.GONE);
			mItemLayout_Parkezy.setVisibility(View.GONE);
			mItemLayout_Company.setVisibility(View.GONE);
			mItemLayout_Education.setVisibility(View.GONE);
			mItemLayout_Followings.setVisibility(View.GONE);
			mItemLayout_Followers.setVisibility(View.GONE);
			mItemLayout_Mood.setVisibility(View.GONE);
			
			mBtnGrpManage.setVisibility(View.VISIBLE);
			//Group Manage
			if(mGroup.getOwnerId() != AppSession.sharedSession().mUserId){
				mBtnGrpManage.setText(getResources().getString(R.string.btn_detail_exitfromgroup));
				mBtnGrpManage.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// The dialog's title and button handlers are set through its public fields
						// after the first show call.
						final YesNoDialog diag = new YesNoDialog(ContactDetailActivity.this);	
						diag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						diag.show();
						
						TextView txtTitle = diag.txtTitle;
						Button btnYes = diag.btnYes;
						Button btnNo = diag.btnNo;
						
						txtTitle.setText(getResources().getString(R.string.msg_exit_group));
						btnYes.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v) {
								// exitFromGroup calls finish, and the dialog is dismissed right
								// after.
								exitFromGroup();
								diag.dismiss();
							}
						});
						
						btnNo.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v) {
								diag.dismiss();
							}
						});
					
						diag.show();
					}
				});
			}
			else{
				mBtnGrpManage.setText(getResources().getString(R.string.btn_detail_groupmanage));
				mBtnGrpManage.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						gotoGroupManageActivity();
					}
				});
			}
			
			
			// The description sits in a disabled EditText, so it stays read-only on this screen.
			mEditGrpDescription.setEnabled(false);
			
			// The group's name and description come from mGroup, which after getGroupInfo is the
			// server's Group. The photos and the isGroup test still use mUser.
			mTxtTitle.setText(mGroup.getGroupName());
			mEditGrpDescription.setText(mGroup.getGroupDesc());
		}
		else{
			mItemLayout_GrpLevel.setVisibility(View.GONE);
			mItemLayout_GrpNumber.setVisibility(View.GONE);
			mItemLayout_GrpType.setVisibility(View.GONE);
			mItemLayout_GrpMember.setVisibility(View.GONE);
			mItemLayout_GrpMeetup.setVisibility(View.GONE);
			mItemLayout_GrpFounder.setVisibility(View.GONE);
			mItemLayout_GrpNote.setVisibility(View.GONE);
			mItemLayout_FoundTime.setVisibility(View.GONE);
			mItemLayout_GrpDescription.setVisibility(View.GONE);
			
			mItemLayout_Location.setVisibility(View.VISIBLE);
			mItemLayout_Status.setVisibility(View.VISIBLE);
			mItemLayout_Birthday.setVisibility(View.VISIBLE);
			// The Parkezy row stays hidden for users as well as for groups.
			mItemLayout_Parkezy.setVisibility(View.GONE);
			mItemLayout_Company.setVisibility(View.VISIBLE);
			mItemLayout_Education.setVisibility(View.VISIBLE);
			mItemLayout_Followings.setVisibility(View.VISIBLE);
			mItemLayout_Followers.setVisibility(View.VISIBLE);
			mItemLayout_Mood.setVisibility(View.VISIBLE);
			
			// For users the same button becomes a follow action. Its text and listener are
			// replaced, so a redraw never stacks handlers.
			mBtnGrpManage.setText(getResources().getString(R.string.txt_detail_follow));
			mBtnGrpManage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					addFollowing(mUser.getUserId());
				}
			});
			
			mTxtTitle.setText(mUser.getUserName());
			// The location row is filled from getEthnicity and the status row from getInterests.
			mTxtLocation.setText(mUser.getEthnicity());
			mTxtStatus.setText(mUser.getInterests());
			mTxtBirthday.setText(mUser.getBirthday());
			mTxtCompany.setText(mUser.getCompany());
			mTxtEducation.setText(mUser.getEducation());
			mTxtMood.setText(mUser.getMood());
		}
		
		
	}
	
	/*
	 * GoTo Chat Main Activity
	 */
	public void gotoChatMainActivity() {
		Intent intent = new Intent(this, ChatMainActivity.class);
		// CLEAR_TOP brings back an existing ChatMainActivity in this task by clearing the
		// activities above it. The contact travels under "User", the same key initData reads.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtra("User", mUser);
		
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	/*
	 * GoTo Group Manage Activity
	 */
	public void gotoGroupManageActivity() {
		Intent intent = new Intent(this, GroupManageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// This casts mUser, the object from the intent, not mGroup. The management screen
		// therefore gets the group as first passed in, not the copy refreshed by getGroupInfo.
		Group grp = (Group)mUser;
		intent.putExtra("Group", grp);
		
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	

	public void gotoFullscreenImageActivity(String imgPath) {
		Intent intent = new Intent(this, FullscreenImageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passes a local file path, not a URL, under the key "FilePath".
		intent.putExtra("FilePath", imgPath);
		startActivity(intent);
	}
	/*
	 * FUNCTION -------------------------------------------------------------------------------------
	 */
	private void goBack(){
		this.finish();
	}
	/*
	 * Handling Function ----------------------------------------------------------------
	 */
	private void exitFromGroup(){	
		//Remove Current User From Group On Server
		removeBuddyFromGroup(mGroup.getGroupId(), AppSession.sharedSession().mUserId);
		
		//Remove Group
		GroupManager.sharedManager().removeGroup(GroupManager.sharedManager().getGroupWithId(mGroup.getGroupId()));
		// The server request above runs asynchronously. The group is removed from GroupManager and
		// the database right away without waiting for the reply, so its toast appears after this
		// screen is already finishing.
		DBManager.getInstance().removeGroup(mGroup);
		// Finishing here is what the isFinishing check in getGroupInfo tests for, so a late group
		// reply does not re-add the group that was just removed.
		this.finish();
	}
	
	private void removeBuddyFromGroup(final int groupID, final int userID) {
		// Sends channelid, buddyid and token as GET parameters; for example, group 7 and user 42
		// become channelid=7 and buddyid=42. The reply is classified by substring only:
		// "RESULT_OK" shows a success toast, "RESULT_FALIED" a failure toast, and any other text
		// shows nothing.
		NetManager netManager = new NetManager(this);
        String strURL = "https://chat.example/api/index.php/group/removeBuddyFromGroup";
        String token = AppSession.sharedSession().mToken;
        Map<String,String> params = new HashMap<String,String>();
        params.put("channelid", String.valueOf(groupID));
        params.put("buddyid", String.valueOf(userID));
        params.put("token", token);
        
        netManager.startGet(this, strURL, params, new INetCallBack() {
             public void onComplete(Object result, String errorMsg) {
            	  // A null result is treated as a connection failure. A result that is not a
            	  // String is ignored silently.
            	  if(result == null)
               	   showToastMsg(getResources().getString(R.string.err_connection));
            	  else if (result instanceof String)
            	  {
            		  try {
            			  if(((String) result).contains("RESULT_OK"))
            			  {
            				  
            				  showToastMsg("Contacts have been removed from your group...");
                          					  
            			  }
            			  else if(((String) result).contains("RESULT_FALIED"))
            			  {	   
            				  showToastMsg(getResources().getString(R.string.err_requestfailed));
            			  }
            		  } 
            		  catch (Exception e) 
            		  {	
            			  showToastMsg(getResources().getString(R.string.err_parse));
            			  e.printStackTrace();
                	  }
            	 }
             }
        });
		
	}
	private void getGroupInfo(final int groupID){
		// Fetches the group's id, owner, name and description. It then rebuilds a Group, stores it
		// locally and redraws.
		final NetManager net = new NetManager(this);
		String strURL = "https://chat.example/api/index.php/group/getGroupInfo";
		Map<String,String> params = new HashMap<String,String>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("groupID", String.valueOf(groupID));
        
        net.startGet(this, strURL, params, new INetCallBack() {
                public void onComplete(Object result, String errorMsg) {
             	   // Runs on every reply, whether it succeeded or failed.
             	   hideLoadingDialog();
             	   
             	   if(net != null)
             		   net.closeGet();
             	   
               	   if(result == null)
               	   {
               		   showToastMsg(getResources().getString(R.string.err_connection));
               	   }
               	   else if (result instanceof String)
               	   {
				   		   try {
				               if(((String) result).contains("RESULT_OK"))
				               {
				            	   String strResponse = (String)result;
				            	   
				            	   try {
				            		   JSONObject jsonResponse = new JSONObject(strResponse);
				            		   // org.json's getJSONObject throws instead of returning null
				            		   // when "content" is missing or is not an object. That case
				            		   // lands in the inner catch, which only logs it.
				            		   if(jsonResponse.getJSONObject("content") != null){
       					 		    		JSONObject obj = jsonResponse.getJSONObject("content");
       					 		    		
       					 		    		int grpId = obj.getInt("id");
       					 		    		int ownderId = obj.getInt("ownerUser");
       					 		    		String grpName = obj.getString("name");
       					 		    		obj.getInt("type");
       					 		    		String grpDesc = obj.getString("description");

       					 		    		// The fourth argument is null and the last two are
       					 		    		// empty strings, because the reply supplies only the
       					 		    		// id, name, description and owner.
       					 		    		Group group = new Group(grpId, grpName, grpDesc,  null,  ownderId,  "", "");
       					 		    		
       					 		    		// Not when the user has left the group meanwhile: the screen closes as it does.
       					 		    		if (!isFinishing()) {
       					 		    			DBManager.getInstance().addGroup(group);
       					 		    			GroupManager.sharedManager().addGroup(group);
       					 		    		}
       					 		    		
       					 		    		// mGroup is assigned even when the activity is
       					 		    		// finishing, so drawUserInfo below still has a Group
       					 		    		// to read.
       					 		    		mGroup = group;
       					 		    	}
       					 		    	
       					 		    	// Reached only for a RESULT_OK reply whose JSON parsed.
       					 		    	// Any parse error skips this redraw and leaves the
       					 		    	// intent's data on screen.
       					 		    	drawUserInfo();
									
								} catch (Exception e) {
									// JSON errors here are only logged, while the outer catch also
									// shows a parse toast.
									e.printStackTrace();
								}
				            	
				            }
				            else if(((String) result).contains("RESULT_FALIED"))
				            {	   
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
	
	private void getUserInfoFromServer(final int userId){
		// The request runs inside runOnUiThread. Since initUI calls this on the main thread, the
		// Runnable runs at once. The reply text is not parsed here; it goes to JSONParseForUser,
		// which parses it off the main thread and posts the result to mJSONHandler.
		final NetManager net = new NetManager(this);
		// params is final so the anonymous Runnable can capture it.
		final Map<String,String> params = new HashMap<String,String>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("userID", String.valueOf(userId));
        this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				net.startGet(ContactDetailActivity.this, "https://chat.example/api/index.php/user/getUserInfo", params, new INetCallBack() {
                 	   public void onComplete(Object result, String errorMsg) {
                 		   
                 		  if(net != null)
        						net.closeGet();
                 		   
	                 	   if(result == null)
	                   	   {
	                		   showToastMsg(getResources().getString(R.string.err_connection));
	                   	   }
	                   	   else if (result instanceof String)
	                   	   {
	                   		   try {
	                   			   if(((String) result).contains("RESULT_OK"))
	                   			   {
	                   				   String strResponse = (String)result;
	                   				   
	                   				   // The parser receives mJSONHandler, so the parsed user
	                   				   // comes back as a Message rather than through
	                   				   // onPostExecute.
	                   				   JSONParseForUser jsonParser = new JSONParseForUser(mJSONHandler);
	                   				   jsonParser.execute(strResponse);
	                   				   
	                   			   }
	                   			   else if(((String) result).contains("RESULT_FALIED"))
	                   			   {	   
	                   				   showToastMsg(getResources().getString(R.string.err_requestfailed));
	                   			   }
	                   		   } 
	                   		   catch (Exception e) 
	                   		   {	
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
	private void addFollowing(final int userID) {
		// Sends followingID and token. Like removeBuddyFromGroup, it reports the outcome only by
		// toast and changes no local state.
		NetManager netManager = new NetManager(this);
        String strURL = "https://chat.example/api/index.php/user/addFollowing";
        String token = AppSession.sharedSession().mToken;
        Map<String,String> params = new HashMap<String,String>();
        params.put("followingID", String.valueOf(userID));
        params.put("token", token);
        
        netManager.startGet(this, strURL, params, new INetCallBack() {
             public void onComplete(Object result, String errorMsg) {
            	  if(result == null)
            		  showToastMsg("Connection Problem");
            	  else if (result instanceof String)
            	  {
            		  try {
            			  if(((String) result).contains("RESULT_OK"))
            			  {
            				  
            				  showToastMsg("Followed...");
                          					  
            			  }
            			  else if(((String) result).contains("RESULT_FALIED"))
            			  {	   
            				  showToastMsg(getResources().getString(R.string.err_requestfailed));
            			  }
            		  } 
            		  catch (Exception e) 
            		  {	
            			  showToastMsg(getResources().getString(R.string.err_parse));
            			  e.printStackTrace();
                	  }
            	 }
             }
        });
		
	}
	
	/*
	 * Handler Utilities ----------------------------------------------------------------
	 */
	private Handler mJSONHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on arg1, not on what. kJSON_PARSING_FAILED falls to default and is
			// ignored, which leaves the intent's data on screen.
			switch(msg.arg1) {
				case GlobalConstants.kJSON_PARSING_SUCCEED :
					final User recievedUser = (User)msg.obj;
					// Copies the fields into the existing mUser instead of replacing it. The
					// received object itself, not mUser, is then stored in the database and in
					// UserManager.
					mUser.cloneUser(recievedUser);
					
					//Add To DB
					DBManager.getInstance().addContact(recievedUser);
					//Add Contact Update
					UserManager.sharedManager().updateContact(recievedUser);
					
					drawUserInfo();
				break;
				
				default:
				break;
			}
          }
	  };
	
	/**
	 * Parses a getUserInfo reply on a background thread into a User and sends it to the given
	 * Handler with arg1 set to kJSON_PARSING_SUCCEED. On a JSONException it sends
	 * kJSON_PARSING_FAILED instead. onPreExecute and onPostExecute only call their super versions.
	 */
	private class JSONParseForUser extends AsyncTask<String, String, User> {	
	   private  Handler mHandler;
	   public JSONParseForUser(Handler handler)
	   {
		   mHandler = handler;        
	   }
	   @Override
	    protected void onPreExecute() {
	        super.onPreExecute();        
	    }
	    @Override
	    protected User doInBackground(String... args) {
	    	String strResponse = args[0];
	    	User user = null;
	    	
	    	try {
	    		  JSONObject jsonResponse = new JSONObject(strResponse);
	    		  // A missing "content" throws instead of yielding null, so the code goes straight
	    		  // to the JSONException branch.
	    		  if(jsonResponse.getJSONObject("content") != null){
	    			  JSONObject jsonObj = jsonResponse.getJSONObject("content");
		    		  
		    		  user = new User();
		    		  
		    		  user.setUserId(jsonObj.getInt("id"));
		    		  user.setUserName(jsonObj.getString("username"));
		    		  
		    		  // getString returns a nested object as its JSON text, and it throws if the
		    		  // key is missing. An empty string means the user has no details, so only id
		    		  // and name are set and the other fields keep User's defaults.
		    		  String userInfoStr = jsonObj.getString("userInfo");
		    		  if(userInfoStr != null && !userInfoStr.equals("") && jsonObj.getJSONObject("userInfo") != null){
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
			    		  // country and ethnicity are both taken from the same "ethnicity" key.
			    		  user.country = userInfo.getString("ethnicity");
			    		  user.ethnicity = userInfo.getString("ethnicity");
			    		  String lat = userInfo.getString("lat");
			    		  // An empty coordinate becomes "0", so a lat of "" parses to 0.0 while
			    		  // "12.5" stays 12.5.
			    		  if(lat.equals(""))
			    			  lat = "0";
			    		  user.lat = Double.parseDouble(lat);
			    		  String lng = userInfo.getString("lng");
			    		  if(lng.equals(""))
			    			  lng = "0";
			    		  user.lng =  Double.parseDouble(lng);
			    		  // drawUserInfo later passes these two values straight to AQuery as image
			    		  // URLs.
			    		  user.photoUrl = userInfo.getString("avatarID");	    		  
			    		  user.bgPhotoUrl = userInfo.getString("bgPhotoID");
	    		  
		    		  }
		    		  
		    		  Message msg = new Message();
					  msg.arg1 = GlobalConstants.kJSON_PARSING_SUCCEED;
					  msg.obj = user;
					  // Sent only after "content" parsed without error. The message is delivered
					  // on the main thread through mJSONHandler.
					  mHandler.sendMessage(msg);
	    		  }
	    		  
	    		} catch (JSONException e) {
	    			e.printStackTrace();
		            // Any JSON error, even one after some fields were already set, drops the
		            // partial user and reports failure instead.
		            Message msg = new Message();
		    		msg.arg1 = GlobalConstants.kJSON_PARSING_FAILED;
		    		mHandler.sendMessage(msg);
	    		}
	    	
	    	// Returns null on failure. The value reaches onPostExecute, which only calls super.
	    	return user;
	    }
	    @Override
	    protected void onPostExecute(User user) {
	        super.onPostExecute(user);        
	    }
	}
	
}
