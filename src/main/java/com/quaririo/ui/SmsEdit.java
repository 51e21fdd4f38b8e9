/*
 * Lets the user pick conversations from a list and delete them. onCreate connects the list rows, a
 * select-all row and the delete and cancel buttons to an SmsListAdapter, which tracks the checked
 * phone numbers. After the user confirms, deleteSmsList shows a progress dialog and runs
 * deleteSelectItems on a worker thread. That thread then posts mDeleteResults back through the
 * handler to close the dialog and the screen. The adapter's database connection is opened when the
 * adapter is built and closed in onDestroy.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quaririo.db.DBManager;
import com.quaririo.maaltalk.R;

import java.util.ArrayList;

public class SmsEdit extends Activity{		
	private Context mContext;

	private Button mCancel;
	private Button mDelete;
	private ProgressDialog mProgressDialog;
	/**
	 * Created on the main thread when the activity is built, so runnables posted from the delete
	 * thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	private CheckBox mCheckBoxAllItem;
	/**
	 * Copies the select-all checkbox state after a tap on the select-all row.
	 */
	private boolean mAllItemChecked;	

	private ListView mSmsListView;	
	private LinearLayout mSelectAllItem;
	SmsListAdapter mAdapter;
	

	/**
	 * Runs on the UI thread once deleteSelectItems has finished, so the progress dialog is
	 * dismissed before the activity closes.
	 */
	final Runnable mDeleteResults = new Runnable() {
		public void run() {
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			finish();
		}
	};	

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.sms_edit_activity);
        
        mAllItemChecked = false;
        
        mDelete = (Button)findViewById(R.id.btn_sms_edit_delete);
        // Disabled while nothing is checked; the row and select-all handlers turn it on and off.
        mDelete.setEnabled(false);
		mDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Resources resource = mContext.getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				alertDialog.setTitle(R.string.delete_sms);
				alertDialog.setMessage(resource.getString(R.string.delete_question));
		    	// Only the yes button starts deletion; the no listener is empty, so that choice
		    	// just closes the dialog.
		    	alertDialog.setButton(resource.getString(R.string.yes), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			deleteSmsList();
		    		}
		    	});
		    	alertDialog.setButton2(resource.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });		    	
		    	alertDialog.show();					
		    	return;
			}
		});
        
		mCancel = (Button)findViewById(R.id.btn_sms_edit_cancel);
		mCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mSmsListView = (ListView)findViewById(R.id.sms_edit_list);		
		mSmsListView.setClickable(true);
		mSmsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {
				// Every row tap clears the select-all box first, because deleteSelectItems takes
				// the delete-everything path whenever it is checked. It is checked again below
				// only when every row ends up selected.
				mCheckBoxAllItem.setChecked(false);
				// Rows are SmsMsgListView instances created by SmsListAdapter.getView, which is
				// why this cast holds.
				SmsMsgListView smsView = (SmsMsgListView)view;				
				CheckBox cb = (CheckBox)smsView.findViewById(R.id.cb_select_item);
				cb.setChecked(!cb.isChecked());
				
				// Selection is stored by phone number rather than position, so it survives row
				// recycling. Example: with 3 rows and 2 checked, delete is enabled but the box
				// stays unchecked; checking the third gives 3 == 3, and the box is checked.
				mAdapter.setCheckedItem(smsView.getNumber(), cb.isChecked());
				if (mAdapter.getCheckedCount() > 0) {
					mDelete.setEnabled(true);
				} else {
					mDelete.setEnabled(false);
				}
				if (mAdapter.getCheckedCount() == mAdapter.getCount()) {
					mCheckBoxAllItem.setChecked(true);
				}
			}
		});
		mSelectAllItem = (LinearLayout)findViewById(R.id.allitem);
		mCheckBoxAllItem = (CheckBox)findViewById(R.id.check_all_item);
		// The checkbox ignores direct taps, so the whole enclosing row acts as the toggle.
		mCheckBoxAllItem.setClickable(false);
		mSelectAllItem.setClickable(true);
		mSelectAllItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCheckBoxAllItem.setChecked(!mCheckBoxAllItem.isChecked());
				mAllItemChecked = mCheckBoxAllItem.isChecked();
				mDelete.setEnabled(mAllItemChecked);
				// setCheckedAllItem either fills the selection with every number in the cursor or
				// clears it; notifyDataSetChanged then redraws each row's checkbox.
				mAdapter.setCheckedAllItem(mAllItemChecked);
				mAdapter.notifyDataSetChanged(); //For Update View
			}
		});
				
		mAdapter = new SmsListAdapter(this);
		mAdapter.loadSmsMsgData();
		// Delete mode is passed to each row's setView, along with that row's checked state.
		mAdapter.setDeleteMode(true);
		mSmsListView.setAdapter(mAdapter);
    }
	
	private void deleteSmsList() {
		Resources resource = mContext.getResources();
		String title = resource.getString(R.string.delete_select_item);
		String msg = resource.getString(R.string.delete_select_item_desc);
		// This dialog stays up until mDeleteResults dismisses it.
		mProgressDialog = ProgressDialog.show(SmsEdit.this, title, msg,
				false);
		// The database work runs off the UI thread. This thread reads the select-all checkbox and
		// the adapter's checked list while the progress dialog is showing.
		Thread th = new Thread() {
			public void run() {
				deleteSelectItems();
				handler.post(mDeleteResults);
			}
		};
		th.start();
		return;			
	}
	
	/**
	 * Uses its own DBManager, separate from the adapter's connection. With select-all checked, it
	 * wipes all messages and, only if that succeeds, all list entries. Otherwise, for each checked
	 * number, it deletes that number's messages and removes the list entry only when the message
	 * delete reported success.
	 */
	private boolean deleteSelectItems() {
		String number = "";
		DBManager dbManager = new DBManager(mContext);
		dbManager.open();
		if (mCheckBoxAllItem.isChecked() == true) {
			if (dbManager.deleteAllSmsMsg()) {
				dbManager.deleteAllSmsList();
			}
		} else {
			ArrayList<String> selectedNumber = mAdapter.getCheckedList();
			for (int index=0; index<selectedNumber.size(); index++) {
				number = selectedNumber.get(index);
				if (dbManager.deleteSmsMsg(number)) {
					dbManager.deleteSmsList(number);
				}
			}
			// Clears the selection only on the per-number path.
			mAdapter.checkClear();
		}
		dbManager.close();
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor and the database connection the adapter opened in its constructor.
		mAdapter.destroyAdapter();
	}
}
