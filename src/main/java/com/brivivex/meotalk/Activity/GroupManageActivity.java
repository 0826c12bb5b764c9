/*
 * Lists the user's contacts from UserManager and lets them pick rows to add to, or remove from,
 * the group passed in the intent. The screen has two modes: in browse mode a tapped row opens that
 * contact's details, and in edit mode a tap toggles the row's User.isSelected flag. onAdd or
 * onDelete enters edit mode and sets which action Confirm will run, and hideConfirmLayout clears
 * all three mode flags. Pressing Enter in the search box asks the server for matching users and
 * appends the ones who are not contacts yet. Each add or remove then sends its own asynchronous
 * request.
 */
package com.brivivex.meotalk.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivex.meotalk.Adapter.AddContactListAdapter;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.YesNoDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupManageActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout mLayoutEdit;
	private LinearLayout mLayoutConfirm;
	private ImageButton mBtnBack;
	private ImageButton mBtnCancel;
	private ImageButton mBtnConfirm;
	private ImageButton mBtnAdd;
	private ImageButton mBtnDelete;
	private TextView mTxtGroupName;
	
	private AddContactListAdapter mContactListAdapter;
	private ListView mContactListView;
	private EditText mEditSearch;
	/**
	 * Held for the whole activity so each new search can call closeGet on the previous request
	 * before reusing the object.
	 */
	private NetManager mGetObj;
	private Group mGroup;
	/**
	 * mIsEditing controls what a row tap does, and mIsAdding or mIsDeleting picks the branch in
	 * onConfirm. Only one of the last two is ever set at a time.
	 */
	private boolean mIsEditing;
	private boolean mIsDeleting;
	private boolean mIsAdding;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupmanage);
		
		initialize();
	}
	
	private void initialize()
	{
		Intent i = getIntent();
		// The starting intent must carry a serializable Group under "Group". If the intent has no
		// extras, getExtras() returns null and this line throws.
		mGroup = (Group)i.getExtras().getSerializable("Group");
		mContactListView = (ListView)findViewById(R.id.InviteFriend_ListView);
		mEditSearch = (EditText)findViewById(R.id.InviteFriend_Edit_Search);
		mLayoutConfirm = (LinearLayout)findViewById(R.id.InviteFriend_Layout_Confirm);
		mLayoutEdit = (LinearLayout)findViewById(R.id.InviteFriend_Layout_Edit);
		mBtnBack = (ImageButton)findViewById(R.id.InviteFriend_Btn_Back);
		mBtnCancel = (ImageButton)findViewById(R.id.InviteFriend_Btn_Cancel);
		mBtnConfirm = (ImageButton)findViewById(R.id.InviteFriend_Btn_Confirm);
		mBtnAdd = (ImageButton)findViewById(R.id.InviteFriend_Btn_Add);
		mBtnDelete = (ImageButton)findViewById(R.id.InviteFriend_Btn_Delete);
		
		mBtnCancel.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
		
		mTxtGroupName = (TextView)findViewById(R.id.InviteFriend_Txt_GroupName);
		mTxtGroupName.setText("Group Name : "+mGroup.getGroupName());
		
		mContactListAdapter = new AddContactListAdapter(this, R.layout.list_item_addcontact);
		mContactListView.setAdapter(mContactListAdapter);
		mContactListView.setOnItemClickListener(mContactListItemClickListener);
		
		mEditSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking only ACTION_DOWN makes one Enter press run one search rather than two
                // (key down and key up). Returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                	searchUser(mEditSearch.getText().toString());
                    return true;
                }
                return false;
            }
        });
		
		// Starting with every flag false puts the screen in browse mode, so the first taps open
		// contact details.
		mIsAdding = false;
		mIsDeleting = false;
		mIsEditing = false;
		
		refreshData();
	}
	
	private void refreshData()
	{
		// Rebuilds the list from the shared contact list, which drops any search results shown
		// before. It also clears selection on those shared User objects.
		mContactListAdapter.clearAdapter();
		List<User> users = UserManager.sharedManager().mMyUsers;
		for(User user: users)
		{
			mContactListAdapter.add(user);
			user.isSelected = false;
		}
	}
	
	private AdapterView.OnItemClickListener mContactListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			
			// In edit mode a tap only flips the row's selection and redraws. Outside edit mode it
			// opens the detail screen.
			if(mIsEditing)
			{
				User user = mContactListAdapter.getItem(position);
				user.isSelected = !user.isSelected;
				mContactListAdapter.notifyDataSetChanged();
			}else
			{
				User user = mContactListAdapter.getItem(position);
				gotoContactDetailActivityWithBuddy(user);
			}
		}
    };
    
    public void gotoContactDetailActivityWithBuddy(User user)
    {
    	Intent intent = new Intent(GroupManageActivity.this, ContactDetailActivity.class);
		// CLEAR_TOP means that if a ContactDetailActivity is already on the back stack, the
		// activities above it are removed instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("User", user);
		startActivity(intent);
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
    
    /**
     * Uses a fresh NetManager for each call, so several invitations can be in flight during one
     * addContacts loop. The reply is checked by substring: no reply shows a toast, "RESULT_FALIED"
     * shows an alert, and any other text is ignored.
     */
    public void sendInvitation(User newBuddy)
    {
		final NetManager net = new NetManager(this);
		
		String strURL = "https://chat.example/api/index.php/chat/inviteBuddy";
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("token", AppSession.sharedSession().mToken);
		params.put("buddyid", String.valueOf(newBuddy.getUserId()));
		
		net.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object result, String errorMsg) {
				net.closeGet();
				if (result == null)
				{
					Toast.makeText(GroupManageActivity.this, "Connection Problem",Toast.LENGTH_SHORT).show();
				}
				else if (result instanceof String)
				{
					try
					{
						if(((String)result).contains("RESULT_OK"))
						{
							String strResponse = (String)result;
							JSONObject jsonResponse;
							try {
								jsonResponse = new JSONObject(strResponse);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if(((String)result).contains("RESULT_FALIED"))
						{
							showAlertMsg("MeoTalk", "Request has been failed");
						}
					}catch(Exception e)
					{
						Toast.makeText(GroupManageActivity.this, "Cannot Parse",Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
    }
    
    private void searchUser(String username)
    {
    	// An empty query sends nothing and shows no loading dialog.
    	if(!username.equals(""))
    	{
    		showLoadingDialog();
    		
    		if(mGetObj == null)
    			mGetObj = new NetManager(this);
    		else
    			this.mGetObj.closeGet();
    		
    		String strURL = "https://chat.example/api/index.php/user/search";
    		Map<String, String> params = new HashMap<String, String>();
    		
    		params.put("token", AppSession.sharedSession().mToken);
    		params.put("username", username);
    		
    		mGetObj.startGet(this, strURL, params, new INetCallBack() {
    			
    			@Override
    			public void onComplete(Object result, String errorMsg) {
    				// The dialog is hidden first, so it closes on every reply path, including a
    				// null result.
    				hideLoadingDialog();
    				if(mGetObj != null)
    					mGetObj.closeGet();
    				if (result == null)
    				{
    					Toast.makeText(GroupManageActivity.this, "Connection Problem",Toast.LENGTH_SHORT).show();
    				}
    				else if (result instanceof String)
    				{
    					try
    					{
    						if(((String)result).contains("RESULT_OK"))
    						{
    							String strResponse = (String)result;
    							JSONObject jsonResponse;
    							try {
    								jsonResponse = new JSONObject(strResponse);
    								// If "content" is missing or is not an array, getJSONArray
    								// throws. The inner catch then swallows it and the list stays
    								// as it was.
    								if(jsonResponse.getJSONArray("content")!= null)
    								{
    									JSONArray array = jsonResponse.getJSONArray("content");
    									for(int i = 0; i < array.length(); i++)
    									{
    										JSONObject obj = array.getJSONObject(i);
    										
    										// The id arrives as a string. A non-numeric value such
    										// as "abc" throws NumberFormatException and ends the
    										// loop, but rows added before that point stay in the
    										// adapter.
    										int userid = Integer.parseInt(obj.getString("id"));
    										String username = obj.getString("username");
    										
    										// Only id and username come from the response, and the
    										// other constructor fields are fixed values. The full
    										// JSON object is kept through setJsonStr.
    										User user = new User(userid, username, "", "", "USA", false);
    										user.setJsonStr(obj.toString());
    										
    										// Only list users that aren't contacts yet
    										UserManager cManager = UserManager.sharedManager();
    										if(!cManager.hasContact(user))
    										{
    											// Results are appended after the contacts already
    											// shown, because the adapter is not cleared before a
    											// search.
    											mContactListAdapter.add(user);
    										}
    									}
    									mContactListAdapter.notifyDataSetChanged();
    								}
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    						}else if(((String)result).contains("RESULT_FALIED"))
    						{
    							showAlertMsg("MeoTalk", "Request has been failed");
    						}
    					}catch(Exception e)
    					{
    						Toast.makeText(GroupManageActivity.this, "Cannot Parse",Toast.LENGTH_SHORT).show();
    						e.printStackTrace();
    					}
    				}
    			}
    		});
    		
    	}
    }
    
    /**
     * Asks the server to put one user into the group. A RESULT_OK reply is not shown to the user;
     * only a missing reply or a "RESULT_FALIED" reply is reported.
     */
    private void addBuddyToGroup(int groupID, int userID){
		NetManager netManager = new NetManager(this);
		String strURL = "https://chat.example/api/index.php/group/addBuddyToGroup";
	    String token = AppSession.sharedSession().mToken;

		Map<String, String> params = new HashMap<String, String>();
		params.put("channelid", String.valueOf(groupID));
		params.put("buddyid", String.valueOf(userID));
		params.put("token", token);

		netManager.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object result, String errorMsg) {
				if (result == null){
					showToastMsg("Connection Problem");
				}
				else if (result instanceof String){
					try{
						if(((String)result).contains("RESULT_OK")){
						} else if(((String)result).contains("RESULT_FALIED")){
							showAlertMsg("MeoTalk", "Request has been failed");
						}
					}catch(Exception e){
						showToastMsg("Parsing Error!");
						e.printStackTrace();
					}
				}
			}
		});
	}
    
    /**
     * Mirrors addBuddyToGroup with the remove endpoint, but here a RESULT_OK reply also shows a
     * toast. Each selected contact gets its own request and so its own toast.
     */
    private void removeBuddyFromGroup(int groupID, int userID){
		NetManager netManager = new NetManager(this);
		String strURL = "https://chat.example/api/index.php/group/removeBuddyFromGroup";
	    String token = AppSession.sharedSession().mToken;

		Map<String, String> params = new HashMap<String, String>();
		params.put("channelid", String.valueOf(groupID));
		params.put("buddyid", String.valueOf(userID));
		params.put("token", token);

		netManager.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object result, String errorMsg) {
				if (result == null){
					showToastMsg("Connection Problem");
				}
				else if (result instanceof String){
					try{
						if(((String)result).contains("RESULT_OK")){
							showToastMsg("Contacts have been removed from your group...");
						} else if(((String)result).contains("RESULT_FALIED")){
							showAlertMsg("MeoTalk", "Request has been failed");
						}
					}catch(Exception e){
						showToastMsg("Parsing Error!");
						e.printStackTrace();
					}
				}
			}
		});
	}
    
    /**
     * Clears mode and selection before finishing, so the shared User objects do not leave this
     * screen still marked selected.
     */
    private void goBack()
    {
    	onCancel();
    	finish();
    }
    
    /**
     * Only switches the toolbar and turns on edit mode. The caller sets which action, add or
     * delete, follows.
     */
    private void showConfirmLayout()
    {
    	mLayoutEdit.setVisibility(View.GONE);
    	mLayoutConfirm.setVisibility(View.VISIBLE);
    	mIsEditing = true;
    }
    
    /**
     * Resets all three flags, so the next Confirm does nothing until onAdd or onDelete is pressed
     * again.
     */
    private void hideConfirmLayout()
    {
    	mLayoutEdit.setVisibility(View.VISIBLE);
    	mLayoutConfirm.setVisibility(View.GONE);
    	mIsEditing = false;
    	mIsDeleting = false;
    	mIsAdding = false;
    }
    
    private void deleteContacts()
    {
		// Walks every adapter position and sends one remove request for each selected user.
		// refreshData runs right after the loop and does not wait for the server replies.
		for(int i = 0 ; i < mContactListAdapter.getCount(); i++)
		{
			User newUser = mContactListAdapter.getItem(i);
			if(newUser.isSelected)
			{
				newUser.isSelected = false;
				removeBuddyFromGroup(mGroup.getGroupId(), newUser.getUserId());
			}
		}
		
		hideConfirmLayout();
		refreshData();
    }
    
    private void addContacts()
    {
    	DBManager dbManager = DBManager.getInstance();
		UserManager cManager = UserManager.sharedManager();
		// For each selected user, four steps run in order: send an invitation, add the user to the
		// group on the server, store them in the local database, then add them to the in-memory
		// UserManager.
		for(int i = 0 ; i < mContactListAdapter.getCount(); i++)
		{
			User newUser = mContactListAdapter.getItem(i);
			if(newUser.isSelected)
			{
				newUser.isSelected = false;
				sendInvitation(newUser);
				addBuddyToGroup(mGroup.getGroupId(), newUser.getUserId());
				dbManager.addContact(newUser);
				cManager.addContact(newUser);
			}
		}
		
		hideConfirmLayout();
		refreshData();
    }
    
    private void onCancel()
    {
    	hideConfirmLayout();
		for(int i = 0 ; i < mContactListAdapter.getCount(); i++)
		{
			mContactListAdapter.getItem(i).isSelected = false;
		}
		
		mContactListAdapter.notifyDataSetChanged();
    }
    
    private void onConfirm()
    {
    	// Removal asks for confirmation first, while adding runs at once. With neither flag set,
    	// Confirm does nothing.
    	if(mIsDeleting)
    	{
    		final YesNoDialog diag = new YesNoDialog(this);
    		diag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    		diag.show();
    		TextView textView = diag.txtTitle;
    		Button yes = diag.btnYes;
    		Button no = diag.btnNo;
    		textView.setText("Do you really remove these contacts from Group?");
    		yes.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// deleteContacts itself leaves edit mode and reloads the list, so the dialog
    				// only needs dismissing here.
    				deleteContacts();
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
    	}else if(mIsAdding)
    	{
    		addContacts();
    	}
    }
    
    /**
     * Sets the add action after entering edit mode and clears delete, so the two actions never
     * both apply.
     */
    private void onAdd()
    {
    	showConfirmLayout();
    	mIsAdding = true;
    	mIsDeleting = false;
    }
    
    private void onDelete()
    {
    	showConfirmLayout();
    	mIsDeleting = true;
    	mIsAdding = false;
    }
    
	@Override
	public void onClick(View v) {
		// Buttons are matched by object identity against the references found in initialize.
		if(v == mBtnBack)
		{
			goBack();
		}else if(v == mBtnCancel)
		{
			onCancel();
		}else if(v == mBtnConfirm)
		{
			onConfirm();
		}else if(v == mBtnAdd)
		{
			onAdd();
		}else if(v == mBtnDelete)
		{
			onDelete();
		}
	}

}
