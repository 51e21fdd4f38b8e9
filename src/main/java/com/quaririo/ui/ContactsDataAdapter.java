/*
 * Presents the section map built by ContactsDataContainer as one flat ListView list in which each
 * non-empty section adds a header row and then its contacts. Every position method walks the map
 * in the same fixed order: the INITIAL_HANGUL_SECTION entries by index, then "기타" last. Each walk
 * skips null or empty sections and subtracts each section's size plus one until the position falls
 * inside a section. Row 0 of a section is its header, and the other rows are contacts drawn by
 * ContactsListView. No rows appear until setData supplies a map.
 */
package com.quaririo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.HangulUtils;

import java.util.ArrayList;
import java.util.Map;

public class ContactsDataAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

    private Map<String,ArrayList<ContactsData>> mSectionItemList;
    
    private Context mContext;
    private ArrayAdapter<String>  mHeaders;
	private Resources mResources;
    
    public ContactsDataAdapter( Context context ) {
    	mContext = context;
		mResources = context.getResources();
    	// Headers are added in the same order the position loops use, so mHeaders.getView(index)
    	// in getView returns the header for the section at that loop index, with "기타" kept last.
    	mHeaders = new ArrayAdapter<String>( context, R.layout.contacts_list_header );
    	mSectionItemList = null;

    	for( int index=0; index < HangulUtils.INITIAL_HANGUL_SECTION.length; ++index )
    		mHeaders.add( HangulUtils.INITIAL_HANGUL_SECTION[index] );
    	mHeaders.add( "기타");
    }

    /**
     * A null map is ignored and the previous data is kept. The adapter holds the caller's map
     * object itself, not a copy.
     */
    public void setData( Map<String,ArrayList<ContactsData>> list ) {
    	if( list == null)
    		return;
    	mSectionItemList = list;
    }

    /**
     * Returns the flat position of a section's header by adding size plus one for each earlier
     * non-empty section. For example, if the first non-empty section has 2 contacts and the
     * requested section is the next one, it returns 3. An empty or unknown section yields the
     * total row count.
     */
    public int getSectionPosition( String section ) {
    	 if( mSectionItemList == null )
    		return 0;
    
    	int count = 0;
    	for( int index=0; index < mSectionItemList.size(); ++index ){
    		// The walk assumes the map has one key per INITIAL_HANGUL_SECTION entry plus "기타", as
    		// ContactsDataContainer builds it, so the last index means "기타".
    		String strSection = index == (mSectionItemList.size()-1) ? "기타" : HangulUtils.INITIAL_HANGUL_SECTION[index];
    		ArrayList<ContactsData> list = mSectionItemList.get( strSection );
        	if( list == null || list.size() <= 0 )
        		continue;

    
    		if( strSection.equalsIgnoreCase(section) )
    			return count;
			else
				count += list.size() + 1;    			
    	}
    	
    	return count;
    }
    
    @Override
    public int getCount(){
    	if( mSectionItemList == null )
    		return 0;
    	
    	int count = 0;
    	for( int index=0; index < mSectionItemList.size(); ++index ){
    		ArrayList<ContactsData> list = null;
    		if( index == ( mSectionItemList.size() - 1 )) 
    			list = mSectionItemList.get( "기타");
    		else
    			list = mSectionItemList.get( HangulUtils.INITIAL_HANGUL_SECTION[index] );

        	if( list == null || list.size() <= 0 )
        		continue;
        	
    		// Each non-empty section counts one header row plus its contacts.
    		count += list.size() + 1;
    	}

    	return count;
    }

    @Override
    public Object getItem(int position) {
    	if( mSectionItemList == null )
    		return null;
    	 
    	int cur_pos = 0;
    	for( int index=0; index < mSectionItemList.size(); ++index ){
    		ArrayList<ContactsData> list = null;
    		if( index == ( mSectionItemList.size() - 1 )) 
    			list = mSectionItemList.get("기타");
    		else
    			list = mSectionItemList.get( HangulUtils.INITIAL_HANGUL_SECTION[index] );
        	
    		if( list == null || list.size() <= 0 )
        		continue;
        	
    		// With sections of 2 and 3 contacts, rows are 0 header, 1-2 contacts, 3 header and 4-6
    		// contacts. For position 4 the first section fails 4 <= 2, so position becomes 4-3=1,
    		// and the second section returns its element 0.
    		if( position <= list.size() )
    		{
    			if( position != 0 )
    			{
    				cur_pos = position - 1;
    				return list.get( cur_pos );
    			}
    			else
    			{
    				// Section header has no item
    				return null;
    			}
    		}
    		else
    			position -= list.size()+1;    		
    	}
    	
    	return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	int cur_pos = 0;
    	View v = null;

    	if( mSectionItemList == null )
    		return null;    
    	    	
    	for( int index=0; index < mSectionItemList.size(); ++index ){
    		ArrayList<ContactsData> list = null;
    		if( index == ( mSectionItemList.size() - 1 )) 
    			list = mSectionItemList.get("기타");
    		else
    			list = mSectionItemList.get( HangulUtils.INITIAL_HANGUL_SECTION[index] );
    		
    		if( list == null || list.size() <= 0 )
        		continue;
    		
    		if( position <= list.size() )
    		{
    			if( position != 0 )
    			{
    				cur_pos = position - 1;
    				
    				ContactsData item = list.get( cur_pos );
        			// A recycled view is cast to ContactsListView. Headers and contacts report
        			// different view types, so the list only passes back a contact row here.
        			if (convertView == null)
        				v = new ContactsListView( mContext, item );
        			else        			
        				v = (ContactsListView)convertView;
        			
        			if( item != null )
        			{
        				((ContactsListView)v).setData( item.getDisplayName(), item.getPhoneNumber(), item.getContactId(), item.getPhotoId() );
        				((ContactsListView)v).setItem(item);
        			}
        			
                	v.setBackgroundColor(mResources.getColor(R.color.list_even_background));

        			return v;
    			}
    			else
    				return (View)mHeaders.getView(index, convertView, parent);
    		}
    		else
    			position -= list.size()+1;
    	}

        return null;
    }

    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public int getItemViewType(int position){
    	// Uses the same walk as getItem: 0 means a section header, 1 a contact row and -1 a
    	// position past the end. setData must have supplied a map before this is called.
    	for( int index=0; index < mSectionItemList.size(); ++index ){
    		ArrayList<ContactsData> list = null;
    		if( index == ( mSectionItemList.size() - 1 )) 
    			list = mSectionItemList.get("기타");
    		else
    			list = mSectionItemList.get( HangulUtils.INITIAL_HANGUL_SECTION[index] );
    		
    		if( list == null || list.size() <= 0 )
        		continue;
    	
    		if( position <= list.size() )
    		{
    			if( position != 0 )
    			{
    				return 1;
    			}
    			else
    				return 0;
    		}
    		else
    			position -= list.size()+1;    		
    	}

    	return -1;
    }

    @Override
    public boolean isEnabled(int position){
        // Only rows whose type differs from TYPE_SECTION_HEADER are enabled, so headers cannot be
        // clicked.
        return getItemViewType(position)!=TYPE_SECTION_HEADER;
    }

}
