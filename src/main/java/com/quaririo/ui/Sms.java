/*
 * Shows the list of message conversations through SmsListAdapter and also provides static helpers
 * that send a message to an HTTPS gateway, turn its JSON reply into a numeric result, show failure
 * dialogs and tidy the local database after deletions. On every resume the activity registers a
 * broadcast receiver, reloads the list, starts MessageService and clears three notifications; it
 * unregisters the receiver on pause. A NEW_MESSAGE broadcast is posted to the handler, which
 * reloads the list on the main thread. Sending runs sendMessageToServer, which calls
 * postMessageData and maps the reply to 0 or a negative error code.
 */
package com.quaririo.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.DialMain;
import com.quaririo.db.DBManager;
import com.quaririo.db.SmsMsgData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.service.MessageService;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;
import com.quaririo.utils.OnSingleClickListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Sms extends AppCompatActivity {

	/**
	 * Log tag shared by the instance methods and the static send helpers.
	 */
	static String THIS_FILE = "MESSAGE";

	/**
	 * Ids given to menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected, so the
	 * two places must use the same values.
	 */
	static final private int MENU_OPTION_DELETE = 3;
	static final private int MENU_OPTION_SORTING = 4;

	private SmsListAdapter			mAdapter;
	private Context					mContext;
	private EditText				mEditQuery;
	private ListView                mListView;
	private TextView                mListEmptyView;
	private TextView                mPushListEmptyView;
	private ImageButton				mWriteMsg;

	private NotificationManager notificationManager;

	/**
	 * The what codes handleMessage switches on; any other code is ignored.
	 */
	private static final int DIAL070_UPDATE_START = 1;
	private static final int DIAL070_UPDATE = 2;
	private static final int DIAL070_UPDATE_END = 3;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * reloadListView runs on the UI thread even when the trigger comes from the receiver.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DIAL070_UPDATE_START:
				{
					// Hides whichever empty view the list has at the moment, so the empty text is
					// not shown while an update is under way.
					View emptyView = mListView.getEmptyView();
					if (emptyView != null) {
						emptyView.setVisibility(View.GONE);
					}
				}
				break;

			case (DIAL070_UPDATE):
				reloadListView();
				break;

			case (DIAL070_UPDATE_END):
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Active only between onResume and onPause, so messages that arrive while the activity is
	 * paused are picked up by the reload in the next onResume.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	String action = intent.getAction();
        	// Posting to the handler defers the reload until the current onReceive has returned.
        	if (action.equals("com.quaririo.service.MessageService.NEW_MESSAGE")) {
        		handler.sendMessage(handler.obtainMessage(DIAL070_UPDATE));
        	}
        }
    };

    /**
     * An overload taking a String, so callers passing a String get this custom centred title view
     * and not the default action bar title.
     */
    public void setTitle(String title) {
		LayoutInflater inflater = getLayoutInflater();
		View customActionBarView = inflater.inflate(R.layout.title_actionbar_text, null);
		ActionBar actionBar = getSupportActionBar();
		ActionBar.LayoutParams layoutParam = new ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.WRAP_CONTENT,
				android.app.ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		TextView txtTitle = (TextView)customActionBarView.findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		actionBar.setCustomView(customActionBarView, layoutParam);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
	}
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the back-press delegation and the sorting dialog, which both need a Context.
		mContext = this;

		setTitle(getString(R.string.message));
		setContentView(R.layout.sms_activity);


		mEditQuery = (EditText)findViewById(R.id.contacts_search);
		mEditQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// 검색창으로 인텐트
				Intent intentSearch = new Intent(Sms.this, SmsSearch.class);
				startActivity(intentSearch);
			}
		});

		mWriteMsg = (ImageButton)findViewById(R.id.btn_new_msg);
		mWriteMsg.setOnClickListener(new OnSingleClickListener(){
			@Override
			public void onSingleClick(View v) {

				Intent intentWrite = new Intent(Sms.this, SmsWrite.class);
				startActivity(intentWrite);
			}
		});

		mListView = (ListView)findViewById(R.id.sms_list);
		mListEmptyView = (TextView)findViewById(R.id.empty_result);
		mPushListEmptyView = (TextView)findViewById(R.id.push_empty_result);
		// The list shows this view whenever the adapter has no rows; reloadListView sets its text
		// from ServicePrefs.mUseMSG.
		mListView.setEmptyView(mListEmptyView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Rows are cast to SmsMsgListView, so the adapter must produce that view type;
				// name and number stay null when there is no view and are passed as extras as they
				// are.
				SmsMsgListView smView = (SmsMsgListView) v;
				String number = null;
				String name = null;
				if (smView != null) {
					number = smView.getNumber();
					name = smView.getName();
				}

				Intent intent = new Intent(Sms.this, SmsMsgContsActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("number", number);
				startActivity(intent);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
				String number = null;
				String name = null;
				SmsMsgListView smView = (SmsMsgListView) v;
				if (smView != null) {
					number = smView.getNumber();
					name = smView.getName();
				}
				
				// The position argument is passed as 0; the delete action works on the number
				// alone.
				dialogSelect(0, name, number);
				return true;
			}
		});


		// The adapter lives as long as the activity and is released in onDestroy.
		mAdapter = new SmsListAdapter(this);
		mListView.setAdapter(mAdapter);

		// notification
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

    @Override
    protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.destroyAdapter(); 
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handed to DialMain, and this activity does not call finish itself.
		DialMain.mainBackPressed(mContext);
	}

	/**
	 * Used by the sorting dialog: the chosen index becomes the adapter's query option, then the
	 * data is reloaded and the list redrawn; it returns true in every case.
	 */
	private boolean setChangeCursor(int option) {
		if (mAdapter != null) {
			mAdapter.setQueryOption(option);
			mAdapter.loadSmsMsgData();
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPTION_SORTING:
			{
				AlertDialog.Builder lBuilder = new AlertDialog.Builder(mContext);

				lBuilder.setTitle(R.string.opt_menu_display);
				// -1 leaves no item pre-checked; the index passed to onClick is the position in
				// sms_select_options.
				lBuilder.setSingleChoiceItems(R.array.sms_select_options, -1,
						    	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int option) {
								setChangeCursor(option);
								dialog.dismiss();
							}
						}
					);
                lBuilder.show();
            }
			break;

		case MENU_OPTION_DELETE:
			startActivity(new Intent(this, SmsEdit.class));
			break;

		default:
			break;
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The receiver is registered before the reload so a broadcast sent during the reload still
		// reaches the handler; notifications are cleared once the list is current.
		bindToService();
		reloadData();
		cancelAllNoti();
	}

	@Override
	protected void onPause() {
		unbindFromService();
		super.onPause();
	}

	private boolean bindToService() {
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		registerReceiver(messageReceiver, new IntentFilter("com.quaririo.service.MessageService.NEW_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
		return true;
	}

	private void unbindFromService() {
		try {
			// Any exception is ignored, so unregistering when nothing is registered does not crash
			// onPause.
			unregisterReceiver(messageReceiver);
		} catch (Exception ex) {
		}
	}
	
	private void reloadData() {
		// The local list is shown first; the service fetch runs on its own and signals new data
		// through the NEW_MESSAGE broadcast.
		reloadListView();
		loadFromServer();
	}

	/**
	 * Called from onResume, from the handler and after a delete; synchronized keeps two reloads
	 * from running at once.
	 */
	private synchronized void reloadListView() {

		// When messaging is off, the empty text explains how to enable it and the write button is
		// hidden.
		if(ServicePrefs.mUseMSG) {
			mListEmptyView.setText(getResources().getString(R.string.msg_empty));
			mListView.setEmptyView(mListEmptyView);

			mWriteMsg.setVisibility(View.VISIBLE);
		} else {
			mListEmptyView.setText(getResources().getString(R.string.msg_use_info));
			mListView.setEmptyView(mListEmptyView);

			mWriteMsg.setVisibility(View.GONE);
		}


		if (mAdapter != null) {
			// The redraw and the push hint are only updated when the adapter reports that loading
			// succeeded.
			if (mAdapter.loadSmsMsgData() == true) {
				mAdapter.notifyDataSetChanged();
				// The push hint shows only when messaging is off and the list has exactly one row:
				// count 1 leaves it visible, count 3 hides it, count 0 goes to the else branch and
				// hides it.
				if (!ServicePrefs.mUseMSG && mListView.getCount() > 0) {
					mPushListEmptyView.setVisibility(View.VISIBLE);
					mPushListEmptyView.setText(getResources().getString(R.string.msg_use_info));
					if(mListView.getCount() > 1)
						mPushListEmptyView.setVisibility(View.GONE);
				} else {
					mPushListEmptyView.setVisibility(View.GONE);
				}
			}
		}
	}

	private void loadFromServer() {
		// Starts MessageService with the START action; the reply comes back through the broadcast
		// receiver.
		Intent i = new Intent(this, MessageService.class);
		i.setAction("com.quaririo.service.MessageService.START");
		startService(i);
	}

	/**
	 * Returns the EUC-KR byte length, where an ASCII character counts 1 and a Hangul syllable
	 * counts 2, or -1 if the charset is not available.
	 */
	public static int getRealSize(String str) {

		String encode = "EUC-KR";
		byte[] orig = null;

		try {
			orig = str.getBytes(encode);

		} catch (UnsupportedEncodingException e) {
			return -1;
		}

		return orig.length;
	}


	/**
	 * Builds and sends a form POST and returns the raw response body, or null if any exception
	 * occurs; the network call blocks, so it must not run on the main thread.
	 */
	public static String postMessageData(Context context, String did, String text, ArrayList<String> urlList) {

		AppPrefs prefs = new AppPrefs(context);

		String mServerURL = null;
		String user_id = null;
		String user_pwd = null;
		String post_string = null;

		mServerURL = prefs.getPreferenceStringValue("url_msg_send");
		mServerURL = "https://if.msg-gateway.example/api/req_send.php";
		Log.d(THIS_FILE, "REQ_MESSAGE : " + mServerURL);
		user_id = prefs.getPreferenceStringValue("user_id");
		user_pwd = prefs.getPreferenceStringValue("user_pwd");
		// The user id and password are joined with no separator and sent Base64-encoded as param3.
		post_string = user_id + user_pwd;

		post_string = Base64.encodeToString(post_string.getBytes(), Base64.NO_WRAP);

		String s1 = "";
		String s2 = "";
		String s3 = "";
		int imagesize = 0;
		// Only the first three files that are read successfully fill s1 to s3; files that fail are
		// skipped without using a slot, and any further files are read and then dropped.
		if (urlList != null && urlList.size() > 0) {
			int no = 1;
			for (String url : urlList) {
				byte[] bytes;
				byte[] buffer = new byte[8192];
				FileInputStream file = null;
				try {
					// A missing file is skipped, so `no` is not advanced and the next readable
					// file takes this slot.
					file = new FileInputStream(url);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int bytesRead;
				try {
					while ((bytesRead = file.read(buffer)) != -1) {
						baos.write(buffer, 0, bytesRead);
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						file.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					continue;
				}
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bytes = baos.toByteArray();
				String strImage = Base64.encodeToString(bytes, Base64.NO_WRAP);
				// imagesize counts only the images stored in a slot, so it ends between 0 and 3.
				if (no == 1) {
					imagesize++;
					s1 = strImage;
				} else if (no == 2) {
					imagesize++;
					s2 = strImage;
				} else if (no == 3) {
					imagesize++;
					s3 = strImage;
				}
				no++;
			}
		}

		HttpClient       httpclient = null;

		String response = null;

		String type = null;
		try {
			httpclient = new HttpsClient(context);

			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000); //timeout 15초
			HttpPost httppost = new HttpPost(mServerURL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Any image makes the message MMS; otherwise the EUC-KR length chooses the type: 45
			// Hangul syllables is 90 bytes and goes as SMS, 46 is 92 bytes and goes as LMS; a -1
			// from getRealSize also goes as SMS.
			if (imagesize > 0) {
				type = "MMS";
			} else {

				if (getRealSize(text) > 90) {
					type = "LMS";
				} else {
					type = "SMS";
				}
			}


			nameValuePairs.add(new BasicNameValuePair("param1",type));
			nameValuePairs.add(new BasicNameValuePair("param2",did));
			nameValuePairs.add(new BasicNameValuePair("param3",post_string));
			nameValuePairs.add(new BasicNameValuePair("param4",text));

			// Empty image slots are still sent as empty strings, so the server always receives
			// param5 to param7.
			nameValuePairs.add(new BasicNameValuePair("param5",s1));
			nameValuePairs.add(new BasicNameValuePair("param6",s2));
			nameValuePairs.add(new BasicNameValuePair("param7",s3));

			DebugLog.d("SMS number --> " + did);
			DebugLog.d("SMS url    --> " + mServerURL);
			DebugLog.d("SMS url param 1: " + type);
			DebugLog.d("SMS url param 2: " + did);

			DebugLog.d("SMS url param 4: " + text);

			// The form is encoded as UTF-8, while the length check above counts bytes in EUC-KR.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			Log.d(THIS_FILE,"HTTPS POST EXEC");
			HttpResponse httpResponse = httpclient.execute(httppost);
			Log.d(THIS_FILE,"HTTPS POST EXEC OK");

			// The response lines are joined with their line breaks removed.
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			String line = "";
			StringBuilder response_msg = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				response_msg.append(line);
			}
			rd.close();

			return response_msg.toString();

		} catch (ClientProtocolException e) {
			Log.e(THIS_FILE, "ClientProtocolException",e);
		} catch (Exception e) {
			Log.e(THIS_FILE, "Exception",e);
		} finally {
			// The connection manager is shut down on both the success path and the error path.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return response;
	}

	/**
	 * Returns 0 on success, -99 when there is no reply, -2 to -6 for the known RES_DESC values,
	 * and -1 for any other error or a reply that cannot be parsed.
	 */
	public static int sendMessageToServer(Context context, String did, String text, ArrayList<String> list) {
		String resString = null;
		resString = postMessageData(context, did, text, list);

		// null from postMessageData and an empty body are treated the same way.
		if (resString == null || resString.length() == 0) {
			Log.e(THIS_FILE,"NOT RESPONSE" );
			return -99;

		} else {
			Log.d(THIS_FILE,"SEND MSG : " + resString );
			
			try {
				JSONObject jsonObject = new JSONObject(resString);
				JSONObject miArray = jsonObject.getJSONObject("RESPONSE");

				// getString throws if RES_CODE, RES_TYPE or RES_DESC is missing, and that leads to
				// the -1 in the catch block.
				Log.d("RES_CODE",miArray.getString("RES_CODE"));
				Log.d("RES_TYPE ",miArray.getString("RES_TYPE"));
				Log.d("RES_DESC ",miArray.getString("RES_DESC"));

				int code = miArray.getInt("RES_CODE");
				if (code ==0) {
					// 정상 응답
					return code;
				} else {
					// 오류
					Log.d(THIS_FILE,"TYPE=" + miArray.getString("RES_TYPE") + " ERROR =" + miArray.getString("RES_DESC")) ;
					String err = miArray.getString("RES_DESC");
					// These checks are case-sensitive, and the strings are upper case, unlike the
					// keys AlertFail compares against.
					if (err.equals("DID")) {
						return -2;
					} else if (err.equals("BALANCE")) {
						return -3;
					} else if (err.equals("EXPIRED")) {
						return -4;
					} else if (err.equals("VERIFIED")) {
						return -5;
					} else if (err.equals("STATUS")) {
						return -6;
					} else {
						return -1;
					}
				}

			} catch (Exception e) {
				Log.e(THIS_FILE, "JSON",e);
				return -1;
			}
		}
	}

	/**
	 * Shows a one-item dialog for a conversation; choosing delete removes every message for the
	 * number and reloads the list.
	 */
	private void dialogSelect(int position, String name, String number) {
		ArrayList<String> listItems = new ArrayList<String>();
		listItems.add(getString(R.string.opt_menu_delete));
		final CharSequence[] items = listItems.toArray(new String[listItems.size()]);
		// The title is the name cut to 16 characters; when the name is null or empty, the number
		// is used.
		if (name != null && name.length() > 16) {
			name = name.substring(0, 16);
		}
		String title = number;
		if (name != null && name.length() > 0)
			title = name;

		// 알리던트 빌더 만들기
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// 여기서 부터는 알리던트의 속성 설정
		// 미리 정의한 CharSequence 배열에서 배열 값을 지정하고 어떤 것을 눌렀는지 값을 받는 부분이다.
		dialog.setTitle(title);
		dialog.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						// The choice is identified by comparing its label text, so the label must
						// match the string put into items.
						if(items[pos].equals(getString(R.string.opt_menu_delete))){
							if (mAdapter != null) {
								mAdapter.delete(number);
								mAdapter.loadSmsMsgData();
								mAdapter.notifyDataSetChanged();
								// reloadData loads the adapter again and also restarts
								// MessageService, so it runs after the direct reload above.
								reloadData();
							}
							dialog.cancel();	
						} 
											
					}
				}
			);
			dialog.show();

	}

	/**
	 * Compares against lowercase keys; any other text, including an upper-case one, gets the
	 * generic failure message. The close button only dismisses the dialog.
	 */
	public static void AlertFail(Context context, String errTxt) {
			String msg = null;
		if (errTxt.equals("did")) {
			msg = context.getResources().getString(R.string.msg_fail_did);
		} else if(errTxt.equals("balance")) {
			msg = context.getResources().getString(R.string.msg_fail_balance);
		} else if(errTxt.equals("expired")) {
			msg = context.getResources().getString(R.string.msg_fail_expired);
		} else if(errTxt.equals("verified")) {
			msg = context.getResources().getString(R.string.msg_fail_verified);

		} else if(errTxt.equals("status")) {
			msg = context.getResources().getString(R.string.msg_fail_status);
		} else {
			msg = context.getResources().getString(R.string.msg_fail);
		}
		AlertDialog.Builder errAlert = new AlertDialog.Builder(context);

		errAlert.setTitle(context.getResources().getString(R.string.app_name));
		errAlert.setMessage(msg);

		errAlert.setPositiveButton(context.getResources().getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}

				});
		errAlert.create();
		errAlert.show();
	}

	/**
	 * Deletes a message only when listid is greater than 0; 0 and negative ids leave the database
	 * as it is. It returns true in every case.
	 */
	public static boolean deleteItem(Context  mContext, Integer listid)
	{

		DBManager dbManager = dbManager = new DBManager(mContext);
		dbManager.open();
		if(listid != 0 ) {
			if (listid > 0) {
				dbManager.deleteSmsMsg(listid);
			}
		}

		dbManager.close();
		return true;
	}

	/**
	 * Updates a conversation's summary row after its messages have been deleted, using the newest
	 * remaining message.
	 */
	public static void updateDeleteList(Context  mContext, String number) {
		DBManager dbManager = null;
		dbManager = new DBManager(mContext);
		dbManager.open();

		String name;
		String smsMsg;
		int smsType;
		int smsMsgType = 0;

		// 제일 최근 메비지

		Cursor mCursor = dbManager.getLastSmsMsg(number);

		// A null cursor leaves the summary row as it is.
		if (mCursor == null) {
			dbManager.close();
			return;
		}

		// No messages remain, so the conversation's summary row is removed.
		if (!mCursor.moveToFirst()) {
			// 모두 지웠음
			dbManager.deleteSmsList(number);
			mCursor.close();
			dbManager.close();
			return;
		}

		smsMsg = mCursor.getString(mCursor.getColumnIndex(SmsMsgData.FIELD_MSG));
		smsType = mCursor.getInt(mCursor.getColumnIndex(SmsMsgData.FIELD_MSG_TYPE));

		// When no contact matches, the row gets an empty name and not null.
		name = ContactHelper.getContactsNameByPhoneNumber(mContext, number);
		if (name == null) name = "";

		// smsMsgType is always 0 here, whatever type the latest message had.
		dbManager.updateMsgSmsList(number, name, smsMsg, smsType, smsMsgType);
		mCursor.close();
		dbManager.close();
	}

	public synchronized void cancelMsg() {
		// Each cancel method removes one notification by its fixed id; the three are called
		// together from onResume.
		notificationManager.cancel(1006);
	}
	
	public synchronized void cancelVMS() {
		notificationManager.cancel(1004);
	}

	public synchronized void cancelPush() {
		notificationManager.cancel(1002);
	}
	
	private void cancelAllNoti() {
		cancelMsg();
		cancelVMS();
		cancelPush();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Sorting is added before delete and both are in group 0; onPrepareOptionsMenu returns
		// true without changes, so both items are always shown.
		menu.add(0, MENU_OPTION_SORTING, 0, R.string.opt_menu_display);
		menu.add(0, MENU_OPTION_DELETE, 0, R.string.opt_menu_delete);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

}
