/*
 * Shows the user's conversations in one of two tabs, chats with users or groups, chosen by a
 * two-state toggle. setMode records the tab, swaps the top button's icon and hides that tab's
 * new-message banner. It then rebuilds the list from the shared UserManager and GroupManager lists
 * through refreshData and re-checks the unread counts. Typing in the search box rebuilds the list
 * on each change. Tapping a row clears its unread count and asks the hosting MainActivity to open
 * the chat.
 */
package com.brivivex.meotalk.Fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Adapter.BuddyListAdapter;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.MultiStateToggleButton;
import com.brivivex.meotalk.View.ToggleButton;

import java.util.List;

public class ChatListFragment extends Fragment implements View.OnClickListener {

	// Modes
	private static final int MODE_CHATS = 990;
	private static final int MODE_GROUPS = 991;
	/**
	 * -1 matches neither mode, so until setMode runs, refreshData leaves the list empty and the
	 * top button does nothing.
	 */
	private int mMode = -1;
	
	// Controls
	private RelativeLayout	mNFLayoutChat;
	private RelativeLayout	mNFLayoutGroup;
	private EditText		mEditSearch;
	private ImageButton 	mBtnEdit;
	private ListView 		mContactListView;
	private BuddyListAdapter mBuddyListAdapter;
	private MultiStateToggleButton 	mTgBtnTabs;
	
