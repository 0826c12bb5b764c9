/*
 * Static screen whose only interaction is a back button that closes it; its content comes entirely
 * from the activity_chatpoints layout.
 */
package com.brivivex.meotalk.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.brivivex.meotalk.R;

public class ChatAppPointsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBtnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatpoints);

        initialize();
    }

    private void initialize() {
        mBtnBack = (ImageButton) findViewById(R.id.FragChatPoints_Btn_Back);

        mBtnBack.setOnClickListener(this);
    }

    private void goBack() {
        // Simply finishes the activity, returning to the screen that opened it.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            goBack();
        }
    }
}
