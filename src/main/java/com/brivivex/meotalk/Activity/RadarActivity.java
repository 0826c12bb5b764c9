/*
 * Shows users near the session's GPS position, fetched from the server. A search box filters them
 * locally. searchNearbyUser fills both mBuddies and the adapter, and refreshData rebuilds the
 * adapter from mBuddies on each text change. mIsEditing, switched by onAdd and onCancel, decides
 * whether a tap opens a user's details or toggles the user's selection. onConfirm invites each
 * selected user and stores them as contacts.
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
import android.widget.TextView;
import android.widget.Toast;

import com.brivivex.meotalk.Adapter.NearbyUserListAdapter;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadarActivity extends BaseActivity implements View.OnClickListener {

	private ListView mContactListView;
	private EditText mEditSearch;
	private TextView mTxtLat;
	private TextView mTxtLong;
	private LinearLayout mLayoutConfirm;

	private ImageButton mBtnCancel;
	private ImageButton mBtnConfirm;
	private ImageButton mBtnAdd;
	private ImageButton mBtnBack;

	private NearbyUserListAdapter mNearByListAdapter;
	/**
	 * One NetManager shared by the search requests; each starts by calling closeGet on it.
	 * Each invitation has a NetManager of its own.
	 */
	private NetManager mGetObj;
	/**
	 * True between onAdd and onCancel; while true, a list tap toggles selection instead of opening
	 * the detail screen.
	 */
	private boolean mIsEditing = false;
	/**
	 * Full result of the last search. refreshData rebuilds the adapter from this list, so the
	 * adapter shows a filtered view of it.
	 */
	List<User> mBuddies = new LinkedList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radar);
		initialize();
	}

	private void initialize() {

		mContactListView = (ListView) findViewById(R.id.Radar_ListView);
		mEditSearch = (EditText) findViewById(R.id.Radar_Edit_Search);
		mTxtLat = (TextView) findViewById(R.id.Radar_Txt_Lat);
		mTxtLong = (TextView) findViewById(R.id.Radar_Txt_Long);

		mBtnBack = (ImageButton) findViewById(R.id.Radar_Btn_Back);
		mBtnCancel = (ImageButton) findViewById(R.id.Radar_Btn_Cancel);
		mBtnConfirm = (ImageButton) findViewById(R.id.Radar_Btn_Confirm);
		mBtnAdd = (ImageButton) findViewById(R.id.Radar_Btn_Add);

		mBtnCancel.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
		mLayoutConfirm = (LinearLayout) findViewById(R.id.Radar_Layout_Confirm);
		mNearByListAdapter = new NearbyUserListAdapter(this,
				R.layout.list_item_nearbyuser);
		mContactListView.setAdapter(mNearByListAdapter);
		mContactListView.setOnItemClickListener(mContactListItemClickListener);

		mEditSearch.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke refilters locally from mBuddies; no new server request is made.
				refreshData();
			}

			public void afterTextChanged(Editable s) {
			}
		});

		double lat = AppSession.sharedSession().mGpsUtil.getLatitude();
		double lng = AppSession.sharedSession().mGpsUtil.getLongitude();

		mTxtLat.setText(getResources().getString(R.string.txt_latitude) + " "
				+ String.valueOf(lat));
		mTxtLong.setText(getResources().getString(R.string.txt_longitude) + " "
				+ String.valueOf(lng));

		// Both coordinates at 0 is taken as having no location. The warning is shown, but the
		// search still runs with 0, 0.
		if (lat == 0 && lng == 0)
			showToastMsg(getResources().getString(R.string.err_cannot_find_location));

		// Asks the server for 10 users, starting from 1.
		searchNearbyUser(lat, lng, 1, 10);
	}

	public void refreshData() {

		if (mNearByListAdapter != null) {

			mNearByListAdapter.clearAdapter();
			String strSearch = mEditSearch.getText().toString();
			// An empty query copies mBuddies unchanged. The search has already dropped the
			// session's own user id.
			if (strSearch.equals("")) {
				for (User buddy : mBuddies) {
					mNearByListAdapter.add(buddy);
				}
			} else {
				for (User buddy : mBuddies) {
					// Matching is a case-insensitive substring test; for example, the query "ann"
					// keeps "Joanna". A user with a null name passes the text test.
					if (buddy.getUserName() != null
							&& !buddy.getUserName().toLowerCase()
									.contains(strSearch.toLowerCase()))
						continue;

					if (buddy.getUserId() == AppSession.sharedSession().mMe
							.getUserId())
						continue;
					mNearByListAdapter.add(buddy);
				}
			}
			mNearByListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each call makes its own NetManager and closes it in its callback, so the several invitations
	 * from onConfirm don't share one.
	 */
	public void sendInvitation(User newBuddy) {
		final NetManager net = new NetManager(this);

		String strURL = "https://chat.example/api/index.php/chat/inviteBuddy";

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("buddyid", String.valueOf(newBuddy.getUserId()));

		net.startGet(this, strURL, params, new INetCallBack() {

			@Override
			public void onComplete(Object result, String errorMsg) {
				net.closeGet();

				if (result == null) {
					Toast.makeText(
							RadarActivity.this,
							RadarActivity.this.getResources().getString(
									R.string.err_connection),
							Toast.LENGTH_SHORT).show();
				} else {
					if (result instanceof String) {
						try {
							// A RESULT_OK reply shows nothing. RESULT_FALIED shows the
							// request-failed toast, and a null result shows the connection error
							// toast.
							if (((String) result).contains("RESULT_OK")) {

								String strResponse = (String) result;

								try {
									JSONObject jsonResponse = new JSONObject(
											strResponse);

								} catch (Exception e) {
									e.printStackTrace();
								}

							} else if (((String) result).contains("RESULT_FALIED")) {
								showToastMsg(RadarActivity.this
										.getResources().getString(
												R.string.err_requestfailed));
							}
						} catch (Exception e) {
							Toast.makeText(
									RadarActivity.this,
									RadarActivity.this.getResources()
											.getString(R.string.err_parse),
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	private void searchNearbyUser(double lat, double lng, int from, int count) {
		showLoadingDialog();

		// Reuses the shared NetManager, closing its earlier request before starting this one.
		if (mGetObj == null) {
			mGetObj = new NetManager(this);
		} else {
			mGetObj.closeGet();
		}

		Map<String, String> params = new HashMap<String, String>();

		params.put("token", AppSession.sharedSession().mToken);
		params.put("lat", String.valueOf(lat));
		params.put("lng", String.valueOf(lng));
		params.put("from", String.valueOf(from));
		params.put("count", String.valueOf(count));

		mGetObj.startGet(this, "https://chat.example/api/index.php/explore/searchNearby",
				params, new INetCallBack() {

			@Override
			public void onComplete(Object result, String errorMsg) {
				hideLoadingDialog();

				if (mGetObj != null)
					mGetObj.closeGet();

				if (result == null) {
					RadarActivity.this.showToastMsg(RadarActivity.this
								.getResources().getString(R.string.err_connection));
				} else {
					if (result == null) {
						Toast.makeText(
								RadarActivity.this,
								RadarActivity.this.getResources().getString(
										R.string.err_connection),
								Toast.LENGTH_SHORT).show();
					} else {
						if (result instanceof String) {
							try {
								if (((String) result).contains("RESULT_OK")) {

									String strResponse = (String) result;

									try {
										JSONObject jsonResponse = new JSONObject(
												strResponse);

										// getJSONObject throws rather than returning null when
										// content is missing, so that case ends in the inner
										// catch.
										if (jsonResponse.getJSONObject("content") != null) {
											JSONObject content = jsonResponse.getJSONObject("content");
											if (content == null)
												return;

											JSONArray array = content.getJSONArray("nearbyUsers");
											
											// mBuddies is cleared before filling but the adapter
											// is not, so users are appended to whatever the
											// adapter already shows.
											mBuddies.clear();
											for (int i = 0; i < array.length(); i++) {
												JSONObject obj = array.getJSONObject(i);

												int userid = Integer.parseInt(obj.getString("userID"));
												// The session's own user is left out of both lists.
												if (userid == AppSession.sharedSession().mUserId) continue;
												String username = obj.getString("fullName");
												User user = new User(userid, username,
														"", "", "", false);

												user.setJsonStr(obj.toString());
												user.setEmail(obj.getString("email"));
												user.setAddress(obj.getString("address1"));
												user.description = obj.getString("description");
												user.status = obj.getString("status");
												user.birthday = obj.getString("birthday");
												user.company = obj.getString("company");
												user.education = obj.getString("education");
												user.mood = obj.getString("moodMessage");
												user.country = obj.getString("ethnicity");
												
												// An empty distance becomes 0.00 so that parseDouble
												// doesn't throw. Any other non-numeric value throws
												// and stops the loop in the inner catch.
												String distance = obj.getString("distance_in_km");
												if (distance.equals("")) distance = "0.00";
												user.distanceInKm = Double.parseDouble(distance);
												
												// The photo fields keep the avatar and background
												// IDs exactly as the server sends them.
												user.photoUrl = obj.getString("avatarID");
												user.bgPhotoUrl = obj.getString("bgPhotoID");

												mNearByListAdapter.add(user);
												mBuddies.add(user);
											}

											mNearByListAdapter.notifyDataSetChanged();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								} else if (((String) result).contains("RESULT_FALIED")) {
									showToastMsg(RadarActivity.this.getResources()
												.getString(R.string.err_requestfailed));
								}
							} catch (Exception e) {
								Toast.makeText(
										RadarActivity.this,
										RadarActivity.this.getResources().getString(R.string.err_parse),
												Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
				}
				mGetObj.closeGet();
			}
		});
	}

	/**
	 * Resets selection and edit mode before leaving.
	 */
	private void goBack() {
		onCancel();
		finish();
	}

	public void gotoContactDetailActivityWithBuddy(User user) {
		Intent intent = new Intent(this, ContactDetailActivity.class);
		// CLEAR_TOP removes the activities above an existing ContactDetailActivity in the task and
		// brings it to the front with this user.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("User", user);

		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_right);
	}

	private void onConfirm() {
		DBManager dbManager = DBManager.getInstance();
		UserManager cManager = UserManager.sharedManager();

		// Walks the adapter rather than mBuddies, so only users visible under the current filter
		// are invited. Each selected user is unselected, invited, and added to both the database
		// and UserManager. The activity then closes without waiting for the replies.
		for (int i = 0; i < mNearByListAdapter.getCount(); i++) {
			User newUser = mNearByListAdapter.getItem(i);
			if (newUser.isSelected) {
				newUser.isSelected = false;
				sendInvitation(newUser);
				dbManager.addContact(newUser);
				cManager.addContact(newUser);
			}
		}

		finish();
	}

	private void onAdd() {
		mLayoutConfirm.setVisibility(View.VISIBLE);
		mBtnAdd.setVisibility(View.GONE);
		mIsEditing = true;
	}

	private void onCancel() {
		mLayoutConfirm.setVisibility(View.GONE);
		mBtnAdd.setVisibility(View.VISIBLE);

		// Clears the selection flag on every user in the adapter so that the next edit session
		// starts empty.
		for (int i = 0; i < mNearByListAdapter.getCount(); i++) {
			User user = mNearByListAdapter.getItem(i);
			user.isSelected = false;
		}
		mNearByListAdapter.notifyDataSetChanged();
		mIsEditing = false;
	}

	@Override
	public void onClick(View v) {

		if (v == mBtnBack) {
			goBack();
		} else if (v == mBtnCancel) {
			onCancel();
		} else if (v == mBtnAdd) {
			onAdd();
		} else if (v == mBtnConfirm) {
			onConfirm();
		}
	}

	private AdapterView.OnItemClickListener mContactListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			// Selection is stored on the User objects themselves, which mBuddies and the adapter
			// share, so a toggle survives refiltering.
			if (mIsEditing) {
				// editing mode
				User user = mNearByListAdapter.getItem(position);
				user.isSelected = !user.isSelected;
				mNearByListAdapter.notifyDataSetChanged();
			} else {
				// not editing mode. go to the user info activity
				User user = mNearByListAdapter.getItem(position);
				gotoContactDetailActivityWithBuddy(user);
			}
		}
	};
}
