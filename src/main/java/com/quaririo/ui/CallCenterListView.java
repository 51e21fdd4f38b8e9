/*
 * One list row for a call center. It inflates call_center_list_item into itself and fills its
 * title, address and telephone text views through setData.
 */
package com.quaririo.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.PhoneNumberTextWatcher;

public class CallCenterListView extends LinearLayout {
	
	private TextView mTitle;
	private TextView mPhone;
	private TextView mAddr;
	
	public CallCenterListView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.call_center_list_item, this, true);
        
        mTitle = (TextView) findViewById(R.id.call_center_title);
        mPhone = (TextView) findViewById(R.id.call_center_telephone);
        mAddr = (TextView) findViewById(R.id.call_center_addr);
        
        // The watcher is attached once, at construction, so it sees every number that setData puts
        // into the phone view later.
        mPhone.addTextChangedListener(new PhoneNumberTextWatcher());
	}
	
	public void setData(String title, String addr, String tel) {		
		// The title is parsed as HTML, so markup such as <b> renders as styling, while the address
		// and phone are set as plain text.
		mTitle.setText(Html.fromHtml(title));
		mAddr.setText(addr);
		mPhone.setText(tel);
	}
	
	public TextView getTitle() {
		return mTitle;
	}
	
	public TextView getPhone() {
		return mPhone;
	}

}
