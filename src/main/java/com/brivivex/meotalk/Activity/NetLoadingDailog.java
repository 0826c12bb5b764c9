package com.brivivex.meotalk.Activity;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading spinner of BaseActivity. BaseActivity makes it in its constructor, before the
 * activity has a window, so the dialog itself is made when it is first shown.
 */
public class NetLoadingDailog {

    private Context mContext;
    private ProgressDialog mDialog;

    public NetLoadingDailog(Context context) {
        mContext = context;
    }

    public void loading() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
        }

        if (!mDialog.isShowing())
            mDialog.show();
    }

    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone.
                e.printStackTrace();
            }
        }
    }
}
