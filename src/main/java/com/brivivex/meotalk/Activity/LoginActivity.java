/*
 * Signs a user in. login checks that both fields are filled, sends them through a NetManager and,
 * on a RESULT_OK reply, stores the token and user id in both AppSession and preferences before
 * opening MainActivity and finishing. Other replies show a toast. The forgot-password and back
 * controls lead to their own screens. One NetManager is kept per activity and reused across
 * attempts.
 */
package com.brivivex.meotalk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.Net.INetCallBack;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEditUsername, mEditPassword;
    private Button mBtnLogin;
    private TextView mTxtForgotPassword;
    private ImageButton mBtnBack;

    /**
     * Made on the first login and then reused. Each later attempt calls closeGet on it before
     * starting a new get, and the callback calls closeGet again when the reply arrives.
     */
    private NetManager mGetObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initialize();
    }

    private void initialize() {
        mEditUsername = (EditText) findViewById(R.id.edit_login_username);
        mEditPassword = (EditText) findViewById(R.id.edit_login_password);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mTxtForgotPassword = (TextView) findViewById(R.id.txt_login_forgotpassword);
        mBtnBack = (ImageButton) findViewById(R.id.Login_btn_back);

        mBtnLogin.setOnClickListener(this);
        mTxtForgotPassword.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
    }

    public void login() {
        String username = mEditUsername.getText().toString();
        String password = mEditPassword.getText().toString();

        // Empty fields stop here, before any dialog or network call. Text made only of spaces
        // passes both checks.
        if (username.equals("")) {
            showToastMsg(getResources().getString(R.string.msg_input_username));
            return;
        } else if (password.equals("")) {
            showToastMsg("Please input password");
            return;
        }

        // The dialog shown here is hidden first thing in the callback, whatever the outcome.
        showLoadingDialog();
        if (mGetObj == null) {
            mGetObj = new NetManager(this);
        } else {
            mGetObj.closeGet();
        }

        String strURL = "https://hk.chatservice.example/chat/api/index.php/user/login";
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);

        mGetObj.startGet(this, strURL, params, new INetCallBack() {
            @Override
            public void onComplete(Object result, String errorMsg) {
                hideLoadingDialog();
                if (mGetObj != null) mGetObj.closeGet();

                // A null result is reported as a connection error. A non-null result that is not a
                // String is ignored without any message.
                if (result == null) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.err_connection), Toast.LENGTH_SHORT).show();
                } else if (result instanceof String) {
                    try {
                        JSONObject jsonResponse = new JSONObject((String) result);
                        // getString throws when resultCode is missing, which the catch below
                        // reports as a parse error. A code other than the two handled ones shows
                        // nothing.
                        String resultCode = jsonResponse.getString("resultCode");

                        if (resultCode.equals("RESULT_OK")) {
                            JSONObject jsonObj = jsonResponse.getJSONObject("content");
                            String token = jsonObj.getString("token");
                            // userID arrives as a string, so "42" becomes 42. A non-numeric value
                            // throws NumberFormatException, which is also caught below.
                            int userId = Integer.parseInt(jsonObj.getString("userID"));

                            // The session copy serves the running process and the preference copy
                            // persists beyond it. PFManager skips the write silently if it was
                            // never initialized.
                            AppSession.sharedSession().mToken = token;
                            PFManager.setString("API_TOKEN", token);

                            AppSession.sharedSession().mUserId = userId;
                            PFManager.setInt("API_USERID", userId);

                            gotoMainScreen();

                        } else if (resultCode.equals("RESULT_FALIED")) {
                            // The server's message, if it sends one.
                            String content = jsonResponse.optString("content");
                            // optString gives "" for a missing key, so an absent or empty message
                            // falls back to the generic failure text.
                            if (content.equals(""))
                                content = getResources().getString(R.string.err_requestfailed);
                            showToastMsg(content);
                        }

                    } catch (Exception ex) {
                        Toast.makeText(LoginActivity.this, R.string.err_parse, Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    private void gotoMainScreen() {
        Intent mIntent = new Intent(this, MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        // Finishing here means that back from MainActivity does not return to the login form.
        finish();
    }

    private void gotoForgotPasswordScreen() {
        Intent mIntent = new Intent(this, ForgotPasswordActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This screen is not finished, so back from the forgot-password screen lands on the login
        // form again.
        startActivity(mIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void goBackToIntroScreen() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnLogin) {
            login();
        } else if (v == mTxtForgotPassword) {
            gotoForgotPasswordScreen();
        } else if (v == mBtnBack) {
            goBackToIntroScreen();
        }
    }
}
