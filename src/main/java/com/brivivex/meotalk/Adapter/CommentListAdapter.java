/*
 * Shows the comments on a moment as list rows, each with the poster's name or group name, a round
 * avatar, a formatted time and emoji-capable text. Comments are kept in the adapter's own list,
 * which add fills and getCount and getItem read. Tapping an avatar calls back into
 * MomentsActivity: the current user's own photo opens fullscreen, and any other poster opens that
 * user's detail screen.
 */
package com.brivivex.meotalk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brivivex.meotalk.Activity.MomentsActivity;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Model.Comment;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends ArrayAdapter<Comment> {
	
	/**
	 * Backs getCount and getItem; add also feeds the ArrayAdapter store so both hold the same
	 * items.
	 */
	private List<Comment> mCommentList = new ArrayList<Comment>();
	private MomentsActivity mContext;
	
	public CommentListAdapter(MomentsActivity context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
	}
	
	@Override
	public void add(Comment object) {
		mCommentList.add(object);
		super.add(object);
	}
	
	@Override
	public int getCount() {
		return mCommentList.size();
	}
	
	@Override
	public Comment getItem(int position) {
		// No bounds check, so an out-of-range position throws IndexOutOfBoundsException.
		return mCommentList.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.list_item_comment, parent, false);
		}
		
		Comment comment = getItem(position);
		TextView txtUsername = (TextView) row.findViewById(R.id.Comment_ListItem_Txt_Username);
		TextView txtTime = (TextView) row.findViewById(R.id.Comment_ListItem_Txt_Time);
		EmojiconTextView txtMessage = (EmojiconTextView) row.findViewById(R.id.Comment_ListItem_TxtComment);
		
		CircularImageView cImgView = (CircularImageView) row.findViewById(R.id.Comment_ListItem_CImgView);
		cImgView.setBorderColor(mContext.getResources().getColor(R.color.back_color1));
	    cImgView.setBorderWidth(3);
		
		// The avatar is reset to the placeholder first, so a recycled row keeps no previous
		// poster's picture when the new one has no photo.
		cImgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_unknown_user));
		
		final User owner = comment.poster;
		
		if (owner != null) {
			// A poster flagged as a group is cast to Group to read its group name.
			if (owner.isGroup) {
				Group group = (Group) owner;
				txtUsername.setText(group.getGroupName());
	    	} else {
	    		txtUsername.setText(owner.getUserName());
	    	}
			if (owner.photoUrl != null && !owner.photoUrl.equals("")) {
		    	AQuery mAQ = new AQuery(convertView);
	            // These are static AQuery settings, capping concurrent network fetches at 8 and
	            // the bitmap caches at 70 items; they apply app-wide and are set again on every
	            // bind.
	            AjaxCallback.setNetworkLimit(8);
	            BitmapAjaxCallback.setIconCacheLimit(70);  // icon cache count
	            BitmapAjaxCallback.setCacheLimit(70);      // image cache count
	            
	            String tbUrl = owner.photoUrl;
	            mAQ.id(cImgView).image(tbUrl, true, true, 0, R.drawable.img_unknown_user);
	        }
		}
		
		txtTime.setText(GlobalFunctions.getTimeStringFromDateString(comment.time));
		txtMessage.setText(comment.comment);
		
		cImgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A comment with no poster gets an avatar that ignores taps.
				if (owner == null) {
					return;
				}
				if (owner.getUserId() == AppSession.sharedSession().mUserId) {
					mContext.gotoFullscreenImageActivity(owner.getPhotoUrl());
				} else {
					mContext.gotoUserDetailActivityWithUser(owner);
				}
			}
		});
		
		
		return row;
	}
}