	// ActivityParent
	private MainActivity mParentActivity;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The fragment must be hosted by MainActivity or this cast throws. It is set before initUI
		// because the adapter is built with it.
		mParentActivity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_chatlist, container,false);
        initUI(view);
        return view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the toggle's current tab each time the fragment returns, so the list and
		// banners reflect counts changed elsewhere.
		int value = mTgBtnTabs.getValue();
		if (value == 0) setMode(MODE_CHATS);
		else if (value == 1) setMode(MODE_GROUPS);
		checkNewMessage();
	}


	private void initUI(View view){
		// RightButton
		mBtnEdit = (ImageButton) view.findViewById(R.id.FragChat_Btn_Edit);
		mBtnEdit.setOnClickListener(this);
		
		// Search
		mEditSearch = (EditText) view.findViewById(R.id.FragChat_Edit_Search);
		
		// Notification
		mNFLayoutChat = (RelativeLayout) view.findViewById(R.id.FragChat_Layout_NFChat);
		mNFLayoutGroup = (RelativeLayout) view.findViewById(R.id.FragChat_Layout_NFGroup);
		
		// Tab Friends/Groups Button
		mTgBtnTabs  = (MultiStateToggleButton) view.findViewById(R.id.FragChat_MultiStateBtn_Tabs);
		mTgBtnTabs.setElements(R.array.chat_mode,0);
		mTgBtnTabs.enableMultipleChoice(false);
		// Index 0 of the toggle maps to the chats tab and index 1 to groups; any other value is
		// ignored.
		mTgBtnTabs.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {

			@Override
			public void onValueChanged(int value) {
				if (value == 0) 		setMode(MODE_CHATS);
				else if (value == 1)	setMode(MODE_GROUPS);

			}
		});
		
		// Main List View
		mContactListView = (ListView) view.findViewById(R.id.ChatMain_ListView);
		mBuddyListAdapter = new BuddyListAdapter(mParentActivity, R.layout.list_item_buddy);
		mContactListView.setAdapter(mBuddyListAdapter);
		mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				User person = mBuddyListAdapter.getItem(position);
				// Clearing the count before leaving means the next checkNewMessage no longer
				// treats this contact as unread.
				person.newMsgCount = 0;
				
				mParentActivity.gotoChatMainActivity(person);
			}
		});
		
		// Edit Searching		
		mEditSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Rebuilds on every keystroke; refreshData reads the box's text itself, so the
				// callback's arguments are not needed.
				refreshData();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				
			}
		});
		
	}

	
	// Selected View
	private void setSelected(View v){
		v.setBackgroundColor(getResources().getColor(R.color.white));
	}
	private void setDeselected(View v){
		v.setBackgroundColor(getResources().getColor(R.color.clear));
	}
	
	
	// Show Chat Notification
	public void showChatNotification(){
		// The banner is raised only while another tab is showing; setMode hides it again when its
		// own tab is selected.
		if (mMode != MODE_CHATS){
			mNFLayoutChat.setVisibility(View.VISIBLE);
		}
	}

	// Show Group Notification
	public void showGroupNotification(){
		if (mMode != MODE_GROUPS){
			mNFLayoutGroup.setVisibility(View.VISIBLE);
		}
	}

	// checkNewMessage
	public void checkNewMessage(){
		
		// Contact List
		UserManager cManager = UserManager.sharedManager();
		// This method only turns banners on; they are turned off only by setMode. Each loop stops
		// at the first item with unread messages, since one is enough to raise the banner.
		List<User> buddies = cManager.mMyUsers;
		
		for(User buddy : buddies){
			if (buddy.newMsgCount > 0){
				showChatNotification();
				break;
			}
		}
		
		// Group List
		GroupManager gManager = GroupManager.sharedManager();
		List<Group> groups = gManager.mMyGroups;
		for(Group grp : groups){
			if (grp.newMsgCount > 0){
				showGroupNotification();
				break;
			}
		}
	}


	// Refresh Data
	public void refreshData(){
		
		// The adapter is null until onCreateView has run, so calls made before the view exists do
		// nothing.
		if (mBuddyListAdapter != null){
			// The list is cleared and rebuilt from scratch each time, so the rows match the
			// current manager list, tab and search text.
			mBuddyListAdapter.clearAdapter();
			String strSearch = mEditSearch.getText().toString();
			if (mMode == MODE_CHATS){
				
				UserManager cManager = UserManager.sharedManager();
				List<User> buddies = cManager.mMyUsers;
				
				for(User buddy : buddies){
					// A row is skipped if the search text is non-empty and not found
					// case-insensitively in the name, so searching "an" keeps "Dana" and drops
					// "Bob"; a null name is never filtered out by the search. The signed-in user
					// is left out, as are users with no last message or no last time, so only
					// started conversations appear.
					if (!strSearch.equals("") && buddy.getUserName() != null && !buddy.getUserName().toLowerCase().contains(strSearch.toLowerCase())) continue;
					else if (buddy.getUserId() == AppSession.sharedSession().mMe.getUserId()) continue;	// EXCEPT ME
					else if (buddy.lastMsg == null || buddy.lastTime == null ) continue;
					
					mBuddyListAdapter.add(buddy);
				}
			}else if (mMode == MODE_GROUPS){
				
				GroupManager gManager = GroupManager.sharedManager();
				List<Group> groups = gManager.mMyGroups;
				
				for(Group grp : groups){
					// Groups use the same case-insensitive name filter and the same last-message
					// requirement, but there is no own-user check.
					if (!strSearch.equals("") && grp.getGroupName() != null && !grp.getGroupName().toLowerCase().contains(strSearch.toLowerCase())) continue;
					else if (grp.lastMsg == null || grp.lastTime == null ) continue;
					
					mBuddyListAdapter.add(grp);
				}
			}
			mBuddyListAdapter.notifyDataSetChanged();
			
		}
	}
	public void notifyDataChanged(){
		if (mBuddyListAdapter != null)	mBuddyListAdapter.notifyDataSetChanged();
	}

	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setMode(int mode){
		if (mode == MODE_CHATS){
			// View.setBackground exists only from API 16 (Jelly Bean), so older devices use
			// setBackgroundDrawable; @TargetApi keeps lint from flagging the newer call.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    mBtnEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_top_adduser));
			} else {
				mBtnEdit.setBackground(getResources().getDrawable(R.drawable.btn_top_adduser));
			}
			mNFLayoutChat.setVisibility(View.GONE);
			
		}else if (mode == MODE_GROUPS){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    mBtnEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_top_creategroup));
			} else {
				mBtnEdit.setBackground(getResources().getDrawable(R.drawable.btn_top_creategroup));
			}
			mNFLayoutGroup.setVisibility(View.GONE);
		}
		// The mode must be stored before refreshData, which picks the source list by it, and
		// before checkNewMessage, which skips the banner for the current mode.
		mMode = mode;
		refreshData();
		checkNewMessage();
	}



	@Override
	public void onClick(View view) {
		if (view == mBtnEdit){
			// In the chats tab the top button adds a friend, and in the groups tab it creates a
			// group.
			if (mMode == MODE_CHATS) mParentActivity.gotoAddFriendActivity();
			else if (mMode == MODE_GROUPS) mParentActivity.gotoCreateGroupActivity();
		}
	}
	
}
