/*
 * Feeds a list of favorites, capped at 24 slots, to an Android list widget, reading rows from the
 * local database and resolving names through the device contacts. buildFavoritesData fills a fixed
 * array and always ends it with one "new_add" placeholder entry, and getCount reports only the
 * filled part. Each visible row is a FavoritesListView that receives the entry and the current
 * mode through setData. insertFavorite and deleteFavorites write straight to the database without
 * touching the array, so the list reflects them only after buildFavoritesData runs again.
 * fullNumber is a standalone helper that rewrites a dialled number into an international form.
 */
package com.quaririo.ui;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaririo.db.DBManager;
import com.quaririo.db.FavoritesData;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.ContactHelper;

public class FavoritesListAdapter extends BaseAdapter {

	static String THIS_FILE = "Favorites List Adpater";

	private FavoriteData[] mFavoritesItems;
	private int            mFavoriteCount = 0;
	
	private DBManager mDatabase;

	private Context         mContext;
	private static final int FAVORITE_VIEW_MODE = 0x0000;
	private int mEditMode;
	private static final int FAVORITES_DISPLAY_COUNT = 24;

	/**
	 * The database is opened and the array filled here, so the adapter has data before it is first
	 * attached to a list.
	 */
	public FavoritesListAdapter(Context ctx) {
		mContext = ctx;
		mEditMode= FAVORITE_VIEW_MODE;
		mFavoritesItems = null;
		mFavoritesItems = new FavoriteData[FAVORITES_DISPLAY_COUNT];
		mDatabase = new DBManager(mContext);
		buildFavoritesData();
	}
	
	/**
	 * After this, buildFavoritesData returns early and insertFavorite and deleteFavorites return
	 * false, because each checks for a null database.
	 */
	public void destroyAdapter()
	{
		if(mDatabase != null){
			mDatabase.close();
			mDatabase = null;
		}
	}

	/**
	 * Cursor columns map onto the entry as uid to contact id, identifier to photo id, field1 to
	 * register type and field2 to memo. If the database was closed by destroyAdapter, the method
	 * returns without changing the array or the count.
	 */
	public void buildFavoritesData() {
		
		if(mDatabase ==null) return;
		
		// Get favorite Data from database
		if(!mDatabase.isOpen()){
			mDatabase.open();
		}
		
		Cursor list = mDatabase.getScoredFavorites();
		int		count = 0;

		if(list != null)
		{
			if (list.moveToFirst()) {
				do {
					int               id;
					String            displayName;
					String            phoneNumber;
					String            contact = null;
					String            uid;
					String            identifier;
					String            indexField1;
					String            indexField2;

					id          = list.getInt(list.getColumnIndex(FavoritesData.FIELD_PK));
					displayName = list.getString(list.getColumnIndex(FavoritesData.FIELD_DISPLAYNAME));
					phoneNumber = list.getString(list.getColumnIndex(FavoritesData.FIELD_PHONENUMBER));

					contact = ContactHelper.getContactsNameByPhoneNumber(mContext, phoneNumber);
					// A contact name that equals the stored number once dashes are removed is
					// replaced by the plain number. For example, a contact named "010-1234-5678"
					// for number "01012345678" shows as "01012345678", while a real name replaces
					// the database name.
					if (contact != null){
						if(contact.replaceAll("\\-", "").equals(phoneNumber))
							displayName = phoneNumber;
						else
							displayName = contact;
					}
					uid          = list.getString(list.getColumnIndex(FavoritesData.FIELD_UID));
					identifier   = list.getString(list.getColumnIndex(FavoritesData.FIELD_IDENTIFIER));
					indexField1  = list.getString(list.getColumnIndex(FavoritesData.FIELD_FIELD1));
					indexField2  = list.getString(list.getColumnIndex(FavoritesData.FIELD_FIELD2));
					
					mFavoritesItems[count] = new FavoriteData(id, displayName, phoneNumber, uid, identifier, indexField1, indexField2);
					count++;
				} while (list.moveToNext() && count < FAVORITES_DISPLAY_COUNT);
			}

			list.close();
		}
		

		// With 24 rows read, the last real entry is overwritten in place by the placeholder,
		// leaving 23 favorites plus the "new_add" slot.
		if(count == FAVORITES_DISPLAY_COUNT)
		{
			mFavoritesItems[count-1].setId(0);
			mFavoritesItems[count-1].setDisplayName("new_add");
			mFavoritesItems[count-1].setPhoneNumber("");
			mFavoritesItems[count-1].setContactId("");
			mFavoritesItems[count-1].setPhotoId("");
			mFavoritesItems[count-1].setRegisterType("MANUAL");
			mFavoritesItems[count-1].setMemo(mContext.getResources().getString(R.string.memo_hint));
			mFavoriteCount = count;
		}
		else if(count < FAVORITES_DISPLAY_COUNT)
		{
			mFavoritesItems[count] = new FavoriteData(0, "new_add", "", "", "", "MANUAL", "메모를 입력해주세요.");
			count++;
			mFavoriteCount = count;
		}
	}

