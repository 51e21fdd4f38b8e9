/*
 * Loads the device's phone contacts into a static map keyed by Korean initial-consonant section,
 * plus a "기타" bucket, and hands that same map to the list adapters. While mLoadContacts is true,
 * getFiteringData returns the cached map. Loading queries phone-number rows and drops rows with no
 * name, no number or a repeated number. It then picks a section from the name's chosung, wraps
 * each row in ContactsData, and sorts every section by display name with a locale collator.
 * clearContactsList empties the cache so the next call loads again.
 */
package com.quaririo.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.HangulUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContactsDataContainer {
	
	/**
	 * One map is shared by every caller. HashMap keeps no key order, so the adapters look sections
	 * up by name instead of iterating its keys.
	 */
	private static Map<String, ArrayList<ContactsData>> mSectionItemList = null;
	public static boolean mLoadContacts = false;
		
	public static void clearContactsList()
	{
		// After a load the map always holds its pre-seeded keys, so this branch runs. Clearing
		// empties the same map object, so any adapter still holding it sees no sections until the
		// next load.
		if( mSectionItemList != null && mSectionItemList.size() > 0 )
		{
			mSectionItemList.clear();
			mLoadContacts = false;
		}
	}

	public static Map<String,ArrayList<ContactsData>> getFiteringData( Context context )
	{
		if( mLoadContacts == true )
			return mSectionItemList;
		
		mSectionItemList = new HashMap<String,ArrayList<ContactsData>>();
		
		// Every section key and "기타" starts out present with a null list, so the adapters'
		// index-based walk finds each key. A list is created only when the first contact lands in
		// that section.
		for( int index=0; index < HangulUtils.INITIAL_HANGUL_SECTION.length; ++index )
			mSectionItemList.put(HangulUtils.INITIAL_HANGUL_SECTION[index], null);
		mSectionItemList.put("기타", null);
		
		String[] cols = {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
			};
				
		ContentResolver resolver = context.getContentResolver();
		// The query is ordered by display name, but the section lists are re-sorted with a
		// Collator further down.
		Cursor cursor = resolver.query(
			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			cols, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME );
		
		// Only the keys are used, as the set of numbers already seen.
		Map<String, ArrayList<PhoneItem>> phoneItereator = new HashMap<String, ArrayList<PhoneItem>>();
		phoneItereator.clear();
		String section = null;

		if(cursor != null)
		{		
			int contact_id_index 	= cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int phone_type_index 	= cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int phone_number_index 	= cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int photo_thum_index 	= cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
	
			while(cursor.moveToNext())							
			{
				String uid			= cursor.getString(contact_id_index);
				String phoneNumber	= cursor.getString(phone_type_index);
				String name 		= cursor.getString(phone_number_index);
				String photo 		= cursor.getString(photo_thum_index);
				if( name == null || name.length() == 0 )
					continue;
				
				if( phoneNumber == null || phoneNumber.length() == 0 )
					continue;
		
				// Duplicate check ignores dashes; the stored number keeps them
				String phoneKey = phoneNumber.replaceAll("-", "");
				// The first row for a number wins. For example, "010-1234" and "0101234" share the
				// key "0101234", so the second row is skipped.
				if( phoneItereator.containsKey(phoneKey) )
					continue;
				phoneItereator.put( phoneKey, null );
			    
				ArrayList<PhoneItem> phoneItem = new ArrayList<PhoneItem>();
				// bFound stays true unless the chosung equals a section name, and a true value
				// sends the contact to "기타".
				boolean bFound = true;
				String hangeulKeys = HangulUtils.getHangulChosung(name);			
				// A name with no initial sound, or whose chosung matches no section, goes to
				// "기타".
				if( hangeulKeys.length() != 0 )
				{
			        for( int i=0; i < HangulUtils.INITIAL_HANGUL_SECTION.length; ++i ) 
					{
			        	if( hangeulKeys.equalsIgnoreCase(HangulUtils.INITIAL_HANGUL_SECTION[i]) )
			        	{
			        		bFound = false;
			        		section = HangulUtils.INITIAL_HANGUL_SECTION[i];
			        		break;
			        	}
					}
				}
				else 
				{
					bFound = true;
	        		section = "기타";
				} 
				
				phoneItem.add( new PhoneItem( ContactHelper.getPhoneTypeName( context, 99 ), phoneNumber) );
				
				ArrayList<ContactsData> phoneList = null;
				
				if( bFound == true )
				{
					phoneList = mSectionItemList.get("기타");
					if( phoneList == null ) {
						phoneList = new ArrayList<ContactsData>();
						mSectionItemList.put("기타", phoneList);
					}
				}
        		else if( mSectionItemList.containsKey( section ) )
        		{
        			phoneList = mSectionItemList.get(section);
        			if( phoneList == null ) {	
        				phoneList = new ArrayList<ContactsData>();
        				mSectionItemList.put(section, phoneList);
        			}
        		}
				
        		// phoneList is null only when section names a key the map lacks, and then the
        		// contact is not stored.
        		if( phoneList != null )
        			phoneList.add( new ContactsData( name, phoneNumber, uid, photo, phoneItem ) );
        	}
		
			cursor.close();
		}
				
		Iterator<String> iterator = mSectionItemList.keySet().iterator();
		while( iterator.hasNext() )
		{
			String key = iterator.next();

			ArrayList<ContactsData> list = mSectionItemList.get(key);
			if( list != null && list.size() > 1 )
			{
				try
				{
					// Any exception from sorting is ignored, so the load still completes and marks
					// the cache as loaded.
					Collections.sort( list, sDisplayNameComparator );
				}
				catch( Exception e )
				{
				}
			}
		}
		
		mLoadContacts = true;
		
        return mSectionItemList;
	}
	
    private static final Comparator<ContactsData> sDisplayNameComparator = new Comparator<ContactsData>() {
        // The Collator uses the default locale, so name order follows the device language.
        private final Collator	collator = Collator.getInstance();

		@Override
		public int compare(ContactsData lhs, ContactsData rhs) {
	        return collator.compare(lhs.getDisplayName(), rhs.getDisplayName());
		}
    };
}
