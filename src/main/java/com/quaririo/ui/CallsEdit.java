/*
 * Lets the user tick recent-call rows and delete them. Row taps and the select-all row update the
 * adapter's selection, and the delete button stays enabled only while something is selected. After
 * confirmation, deleteRecentCalls shows a progress dialog and runs deleteSelectItems on a worker
 * thread. The worker then posts mDeleteResults through handler, which closes the dialog and
 * finishes the activity.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quaririo.db.DBManager;
import com.quaririo.maaltalk.R;

import java.util.ArrayList;

public class CallsEdit extends Activity {
    private Context mContext;
    private Button mDelete, mCancel;
    private ListView mCallsListView;
    CallsListAdapter mAdapter;
    private LinearLayout mSelectAllItem;
    private CheckBox mCheckBoxAllItem;
    private boolean mAllItemChecked;
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the thread that creates the activity, so mDeleteResults posted from the worker
     * thread runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Dismisses the dialog only if it exists and is still showing, then always finishes the
     * activity.
     */
    final Runnable mDeleteResults = new Runnable() {
        public void run() {
            if( mProgressDialog != null && mProgressDialog.isShowing() )
                mProgressDialog.dismiss();

            finish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.calls_edit_activity);

        mAllItemChecked = false;

        mDelete = (Button)findViewById(R.id.btn_calls_delete);
        // Nothing is selected yet; the row and select-all listeners below keep this in step with
        // the selection.
        mDelete.setEnabled(false);
        mDelete.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                Resources r = mContext.getResources();
                AlertDialog deleteDialog = new AlertDialog.Builder(mContext).create();
                deleteDialog.setTitle(R.string.delete_calls);
                deleteDialog.setMessage(r.getString(R.string.delete_question));
                deleteDialog.setButton(r.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteRecentCalls();
                            }
                        });
                deleteDialog.setButton2(r.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                deleteDialog.show();
            }
        });

        mCancel = (Button)findViewById(R.id.btn_calls_cancel);
        mCancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mCallsListView = (ListView) findViewById(R.id.calls_list);
        mCallsListView.setClickable(true);

        mCallsListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if( view == null ) return;

                CallsListView _view = (CallsListView)view;
                CheckBox checkBox = (CheckBox)_view.findViewById(R.id.cb_select_item);
                if (checkBox == null) return;

                // A manual toggle clears select-all, so deletion takes the per-id path unless the
                // check below restores it; e.g. with three rows and two ticked, ticking the third
                // makes the count 3, equal to getCount, and select-all is ticked again.
                mCheckBoxAllItem.setChecked(false);
                checkBox.setChecked(!checkBox.isChecked());

                mAdapter.setCheckedItem(_view.getId(), checkBox.isChecked());
                if (mAdapter.getCheckedCount() > 0) {
                    mDelete.setEnabled(true);
                }
                else {
                    mDelete.setEnabled(false);
                }

                if( mAdapter.getCheckedCount() == mAdapter.getCount() )
                    mCheckBoxAllItem.setChecked(true);
            }
        } );

        mSelectAllItem = (LinearLayout) findViewById(R.id.allitem);
        mCheckBoxAllItem = (CheckBox) findViewById(R.id.check_all_item);

        // The checkbox ignores clicks so that every toggle goes through the layout's listener,
        // which keeps the box, the button and the adapter's selection together.
        mCheckBoxAllItem.setClickable(false);
        mSelectAllItem.setClickable(true);

        mSelectAllItem.setOnClickListener( new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxAllItem.setChecked( !mCheckBoxAllItem.isChecked() );
                mAllItemChecked = mCheckBoxAllItem.isChecked();
                mDelete.setEnabled(mAllItemChecked);
                // Ticking fills the selection with every primary key from the adapter's cursor;
                // unticking empties it.
                mAdapter.setCheckedAllItem( mAllItemChecked );
                mAdapter.notifyDataSetChanged();
            }
        } );

        // loadRecentCallsData also leaves open the cursor that setCheckedAllItem walks when
        // select-all is ticked.
        mAdapter = new CallsListAdapter(this);
        mAdapter.loadRecentCallsData();

        mCallsListView.setAdapter(mAdapter);
    }

    /**
     * Uses its own DBManager, which the finally block closes even when a delete throws. Deletes
     * every recent call when select-all is ticked; otherwise it deletes each selected id in turn
     * and then empties the selection. Returns true whenever it returns normally.
     */
    private boolean deleteSelectItems() {
        boolean ret = true;

        DBManager db = new DBManager(mContext);

        try {
            db.open();

            if (mCheckBoxAllItem.isChecked()) {
                db.deleteAllRecentCalls();
            }
            else {
                ArrayList<Integer> list = mAdapter.getCheckedList();

                for (int i=0; i < list.size(); i++) {
                    int id = list.get(i).intValue();
                    db.deleteRecentCalls(id);
                }
                mAdapter.checkClear();
            }
        }
        finally {
            db.close();
        }

        return ret;
    }

    private void deleteRecentCalls() {
        Resources r = mContext.getResources();

        mProgressDialog = ProgressDialog.show(
                this,
                r.getString(R.string.delete_select_item),
                r.getString(R.string.delete_select_item_desc),
                false
        );
        // The database work runs off the UI thread, and mDeleteResults is posted only after
        // deleteSelectItems returns, so the screen closes only once the rows are gone.
        Thread t = new Thread() {
            public void run() {
                deleteSelectItems();
                handler.post(mDeleteResults);
            }
        };

        t.start();
    }
}
