/*
 * Reads a latitude and longitude from the launching intent and shows each on a labelled text line,
 * with a back button that finishes the activity.
 */
package com.brivivex.meotalk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivivex.meotalk.R;

/**
 * Shows the place of a location message: the "Lat" and "Lng" extras.
 */
public class MapActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBtnBack;
    private TextView mTxtLat;
    private TextView mTxtLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        initialize();
    }

    private void initialize() {
        mBtnBack = (ImageButton) findViewById(R.id.Map_Btn_Back);
        mTxtLat = (TextView) findViewById(R.id.Map_Txt_Lat);
        mTxtLng = (TextView) findViewById(R.id.Map_Txt_Lng);

        mBtnBack.setOnClickListener(this);

        Intent intent = getIntent();
        // A missing extra defaults to 0, so the screen shows 0.0 instead of failing.
        double lat = intent.getDoubleExtra("Lat", 0);
        double lng = intent.getDoubleExtra("Lng", 0);

        // The label and value are joined with one space. For example, a Lat of 37.5 shows as the
        // latitude label, a space and "37.5".
        mTxtLat.setText(getResources().getString(R.string.txt_latitude) + " "
                + String.valueOf(lat));
        mTxtLng.setText(getResources().getString(R.string.txt_longitude) + " "
                + String.valueOf(lng));
    }

    private void goBack() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            goBack();
        }
    }
}
