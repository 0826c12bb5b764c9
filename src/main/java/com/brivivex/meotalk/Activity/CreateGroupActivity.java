/*
 * Lets the user pick contacts from a list, optionally widened by a server username search, then
 * creates a group on the server and attaches the picked users to it. onCreate builds the views and
 * fills the adapter from UserManager's contact list, and typing in the search box runs searchUser,
 * whose results are appended to that same adapter. Tapping a row flips the User's isSelected flag,
 * so the selection lives on the User objects rather than in the adapter. Confirm checks the name
 * and description and sends the createNew request; its callback invites users who are not yet
 * contacts, stores them, adds each selected user to the group and clears the flags. Cancel and
 * back clear the flags and close the screen.
 */
package com.brivivex.meotalk.Activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.brivivex.meotalk.Adapter.AddContactListAdapter;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CreateGroupActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBtnBack, mBtnCancel, mBtnConfirm;
    private EditText mSearchEdit, mNameEdit, mDescEdit;
    private ListView mContactListView;
    private NetManager mGetObj;
    
    /* Contact list */
    private AddContactListAdapter mContactListAdapter;
    /**
     * Toggles selection on the tapped row's User; notifyDataSetChanged redraws the list so the row
     * shows the new state.
     */
    private AdapterView.OnItemClickListener mContactListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			User user = mContactListAdapter.getItem(position);
			user.isSelected = !user.isSelected;
			
			mContactListAdapter.notifyDataSetChanged();
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creategroup);

        // initUI must run first because initData adds users to the adapter that initUI creates.
        initUI();
        initData();
    }
    
    /**
     * Copies each user from UserManager's contact list into the adapter, so the list starts with
     * the known contacts before any search.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initData() {
        /* Load contacts */
    	List<User> users = UserManager.sharedManager().mMyUsers;
    	for(User user : users) {
    		mContactListAdapter.add(user);
    	}
	}
    
    public void initUI() {
    	/* Get UI objects */
    	mContactListView = (ListView) findViewById(R.id.CreateGroup_ListView);
    	mSearchEdit = (EditText) findViewById(R.id.CreateGroup_Search_Edit);
    	mNameEdit = (EditText) findViewById(R.id.CreateGroup_Edit_GrpName);
    	mDescEdit = (EditText) findViewById(R.id.CreateGroup_Edit_GrpDesc);
    	mBtnCancel = (ImageButton) findViewById(R.id.CreateGroup_Btn_Cancel);
    	mBtnConfirm = (ImageButton) findViewById(R.id.CreateGroup_Btn_Confirm);
    	mBtnBack = (ImageButton) findViewById(R.id.CreateGroup_Btn_Back);
    	
    	/* Set button event-listener */
    	mBtnCancel.setOnClickListener(this);
    	mBtnConfirm.setOnClickListener(this);
    	mBtnBack.setOnClickListener(this);
    	
    	/* Contact list */
    	mContactListAdapter = new AddContactListAdapter(this, R.layout.list_item_contact);
    	mContactListView.setAdapter(mContactListAdapter);
    	mContactListView.setOnItemClickListener(mContactListItemClickListener);
    	
    	// Every text change runs searchUser with the whole current text. Empty text is ignored
    	// there, so clearing the box leaves earlier search results in the list.
    	mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchUser(mSearchEdit.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    }

    /**
     * Sends an inviteBuddy request carrying the session token and the buddy's id. It is called
     * from the createGroupWithName callback for selected users who are not yet contacts.
     */
    public void sendInvitation(User newBuddy)
    {
    	final NetManager net = new NetManager(this);
		String strURL = "https://api.chatservice.example/chatapp/api/index.php/chat/inviteBuddy";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("buddyid", String.valueOf(newBuddy.getUserId()));
		
		net.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object obj, String error) {
				// The connection is closed before the result is inspected; a null result means no
				// response and shows the connection-error toast.
				net.closeGet();
				if (obj == null)
					Toast.makeText(CreateGroupActivity.this, getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT).show();
				else if (obj instanceof String) 
				{
					try{
						
						if (((String)obj).contains("RESULT_OK")) {
							String strResponse = (String)obj;
							
							try {
								new JSONObject(strResponse);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						} else if (((String)obj).contains("RESULT_FALIED")) {
							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					} catch (Exception e){
						Toast.makeText(CreateGroupActivity.this, getResources().getString(R.string.err_parse), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
    }
    
	/**
	 * Each non-empty query reuses the single mGetObj NetManager and calls closeGet on an existing
	 * one before starting the next request. The loading dialog opened here is hidden at the start
	 * of the callback.
	 */
	private void searchUser(String username) {
        if (username.equals("")) 
        	return;
        
		showLoadingDialog();
        if (mGetObj == null) {
			mGetObj = new NetManager(this);
		} else {
			mGetObj.closeGet();
		}
        String strURL = "https://api.chatservice.example/chatapp/api/index.php/user/search";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("username", username);
		
		mGetObj.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object obj, String error) {
				hideLoadingDialog();
				if (mGetObj != null) {
					mGetObj.closeGet();
				}
				if (obj == null)
					Toast.makeText(CreateGroupActivity.this, getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT).show();
				else if (obj instanceof String) 
				{
					try{
						
						if (((String)obj).contains("RESULT_OK")) {
							String strResponse = (String)obj;
							
							try {
								JSONObject jsonResponse = new JSONObject(strResponse);
								
								if (jsonResponse.getJSONArray("content") != null) {
									JSONArray array = jsonResponse.getJSONArray("content");
				    				for (int i=0; i<array.length(); i++) {
				    					JSONObject userObj = array.getJSONObject(i);
				    					
				    					// Ids arrive as strings in the JSON. A
				    					// NumberFormatException, like any JSON error, reaches the
				    					// catch below, which only prints it.
				    					int userid = Integer.parseInt(userObj.getString("id"));
				    					boolean listed = false;
				    					// Linear scan of every adapter row, so a result that is
				    					// already listed, from the contacts or an earlier search,
				    					// is not added twice. Example: if the list holds ids 4 and
				    					// 9 and the search returns 9 and 12, only 12 is added.
				    					for (int j=0; j<mContactListAdapter.getCount(); j++)
				    						listed |= mContactListAdapter.getItem(j).getUserId() == userid;
										
				    					// Skip myself and the users listed already
				    					if (userid != AppSession.sharedSession().mUserId && !listed) {
											String username = userObj.getString("username");
											// Only the id and username are taken from the
											// response; the whole JSON object is kept through
											// setJsonStr.
											User user = new User(userid, username, "", "", "USA", false);
											user.setJsonStr(userObj.toString());
											
											mContactListAdapter.add(user);
											mContactListAdapter.notifyDataSetChanged();
										}
				    				}
				    			}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						} else if (((String)obj).contains("RESULT_FALIED")) {
							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					} catch (Exception e){
						Toast.makeText(CreateGroupActivity.this, getResources().getString(R.string.err_parse), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});		
	}

	/**
	 * Validates the form before any network call: both the name and the description must be
	 * non-empty, otherwise a toast is shown and nothing is sent.
	 */
	private void createGroup() {
        DBManager.getInstance();
        UserManager.sharedManager();
        
        //- Get Group Infomation
        String name = mNameEdit.getText().toString();
        String desc = mDescEdit.getText().toString();
        
        //-- Check Validation
        if (name.equals("") || (desc.equals("")))
        {
        	showToastMsg("Please input group details");
        	return;
        }

        createGroupWithName(name, desc);
    }
    
    /**
     * Sends the createNew request with the name, description and token, and builds the local Group
     * in the callback.
     */
    private void createGroupWithName(String name, String desc) {
    	showLoadingDialog();
    	
    	NetManager netManager = new NetManager(this);
    	String strURL = "https://api.chatservice.example/chatapp/api/index.php/group/createNew";
    	String token = AppSession.sharedSession().mToken;
    	// These are final copies so the anonymous callback can read them when the response
    	// arrives.
    	final String groupName = name;
    	final String groupDesc = desc;
    	
    	//-- request params
    	Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("description", desc);
        params.put("token", token);
        
        netManager.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object obj, String error) {
				hideLoadingDialog();
				
				if (obj == null)
				{
					showToastMsg(getResources().getString(R.string.err_connection));
				}
				else if (obj instanceof String) 
				{
					try{						
						if (((String)obj).contains("RESULT_OK")) 
						{
							String strResponse = (String)obj;
							
							try {
								JSONObject jsonResponse = new JSONObject(strResponse);
								
								//-. Create group object
								if (jsonResponse.getString("content") != null)
								{
									Group group = null;
									
									// The response's "content" holds the new group's id as a
									// string. It must parse as an int for the group to be built.
									String groupID = jsonResponse.getString("content");
									group = new Group();	
									group.setGroupId(Integer.parseInt(groupID));
									group.setGroupName(groupName);
									group.setGroupDesc(groupDesc);
									group.setOwnerId(AppSession.sharedSession().mUserId);
									group.users = new ArrayList<String>();
						        	
						        	//-. Add buddy to group
						    		for (int i=0; i<mContactListAdapter.getCount(); i++) 
						    		{
						    			User user = mContactListAdapter.getItem(i);
						    			if (user.isSelected)
						    			{
						    				if (user.getUserId() != AppSession.sharedSession().mUserId) // Don't add me
						    				{  
						    					if (!UserManager.sharedManager().hasContact(user))
						    					{
						    						sendInvitation(user);
						    						DBManager.getInstance().addContact(user);
						    						UserManager.sharedManager().addContact (user);
						    					}
						    					
						    	                group.users.add(String.valueOf(user.getUserId()));
						    	                
						            			addBuddyToGroup(Integer.parseInt(groupID), user.getUserId());
											}
						    			}
						    			
						    			// Reset for every row, selected or not, so the next group
						    			// starts with nothing picked.
						    			user.isSelected = false;
						    		}
						    		
						            /* Update database */
						            DBManager mgr = DBManager.getInstance();
						            // The group is saved to the database and to GroupManager only
						            // after the loop, so its users list is complete when stored.
						            mgr.addGroup(group);
						            
						            GroupManager.sharedManager().addGroup(group);
								}								
								
								// The screen closes as soon as the group is stored, even while the
								// addBuddyToGroup requests are still pending.
								finish();
							} catch (Exception e) {
								e.printStackTrace();
								// The rethrow sends JSON or number errors to the outer catch,
								// which shows the parse-error toast and skips the success toast
								// below.
								throw e;
							}
							
				        	showToastMsg("Group Created successfully");
						} 
						else if (((String)obj).contains("RESULT_FALIED"))
						{
							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					} catch (Exception e){
						showToastMsg(getResources().getString(R.string.err_parse));
						e.printStackTrace();
					}
				}
			}
		});
	}
    
    /**
     * Sends one addBuddyToGroup request for the given channel and buddy. It stays silent on
     * success and shows a toast only for no response, a RESULT_FALIED reply or an exception.
     */
    private void addBuddyToGroup(int groupID, int userID)
    {    	
    	NetManager netManager = new NetManager(this);
    	String strURL = "https://api.chatservice.example/chatapp/api/index.php/group/addBuddyToGroup";
    	String token = AppSession.sharedSession().mToken;    	
    	
    	//-- request params
    	Map<String, String> params = new HashMap<String, String>();
        params.put("channelid", String.valueOf(groupID));
        params.put("buddyid", String.valueOf(userID));
        params.put("token", token);
        
        netManager.startGet(this, strURL, params, new INetCallBack() {
			
			@Override
			public void onComplete(Object obj, String error) {
				if (obj == null)
				{
					showToastMsg(getResources().getString(R.string.err_connection));
				}
				else if (obj instanceof String) 
				{
					try{						
						if (((String)obj).contains("RESULT_OK")) 
						{
							// Nothing to do on success
						} 
						else if (((String)obj).contains("RESULT_FALIED"))
						{
							showToastMsg(getResources().getString(R.string.err_requestfailed));
						}
					} catch (Exception e){
						showToastMsg(getResources().getString(R.string.err_parse));
						e.printStackTrace();
					}
				}
			}
		});
    }
    
	/**
	 * Clears every row's selection before closing, so a discarded choice does not stay on the User
	 * objects.
	 */
	private void onCancel() {
		//-- Restore Selected
		for (int i=0; i<mContactListAdapter.getCount(); i++) 
		{
			User user = mContactListAdapter.getItem(i);
			user.isSelected = false;
		}
		
		mContactListAdapter.notifyDataSetChanged();
		
		finish();
	}
	
    /**
     * Cancel and back share onCancel; only confirm starts group creation.
     */
    @Override
    public void onClick(View v) {
        if (v == mBtnCancel) {
            onCancel();
        } else if (v == mBtnConfirm) {
            createGroup();
        } else if (v == mBtnBack) {
        	onCancel();
        }
    }
}
