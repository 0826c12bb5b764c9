/*
 * Binds each chat row from a User item, which may be a Group. The avatar is reset to a placeholder
 * and then loaded, the text fields pass through textOf, and the unread badge appears only for a
 * positive count. Rows are inflated only when no recycled one is passed in.
 */
package com.brivivex.meotalk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;

/**
 * Rows of the Chats tab: a user or group with its last message, its time and the unread count.
 */
public class BuddyListAdapter extends ArrayAdapter<User> {

    private Context mContext;

    public BuddyListAdapter(Context context, int resourceId) {
        super(context, resourceId);

        mContext = context;
    }

    public void clearAdapter() {
        clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_buddy, parent, false);
        }

        // A null item leaves a recycled row showing its previous contents.
        User item = getItem(position);
        if (item != null) {
            TextView nameTxt = (TextView) row.findViewById(R.id.Buddy_ListItem_NameTxt);
            TextView lastMsgTxt = (TextView) row.findViewById(R.id.Buddy_ListItem_LastMsgTxt);
            TextView timeTxt = (TextView) row.findViewById(R.id.Buddy_ListItem_TimeTxt);
            TextView badgeTxt = (TextView) row.findViewById(R.id.Buddy_ListItem_BadgeTxt);
            CircularImageView imgView = (CircularImageView) row.findViewById(R.id.Buddy_ListItem_CImgView);

            imgView.setBorderColor(mContext.getResources().getColor(R.color.back_color1));
            imgView.setBorderWidth(5);
            // The placeholder first, so a recycled row never shows the previous avatar.
            imgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_unknown_user));

            if (item.photoUrl != null && !item.photoUrl.equals("")) {
                // The image is cached in memory and on file, with no target width and the
                // placeholder on failure.
                new AQuery(row).id(imgView).image(item.photoUrl, true, true, 0, R.drawable.img_unknown_user);
            }

            // An item with isGroup set must be a Group instance, or this cast throws
            // ClassCastException. Groups show groupName and users show userName.
            nameTxt.setText(textOf(item.isGroup ? ((Group) item).groupName : item.userName));
            lastMsgTxt.setText(textOf(item.lastMsg));
            // lastTime is shown as stored, with no date formatting here.
            timeTxt.setText(textOf(item.lastTime));

            // For example, newMsgCount 3 shows "3". A count of 0 or less hides the badge with
            // GONE, so it takes no space in the row.
            if (item.newMsgCount > 0) {
                badgeTxt.setText(String.valueOf(item.newMsgCount));
                badgeTxt.setVisibility(View.VISIBLE);
            } else {
                badgeTxt.setVisibility(View.GONE);
            }
        }

        return row;
    }

    // Both null and the literal text "null" show as blank.
    private static String textOf(String s) {
        return (s == null || s.equals("null")) ? "" : s;
    }
}
