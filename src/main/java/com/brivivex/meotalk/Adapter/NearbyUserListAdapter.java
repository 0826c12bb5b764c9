/*
 * Binds User entries, including Group entries, to the rows of a nearby-users list, and holds a
 * private user list beside the ArrayAdapter storage that getCount and getItem read. The add and
 * clearAdapter methods change both lists together. getView reuses or inflates a row, resets the
 * avatar and loads it through AQuery, shows the name and the distance to two decimals, and colours
 * the row by its selected flag.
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

public class NearbyUserListAdapter extends ArrayAdapter<User> {
	
	/**
	 * Source for getCount and getItem; only add and clearAdapter update it together with the
	 * superclass storage.
	 */
	private List<User> mUserList = new ArrayList<User>();

	private Context mContext;
	
	public NearbyUserListAdapter(Context context, int resourceId) {
		super(context, resourceId);
		
		mContext = context;
	}
	
    @Override
    public void add(User object) {
    	// Added before super.add, so any refresh that super.add triggers already counts the new
    	// user.
    	mUserList.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.mUserList.size();
    }

    @Override
    public User getItem(int index) {
    	// Out-of-range positions give null, and getView then skips binding for that row.
    	if (index < 0 || index >= mUserList.size())
    		return null;
    	
        return this.mUserList.get(index);
    }
    
    
    /**
     * Clears mUserList and the superclass storage, so the list shows empty.
     */
    public void clearAdapter() {
		this.mUserList.clear();
		super.clear();
		
		notifyDataSetChanged();
	}
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_nearbyuser, parent, false);
        }

        LinearLayout itemContainer = (LinearLayout) row.findViewById(R.id.NearbyUser_ListItem_Container);
        
        User item = getItem(position);
        if (item != null) {
        	TextView nameTxt = (TextView) row.findViewById(R.id.NearbyUser_ListItem_NameTxt);
        	TextView friendsCountTxt = (TextView) row.findViewById(R.id.NearbyUser_ListItem_FriendsCnt);
        	TextView distanceTxt = (TextView) row.findViewById(R.id.NearbyUser_ListItem_DistanceTxt);
        	
        	LinearLayout distLayout = (LinearLayout) row.findViewById(R.id.NearbyUser_ListItem_DistLayout);
        	
        	// Set on every bind, so the distance area shows whatever visibility a recycled row
        	// carries.
        	distLayout.setVisibility(View.VISIBLE);
        	
        	CircularImageView imgView = (CircularImageView) row.findViewById(R.id.NearbyUser_ListItem_CImgView);
			
			imgView.setBorderColor(mContext.getResources().getColor(R.color.back_color1));
			imgView.setBorderWidth(5);
			// Placeholder first, so a recycled row never keeps another user's photo while the new
			// one loads or when this user has none.
			imgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_unknown_user));
        	
			if (item.photoUrl != null && !item.photoUrl.equals("")) {
				AQuery mAQ = new AQuery(convertView);
				
				// These are static AQuery settings for the whole process, set again per bind: 8
				// concurrent fetches and 70-entry bitmap caches.
				AjaxCallback.setNetworkLimit(8);
		    	BitmapAjaxCallback.setIconCacheLimit(70);
		    	BitmapAjaxCallback.setCacheLimit(70);
		    	
		    	String tbUrl = item.photoUrl;
			    mAQ.id(imgView).image(tbUrl, true, true, 0, R.drawable.img_unknown_user);
			}
        	
			if (item.isGroup) {
				// isGroup must mark a real Group instance, or this cast throws ClassCastException.
				Group grp = (Group) item;
				
				String username = grp.groupName;
	        	String lastMsg = grp.lastMsg;
	        	String lastTime = grp.lastTime;
	        	
	        	if (username == null || username.equals("null"))
	        		username = "";
	        	
	        	if (lastMsg == null || lastMsg.equals("null"))
	        		lastMsg = "";
	        	
	        	if (lastTime == null || lastTime.equals("null"))
	        		lastTime = "";
	        	
		        // The name comes from groupName here and from userName for users, with null or
		        // "null" shown as empty.
		        nameTxt.setText(username);
		        
			} else {
	        	String username = item.userName;
	        	String lastMsg = item.lastMsg;
	        	String lastTime = item.lastTime;
	        	
	        	if (username == null || username.equals("null"))
	        		username = "";
	        	
	        	if (lastMsg == null || lastMsg.equals("null"))
	        		lastMsg = "";
	        	
	        	if (lastTime == null || lastTime.equals("null"))
	        		lastTime = "";
	        	
	        	nameTxt.setText(username);
			}
			
			// Formats in the default locale, so 3.456 becomes "3.46 km", and some locales use a
			// comma as the decimal separator.
			distanceTxt.setText(String.format("%.2f km", item.distanceInKm));
	        

	        // Both branches set a colour, so a reused row loses the highlight of its earlier
	        // position.
	        if (item.isSelected)
    			itemContainer.setBackgroundColor(mContext.getResources().getColor(R.color.back_color5));
    		else 
    			itemContainer.setBackgroundColor(mContext.getResources().getColor(R.color.clear));

	        convertView = row;
        }
        
        return convertView;
    }
    
    
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        // Decodes the whole array; BitmapFactory returns null for undecodable bytes, and a null
        // array throws.
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

}
