/*
 * Shows one moment passed in the launching intent: the poster's name, address and avatar, the
 * time, the text and an optional photo, with a comment list below and an input bar that has an
 * emoji panel. On creation it binds the views, installs the emoji fragment, fills the header from
 * the moment and then requests the comments. The network callbacks add to the shared comment
 * adapter. Sending a comment posts it and, on a success reply, appends a local copy. The add
 * button asks for confirmation and then sends a buddy invitation for the moment's owner.
 */
package com.brivivex.meotalk.Activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brivivex.meotalk.Adapter.CommentListAdapter;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Model.Comment;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.Moment;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;
import com.brivivex.meotalk.View.YesNoDialog;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the emoji grid and backspace listeners so that the embedded EmojiconsFragment can
 * edit mEditMsg, and a single click listener for the four header and input buttons.
 */
public class MomentsActivity extends BaseActivity implements View.OnClickListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	private ImageButton mBtnBack;
	private ImageButton mBtnAdd;
	private ImageButton mBtnEmoticon;
	private Button mBtnSend;

	private FrameLayout mEmoticonLayout;
	private EmojiconEditText mEditMsg;
	private TextView mTxtUsername;
	private TextView mTxtLocation;
	private TextView mTxtTime;
	private EmojiconTextView mTxtMessage;
	private ImageView mImgView1;
	private CircularImageView mCImgView;
	private ListView mCommentsList;

	private CommentListAdapter mCommentAdapter;

	/**
	 * Read once from the intent. The header and every request (fetch, post, invite) take their
	 * data or id from it, so it must be set before drawMoments and getComments run.
	 */
	private Moment mMoment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moment);
		initialize();
	}

	private void initialize() {

		Intent intent = getIntent();
		// Expects the intent to carry extras with a serializable "Moment". Without extras,
		// getExtras() returns null and this line throws.
		mMoment = (Moment) intent.getExtras().getSerializable("Moment");

		mEmoticonLayout = (FrameLayout) findViewById(R.id.Moments_Layout_Emoticon);
		mEditMsg = (EmojiconEditText) findViewById(R.id.Moment_SendMsg_Edit);
		mBtnBack = (ImageButton) findViewById(R.id.Moment_Btn_Back);
		mBtnAdd = (ImageButton) findViewById(R.id.Moment_Btn_Add);
		mBtnEmoticon = (ImageButton) findViewById(R.id.Moments_Btn_Emoticon);
		mBtnSend = (Button) findViewById(R.id.Moments_Btn_Send);
		mBtnBack.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
		mBtnEmoticon.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);

		mTxtUsername = (TextView) findViewById(R.id.Moment_Txt_Username);
		mTxtLocation = (TextView) findViewById(R.id.Moment_Txt_Location);
		mTxtTime = (TextView) findViewById(R.id.Moment_Txt_Time);
		mTxtMessage = (EmojiconTextView) findViewById(R.id.Moment_Txt_Message);
		mImgView1 = (ImageView) findViewById(R.id.Moment_Img_1);
		mCImgView = (CircularImageView) findViewById(R.id.Moment_CImgView);

		mCImgView.setBorderColor(getResources().getColor(R.color.back_color1));
		mCImgView.setBorderWidth(3);
		mCImgView.setImageDrawable(getResources().getDrawable(
				R.drawable.img_unknown_user));
		mCImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tapping your own avatar, or a moment with no owner, does nothing. Only another
				// user's avatar opens their contact detail.
				if (mMoment.owner != null && mMoment.owner.getUserId() != AppSession.sharedSession().mUserId) {
					gotoUserDetailActivityWithUser(mMoment.owner);
				}
			}
		});
		mImgView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				gotoFullscreenImageActivity(mMoment.getPhotoUrl());
			}
		});


		mCommentsList = (ListView) findViewById(R.id.Moment_CommentsListView);
		mCommentAdapter = new CommentListAdapter(this,
				R.layout.list_item_comment);
		mCommentsList.setAdapter(mCommentAdapter);
		mCommentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mCommentAdapter.getItem(position);
			}
		});
		// Returning false leaves the touch unconsumed, so the list still scrolls and takes clicks.
		// Touching it only closes the keyboard and the emoji panel.
		mCommentsList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideKeyboard(mEditMsg);
				hideEmoticonsView();
				return false;
			}
		});


		// Passing false asks the emoji library to draw its own emoji images instead of the system
		// font.
		setEmojiconFragment(false);

		// The header is drawn at once from intent data. Comments arrive later through the
		// asynchronous request.
		drawMoments();

		getComments();
	}

	private void setEmojiconFragment(boolean useSystemDefault) {
        // Puts a fresh emoji fragment into the emoticon FrameLayout. Its visibility is toggled by
        // showEmoticonsView and hideEmoticonsView.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.Moments_Layout_Emoticon, EmojiconsFragment.newInstance(useSystemDefault))
                .commit();
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Writes the chosen emoji into the message field.
        EmojiconsFragment.input(mEditMsg, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(mEditMsg);
    }

	@Override
	protected void onResume() {
		super.onResume();
		this.hideKeyboard(mEditMsg);
	}

	/**
	 * Closes the soft keyboard using the field's window token. It works whether or not the field
	 * has focus.
	 */
	private void hideKeyboard(EditText v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	public void gotoFullscreenImageActivity(String imgPath)  {
		Intent intent = new Intent(MomentsActivity.this,
				FullscreenImageActivity.class);
		// CLEAR_TOP means that if a FullscreenImageActivity is already in the task, the activities
		// above it are closed and that instance is reused.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("FilePath", imgPath);
        startActivity(intent);
	}	
	
	public void gotoUserDetailActivityWithUser(User user) {
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("User", user);
		startActivity(intent);
		// Slides the contact screen in from the right.
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	/**
	 * setBackground exists only from API 16. Older devices use the deprecated
	 * setBackgroundDrawable, and TargetApi keeps lint quiet about the newer call. While the panel
	 * shows, the button shows the close icon.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showEmoticonsView() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mBtnEmoticon.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_bot_close));
		} else {
			mBtnEmoticon.setBackground(getResources().getDrawable(
					R.drawable.btn_bot_close));
		}
		mEmoticonLayout.setVisibility(View.VISIBLE);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void hideEmoticonsView() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mBtnEmoticon.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_bot_emot));
		} else {
			mBtnEmoticon.setBackground(getResources().getDrawable(
					R.drawable.btn_bot_emot));
		}
		mEmoticonLayout.setVisibility(View.GONE);
	}

	private void drawMoments() {

		String tbUrl;

		User owner = mMoment.owner;

		if (owner != null) {
			if (owner.isGroup) {
				// The cast relies on isGroup being true only for Group instances. A group shows
				// its group name instead of a user name.
				Group group = (Group) owner;
				mTxtUsername.setText(group.getGroupName());
				mTxtLocation.setText(owner.getAddress());
			} else {
				mTxtUsername.setText(owner.getUserName());
				mTxtLocation.setText(owner.getAddress());
			}

			if (owner.photoUrl != null
					&& !owner.photoUrl.equals("")) {
				AQuery aq = new AQuery(this);

				// These AQuery limits are static, so they apply app-wide: up to 8 concurrent
				// downloads and 70 images in each memory cache. In image(), the two trues enable
				// memory and file caching, 0 means no downscaling, and the drawable is the
				// fallback.
				AjaxCallback.setNetworkLimit(8);

				BitmapAjaxCallback.setIconCacheLimit(70);
				BitmapAjaxCallback.setCacheLimit(70);

				tbUrl = owner.photoUrl;

				aq.id(mCImgView).image(tbUrl, true, true, 0,
						R.drawable.img_unknown_user);
			}

            // hide add button if owner is me
            if (owner.getUserId() == AppSession.sharedSession().mUserId) {
                mBtnAdd.setVisibility(View.GONE);
            }
		} else {
			// no one to add
			mBtnAdd.setVisibility(View.GONE);
		}

		// The server time string is reformatted for display by GlobalFunctions.
		mTxtTime.setText(GlobalFunctions.getTimeStringFromDateString(mMoment.time));
		mTxtMessage.setText(mMoment.message);

		if (mMoment.photoUrl != null
				&& !mMoment.photoUrl.equals("")) {

			AQuery aq = new AQuery(this);

			AjaxCallback.setNetworkLimit(8);

			BitmapAjaxCallback.setIconCacheLimit(70);
			BitmapAjaxCallback.setCacheLimit(70);

			tbUrl = mMoment.photoUrl;
			aq.id(mImgView1).image(tbUrl, true, true, 0,
					R.drawable.loading_bg);
		}
	}

	/**
	 * Fetches the first page only: from 0, count 10. At most ten comments are listed and no
	 * further page is requested here.
	 */
	private void getComments() {

		final NetManager net = new NetManager(MomentsActivity.this);
		String strURL = "https://server.example/app/api/index.php/comment/getComment";
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("momentID", String.valueOf(mMoment.getId()));
		params.put("from", String.valueOf(0));
		params.put("count", String.valueOf(10));

		net.startGet(this, strURL, params, new INetCallBack() {
			@Override
			public void onComplete(Object result, String errorMsg) {
				if (net != null) {
					net.closeGet();
				}
				// A null result means no response. Otherwise success is detected by the substring
				// RESULT_OK before any JSON parsing.
				if (result == null) {
					showToastMsg("Server is not responding... Please try again later");
				} else {
					if (result instanceof String) {
						try {
							if (((String) result).contains("RESULT_OK")) {

								String strResponse = (String) result;
								try {
									JSONObject jsonResponse = new JSONObject(strResponse);
									if (jsonResponse.getJSONObject("content") != null) {
										JSONObject obj = jsonResponse.getJSONObject("content");
										if (obj != null) {
											// Reads content.foundComments. Each entry carries its
											// numbers as strings, which are parsed with
											// Integer.parseInt. A non-numeric value throws into
											// the inner catch, which only prints the trace, so
											// later entries are skipped too.
											JSONArray array = obj.getJSONArray("foundComments");

											for (int i = 0; i < array.length(); i ++) {
												JSONObject commentObj = array.getJSONObject(i);

												Comment comment = new Comment();
												comment.time = commentObj.getString("updateDate");
												comment.id = Integer.parseInt(commentObj.getString("id"));
												comment.momentID = Integer.parseInt(commentObj.getString("momentID"));
												comment.comment = commentObj.getString("message");

												int posterID = Integer.parseInt(commentObj.getString("userID"));
												// A comment from the signed-in user uses the
												// session's own User. Any other poster is looked up
												// among the contacts by id.
												User poster = posterID == AppSession.sharedSession().mUserId ? AppSession.sharedSession().mMe
														: UserManager.sharedManager().getContactWithUserId(posterID);
												comment.poster = poster;

                                                // Keeps only comments for this moment. For example,
                                                // with moment id 12, an entry with momentID "12" is
                                                // added and one with "13" is dropped.
                                                if(mMoment.getId()== comment.momentID)
                                                    mCommentAdapter.add(comment);
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else if (((String) result).contains("RESULT_FALIED")) {
								// A RESULT_FALIED reply shows a failure toast. Any other
								// unrecognised reply shows nothing.
								showToastMsg("Request has been failed");
							}
						} catch (Exception e) {
							showToastMsg("Server data error");
							e.printStackTrace();
						}
					}
				}
				net.closeGet();
			}
		});
	}

	/**
	 * Posts a new comment for this moment. On a success reply it appends the comment locally
	 * rather than fetching the list again.
	 */
	private void addComments(final String message) {

		final NetManager net = new NetManager(MomentsActivity.this);
		String strURL = "https://server.example/app/api/index.php/comment/createComment";
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("momentID", String.valueOf(mMoment.getId()));
		params.put("message", message);

		net.startGet(this, strURL, params, new INetCallBack() {
			@Override
			public void onComplete(Object result, String errorMsg) {
				if (net != null) {
					net.closeGet();
				}
				if (result == null) {
					showToastMsg("Server is not responding... Please try again later");
				} else {
					if (result instanceof String) {
						try {
							if (((String) result).contains("RESULT_OK")) {

								String strResponse = (String) result;
								try {
									// The JSON is parsed only to check that it is valid. Nothing
									// is read from it.
									new JSONObject(strResponse);

                                    Comment comment = new Comment();
                                    // The local copy has id 0 and the device's current time, and
                                    // its momentID is left unset, because the server's id and
                                    // timestamp are not taken from the reply.
                                    comment.id = 0;
                                    comment.comment = message;

                                    User poster = AppSession.sharedSession().mMe;
                                    comment.poster = poster;
                                    comment.time = GlobalFunctions.getCurrentTimeToFlatString();

                                    mCommentAdapter.add(comment);

								} catch (Exception e) {
									e.printStackTrace();
								}

							} else if (((String) result).contains("RESULT_FALIED")) {
								showToastMsg("Request has been failed");
							}
						} catch (Exception e) {
							showToastMsg("Server data error");
							e.printStackTrace();
						}
					}
				}
				net.closeGet();
			}
		});
	}

	private void onBack() {
		// Just closes this screen and returns to the previous one.
		finish();
	}

	private void onAdd() {

        // The dialog is shown before its buttons get listeners, and then shown again. Yes invites
        // the moment's owner and closes the dialog; No only closes it.
        final YesNoDialog diag = new YesNoDialog(this);
        diag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        diag.show();

        TextView textView = diag.txtTitle;
        Button yes = diag.btnYes;
        Button no = diag.btnNo;

        textView.setText("Do you like to add this contact?");

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvitation(mMoment.getOwner());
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
	}

	private void onEmoticon() {
		// Opening the panel first hides the keyboard so the two don't overlap. A second tap closes
		// the panel.
		if (mEmoticonLayout.getVisibility() == View.GONE) {

			hideKeyboard(mEditMsg);
			showEmoticonsView();

		} else {

			hideEmoticonsView();
		}
	}

	private void onSend() {

		final String message = mEditMsg.getText().toString();

		// Empty input is ignored, but whitespace-only text is still sent. The field is cleared as
		// soon as the request starts, before the server replies.
		if (!message.equals("")) {

			addComments(message);
			mEditMsg.setText("");
			hideKeyboard(mEditMsg);
		}
	}

	/**
	 * Sends a buddy invitation to the given user. A success reply only has its JSON parsed and
	 * shows nothing; a RESULT_FALIED reply shows an alert; no reply shows a toast.
	 */
	public void sendInvitation(final User newBuddy) {

		final NetManager net = new NetManager(MomentsActivity.this);

		String strURL = "https://server.example/app/api/index.php/chat/inviteBuddy";

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AppSession.sharedSession().mToken);
		params.put("buddyid", String.valueOf(newBuddy.getUserId()));

		net.startGet(this, strURL, params, new INetCallBack() {
			@Override
			public void onComplete(Object result, String errorMsg) {

				if (net != null) {
					net.closeGet();
				}

				if (result == null) {

					Toast.makeText(MomentsActivity.this,
							"Connection Problem",
			                Toast.LENGTH_SHORT).show();
				} else {
					if (result instanceof String) {
						try {
							if (((String) result).contains("RESULT_OK")) {

								String strResponse = (String) result;
								try {
									new JSONObject(
											strResponse);
								} catch (Exception e) {

									e.printStackTrace();
								}

							} else if (((String) result).contains("RESULT_FALIED")) {

								showAlertMsg("MeoTalk",
										"Request has been failed");
							}
						} catch (Exception e) {

							Toast.makeText(MomentsActivity.this,
									"Cannot Parse",
					                Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the stored views. The avatar and photo have
		// their own listeners and never reach this method.
		if (v == mBtnBack) {
			onBack();
		} else if (v == mBtnAdd) {
			onAdd();
		} else if (v == mBtnEmoticon) {
			onEmoticon();
		} else if (v == mBtnSend) {
			onSend();
		}
	}
}
