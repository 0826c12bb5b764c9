package com.brivivex.meotalk.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brivivex.meotalk.R;

import java.util.List;

/**
 * One text row per string of the caller's list, which is kept by reference.
 */
public class DropDownListAdapter extends ArrayAdapter<String> {

    public DropDownListAdapter(Context context, int resourceId, List<String> items) {
        super(context, resourceId, R.id.DropDown_ListItem_Txt, items);
    }
}
