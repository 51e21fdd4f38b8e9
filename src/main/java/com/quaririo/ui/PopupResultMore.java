package com.quaririo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quaririo.maaltalk.R;

import java.util.ArrayList;

/**
 * Shows every contact the dial pad search matched (extra RESULT, numbers with the matched digits
 * marked up in HTML). A tap returns RESULT_OK with DisplayName and the plain PhoneNumber.
 */
public class PopupResultMore extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_result_more_page);

		ArrayList<ContactsData> result = getIntent().getParcelableArrayListExtra("RESULT");
		if (result == null) {
			result = new ArrayList<ContactsData>();
		}

		final ContactsResultAdapater adapter = new ContactsResultAdapater(this);
		adapter.setData(result);

		ListView list = (ListView) findViewById(R.id.result_more_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactsData item = (ContactsData) adapter.getItem(position);
				if (item == null) {
					return;
				}

				String phone = item.getPhoneNumber() == null ? "" : Html.fromHtml(item.getPhoneNumber()).toString();
				Intent data = new Intent();
				data.putExtra("DisplayName", item.getDisplayName());
				data.putExtra("PhoneNumber", phone);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		((Button) findViewById(R.id.result_more_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
