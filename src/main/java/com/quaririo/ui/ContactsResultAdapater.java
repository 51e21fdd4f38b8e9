/*
 * Shows a list of contacts supplied by the caller, one row per element, with no sections. setData
 * keeps the given list itself, not a copy. read turns a null list or an out-of-range position into
 * null, and getView then returns null for that row.
 */
package com.quaririo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactsResultAdapater extends BaseAdapter {

	private Context mContext;
	private List<ContactsData> mResultData;
	
    public ContactsResultAdapater( Context context ) 
    {
    	mContext = context;
    	mResultData = new ArrayList<ContactsData>();
    }
    
	public void setData( ArrayList<ContactsData> match ) {		
		mResultData = match;
	}
	
	private ContactsData read(int position) {
		if( mResultData == null )
			return null;
		
		if( mResultData.size() == 0 )
			return null;
		
		if( position < 0 || position >= mResultData.size() )
			return null;
		
		return mResultData.get(position);
	}

    @Override
    public int getCount() {
    	if( mResultData == null )
    		return 0;
    	
        return mResultData.size();
    }

    @Override
    public Object getItem(int position) {
        return read( position );
    }

    @Override
    public long getItemId(int position) {
    	// Every row reports id 0, so the id cannot tell rows apart.
    	return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (mResultData == null)
            return null;

        ContactsData item = read(position);
        
        if (item != null) {
            if (convertView == null) {
            	v = new ContactsListView(mContext, item);
            } else {
            	v = (ContactsListView) convertView;
            }

            if (item != null) {
            	((ContactsListView) v).setData(item.getDisplayName(), item.getPhoneNumber(), item.getContactId(), null );
            	((ContactsListView) v).setItem(item);
            }
        }
        return v;
    }
}
