/*
 * Screen for changing the account password. changePassword checks the three fields locally first,
 * and only when they pass does it show the loading dialog and send the session token with the old
 * and new passwords to the changePassword endpoint. The reply closes the dialog, and a success
 * response shows a toast and closes the screen.
 */
package com.brivivex.meotalk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText mEditOldPassword;
	private EditText mEditNewPassword;
	private EditText mEditNewConfirm;

	private Button mBtnChange;
	private ImageButton mBtnBack;

	/**
	 * Reused across attempts; each new attempt closes the previous request on it before starting
	 * another.
	 */
	private NetManager mGetObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_changepassword);

		initialize();
	}

	private void initialize() {
		mEditOldPassword = (EditText) findViewById(R.id.edit_change_oldpassword);
		mEditNewPassword = (EditText) findViewById(R.id.edit_change_password);
		mEditNewConfirm = (EditText) findViewById(R.id.edit_change_confirm);
		mBtnChange = (Button) findViewById(R.id.btn_changepassword);
		mBtnBack = (ImageButton) findViewById(R.id.Change_btn_back);

		mBtnChange.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
	}

	public void changePassword() {
		String oldpassword = mEditOldPassword.getText().toString();
		String password = mEditNewPassword.getText().toString();
		String confirm = mEditNewConfirm.getText().toString();

		// An empty confirm field with a non-empty new password falls through to the next check and
		// is reported as a mismatch.
		if (oldpassword.equals("") || password.equals(""))
			showAlertMsg("Warning", "Please input password");
		else if (!password.equals(confirm)) {
			// For example, new "abc" with confirm "abd" stops here and sends no request.
			showAlertMsg("Warning", "Confirm doesn't match");
		} else {
			showLoadingDialog();

			if (mGetObj == null)
				mGetObj = new NetManager(this);
			else {
				mGetObj.closeGet();
			}

			final String strURL = "https://api.chatservice.example/app/api/index.php/user/changePassword";

			Map<String, String> params = new HashMap<String, String>();
			params.put("token",AppSession.sharedSession().mToken);
			params.put("oldpw", oldpassword);
			params.put("newpw", password);

			mGetObj.startGet(this, strURL, params, new INetCallBack() {

				@Override
				public void onComplete(Object result, String error_msg) {

					// Hidden first, so the spinner goes away on every outcome, including a
					// connection failure.
					hideLoadingDialog();

					if (result == null) {
						Toast.makeText(ChangePasswordActivity.this,
								"Connection Problem", Toast.LENGTH_SHORT)
								.show();
					} else if (result instanceof String) {
						try {
							if (((String) result).contains("RESULT_OK")) {
								String strResponse = (String) result;
								JSONObject jsonResponse;
								try {
									jsonResponse = new JSONObject(strResponse);
									// The content field is read, but its value is not used
									// afterward.
									String api_token = jsonResponse
											.getString("content");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Reached even when the JSON parse above fails, because that
								// failure is only logged; matching RESULT_OK alone counts as
								// success.
								showToastMsg("Password has been changed successfully");
								goBackToLoginScreen();
							} else if (((String) result)
									.contains("RESULT_FALIED")) {
								showAlertMsg("MeoTalk","Request has been failed");
							}
						} catch (Exception e) {
							Toast.makeText(ChangePasswordActivity.this,
									"Cannot Parse", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	private void gotoMainScreen() {
		Intent mIntent = new Intent(ChangePasswordActivity.this, MainActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

		finish();
	}

	private void goBackToLoginScreen() {
		// Only finishes this activity, returning to whichever screen opened it.
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnChange) {
			changePassword();
		} else if (v == mBtnBack) {
			// Back leaves without sending anything, and any typed values are lost.
			goBackToLoginScreen();
		}
	}
}
