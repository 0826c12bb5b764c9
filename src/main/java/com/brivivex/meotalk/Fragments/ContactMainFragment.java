/*
 * Lists the user's friends or groups, chosen by a two-state toggle, with a search box that filters
 * by name. Normally, tapping a row opens its detail screen through MainActivity. The delete button
 * enters an edit mode where taps toggle each row's isSelected flag. Confirm asks through a yes/no
 * dialog and then removes the selected items from the shared manager and the database, while
 * cancel clears all flags. Switching tabs always cancels edit mode first.
 */
package com.brivivex.meotalk.Fragments;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Adapter.ContactListAdapter;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.MultiStateToggleButton;
import com.brivivex.meotalk.View.ToggleButton;
import com.brivivex.meotalk.View.YesNoDialog;

import java.util.List;

public class ContactMainFragment extends Fragment implements View.OnClickListener{

	// Modes
	private static final int MODE_FRIENDS = 990;
	private static final int MODE_GROUPS = 991;
	/**
	 * -1 matches neither mode, so the list stays empty and the create button does nothing until
	 * setMode runs.
	 */
	private int mMode = -1;
	
	// Controls
	private LinearLayout	mLayoutEdit;
	private LinearLayout	mLayoutConfirm;
	private ImageButton 	mBtnCreate;
	private ImageButton 	mBtnDelete;
	private ImageButton 	mBtnConfirm;
	private ImageButton 	mBtnCancel;
	private EditText		mEditSearch;
	private ListView 		mContactListView;
	private ContactListAdapter mContactListAdapter;
	private MultiStateToggleButton mTgBtnTabs;
	
