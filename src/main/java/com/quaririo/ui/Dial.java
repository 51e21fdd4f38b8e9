/*
 * Runs the dialer screen, where keypad presses edit a number field and each edit starts a
 * background contact search whose results come back through a Handler to a one-line result strip.
 * A country code is derived from the typed prefix and from a country list parsed from a raw JSON
 * resource. It is kept in m_NumberCode, the country button and preferences, and goSipCall uses it
 * to prefix numbers before it either broadcasts a CALL command or starts the in-call activity.
 * Favorites appear in a grid whose data is rebuilt on a reload thread after database changes.
 * onResume registers broadcast receivers and binds SipService, and onPause undoes part of that. A
 * refresh button runs an RTT measurement loop through pjsua on a worker thread and shows the
 * averaged result as an antenna level.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.quaririo.App;
import com.quaririo.DialMain;
import com.quaririo.db.DBManager;
import com.quaririo.db.FavoritesData;
import com.quaririo.db.ScoreData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.ISipService;
import com.quaririo.sip.api.SipProfileState;
import com.quaririo.sip.service.SipService;
import com.quaririo.sip.utils.Compatibility;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.DialingFeedback;
import com.quaririo.utils.EnglishUtils;
import com.quaririo.utils.HangulUtils;
import com.quaririo.utils.Log;
import com.quaririo.utils.PhoneNumberTextWatcher;
import com.quaririo.utils.ScoreUtils;
import com.quaririo.widgets.DialPad;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pjsip.pjsua.pjsua;

/**
 * The DialPad reports keys through onTrigger, edits to mEditCallNumber arrive through the
 * TextWatcher methods, and long presses on the 0, star and delete buttons arrive through
 * onLongClick.
 */
public class Dial extends Activity implements OnLongClickListener, DialPad.OnDialKeyListener, TextWatcher{
	/**
	 * Ids 2 to 5 are only added to the menu in keypad mode, and ids 6 to 8 only in favorites mode.
	 * onOptionsItemSelected checks mKeypadMode before matching an id, so an id from the other set
	 * falls through to super.
	 */
	public static final int MENU_OPTION_ADD_CONTACT = 2;
	public static final int MENU_OPTION_SEND_SMS = 3;
	public static final int MENU_OPTION_GO_FAVORITE = 4;
	public static final int MENU_OPTION_CLOSE = 5;
	public static final int MENU_OPTION_EDIT_FAVORITE = 6;
	public static final int MENU_OPTION_DONE_FAVORITE = 7;
	public static final int MENU_OPTION_SCORE_LIST = 8;
	
	/**
	 * Request codes for startActivityForResult. Each one handled here has its own case in
	 * onActivityResult.
	 */
	private static final int SELECT_CONTACT = 1;
	private static final int SELECT_FAVORITE = 2;
	private static final int SELECT_SEARCH_RESULT = 3;//if select result in listup popup
	private static final int START_GPS = 4; //current 사용 안함
	private static final int SELECT_SEARCH = 5; //input number in userwrite
	private static final int SELECT_COUNTRY = 7;


	/**
	 * SEARCH_TYPE_PHONE matches typed digits as a substring of contact numbers. SEARCH_TYPE_NAME
	 * turns the digits into keypad initial strings and matches them against contact names.
	 */
	private static final int SEARCH_TYPE_PHONE = 1;
	private static final int SEARCH_TYPE_NAME = 2;

	/**
	 * Handler message codes. SEARCH_START is sent by the search thread but handleMessage has no
	 * case for it, so it has no effect there.
	 */
	private static final int DIAL070_CONTACT_SEARCH_START = 1;
	private static final int DIAL070_CONTACT_SEARCH_OK = 2;
	private static final int DIAL070_CONTACT_SEARCH_ERROR = 3;
	private static final int DIAL070_CONTACT_SEARCH_CLOSE = 4;
	private static final int DIAL070_CONTACT_ADD_FAVORITE = 5;
	private static final int DIAL070_CONTACT_ADD_FAIL = 6;
	private static final int DIAL070_CONTACT_EXIST_USER = 7;
	private static final int DIAL070_FAVORITE_UPDATEED = 9;

	/**
	 * Values returned by addFavorites. onActivityResult maps them to the ADD_FAIL, ADD_FAVORITE
	 * and EXIST_USER handler messages.
	 */
	private static final int RESULT_ADD_FAIL = -1;
	private static final int RESULT_ADD_USER = 0;
	private static final int RESULT_EXIST_USER = 1;

	private ImageView imgRtt;
	private ImageView btnRefresh;
	private TextView txtRtt;
	private TextView txtNumber;
	private TextView txtNumRemainDay;
	private FrameLayout mLayoutCallNumber;
	private EditText mEditCallNumber;
	private ImageButton mCallNumberDelete;
	private ImageButton mShortDialpad;
	private ImageButton mShortFavorite;
	private ImageButton dial0Button;
	private ImageButton dialStarButton;
	private ImageView mHintCallNumber;

	private TextView mTextResultName;
	private TextView mTextResultPhone;
	private TextView mTextResultCount;
	private ImageButton mResultMore;
	private DialPad mDialPad;
	private DialingFeedback dialFeedback;
	private GridView mFavoritesListView;
	private CircleProgressBar mCircleProgressBar;
	
	private Button m_ButtonCountry;

	private LinearLayout mKeypadView;
	private LinearLayout mLinearSearch;
	
	/**
	 * setText fires every TextWatcher on the field, so contact search and country detection run
	 * before focus moves. Putting the selection at the end makes later key events append to the
	 * number.
	 */
	private void setCallNumber(String number) {
		mEditCallNumber.setText(number);
		mEditCallNumber.requestFocus();
		mEditCallNumber.setSelection(mEditCallNumber.getText().length());
	}
	
	/**
	 * oldNumber is the last dash-free number that afterTextChanged acted on. Comparing against it
	 * skips repeat searches when only formatting dashes changed or when the watcher runs twice for
	 * one edit.
	 */
	private String oldNumber;
	private String newNumber;
	private static final String THIS_FILE = "DIAL070_DIAL";
	/**
	 * The search thread replaces and fills this list, and the UI thread reads it in
	 * applySearchResult and passes it to PopupResultMore.
	 */
	private ArrayList<ContactsData> mContactList;
	/**
	 * elapsedRealtime of the last contacts launch, used to drop repeated presses that arrive
	 * within 1000 ms.
	 */
	private long mLastClickTime;
	private AppPrefs mPrefs;
	private Context mContext;
	private FavoriteData mFavoritesItem;
	private FavoritesListAdapter mAdapter;
	/**
	 * Either FAVORITE_VIEW_MODE or FAVORITE_EDIT_MODE. It decides whether tapping a favorite calls
	 * it or asks to delete it.
	 */
	private int mEditMode;
	
	public static final int FAVORITE_VIEW_MODE = 0;
	public static final int FAVORITE_EDIT_MODE = 1;
	
	/**
	 * Runs both score updates in one database session. The finally block closes the database even
	 * when an update throws. Only the reload thread calls it, so it runs off the UI thread.
	 */
	private void UpdateScore()
	{
		DBManager db = new DBManager(mContext);
		try
		{
			db.open();
			db.updateScoreCTime();
			db.updateScore();
		}
		finally
		{
			db.close();
		}
	}
	
	private void goContacts() {
		/* Prevent keypressing when transitioning */
		if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			// elapsedRealtime is monotonic, so wall-clock changes do not affect this guard. For
			// example, a press at 5000 ms followed by one at 5600 ms gives a gap of 600, which is
			// below 1000, so the second press returns here.
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		Intent intent = new Intent(this, Contacts.class);
		// SelectType 0 picks a number for dialing. The returned PhoneNumber goes through
		// getSearchItem in onActivityResult, which also detects a country code.
		intent.putExtra("SelectType",0);
		intent.putExtra("Type", "POPUP");
		startActivityForResult(intent, SELECT_CONTACT);
	}
	
	private void goSearch()
	{
		Intent intent = new Intent(this, Search.class);
		startActivityForResult(intent, SELECT_SEARCH);
	}
	
	private void goCoupon()
	{
		// When no coupon URL is stored, or it is empty, the key press does nothing.
		final String url = mPrefs.getPreferenceStringValue("url_coupon_info");
		if(url == null || url.length() == 0)
			return;
	
		Intent intent = new Intent(mContext, WebClient.class);
		intent.putExtra("url", url);
		intent.putExtra("title", getResources().getString(R.string.title_coupon));
		startActivity(intent);
	}
	
