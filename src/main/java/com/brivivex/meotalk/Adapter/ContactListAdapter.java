/*
 * Binds User entries, including Group entries, to the rows of a contact list, and keeps its own
 * list of users beside the ArrayAdapter storage. The add and clearAdapter methods change both
 * lists together, while getCount and getItem read only mUserList, so the list view's size and
 * contents follow that copy. getView reuses or inflates a row, resets the avatar to a placeholder,
 * starts an AQuery load when a photo URL is set, fills four text fields from either the Group or
 * the User fields, and colours the row by its selected flag.
 */
package com.brivivex.meotalk.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends ArrayAdapter<User> {
	
	/**
	 * Source for getCount and getItem; only add and clearAdapter keep it in step with the
	 * superclass storage.
	 */
	private List<User> mUserList = new ArrayList<User>();
	
	private Context mContext;
	
	public ContactListAdapter(Context context, int resourceId) {
		super(context, resourceId);
		
		mContext = context;
	}
	
    @Override
    public void add(User object) {
    	// Appending here before super.add matters, since super.add may notify the list and
    	// getCount must already include the new item by then.
    	mUserList.add(object);
        super.add(object);
    }
    
    @Override
    public int getCount() {
        return this.mUserList.size();
    }

    @Override
    public User getItem(int index) {
    	// Out-of-range positions such as -1 or size() give null instead of throwing, and getView
    	// then leaves the row unbound.
    	if (index < 0 || index >= mUserList.size())
    		return null;
    	
        return this.mUserList.get(index);
    }
    
    
    /**
     * Clears mUserList, which getCount reads, and the superclass storage.
     */
    public void clearAdapter() {
		this.mUserList.clear();
		super.clear();
		
		// Refreshes even when notify-on-change has been turned off on the superclass.
		notifyDataSetChanged();
	}
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View row = convertView;
    	
        // A recycled row is reused when the list supplies one; only a null convertView costs an
        // inflate.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_contact, parent, false);
        }

        LinearLayout itemContainer = (LinearLayout) row.findViewById(R.id.Contact_ListItem_Container);
        
        User item = getItem(position);
        if (item != null) {
        	TextView nameTxt = (TextView) row.findViewById(R.id.Contact_ListItem_NameTxt);
        	TextView lastMsgTxt = (TextView) row.findViewById(R.id.Contact_ListItem_LastMsgTxt);
        	TextView lastOnlineTimeTxt = (TextView) row.findViewById(R.id.Contact_ListItem_LastOnlineTimeTxt);
        	TextView locationTxt = (TextView) row.findViewById(R.id.Contact_ListItem_LocationTxt);
        	CircularImageView imgView = (CircularImageView) row.findViewById(R.id.Contact_ListItem_CImgView);
			
			imgView.setBorderColor(mContext.getResources().getColor(R.color.back_color1));
			imgView.setBorderWidth(5);
			// Reset to the placeholder first, so a recycled row never keeps the previous contact's
			// photo while the new one loads or when this contact has none.
			imgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_unknown_user));
        	
			if (item.photoUrl != null && !item.photoUrl.equals("")) {
				AQuery mAQ = new AQuery(convertView);
				
				// These are static AQuery settings shared by the whole process and set again on
				// every bind: at most 8 concurrent network fetches and 70-entry bitmap caches.
				AjaxCallback.setNetworkLimit(8);
		    	BitmapAjaxCallback.setIconCacheLimit(70);
		    	BitmapAjaxCallback.setCacheLimit(70);
		    	
		    	String tbUrl = item.photoUrl;
			    // Uses memory and file caching and a target width of 0, so the image is not
			    // downsampled, and falls back to the placeholder on failure.
			    mAQ.id(imgView).image(tbUrl, true, true, 0, R.drawable.img_unknown_user);
			}
        	
			if (item.isGroup) {
				// isGroup must mark a real Group instance, or this cast throws ClassCastException.
				Group grp = (Group) item;
				
				String username = grp.groupName;
	        	String description = grp.description;
	        	String lastTime = grp.lastTime;
	        	String type = grp.groupType;
	        	
	        	// Both null and the literal text "null" display as empty.
	        	if (username == null || username.equals("null"))
	        		username = "";
	        	
	        	if (description == null || description.equals("null"))
	        		description = "";
	        	
	        	if (lastTime == null || lastTime.equals("null"))
	        		lastTime = "";
	        	
	        	if (type == null || type.equals("null"))
	        		type = "";
	        	
		        nameTxt.setText(username);
		        lastMsgTxt.setText(description);
		        lastOnlineTimeTxt.setText(lastTime);
		        // For groups the fourth field shows the group type, and the second field shows the
		        // description.
		        locationTxt.setText(type);
		        
			} else {
	        	String username = item.userName;
	        	String lastMsg = item.mood;
	        	String lastTime = item.lastTime;
	        	// For plain users the second field shows mood and the fourth shows ethnicity.
	        	String location = item.ethnicity;
	        	
	        	if (username == null || username.equals("null"))
	        		username = "";
	        	
	        	if (lastMsg == null || lastMsg.equals("null"))
	        		lastMsg = "";
	        	
	        	if (lastTime == null || lastTime.equals("null"))
	        		lastTime = "";
	        	
	        	if (location == null || location.equals("null"))
	        		location = "";
	        	
	        	nameTxt.setText(username);
		        lastMsgTxt.setText(lastMsg);
		        lastOnlineTimeTxt.setText(lastTime);
		        locationTxt.setText(location);
			}
	        
	        

	        // Both branches set a colour, so a recycled row drops any highlight left from its
	        // earlier position.
	        if (item.isSelected)
    			itemContainer.setBackgroundColor(mContext.getResources().getColor(R.color.back_color5));
    		else 
    			itemContainer.setBackgroundColor(mContext.getResources().getColor(R.color.clear));

	        convertView = row;
        }
        
        return convertView;
    }
    
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        // Decodes the whole array; BitmapFactory returns null for bytes it cannot decode, and a
        // null array throws NullPointerException.
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }
}
