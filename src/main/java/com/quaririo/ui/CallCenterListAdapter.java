/*
 * Supplies CallCenterResult items to a list view and draws each one as a CallCenterListView
 * showing its title, address and telephone. The list passed to setData is kept by reference, so
 * clear() empties the caller's list too.
 */
package com.quaririo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CallCenterListAdapter extends BaseAdapter {
	private Context mContext;
	
	private List<CallCenterResult>	mResultData;
	
	public CallCenterListAdapter(Context context) {
		mContext = context;		
		mResultData = null;
	}
	
	public void clear(){
		if( mResultData != null && mResultData.size() > 0 )
			mResultData.clear();
		
		notifyDataSetChanged();
	}
	/**
	 * setData does not call notifyDataSetChanged, so the view shows the new list only after the
	 * next notify.
	 */
	public void setData(ArrayList<CallCenterResult> data){
		mResultData = data;
	}
	
	/**
	 * Returns null for an empty list or an out-of-range position rather than throwing.
	 */
	private CallCenterResult read(int position){
		if(mResultData == null || mResultData.size() == 0 )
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
		return read(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if( mResultData == null )
			return null;		
		
		CallCenterListView view = null;
		CallCenterResult item = read(position);
		
		if(item != null) {		
			
			// A recycled row is cast back to CallCenterListView and refilled, so it shows the item
			// for its current position.
			if (convertView == null) {
				view = new CallCenterListView(mContext);
			} else {
				view = (CallCenterListView) convertView;
			}
			if (item != null) {
				view.setData(item.getTitle(), item.getAddress(), item.getTelephone());
				
			}
		}
		return view;
	}
	
}
