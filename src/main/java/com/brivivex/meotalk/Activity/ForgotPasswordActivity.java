/*
 * Lets a user set a new password for a username by typing it twice, checking the fields locally,
 * then sending the username, new password and session token to a change-password endpoint through
 * NetManager. The result callback reads the reply text, shows a message, and closes the screen on
 * success. Taps on both buttons come through the one onClick handler.
 */
package com.brivivex.meotalk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

public class ForgotPasswordActivity extends BaseActivity implements OnClickListener {
	private EditText mEditUsername;
	private EditText mEditNewPassword;
	private EditText mEditNewConfirm;
	private Button mBtnChange;
	private ImageButton mBtnBack;
	/**
	 * Created on the first valid submission and reused after that; closeGet is called on it before
	 * each later request starts.
	 */
	private NetManager mGetObj;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotpassword);
		
		initialize();
	}
	
	private void initialize() {
		mEditUsername = (EditText) findViewById(R.id.edit_forgot_username);
		mEditNewPassword = (EditText) findViewById(R.id.edit_forgot_password);
		mEditNewConfirm = (EditText) findViewById(R.id.edit_forgot_confirm);
		
		mBtnChange = (Button) findViewById(R.id.btn_setpassword);
		mBtnBack = (ImageButton) findViewById(R.id.Forgot_btn_back);
		
		mBtnChange.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
	}
	
	public void setNewPassword() {
		String username = mEditUsername.getText().toString();
		String password = mEditNewPassword.getText().toString();
		String confirm = mEditNewConfirm.getText().toString();
		
		// The checks run in order and stop at the first failure. An empty username is reported
		// before empty passwords, and a mismatch is only reported once both password fields are
		// filled. No request is sent in any of these cases.
		if (username.equals("")) {
			showAlertMsg("Warning", "Please input your username");
		} else
		
		if (confirm.equals("") || password.equals("")) {
			showAlertMsg("Warning", "Please input password");
		} else
		
		if (!password.equals(confirm)) {
			showAlertMsg("Warning", "Confirm doesn't match");
			return;
		} else {
			showLoadingDialog();
			if (mGetObj == null) {
				mGetObj = new NetManager(this);
			} else{
				mGetObj.closeGet();
			}
			
			String strURL = "https://service.example/app/api/index.php/user/changePassword";
			Map<String, String> params = new HashMap<String, String>();
			// The token is read from the shared session at send time, not cached in this activity.
			params.put("token", AppSession.sharedSession().mToken);
			params.put("username", username);
			params.put("newpw", password);
			
			mGetObj.startGet(this, strURL, params, new INetCallBack() {

				@Override
				public void onComplete(Object result, String errorMsg) {
					// The loading dialog is hidden before any branch, so it closes on every reply,
					// including a non-String result, which otherwise does nothing.
					hideLoadingDialog();
					if (result == null) {
						Toast.makeText(ForgotPasswordActivity.this, "Connection Problem", Toast.LENGTH_SHORT).show();
					} else if (result instanceof String) {
						try {
							// The reply is sorted by substring rather than by parsed fields. A
							// body containing RESULT_OK counts as success even if the JSON parse
							// below throws, since that error is only logged. A body with neither
							// marker shows no message.
							if (((String)result).contains("RESULT_OK")) {
								String strResponse = (String)result;
								try {
									JSONObject JSONResponse = new JSONObject(strResponse);
									JSONResponse.getString("content");
								} catch (Exception ee) {
									ee.printStackTrace();
								}
								showToastMsg("Password has been changed successfully");
								goBackToLoginScreen();
								
							} else if (((String)result).contains("RESULT_FALIED")) {
								showAlertMsg("MeoTalk", "Request has been failed");
							}
						} catch (Exception e) {
							// Reached only when the success or failure handling throws outside the
							// inner try.
							Toast.makeText(ForgotPasswordActivity.this, "Cannot Parse", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					
					}
				}
				
			});
		}
	}
	
	private void gotoMainScreen() {
		Intent mIntent = new Intent(this, MainActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		finish();
	}
	
	/**
	 * Finishing returns to whichever activity is below this one on the back stack.
	 */
	private void goBackToLoginScreen() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the two buttons wired in initialize; any other
		// view is ignored.
		if (v == mBtnChange) {
			setNewPassword();
		} else if (v == mBtnBack) {
			goBackToLoginScreen();
		}
		
	}

}
