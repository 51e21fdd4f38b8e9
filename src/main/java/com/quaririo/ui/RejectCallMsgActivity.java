package com.quaririo.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Edits the messages offered when an incoming call is declined with an SMS. The list is kept in
 * the REJECT_CALL_MSG preference as {"list":[...]}, the form InCall reads; an empty preference
 * means the default list. Every change is stored at once.
 */
public class RejectCallMsgActivity extends AppCompatActivity {
	private static final String THIS_FILE = "DIAL070_REJECT_CALL_MSG";

	private AppPrefs mPrefs;
	private ArrayList<String> mMsgList = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private EditText mEditMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reject_call_msg_page);
		setTitle(R.string.reject_call_with_sms);

		mPrefs = new AppPrefs(this);
		loadList();

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mMsgList);
		ListView list = (ListView) findViewById(R.id.reject_msg_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(RejectCallMsgActivity.this)
						.setMessage(mMsgList.get(position))
						.setPositiveButton(R.string.nui_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mMsgList.remove(position);
								saveList();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		});

		mEditMsg = (EditText) findViewById(R.id.reject_msg_edit);
		((Button) findViewById(R.id.reject_msg_add)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = mEditMsg.getText().toString().trim();
				if (msg.length() == 0 || mMsgList.contains(msg)) {
					return;
				}
				mMsgList.add(msg);
				mEditMsg.setText("");
				saveList();
			}
		});

		((Button) findViewById(R.id.reject_msg_reset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPrefs.setPreferenceStringValue(AppPrefs.REJECT_CALL_MSG, "");
				loadList();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void loadList() {
		String json = mPrefs.getPreferenceStringValue(AppPrefs.REJECT_CALL_MSG);
		if (json == null || json.trim().length() == 0) {
			json = mPrefs.getRejectCallMsgOriginArr();
		}

		mMsgList.clear();
		try {
			JSONArray arr = new JSONObject(json).getJSONArray("list");
			for (int i = 0; i < arr.length(); i++) {
				mMsgList.add(arr.getString(i));
			}
		} catch (JSONException e) {
			Log.e(THIS_FILE, "bad list: " + json);
		}
	}

	private void saveList() {
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("list", new JSONArray(mMsgList));
			mPrefs.setPreferenceStringValue(AppPrefs.REJECT_CALL_MSG, jsonobj.toString());
		} catch (JSONException e) {
			Log.e(THIS_FILE, "JSONException:" + e.getMessage());
		}
		mAdapter.notifyDataSetChanged();
	}
}
