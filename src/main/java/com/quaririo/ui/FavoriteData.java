/*
 * Holds one favorite entry as a mutable value: a numeric id, display name, phone number, contact
 * id, photo id, register type and memo, plus a selection flag. The constructor always starts the
 * flag as false, and every field can be overwritten later through its setter, which is how the
 * list adapter turns an existing entry into the "new_add" placeholder.
 */
package com.quaririo.ui;

public class FavoriteData {

	private int        mId;
	private String 	   mDisplayName;
	private String 	   mPhoneNumber;
	private String     mContactId;
	private String     mPhotoId;
	private String     mMemo;
	private String     mRegisterType;
	private boolean    mSelected = false;

	/**
	 * Argument order differs from field order: register type comes before memo, so callers must
	 * pass them in that position.
	 */
	public FavoriteData(int id, String displayName, String phoneNumber, String contactid, String photoid, String registerType, String memo)
	{
		mId          = id;
		mDisplayName = displayName;
		mPhoneNumber = phoneNumber;
		mContactId 	 = contactid;
		mPhotoId     = photoid;
		mRegisterType= registerType;
		mSelected    = false;
		mMemo		 = memo;
	}
	
	public int getId()
	{
		return mId;
	}

	public String getMemo()
	{
		return mMemo;
	}
	public String getRegisterType()
	{
		return mRegisterType;
	}
	public String getDisplayName()
	{
		return mDisplayName;
	}

	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}

	public String getContactId()
	{
		return mContactId;
	}

	public String getPhotoId()
	{
		return mPhotoId;
	}
	
	public void setDisplayName(String displayName)
	{
		mDisplayName = displayName;		
	}

	public void setPhoneNumber(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;		
	}
	
	public void setId(int id)
	{
		mId = id;
	}

	public void setContactId(String contactid)
	{
		mContactId = contactid;
	}
	
	public void setRegisterType(String registerType)
	{
		mRegisterType=registerType;
	}
	
	public void setPhotoId(String photoid)
	{
		mPhotoId = photoid;
	}

	public void setMemo(String memo)
	{
		mMemo = memo;
	}
	
	/**
	 * The selection flag lives only in memory and no other setter or the constructor arguments
	 * change it.
	 */
	public void setSelected(boolean selected) {
		this.mSelected=selected;
		
	}
	public boolean getSelected() {
		return this.mSelected;
	}

}
