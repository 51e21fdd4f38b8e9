/*
 * Reads a contact's photo and phone numbers through the Android contacts provider, overriding
 * ContactsWrapper. The photo is decoded from the provider's photo stream into a Bitmap, and the
 * result is null when nothing could be read. Phone numbers come from two queries for the same
 * contact id. The phone data rows are read first, then instant-messaging rows whose custom
 * protocol is "sip", so SIP addresses follow the phone numbers in the returned list.
 */
package com.quaririo.sip.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quaririo.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactsUtils5 extends ContactsWrapper {
	@Override
	public Bitmap getContactPhoto(Context context, Uri contactUri, Integer defaultPhotoId){
		Bitmap contactPhotoBitmap = null;
		InputStream photoDataStream = null;
		try
		{
			photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
			// Any failure while opening or decoding, including OutOfMemoryError, is caught below
			// and leaves the result null instead of throwing.
			contactPhotoBitmap = BitmapFactory.decodeStream(photoDataStream);
			if (contactPhotoBitmap!=null){//photo downloaded successfully
				Log.d("Contacts5", "Success! Photo Bitmap ready to load");
			}

		}catch(java.lang.OutOfMemoryError e)
		{
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (photoDataStream != null) {
				try {
					photoDataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return contactPhotoBitmap;
	}
	@Override
	public ArrayList<Phone> getPhoneNumbers(Context context, String contactId) {
		String normalized;
		String name;
		String type;

		ArrayList<Phone> phones = new ArrayList<Phone>();
		Uri phoneNumberUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		String[] projection = null;
		// A null projection returns every column, and the contact id is bound as a selection
		// argument.
		Cursor phoneNumberCursor = context.getContentResolver().query(phoneNumberUri, projection, "contact_id = ?", new String[] {contactId}, null);
		if (phoneNumberCursor != null){
			while (phoneNumberCursor.moveToNext()) {
				// In phone rows, data1 holds the number and data2 its type code, read here as a
				// string, so each Phone pairs a number with that code.
				normalized = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex("data1"));
				type = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex("data2"));
				phones.add(new Phone(normalized,type));
			}
			phoneNumberCursor.close();
		}

		// SIP 주소 추가 (커스텀 프로토콜 "sip" 인 메신저 항목)
		Uri sipUri = ContactsContract.Data.CONTENT_URI;
		String strWhere =
				ContactsContract.Data.CONTACT_ID + " = ? AND " +
						ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[]{contactId,
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
		Cursor imCursor = context.getContentResolver().query(sipUri, projection, strWhere, whereParameters, null);
		if (imCursor != null) {
			while (imCursor.moveToNext()) {
				// A row counts only when its protocol is the custom one and the custom name is
				// "sip" in any letter case; its data value is added with the type "sip".
				if (imCursor.getInt(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL)) == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
					if (imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL))
							.equalsIgnoreCase("sip")) {
						name = imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
						phones.add(new Phone(name, "sip"));
					}
				}
			}

			imCursor.close();
		}
		return phones;
	}
}
