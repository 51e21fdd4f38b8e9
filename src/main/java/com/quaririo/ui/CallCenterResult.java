package com.quaririo.ui;

/**
 * One call-center entry: a name, its address and telephone number, as read from the bundled list
 * or from a place search.
 */
public class CallCenterResult {

	private String mTitle;
	private String mAddress;
	private String mDescription;
	private String mCode;
	private String mTelephone;
	private String mMapX;
	private String mMapY;

	public CallCenterResult() {
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getTelephone() {
		return mTelephone;
	}

	public void setTelephone(String telephone) {
		mTelephone = telephone;
	}

	public void setMapX(String mapX) {
		mMapX = mapX;
	}

	public void setMapY(String mapY) {
		mMapY = mapY;
	}
}
