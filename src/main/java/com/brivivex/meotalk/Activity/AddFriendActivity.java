/*
 * Screen for finding users and adding them as contacts. Each edit of the search field calls
 * searchUser, which reuses one NetManager and refills the list adapter with matches that are
 * neither the signed-in user nor existing contacts. Tapping a row opens its detail screen, unless
 * edit mode is on, in which case the tap toggles the row's selection. Confirm sends an invitation
 * for each selected user, stores that user locally through DBManager and UserManager, and then
 * closes the screen; Cancel and Back clear every selection first.
 */
package com.brivivex.meotalk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brivivex.meotalk.Adapter.AddContactListAdapter;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.MultiStateToggleButton;
import com.brivivex.meotalk.View.ToggleButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {
    private ListView mContactListView;
    private AddContactListAdapter mContactListAdapter;
    private MultiStateToggleButton mTgBtnTabs;

    private EditText mEditSearch;

    private ImageButton mBtnBack;
    private ImageButton mBtnCancel;
    private ImageButton mBtnConfirm;

    private ImageButton mBtnEdit;
    private LinearLayout mLayoutConfirm;

    /**
     * True while the confirm bar is shown; it decides whether a row tap toggles selection or opens
     * the detail screen.
     */
    private boolean mIsEditing = false;

    /**
     * Shared by successive searches, so each new keystroke closes the previous request on this
     * same instance.
     */
    private NetManager mGetObj;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addfriend);

        initialize();
    }

    private void initialize() {
        mContactListView = (ListView) findViewById(R.id.AddFriend_ListView);
        mEditSearch = (EditText) findViewById(R.id.AddFriend_Edit_Search);

        mBtnBack = (ImageButton) findViewById(R.id.AddFriend_Btn_Back);
        mBtnCancel = (ImageButton) findViewById(R.id.AddFriend_Btn_Cancel);
        mBtnConfirm = (ImageButton) findViewById(R.id.AddFriend_Btn_Confirm);
        mBtnEdit = (ImageButton) findViewById(R.id.AddFriend_Btn_Edit);
        mLayoutConfirm = (LinearLayout) findViewById(R.id.AddFriend_Layout_Confirm);
        mTgBtnTabs = (MultiStateToggleButton) findViewById(R.id.AddFriend_TabView);

        // Loads the tab labels from the explore_mode array with the first entry selected, and
        // allows only one choice at a time.
        mTgBtnTabs.setElements(R.array.explore_mode, 0);
        mTgBtnTabs.enableMultipleChoice(false);

        mTgBtnTabs.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int position) {
            }
        });

        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        mBtnEdit.setOnClickListener(this);

        mContactListAdapter = new AddContactListAdapter(this, R.layout.list_item_addcontact);

        mContactListView.setAdapter(mContactListAdapter);
        mContactListView.setOnItemClickListener(mContactListItemClickListener);

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, so typing "ab" sends one search for "a" and then one for
                // "ab"; clearing the field sends nothing because searchUser ignores empty text.
                searchUser(mEditSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void sendInvitation(User newBuddy) {
        // A fresh NetManager is made for each call, so onConfirm can send several invitations
        // without them sharing one request object.
        final NetManager net = new NetManager(this);

        final String strURL = "https://api.chatservice.example/app/api/index.php/chat/inviteBuddy";

        Map<String, String> params = new HashMap<>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("buddyid", String.valueOf(newBuddy.getUserId()));

        net.startGet(this, strURL, params, new INetCallBack() {
            @Override
            public void onComplete(Object result, String error_msg) {
                // Closes this call's own request before the result is handled.
                net.closeGet();

                if (result == null) {
                    Toast.makeText(AddFriendActivity.this,
                            getResources().getString(R.string.err_connection),
                            Toast.LENGTH_SHORT).show();
                } else if (result instanceof String) {
                    try {
                        // Success and failure are told apart by substring matches on the raw
                        // response; a string containing neither marker produces no feedback.
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;
                            try {
                                JSONObject jsonResponse = new JSONObject(strResponse);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (((String) result).contains("RESULT_FALIED")) {
                            showToastMsg(getResources().getString(R.string.err_requestfailed));
                        }
                    } catch (Exception e) {
                        Toast.makeText(AddFriendActivity.this,
                                getResources().getString(R.string.err_parse),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void searchUser(String username){
        // An empty query returns early, so the list keeps showing the previous results.
        if(username.equals(""))
            return;

        if (mGetObj == null)
            mGetObj = new NetManager(this);
        else {
            // Closes any earlier search on the shared instance before a new one starts on it.
            mGetObj.closeGet();
        }

        final String strURL = "https://api.chatservice.example/app/api/index.php/user/search";

        Map<String, String> params = new HashMap<>();
        params.put("token", AppSession.sharedSession().mToken);
        params.put("username", username);

        mGetObj.startGet(this, strURL, params, new INetCallBack() {
            @Override
            public void onComplete(Object result, String error_msg) {
                if (mGetObj != null)
                    mGetObj.closeGet();

                if (result == null) {
                    Toast.makeText(AddFriendActivity.this,
                            getResources().getString(R.string.err_connection),
                            Toast.LENGTH_SHORT).show();
                } else if (result instanceof String) {
                    try {
                        if (((String) result).contains("RESULT_OK")) {
                            String strResponse = (String) result;
                            JSONObject jsonResponse;

                            try {
                                jsonResponse = new JSONObject(strResponse);
                                if (jsonResponse.getJSONArray("content") != null) {
                                    JSONArray array = jsonResponse.getJSONArray("content");
                                    // The adapter is emptied only after a successful response with
                                    // a content array, so failed searches leave old results on
                                    // screen.
                                    mContactListAdapter.clearAdapter();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);

                                        // The id comes back as a string; a non-numeric value
                                        // throws, and the inner catch only logs it.
                                        int userid = Integer.parseInt(obj.getString("id"));

                                        // Skip the signed-in user
                                        if(userid == AppSession.sharedSession().mUserId)
                                            continue;

                                        String username = obj.getString("username");

                                        // Only the id and username are filled in, and the full
                                        // JSON object is kept alongside them through setJsonStr.
                                        User user = new User(userid, username, "", "", "", false);
                                        user.setJsonStr(obj.toString());


                                        UserManager cManager = UserManager.sharedManager();
                                        // Users already in UserManager's contact list are left
                                        // out, so the list offers only people who are not yet
                                        // contacts.
                                        if (!cManager.hasContact(user))
                                            mContactListAdapter.add(user);
                                    }

                                    // Called once after the loop, so the list redraws a single
                                    // time for the whole batch.
                                    mContactListAdapter.notifyDataSetChanged();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (((String) result).contains("RESULT_FALIED")) {
                            showToastMsg(getResources().getString(R.string.err_requestfailed));
                        }
                    } catch (Exception e) {
                        Toast.makeText(AddFriendActivity.this,
                                getResources().getString(R.string.err_parse),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showConfirm() {
        // Showing the confirm bar hides the edit button, so only one of the two is visible at a
        // time.
        mLayoutConfirm.setVisibility(View.VISIBLE);
        mBtnEdit.setVisibility(View.GONE);
        mIsEditing = true;
    }

    private void hideConfirm() {
        mLayoutConfirm.setVisibility(View.GONE);
        mBtnEdit.setVisibility(View.VISIBLE);
        mIsEditing = false;
    }

    private AdapterView.OnItemClickListener mContactListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            User user = mContactListAdapter.getItem(position);

            if (mIsEditing) {
                // In edit mode a tap flips the flag that onConfirm later reads, and the redraw
                // shows the new state.
                user.isSelected = !user.isSelected;
                mContactListAdapter.notifyDataSetChanged();
            } else {
                gotoContactDetailActivityWithBuddy(user);
            }

        }
    };

    private void goBack() {
        // Clears selection and edit mode before the screen closes.
        onCancel();

        finish();
    }

    public void gotoContactDetailActivityWithBuddy(User user) {
        Intent intent = new Intent(AddFriendActivity.this, ContactDetailActivity.class);
        // CLEAR_TOP means that if a ContactDetailActivity is already in the task, the activities
        // above it are removed instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("User", user);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }


    private void onEdit() {
        showConfirm();
    }

    private void onCancel() {
        hideConfirm();

        // Every row is deselected, so a later Confirm sends nothing that was picked before Cancel.
        for (int i = 0; i < mContactListAdapter.getCount(); i++) {
            mContactListAdapter.getItem(i).isSelected = false;
        }

        mContactListAdapter.notifyDataSetChanged();
    }

    private void onConfirm() {
        DBManager dbManager = DBManager.getInstance();
        UserManager cManager = UserManager.sharedManager();

        User newUser;
        for (int i = 0; i < mContactListAdapter.getCount(); i++) {
            newUser = mContactListAdapter.getItem(i);
            // Only rows toggled while in edit mode are handled; all others are skipped.
            if (newUser.isSelected) {
                sendInvitation(newUser);

                // Reset right away so the stored user does not keep the selected flag.
                newUser.isSelected = false;

                // Store the new contact locally
                dbManager.addContact(newUser);
                // Both the database and the in-memory manager are updated no matter how the
                // invitation request turns out; the in-memory entry is what later makes hasContact
                // drop this user from search results.
                cManager.addContact(newUser);
            }
        }

        // The screen closes straight after the loop, even when nothing was selected.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            goBack();
        } else if (v == mBtnCancel) {
            onCancel();
        } else if (v == mBtnConfirm) {
            onConfirm();
        } else if (v == mBtnEdit) {
            onEdit();
        }
    }
}
