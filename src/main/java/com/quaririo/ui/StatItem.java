package com.quaririo.ui;

/**
 * One block of a network quality measurement: the average round-trip time in ms, the loss value
 * and the label shown under the point on the chart.
 */
public class StatItem {

	private int mRTT;
	private int mLOSS;
	private int mIndex;
	private String mStatDate;

	public StatItem(int rtt, int loss, int index, String statDate) {
		mRTT = rtt;
		mLOSS = loss;
		mIndex = index;
		mStatDate = statDate;
	}

	public int getRTT() {
		return mRTT;
	}

	public int getLOSS() {
		return mLOSS;
	}

	public String getStatDate() {
		return mStatDate;
	}
}
