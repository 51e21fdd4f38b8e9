package com.quaririo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaririo.db.DBManager;
import com.quaririo.maaltalk.R;

/**
 * Memo editor for one recent-calls row (extra TYPE "CALLS", row ID). Saving stores the memo and
 * deleting clears it; both return RESULT_OK with the stored text in extra MEMO ("" once cleared).
 * Closing returns RESULT_CANCELED and changes nothing.
 */
public class PopupMemo extends Activity {

	private String mType;
	protected int mId;
	private EditText mEditMemo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_memo_page);

		Intent intent = getIntent();
		mType = intent.getStringExtra("TYPE");
		mId = intent.getIntExtra("ID", -1);
		String memo = intent.getStringExtra("MEMO");

		((TextView) findViewById(R.id.memo_page_name)).setText(intent.getStringExtra("NAME"));
		((TextView) findViewById(R.id.memo_page_phone)).setText(intent.getStringExtra("PHONE"));
		mEditMemo = (EditText) findViewById(R.id.memo_page_edit);
		if (memo != null) {
			mEditMemo.setText(memo);
			mEditMemo.setSelection(memo.length());
		}

		((Button) findViewById(R.id.memo_page_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveMemo(mEditMemo.getText().toString().trim());
			}
		});
		((Button) findViewById(R.id.memo_page_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveMemo("");
			}
		});
		((Button) findViewById(R.id.memo_page_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	protected void saveMemo(String memo) {
		if ("CALLS".equals(mType) && mId >= 0) {
			DBManager db = new DBManager(this);
			try {
				db.open();
				if (memo.length() > 0) {
					db.updateCallsMemo(mId, memo);
				} else {
					db.deleteCallsMemo(mId);
				}
			} finally {
				db.close();
			}
		}

		Intent result = new Intent();
		result.putExtra("MEMO", memo);
		setResult(RESULT_OK, result);
		finish();
	}
}
