/*
 * Row view for one contact. It inflates the contact item layout into itself and holds the name,
 * phone, id and icon views. It also keeps the ContactsData it shows, which getItem returns.
 * Adapters create it once and refill it through setData and setItem when the list recycles it.
 */
package com.quaririo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.CircleImageView;
import com.quaririo.utils.Log;
import com.quaririo.utils.PhoneNumberTextWatcher;

public class ContactsListView extends LinearLayout {

	private Context mContext;
	private TextView mUserName;	
	private TextView mUserPhone;	
	private CircleImageView mUserIcon;
	private TextView mUserId;
	
	private ContactsData mUserItem = null;
	
	/**
	 * The default photo is loaded on the first setData call and shared by every row.
	 */
	private static Drawable imagePhoto = null;
	
	public ContactsListView(Context context, ContactsData item ) {
		super(context);
		
		mContext = context;		
		LayoutInflater li = (LayoutInflater)context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		
		li.inflate(R.layout.contacts_list_item, this, true);
		
		mUserIcon = (CircleImageView)findViewById(R.id.contacts_user_icon);
		mUserName = (TextView)findViewById(R.id.contacts_user_name);
		mUserPhone = (TextView)findViewById(R.id.contacts_user_phone);
		// The watcher is attached once per view and sees every later setText on the phone field.
		mUserPhone.addTextChangedListener(new PhoneNumberTextWatcher());
		mUserId = (TextView)findViewById(R.id.contacts_user_id);		
		mUserItem = item;
	}

	public void setData( String name, String phone, String id, String photo ) {
		
		mUserName.setText(name);
		// The phone string is parsed as HTML before it is shown.
		mUserPhone.setText(Html.fromHtml(phone));
		mUserId.setText(id);

		if(imagePhoto == null)
			imagePhoto	= getResources().getDrawable(R.drawable.ic_contact_default_photo);
		
		// A contact with no id or no photo string gets the default drawable; otherwise the photo
		// string is parsed as a URI.
		if( id == null)
		{
			mUserIcon.setImageDrawable(imagePhoto);
		} 
		else if( photo != null )
		{
			Log.i("ContactListView","photo_id:"+photo);
			mUserIcon.setImageURI( Uri.parse( photo ) );
		} 
		else
		{
			mUserIcon.setImageDrawable(imagePhoto);
		}
	}
	
	public TextView getUserName(){
		return mUserName;
	}
	
	public TextView getUserPhone(){
		return mUserPhone;
	}
	
	public void setItem( ContactsData item ){
		mUserItem = item;
	}
	
	public ContactsData getItem( ){
		return mUserItem;
	}

	public void setUserIcon(Drawable icon) {
		mUserIcon.setImageDrawable(icon);
	}
}
