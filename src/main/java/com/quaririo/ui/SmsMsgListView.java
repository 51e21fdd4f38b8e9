package com.quaririo.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.ContactHelper;

/**
 * One row of the conversation list: the contact name (or the number when the number is not in
 * the contacts), the last message, its date and the count of unread messages. In delete mode the
 * row shows a checkbox that the list toggles itself.
 */
public class SmsMsgListView extends LinearLayout {

	private Context mContext;
	private CheckBox mCheck;
	private TextView mNameView;
	private TextView mMsgView;
	private TextView mDateView;
	private TextView mNewView;

	private String mNumber;
	private String mName;

	public SmsMsgListView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sms_msg_list_row, this, true);

		mCheck = (CheckBox) findViewById(R.id.cb_select_item);
		mNameView = (TextView) findViewById(R.id.sms_row_name);
		mMsgView = (TextView) findViewById(R.id.sms_row_last_msg);
		mDateView = (TextView) findViewById(R.id.sms_row_date);
		mNewView = (TextView) findViewById(R.id.sms_row_new_count);
	}

	public void setView(boolean deleteMode, boolean checked) {
		mCheck.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
		mCheck.setChecked(deleteMode && checked);
	}

	public void setData(String number, int msgType, long lastDate, String lastMsg, int newMsg) {
		mNumber = number;
		mName = null;
		if (number != null && number.length() > 0) {
			mName = ContactHelper.getContactsNameByPhoneNumber(mContext, number);
		}

		mNameView.setText(mName != null && mName.length() > 0 ? mName : number);
		mMsgView.setText(lastMsg);

		if (lastDate > 0) {
			int flags = DateUtils.isToday(lastDate) ? DateUtils.FORMAT_SHOW_TIME
					: (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
			mDateView.setText(DateUtils.formatDateTime(mContext, lastDate, flags));
		} else {
			mDateView.setText("");
		}

		if (newMsg > 0) {
			mNewView.setText(String.valueOf(newMsg));
			mNewView.setVisibility(View.VISIBLE);
		} else {
			mNewView.setVisibility(View.GONE);
		}
	}

	public String getNumber() {
		return mNumber;
	}

	/**
	 * The contact name of the number, or null when the number is not in the contacts.
	 */
	public String getName() {
		return mName;
	}
}
