/*
 * Shows the signed-in user's profile from the shared AppSession and lets the user edit it in
 * place. The views start read-only. The edit button enables the fields; confirm copies every field
 * and any newly chosen pictures back into the session's mMe and then asks the session to update,
 * while cancel redraws from the unchanged session. While editing, tapping the avatar or background
 * opens a gallery/camera choice, and the mIsBG flag and camera output path are kept in fields so
 * that onActivityResult can route the returned image through setAvatar, which scales a copy and
 * previews it. Outside edit mode those taps open the stored picture full screen, and logout asks
 * for confirmation first.
 */
package com.brivivex.meotalk.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Activity.ChangePasswordActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;
import com.brivivex.meotalk.View.YesNoDialog;

import java.io.File;
import java.util.concurrent.Callable;

public class MeFragment extends Fragment implements View.OnClickListener {
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture; they
	 * only need to differ from each other.
	 */
	private static final int SELECT_FILE = 887;
	private static final int REQUEST_CAMERA = 888;

	private MainActivity mParentActivity;

	private Button mBtnLogout;
	private ImageButton mBtnEdit;
	private ImageButton mBtnConfirm;
	private ImageButton mBtnCancel;

	private LinearLayout mEditLayout;
	private LinearLayout mBGLayout;

	private CheckBox mChkboxSendAds;

	private CircularImageView mImgView;
	private ImageView mImgBG;
	private TextView mTxtClickbg;
	private TextView mTxtName;
	private EditText mEditStatus;
	private EditText mEditParkezy;
	private TextView mTxtGameCenter;

	private EditText mEditEmail;

	private EditText mEditPassword;

	private EditText mEditBirthday;

	private EditText mEditCompany;

	private EditText mEditLocation;

	private EditText mEditMood;

	private EditText mEditEducation;

	private AQuery mAQ;

	/**
	 * True between edit and confirm/cancel; decides whether picture taps open the picker or the
	 * full-screen viewer.
	 */
	private boolean mIsEditing = false;

	/**
	 * Set by the picker callback just before the gallery or camera is launched, and read later by
	 * setAvatar so the returned image goes to the background instead of the avatar.
	 */
	private boolean mIsBG = false;

	/**
	 * Path of the scaled avatar copy chosen during this edit; null means unchanged, and
	 * onConfirmClicked only stores non-null paths in the session.
	 */
	private String mTakenPhotoPath;

	private String mTakenBGPath;

