/*
 * Builds one focusable popup per instance that holds a list of the given strings, and shows it
 * below an anchor view. The constructor stores the activity and items before initialize() inflates
 * the layout and attaches the adapter; popUp and popDown then show and dismiss that same
 * PopupWindow.
 */
package com.brivivex.meotalk.View;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivivex.meotalk.Adapter.DropDownListAdapter;
import com.brivivex.meotalk.R;

import java.util.Vector;

public class DropDownListView {
	public ListView		listView;	
	public PopupWindow	popupWindow;
	public boolean		isShowing	= false;

	private Activity					mainContext;
	private Vector<String>				itemArray			= new Vector<String>();
	
	public DropDownListView( Activity context, Vector<String> items ){
		mainContext		= context;
		itemArray		= items;
		
		// Must run after both fields are set, since the adapter is built from them.
		initialize();
	}
	
	private void initialize(){
		LayoutInflater inflater = (LayoutInflater) mainContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView 			= inflater.inflate(R.layout.view_dropdown, null);
		
		listView 	= (ListView) popupView.findViewById( R.id.View_DropDown_List );
		
		DropDownListAdapter	dropDownListAdapter	= new DropDownListAdapter( mainContext, R.layout.list_item_dropdown, itemArray );
		listView.setAdapter( dropDownListAdapter );
		
		popupWindow = new PopupWindow( mainContext );
		popupWindow.setContentView( popupView );
		popupWindow.setWidth( LayoutParams.WRAP_CONTENT );
		popupWindow.setHeight( LayoutParams.WRAP_CONTENT );
		// Focusable, so the popup takes key and touch focus from the activity while it is shown.
		popupWindow.setFocusable( true );		
	}
	
	 public void popUp( View view, Point pt ){
		 // pt gives x and y offsets in pixels from the anchor's bottom-left corner.
		 popupWindow.showAsDropDown( view, pt.x, pt.y );
	 }
	 
	 public void popDown(){
		 popupWindow.dismiss();
	 }
}
