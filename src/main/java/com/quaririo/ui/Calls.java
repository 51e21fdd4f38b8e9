/*
 * Shows the recent-calls list and the actions available on each entry. onResume first refreshes
 * the list from local data, then starts one background thread that asks the adapter to load from
 * the server; when that reports new rows, it posts DIAL070_UPDATE to the main-thread handler,
 * which reloads the list. Tapping a row opens a menu built from the row's number, recording name
 * and type. Its choices place a call by broadcast, open contact or message screens, play or
 * download a recording through the system, or delete the row from the database. The search box
 * filters the adapter, and a download-complete receiver is registered only between onResume and
 * onPause.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.DialMain;
import com.quaririo.db.DBManager;
import com.quaririo.db.RecentCallsData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipUri;
import com.quaririo.sip.service.SipNotifications;
import com.quaririo.sip.utils.Compatibility;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the recent-calls screen; most work is delegated to CallsListAdapter, DBManager and
 * system intents, and the activity keeps only view, search and thread state.
 */
public class Calls extends AppCompatActivity  {

	private Context mContext;
	/**
	 * Created once in onCreate and released in onDestroy; every load, filter and refresh path goes
	 * through this adapter.
	 */
	CallsListAdapter mAdapter;
	private InputMethodManager mImm;
	
	private EditText contacts_search;

	/**
	 * Message codes for the handler below: START hides the empty view, UPDATE reloads the list and
	 * END only notifies the adapter.
	 */
	private static final int DIAL070_UPDATE_START = 1;
	private static final int DIAL070_UPDATE = 2;
	private static final int DIAL070_UPDATE_END = 3;
	/**
	 * Built with no Looper argument while the activity is constructed, so it runs on the main
	 * thread; the background loader posts here so that list changes happen on the UI thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			View v;
			switch(msg.what)
			{
			    case DIAL070_UPDATE_START:
			    	v = mCallsListView.getEmptyView();
			    	if(v != null) v.setVisibility(View.GONE);
			    	break;
		    	case DIAL070_UPDATE_END:
	    			if(mAdapter!=null) mAdapter.notifyDataSetChanged();
	    			break;
			    //데이터를 갱신함
			    case DIAL070_UPDATE:
			    	reloadListView();
			    	break;
			    }
			}
	};
	
	/**
	 * Holds the cursor last returned by the adapter's load; it is replaced on every reload.
	 */
	private Cursor mCursor;
	/**
	 * False until the first reloadListView call, which forces one load even when the adapter
	 * reports no change.
	 */
	private boolean isLoaded = false;
	private ListView mCallsListView;
	private TextView mCallsEmptyView;
	private AppPrefs mPrefs;
	
	private static final int SELECT_CALLS = 1;
	/**
	 * Item id shared by the popup menu and onOptionsItemSelected; both open CallsEdit.
	 */
	public static final int MENU_OPTION_DELETE    = Menu.FIRST + 1;

    /**
     * Overload of the framework setTitle: it does not set the activity title but replaces the
     * action bar title with an inflated custom view holding the given text, centered in the bar.
     */
    public void setTitle(String title)
    {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater factory = getLayoutInflater();
        
        View v = factory.inflate(R.layout.title_actionbar_text, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        
        TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        
        actionBar.setCustomView(v, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		mContext = this;

		// Called before setContentView; it only touches the action bar, not the content layout.
		setTitle(getString(R.string.recent_call));
		setContentView(R.layout.calls_activity);

	    mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    contacts_search = (EditText)this.findViewById(R.id.contacts_search);
	    
    	ImageButton btnMore = (ImageButton)findViewById(R.id.btnMore);
    	btnMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
		        showFilterPopup(view);
			}
		});
    	
	    // Both keys start empty, so the watcher's first run filters only once the box holds text
	    // that differs from the empty string.
	    oldSearchKey = "";
	    searchKey = "";
	    try
	    {
	    	contacts_search.addTextChangedListener(new TextWatcher() {
			    
	    		public void afterTextChanged(Editable s) {
	    		    try
	    		    {
	    		    	searchKey = contacts_search.getText().toString();
	    		    	// Compared case-insensitively, so a change of letter case alone does not
	    		    	// refilter: typing "Kim" after "kim" leaves the filter as it was.
	    		    	if(!oldSearchKey.equalsIgnoreCase(searchKey))
	    		    	{
	    		    		oldSearchKey = searchKey;
	    		    		doSearch();
	    		    	}
	    		    }
			    	catch(Exception e)
			    	{
			    		// Any failure while filtering is logged and dropped, so the text box stays
			    		// usable.
			    		Log.e("CallsActivity", e.getMessage(), e);
			    	}
			    }
	
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
			    public void onTextChanged(CharSequence s, int start, int before, int count) { }        	
	    	});
	    }
		catch(Exception e)
		{
			
		}
	    
