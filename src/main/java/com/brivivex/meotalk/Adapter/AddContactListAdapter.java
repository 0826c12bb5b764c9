/*
 * Inflates list_item_addcontact rows only when no recycled row is passed in, then rebinds every
 * view for the item at that position. Each bind resets the avatar, name, check box and highlight,
 * so a recycled row carries nothing over from its last item.
 */
package com.brivivex.meotalk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;

/**
 * Rows of users to pick: avatar, name and a check mark for isSelected; getItem gives back the
 * added instance, whose isSelected the callers toggle.
 */
public class AddContactListAdapter extends ArrayAdapter<User> {

    private Context mContext;

    public AddContactListAdapter(Context context, int resourceId) {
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
            row = inflater.inflate(R.layout.list_item_addcontact, parent, false);
        }

        // A null item returns the row unchanged, with any recycled contents still in it.
        User item = getItem(position);
        if (item != null) {
            LinearLayout itemContainer = (LinearLayout) row.findViewById(R.id.AddContact_ListItem_Container);
            TextView nameTxt = (TextView) row.findViewById(R.id.AddContact_ListItem_NameTxt);
            CheckBox chkBox = (CheckBox) row.findViewById(R.id.AddContact_ListItem_ChkBox);
            CircularImageView imgView = (CircularImageView) row.findViewById(R.id.AddContact_ListItem_CImgView);

            imgView.setBorderColor(mContext.getResources().getColor(R.color.back_color1));
            imgView.setBorderWidth(5);
            // The placeholder first, so a recycled row never shows the previous avatar.
            imgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_unknown_user));

            if (item.photoUrl != null && !item.photoUrl.equals("")) {
                // AQuery caches the image in memory and on file, treats 0 as no target width, and
                // falls back to the placeholder if the load fails.
                new AQuery(row).id(imgView).image(item.photoUrl, true, true, 0, R.drawable.img_unknown_user);
            }

            // Search hits carry only id, name and jsonStr.
            String username = item.userName;
            // The literal text "null" counts as missing, just like a real null, so neither is
            // displayed.
            if (username == null || username.equals("null"))
                username = "";
            nameTxt.setText(username);

            // Both branches set a colour because a recycled row would otherwise keep the previous
            // row's highlight. This keeps the check box and background in step with isSelected.
            chkBox.setChecked(item.isSelected);
            if (item.isSelected)
                itemContainer.setBackgroundColor(mContext.getResources().getColor(R.color.back_color5));
            else
                itemContainer.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
        }

        return row;
    }
}
