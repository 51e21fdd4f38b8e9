/*
 * Holds one contact's display name, number, contact id, photo id, its list of PhoneItem numbers
 * and a selection flag, and can be passed through a Parcel. Only the four strings go through
 * writeToParcel and the Parcel constructor, in the same order. A copy rebuilt from a Parcel
 * therefore has a null phone list and the selection flag false.
 */
package com.quaririo.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactsData implements Parcelable {

	private String mDisplayName;
	private String mPhoneNumber;
	private String mContactId;
	private String mPhotoId;
	private boolean mSelected = false;
	/**
	 * Null after the Parcel and name-only constructors; getUserPhoneList returns this list itself.
	 */
	ArrayList<PhoneItem> mUserPhoneList;
	
	public ContactsData(Parcel p) {
		mDisplayName = p.readString();
		mPhoneNumber = p.readString();
		mContactId = p.readString();
		mPhotoId = p.readString();
		mUserPhoneList = null;
	}
	
	/**
	 * Name-only entry with every other field null.
	 */
	public ContactsData(String displayName) {
		mDisplayName = displayName;
		mPhoneNumber = null;
		mContactId = null;
		mPhotoId = null;
		mUserPhoneList = null;
		mSelected = false;
	}
	
	public ContactsData(String displayName, String phoneNumber, String contactId, String photoId, ArrayList<PhoneItem> userPhoneList) {
		mDisplayName = displayName;
		mPhoneNumber = phoneNumber;
		mContactId = contactId;
		mPhotoId = photoId;
		mUserPhoneList = userPhoneList;
		mSelected = false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor, which reads the
		// strings back one by one.
		dest.writeString(mDisplayName);
		dest.writeString(mPhoneNumber);
		dest.writeString(mContactId);
		dest.writeString(mPhotoId);
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public String getContactId() {
		return mContactId;
	}
	
	public String getPhotoId() {
		return mPhotoId;
	}
	
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	
	public void setContactId(String contactId) {
		mContactId = contactId;
	}
	
	public void setPhotoId(String photoId) {
		mPhotoId = photoId;
	}
	
	public ArrayList<PhoneItem> getUserPhoneList() {
		return mUserPhoneList;
	}
	
    public void setSelected(boolean selected) {
    	mSelected = selected;
    }
    
    public boolean getSelected() {
    	return mSelected;
    }
	
    public static final Parcelable.Creator<ContactsData> CREATOR = new Parcelable.Creator<ContactsData>() {
		public ContactsData createFromParcel(Parcel in) {
			return new ContactsData(in);
		}
		
		public ContactsData[] newArray(int size) {
			return new ContactsData[size];
		}
	};
}
