package com.quaririo.ui;

/**
 * One message of a conversation as the bubble rows show it. The sender is "me" for an outgoing
 * message; the time is the epoch milliseconds as text. A voice-mail notice keeps its recording
 * path in vms, otherwise vms is null.
 */
public class SmsMsgContsItem {

	private int mId;
	private int mType;
	private String mFrom;
	private String mTo;
	private String mMsg;
	private String mTime;
	private String mVMS;
	private String mFile1;
	private String mFile2;
	private String mFile3;
	private boolean mShowDay;

	public SmsMsgContsItem(int id, int type, String from, String to, String msg, String time, String vms, String file1, String file2, String file3) {
		mId = id;
		mType = type;
		mFrom = from;
		mTo = to;
		mMsg = msg;
		mTime = time;
		mVMS = vms;
		mFile1 = file1;
		mFile2 = file2;
		mFile3 = file3;
	}

	public int getSmsMsgId() {
		return mId;
	}

	public int getSmsMsgType() {
		return mType;
	}

	public String getSmsMsgFrom() {
		return mFrom;
	}

	public String getSmsMsgTo() {
		return mTo;
	}

	public String getSmsMsg() {
		return mMsg;
	}

	public String getSmsMsgTime() {
		return mTime;
	}

	public String getVMS() {
		return mVMS;
	}

	public String getSmsFile1() {
		return mFile1;
	}

	public String getSmsFile2() {
		return mFile2;
	}

	public String getSmsFile3() {
		return mFile3;
	}

	public void setFile1(String file) {
		mFile1 = file;
	}

	public void setFile2(String file) {
		mFile2 = file;
	}

	public void setFile3(String file) {
		mFile3 = file;
	}

	/**
	 * True for the first message of a calendar day, which shows the day separator above it.
	 */
	public boolean getShowDay() {
		return mShowDay;
	}

	void setShowDay(boolean showDay) {
		mShowDay = showDay;
	}
}