	// Status
	private boolean 		mIsEditing;
	
	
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
		View view = inflater.inflate(R.layout.fragment_contact, container,false);
        initUI(view);
        return view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the toggle's tab on every resume, which also cancels any edit in progress and
		// reloads the list from the managers.
		int value = mTgBtnTabs.getValue();
		if (value == 0) setMode(MODE_FRIENDS);
		else if (value == 1) setMode(MODE_GROUPS);
		
	}


	private void initUI(View view){
		
		// SetupTop
		mLayoutConfirm = (LinearLayout) view.findViewById(R.id.FragContact_Top_Confirm_Layout);
		mBtnCreate = (ImageButton) view.findViewById(R.id.FragContact_Btn_Create);
		mBtnConfirm = (ImageButton) view.findViewById(R.id.FragContact_Btn_Confirm);
		mBtnCancel = (ImageButton) view.findViewById(R.id.FragContact_Btn_Cancel);
		mBtnDelete = (ImageButton) view.findViewById(R.id.FragContact_Btn_Delete);
		mBtnConfirm.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
		mBtnCreate.setOnClickListener(this);
		
		mTgBtnTabs  = (MultiStateToggleButton) view.findViewById(R.id.FragContact_MultiStateBtn_Tabs);
		mTgBtnTabs.setElements(R.array.contacts_mode,0);
		mTgBtnTabs.enableMultipleChoice(false);
		// Index 0 is the friends tab and index 1 is groups; other values are ignored.
		mTgBtnTabs.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
			
			@Override
			public void onValueChanged(int value) {
				if (value == 0) setMode(MODE_FRIENDS);
				else if (value == 1) setMode(MODE_GROUPS);
					
			}
		});
		
		// Search
		mEditSearch = (EditText) view.findViewById(R.id.FragContact_Edit_Search);
		mEditSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Rebuilds on every keystroke; refreshData reads the box's text itself.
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
		
		
		mContactListView = (ListView) view.findViewById(R.id.ContactMain_ListView);
		mContactListAdapter = new ContactListAdapter(mParentActivity, R.layout.list_item_contact);
		mContactListView.setAdapter(mContactListAdapter);
		mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				
				if (mIsEditing){
					User person = mContactListAdapter.getItem(position);
					// Flips the flag on the row's own object and redraws so the row can show its
					// new state; nothing is deleted until confirm.
					person.isSelected = !person.isSelected;				
					mContactListAdapter.notifyDataSetChanged();				
				}else{
					User person = mContactListAdapter.getItem(position);
					// Clears the unread count before opening the detail screen.
					person.newMsgCount = 0;
					mParentActivity.gotoContactDetailActivityWithBuddy(person);
				}
				
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setMode(int mode){
		if (mode == MODE_FRIENDS){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    mBtnCreate.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_top_adduser));
			} else {
				mBtnCreate.setBackground(getResources().getDrawable(R.drawable.btn_top_adduser));
			}
		}else if (mode == MODE_GROUPS){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    mBtnCreate.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_top_creategroup));
			} else {
				mBtnCreate.setBackground(getResources().getDrawable(R.drawable.btn_top_creategroup));
			}
		}
		// onCancel runs while the old tab's rows are still in the adapter, so their selection
		// flags are cleared before refreshData swaps in the other tab's list.
		onCancel();
		// The mode is stored before refreshData, which chooses the source list by it.
		mMode = mode;
		refreshData();
	}

	
	// Selected View
	private void setSelected(View v){
		v.setBackgroundColor(getResources().getColor(R.color.white));
	}
	private void setDeselected(View v){
		v.setBackgroundColor(getResources().getColor(R.color.clear));
	}
	
	
	// Refresh Data
	public void refreshData(){
		
		if (mContactListAdapter != null){
			mContactListAdapter.clearAdapter();
			
			String strSearch = mEditSearch.getText().toString();
			if (mMode == MODE_FRIENDS){
				
				UserManager cManager = UserManager.sharedManager();
				List<User> buddies = cManager.mMyUsers;
				for(User buddy : buddies){
					// A row is kept unless the search text is non-empty and missing from the
					// lowercased name, so searching "jo" keeps "John". A null name always passes
					// the search. The signed-in user is skipped, but users with no messages are
					// still listed.
					if (!strSearch.equals("") && buddy.getUserName() != null && !buddy.getUserName().toLowerCase().contains(strSearch.toLowerCase())) continue;
					else if (buddy.getUserId() == AppSession.sharedSession().mMe.getUserId()) continue;	// EXCEPT ME
					mContactListAdapter.add(buddy);
				}
			}else if (mMode == MODE_GROUPS){
				
				GroupManager gManager = GroupManager.sharedManager();
				List<Group> groups = gManager.mMyGroups;
				
				for(Group grp : groups){
					// Groups are filtered by name only, with no other exclusion.
					if (!strSearch.equals("") && grp.getGroupName() != null && !grp.getGroupName().toLowerCase().contains(strSearch.toLowerCase())) continue;
					
					mContactListAdapter.add(grp);
				}
			}
			mContactListAdapter.notifyDataSetChanged();
			
		}
	}

	
	/**
	 * Deletes every selected item for the current mode, then leaves edit mode. Each deletion also
	 * rebuilds the list through refreshData, which moves the later rows up, so it goes from the end.
	 */
	private void deleteContact(){
		
		// Each index is read after earlier deletions have rebuilt the adapter. For rows A, B, C
		// with A and C selected, C is removed first and A is still at index 0 when the loop
		// reaches it.
		for(int i=mContactListAdapter.getCount()-1; i>=0; i--){
			
			User friend = mContactListAdapter.getItem(i); 
			if (friend.isSelected){
				
				
				if (mMode == MODE_FRIENDS){
					deleteFriend(friend);
				}else if (mMode == MODE_GROUPS){
					// In the groups tab, every row was added from the group list, so the cast is
					// expected to hold.
					Group group = (Group) friend;
					deleteGroup(group);
				}
				
				
			}
		}
		
		
		// Leaves edit mode the same way onCancel does, but without the loop that clears the flags.
		mBtnDelete.setVisibility(View.VISIBLE);
		mLayoutConfirm.setVisibility(View.GONE);
		mIsEditing = false;
	}
	
	
	// Meo Action
	private void deleteFriend(User friend){
		
		// Removes the contact from the in-memory list first, then from the database. The
		// refreshData that follows rebuilds the adapter from the updated manager list, which
		// deleteContact's backwards loop relies on.
		UserManager.sharedManager().removeContact(friend);
		DBManager.getInstance().removeContact(friend);
		refreshData();
		
	}
	// Group Action
	private void deleteGroup(Group group){

		// Same order as deleteFriend: in-memory list, then database, then a rebuild.
		GroupManager.sharedManager().removeGroup(group);
		DBManager.getInstance().removeGroup(group);
		refreshData();
	}
	
	
	// Notify
	public void notifyDataChanged(){
		if (mContactListAdapter != null) mContactListAdapter.notifyDataSetChanged();
	}

	
	
	private void onDelete(){
		// Swaps the delete button for the confirm/cancel bar and makes row taps select rows
		// instead of navigating.
		mBtnDelete.setVisibility(View.GONE);
		mLayoutConfirm.setVisibility(View.VISIBLE);
		mIsEditing = true;
	}

	private void onConfirm(){
		
		final YesNoDialog diag = new YesNoDialog(mParentActivity);
		// The transparent window background means only the dialog's own layout is drawn.
		diag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		diag.show();
		
		// The dialog's title and buttons are read from its public fields. Deletion runs only from
		// the yes button, and either button dismisses the dialog.
		TextView 	txtTitle	= diag.txtTitle;
    	Button 		btnYes 		= diag.btnYes;
    	Button 		btnNo 		= diag.btnNo;
    	
    	txtTitle.setText("Do you really remove these contacts?");
    	btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteContact();
				diag.dismiss();				
			}
		});
    	btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				diag.dismiss();
			}
		});
    	diag.show();
	}

	private void onCancel(){
		mBtnDelete.setVisibility(View.VISIBLE);
		mLayoutConfirm.setVisibility(View.GONE);
		mIsEditing = false;
		
		// Clears every row's flag so a later edit starts with nothing selected, then redraws.
		for(int i=0; i<mContactListAdapter.getCount(); i++){
			User user = mContactListAdapter.getItem(i);
			user.isSelected = false;
		}
		mContactListAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onClick(View view) {
		if (view == mBtnConfirm){
			onConfirm();
		}else if (view == mBtnCancel){
			onCancel();	
		}else if (view == mBtnCreate){
			// The create button adds a friend or makes a group, depending on the current tab.
			if (mMode == MODE_FRIENDS) mParentActivity.gotoAddFriendActivity();
			else if (mMode == MODE_GROUPS) mParentActivity.gotoCreateGroupActivity();
		}else if (view == mBtnDelete){
			onDelete();
		}
	}
	
}