	    mCallsListView = (ListView)findViewById(R.id.calls_list);
	    mCallsEmptyView = (TextView)findViewById(R.id.empty_result);
	    
	    mPrefs = new AppPrefs(this);
	    
	    mAdapter = new CallsListAdapter(this);
       
	    mCallsListView.setAdapter(mAdapter);

	    // The custom selector is applied only above API level 10; older devices keep the default
	    // list selector.
	    if(Compatibility.getApiLevel() > 10)
	    {
	    	mCallsListView.setSelector(R.drawable.list_selector);
	    }
	    
	    mCallsListView.setFocusableInTouchMode(true);
	    mCallsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The row views produced by CallsListAdapter are CallsListView instances, and they
				// carry the record id, name, number, memo, recording name and type used by the
				// menu.
				CallsListView callsList = (CallsListView)v;
				if(callsList != null)
				{
					dialogSelect(callsList.getId(), callsList.getName(), callsList.getNumber(),
							callsList.getMemo(), callsList.getRec(), callsList.getType());
				}
			}
	    });

	    // ListView shows this view on its own whenever the adapter is empty; it is hidden right
	    // after being attached and reappears only when a later data change leaves the list empty.
	    mCallsListView.setEmptyView(mCallsEmptyView);
	    
	    View v = mCallsListView.getEmptyView();
	    if(v != null) v.setVisibility(View.GONE);

		mDownloadMgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);		

		//Cancel Calls Notifications.
        SipNotifications mNotifications = new SipNotifications(Calls.this);
        mNotifications.cancelMissedCalls();
        mNotifications = null;
    }

    /**
     * Builds the action list for one row. The list's length and order depend on contact
     * membership, the messaging setting and the recording fields, so the click handler matches
     * each choice by its label rather than by its position.
     */
    private void dialogSelect(final int rid, final String user_name,final String user_phone, 
    		String user_memo, final String user_rec, int user_type)
    {
        boolean isMember = false;
        // A phone lookup that returns at least one row counts as an existing contact, and then the
        // add-contact entry is left out.
        Cursor cursor = ContactHelper.getContactsByPhoneNumber(mContext, user_phone);
        if(cursor != null)
        {
            if(cursor.getCount()>0 && cursor.moveToFirst())
                isMember = true;
            cursor.close();
        }

        ArrayList<String> menus_array = new ArrayList<String>();
        menus_array.add(getString(R.string.popup_call_call));
        if(!isMember) menus_array.add(getString(R.string.popup_call_contact));
        if(ServicePrefs.mUseMSG) menus_array.add(getString(R.string.popup_call_sms));
        // Type 5 rows with a recording name get the vms pair of entries; any other row with a
        // recording name gets the rec pair instead, and rows without one get neither.
        if(user_type == 5 && user_rec != "" && user_rec.length()>0)
        {
            menus_array.add(getString(R.string.popup_call_vms));
            menus_array.add(getString(R.string.popup_call_vms_down));
        }
        else if(user_rec.length() > 0)
        {
            menus_array.add(getString(R.string.popup_call_rec));
            menus_array.add(getString(R.string.popup_call_rec_down));
        }
        menus_array.add(getString(R.string.popup_call_delete));

        String menus[] = menus_array.toArray(new String[menus_array.size()]);

        String name = user_name;
        // Titles longer than 16 characters are cut to their first 16; a null or empty name falls
        // back to the phone number.
        if(name != null && name.length() > 16) name = name.substring(0,16);			
        if(name==null || name.length() <= 0 ) name = user_phone;

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(name);
        dlg.setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                if(menus[pos].equals(getString(R.string.popup_call_call))){
                    // Call, contact and message choices act only for a number that SipUri accepts;
                    // otherwise the dialog stays open.
                    if(user_phone!=null && SipUri.isPhoneNumber(user_phone)){
                        makeCall(user_phone);
                        dialog.cancel();
                    }
                }
                else if(menus[pos].equals(getString(R.string.popup_call_contact))){
                    if(user_phone!=null && SipUri.isPhoneNumber(user_phone)){
                        contactAdd(user_phone);
                        dialog.cancel();
                    }
                }
                else if(menus[pos].equals(getString(R.string.popup_call_sms))){
                    if(user_phone!=null && SipUri.isPhoneNumber(user_phone)){
                        goSMSWrite(user_phone,user_name);
                        dialog.cancel();
                    }
                }
                else if(menus[pos].equals(getString(R.string.popup_call_vms))){
                    // Recording URLs are the stored url_rec_dir preference joined with a slash to
                    // the row's recording name; the play and download choices build the same URL.
                    String vms_url = mPrefs.getPreferenceStringValue("url_rec_dir");
                    Listening(vms_url+"/"+user_rec,user_phone);
                    dialog.cancel();
                }
                else if(menus[pos].equals(getString(R.string.popup_call_vms_down))){
                    String vms_url = mPrefs.getPreferenceStringValue("url_rec_dir");
                    Download(vms_url+"/"+user_rec,user_phone);
                    dialog.cancel();
                }
                else if(menus[pos].equals(getString(R.string.popup_call_rec))){
                    String vms_url = mPrefs.getPreferenceStringValue("url_rec_dir");
                    Listening(vms_url+"/"+user_rec,user_phone);
                    dialog.cancel();
                }
                else if(menus[pos].equals(getString(R.string.popup_call_rec_down))){
                    String vms_url = mPrefs.getPreferenceStringValue("url_rec_dir");
                    Download(vms_url+"/"+user_rec,user_phone);
                    dialog.cancel();
                }
                else if(menus[pos].equals(getString(R.string.popup_call_delete))){
                    // Deletion reloads the list inside deleteRecord when it succeeds.
                    deleteRecord(rid);
                    dialog.cancel();
                }
            }
            });
        dlg.show();
	}

	/**
	 * Returns without action for a null number or one that SipUri rejects. Otherwise it hands the
	 * number to the call service as a broadcast, after replacing a leading "00982" with "0":
	 * "0098212345" becomes "012345".
	 */
	private void makeCall(String number)
	{
        if(number == null || !SipUri.isPhoneNumber(number)) return;
        
    	String new_number = number;
        if(number.startsWith("00982")){
        	new_number = "0" + number.substring(5);
        }
    	
       	Intent intent = new Intent("com.quaririo.COMMAND");
		intent.putExtra("commnad", "CALL");
		intent.putExtra("call_number", new_number);
		mContext.sendBroadcast(intent);
		
		intent = null;
	}
		
	/**
	 * Overflow popup opened from btnMore, themed with SmsActionTheme; its only item opens the
	 * CallsEdit screen.
	 */
	private void showFilterPopup(View v) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.SmsActionTheme);
		PopupMenu popup = new PopupMenu( ctw, v );
		popup.getMenu().add( 0, MENU_OPTION_DELETE, 0, R.string.delete_calls);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	if(item.getItemId() == MENU_OPTION_DELETE)
            	{
                    Intent i = new Intent(Calls.this, CallsEdit.class);
                    startActivity(i);
            	}
				// Returning false leaves the click unconsumed, so the menu handles its own
				// dismissal.
				return false;
			}
        });
		popup.show();
	}

	private String oldSearchKey;
	private String searchKey;
	
	/**
	 * Passes the current text to the adapter filter, with an empty key passed as it is; the result
	 * is always true.
	 */
	private boolean doSearch()
	{
		Log.d("CallsActivity", "doSearch searchKey:"+searchKey);
    	mAdapter.filter(searchKey);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the adapter release what it holds when the activity is destroyed.
		mAdapter.destroyAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the download receiver is active only while
		// the screen is in the foreground.
		unregisterReceiver(onComplete);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Local data is shown first; the server load then runs in the background and triggers a
		// second reload only if it brings rows.
		reloadData();

	    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	    registerReceiver(onComplete, filter);
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the activity is not finished here; back handling is left to
		// DialMain.
		DialMain.mainBackPressed(mContext);
	}

	private void reloadData() {
		reloadListView();
		loadFromServer();
	}

	/**
	 * Synchronized because it is reached from the handler, from deleteRecord and from
	 * onActivityResult. It reloads only when the adapter reports a change or nothing has been
	 * loaded yet, so repeated calls on unchanged data are cheap.
	 */
	private synchronized void reloadListView()
	{
		Log.d("CallsActivity", "reloadListView");
		if(mAdapter.isChanged() || !isLoaded){
		    isLoaded = true;
		    mCursor = mAdapter.loadRecentCallsData();
		    mAdapter.notifyDataSetChanged();
		}
	}

	private Thread reloadThread = null;

	/**
	 * Allows one loader thread at a time: a call made while a thread is still running returns at
	 * once. The thread clears the field when it ends, so the next resume can start another.
	 */
	private void loadFromServer() {
		if(reloadThread != null) return;
		
		reloadThread = new Thread() {
			public void run() {
				if(mAdapter != null)
				{
					// Runs off the main thread; only a positive count posts an update, so an empty
					// or failed server load leaves the list untouched.
					int count = mAdapter.loadFromServer();
					if(count > 0)
						handler.sendEmptyMessage(DIAL070_UPDATE);
				}

				reloadThread = null;
			}
		};
		
		reloadThread.start();
	}
	
	/**
	 * Older layout-based form of the row menu: it shows all buttons from popup_call_detail and
	 * then hides the ones that do not apply, using the same membership, recording and type rules
	 * as dialogSelect.
	 */
	private void PopupDialog(final int rid, final String name,
			final String user_phone, String user_memo, final String user_rec, int user_type) {
		boolean isMember = false;
		Cursor cursor = ContactHelper.getContactsByPhoneNumber(mContext, user_phone);
		if(cursor != null)
		{
			if(cursor.getCount()>0 && cursor.moveToFirst()) isMember = true;
			cursor.close();
		}

	    final Dialog dialog = new Dialog(mContext);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.popup_call_detail);
	    // A transparent window background lets the layout draw its own frame; tapping the outer
	    // layout cancels the dialog.
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

	    LinearLayout callLayout = (LinearLayout)dialog.findViewById(R.id.call_detail_layout);
	    callLayout.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
	        	dialog.cancel();
	        }
		});

	    TextView txtName = (TextView)dialog.findViewById(R.id.txt_name);
	    // Same 16-character cut as in dialogSelect; the shortened name is also what the memo and
	    // message screens receive.
	    final String user_name = (name != null && name.length() > 16) ? name.substring(0,16) : name;
	    if(user_name==null || user_name.length() <= 0 ) txtName.setText(user_phone);
	    else txtName.setText(user_name);

	    ImageButton bntContact = (ImageButton)dialog.findViewById(R.id.btn_popup_call_contact);
 	    bntContact.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
				if(user_phone!=null && SipUri.isPhoneNumber(user_phone)) 
				{
					contactAdd(user_phone);
			        dialog.cancel();
				}
	        }
		});
 		if(isMember) bntContact.setVisibility(View.GONE);
 		else bntContact.setVisibility(View.VISIBLE);
  		
	    ImageButton btnMemo = (ImageButton)dialog.findViewById(R.id.btn_popup_call_memo);
	    btnMemo.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
	        	PopupMemo(rid, user_name, user_phone);
	        	dialog.cancel();
	        }
		});

	    ImageButton bntSms = (ImageButton)dialog.findViewById(R.id.btn_popup_call_sms);
 	    bntSms.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
				if(user_phone!=null && SipUri.isPhoneNumber(user_phone)) 
				{
					goSMSWrite(user_phone,user_name);
			        dialog.cancel();
				}
	        }
		});

	    ImageButton btnCallRec = (ImageButton)dialog.findViewById(R.id.btn_popup_call_rec);
	    btnCallRec.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
	        	String vms_url = mPrefs.getPreferenceStringValue("url_rec_dir");
	            Listening(vms_url+"/"+user_rec,user_phone);
	        	dialog.cancel();
	        }
		});
	    // The rec pair is shown only when a recording name exists; the type 5 check further down
	    // can still hide it again.
	    if(user_rec.length() == 0)
	    	btnCallRec.setVisibility(View.GONE);
	    else
	    	btnCallRec.setVisibility(View.VISIBLE);
	    
	    ImageButton btnCallRecDownload = (ImageButton)dialog.findViewById(R.id.btn_popup_call_rec_down);
	    btnCallRecDownload.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
	        	String vms_url = mPrefs.getPreferenceStringValue("url_rec_dir");
	            Download(vms_url+"/"+user_rec,user_phone);
	        	dialog.cancel();
	        }
		});
	    if(user_rec.length() == 0)
	    	btnCallRecDownload.setVisibility(View.GONE);
	    else
	    	btnCallRecDownload.setVisibility(View.VISIBLE);
	    
	    ImageButton btnCallVms = (ImageButton)dialog.findViewById(R.id.btn_popup_call_vms);
	    btnCallVms.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
	        	String vms_url = mPrefs.getPreferenceStringValue("url_rec_dir");
	            Listening(vms_url+"/"+user_rec,user_phone);
	        	dialog.cancel();
	        }
		});

	    ImageButton btnCallVmsDown = (ImageButton)dialog.findViewById(R.id.btn_popup_call_vms_down);
	    btnCallVmsDown.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
	        	String vms_url = mPrefs.getPreferenceStringValue("url_rec_dir");
	            Download(vms_url+"/"+user_rec,user_phone);
	        	dialog.cancel();
	        }
		});

		// For type 5 rows with a recording name, the vms buttons replace the rec pair; for all
		// other rows the vms buttons are hidden and the rec pair keeps the visibility chosen
		// above.
		if(user_type == 5 && user_rec != "" && user_rec.length()>0)
		{
			btnCallVms.setVisibility(View.VISIBLE);
			btnCallVmsDown.setVisibility(View.VISIBLE);
			btnCallRec.setVisibility(View.GONE);
			btnCallRecDownload.setVisibility(View.GONE);
		}
		else
		{
			btnCallVms.setVisibility(View.GONE);
			btnCallVmsDown.setVisibility(View.GONE);
		}
	    
	    ImageButton btnDelete = (ImageButton)dialog.findViewById(R.id.btn_popup_call_delete);
	    btnDelete.setOnClickListener(new OnClickListener() {
   			@Override
	        public void onClick(View v) {
	        	// The button is disabled only after a successful delete; the dialog closes in
	        	// either case.
	        	if(deleteRecord(rid)) v.setEnabled(false);
	        	dialog.cancel();
	        }
		});

	    dialog.show();
	  }

	private DownloadManager mDownloadMgr;
	/**
	 * Replaced by every Download call; only the latest request is kept.
	 */
	private DownloadManager.Request request;
	
	/**
	 * Asks the system to open the URL as audio with any installed player; an exception during
	 * launch, such as no app handling audio, is swallowed and nothing happens.
	 */
	private void Listening(String url, String phone)
	{   	
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(Uri.parse(url), "audio/*");
		try{
	    	startActivity(intent);
	    }catch(Exception e){}
        intent = null;
	}
	
	/**
	 * Queues the recording in the system DownloadManager and saves it to the public Downloads
	 * folder. The last path segment is split on "-" and its first and fourth parts are joined, so
	 * "a-b-c-d.mp3" is saved and titled "a-d.mp3"; the name needs at least four dash-separated
	 * parts.
	 */
	private void Download(String url, String phone) {
		
		Uri vmsUri = Uri.parse(url);
		List<String> vmPath = vmsUri.getPathSegments();
		request = new DownloadManager.Request(vmsUri);

		String filename = vmPath.get(vmPath.size()-1);
		String file[] = filename.split("-");
		file[0] = file[0].concat("-".concat(file[3]));
		
		request.setTitle(file[0]);
		request.setDescription(getResources().getString(R.string.record_file_download));

		// Below API 11 the older running-notification flag is used; newer versions keep the
		// notification visible after completion.
		if(Build.VERSION.SDK_INT < 11)
			request.setShowRunningNotification(true);
		else 
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file[0]);
		
		mDownloadMgr.enqueue(request);
		
		vmsUri = null;
	}

    /**
     * Shows a toast for every download-complete broadcast it receives while registered, without
     * checking which download finished.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Context mContext = context;
            Resources resources = mContext.getResources();
        	String text = resources.getString(R.string.record_file_download_ok);
        	Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    };

	/**
	 * Opens the contacts app on the number: for an unknown number it starts the show-or-create
	 * flow, preset to create a new entry; for a known one it opens the edit screen of the first
	 * matching contact, found by its _ID.
	 */
	private void contactAdd(String phone) {
	    // The shared DialMain flag is set before another app's screen is launched.
	    DialMain.skipClose = true;
	    
	    boolean isMember = false;
	    long contact_id = 0;
	    Cursor cursor = ContactHelper.getContactsByPhoneNumber(mContext, phone);
	    if(cursor != null)
	    {
	    	if(cursor.getCount()>0 && cursor.moveToFirst())
	    	{
	    		isMember = true;
	    		contact_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		    }
			cursor.close();
	    }
	    
	    if(!isMember)
	    {
	    	Intent intent = new Intent();  
		    intent.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");   
    		intent.addCategory(Intent.CATEGORY_DEFAULT);  
		    intent.setData(Uri.fromParts("tel", phone, null));  
		    intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		    // Numbers starting with "01" are labelled mobile and all others other, so
		    // "01012345678" is saved as a mobile number.
		    if(phone.startsWith("01"))
			    intent.putExtra(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		    else
			    intent.putExtra(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

		    startActivity(intent);
		    intent = null;
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_EDIT);
		    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
		    intent.setData(contactUri);
		    startActivity(intent);
				
			intent = null;
			contactUri = null;
		}

		cursor = null;
	}
	
	/**
	 * Opens PopupMemo with the memo currently stored for the row. The SELECT_CALLS request code
	 * routes the result to onActivityResult, which refreshes the list.
	 */
	private void PopupMemo(int rid, String name, String phone) {
		String memo = getCurrentMemo(rid);

		Intent i = new Intent(this, PopupMemo.class);
		i.putExtra("TYPE", "CALLS");
		i.putExtra("NAME", name);
		i.putExtra("PHONE", phone);
		i.putExtra("MEMO", memo);
		i.putExtra("ID", rid);
		startActivityForResult(i, SELECT_CALLS); 
	}

	/**
	 * Opens the default messaging app on an sms: URI; an empty number is ignored and launch errors
	 * are only printed.
	 */
	private void sendSMS(String phone) {
		if(phone.length() > 0) 
		{
			DialMain.skipClose = true;
			try{
				Intent intent = new Intent(Intent.ACTION_SENDTO);
		        intent.setData(Uri.parse("sms:" + phone));
			    startActivity(intent);
			    intent = null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the memo column of the recent-call row with this id; it returns an empty string when
	 * the row is missing. The database is closed in finally even if the query throws.
	 */
	private String getCurrentMemo(int rid)
	{
    	String memo = "";
	    DBManager mDb = new DBManager(mContext);
	    
	    try {
	    	mDb.open();

	    	Cursor cursor = mDb.getRecentCalls(rid);
	    	if(cursor != null)
	    	{
		    	if(cursor.getCount()>0 && cursor.moveToFirst())
		    		memo = cursor.getString(cursor.getColumnIndex(RecentCallsData.FIELD_CALL_MEMO));
			    cursor.close();
	    	}
			cursor = null;
	    } finally {
	    	mDb.close();
	    	mDb = null;
	    }

	    return memo;
	}

	/**
	 * Deletes one recent-call row. On success it shows a toast, reloads the list and returns true;
	 * on failure it shows an error dialog and returns false. The database is closed in every case.
	 */
	private boolean deleteRecord(int rid)
	{
		boolean retResult = false;
	    DBManager mDb = new DBManager(mContext);
	    
	    try {
	    	mDb.open();
	    	
	    	if(mDb.deleteRecentCalls(rid))
	    	{
				Toast.makeText(mContext, getResources().getString(R.string.delete_ok), Toast.LENGTH_LONG).show();
				reloadListView();
	    		retResult = true;
	    	}
	    	else 
	    	{
	    		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		    	
	    		dlg.setTitle(getResources().getString(R.string.app_name));
	    		dlg.setMessage(getResources().getString(R.string.error_delete));
	    		dlg.setIcon(R.drawable.ic_launcher);
	    		dlg.setNegativeButton(getResources().getString(R.string.close), null);
	    		dlg.show();
	    	}
	    } finally {
	    	mDb.close();
	    	mDb = null;
	    }

	    return retResult;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SELECT_CALLS)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// Only a non-empty returned memo triggers a reload; an emptied memo leaves the
				// list as it is.
				String memo = data.getStringExtra("MEMO");
				if(memo.length()>0)
				{
					reloadListView();
				}
			}
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Same action as the popup item: opens CallsEdit for bulk deletion.
            case MENU_OPTION_DELETE:
                Intent i = new Intent(this, CallsEdit.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Opens the in-app SmsWrite screen. Dashes are removed first and then every "00182" is
	 * replaced with "0", so "00182-1234" becomes "001821234" and then "01234"; a null or empty
	 * number does nothing.
	 */
	private void goSMSWrite(String phone, String name) {
		if(phone != null && phone.length() > 0)
		{
			phone = phone.replace("-", "");
			
	        Intent i = new Intent(this, SmsWrite.class);
	        if(phone.startsWith("00182")) phone = phone.replace("00182", "0");
	        i.putExtra("phone", phone);
	        i.putExtra("name", name);
	        mContext.startActivity(i);
		}
    }
 }