	private void goSipCall() {
		
		/* Build properly phone number */
		String DialingNumber = mEditCallNumber.getText().toString();
		
		// With an empty field, pressing call does not dial. It only refills the field with the
		// last number stored by sipCall, so a second press dials that number.
		if (DialingNumber.length() > 0)
		{
			// Tells onResume to clear the field when the user comes back from the call.
			mResetNumber = true;
			// Dashes are removed first because PhoneNumberTextWatcher may have inserted them while
			// the user typed.
			DialingNumber = DialingNumber.replace("-", "");
			if(!DialingNumber.startsWith("+")) {
				// Numbers that already start with "+" or with 001, 002, 00700 or 009 are sent as
				// typed. Every other number goes through the country-prefix rules below.
				if(!DialingNumber.startsWith("001") && !DialingNumber.startsWith("002") && !DialingNumber.startsWith("00700") && !DialingNumber.startsWith("009")) {
					if(!DialingNumber.substring(0, 1).equals("1") || DialingNumber.length() != 11) {
						if(!m_NumberCode.equals("+82") && m_NumberCode.length() > 0) {
							if(!DialingNumber.startsWith("010")) {
								DialingNumber = m_NumberCode.concat(DialingNumber);
							}
						}
						else {
							// When the code is +82, only numbers starting with "10" get the
							// prefix. For example, "1012345678" becomes "+821012345678", while
							// "01012345678" stays as typed because "+8201..." does not start with
							// "+8210".
							if(m_NumberCode.concat(DialingNumber).startsWith("+8210"))
								DialingNumber = m_NumberCode.concat(DialingNumber);
						}
					}
					else {
						// This branch handles 11-digit numbers starting with 1. With code +1,
						// "12125550100" becomes "+12125550100". With any other code the whole code
						// is prepended, for example "+44" gives "+4412125550100".
						if(m_NumberCode.equals("+1"))
							DialingNumber = "+" + DialingNumber;
						else
							DialingNumber = m_NumberCode.concat(DialingNumber);
					}
				}
			}
			
			// When the screen was opened with ReturnClicked, the in-call activity is started
			// directly. Otherwise a CALL command is broadcast through sipCall, which also records
			// last_call_number.
			if(App.isReturnClicked)
				doSipCall(DialingNumber);
			else
				sipCall(DialingNumber);
		}
		else {
			if(mPrefs.getPreferenceStringValue("last_call_number").length() > 0) {
				mEditCallNumber.setText("");
				getSearchItem(mPrefs.getPreferenceStringValue("last_call_number"));
			}
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(THIS_FILE, "onNewIntent");
	}
	
	private void goScoreList() {
		Intent intent = new Intent(this, ScoreList.class);
		startActivity(intent);
	}
	
	/**
	 * The extra key is spelled "commnad", and sipCall uses the same spelling for its CALL command.
	 */
	private void closeDial070() {		
		Intent intent = new Intent("com.quaririo.COMMAND");
		intent.putExtra("commnad", "QUIT");
		sendBroadcast(intent);
	}
	
	private void showAntena() {
		Intent intent = new Intent(mContext, NetworkStat.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * Sets mKeypadMode, which onPrepareOptionsMenu reads to choose menu items. The favorites grid
	 * stays visible, but its item listeners return early while mKeypadView is visible.
	 */
	private void setKeypadVisible() {
		mCallNumberDelete.setVisibility(View.VISIBLE);
		mShortDialpad.setVisibility(View.GONE);
		mEditCallNumber.setVisibility(View.VISIBLE);
		mEditCallNumber.requestFocus();
		mKeypadView.setVisibility(View.VISIBLE);
		mKeypadMode = true;
	}
	
	/**
	 * Clearing the text first runs afterTextChanged, which hides the search strip. The keypad is
	 * made INVISIBLE rather than GONE, so it keeps its layout space.
	 */
	private void setFavoriteVisible() {
		mEditCallNumber.setText("");
		mCallNumberDelete.setVisibility(View.GONE);
		mShortDialpad.setVisibility(View.VISIBLE);
		mShortFavorite.setVisibility(View.GONE);
		mEditCallNumber.setCursorVisible(false);
		mFavoritesListView.setVisibility(View.VISIBLE);
		mKeypadView.setVisibility(View.INVISIBLE);
		mKeypadMode = false;
	}
	
	private void goFavorite() {
		setFavoriteVisible();
	}
	
	private void goSMSWrite()
	{
		/* Build properly phone number */
		String DialingNumber = mEditCallNumber.getText().toString();
		// The number must be non-empty. Nothing happens for an empty field.
		if(DialingNumber != null && DialingNumber.length() > 0) {
			DialingNumber = DialingNumber.replace("-", "");
			
			// String.replace swaps every occurrence of "00182" for "0", not only the prefix. For
			// example, "0018210123" becomes "010123".
			if(DialingNumber.startsWith("00182")) {
				DialingNumber = DialingNumber.replace("00182", "0");
			}
			Intent intent = new Intent(this, SmsWrite.class);
			intent.putExtra("phone", DialingNumber);
			mContext.startActivity(intent);
		}
	}
	
	private void addContact()
	{
		String num = mEditCallNumber.getText().toString();
		if(num.length() > 0) {
			contactAdd(num);
		}
	}
	
	private void sendSMS()
	{
		/* Build properly phone number */
		String DialingNumber = mEditCallNumber.getText().toString();
		// skipClose is set before leaving the screen. The SENDTO intent is limited to this
		// package, and any failure to start it, such as a missing handler, is only printed.
		if(DialingNumber.length() > 0) {
			DialMain.skipClose = true;
			try {
				Intent i = new Intent(Intent.ACTION_SENDTO);
		        i.setData(Uri.parse("sms:" + DialingNumber));
		        i.setPackage(getPackageName());
		        startActivity(i);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Looks up the number in contacts. If a contact has it, ACTION_EDIT opens that contact's URI.
	 * Otherwise the show-or-create intent opens with FORCE_CREATE and the number, and data2 is set
	 * to 2 for numbers starting with "01" and to 7 for all others.
	 */
	private void contactAdd(String number) {
		boolean isExist = false;
		long _id = 0;
		DialMain.skipClose = true;
		Cursor cur = ContactHelper.getContactsByPhoneNumber(mContext, number);
		if(cur != null) {
			if(cur.getCount() > 0) {
				if(cur.moveToFirst()) {
					//extract the id column
					_id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
					// Only the first matching contact is used. When several contacts share the
					// number, the one the cursor returns first is edited.
					isExist = true;

				}
			}
			cur.close();
		}
		
		if(isExist == false) {
			Intent intent = new Intent();  
			intent.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
			intent.addCategory("android.intent.category.DEFAULT");
			Uri uri = Uri.fromParts("tel", number, null);
			intent.setData(uri);
			intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
			if(number.startsWith("01")) {
				intent.putExtra("data2", 2);
			}
			else {
				intent.putExtra("data2", 7);
			}
			
			startActivity(intent);
		}
		else {
			Intent view = new Intent(Intent.ACTION_EDIT);
	        view.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _id));
	        startActivity(view);
		}
	}
	
	/**
	 * Returns the FIELD_FIELD2 column of the favorite row with this id. It returns "" when the
	 * cursor is null or empty, and it closes the database in finally.
	 */
	private String getCurrentMemo(int id) {
		String memo = "";
		
		DBManager db = new DBManager(mContext);
		try
		{
			db.open();
			
			Cursor c = db.getFavorite(id);
			if(c != null) {
				if(c.getCount() > 0) {
					if(c.moveToFirst()) {
						memo = c.getString(c.getColumnIndex(FavoritesData.FIELD_FIELD2));
					}
				}
				c.close();
			}
		}
		finally
		{
			db.close();
		}
		
		return memo;
	}
	
	/**
	 * The memo is read from the database on the UI thread before PopupFavorite starts, so the
	 * popup gets the current memo text as an extra.
	 */
	private void PopupDialog(int id, String name, String phone) {
		String memo = "";
		
		memo = getCurrentMemo(id);
		
		Intent intent = new Intent(this, PopupFavorite.class);
		intent.putExtra("NAME", name);
		intent.putExtra("PHONE", phone);
		intent.putExtra("ID", id);
		intent.putExtra("MEMO", memo);
		
		startActivity(intent);
	}
	
	/**
	 * Runs on the UI thread through the handler after a search. It shows the first match with the
	 * total count. mSearchFirstContact, the highlighted first number, is filled only by phone
	 * searches, so name searches show the raw number.
	 */
	private void applySearchResult(){
		if(mContactList != null) {
			if(mContactList.size() > 0) {
				mLinearSearch.setVisibility(View.VISIBLE);
				mTextResultName.setVisibility(View.VISIBLE);
				mTextResultPhone.setVisibility(View.VISIBLE);
				mTextResultCount.setVisibility(View.VISIBLE);
				mResultMore.setVisibility(View.VISIBLE);
				mResultMore.setEnabled(true);
				
				ContactsData data = mContactList.get(0);
				mTextResultName.setText(data.getDisplayName());
				if(mSearchFirstContact != null && mSearchFirstContact.length() > 0) {
					mTextResultPhone.setText(Html.fromHtml(mSearchFirstContact));
				}
				else {
					mTextResultPhone.setText(Html.fromHtml(data.getPhoneNumber()));
				}
				mTextResultCount.setText(Integer.toString(mContactList.size()));
			}
			else {
				mLinearSearch.setVisibility(View.INVISIBLE);
				mTextResultName.setVisibility(View.INVISIBLE);
				mTextResultPhone.setVisibility(View.INVISIBLE);
				mTextResultCount.setVisibility(View.INVISIBLE);
				mResultMore.setVisibility(View.INVISIBLE);
			}
		}
		else {
			mLinearSearch.setVisibility(View.INVISIBLE);
			mTextResultName.setVisibility(View.INVISIBLE);
			mTextResultPhone.setVisibility(View.INVISIBLE);
			mTextResultCount.setVisibility(View.INVISIBLE);
			mResultMore.setVisibility(View.INVISIBLE);
		}
		
		// Releases the single search slot. A request queued after the search thread's last check
		// of pendSearch is started here, so the newest key is not lost.
		loadMatchContact = false;
		if(pendSearch) {
			pendSearch = false;
			doSearchContact(pendSearchType, pendSearchKey);
		}
	}
	
	/**
	 * Html.fromHtml(...).toString() strips the highlight tags that phone search wrapped around the
	 * key. The field is cleared first because getSearchItem appends.
	 */
	private void searchResultToCallNumber() {
		if(mContactList != null && mContactList.size() > 0) {
			ContactsData data = mContactList.get(0);
			String PhoneNumber = Html.fromHtml(data.getPhoneNumber()).toString();
			mEditCallNumber.setText("");
			getSearchItem(PhoneNumber);
		}
	}
	
	/**
	 * Runs on the search thread and refills the shared list in place. It returns null when the
	 * list is missing or the query throws IllegalArgumentException, and an empty list for an empty
	 * key or a null cursor.
	 */
	private ArrayList<ContactsData> getSearchItemByPhone(String key) {
		if(mContactList == null)
			return null;
		
		mContactList.clear();
		
		if(key.length() == 0) {
			return mContactList;
		}
		
		Cursor cur = null;
		
		try {
			String where = null;
			// On API levels above 10 the query is limited to contacts with a phone number. Below
			// that, no selection is applied.
			if(Compatibility.getApiLevel() > 10)
				where = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 ";
			
			// Rows are sorted by display name with localized collation, so the first match shown
			// is the alphabetically first contact.
			cur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,		     
				new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
				where, 
			    null, 
			    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		}
		catch(IllegalArgumentException e) {
			return null;
		}
		
		if(cur == null) {
			return mContactList;
		}
		
		boolean firstSet = true;
		
		mSearchFirstContact = "";
		
		String name = "";
		String phone = "";
		
		Map<String, String> tempList = new HashMap<String,String>();
		tempList.clear();
			
		while(cur.moveToNext()) {
			name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			phone = phone.replaceAll("-", "");
			
			// tempList keys are dash-free numbers, so a number stored under several contacts or
			// rows appears once, under the first name in sort order.
			if(phone.contains(key) && !tempList.containsKey(phone)) {
				tempList.put(phone, "1");
				
				if(firstSet) {
					// Every occurrence of the key is wrapped in a colored bold font tag. For
					// example, key "1234" and number "010-1234-5678" give "010", the tagged
					// "1234", then "5678".
					mSearchFirstContact = phone.replace(key, "<font color='#00A1C8'><b>" + key + "</b></font>");
					firstSet = false;
				}
				
				phone = phone.replace(key, "<font color='#00A1C8'><b>" + key + "</b></font>");
				ContactsData item = new ContactsData(name, phone, "", "", null);
				mContactList.add(item);
			}
		}

		cur.close();
		cur = null;
		
		return mContactList;
	}
	

	private ArrayList<ContactsData> getSearchItemByName(String key) {
		if(mContactList == null)
			return null;
		
		mContactList.clear();
		
		// Keys containing +, 1, 2, 3, * or # return an empty list before any query is made.
		if(key.contains("+") || key.contains("1") || key.contains("2") || key.contains("3") || key.contains("*") || key.contains("#")) {
			return mContactList;
		}
		
		// Each candidate string is one combination of initial characters for the typed digits,
		// built by getSearchInitail.
		ArrayList<String> KeyList = getSearchInitail(key);
		if(KeyList.size() == 0) {
			return mContactList;
		}
		
		Cursor cur = null;
		
		try {
			String where = null;
			if(Compatibility.getApiLevel() > 10)
				where = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 ";
			
			cur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,		     
				new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
				where, 
			    null, 
			    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		}
		catch(IllegalArgumentException e) {
			return null;
		}
		
		if(cur == null) {
			return mContactList;
		}
		
		String name = "";
		String phone = "";
		String search = "";
		
		Map<String, String> tempList = new HashMap<String,String>();
		tempList.clear();
		
		while(cur.moveToNext()) {
			name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			search = phone.replaceAll("-", "");
			/* Check aleady finded phone number */
			if(tempList.containsKey(search))
				continue;
			
			// The number is marked as seen before any name check. A number is tested once even
			// when its name matches no candidate.
			tempList.put(search, "1");
			
			// A contact is added once for each candidate that matches its name, so the same
			// contact can appear more than once in the list.
			for(int i = 0; i < KeyList.size(); i++) {
				String p  = HangulUtils.getHangulInitialSound(name, KeyList.get(i));
				if(p != null && p.length() > 0) {
					if(p.indexOf(KeyList.get(i)) >= 0) {
						phone = phone.replaceAll("-", "");
						ContactsData item = new ContactsData(name, phone, "", "", null);
						mContactList.add(item);
					}
				}
			}
		}

		cur.close();
		cur = null;
		return mContactList;
	}
	
	private ArrayList<String> getSearchInitail(String key) {
		Log.d(THIS_FILE, "getSearchInitail:" + key);
		String str[] = new String [27];
		String str_initial[] = new String [9];
		ArrayList<String> keylist = new ArrayList<String>();
		int index = 0;
		
		str_initial[0] = "";
		str_initial[1] = "";
		str_initial[2] = "";
		str_initial[3] = "";
		str_initial[4] = "";
		str_initial[5] = "";
		str_initial[6] = "";
		str_initial[7] = "";
		str_initial[8] = "";
		str[0] = "";
		str[1] = "";
		str[2] = "";
		str[3] = "";
		str[4] = "";
		str[5] = "";
		str[6] = "";
		str[7] = "";
		str[8] = "";
		str[9] = "";
		str[10] = "";
		str[11] = "";
		str[12] = "";
		str[13] = "";
		str[14] = "";
		str[15] = "";
		str[16] = "";
		str[17] = "";
		str[18] = "";
		str[19] = "";
		str[20] = "";
		str[21] = "";
		str[22] = "";
		str[23] = "";
		str[24] = "";
		str[25] = "";
		str[26] = "";
		
		// Each digit is mapped through HangulUtils.INITIAL_HANGUL_KEYPAD to a string of two or
		// three characters, stored in slots 3i to 3i+2. A character that is not a digit, or a
		// digit outside the table, is skipped and leaves its slots empty.
		for(int i = 0; i < key.length(); i++) {
			int pos = 0;
			String pch = "";
			
			try {
				pos = Integer.parseInt(Character.toString(key.charAt(i)));
				pch = HangulUtils.INITIAL_HANGUL_KEYPAD[pos];
			}
			catch(Exception e) {
				continue;
			}
			
			str_initial[0 + 3 * i] = Character.toString(pch.charAt(0));
			str_initial[1 + 3 * i] = Character.toString(pch.charAt(1));
			if(pch.length() >= 3) {
				str_initial[2 + 3 * i] = Character.toString(pch.charAt(2));
			}
			else
				str_initial[2 + 3 * i] = "";
		}

		// Builds every combination of one character from each of the first three digit slots, so
		// three digits with three characters each give 27 strings, the size of str. An empty slot
		// in the middle yields no candidates at all, because index is only advanced in the
		// innermost loop that runs.
		for(int a = 0; a < 3; a++) {
			if(str_initial[a].length() == 0)
				continue;
			str[index] = str_initial[a];

			if(key.length() > 1) {
				for(int b = 0; b < 3; b++) {
					if(str_initial[b + 3].length() == 0)
						continue;
					str[index] = str_initial[a] + str_initial[b + 3];
	
					if(key.length() > 2) {
						for(int c = 0; c < 3; c++) {
							if(str_initial[c + 6].length() == 0)
								continue;
							str[index] = str_initial[a] + str_initial[b + 3] + str_initial[c + 6];
	
							index++;
						}
	
					}
					else
						index++;
				}
			}
			else
				index++;
		}

		// Only the first index entries are real candidates. Later entries of str keep their
		// initial empty string.
		for(int i = 0; i < index; i++)
			keylist.add(str[i]);
		
		return keylist;
	}
	
	/**
	 * While a search thread is running, the list is not cleared directly. An empty phone search is
	 * queued instead, and it empties the list through the pending mechanism. The strip is hidden
	 * at once either way.
	 */
	private void clearSearchContact() {
		if(loadMatchContact)
			doSearchContact(SEARCH_TYPE_PHONE, "");
		else
			mContactList.clear();
		mTextResultName.setVisibility(View.INVISIBLE);
		mTextResultPhone.setVisibility(View.INVISIBLE);
		mTextResultCount.setVisibility(View.INVISIBLE);
		mResultMore.setVisibility(View.INVISIBLE);
		mLinearSearch.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only the most recent request made while a search runs is kept, so intermediate keystrokes
	 * are dropped and only the latest key is searched.
	 */
	private int pendSearchType = 0;
	private String pendSearchKey = null;
	private boolean loadMatchContact = false;
	private boolean pendSearch = false;
	private String mSearchFirstContact = "";
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIAL070_CONTACT_SEARCH_OK:
				applySearchResult();
				break;
			// A failed search shows nothing new. It only frees the search slot and runs any queued
			// request.
			case DIAL070_CONTACT_SEARCH_ERROR:
				loadMatchContact = false;
				if(pendSearch) {
					pendSearch = false;
					doSearchContact(pendSearchType, pendSearchKey);
				}
				break;
			case DIAL070_FAVORITE_UPDATEED:
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// A new favorite also needs a score row refresh, so the reload updates scores before
			// rebuilding the grid data.
			case DIAL070_CONTACT_ADD_FAVORITE:
				reloadFavorites(true);
				break;
			case DIAL070_CONTACT_ADD_FAIL:
				if(Dial.this != null && !Dial.this.isFinishing()) {
					Alert(Dial.this, getResources().getString(R.string.error_add_favorite));
				}
				break;
			case DIAL070_CONTACT_EXIST_USER:
				if(Dial.this != null && !Dial.this.isFinishing()) {
					Alert(Dial.this, getResources().getString(R.string.error_already_registered));
				}
				break;
			}
		}
	};

	/**
	 * Non-null while a reload runs. Because reloadFavorites is synchronized and returns early on a
	 * non-null thread, a call made during a reload is dropped, not queued.
	 */
	private Thread reloadThread = null;
	private synchronized void reloadFavorites(final boolean doUpdateScore) {
		if(reloadThread != null) {
			return;
		}
		reloadThread = new Thread(){
			public void run() {
				if(doUpdateScore) {
					UpdateScore();
				}
				// Grid data is built on this background thread, and the adapter is only notified
				// on the UI thread through DIAL070_FAVORITE_UPDATEED.
				if(mAdapter != null) {
					mAdapter.buildFavoritesData();
					if(handler != null) {
						handler.sendEmptyMessage(DIAL070_FAVORITE_UPDATEED);
					}
				}
				// The field is cleared without the lock once the work is done, so a later
				// reloadFavorites call can start a new thread.
				reloadThread = null;
			}
		};
		
		reloadThread.start();
	}
	
	/**
	 * Waits at most 2000 ms for a running reload. The field is copied to a local first because the
	 * reload thread sets it to null when it finishes.
	 */
	private void reloadWait() {
		Thread thread = reloadThread;
		if(thread == null) {
			return;
		}
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void doSearchContact(int type, String key) {
		if(key == null) {
			return;
		}
		
		//remove '-' chracters
		key = key.replaceAll("-", "");
		
		// Only one search thread runs at a time. A request that arrives meanwhile is stored as
		// pending, and the running thread or applySearchResult picks it up.
		if(loadMatchContact == true) {
			pendSearchType = type;
			pendSearchKey = key;
			pendSearch = true;
			return;
		}

		loadMatchContact = true;

		final String searchKey = key;
		final int searchType = type;

		// The thread loops while pendSearch is set. A fast typist therefore gets one thread that
		// ends on the newest key, and only one result message is posted after the loop.
		Thread th = new Thread() {
			public void run() {
				handler.sendEmptyMessage(DIAL070_CONTACT_SEARCH_START);
				String key = searchKey;
				int type = searchType;
				boolean failed = false;
				while(true) {
					mSearchFirstContact = "";
					if(type == SEARCH_TYPE_PHONE) {
						mContactList = getSearchItemByPhone(key);
					}
					else {
						mContactList = getSearchItemByName(key);
					}
					// Null means the list was missing or the query failed. An empty list replaces
					// it so UI code can always read mContactList. The failed flag reflects only
					// the last pass.
					failed = (mContactList == null);
					if(failed) {
						mContactList = new ArrayList<ContactsData>();
					}
					
					if(pendSearch) {
						pendSearch = false;
						type = pendSearchType;
						key = pendSearchKey;
					}
					else {
						break;
					}
				}
				
				if(failed) {
					handler.sendEmptyMessage(DIAL070_CONTACT_SEARCH_ERROR);
				}
				else {
					handler.sendEmptyMessage(DIAL070_CONTACT_SEARCH_OK);
				}
			}
		};
		
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 * Adds the same items as onPrepareOptionsMenu, chosen by mKeypadMode.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if (menu != null) {
			if(mKeypadMode) {
				menu.add(0, MENU_OPTION_ADD_CONTACT, 0,
						R.string.add_contact);
				menu.add(0, MENU_OPTION_SEND_SMS, 0,
						R.string.send_sms);
				menu.add(0, MENU_OPTION_GO_FAVORITE, 0,
						R.string.go_favorite);
				menu.add(0, MENU_OPTION_CLOSE, 0,
						R.string.close_dial070);
			}
			else {
				menu.add(0, MENU_OPTION_EDIT_FAVORITE, 0,
						R.string.edit_favorite);
				menu.add(0, MENU_OPTION_DONE_FAVORITE, 0,
						R.string.done_favorite);
				menu.add(0, MENU_OPTION_SCORE_LIST, 0,
						R.string.score_list);
			}
		}
		return true;
	}
	
	/**
	 * The menu is cleared and rebuilt each time it is prepared, so it follows switches between
	 * keypad and favorites mode.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (menu != null) {
			menu.clear();
			if(mKeypadMode) {
				menu.add(0, MENU_OPTION_ADD_CONTACT, 0,
						R.string.add_contact);
				menu.add(0, MENU_OPTION_SEND_SMS, 0,
						R.string.send_sms);
				menu.add(0, MENU_OPTION_GO_FAVORITE, 0,
						R.string.go_favorite);
				menu.add(0, MENU_OPTION_CLOSE, 0,
						R.string.close_dial070);
			}
			else {
				menu.add(0, MENU_OPTION_EDIT_FAVORITE, 0,
						R.string.edit_favorite);
				menu.add(0, MENU_OPTION_DONE_FAVORITE, 0,
						R.string.done_favorite);
				menu.add(0, MENU_OPTION_SCORE_LIST, 0,
						R.string.score_list);
			}
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if(mKeypadMode) {
			switch (item.getItemId()) {
			case MENU_OPTION_ADD_CONTACT:
				addContact();
				return true;
			case MENU_OPTION_SEND_SMS:
				goSMSWrite();
				return true;
			case MENU_OPTION_GO_FAVORITE:
				goFavorite();
				return true;
			case MENU_OPTION_CLOSE:
				closeDial070();
				return true;
			}
		}
		else {
			switch (item.getItemId()) {
			case MENU_OPTION_EDIT_FAVORITE:
				setFavoriteMode(FAVORITE_EDIT_MODE);
				return true;
			case MENU_OPTION_DONE_FAVORITE:
				setFavoriteMode(FAVORITE_VIEW_MODE);
				return true;
			case MENU_OPTION_SCORE_LIST:
				goScoreList();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Actions handled by mUrlSchemeCallReceiver while the screen is resumed.
	 */
	public final static String BC_DIAL = "DialBC_DIAL",
			BC_CALL = "DialBC_CALL", BC_SEARCH = "DialBC_SEARCH";
	private BroadcastReceiver mUrlSchemeCallReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. Requesting one afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dial_activity);
		Log.d(THIS_FILE, "onCreate");
		mContext = this;
		App.isReturnClicked = false;
		mPrefs = new AppPrefs(this);
		mFavoritesItem = null;
		oldNumber = "";
		newNumber = "";
		mSearchFirstContact = "";
		loadMatchContact = false;
		mContactList = new ArrayList<ContactsData>();
		mEditMode = FAVORITE_VIEW_MODE;
		mDialPad = ((DialPad) findViewById(R.id.dialPad));
		mDialPad.setOnDialKeyListener(this);
		dialFeedback = new DialingFeedback(this, false);
		imgRtt = (ImageView) findViewById(R.id.imgRtt);
		btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		txtRtt = (TextView) findViewById(R.id.txtRtt);
		txtNumber = (TextView) findViewById(R.id.txtNumber);
		txtNumRemainDay = (TextView) findViewById(R.id.txtNumRemainDay);
		mLayoutCallNumber = (FrameLayout) findViewById(R.id.layout_call_number);
		mHintCallNumber = (ImageView) findViewById(R.id.hint_call_number);
		mEditCallNumber = (EditText) findViewById(R.id.edit_call_number);
		mKeypadView = (LinearLayout) findViewById(R.id.keypad_view);
		mLinearSearch = (LinearLayout) findViewById(R.id.linearSearch);
		mCallNumberDelete = (ImageButton) findViewById(R.id.btn_number_delete);
		mShortDialpad = (ImageButton) findViewById(R.id.btn_short_dialpad);
		mShortFavorite = (ImageButton) findViewById(R.id.btn_short_favorite);
		dial0Button = (ImageButton) findViewById(R.id.dial_0);
		dialStarButton = (ImageButton) findViewById(R.id.dial_star);
		
		mTextResultName = (TextView)findViewById(R.id.txt_search_result_name);
		mTextResultPhone = (TextView)findViewById(R.id.txt_search_result_number);
		mTextResultCount = (TextView)findViewById(R.id.txt_search_result_count);
		mResultMore = (ImageButton)findViewById(R.id.btn_listup);
		mFavoritesListView = (GridView) findViewById(R.id.favorites_list_view);
		
		mCircleProgressBar = new CircleProgressBar(this);
		mCircleProgressBar.setCanceledOnTouchOutside(false);
		
		mCallNumberDelete.setVisibility(View.GONE);
		mShortDialpad.setVisibility(View.GONE);
		mShortFavorite.setVisibility(View.GONE);
		
		// The D-n badge appears only when DID_EXPIRED parses to a positive integer, for example
		// "5" shows "D-5". Zero, a negative value, a blank value or non-numeric text hides both
		// the number and the badge. When mUser070 is blank, neither visibility is changed.
		txtNumber.setText(ServicePrefs.mUser070);
		if(ServicePrefs.mUser070 != null && ServicePrefs.mUser070.trim().length() > 0) {
			String remainDay = ServicePrefs.DID_EXPIRED;
			try {
				if(remainDay != null && remainDay.trim().length() > 0 && Integer.parseInt(remainDay) > 0) {
					txtNumRemainDay.setVisibility(View.VISIBLE);
					txtNumRemainDay.setText("D-" + remainDay);
				}
				else {
					txtNumRemainDay.setVisibility(View.INVISIBLE);
					txtNumber.setVisibility(View.INVISIBLE);
				}
			}
			catch(NumberFormatException e) {
				txtNumRemainDay.setVisibility(View.INVISIBLE);
				txtNumber.setVisibility(View.INVISIBLE);
			}
		}
		
		// Antena infomation display
		btnRefresh.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				DebugLog.d("test_v2 ff_antena imgRtt onClicked.");
				Toast.makeText(Dial.this, "안테나 신호 체크중 입니다.", Toast.LENGTH_SHORT).show();
				// Refreshing broadcasts the current registration state, logs a non-fatal
				// Crashlytics exception with the time as a custom key, shows the progress dialog
				// and starts the RTT worker thread.
				updateRegState();
				long currentTimeMills = System.currentTimeMillis();
				FirebaseCrashlytics.getInstance().setCustomKey("current_time_mills", currentTimeMills);
				FirebaseCrashlytics.getInstance().recordException(new Exception("RTT REFRESH INVOKED"));
				showProgress();
				workStart();
			}
		});
		
		mLayoutCallNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setKeypadVisible();
			}
		});
		
		// Long-pressing the number area pastes the clipboard. Letters are converted to keypad
		// digits and separators are stripped, so "1-800-FLOWERS" becomes "18003569377". Any
		// exception is swallowed, and returning false leaves the long click unconsumed.
		mLayoutCallNumber.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				
				/* Paste clipboard */
				try	{
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					String clipText = clipboard.getText().toString();
					if(clipText != null && clipText.length() > 0) {
						/* Change ABC expession to number code */
						String dialNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(clipText));
						dialNumber = dialNumber.replaceAll("\\-", "");
						if(dialNumber.length() > 0) {
							mEditCallNumber.getText().clear();
							mEditCallNumber.setText("");
							mEditCallNumber.append(dialNumber);
						}
					}
				}
				catch(Exception e) {
					
				}
				return false;
			}
		});
		
		mShortDialpad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setKeypadVisible();
			}
		});
		
		mShortFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavoriteVisible();
			}
		});
		
		// Phone number delete
		mCallNumberDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting the last remaining character also resets the country code. Nulling both
				// fields makes UpdateCode reload them from preferences.
				String Number = mEditCallNumber.getText().toString();
				if(Number != null && Number.length() == 1) {
					m_CountryCode = null;
					m_CountryFlag = null;
					UpdateCode();
				}
				keyPressed(KeyEvent.KEYCODE_DEL);
			}
		});
		
		// Phone number input field
		mEditCallNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setKeypadVisible();
			}
		});
		mTextResultPhone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				searchResultToCallNumber();
			}
		});
		// DialerKeyListener accepts only dialer characters. TYPE_NULL keeps the soft keyboard from
		// opening, so input comes only from DialPad through keyPressed. The direct
		// afterTextChanged call sets the empty-field state once at startup.
		mEditCallNumber.setBackgroundColor(Color.TRANSPARENT);
		mEditCallNumber.setKeyListener(DialerKeyListener.getInstance());
		PhoneNumberTextWatcher m_phoneTextWatcher = new PhoneNumberTextWatcher();
		mEditCallNumber.addTextChangedListener(m_phoneTextWatcher);
		mEditCallNumber.addTextChangedListener(this);
		mEditCallNumber.setInputType(InputType.TYPE_NULL);
		mEditCallNumber.setCursorVisible(false);
		afterTextChanged(mEditCallNumber.getText());
		dial0Button.setOnLongClickListener(this);
		dialStarButton.setOnLongClickListener(this);
		mCallNumberDelete.setOnLongClickListener(this);
		
		// User Favorites Buttons
		mAdapter = new FavoritesListAdapter(this);
		// The adapter owns the favorites data. onDestroy waits for any reload before calling
		// destroyAdapter on it.
		mFavoritesListView.setAdapter(mAdapter);
		
		// Long-pressing a favorite opens PopupFavorite with its memo. It is ignored while the
		// keypad is visible and for the "new_add" placeholder item.
		mFavoritesListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				
				if(mKeypadView.getVisibility() == View.VISIBLE) {
					return false;
				}
				
				FavoritesListView item = (FavoritesListView)view;
				mFavoritesItem = item.getData();
				
				if(mFavoritesItem == null) {
					Log.e(THIS_FILE, "FAVORITE ITEM IS NULL!!");
					return false;
				}
				
				if(mFavoritesItem.getDisplayName().equalsIgnoreCase("new_add")) {
					return false;
				}
				PopupDialog(mFavoritesItem.getId(), mFavoritesItem.getDisplayName(), mFavoritesItem.getPhoneNumber());
				
				return true;
			}
		});
		
		// Taps are ignored while the keypad is visible. In view mode the placeholder opens the
		// contact picker, in edit mode a real item asks for deletion, and otherwise the stored
		// number is called through sipCall without goSipCall's prefix rules.
		mFavoritesListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mKeypadView.getVisibility() == View.VISIBLE) {
					return;
				}
			
				FavoritesListView item = (FavoritesListView)view;
				mFavoritesItem = item.getData();
				if(mFavoritesItem == null) {
					return;
				}
				/* Check for Add new favorite item */
				if(mEditMode == FAVORITE_VIEW_MODE 
					&& mFavoritesItem.getDisplayName().equalsIgnoreCase("new_add")) 
				{
					// SelectType 1 picks a contact for a new favorite. The result arrives as
					// SELECT_FAVORITE with FIELD_DISPLAYNAME and FIELD_PHONENUMBER extras.
					Intent intent = new Intent(Dial.this, Contacts.class);
					intent.putExtra("SelectType", 1);
					startActivityForResult(intent, SELECT_FAVORITE);
				}
				else if(mEditMode == FAVORITE_EDIT_MODE) {
					if(mFavoritesItem.getDisplayName().equalsIgnoreCase("new_add")) {
						return;
					}
					
					Resources resources = mContext.getResources();
					AlertDialog dlg = new AlertDialog.Builder(mContext).create();
					dlg.setTitle(R.string.delete_favorites);
					dlg.setMessage(mFavoritesItem.getPhoneNumber() + " " + resources.getString(R.string.delete_favorites_question));
					dlg.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes whatever mFavoritesItem holds when the button is pressed,
							// which is the item most recently tapped.
							deleteFavorite(mFavoritesItem);
						}
					});
					
					dlg.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					dlg.show();
				}
				else {				
					String callNumber = mFavoritesItem.getPhoneNumber();
					
					if(callNumber.length() > 0) {
						sipCall(callNumber);
					}
				}
			}
		});

		mResultMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until onActivityResult handles SELECT_SEARCH_RESULT,
				// which stops a second popup from opening on a double tap.
				mResultMore.setEnabled(false);
				Intent intent = new Intent(Dial.this, PopupResultMore.class);
				intent.putParcelableArrayListExtra("RESULT", mContactList);
				startActivityForResult(intent, SELECT_SEARCH_RESULT);
			}
		});
		setKeypadVisible();
		
		// locale_select is rewritten on every onCreate. Only the exact default locale "ko_KR"
		// selects the Korean section names for the country list, and every other locale selects
		// English sections.
		mLocaleStr = Locale.getDefault().toString();
		if(mLocaleStr.equals("ko_KR"))
			mPrefs.setPreferenceStringValue("locale_select", "한국어");
		else
			mPrefs.setPreferenceStringValue("locale_select", "영어");
		
		mLocale = mPrefs.getPreferenceStringValue("locale_select");
		
		/* Country code setup */
		m_ButtonCountry = (Button)findViewById(R.id.buttonCountry);
		m_ButtonCountry.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowCountry();
			}
		});

		// A third watcher detects a country code from the leading digits. Only texts whose digit
		// part has one to four characters are checked, so longer input leaves the code unchanged.
		try {
			mEditCallNumber.addTextChangedListener(new TextWatcher() { 
				@Override 
				public void afterTextChanged(Editable s) { 
					Editable st = s;
					String temp = st.toString();
					Log.d(THIS_FILE, "afterTextChanged:" + temp);
					
					if(temp.length() > 0) {
						// With a leading "+", the one to four digits after it are matched as a
						// whole code. For example, "+44" calls getSearchItem("", "44", 2), which
						// selects the item whose Code is "+44".
						if(temp.substring(0, 1).equals("+")) {
							if(temp.length() > 1) {
								temp = temp.substring(1);
								
								if(temp.length() == 1) {
									getSearchItem("", temp, 1);
								}
								else if(temp.length() == 2) {
									getSearchItem("", temp, 2);
								}
								else if(temp.length() == 3) {
									getSearchItem("", temp, 3);
								}
								else if(temp.length() == 4) {
									getSearchItem("", temp, 4);
								}
							}
						}
						else {
							// Without a "+", the button's current code loses its "+" and is joined
							// with the typed digits. For example, button "+1" and typed "2" look
							// for an item whose Code is "+12".
							String Code = "";
							Code = m_ButtonCountry.getText().toString();
							
							if(Code != null && Code.length() > 0) {
								Code = Code.substring(1);
								if(temp.length() > 0) {
									if(temp.length() == 1) {
										getSearchItem(Code, temp, 1);
									}
									else if(temp.length() == 2) {
										getSearchItem(Code, temp, 2);
									}
									else if(temp.length() == 3) {
										getSearchItem(Code, temp, 3);
									}
									else if(temp.length() == 4) {
										getSearchItem(Code, temp, 4);
									}
								}
							}
						}
					}
				} 
		
				@Override 
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				} 
		
				@Override 
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				} 
			}); 
		}
		catch(Exception e) {
			
		}
		
		Bundle bd = getIntent().getExtras();
		if(bd != null) {
			String scheme_call_type = bd.getString("scheme_call_type");
			String scheme_call_number = bd.getString("scheme_call_number");
			
			// Both extras must be non-blank. The number is placed in the field, and only type
			// "call" also stores it as auto_dial.
			if(scheme_call_type != null && scheme_call_number != null && scheme_call_type.trim().length() > 0 && scheme_call_number.trim().length() > 0)
			{
				setCallNumber(scheme_call_number);
				
				if(scheme_call_type.equals("call"))
				{
					mPrefs.setPreferenceStringValue("auto_dial", scheme_call_number);
				}
			}
			
			// ReturnClicked is kept in the App-wide flag that goSipCall and sipCall read later.
			App.isReturnClicked = bd.getBoolean("ReturnClicked", false);
			if(App.isReturnClicked) {
				int rtt = 0;
				int loss = 0;
		
				rtt = SipService.RTT;
				loss = SipService.LOSS;
		
				// Antenna level from SipService.RTT: below 100 shows antena_3, below 200 shows
				// antena_2, and anything else shows antena_1. For example, 150 gives antena_2. The
				// loss count is appended in parentheses only when it is non-zero.
				int resId = R.drawable.antena_0;
				if (rtt < 100)
					resId = R.drawable.antena_3;
				else if (rtt < 200)
					resId = R.drawable.antena_2;
				else
					resId = R.drawable.antena_1;
				imgRtt.setImageResource(resId);
	
				if (loss != 0)
					txtRtt.setText(" " + rtt + "ms (" + loss + ")");
				else
					txtRtt.setText(" " + rtt + "ms");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The reload thread calls mAdapter.buildFavoritesData, so it is given up to 2 s to finish
		// before the adapter is destroyed.
		reloadWait();
		
		if(mAdapter != null) {
			mAdapter.destroyAdapter();
			mAdapter = null;
		}
		
		// The keypad and registration-state receivers are removed in onPause. The URL-scheme,
		// finish and dialog receivers stay registered until here.
		if(mUrlSchemeCallReceiver != null) {
			unregisterReceiver(mUrlSchemeCallReceiver);
		}
		
		unregisterFinishReceiver();
		unregisterDialogReceiver();
	}
	
	@Override
	protected void onResume() {
		registerUrlSchemeCallReceiver();
		registerUpdateRegStateReceiver();
		registerDialogReceiver();
		registerFinishReceiver();
		
		// Asks listeners in this package to report registration state again. The request is sent
		// on every resume.
		Intent intent = new Intent("com.quaririo.sip.service.REGISTRATION_CHANGED");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		
		// dialFeedback.resume runs on its own thread, so its start-up work does not run on the UI
		// thread.
		new Thread() {
			public void run() {
				dialFeedback.resume();
			}
		}.start();
	
		// Registered on every resume and unregistered in onPause. The other register methods
		// return early when their receiver field is already set.
		registerKeypadViewReceiver();
		
		// Set by goSipCall, so the field is emptied when the user returns from a call.
		if(mResetNumber) {
			mResetNumber = false;
			mEditCallNumber.setText("");
		}
	
		super.onResume();
		DebugLog.d("AppLife onResume in Dial");
		bindToService();
	
		// Loads the country list once per instance, guarded by mLoadFullCountry, then applies the
		// saved code.
		postCountryCode();

	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(mKeypadViewReceiver);
		unregisterUpdateRegStateReceiver();
		unbindFromService();
		dialFeedback.pause();
		// Clears isWorking so the RTT loop exits, and waits up to 2 s for it.
		workStop();
		super.onPause();
	}

	/**
	 * This runs both as a TextWatcher callback and from onTextChanged, so it is called at least
	 * twice per edit. The oldNumber comparison turns the repeat call into a no-op.
	 */
	public  void afterTextChanged (Editable editable) {
		
		mHintCallNumber.setVisibility(View.INVISIBLE);
		newNumber = mEditCallNumber.getText().toString();
		Log.d(THIS_FILE, "newNumber:" + newNumber);
		
		// An empty field resets oldNumber, so retyping the same number later searches again.
		if(newNumber.length() == 0) {
			oldNumber = "";
			clearSearchContact();
			return;
		}
		
		/* Need remove '-' character */
		newNumber = newNumber.replaceAll("-", "");
		// mSkipSearch suppresses the search while onActivityResult refills the field, but
		// oldNumber is still updated.
		if(!oldNumber.equals(newNumber)) {
			oldNumber = newNumber;
			
			if(mSkipSearch)
				return;
			
			/* Check for search contact */
			if(oldNumber.length() > 3) {
				// More than three digits give a phone search, for example "0101". Shorter input
				// such as "54" gives a name search by keypad initials. The raw text is passed
				// here, and doSearchContact removes its dashes.
				doSearchContact(SEARCH_TYPE_PHONE, mEditCallNumber.getText().toString());
			}
			else {
				doSearchContact(SEARCH_TYPE_NAME, newNumber);
			}
		}
	}
	
	/**
	 * Forwards to afterTextChanged with the field's current text, whatever arguments are passed.
	 */
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		afterTextChanged(mEditCallNumber.getText());
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	private void keyPressed(int keyCode) {
		// Key codes handled below are DialPad's own command keys: 10003 calls, 10002 opens the
		// coupon page, 10001 opens contacts and 10005 closes the screen. Any other code is sent to
		// the field as a synthetic ACTION_DOWN.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		switch (keyCode) {
		case 10003:
			DebugLog.d("test_v2 key_press code_sip");
			// RETURN_ENABLED false lets the dialog receiver show call dialogs again, since it
			// returns early while the flag is true.
			mPrefs.setPreferenceBooleanValue("RETURN_ENABLED", false);
			App.isReturnContactClicked = false;
			goSipCall();
			break;
		case 10002:
			goCoupon();
			break;
		case 10001:
			goContacts();
			break;
		case 10005:
			// finish only schedules the activity's end, so the preference write and flag reset
			// below still run.
			App.isReturnClicked = false;
			this.finish();
			mPrefs.setPreferenceBooleanValue("RETURN_ENABLED", false);
			App.isReturnContactClicked = false;
			break;
		default:
			mEditCallNumber.onKeyDown(keyCode, event);
			break;
		}
	}
	
	// DialKeyListener interface
	
	public void onTrigger(int keyCode, int dialTonePlayResId) {
		// A tone resource id of -1 means no dial tone is played.
		if (dialTonePlayResId != -1)
			dialFeedback.giveFeedback(dialTonePlayResId);
		Log.i("Dialer.java-onTrigger","DialKeyEvent");
		keyPressed(keyCode);
	}
	

	// long click in button event
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so the button's short action does not also fire.
		// Long 0 replaces the number with "+", and long delete or star clears everything and
		// resets the country code to the saved one.
		switch (v.getId()) {
		case R.id.dial_0:
			mEditCallNumber.getText().clear();
			dialFeedback.hapticFeedback();
			keyPressed(KeyEvent.KEYCODE_PLUS);
			return true;
			
		case R.id.btn_number_delete:
			mEditCallNumber.getText().clear();
			mCallNumberDelete.setPressed(false);
			clearSearchContact();
			m_CountryCode = null;
			m_CountryFlag = null;
			UpdateCode();
			return true;
			
		case R.id.dial_star:
			mEditCallNumber.getText().clear();
			mCallNumberDelete.setPressed(false);
			clearSearchContact();
			m_CountryCode = null;
			m_CountryFlag = null;
			UpdateCode();
			return true;
		}

		return false;
	}

	private boolean mUserMsg = false;
	/**
	 * Set only while onActivityResult refills the field from a search result, so afterTextChanged
	 * does not start a search for that change.
	 */
	private boolean mSkipSearch = false;
	

	/**
	 * The country list currently used for matching. It is looked up from mCountryFullItemList only
	 * while it is null.
	 */
	private ArrayList<CountryItem> mCountry = null;
	/**
	 * Static, so the section map is shared by every Dial instance and replaced each time
	 * postCountryCode builds it.
	 */
	private static Map<String, ArrayList<CountryItem>> mCountryFullItemList;
	/**
	 * Set once any country item is added. It stays false after a failed parse, so the next
	 * onResume tries again.
	 */
	private boolean mLoadFullCountry = false;
	private String m_CountryCode = null;
	private String m_CountryFlag = null;
	/**
	 * The code goSipCall prepends to numbers. codeInit and UpdateCode keep it equal to the button
	 * text.
	 */
	private String m_NumberCode = "";
	private String mLocale = "";
	private String mLocaleStr = "ko_KR";
	/**
	 * True when the keypad is shown, false when favorites are shown. It picks the menu items and
	 * which ids onOptionsItemSelected accepts.
	 */
	private boolean mKeypadMode = false;
	private boolean mResetNumber = false;
	
	/**
	 * Fills a null code or flag from preferences. If the flag contains "flag_", it is replaced by
	 * the Flag of the country whose Code equals the current code, and that Flag is saved. Finally
	 * the button text and m_NumberCode are set from the code.
	 */
	private synchronized void UpdateCode()
	{
		if(m_CountryCode == null)
			m_CountryCode = mPrefs.getPreferenceStringValue("dial_country_code");
		if(m_CountryFlag == null)
			m_CountryFlag = mPrefs.getPreferenceStringValue("dial_country_flag");
		
		if(m_CountryFlag != null && mCountry != null) {
			if(m_CountryFlag.contains("flag_")) {
				for(int idx = 0; idx < mCountry.size(); idx++) {
					if(mCountry.get(idx).Code != null && mCountry.get(idx).Code.equals(m_CountryCode)) {
						mPrefs.setPreferenceStringValue("dial_country_flag", mCountry.get(idx).Flag);
						m_CountryFlag = mCountry.get(idx).Flag;
						break;
					}
				}
			}
		}

		m_ButtonCountry.setText(m_CountryCode);
		m_NumberCode = m_CountryCode;
		
	}
	
	private synchronized void postCountryCode()
	{
		// The JSON is parsed only until one country has been loaded. Later resumes skip straight
		// past the parsing.
		if(mLoadFullCountry)
			return;
		
		mCountryFullItemList = new HashMap<String, ArrayList<CountryItem>>();
		
		// Section keys are the Hangul initial sections plus a catch-all key for the Korean locale,
		// or the English letter sections plus "#" for any other locale. getSearchItem relies on
		// this layout: one entry per section, with the catch-all at the last position.
		if(mLocale.equalsIgnoreCase("한국어")) {
			for(int section = 0; section < HangulUtils.INITIAL_HANGUL_SECTION.length; section++) {
				mCountryFullItemList.put(HangulUtils.INITIAL_HANGUL_SECTION[section], null);
			}
			
			mCountryFullItemList.put("기타", null);
		}
		else {
			for(int section = 0; section < EnglishUtils.INITIAL_ENGLISH_SECTION.length; section++) {
				mCountryFullItemList.put(EnglishUtils.INITIAL_ENGLISH_SECTION[section], null);
			}
			
			mCountryFullItemList.put("#", null);
		}
		/* Load JSON */
		InputStream is = mContext.getResources().openRawResource(R.raw.country_all);

		// The resource must hold RESPONSE with RES_CODE 0 and COUNTRY_INFO.ITEMS, and each item
		// needs NAME_KOR, NAME_ENG, CODE, GMT and FLAG. A missing key throws and is logged as a
		// JSON error.
		try {
			
			// The buffer is sized from available() and filled by repeated reads. The bytes are
			// decoded with the platform default charset.
			byte[] buffer = new byte[is.available()];
			while (is.read(buffer) != -1);
			is.close();
			String json = new String(buffer);
			String Section = null;
		
			try {
				JSONObject jobj = new JSONObject(json);
				JSONObject response = jobj.getJSONObject("RESPONSE");
				Log.d("RES_CODE",response.getString("RES_CODE"));
				Log.d("RES_TYPE ",response.getString("RES_TYPE"));
				Log.d("RES_DESC ",response.getString("RES_DESC"));
		
				if(response.getInt("RES_CODE") == 0) {
					JSONObject info = jobj.getJSONObject("COUNTRY_INFO");
					Log.d("COUNTRY", "SERIAL=" + info.getString("SERIAL"));
		
					JSONArray items = info.getJSONArray("ITEMS");
					boolean bTemp = false;
					for(int i = 0; i < items.length() ; i++) {
						// Sections are chosen only while mCountry is null. Once the first item
						// sets it, later items skip this block and are added to that same list.
						if(mCountry == null) {
							if(mLocale.equalsIgnoreCase("한국어")) {
								// The section comes from the first initial of the Korean name. An
								// empty result goes to the catch-all section.
								String Temp = HangulUtils.getHangulChosung(items.getJSONObject(i).getString("NAME_KOR").toString());
								if(Temp.length() != 0) {
									for(int s = 0; s < HangulUtils.INITIAL_HANGUL_SECTION.length; s++) {
										if(Temp.equalsIgnoreCase(HangulUtils.INITIAL_HANGUL_SECTION[s])) {
											Section = HangulUtils.INITIAL_HANGUL_SECTION[s];
											bTemp = false;
											break;
										}
										bTemp = false;
									}
								}
								else {
									Section = "기타";
									bTemp = true;
								}
								
								if(bTemp) {
									mCountry = mCountryFullItemList.get(Section);
									if(mCountry == null) {
										mCountry = new ArrayList<CountryItem>();
										mCountryFullItemList.put(Section, mCountry);
									}
								}
								else {
									// If the initial matches no section, Section keeps its
									// previous value, which is null for the first item.
									// containsKey then fails, mCountry stays null and the item is
									// skipped.
									if(mCountryFullItemList.containsKey(Section)) {
										mCountry = mCountryFullItemList.get(Section);
										if(mCountry == null) {
											mCountry = new ArrayList<CountryItem>();
											mCountryFullItemList.put(Section, mCountry);
										}
									}
								}
							}
							else {
								String Temp = "";
								Temp = EnglishUtils.getEnglishChar(items.getJSONObject(i).getString("NAME_ENG").toString());
								
								if(!Temp.equalsIgnoreCase("#")) {
									bTemp = false;
									for(int s = 0; s < EnglishUtils.INITIAL_ENGLISH_SECTION.length; s++) {
										if(Temp.equalsIgnoreCase(EnglishUtils.INITIAL_ENGLISH_SECTION[s])) {
											Section = EnglishUtils.INITIAL_ENGLISH_SECTION[s];
											bTemp = false;
											break;
										}
										bTemp = false;
									}
								}
								else {
									Section = "#";
									bTemp = true;
								}
									
								if(bTemp) {
									mCountry = mCountryFullItemList.get(Section);
									if(mCountry == null) {
										mCountry = new ArrayList<CountryItem>();
										mCountryFullItemList.put(Section, mCountry);
									}
								}
								else {
									if(mCountryFullItemList.containsKey(Section)) {
										mCountry = mCountryFullItemList.get(Section);
										if(mCountry == null) {
											mCountry = new ArrayList<CountryItem>();
											mCountryFullItemList.put(Section, mCountry);
										}
									}
								}
							}
						}
						
						Log.d("COUNTRY", "NAME_KOR=" + items.getJSONObject(i).getString("NAME_KOR").toString());
						Log.d("COUNTRY", "NAME_ENG=" + items.getJSONObject(i).getString("NAME_ENG").toString());
						Log.d("COUNTRY", "CODE=" + items.getJSONObject(i).getString("CODE").toString());
						Log.d("COUNTRY", "FLAG=" + items.getJSONObject(i).getString("FLAG").toString());
						// CODE is stored with a leading "+", so items hold codes such as "+44",
						// which the matching code compares against.
						if(mCountry != null) {
							mCountry.add(new CountryItem(items.getJSONObject(i).getString("NAME_KOR").toString(), 
								                         items.getJSONObject(i).getString("NAME_ENG").toString(), 
								                         "+" + items.getJSONObject(i).getString("CODE").toString(), 
								                         items.getJSONObject(i).getString("GMT").toString(), 
								                         items.getJSONObject(i).getString("FLAG").toString(), 0, 0, mLocale));
							mLoadFullCountry = true;
						}
					}
				}
				else {
					Log.d("COUNTRY", "TYPE="+response.getString("RES_TYPE") + " ERROR ="+response.getString("RES_DESC"));
					
				}
			}
			catch(Exception e) {
				Log.e("COUNTRY", "JSON ERROR=" + e.getMessage());
			}
		} 
		catch (IOException e) {
			
			Log.d("COUNTRY", "ERROR ="+e.getMessage());
		}
		
		// Runs even after a read or parse error, so the button always shows the saved code.
		UpdateCode();
	}
	
	private void ShowCountry()
	{
		Intent intent = new Intent(this, CountryList.class);
		startActivityForResult(intent, SELECT_COUNTRY);
	}
	
	/**
	 * Static helper that shows a titled message dialog whose close button only dismisses it.
	 */
	private static void Alert(Context context, String message) { 
		new MaterialAlertDialogBuilder(context)
    		.setTitle(context.getResources().getString(R.string.app_name))
    		.setMessage(message)
    		.setPositiveButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	}).show();
    }
	
	/**
	 * The length argument is only logged. Every item whose Code equals "+" + Code + strInput calls
	 * codeInit, so when several match, the last one wins.
	 */
	private void getSearchItem(String Code, String strInput, int length) {
		Log.d("DIAL070_DIAL", "getSearchItem:"+ Code + ", searchKey:" + strInput + ",length:"+length);
		// Because mCountry is only looked up while null, once it is set each pass of this loop
		// scans that same list again.
		for(int pos = 0; pos < mCountryFullItemList.size(); pos++) {
			if(mCountry == null) {
				if(mLocale.equalsIgnoreCase("한국어")) {
					if(pos == mCountryFullItemList.size() - 1)
						mCountry = mCountryFullItemList.get("기타");
					else
						mCountry = mCountryFullItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[pos]);
				}
				else {
					if(pos == mCountryFullItemList.size() - 1)
						mCountry = mCountryFullItemList.get("#");
					else
						mCountry = mCountryFullItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[pos]);
				}
					
			}
			
			if(mCountry != null) {
				if(mCountry.size() > 0) {
					for(int s = 0; s < mCountry.size(); s++) {
						CountryItem item = mCountry.get(s);
						if(Code != null && Code.length() > 0) {
							// For example, Code "1" and strInput "2" match an item whose Code is
							// "+12".
							if(item.Code.equals("+" + Code + strInput)) {
								codeInit(item.Code, item.Flag);
							}
						}
						else {
							if(item.Code.equals("+" + strInput)) {
								codeInit(item.Code, item.Flag);
							}
						}
					}
				}
			}
		}
	}
	
	private void getSearchItem(String s) {
		// A number without "+" is appended as given. Callers clear the field first, so the append
		// sets the whole number.
		if(!s.startsWith("+")) {
			mEditCallNumber.append(s);
		}
		else {
			String Code = "";
			String strInput = "";
			String strFlag = "";
			
			// Dashes are removed so that prefixes compare against digits only.
			strInput = s.replace("-", "");
			
			for(int pos = 0; pos < mCountryFullItemList.size(); pos++) {
				if(mCountry == null) {
					if(mLocale.equalsIgnoreCase("한국어")) {
						if(pos == mCountryFullItemList.size() - 1)
							mCountry = mCountryFullItemList.get("기타");
						else
							mCountry = mCountryFullItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[pos]);
					}
					else {
						if(pos == mCountryFullItemList.size() - 1)
							mCountry = mCountryFullItemList.get("#");
						else
							mCountry = mCountryFullItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[pos]);
					}
						
				}
				
				if(mCountry != null) {
					if(mCountry.size() > 0) {
						for(int i = 0; i < mCountry.size(); i++) {
							CountryItem item = mCountry.get(i);
							
							// Keeps the longest country code that prefixes the number, counting
							// the "+". For "+12425551234", both "+1" and "+1242" match, and
							// "+1242" is kept whichever comes first, because a shorter code never
							// replaces a longer one.
							if(item.Code.length() == 2 && strInput.length() >= 2) {
								if(item.Code.equals(strInput.substring(0,2))) {
									if(Code.length() < 2) {
										Code = item.Code;
										strFlag = item.Flag;
									}
								}
							}
							else if(item.Code.length() == 3 && strInput.length() >= 3) {
								if(item.Code.equals(strInput.substring(0,3))) {
									if(Code.length() < 3) {
										Code = item.Code;
										strFlag = item.Flag;
									}
								}
							}
							else if(item.Code.length() == 4 && strInput.length() >= 4) {
								if(item.Code.equals(strInput.substring(0,4))) {
									if(Code.length() < 4) {
										Code = item.Code;
										strFlag = item.Flag;
									}
								}
							}
							else if(item.Code.length() == 5 && strInput.length() >= 5) {
								if(item.Code.equals(strInput.substring(0,5))) {
									if(Code.length() < 5) {
										Code = item.Code;
										strFlag = item.Flag;
									}
								}
							}
							else if(item.Code.length() == 6 && strInput.length() >= 6) {
								if(item.Code.equals(strInput.substring(0,6))) {
									if(Code.length() < 6) {
										Code = item.Code;
										strFlag = item.Flag;
									}
								}
							}
						}
					}
				}
			}
			
			// The code changes only when both a code and a flag were found. The full number,
			// including "+", is then appended, and that append fires the country-detection
			// watcher.
			if(Code != null && Code.length() > 0 && strFlag != null && strFlag.length() > 0) {
				codeInit(Code, strFlag);
			}
			mEditCallNumber.append(strInput);
		}
	}
	
	
	private void codeInit(String code, String flag) {
		// For +1 and +7 the flag is fixed to "us" and "ru", whatever flag the matched item had.
		if(code.equals("+1"))
			flag = "us";
		else if(code.equals("+7"))
			flag = "ru";
		
		// Keeps m_NumberCode, the button and the saved preferences in step, so the choice survives
		// into the next UpdateCode.
		m_NumberCode = code;
		m_ButtonCountry.setText(m_NumberCode);
		m_CountryCode = code;
		m_CountryFlag = flag;
		mPrefs.setPreferenceStringValue("dial_country_code", m_CountryCode);
		mPrefs.setPreferenceStringValue("dial_country_flag", m_CountryFlag);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		Log.d(THIS_FILE, "onActivityResult:"+ reqCode);
		switch(reqCode) {
		case SELECT_CONTACT:
			if(resultCode == RESULT_OK) {
				// The field is cleared because getSearchItem appends.
				mEditCallNumber.setText("");
				getSearchItem(data.getStringExtra("PhoneNumber"));
			}
			break;
		case SELECT_FAVORITE:
			// The result is posted through the handler, so the alert or the reload runs after this
			// callback returns.
			if(resultCode == RESULT_OK) {
				int status = addFavorites(data.getStringExtra(FavoritesData.FIELD_DISPLAYNAME), 
										  data.getStringExtra(FavoritesData.FIELD_PHONENUMBER));
				if(status == -1)
					handler.sendEmptyMessage(DIAL070_CONTACT_ADD_FAIL);
				else if(status == 0)
					handler.sendEmptyMessage(DIAL070_CONTACT_ADD_FAVORITE);
				else if(status == 1)
					handler.sendEmptyMessage(DIAL070_CONTACT_EXIST_USER);
			}
			break;
		case SELECT_COUNTRY:
			// Each case ends in its own break on both branches, so this case does not fall into
			// the next one. Null or empty extras leave the preferences untouched, and UpdateCode
			// then refills null fields from them.
			if(resultCode == RESULT_OK) {
				Log.d(THIS_FILE, "RESULT : " + data.toString());
					
					m_CountryCode = data.getStringExtra("COUNTRY_CODE");
					m_CountryFlag = data.getStringExtra("COUNTRY_FLAG");
					if(m_CountryCode != null && m_CountryCode.length() > 0)
						mPrefs.setPreferenceStringValue("dial_country_code", m_CountryCode);
					
					if(m_CountryFlag != null && m_CountryFlag.length() > 0)
						mPrefs.setPreferenceStringValue("dial_country_flag", m_CountryFlag);
					UpdateCode();
					break;
				}
			else
				break;
		// The listup button is re-enabled whether or not a result came back.
		case SELECT_SEARCH_RESULT:
			mResultMore.setEnabled(true);
			if(resultCode == RESULT_OK) {
				// Refilling the field would normally start a search. That is suppressed, the
				// chosen name and number are shown, and one explicit phone search then runs on the
				// final text.
				mSkipSearch = true;
				
				mEditCallNumber.setText("");
				getSearchItem(data.getStringExtra("PhoneNumber"));
				
				mTextResultName.setText(data.getStringExtra("DisplayName"));
				mTextResultPhone.setText(data.getStringExtra("PhoneNumber"));
				mSkipSearch = false;
				
				doSearchContact(SEARCH_TYPE_PHONE, mEditCallNumber.getText().toString());
			}
			break;
		case SELECT_SEARCH:
			if(resultCode == RESULT_OK) {
				String sc_type = data.getStringExtra("Type");
				String ss = data.getStringExtra("PhoneNumber");
				
				mEditCallNumber.setText("");
				if(sc_type != null && sc_type.length() > 0) {
					// For "naver", a number without "+" forces +82 and kr. For "call_center", a
					// +82 number forces the same code, and every "+82" occurrence is removed from
					// the number.
					if(sc_type.equals("naver") && !ss.startsWith("+")) {
						codeInit("+82", "kr");
					}
					else if(sc_type.equals("call_center") && ss.startsWith("+82")) {
						codeInit("+82", "kr");
						ss = ss.replace("+82", "");
					}
				}
				getSearchItem(ss);
			}
			break;
		}
	}
	
    private void registerKeypadViewReceiver() {
		mKeypadViewReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setKeypadVisible();
			}
		};
		
		// A new receiver object is created on every call, and onPause unregisters it. It is
		// registered as not exported.
		registerReceiver(mKeypadViewReceiver, new IntentFilter("com.quaririo.KEYPAD_VIEW"), Context.RECEIVER_NOT_EXPORTED);
	}
	
    private BroadcastReceiver mKeypadViewReceiver;
    
    /**
     * The adapter redraws every cell in the new mode.
     */
    private void setFavoriteMode(int mode) {
    	mEditMode = mode;
    	mAdapter.setAdpaterMode(mode);
    	mAdapter.notifyDataSetChanged();
    }
    
    /**
     * The grid reloads, with a score update, only when the adapter reports a successful delete.
     */
    private boolean deleteFavorite(FavoriteData item) {
    	if(!mAdapter.deleteFavorites(item)) {
    		return false;
    	}
    	
    	reloadFavorites(true);
    	
    	return true;
    }
    
    private int addFavorites(String displayname, String phone) {
    	String DisplayName = "";
    	String PhoneNumber = "";
    	
    	int result = RESULT_ADD_FAIL;
    	// A null or empty number returns RESULT_ADD_FAIL without opening the database.
    	if(phone == null || phone.length() == 0) {
    		return result;
    	}
    	
    	DBManager db = new DBManager(mContext);
		try {
			db.open();
			
	    	// "+82" becomes "0", and *, # and - are removed. For example, "+821012345678" becomes
	    	// "01012345678".
	    	PhoneNumber = phone.replaceAll("\\+82", "0");
	    	PhoneNumber = PhoneNumber.replaceAll("\\*", "");
	    	PhoneNumber = PhoneNumber.replaceAll("\\#", "");
	    	PhoneNumber = PhoneNumber.replaceAll("\\-", "");
	    	
	    	// A SIP-style entry takes the user part between "sip:" or "sips:" and "@" as the
	    	// number. In that case, or when only the quoted name group is non-empty, that name is
	    	// used instead, and DisplayName stays "".
	    	if(phone.contains("<") || phone.contains("@")) {
				String pattern = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?";
				
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(phone);
				
				if (m.matches()) {
					if (!TextUtils.isEmpty(m.group(2))) {
						PhoneNumber = m.group(2);
					} else if (!TextUtils.isEmpty(m.group(1))) {
						PhoneNumber = m.group(1);
					}
				}
			}
			else {
				// A plain number gets its contact name, or the number itself when no contact has
				// it.
				DisplayName = ContactHelper.getContactsNameByPhoneNumber(this, PhoneNumber);
				if(DisplayName == null)
					DisplayName = PhoneNumber;
			}

			boolean isFind = false;
			// An existing favorite with the same normalized number gives RESULT_EXIST_USER, and
			// nothing is written.
			Cursor cur = db.getFavoriteByPhone(PhoneNumber);
			if(cur != null) {
				if(cur.getCount() > 0) {
					isFind = true;
					
					if(cur.moveToFirst()) {
						cur.getInt(cur.getColumnIndex(FavoritesData.FIELD_DENSITY));
					}
				}
				cur.close();
				cur = null;
			}
			
			if(isFind == false) {
				FavoritesData item = new FavoritesData(DisplayName,
						PhoneNumber,
		                                           	"", //number 
		                                           	"", //starred
		                                           	PhoneNumber, //score key
		                                           	"MANUAL", //type
		                                           	"", //counrty
		                                           	1); //density
				// An insert failure is only printed, and the method still goes on to the score row
				// and returns RESULT_ADD_USER.
				try {
					db.insertFavorites(item);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
					
				// getScoreDuration(0) supplies the duration score, and the score row is written
				// only when none exists for the number.
				int score = ScoreUtils.getScoreDuration(0);
				String Number = PhoneNumber;
				
				/* Detect score data */
				if(!db.existScoreByPhone(Number)) {
					int total_score = 0;
					
					ContentValues scoreitem = new ContentValues();
					
					/* Phone number */
					scoreitem.put(ScoreData.FIELD_NUMBER, Number);
					
					/* Total score */
					total_score = 0 + score + 6 + 10;
					// The total adds the duration score to 6 for the contact-add score and 10 for
					// the favorite-add score. If the duration score is s, the stored total is s +
					// 16.
					scoreitem.put(ScoreData.FIELD_SCORE, total_score);
					
					/* Zone */
					scoreitem.put(ScoreData.FIELD_ZONE_ID, 0);
					scoreitem.put(ScoreData.FIELD_ZONE_SCORE, 0);
					
					/* Call count */
					scoreitem.put(ScoreData.FIELD_CALL_COUNT, 0);
					scoreitem.put(ScoreData.FIELD_CALL_COUNT_SCORE, 0);
					
					/* Call start */
					scoreitem.put(ScoreData.FIELD_CALL_START, 0L);
					scoreitem.put(ScoreData.FIELD_CALL_START_SCORE, 0);
					
					/* Call duration(minit) */
					scoreitem.put(ScoreData.FIELD_CALL_DUR, 1);
					scoreitem.put(ScoreData.FIELD_CALL_DUR_SCORE, score);
					
					/* Call state */
					scoreitem.put(ScoreData.FIELD_CALL_STATE, 0);
					scoreitem.put(ScoreData.FIELD_CALL_STATE_SCORE, 0);
					
					/* Contact add */
					scoreitem.put(ScoreData.FIELD_CON_ADD, 1);
					scoreitem.put(ScoreData.FIELD_CON_ADD_SCORE, 6);
					
					/* Favorite add */
					scoreitem.put(ScoreData.FIELD_FAV_ADD, 1);
					scoreitem.put(ScoreData.FIELD_FAV_ADD_SCORE, 10);
					
					/* Calendar add */
					scoreitem.put(ScoreData.FIELD_CAL_ADD, 0);
					scoreitem.put(ScoreData.FIELD_CAL_ADD_SCORE, 0);
					
					scoreitem.put(ScoreData.FIELD_F1, 0);
					scoreitem.put(ScoreData.FIELD_F1_SCORE, 0);
					
					db.insertScores(scoreitem);
				}
				
				result = RESULT_ADD_USER;
			}
			else {
				result = RESULT_EXIST_USER;
			}


		}
		finally {
			db.close();
		}

    	return result;
    }
    
    /**
     * Returns false when the service is not bound or the remote call throws. It returns true only
     * when profile 0 exists and isValidForCall. Crashlytics keys record each step.
     */
    private boolean checkOnline() {
    	DebugLog.d("checkOnline()");
		if(mSipService == null) {
			FirebaseCrashlytics.getInstance().setCustomKey("check_online_sip_service", false);
			return false;
		}

		FirebaseCrashlytics.getInstance().setCustomKey("check_online_sip_service", true);

		boolean result = false;
		SipProfileState profileState = null;
		try {
			profileState = mSipService.getSipProfileState(0);
		} catch (RemoteException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(new Exception(e.getMessage()));
			return false;
		}

		if (profileState == null) {
			FirebaseCrashlytics.getInstance().setCustomKey("check_online_account_info", false);
		} else {
			FirebaseCrashlytics.getInstance().setCustomKey("check_online_account_info", true);
			FirebaseCrashlytics.getInstance().setCustomKey("check_online_account_info_is_valid_for_call", profileState.isValidForCall());
		}
		
		if(profileState != null && profileState.isValidForCall() == true) {
			result = true;
		}
		
		return result;
		
    }
    /**
     * BC_UPDATE_REG_STATE is sent by updateRegState and received by mBrUpdateRegState, which
     * redraws the antenna.
     */
    public final static String BC_DIALOG = "DialBC_DIALOG";
    public final static String BC_FINISH = "DialBC_FINISH";
    public final static String BC_UPDATE_REG_STATE = "DialBC_UPDATE_REG_STATE";
    
    /**
     * Broadcasts the current online state inside this package. It is called from the refresh
     * button and from the retry thread started on service connect.
     */
    private void updateRegState() {
    	DebugLog.d("updateRegState()");
    	DebugLog.d("AppLife updateRegState called.");
    	Intent intent = new Intent(BC_UPDATE_REG_STATE);
    	if(checkOnline()) {
    		intent.putExtra("ONLINE_STATE", true);
    	}
    	else {
    		intent.putExtra("ONLINE_STATE", false);
    	}
    	
    	intent.setPackage(getPackageName());
    	sendBroadcast(new Intent(intent));
    }
    
    /**
     * Registered in bindToService and unregistered in unbindFromService. onReceive does nothing
     * with the broadcast.
     */
    private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
    private BroadcastReceiver natDetectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	private Activity mContextToBindTo = this;
	
	private ISipService mSipService = null;
	private ServiceConnection mSipConnection = null;
	
    /**
     * One ServiceConnection is created and reused across resumes. Each call binds again and
     * registers both service receivers, and onPause reverses this through unbindFromService.
     */
    private boolean bindToService() {
  	    if (mSipConnection == null) {
		    mSipConnection = new ServiceConnection() {
	
		        @Override
		        public void onServiceConnected(ComponentName className, IBinder service) {
		            DebugLog.d("AppLife bindToService onServiceConnected...");

		            // The binder is wrapped as ISipService, so checkOnline can query the profile
		            // state.
		            mSipService = ISipService.Stub.asInterface(service);

					boolean stateOnline = checkOnline();
					DebugLog.d("AppLife bindToService onServiceConnected stateOnline: " + stateOnline);
					DebugLog.d("AppLife bindToService onServiceConnected rtt: " + SipService.RTT);
					FirebaseCrashlytics.getInstance().setCustomKey("state_online_in_dial_bind_service", stateOnline);
					FirebaseCrashlytics.getInstance().setCustomKey("rtt_in_dial_bind_service", SipService.RTT);
					// Retry the registration state update a few times while offline
					new Thread(()-> {
						// Up to five checks. Each time the service is offline, it waits 1 s and
						// broadcasts the state. When it is online, that check does nothing, so the
						// thread can end at once without broadcasting.
						for (int i = 0; i < 5; i++) {
							try {
								if (!checkOnline()) {
									Thread.sleep(1000);
									updateRegState();
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
		        }
	
		        @Override
		        public void onServiceDisconnected(ComponentName className) {
		            DebugLog.d("AppLife bindToService onServiceDisconnected...");
		        }
		    };
  	    }
  	    
		mContextToBindTo.bindService(new Intent(mContextToBindTo, SipService.class),
		        mSipConnection, Context.BIND_AUTO_CREATE);
		
	    // Both receivers are registered as not exported.
	    registerReceiver(regStateReceiver, new IntentFilter("com.quaririo.sip.service.REGISTRATION_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
	    registerReceiver(natDetectReceiver, new IntentFilter("com.quaririo.sip.service.NAT_DETECT_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
	    
	    return true;
	}
	
	private void unbindFromService() {
		if (mSipConnection != null) {
			mContextToBindTo.unbindService(mSipConnection);
		}
		
	   	// Each unregister is wrapped in try, so a receiver that is not registered only logs a
	   	// warning.
	   	try {
	   		unregisterReceiver(regStateReceiver);
	   	} catch (Exception e) {
	   		Log.w(THIS_FILE, "Unable to unregisterReceiver", e);
	   	}
	   	
	   	try {
	   		unregisterReceiver(natDetectReceiver);
	   	} catch (Exception e) {
	   		Log.w(THIS_FILE, "Unable to natDetectReceiver", e);
	   	}
	   	
	}
	
	private boolean sipCall(String number) {
		DebugLog.d("test_v2 sipCall in Dial called. number: " + number);
		if(number == null)
			return false;
		
		// Numbers starting with "00982" are rewritten to "0" plus the rest, so "009821012345678"
		// becomes "01012345678".
		if(number.startsWith("00982"))
			number = "0" + number.substring(5);
		
		// Stored before the broadcast. goSipCall's empty-field branch reads it back.
		mPrefs.setPreferenceStringValue("last_call_number", number);

		Intent broadcastIntent = null;
		// The CALL command goes out on a separate action when the screen was opened with
		// ReturnClicked.
		if(App.isReturnClicked) {
			broadcastIntent = new Intent("com.quaririo.COMMAND.RETURN");
		} else {
			broadcastIntent = new Intent("com.quaririo.COMMAND");
		}

		broadcastIntent.putExtra("commnad", "CALL");
		broadcastIntent.putExtra("call_number", number);
		broadcastIntent.setPackage(getPackageName());
		sendBroadcast(broadcastIntent);
		
		return true;
	}
	
	private void doSipCall(String number) {
		// Set before the in-call activity starts, as it is before the other screens this class
		// opens outside itself.
		DialMain.skipClose = true;

		Intent intent = null;
		if (App.isReturnClicked) {
			intent = new Intent("com.quaririo.sip.phone.action.INCALL.Return");
		} else {
			intent = new Intent("com.quaririo.sip.phone.action.INCALL");
		}

		intent.putExtra("call_number", number);
		// NEW_TASK with SINGLE_TOP lets the in-call screen start from here and reuse an instance
		// already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setPackage(getPackageName());
		startActivity(intent);
	}
	
	/**
	 * Clears the App-wide return flag before leaving, so later calls use the normal action names.
	 */
	public void onBackPressed() {
		App.isReturnClicked = false;
		this.finish();
		super.onBackPressed();
	}
	
	private void registerUrlSchemeCallReceiver() {
		  // It is only registered once per instance, because onDestroy unregisters it without
		  // setting the field to null.
		  if(mUrlSchemeCallReceiver != null)
			  return;
		  
		  final IntentFilter filter = new IntentFilter();
		  filter.addAction(BC_DIAL);
		  filter.addAction(BC_CALL);
		  filter.addAction(BC_SEARCH);
		
		  mUrlSchemeCallReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// BC_DIAL only fills the field, BC_CALL also stores the number as auto_dial, and
				// BC_SEARCH applies the same country rules as SELECT_SEARCH before filling.
				if(intent.getAction().equals(BC_DIAL)) {
					String number = intent.getStringExtra("scheme_call_number");
					setCallNumber(number);
				} 
				else if(intent.getAction().equals(BC_CALL)) {
					String number = intent.getStringExtra("scheme_call_number");
					setCallNumber(number);
					
					mPrefs.setPreferenceStringValue("auto_dial", number);
					
				} else if(intent.getAction().equals(BC_SEARCH)) {
					mEditCallNumber.setText("");
					
					String sc_type = intent.getStringExtra("Type");
					String ss = intent.getStringExtra("PhoneNumber");
					
					if(sc_type != null && sc_type.length() > 0) {
						if(sc_type.equals("naver") && !ss.startsWith("+")) {
							codeInit("+82", "kr");
						}
						else if(sc_type.equals("call_center") && ss.startsWith("+82")) {
							codeInit("+82", "kr");
							ss = ss.replace("+82", "");
						}
					}
					getSearchItem(ss);
				}
			}
		  };
		  registerReceiver(mUrlSchemeCallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * Unregisters and clears mUrlSchemeCallReceiver, so registerUrlSchemeCallReceiver can register
	 * it again.
	 */
	private void unregisterReceiver() {
		  if(mUrlSchemeCallReceiver != null) {
			  unregisterReceiver(mUrlSchemeCallReceiver);
			  mUrlSchemeCallReceiver = null;
		  }
	}
	
	private BroadcastReceiver mBrUpdateRegState;
	
	private void registerUpdateRegStateReceiver() {
		if(mBrUpdateRegState != null) {
			return;
		}
		
		mBrUpdateRegState = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

                DebugLog.d("test_rtt in Dial screen updateRegStateReceiver onReceived...");

				boolean testState = intent.getBooleanExtra("ONLINE_STATE", false);

                DebugLog.d("test_rtt in Dial screen testState: " + testState);
                DebugLog.d("test_rtt in Dial screen static value: " + SipService.RTT);
				FirebaseCrashlytics.getInstance().setCustomKey("state_online_in_dial_reg_br", testState);
				FirebaseCrashlytics.getInstance().setCustomKey("rtt_in_dial_reg_br", SipService.RTT);
				
				Log.i(THIS_FILE, "onReceive:" + intent.getAction());
				// Online uses the same thresholds as onCreate: below 100 gives antena_3, below 200
				// gives antena_2, and anything else gives antena_1. Offline shows antena_0 with
				// empty text.
				if(intent.getAction().equals(BC_UPDATE_REG_STATE)) {
					boolean hasOnline = intent.getBooleanExtra("ONLINE_STATE", false);
					int rtt = 0;
					int loss = 0;
					if(hasOnline) {
						rtt = SipService.RTT;
						loss = SipService.LOSS;
						int resId = R.drawable.antena_0;
						if (rtt < 100)
							resId = R.drawable.antena_3;
						else if (rtt < 200)
							resId = R.drawable.antena_2;
						else
							resId = R.drawable.antena_1;
						imgRtt.setImageResource(resId);

						if (loss != 0)
							txtRtt.setText(" " + rtt + "ms (" + loss + ")");
						else
							txtRtt.setText(" " + rtt + "ms");
					}
					else {
						imgRtt.setImageResource(R.drawable.antena_0);
						txtRtt.setText("");
					}
				}
			}
		  };
		  
		  final IntentFilter filter = new IntentFilter();
		  filter.addAction(BC_UPDATE_REG_STATE);
		  
		  registerReceiver(mBrUpdateRegState, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	private BroadcastReceiver mBrDialog;
	
	private void registerDialogReceiver() {
		if(mBrDialog != null)
			return;
		
		mBrDialog = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(THIS_FILE, "onReceive:" + intent.getAction());
				// Call dialogs are ignored while RETURN_ENABLED is true. keyPressed clears the
				// flag when a call is placed.
				if(mPrefs.getPreferenceBooleanValue("RETURN_ENABLED"))
					return;
				// type1 and type2 show call choice dialogs, and error shows the status message.
				// Other types and a null type are ignored.
				if (intent.getAction().equals(BC_DIALOG)) {
					String type = intent.getStringExtra("type");
					String number = intent.getStringExtra("number");
					int status = intent.getIntExtra("status", 0);
					if (type != null) {
						if (type.equals("type1")) {
							selectGSMCall(number);
						} else if (type.equals("type2")) {
							selectGSMCall2(number);
						} else if (type.equals("error")){
							alertErrorMsg(status);
						}
					}
				}
			}
		  };
		  
		  final IntentFilter filter = new IntentFilter();
		  filter.addAction(BC_DIALOG);
		  
		  registerReceiver(mBrDialog, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	private BroadcastReceiver mBrFinish;
	
	private void registerFinishReceiver() {
		if(mBrFinish != null)
			return;
		
		mBrFinish = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(THIS_FILE, "onReceive:" + intent.getAction());
				if(intent.getAction().equals(BC_FINISH))
					finish();
			}
		  };
		  
		  final IntentFilter filter = new IntentFilter();
		  filter.addAction(BC_FINISH);
		  
		  registerReceiver(mBrFinish, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterUpdateRegStateReceiver() {
		if(mBrUpdateRegState != null) {
			unregisterReceiver(mBrUpdateRegState);
			mBrUpdateRegState = null;
		}
	}
	
	private void unregisterDialogReceiver() {
		if(mBrDialog != null) {
			unregisterReceiver(mBrDialog);
			mBrDialog = null;
		}
	}
	
	private void unregisterFinishReceiver() {
		if(mBrFinish != null) {
			unregisterReceiver(mBrFinish);
			mBrFinish = null;
		}
	}
	
	/**
	 * The number is only checked for null. The confirm button just dismisses the dialog.
	 */
	private void selectGSMCall(final String strNumber) {
		Log.i(THIS_FILE, "selectGSMCall");
		if (strNumber == null)
			return;

		new MaterialAlertDialogBuilder(this)
		.setTitle(getResources().getString(R.string.make_gsm_call))
		.setMessage(getResources().getString(R.string.make_gsm_call_question))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	private void selectGSMCall2(final String strNumber) {
		if (strNumber == null)
			return;

		new MaterialAlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.make_gsm_call))
			.setMessage(getResources().getString(R.string.make_gsm_call_question2))
			.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
				// yes click bind
				public void onClick(DialogInterface dialog, int which) {
					// Yes starts the in-call activity for the number directly.
					doSipCall(strNumber);
				}
			})
			.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
				// no click bind
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}
	private void alertErrorMsg(int status) {
		Log.d(THIS_FILE, "alertErrorMsg:" + status);
		String message = "";
		
		// The message is the status, ": ", a status text and the service-center text. 403 uses the
		// same text as 603. For example, 486 gives "486: " followed by the 486 text and the
		// service-center text.
		message = status + ": ";
		if(status == 403) {
			message += getResources().getString(R.string.status_code_603);
		}
		else if(status == 404) {
			message += getResources().getString(R.string.status_code_404);
		}	
		else if(status == 486) {
			message += getResources().getString(R.string.status_code_486);
		}	
		else if(status == 603) {
			message += getResources().getString(R.string.status_code_603);
		}	
		else {
			message += getResources().getString(R.string.status_code_etc);
		}
		
		message += getResources().getString(R.string.status_code_svc_center);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this ,R.style.MyDialogTheme );
		alert.setTitle(getResources().getString(R.string.guide));
		alert.setMessage(message);
		alert.setCancelable(true);
		alert.setPositiveButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
	}

	/**
	 * Shared between the UI thread and the RTT worker. Clearing it makes the polling loop end
	 * after its current pass.
	 */
	private Boolean isWorking = false;
	private Thread workThread = null;

	/**
	 * The flag is set before the thread starts, so the loop condition holds on its first check.
	 * The thread clears both fields when it finishes.
	 */
	private void workStart() {
		isWorking = true;
		workThread = new Thread(()-> {
			workProcess();
			workThread = null;
			isWorking = false;
		});
		workThread.start();
	}
	/**
	 * Does nothing when no measurement is running. Otherwise it stops the loop and waits up to 2
	 * s.
	 */
	private void workStop() {
		if(isWorking == false)
			return;
		isWorking = false;
		workWait();
	}
	private void workWait() {
		Thread thread = workThread;
		if(thread == null) {
			return;
		}
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private void workProcess() {
		DebugLog.d("test_v2 ff_antena work process called.");
		// Without a running SipService or its pj service, the worker only hides the progress
		// dialog.
		if(SipService.currentService == null) {
			DebugLog.d("test_v2 ff_antena currentService is null.");
			runOnUiThread(this::hideProgress);
			return;
		}
		else {
			if(SipService.pjService == null) {
				DebugLog.d("test_v2 ff_antena pjService is null.");
				runOnUiThread(this::hideProgress);
				return;
			}
		}

		int count = 0;
		int index = 0;
		int rtt_avg = 0;
		int rtt_sum = 0;
		int loss_flag = 0;
		int loss_sum = 0;
		int total_avg = 0;
		int wait_count = 0;
		int last_count = 0;
		int send_count = 20;
		int dummy_send = 500;
		int prev_block_count = 0;

		ArrayList<StatItem> statlist = new ArrayList<StatItem>();

		// Asks pjsua to start sending probes, with send_count 20 and dummy_send 500. Replies are
		// then polled by count and read by index.
		int result = pjsua.mobile_rtt_handler_send(send_count, dummy_send);
		DebugLog.d("test_v2 ff_antena pjsua.rtt_handler_send result: " + result);

		ArrayList<Integer> rttavglist = new ArrayList<Integer>();

		while(isWorking) {
			count = pjsua.mobile_rtt_handler_get_recv_count();
			if(count == last_count) {
				wait_count += 1;
			}
			else {
				wait_count = 0;
			}
			last_count = count;

			// The loop ends once dummy_send responses have arrived, or after ten consecutive polls
			// that saw no new responses. When this flag is cleared,
			// the current pass still finishes.
			if(count >=dummy_send || wait_count == 10) {
				isWorking = false;
			}

			DebugLog.d("test_v2 ff_antena work process called. count: " + count);

			// Process only when a new block of 50 responses has arrived
			int block_count = count / 50;
			// Blocks are groups of 50 replies. If no new complete block has arrived, the loop
			// waits 100 ms and polls again.
			if(block_count <= prev_block_count) {
				sleep(100);
				continue;
			}

			// Each pass recomputes every completed block from the first and appends them all to
			// statlist again, so earlier blocks count again in later averages.
			index = 0;
			while(index < block_count) {
				rtt_sum = 0;
				loss_sum = 0;

				index += 1;
				// Block 1 reads indexes 1 to 50, and block 2 reads 51 to 100, because st is
				// incremented before each read.
				int st = ((index * 50) - 50);

				while(st < (index * 50)) {
					st += 1;
					int rtt_val = pjsua.mobile_rtt_handler_get_rtt(st);
					loss_flag = pjsua.mobile_rtt_handler_get_flag(st);

					// loss_sum counts the replies whose flag is 0.
					if(loss_flag == 0) {
						loss_sum  += 1;
					}
					rtt_sum += rtt_val;
				}
				rtt_avg = rtt_sum / 50;
				DebugLog.d("test_v2 ff_antena index: " + index + "rtt_sum: " + rtt_avg + " loss_sum: " + loss_sum);
				StatItem item = new StatItem(rtt_avg, loss_sum, index, ""+index);
				statlist.add(item);
			}

			total_avg = 0;
			for(int i = 0; i < statlist.size(); i++) {
				total_avg += statlist.get(i).getRTT();
			}
			// Per-block averages are averaged and then divided by 1000. For example, block
			// averages of 80000 and 90000 give 170000 / 2 / 1000 = 85.
			total_avg = total_avg/statlist.size()/1000;
			DebugLog.d("test_v2 ff_antena avgValue: " + total_avg);
			rttavglist.add(total_avg);
			sleep(500);
			// Recording block_count means the next pass runs only after a further 50 replies.
			prev_block_count = block_count;
		}


		total_avg = 0;
		for(int i = 0; i < rttavglist.size(); i++) {
			total_avg += rttavglist.get(i);
		}
		// SipService.RTT changes only when at least one pass produced an average. It then holds
		// the mean of all per-pass averages.
		if(rttavglist.size() > 0) {
			total_avg = total_avg/rttavglist.size();
			SipService.RTT = total_avg;
		}
		DebugLog.d("test_v2 ff_antena totalAvgValue: " + total_avg);

		// Runs on the UI thread because it updates the antenna, shows a toast with the applied
		// value and hides the progress dialog.
		runOnUiThread(()-> {
			int rtt = SipService.RTT;
			int loss = SipService.LOSS;
			int resId = R.drawable.antena_0;
			if (rtt < 100)
				resId = R.drawable.antena_3;
			else if (rtt < 200)
				resId = R.drawable.antena_2;
			else if(rtt == 0)
				resId = R.drawable.antena_0;
			else
				resId = R.drawable.antena_1;

			txtRtt.setText(String.format(" %d ms", rtt));
			imgRtt.setImageResource(resId);
			Toast.makeText(this, String.format("%d ms 가 적용되었습니다.", rtt), Toast.LENGTH_SHORT).show();
			hideProgress();
		});
	}

	/**
	 * Interruption is caught and printed, so an interrupted sleep just ends early.
	 */
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * show and dismiss are guarded by isShowing, so repeated calls are harmless.
	 */
	private void showProgress() {
		if(mCircleProgressBar != null && !mCircleProgressBar.isShowing()) {
			mCircleProgressBar.show();
		}
	}

	private void hideProgress() {
		if(mCircleProgressBar != null && mCircleProgressBar.isShowing()) {
			mCircleProgressBar.dismiss();
		}
	}
}
