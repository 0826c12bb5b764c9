/*
 * Shows a menu of eight rows plus an edit button. Each tap highlights the tapped view, restores
 * the previously tapped view to its normal look, and then asks the parent MainActivity to open the
 * screen that matches the row. The last tapped view is kept in oldView between clicks, so only one
 * row shows the highlighted look at a time. onCreateView must run first: it stores the root view
 * and fills the row fields that the highlight methods and the click dispatch compare against by
 * reference.
 */
package com.brivivex.meotalk.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.R;

public class MoreFragment extends Fragment implements View.OnClickListener {

    //Parent Activity
    private MainActivity mParentActivity;
    /**
     * Root view inflated in onCreateView; setSelected and setDeselected search it for a row's icon
     * and label, so it must be set before any click arrives.
     */
    private View mView;

    //UI
    private ImageButton mEditBtn;
    private LinearLayout mLayoutAddFriend;
    private LinearLayout mLayoutMoments;
    private LinearLayout mLayoutGames;
    private LinearLayout mLayoutGePoints;
    private LinearLayout mLayoutMeoPoints;
    private LinearLayout mLayoutSettings;
    private LinearLayout mLayoutAbout;
    private LinearLayout mLayoutRadar;

    /**
     * View tapped most recently; null until the first tap, so the first setDeselected call does
     * nothing.
     */
    private View oldView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here, before the layout is inflated.
        mParentActivity = (MainActivity) getActivity();
        // Passing false inflates with the container's layout params but does not attach, because
        // the fragment framework adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        mView = view;
        initUI(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up the edit button and all eight row layouts by id and routes every click to this
     * fragment's onClick, which tells them apart by reference.
     */
    private void initUI(View view) {
        mEditBtn = (ImageButton) view.findViewById(R.id.FragMore_Btn_Edit);
        mEditBtn.setOnClickListener(this);

        mLayoutAddFriend = (LinearLayout) view.findViewById(R.id.More_Layout_AddFriend);
        mLayoutMoments = (LinearLayout) view.findViewById(R.id.More_Layout_Moments);
        mLayoutGames = (LinearLayout) view.findViewById(R.id.More_Layout_Games);
        mLayoutGePoints = (LinearLayout) view.findViewById(R.id.More_Layout_GEPoints);
        mLayoutMeoPoints = (LinearLayout) view.findViewById(R.id.More_Layout_MEOPoints);
        mLayoutSettings = (LinearLayout) view.findViewById(R.id.More_Layout_Settings);
        mLayoutAbout = (LinearLayout) view.findViewById(R.id.More_Layout_About);
        mLayoutRadar = (LinearLayout) view.findViewById(R.id.More_Layout_Radar);

        mLayoutAddFriend.setOnClickListener(this);
        mLayoutMoments.setOnClickListener(this);
        mLayoutGames.setOnClickListener(this);
        mLayoutGePoints.setOnClickListener(this);
        mLayoutMeoPoints.setOnClickListener(this);
        mLayoutSettings.setOnClickListener(this);
        mLayoutAbout.setOnClickListener(this);
        mLayoutRadar.setOnClickListener(this);
    }

    /**
     * Gives the tapped row its highlighted look: the "_clicked" icon, white label text and the
     * back_color1 background. Null input does nothing.
     */
    private void setSelected(View v) {
        if (v != null) {
            int imgId;
            int txtId;
            int imgResId;

            // These starting values are the AddFriend ones, so a view that matches none of the
            // eight rows is handled with the AddFriend icon and label ids.
            imgResId = R.drawable.icon_addfriends_clicked;
            imgId = R.id.More_Img_AddFriend;
            txtId = R.id.More_Txt_AddFriend;

            if (v == mLayoutAddFriend) {
                imgResId = R.drawable.icon_addfriends_clicked;
                imgId = R.id.More_Img_AddFriend;
                txtId = R.id.More_Txt_AddFriend;
            } else if (v == mLayoutMoments) {
                imgResId = R.drawable.icon_moments_clicked;
                imgId = R.id.More_Img_Moments;
                txtId = R.id.More_Txt_Moments;
            } else if (v == mLayoutGames) {
                imgResId = R.drawable.icon_games_clicked;
                imgId = R.id.More_Img_Games;
                txtId = R.id.More_Txt_Games;
            } else if (v == mLayoutGePoints) {
                imgResId = R.drawable.icon_gepoints_clicked;
                imgId = R.id.More_Img_GEPoints;
                txtId = R.id.More_Txt_GEPoints;
            } else if (v == mLayoutMeoPoints) {
                imgResId = R.drawable.icon_meopoints_clicked;
                imgId = R.id.More_Img_MEOPoints;
                txtId = R.id.More_Txt_MeoPoints;
            } else if (v == mLayoutSettings) {
                imgResId = R.drawable.icon_settings_clicked;
                imgId = R.id.More_Img_Settings;
                txtId = R.id.More_Txt_Settings;
            } else if (v == mLayoutAbout) {
                imgResId = R.drawable.icon_about_clicked;
                imgId = R.id.More_Img_About;
                txtId = R.id.More_Txt_About;
            } else if (v == mLayoutRadar) {
                imgResId = R.drawable.icon_radar_clicked;
                imgId = R.id.More_Img_Radar;
                txtId = R.id.More_Txt_Radar;
            }

            // Icon and label are found under the whole root view by id, not under v, so each row's
            // ids must be unique in fragment_more.
            ImageView imgView = (ImageView) mView.findViewById(imgId);
            TextView txtView = (TextView) mView.findViewById(txtId);
            imgView.setImageResource(imgResId);
            txtView.setTextColor(getResources().getColor(R.color.white));
            // The background goes on the row itself (v), while the icon and text changes go on its
            // children found above.
            v.setBackgroundColor(getResources().getColor(R.color.back_color1));
        }
    }

    /**
     * Reverses setSelected for one row: the plain icon, font_color2 text and a clear background.
     * Null input, such as the first tap's oldView, is ignored.
     */
    private void setDeselected(View v) {
        if (v != null) {
            int imgId;
            int txtId;
            int imgResId;

            imgResId = R.drawable.icon_addfriends;
            imgId = R.id.More_Img_AddFriend;
            txtId = R.id.More_Txt_AddFriend;

            if (v == mLayoutAddFriend) {
                imgResId = R.drawable.icon_addfriends;
                imgId = R.id.More_Img_AddFriend;
                txtId = R.id.More_Txt_AddFriend;
            } else if (v == mLayoutMoments) {
                imgResId = R.drawable.icon_moments;
                imgId = R.id.More_Img_Moments;
                txtId = R.id.More_Txt_Moments;
            } else if (v == mLayoutGames) {
                imgResId = R.drawable.icon_games;
                imgId = R.id.More_Img_Games;
                txtId = R.id.More_Txt_Games;
            } else if (v == mLayoutGePoints) {
                imgResId = R.drawable.icon_gepoints;
                imgId = R.id.More_Img_GEPoints;
                txtId = R.id.More_Txt_GEPoints;
            } else if (v == mLayoutMeoPoints) {
                imgResId = R.drawable.icon_meopoints;
                imgId = R.id.More_Img_MEOPoints;
                txtId = R.id.More_Txt_MeoPoints;
            } else if (v == mLayoutSettings) {
                imgResId = R.drawable.icon_settings;
                imgId = R.id.More_Img_Settings;
                txtId = R.id.More_Txt_Settings;
            } else if (v == mLayoutAbout) {
                imgResId = R.drawable.icon_about;
                imgId = R.id.More_Img_About;
                txtId = R.id.More_Txt_About;
            } else if (v == mLayoutRadar) {
                imgResId = R.drawable.icon_radar;
                imgId = R.id.More_Img_Radar;
                txtId = R.id.More_Txt_Radar;
            }

            // Uses the same id pairs as setSelected, so the two methods must be kept in step when
            // a row is added or renamed.
            ImageView imgView = (ImageView) mView.findViewById(imgId);
            TextView txtView = (TextView) mView.findViewById(txtId);
            imgView.setImageResource(imgResId);
            txtView.setTextColor(getResources().getColor(R.color.font_color2));
            v.setBackgroundColor(getResources().getColor(R.color.clear));
        }
    }

    /**
     * Updates the highlight before navigating: the new view is selected, the previous one is
     * deselected, and then oldView is replaced. For example, tapping Games and then Radar leaves
     * Radar highlighted and Games restored.
     */
    @Override
    public void onClick(View view) {
        setSelected(view);
        setDeselected(oldView);
        oldView = view;

        // Matches by reference against the fields set in initUI. The edit button matches no branch
        // here, so its tap only goes through the highlight steps above.
        if (view == mLayoutAddFriend) {
            mParentActivity.gotoAddFriendActivity();
        } else if (view == mLayoutMoments) {
            mParentActivity.gotoMomentsActivity();
        } else if (view == mLayoutGames) {
            mParentActivity.gotoGamesActivity();
        } else if (view == mLayoutGePoints) {
            mParentActivity.gotoGEPointsActivity();
        } else if (view == mLayoutMeoPoints) {
            // The MeoPoints row opens the screen that MainActivity exposes as
            // gotoChatAppPointsActivity.
            mParentActivity.gotoChatAppPointsActivity();
        } else if (view == mLayoutSettings) {
            mParentActivity.gotoSettingsActivity();
        } else if (view == mLayoutAbout) {
            mParentActivity.gotoAboutActivity();
        } else if (view == mLayoutRadar) {
            mParentActivity.gotoRadarActivity();
        }
    }
}
