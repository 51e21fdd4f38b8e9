/*
 * Filters the shared section map by a search string and shows the matches as a flat list.
 * getSearchItem walks the sections in the same order as ContactsDataAdapter and records each hit
 * as a section key plus an index into that section's list. Rows are looked up in the map again
 * when they are displayed. read serves only positions below mSearchCount, which setSearchCount
 * sets separately, so the caller sets it after a search to choose how many rows render.
 */
package com.quaririo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaririo.utils.HangulUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactsDataSearchAdapter extends BaseAdapter {
    private Map<String,ArrayList<ContactsData>> mSectionItemList;
    private Context mContext;
    private List<SearchContactsInfo> mMatchData;
    /**
     * This is the upper bound for read and is set by the caller, while getCount uses the size of
     * the match list instead.
     */
    private int mSearchCount;
    
    public ContactsDataSearchAdapter( Context context ) 
    {
    	mContext = context;
    	mSearchCount = 0;
    	mMatchData = new ArrayList<SearchContactsInfo>();    	
    }

	public void setData( Map<String,ArrayList<ContactsData>> list ) {
		mSectionItemList = list;
	}

	public void setSearchCount( int count ){
		mSearchCount = count;
	}
	
    public List<SearchContactsInfo> getSearchItem(String match) {
        if (mSectionItemList == null)
            return null;
        if (mMatchData == null)
        	return null;
        
        // The same list object is cleared and refilled, so a list returned by an earlier call
        // changes with each search.
        mMatchData.clear();
        
        // An empty query returns no matches rather than every contact.
        if( match.length() == 0 ) 
        	return mMatchData;
           
		for (int index = 0; index < mSectionItemList.size(); ++index) {
			ArrayList<ContactsData> list = null;
			String key = null;

			if (index == (mSectionItemList.size() - 1)) {
				key = "기타";
				list = mSectionItemList.get("기타");
			} else {
				key = HangulUtils.INITIAL_HANGUL_SECTION[index];
				list = mSectionItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[index]);
			}

			if (list == null || list.size() <= 0)
				continue;

			for (int indexList = 0; indexList < list.size(); ++indexList) 
			{
				ContactsData item = list.get(indexList);

				String name = item.getDisplayName();
				String number = item.getPhoneNumber();

				// A name matches when the lowercased getHangulInitialSound text contains the
				// lowercased query. Otherwise the number, with all non-digits removed, is
				// searched, so the query "0101" finds "010-1234".
				String hangeulName = HangulUtils.getHangulInitialSound( name, match );
				match = match.toLowerCase();
				hangeulName = hangeulName.toLowerCase();
				
				if( hangeulName.indexOf(match) >= 0 )
				{
					// The hit stores a position rather than the object, so it stays correct only
					// while that section list is unchanged.
					mMatchData.add( new SearchContactsInfo( key, indexList ) );
				}
				else
				{
					number = number.replaceAll("[^0-9]", "");
					
					if( number.indexOf(match) >= 0 )
					{
						mMatchData.add( new SearchContactsInfo( key, indexList ) );
					}
				}
			}
		}

		return mMatchData;
	}

	/**
	 * Positions at or past mSearchCount return null even when more matches exist, and getView then
	 * returns null for those rows.
	 */
	private ContactsData read(int position) {
        if (position >= 0 && position < mSearchCount ) {
        	SearchContactsInfo info = mMatchData.get(position);
        	
			ArrayList<ContactsData> list = mSectionItemList.get(info.section);
			if (list == null || list.size() <= 0)
				return null;

			return list.get(info.index);
        }
        return null;
    }

    @Override
    public int getCount() {
    	if( mMatchData == null )
    		return 0;
    	
        return mMatchData.size();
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
        View v = null;
        if (mSectionItemList == null)
            return null;

        ContactsData item = read(position);
        
        if (item != null) {
            if (convertView == null) {
            	v = new ContactsListView(mContext, item);
            } else {
            	v = (ContactsListView) convertView;
            }

            if (item != null) {
            	((ContactsListView) v).setData(item.getDisplayName(), item.getPhoneNumber(), item.getContactId(), item.getPhotoId() );
            	((ContactsListView) v).setItem(item);
            }
        }
        return v;
    }
}