	/**
	 * Where onCamera asks the camera app to save its capture; onActivityResult reads the file back
	 * from this path.
	 */
	private String mCameraPath;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The cast means this fragment only works when hosted by MainActivity.
		mParentActivity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_me, container, false);

		initUI(view);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks fall through untouched, so the previous preview and taken
		// paths stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				// The capture has a path of its own, so a background capture does not replace the
				// avatar picked before it. Deleting f then removes only the raw capture and keeps
				// the scaled copy.
				File f = new File(mCameraPath);
				try {
					setAvatar(f.getAbsolutePath());
					f.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == SELECT_FILE) {
				// The gallery returns a content URI rather than a file path, so it is resolved to
				// a file before scaling.
				Uri selectedImageUri = data.getData();
				String tempPath = getPath(selectedImageUri, mParentActivity);
				setAvatar(tempPath);
			}
		}
	}

	private void initUI(View view) {
		mBtnEdit = (ImageButton) view.findViewById(R.id.FragMe_Btn_Edit);
		mBtnConfirm = (ImageButton) view.findViewById(R.id.FragMe_Btn_Confirm);
		mBtnCancel = (ImageButton) view.findViewById(R.id.FragMe_Btn_Cancel);
		mBtnLogout = (Button) view.findViewById(R.id.Me_Btn_Logout);
		mBtnLogout.setOnClickListener(this);
		mBtnEdit.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mEditLayout = (LinearLayout) view.findViewById(R.id.FragMe_Layout_Edit);
		mBGLayout = (LinearLayout) view.findViewById(R.id.Me_Layout_BGPhoto);
		mImgView = (CircularImageView) view.findViewById(R.id.Me_Img_Profile);
		mImgBG = (ImageView) view.findViewById(R.id.Me_Img_BG);
		mTxtClickbg = (TextView) view.findViewById(R.id.Me_txt_clickbg);
		mTxtName = (TextView) view.findViewById(R.id.Me_Txt_Name);
		mEditStatus = (EditText) view.findViewById(R.id.Me_Edit_Status);
		mEditParkezy = (EditText) view.findViewById(R.id.Me_Edit_Parkezy);
		mTxtGameCenter = (TextView) view.findViewById(R.id.Me_Txt_GameCenter);
		mEditEmail = (EditText) view.findViewById(R.id.Me_Edit_Email);
		mEditPassword = (EditText) view.findViewById(R.id.Me_Edit_Password);
		mEditPassword.setOnClickListener(this);
		mEditBirthday = (EditText) view.findViewById(R.id.Me_Edit_Birthday);
		mEditCompany = (EditText) view.findViewById(R.id.Me_Edit_Company);
		mEditEducation = (EditText) view.findViewById(R.id.Me_Edit_Education);
		mEditMood = (EditText) view.findViewById(R.id.Me_Edit_Mood);
		mEditLocation = (EditText) view.findViewById(R.id.Me_Edit_Location);
		// The name is never enabled, so it stays read-only, yet onConfirmClicked still reads it
		// back and stores it.
		mTxtName.setEnabled(false);
		mChkboxSendAds = (CheckBox) view.findViewById(R.id.Me_Chkbox_SendAds);

		mImgView.setImageDrawable(getResources().getDrawable(
				R.drawable.img_unknown_user));
		mImgView.setBorderColor(getResources().getColor(R.color.back_color1));
		mImgView.setBorderWidth(5);
		mImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While editing, a tap offers a new picture; otherwise it opens the current photo
				// URL full screen.
				if (mIsEditing) {
					showChoiceDialog(
							getResources().getString(
									R.string.set_avatar_dlg_title),
							new String[] {
									getResources().getString(
											R.string.choose_from_gallery),
									getResources().getString(
											R.string.take_from_camrea) },
							new Callable<Integer>() {

								@Override
								public Integer call() throws Exception {
									// Cleared here, inside the callback, so the image that comes
									// back later is applied to the avatar.
									mIsBG = false;
									switch (mSelectedIndex) {
									case 0:
										onGallery();
										break;
									case 1:
										onCamera();
										break;
									}
									return null;
								}
							});
				} else {
					mParentActivity.gotoFullscreenImageActivity(AppSession
							.sharedSession().mMe.getPhotoUrl());
				}
			}
		});
		mBGLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsEditing) {
					showChoiceDialog(
							getResources().getString(
									R.string.set_bg_dlg_title),
							new String[] {
									getResources().getString(
											R.string.choose_from_gallery),
									getResources().getString(
											R.string.take_from_camrea) },
							new Callable<Integer>() {

								@Override
								public Integer call() throws Exception {
									// Set here so setAvatar scales the returned image for the
									// background and records it in mTakenBGPath.
									mIsBG = true;
									switch (mSelectedIndex) {
									case 0:
										onGallery();
										break;
									case 1:
										onCamera();
										break;
									}
									return null;
								}
							});
				} else {
					mParentActivity.gotoFullscreenImageActivity(AppSession
							.sharedSession().mMe.getBgPhotoUrl());
				}
			}
		});

		// Created before drawMe, which loads both pictures through it.
		mAQ = new AQuery(mParentActivity);

		drawMe();
		// Starts in view mode, with the fields disabled and the confirm/cancel layout hidden.
		setEditable(false);
	}

	private void drawMe() {
		AppSession session = AppSession.sharedSession();

		// With no user in the session, the views keep their layout defaults.
		if (session.mMe != null) {
			mTxtName.setText(session.mMe.getUserName());
			mEditEmail.setText(session.mMe.getEmail());

			// An absent description, including the literal text "null", is shown as DISABLE, and
			// confirming will then save DISABLE as the description.
			if (session.mMe.description == null
					|| session.mMe.description.equals("")
					|| session.mMe.description.equals("null")) {
				mEditParkezy.setText("DISABLE");
			} else {
				mEditParkezy.setText(session.mMe.description);
			}
			mEditStatus.setText(session.mMe.interests);
			mEditMood.setText(session.mMe.mood);
			mEditCompany.setText(session.mMe.company);
			mEditEducation.setText(session.mMe.education);
			mEditBirthday.setText(session.mMe.birthday);
			mEditLocation.setText(session.mMe.ethnicity);

			// The placeholder is set first so the old picture is not left showing while the new
			// one loads.
			mImgBG.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_blank));
			String bgUrl = session.mMe.bgPhotoUrl;
			if (bgUrl != null && !bgUrl.equals("")) {
				if (bgUrl.contains("http://")) {
					mAQ.id(mImgBG).image(bgUrl, true, true, 0,
							R.drawable.icon_blank);
				} else {
					File file = new File(bgUrl);
					mAQ.id(mImgBG).image(file, 0);
				}
			}

			mImgView.setImageDrawable(getResources().getDrawable(
					R.drawable.img_unknown_user));
			String photoUrl = session.mMe.photoUrl;
			if (photoUrl != null && !photoUrl.equals("")) {
				if (photoUrl.contains("http://")) {
					mAQ.id(mImgView).image(photoUrl, true, true, 0,
							R.drawable.img_unknown_user);
				} else {
					File file = new File(photoUrl);
					// The avatar loads a local file only if it still exists; otherwise the
					// placeholder stays.
					if (file.exists()) {
						mAQ.id(mImgView).image(file, 0);
					}
				}
			}
		}
	}

	private int mSelectedIndex = -1;

	private void setSelected(View v) {
		v.setBackgroundColor(getResources().getColor(R.color.white));
	}

	private void setDeselected(View v) {
		v.setBackgroundColor(getResources().getColor(R.color.clear));
	}

	/**
	 * Makes a scaled copy of the picked or captured image under a new timestamped name, previews
	 * it and records its path for onConfirmClicked, with mIsBG choosing the target. The background
	 * copy is scaled with 800 and the avatar with 500. The source file is not touched here;
	 * onActivityResult deletes camera captures afterwards.
	 */
	private void setAvatar(String filePath) {
		String outputPath;
		File file;
		if (mIsBG) {
			outputPath = GlobalFunctions.getTemporaryFilePath(
					"MeoTalk/Sent/Photos",
					"My_BGPhoto_"
							+ String.valueOf(GlobalFunctions
									.getCurrentTimeMilliseconds()),
					".jpg");
			GlobalFunctions.scaleBitmapFile(filePath, outputPath,
					800);
			file = new File(outputPath);
			mAQ.id(mImgBG).image(file, 0);
			mTakenBGPath = outputPath;
		} else {
			outputPath = GlobalFunctions.getTemporaryFilePath(
					"MeoTalk/Sent/Photos",
					"My_Photo_"
							+ String.valueOf(GlobalFunctions
									.getCurrentTimeMilliseconds()),
					".jpg");
			GlobalFunctions.scaleBitmapFile(filePath, outputPath,
					500);
			mImgView.setImageDrawable(getResources().getDrawable(
					R.drawable.img_unknown_user));
			file = new File(outputPath);
			mAQ.id(mImgView).image(file, 0);
			mTakenPhotoPath = outputPath;
		}
	}

	/**
	 * Shows a list dialog and, when a row is tapped, stores its index in mSelectedIndex before
	 * running resultFunc, which reads that field instead of taking an argument. Exceptions from
	 * the callback are printed and the dialog still closes; Cancel only dismisses it and never
	 * runs the callback.
	 */
	private void showChoiceDialog(String title, String[] items,
			final Callable<Integer> resultFunc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mSelectedIndex = which;
				try {
					resultFunc.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void onGallery() {
		// The chooser lets the user pick any app that handles an image pick; the result comes back
		// under SELECT_FILE.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(
				Intent.createChooser(intent, "Select File"),
				SELECT_FILE);
	}

	private void onCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The name is the current time in milliseconds, so 12345 gives
		// .../MeoTalk/Sent/Photos/12345.jpg. It is kept in a field because with EXTRA_OUTPUT the
		// camera writes to this file and the result intent need not carry its location.
		mCameraPath = getTemporaryFilePath(
				"MeoTalk/Sent/Photos",
				String.valueOf(System.currentTimeMillis()),
				".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(mCameraPath)));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	// Resolves a content URI to its file path on disk, or, when its provider gives none (cloud,
	// documents), to the path of a copy of its content
	public String getPath(Uri uri, Activity activity) {
		return GlobalFunctions.getPath(uri, activity);
	}

	/**
	 * Builds <external storage>/<package name>/<subDir>/<fileName><ext>, creating the folders when
	 * missing; for example MeoTalk/Sent/Photos, 12345 and .jpg end in
	 * /MeoTalk/Sent/Photos/12345.jpg. Two calls with the same name give the same path.
	 */
	private String getTemporaryFilePath(String subDir, String fileName,
			String ext) {
		File extDir = Environment.getExternalStorageDirectory();
		File downloadDir = new File(extDir.getAbsolutePath() + "/"
				+ mParentActivity.getPackageName() + "/" + subDir);
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
		}

		String resultFileName = fileName + ext;
		return downloadDir.getAbsolutePath() + "/" + resultFileName;
	}

	/**
	 * Enables or disables all profile fields together and swaps the edit button for the
	 * confirm/cancel layout and the tap-to-change background hint. A disabled view receives no
	 * clicks, so the password field opens the change-password screen only while editing.
	 */
	private void setEditable(boolean enabled) {
		mEditStatus.setEnabled(enabled);
		mEditParkezy.setEnabled(enabled);
		mEditEmail.setEnabled(enabled);
		mEditPassword.setEnabled(enabled);
		mEditBirthday.setEnabled(enabled);
		mEditCompany.setEnabled(enabled);
		mEditEducation.setEnabled(enabled);
		mEditMood.setEnabled(enabled);
		mEditLocation.setEnabled(enabled);

		if (enabled) {
			mBtnEdit.setVisibility(View.GONE);
			mEditLayout.setVisibility(View.VISIBLE);
			mTxtClickbg.setVisibility(View.VISIBLE);
		} else {
			mBtnEdit.setVisibility(View.VISIBLE);
			mEditLayout.setVisibility(View.GONE);
			mTxtClickbg.setVisibility(View.GONE);
		}
	}

	public void onEditClicked(View v) {
		// Both steps are needed: setEditable changes the views, and mIsEditing changes what
		// picture taps do.
		setEditable(true);
		mIsEditing = true;
	}

	public void onConfirmClicked(View v) {
		// Every field is read before setEditable(false), and the values go into the session as
		// typed, with no checks.
		String username = mTxtName.getText().toString();
		String status = mEditStatus.getText().toString();

		String parkezy = mEditParkezy.getText().toString();

		String email = mEditEmail.getText().toString();

		String birth = mEditBirthday.getText().toString();

		String company = mEditCompany.getText().toString();

		String school = mEditEducation.getText().toString();

		String mood = mEditMood.getText().toString();

		String location = mEditLocation.getText().toString();

		setEditable(false);

		AppSession.sharedSession().mMe.setUserName(username);
		AppSession.sharedSession().mMe.setEmail(email);
		AppSession.sharedSession().mMe.description = parkezy;
		AppSession.sharedSession().mMe.interests = status;

		AppSession.sharedSession().mMe.birthday = birth;
		AppSession.sharedSession().mMe.company = company;
		AppSession.sharedSession().mMe.education = school;
		AppSession.sharedSession().mMe.mood = mood;
		AppSession.sharedSession().mMe.ethnicity = location;
		// A null path means no new picture was chosen, so the stored URL is kept.
		if (mTakenPhotoPath != null)
			AppSession.sharedSession().mMe.photoUrl = mTakenPhotoPath;
		if (mTakenBGPath != null)
			AppSession.sharedSession().mMe.bgPhotoUrl = mTakenBGPath;
		// Called only after mMe holds every new value, so the update sees the whole edit.
		AppSession.sharedSession().updateMyInfo();
		mIsEditing = false;
	}

	public void onCancelClicked(View v) {
		setEditable(false);
		mIsEditing = false;
		mTakenPhotoPath = null;
		mTakenBGPath = null;
		// Nothing was written to the session during editing, so redrawing from it discards the
		// typed changes and the photos picked.
		drawMe();
	}

	/**
	 * Asks for confirmation in a YesNoDialog; Yes logs out through MainActivity and then closes
	 * the dialog, while No only closes it.
	 */
	private void onLogOutClicked() {
		final YesNoDialog diag = new YesNoDialog(mParentActivity);
		// A fully transparent background, so only the dialog's own layout is visible.
		diag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		diag.show();

		TextView txtTitle = diag.txtTitle;
		Button yes = diag.btnYes;
		Button no = diag.btnNo;

		txtTitle.setText(getResources().getString(R.string.msg_logout_confirm));

		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParentActivity.logout();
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

	@Override
	public void onClick(View v) {
		// Buttons are told apart by identity because this fragment is the shared listener for all
		// four and the password field.
		if (v == mBtnLogout) {
			onLogOutClicked();
		} else if (v == mBtnEdit) {
			onEditClicked(mBtnEdit);
		} else if (v == mBtnConfirm) {
			onConfirmClicked(mBtnConfirm);
		} else if (v == mBtnCancel) {
			onCancelClicked(mBtnCancel);
		} else if (v == mEditPassword) {
			// The password is not changed in this form; tapping the field opens its own screen
			// instead.
			startActivity(new Intent(mParentActivity, ChangePasswordActivity.class));
		}
	}
}