	public void setAdpaterMode(int mode) {
		mEditMode = mode;
	}

	/**
	 * Separators are stripped first, and results of five characters or fewer come back unchanged.
	 * Past that check the number has at least six characters, so the substrings up to index 5 stay
	 * in range. When apply_req is true, a number with a single leading zero is kept as is.
	 */
	public static String fullNumber(String number, boolean apply_req) {
		String number_new = "";

		if (number != null && number.length() != 0) {
			number_new = PhoneNumberUtils.stripSeparators(number);
			if (number_new.length() <= 5) {
				return number_new;
			}

		} else {
			return "";
		}
		String check_plus = number_new.substring(0, 1);

		if (check_plus.equals("+")) {
			return number_new;
		} else if (check_plus.equals("0")) {
			String check_zero = number_new.substring(1, 2);
			if (check_zero.equals("0")) {
				String checkid = number_new.substring(2, 3);
				int retval = 0;
				try {
					retval = Integer.parseInt(checkid);
				} catch (NumberFormatException ne) {
					return number_new;
				}

				// For example, "001821012345678" has 1 as its third digit, so the first three
				// characters are dropped, giving "+821012345678".
				if(retval == 1 || retval == 2 || retval == 5 || retval == 6 || retval == 8){
					return "+"+number_new.substring(3, number_new.length());
				}

				String check_business_number = number_new.substring(2, 5);

				retval = 0;
				try {
					retval = Integer.parseInt(check_business_number);
				} catch (NumberFormatException ne) {
					return number_new;
				}
				// after "00", these three-digit prefixes are dropped and replaced by "+"
				if(retval == 300 ||
						retval == 700 ||
						retval == 770 ||
						retval == 777 ||
						retval == 365 ||
						retval == 321 ||
						retval == 755 ||
						retval == 707 ||
						retval == 765 ||
						retval == 766 ||
						retval == 782)
					return "+"+number_new.substring(5, number_new.length());

				return number_new;
			} else {
				// Without apply_req, the leading zero becomes the +82 code: "01012345678" gives
				// "+821012345678".
				if (apply_req) {
					return number_new;
				} else {
					number_new = "+82" + number_new.substring(1, number_new.length());
					return number_new;
				}
			}
		} else {
			// Any other first digit just gets a plus sign, so "821012345678" becomes
			// "+821012345678".
			return "+" + number_new;
		}
	}
	
	/**
	 * The number is turned back into local form before storing: "+82-10-1234" becomes "0-10-1234"
	 * after the prefix swap and then "0101234" once dashes are removed. The entry is saved with
	 * register type "MANUAL" and an empty memo, and a negative insert result is reported as false.
	 */
	public boolean insertFavorite(int id,
								String uid, 
								String identifier, 
								String indexField1, 
								String indexField2, 
								String phoneNumber) 
	{
		if(mDatabase==null) return false;
		
		String number;
	
		number = phoneNumber.replaceAll("\\+82", "0");
		number = number.replaceAll("\\-", "");

		FavoritesData fd=new FavoritesData(uid, identifier, indexField1, indexField2, 
											number, "MANUAL", "", id);
		
		if(mDatabase.insertFavorites(fd) < 0)
			return false;
		
		return true;
	}
	
	public boolean deleteFavorites(FavoriteData item)
	{
		if(mDatabase == null) return false;
		
		int        id;
		String     phoneNumber;

		id = item.getId();
        // The score update runs only when the delete succeeds. It passes the entry's phone number
        // and two zeros.
        if(mDatabase.deleteFavorite(id)){
			phoneNumber = item.getPhoneNumber();
			mDatabase.updateScoreFavorite(phoneNumber, 0, 0);
			return true;
        }
		return false;
	}

	/**
	 * Bounds are checked against the array size, not mFavoriteCount, so an in-range position past
	 * the filled entries can return null. FavoritesListView.setData has a separate branch for a
	 * null item.
	 */
	private FavoriteData read(int position) {
		if (position >= 0 && position < FAVORITES_DISPLAY_COUNT)
			return mFavoritesItems[position];
		else
			return null;
	}

	public int getCount() {
		return mFavoriteCount;
	}

	public Object getItem(int position) {
		return read(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable when the list is rebuilt.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FavoritesListView v;

		FavoriteData item = read(position);
		
		// A recycled view keeps its old entry until setData below replaces it, so both paths end
		// in the same setData call.
		if (convertView == null) {
			v = new FavoritesListView(mContext,
					  read(position));
		} else {
			v = (FavoritesListView) convertView;
		}

		v.setData(item, mEditMode);

		return v;
	}

}
