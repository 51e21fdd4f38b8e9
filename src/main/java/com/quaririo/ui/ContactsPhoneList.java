/*
 * Parcelable holder for one phone entry of a contact: its id, its type label and its number.
 */
package com.quaririo.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactsPhoneList implements Parcelable {
	
	String uid;
	String phone_type;
	String phone_number;
	
	public String getUid(){
		return uid;
	}

	public String getPhoneType(){
		return phone_type;
	}
	
	public String getPhoneNumber(){
		return phone_number;
	}
	
    public static final Parcelable.Creator<ContactsPhoneList> CREATOR
	    = new Parcelable.Creator<ContactsPhoneList>() {
	
		// Reads the three strings in the order writeToParcel writes them: uid, then type, then
		// number. Changing the order on either side would swap fields.
		public ContactsPhoneList createFromParcel(Parcel in) {
			return new ContactsPhoneList( in.readString(), in.readString(), in.readString() );
		}
	
	    public ContactsPhoneList[] newArray(int size) {			
	        return new ContactsPhoneList[size];
	    }					
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uid);
		out.writeString(phone_type);
		out.writeString(phone_number);
	}	
	
	ContactsPhoneList( String uid, String phoneType, String phoneNumber ){
		this.uid = uid;
		this.phone_type = phoneType;
		this.phone_number = phoneNumber;
	}
}
