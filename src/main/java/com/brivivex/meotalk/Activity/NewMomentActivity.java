/*
 * Lets the user write a moment with an optional photo and publish it. The photo comes from the
 * gallery or from the camera; setImage scales it into a new file and remembers that file in
 * mTakenPhotoPath. Confirm then takes one of two paths. With a photo, createMoment sends a
 * multipart upload whose reply reaches mUploadHandler. Without one, it sends a GET whose reply
 * reaches an inline callback. mCameraPath survives recreation through the instance state, and
 * mMoment is built before sending so the handler can fill in the id the server returns.
 */
package com.brivivex.meotalk.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Model.Moment;
import com.brivivex.meotalk.Model.MomentManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class NewMomentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult to tell a
	 * gallery pick from a camera capture.
	 */
	private final static int SELECT_FILE = 887;
	private final static int REQUEST_CAMERA = 888;

	private ImageButton mBtnBack;
	private ImageButton mBtnCancel, mBtnConfirm;
	private EditText mEditMsg;
	private LinearLayout mNewPhotoLayout;
	private ImageView mImgView;

	/**
	 * Index tapped in the choice dialog: 0 is the gallery and 1 is the camera. It stays -1 until
	 * the user picks an option.
	 */
	private int mSelectedIndex = -1;
	/**
	 * The scaled copy that createMoment uploads; null while no photo has been set.
	 */
	private String mTakenPhotoPath;
	/**
	 * The file the camera is asked to write; kept in the instance state, since the activity may be
	 * recreated while the camera app is in front.
	 */
	private String mCameraPath;
	private AQuery mAQ;
	private Moment mMoment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createmoment);
		initialize();
		// Restores the camera target path so that onActivityResult can still find the captured
		// file after the activity is recreated.
		if (savedInstanceState != null)
			mCameraPath = savedInstanceState.getString("mCameraPath");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mCameraPath", mCameraPath);
	}

	private void initialize() {

		mBtnBack = (ImageButton) findViewById(R.id.NewMoment_Btn_Back);
		mBtnCancel = (ImageButton) findViewById(R.id.NewMoment_Btn_Cancel);
		mBtnConfirm = (ImageButton) findViewById(R.id.NewMoment_Btn_Confirm);

		mBtnBack.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);

		mEditMsg = (EditText) findViewById(R.id.NewMoment_Edit_Message);
		mImgView = (ImageView) findViewById(R.id.NewMoment_ImgView);

		mNewPhotoLayout = (LinearLayout) findViewById(R.id.NewMoment_Layout_NewImage);
		mNewPhotoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Callable takes no argument, so it reads the choice from mSelectedIndex,
				// which showChoiceDialog sets just before calling it.
				showChoiceDialog("Set moment photo", new String[] {
						"Choose from Gallery", "Take from Camera" },
						new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								switch (mSelectedIndex) {
								case 0: {
									onGallery();
								}
									break;
								case 1: {
									onCamera();
								}
									break;
								// Any other index, including the initial -1, does nothing.
								default:
									break;
								}
								return null;
							}
						});
			}
		});

		mAQ = new AQuery(this);
		// The preview stays hidden until setImage shows it.
		mImgView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or capture leaves both the preview and mTakenPhotoPath as they were.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				// The camera wrote the full-size file to mCameraPath, so the delete below removes it
				// and not the scaled copy that setImage makes.
				File f = new File(mCameraPath);
				try {
					setImage(f.getAbsolutePath());
					f.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == SELECT_FILE) {
				// The picker returns a content Uri, which GlobalFunctions.getPath turns into a
				// file path. Unlike a camera shot, the picked file is not deleted.
				Uri selectedImageUri = data.getData();
				String tempPath = GlobalFunctions.getPath(selectedImageUri,
						NewMomentActivity.this);
				setImage(tempPath);
			}
		}
	}

	private void setImage(String filePath) {

		mImgView.setVisibility(View.VISIBLE);
		// Each call names a new output file after the current time in milliseconds, and
		// mTakenPhotoPath is overwritten with it.
		String outputPath = GlobalFunctions.getTemporaryFilePath(
				"MeoTalk/Sent/Photos",
				"temp_photo_"
						+ GlobalFunctions.getCurrentTimeMilliseconds(),
				".jpg");

		// Writes a scaled copy of the source to outputPath, passing 500 as the size argument.
		GlobalFunctions.scaleBitmapFile(filePath, outputPath, 500);
		File file = new File(outputPath);

		// The preview is loaded from the scaled file, not from the source.
		mAQ.id(mImgView).image(file, 0);

		mTakenPhotoPath = outputPath;
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnBack) {
			finish();
		} else if (v == mBtnCancel) {
			finish();
		} else if (v == mBtnConfirm) {
			String message = mEditMsg.getText().toString();

			// An empty message posts nothing, even when a photo is set. The type is sent as photo
			// whether or not a photo was chosen.
			if (!message.equals(""))
				createMoment(message, "photo");
		}

	}

	private void showChoiceDialog(String title, final String[] options,
			final Callable<Integer> resultFunc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);

		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The index is stored in the field before resultFunc runs, because the Callable
				// can only read it from there.
				mSelectedIndex = which;

				try {
					// If the callback throws, the exception is printed and the dialog is still
					// dismissed.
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

		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Choose your photo"),
				SELECT_FILE);

	}

	private void onCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The target file path is chosen before the camera starts and is saved in
		// onSaveInstanceState. The camera writes its full-size image there, and onActivityResult
		// deletes it after scaling.
		mCameraPath = GlobalFunctions.getTemporaryFilePath(
				"MeoTalk/Sent/Photos",
				String.valueOf(System.currentTimeMillis()),
				".jpg");

		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(mCameraPath)));

		startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * Receives the upload result: msg.arg1 holds the outcome, and on success msg.obj holds the
	 * response text.
	 */
	private Handler mUploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.arg1) {
			case GlobalConstants.kUPLOAD_FAILED: {
				showToastMsg("Your moment has been failed. Try again later");
			}
				break;
			case GlobalConstants.kUPLOAD_SUCCEED: {
				String result = msg.obj.toString();
				if (result instanceof String) {
					// Only a response containing RESULT_OK is parsed. Its content field is the new
					// moment id; for example, content "42" gives mMoment.id 42, and the moment is
					// then added to MomentManager.
					if (result.contains("RESULT_OK")) {

						try {
							JSONObject jsonObject = new JSONObject(result);
							mMoment.id = Integer.parseInt(jsonObject
									.getString("content"));

							showToastMsg("Your moment has been published.");
							MomentManager.sharedManager().addMoment(mMoment);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
			default:
				break;
			}
			// Every outcome, failure included, hides the loading dialog and closes the activity.
			hideLoadingDialog();
			finish();
		}
	};

	private void createMoment(String message, String type) {

		String strURL = "https://chat.example/api/index.php/moment/createMoment";
		// Sent as a personal moment, with isGroup false and an empty groupID.
		Map<String, String> params = new HashMap<String, String>();

		params.put("token", AppSession.sharedSession().mToken);
		params.put("message", message);
		params.put("isGroup", String.valueOf(false));
		params.put("groupID", "");
		params.put("type", type); // type

		// mMoment is built before sending so that the upload handler can set its id. Its photoUrl
		// holds the local path of the scaled file.
		mMoment = new Moment();
		mMoment.owner = AppSession.sharedSession().mMe;
		mMoment.message = message;
		mMoment.type = type;

		if (mTakenPhotoPath != null) {
			mMoment.photoUrl = mTakenPhotoPath;
			showLoadingDialog();

			// For the upload the params are encoded into the URL, because startUpload takes only
			// the URL, the form field name, the file and the handler.
			strURL = GlobalFunctions.getEncodedUrlFrom(strURL, params);
			NetManager uploadnet = new NetManager(this);
			uploadnet.startUpload(strURL, "photo", mTakenPhotoPath,
					mUploadHandler);

		} else {
			showLoadingDialog();

			final NetManager net = new NetManager(this);

			// Without a photo the reply goes to this callback rather than to mUploadHandler, and
			// the moment is not added to MomentManager.
			net.startGet(this, strURL, params, new INetCallBack() {

				@Override
				public void onComplete(Object result, String errorMsg) {

					hideLoadingDialog();
					if (net != null)
						net.closeGet();

					if (result == null) {
						showToastMsg("Server is not responding... Please try again later");
					} else {
						if (result instanceof String) {

							try {
								String strResponse = (String) result;
								JSONObject jsonResponse = new JSONObject(
										strResponse);

								String resultCode = null;
								// A missing resultCode key makes getString throw, which lands in
								// the outer catch and shows Server data error.
								if (jsonResponse.getString("resultCode") != null)
									resultCode = jsonResponse
											.getString("resultCode");

								// Only RESULT_OK closes the activity; RESULT_FALIED or any other
								// code leaves it open.
								if (resultCode.equals("RESULT_OK")) {

									try {
										JSONObject momentJSON = new JSONObject(strResponse);
									} catch (Exception e) {
										e.printStackTrace();
									}

									showToastMsg("Your moment has been published.");
									finish();
								} else if (resultCode.equals("RESULT_FALIED")) {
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
	}
}
