/*
 * Renders one row of a recent-calls list. The constructor inflates listitem_recent into this
 * LinearLayout and keeps references to its child views. setData then fills those views from one
 * call record and stores the id, number, name, memo, rec and type, which the getters return
 * afterwards. The icons for each call type are kept in static fields shared by every row and are
 * loaded the first time a row of that type is bound.
 */
package com.quaririo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.PhoneNumberTextWatcher;

public class CallsListView extends LinearLayout {
	private TextView mNameView;
	private TextView mPhoneNumber;
	private TextView mDateView;
	private ImageView mTypeView;
	private TextView mDurationView;
	private ImageView mRecView;
	private ImageView mVMSView;
	private Context mContext;

	private int mId;
	private int mType;
	private String mNumber;
	private String mName;
	private String mMemo;
	private String mRec;

	/**
	 * Static, so one drawable per call type is shared by all instances; each is loaded in setData
	 * on first need and reused for every later row.
	 */
	private static Drawable imageIn;
	private static Drawable imageOut;
	private static Drawable imageMissed;
	private static Drawable imageVMS;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 */
	public CallsListView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this layout, which is why
		// the findViewById calls below work on this view.
		inflater.inflate(R.layout.listitem_recent, this, true);

		// Init values
		mId = 0;
		// Empty defaults mean the getters return "" rather than null before setData runs.
		mNumber = "";
		mName = "";
		mMemo = "";
		mRec = "";
		mType = 0;
		mNameView = (TextView) findViewById(R.id.txtName);
		mPhoneNumber = (TextView) findViewById(R.id.txtNumber);
		mDateView = (TextView) findViewById(R.id.txtCallDate);
		mTypeView = (ImageView) findViewById(R.id.imgCallType);
		mDurationView = (TextView) findViewById(R.id.txtDuration);
		mRecView = (ImageView) findViewById(R.id.imgRec);
		mVMSView = (ImageView) findViewById(R.id.imgVms);

		// Phone numbers filter are hard linked..
		mPhoneNumber.addTextChangedListener(new PhoneNumberTextWatcher());

	}

	/**
	 * Binds one call record to the row: type 1 is incoming, 2 outgoing, 3 missed and 5 voice mail,
	 * and any other type leaves the type icon unchanged from an earlier bind; date is epoch
	 * milliseconds and duration is in seconds.
	 */
	public void setData(int id, String name, int type, long date, long duration, int idx, String number, int lvlhide, String memo,
							 String rec) {
		// Sets id
		mId = id;
		mNumber = number;
		mName = name;

		// Without a name the number becomes the main line at 15 size in bold; with a name it is
		// the 12 size normal line under it. Each branch sets both size and style, so values left
		// from a previous bind are overwritten.
		if (name == null || name.length() == 0){
			mNameView.setVisibility(View.GONE);
			mPhoneNumber.setTextSize(15);
			mPhoneNumber.setTypeface(mPhoneNumber.getTypeface(), Typeface.BOLD);
		}else{
			mNameView.setVisibility(View.VISIBLE);
			mNameView.setText(mName);
			mPhoneNumber.setTextSize(12);
			mPhoneNumber.setTypeface(Typeface.create(mPhoneNumber.getTypeface(), Typeface.NORMAL));
		}
		mMemo = memo;
		mRec = rec;
		// Sets type

		mType = type;
		// Date
		int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_24HOUR;

		// Passing the same start and end formats a single instant, giving date and 24-hour time
		// without the year.
		String _timeString = DateUtils.formatDateRange(mContext, date, date, flags);
		mDateView.setText(_timeString);

		// The duration view is reset to visible with blue text on every bind; the missed and
		// voice-mail cases below then overwrite its text and color.
		mDurationView.setVisibility(View.VISIBLE);
		mDurationView.setText(formatDuration(duration));
		mDurationView.setTextColor(Color.argb(0xFF, 2, 161, 200));

		// A non-empty rec shows the recording icon. INVISIBLE keeps the icon's space so the row
		// layout does not shift.
		if (mRec != null && mRec.length() > 0) {
			mRecView.setVisibility(View.VISIBLE);
		} else {
			mRecView.setVisibility(View.INVISIBLE);
		}
		// Hidden by default; only type 5 with a non-empty rec makes it visible.
		mVMSView.setVisibility(View.INVISIBLE);

		String _dispnum = number;
		// For example, lvlhide=1 with idx=2 blanks the displayed number, so the number view is
		// GONE, while mNumber still holds the real number for getNumber.
		if (lvlhide == 1 && idx != 1) {
			_dispnum = "";
		}

		if (_dispnum == null || _dispnum.length() == 0) {
			mPhoneNumber.setVisibility(View.GONE);
		} else {
			mPhoneNumber.setVisibility(View.VISIBLE);
			mPhoneNumber.setText(_dispnum);
			mPhoneNumber.setTextColor(Color.argb(0xFF, 0, 0, 0));
		}
		switch (type) {
		case 1: { // incoming
			if (imageIn == null) {
				imageIn = getResources().getDrawable(R.drawable.ic_recent_receive);
			}
			mTypeView.setImageDrawable(imageIn);
		}
			break;
		case 2: { // outgoing
			if (imageOut == null) {
				imageOut = getResources().getDrawable(R.drawable.ic_recent_send);
			}
			mTypeView.setImageDrawable(imageOut);
		}
			break;
		case 3: { // missed
			if (imageMissed == null) {
				imageMissed = getResources().getDrawable(R.drawable.ic_recent_miss);
			}
			mTypeView.setImageDrawable(imageMissed);
			mDurationView.setText(getResources().getString(R.string.missed_call));
			// The missed-call label replaces the duration, shown in red with alpha 0xE9.
			mDurationView.setTextColor(Color.argb(0xE9, 0xE9, 0, 0));
		}
			break;
		// Voice mail reuses the missed-call icon and label. When a recording exists, the VMS icon
		// takes the place of the rec icon, which is forced invisible.
		case 5: { // voice mail
			if (imageVMS == null) {
				imageVMS = getResources().getDrawable(R.drawable.ic_recent_miss);
			}
			mTypeView.setImageDrawable(imageVMS);
			mDurationView.setText(getResources().getString(R.string.missed_call));
			mDurationView.setTextColor(Color.argb(0xFF, 0xE9, 0, 0));
			if (mRec != null && mRec.length() > 0)
				mVMSView.setVisibility(View.VISIBLE);
			mRecView.setVisibility(View.INVISIBLE);
		}
			break;
		}

	}

	/**
	 * Splits seconds into whole minutes and the remainder for calls_duration_format; for example,
	 * 135 gives min 2 and sec 15, and anything under 60 keeps min at 0.
	 */
	private String formatDuration(long duration) {
		long min, sec;
		min = 0;
		sec = duration;
		if (sec >= 60) {
			min = sec / 60;
			sec -= min * 60;

		}

		return mContext.getString(R.string.calls_duration_format, min, sec);
	}

	/***********************************************************************/
	/** Get Methods **/
	/***********************************************************************/

	/**
	 * Gets the id
	 * 
	 * @return the id
	 */
	@Override
	public int getId() {
		// Overrides View.getId, so anyone calling getId on this row gets the call record id from
		// setData or setId.
		return mId;
	}

	/**
	 * Sets the id
	 */
	@Override
	public void setId(int aId) {
		// Stores only into mId and does not call super, so the View's own id is left unchanged.
		mId = aId;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}
	public String getName() {
		return mName;
	}
	public String getMemo() {
		return mMemo;
	}
	public String getRec() {
		return mRec;
	}
	public int getType() {
		return mType;
	}
}
