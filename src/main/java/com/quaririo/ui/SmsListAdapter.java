/*
 * Supplies conversation-list rows from a cursor returned by DBManager.getAllSmsList and keeps the
 * set of checked phone numbers used in delete mode. The constructor opens a database connection
 * kept for the adapter's lifetime, and destroyAdapter closes it together with the cursor. Rows
 * appear only after loadSmsMsgData, since getCount is 0 while the cursor is null. getView moves
 * the cursor to the requested position and copies its columns into a SmsMsgListView.
 */
package com.quaririo.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaririo.db.DBManager;
import com.quaririo.db.SmsListData;
import com.quaririo.maaltalk.R;

import java.util.ArrayList;

public class SmsListAdapter extends BaseAdapter {	
	static String THIS_FILE = "DIAL070_SMSLIST_ADAPTER";
	
	private Context mContext;
	private Cursor mCursor;
	private DBManager mDatabase;
	private boolean mDeleteMode;
	/**
	 * Passed to getAllSmsList on the next loadSmsMsgData call; setting it does not reload by
	 * itself.
	 */
	private int mOption;
	/**
	 * Checked phone numbers; setCheckedItem keeps each number at most once.
	 */
	private ArrayList<String> mSelectedList;
	
	public SmsListAdapter(Context context) {
		this.mContext = context;
		mOption = 0;
		mDeleteMode = false;
		mCursor = null;
		mSelectedList = new ArrayList<String>();
		
		mDatabase = new DBManager(mContext);
		mDatabase.open();
	}

	public void destroyAdapter(){
		if (mCursor != null) {
			mCursor.close();
		}
		if ((mDatabase != null) && (mDatabase.isOpen() == true)) {
			mDatabase.close();
		}		
	}

	/**
	 * Deletes the number's messages and then its list entry through the adapter's own connection;
	 * the cursor is not reloaded.
	 */
	public void delete(String phone) {
		mDatabase.deleteSmsMsg(phone);
		mDatabase.deleteSmsList(phone);	
	}

	public void setQueryOption(int option) {
		mOption = option;
	}

	public void setDeleteMode(boolean mode) {
		mDeleteMode = mode;
	}


	/**
	 * Closes any previous cursor before replacing it, and returns false when the query yields
	 * null.
	 */
	public boolean loadSmsMsgData() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		mCursor = mDatabase.getAllSmsList(mOption);
		return ((mCursor == null) ? false : true);
	}

	/**
	 * Returns false when there is no cursor or moveToPosition rejects the position.
	 */
	private boolean move(int pos) {
		if (mCursor == null) {
			return false;
		}	
		return mCursor.moveToPosition(pos);
	}


	/**
	 * Adds a number only if absent and removes it by value if present, so repeating a call with
	 * the same arguments changes nothing.
	 */
	public boolean setCheckedItem(String number, boolean checked) {
		if (mSelectedList == null) {
			return false;
		}
		if (checked == true) {
			if (mSelectedList.contains(number) == false) {
				mSelectedList.add(number);
			}
		} else {
			if (mSelectedList.contains(number)) {
				mSelectedList.remove(number);
			}
		}
		return true;
	}

	/**
	 * Always clears first. When checking, it walks the cursor from its first row and collects
	 * every phone number, leaving the cursor past the end; getView repositions it through move.
	 */
	public boolean setCheckedAllItem(boolean checked) {
		if (mSelectedList == null) {
			return false;
		}		
		mSelectedList.clear();
		if (checked == true) {
			if ((mCursor != null) && (mCursor.getCount() != 0)) {
				mCursor.moveToFirst();
				do {
					mSelectedList.add(mCursor.getString(mCursor.getColumnIndex(SmsListData.FIELD_PHONE_NUMBER)));						
				} while(mCursor.moveToNext()); 		
			}
		}
		return true;
	}

	public ArrayList<String> getCheckedList() {
		// Returns the adapter's own list, so later toggles or checkClear change what the caller
		// holds.
		return mSelectedList;
	}
	
	public int getCheckedCount() {
		return mSelectedList.size();
	}

	public void checkClear() {
		mSelectedList.clear();
	}

	public int getCount() {
		if (mCursor == null) {
			return 0;
		}	 
		return mCursor.getCount();
	}

	public Object getItem(int pos) {		
		return null;
	}

	public long getItemId(int pos) {
		return (long)pos;
	}
	

	public View getView(int pos, View convertView, ViewGroup parent) {
		SmsMsgListView smsListView;

		// Reuses a recycled row when one is given and creates a new one otherwise.
		if (convertView == null) {
			smsListView = new SmsMsgListView(mContext);
		} else {
			smsListView = (SmsMsgListView)convertView;
		}

		if (move(pos) == false) {
			return null;
		}

		String number = mCursor.getString(mCursor.getColumnIndex(SmsListData.FIELD_PHONE_NUMBER));
		String lastMsg = mCursor.getString(mCursor.getColumnIndex(SmsListData.FIELD_LAST_MSG));
		long lastDate = mCursor.getLong(mCursor.getColumnIndex(SmsListData.FIELD_LAST_DATE));
		int msgType = mCursor.getInt(mCursor.getColumnIndex(SmsListData.FIELD_MSG_TYPE));
		int newMsg = mCursor.getInt(mCursor.getColumnIndex(SmsListData.FIELD_NEW_MSG));


		String title = mContext.getString(R.string.pns_vms_title);
		// A last message that starts with the voicemail title followed by "|" is cut at the first
		// "|". With title "X", the text "X|12|abc" is shown as "X".
		if (lastMsg.startsWith(title+"|")) {
			String[] vmsMsgArray = lastMsg.split("\\|");
			lastMsg = vmsMsgArray[0];
		}

		// Checked state is looked up by number, matching how SmsEdit records selections.
		smsListView.setView(mDeleteMode, mSelectedList.contains(number));
		smsListView.setData(number, msgType, lastDate, lastMsg, newMsg);		
		return smsListView;
	}
}
