/*
 * Binds Moment entries to the rows of a feed shown in MeoLiveActivity, using a private list of
 * moments that getCount and getItem read. Each row shows the owner's name and address, the
 * formatted time and the message. It loads the owner's avatar and any attached photo through
 * AQuery and routes avatar clicks back to the activity. Positions must stay in range, because
 * getItem indexes the list directly.
 */
package com.brivivex.meotalk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brivivex.meotalk.Activity.MeoLiveActivity;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.Moment;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

public class MomentListAdapter extends ArrayAdapter<Moment> {
	
	private List<Moment> mMomentList = new ArrayList<Moment>();
	
	/**
	 * Typed as the activity rather than a plain Context, because avatar clicks call its navigation
	 * methods.
	 */
	private MeoLiveActivity mParentActivity;
	
	public MomentListAdapter(MeoLiveActivity activity, int resourceId) {
		super(activity, resourceId);
		
		mParentActivity = activity;
	}
	
    @Override
    public void add(Moment object) {
    	mMomentList.add(object);
        super.add(object);
    }
    
    @Override
    public int getCount() {
        return this.mMomentList.size();
    }

    @Override
    public Moment getItem(int index) {
        // There is no bounds check, so an index outside 0..size()-1 throws
        // IndexOutOfBoundsException.
        return this.mMomentList.get(index);
    }
    
	
	public void clearAdapter() {
		super.clear();
		
		mMomentList.clear();
		// super.clear runs while mMomentList still holds items, so any refresh it triggers sees
		// the old count; this call refreshes again once both lists are empty.
		notifyDataSetChanged();
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_moment, parent, false);
        }

        final Moment moment = getItem(position);
        
        TextView txtUsername = (TextView) row.findViewById(R.id.Moment_ListItem_Txt_Username);
        TextView txtLocation = (TextView) row.findViewById(R.id.Moment_ListItem_Txt_Location);
        TextView txtTime = (TextView) row.findViewById(R.id.Moment_ListItem_Txt_Time);
        EmojiconTextView txtMessage = (EmojiconTextView) row.findViewById(R.id.Moment_ListItem_TxtMoment);
        ImageView imgView1 = (ImageView) row.findViewById(R.id.Moment_ListItem_Img_1);
        CircularImageView cImgView = (CircularImageView) row.findViewById(R.id.Moment_ListItem_CImgView);
		
        cImgView.setBorderColor(mParentActivity.getResources().getColor(R.color.back_color1));
        cImgView.setBorderWidth(3);
        // Placeholder first, so a recycled row does not show the last owner's avatar while the new
        // one loads.
        cImgView.setImageDrawable(mParentActivity.getResources().getDrawable(R.drawable.img_unknown_user));
        
        final User owner = moment.owner;
        
        if (owner != null) {
        	if (owner.isGroup) {
        		// Groups show their group name; both kinds take the location line from getAddress.
        		Group group = (Group)owner;
        		txtUsername.setText(group.getGroupName());
                txtLocation.setText(owner.getAddress());
            } else {
                txtUsername.setText(owner.getUserName());
                txtLocation.setText(owner.getAddress());
            }
        	
        	// Only a non-null, non-empty photo URL starts a load, and the static AQuery limits set
        	// below apply across the whole process.
        	if (owner.photoUrl != null && !owner.photoUrl.equals("")) {
				AQuery mAQ = new AQuery(convertView);
				
				AjaxCallback.setNetworkLimit(8);
		    	BitmapAjaxCallback.setIconCacheLimit(70);
		    	BitmapAjaxCallback.setCacheLimit(70);
				
		    	String tbUrl = owner.photoUrl;
			    mAQ.id(cImgView).image(tbUrl, true, true, 0, R.drawable.img_unknown_user);
			}
        }
        
        txtTime.setText(GlobalFunctions.getTimeStringFromDateString(moment.time));
        txtMessage.setText(moment.message);
        
        
        // Own avatar opens fullscreen, others open the contact details
        cImgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setOnClickListener replaces the listener from any earlier bind, so a recycled
				// avatar acts only for the current moment, and a moment without an owner ignores
				// clicks.
				if (owner == null)
					return;
				if (owner.getUserId() == AppSession.sharedSession().mUserId)
					mParentActivity.gotoFullscreenImageActivity(moment.owner.getPhotoUrl());
				else
					mParentActivity.gotoContactDetailActivityWithBuddy(moment.owner);
			}
		});

        // An attached photo makes the image visible and loads it with loading_bg as the fallback;
        // otherwise the image is GONE, so a recycled row neither shows the old picture nor leaves
        // blank space.
        if (moment.photoUrl != null && !moment.photoUrl.equals("")) {
        	imgView1.setVisibility(View.VISIBLE);
        	
        	AQuery mAQ = new AQuery(convertView);
			
			AjaxCallback.setNetworkLimit(8);
	    	BitmapAjaxCallback.setIconCacheLimit(70);
	    	BitmapAjaxCallback.setCacheLimit(70);
			
	    	String tbUrl = moment.photoUrl;
		    mAQ.id(imgView1).image(tbUrl, true, true, 0, R.drawable.loading_bg);
		} else {
        	imgView1.setVisibility(View.GONE);
        }
		
        return row;
    }

}
