package com.quaririo.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaririo.db.DBManager;
import com.quaririo.db.SmsMsgData;
import com.quaririo.maaltalk.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * List adapter over the messages exchanged with one number, oldest first. It keeps its own
 * database connection open from construction until destroyAdapter. Selection is kept by message
 * id, so it survives reloads and recycled rows.
 */
public class SmsMsgContsListAdapter extends BaseAdapter {
	static String THIS_FILE = "DIAL070_SMSMSG_CONTS_ADAPTER";

	private Context mContext;
	private DBManager mDatabase;
	private ArrayList<SmsMsgContsItem> mItems;
	private ArrayList<Integer> mCheckedList;
	private boolean mSelectMode;
	private String mUserName;

	public SmsMsgContsListAdapter(Context context) {
		mContext = context;
		mItems = new ArrayList<SmsMsgContsItem>();
		mCheckedList = new ArrayList<Integer>();
		mSelectMode = false;

		mDatabase = new DBManager(mContext);
		mDatabase.open();
	}

	public void destroyAdapter() {
		mItems.clear();
		if ((mDatabase != null) && (mDatabase.isOpen() == true)) {
			mDatabase.close();
		}
	}

	/**
	 * Replaces the rows with every message to or from the number.
	 */
	public void loadSmsMsgContsData(String number) {
		mItems.clear();
		if (number == null) {
			return;
		}
		addRows(mDatabase.getSmsMsg(number));
	}

	/**
	 * Appends the unread messages of the number that are not shown yet, e.g. one that just arrived
	 * or was just sent.
	 */
	public void loadMoreSmsMsgContsData(String number) {
		if (number == null) {
			return;
		}
		addRows(mDatabase.getMoreSmsMsg(number));
	}

	private void addRows(Cursor c) {
		if (c == null) {
			return;
		}

		String vmsTitle = mContext.getString(R.string.pns_vms_title) + "|";
		while (c.moveToNext()) {
			int id = c.getInt(c.getColumnIndex(SmsMsgData.FIELD_ID));
			if (indexOf(id) >= 0) {
				continue;
			}

			String msg = c.getString(c.getColumnIndex(SmsMsgData.FIELD_MSG));
			String vms = null;
			// A voice-mail notice is stored as "<title>|<recording path>".
			if (msg != null && msg.startsWith(vmsTitle)) {
				vms = msg.substring(vmsTitle.length());
				msg = msg.substring(0, vmsTitle.length() - 1);
			}

			mItems.add(new SmsMsgContsItem(id,
					c.getInt(c.getColumnIndex(SmsMsgData.FIELD_MSG_TYPE)),
					c.getString(c.getColumnIndex(SmsMsgData.FIELD_FROM)),
					c.getString(c.getColumnIndex(SmsMsgData.FIELD_TO)),
					msg,
					String.valueOf(c.getLong(c.getColumnIndex(SmsMsgData.FIELD_DATE))),
					vms,
					c.getString(c.getColumnIndex(SmsMsgData.FIELD_FILE1)),
					c.getString(c.getColumnIndex(SmsMsgData.FIELD_FILE2)),
					c.getString(c.getColumnIndex(SmsMsgData.FIELD_FILE3))));
		}
		c.close();

		markDays();
	}

	/**
	 * Flags the first message of each calendar day (local time) for the day separator.
	 */
	private void markDays() {
		Calendar cal = Calendar.getInstance();
		int lastDay = -1;
		for (SmsMsgContsItem item : mItems) {
			long time = 0;
			try {
				time = Long.parseLong(item.getSmsMsgTime());
			} catch (NumberFormatException e) {
				time = 0;
			}
			cal.setTimeInMillis(time);
			int day = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
			item.setShowDay(day != lastDay);
			lastDay = day;
		}
	}

	private int indexOf(int msgId) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getSmsMsgId() == msgId) {
				return i;
			}
		}
		return -1;
	}

	public void setRead(String number) {
		if (number != null) {
			mDatabase.updateReadSmsMsg(number);
		}
	}

	public void setUserName(String name) {
		mUserName = name;
	}

	public void setSelectMode(boolean mode) {
		mSelectMode = mode;
	}

	public void delete(int msgId) {
		mDatabase.deleteSmsMsg(msgId);
		int pos = indexOf(msgId);
		if (pos >= 0) {
			mItems.remove(pos);
		}
		mCheckedList.remove(Integer.valueOf(msgId));
		markDays();
	}

	public void setCheckedItem(int msgId, boolean checked) {
		Integer id = Integer.valueOf(msgId);
		if (checked) {
			if (!mCheckedList.contains(id)) {
				mCheckedList.add(id);
			}
		} else {
			mCheckedList.remove(id);
		}
	}

	public void setCheckedAllItem(boolean checked) {
		mCheckedList.clear();
		if (checked) {
			for (SmsMsgContsItem item : mItems) {
				mCheckedList.add(Integer.valueOf(item.getSmsMsgId()));
			}
		}
	}

	public ArrayList<Integer> getCheckedList() {
		return mCheckedList;
	}

	public int getCheckedCount() {
		return mCheckedList.size();
	}

	public void checkClear() {
		mCheckedList.clear();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int pos) {
		if (pos < 0 || pos >= mItems.size()) {
			return null;
		}
		return mItems.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		if (pos < 0 || pos >= mItems.size()) {
			return -1;
		}
		return mItems.get(pos).getSmsMsgId();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		SmsMsgContsItem item = mItems.get(pos);
		SmsMsgContsListView view;

		if (convertView instanceof SmsMsgContsListView) {
			view = (SmsMsgContsListView) convertView;
		} else {
			view = new SmsMsgContsListView(mContext, this, mDatabase, item);
		}

		view.setSmsMsgContsData(item, mSelectMode, mCheckedList.contains(Integer.valueOf(item.getSmsMsgId())));
		return view;
	}
}
