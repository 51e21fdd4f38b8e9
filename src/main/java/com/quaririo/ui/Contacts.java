/*
 * Lists contacts loaded from ContactsDataContainer, with an index scroller and a live search box,
 * and lets the user pick one for the activity that started this screen. Tapping a row takes the
 * contact from whichever adapter is on screen and gathers its numbers. The number of numbers picks
 * the branch: none shows a notice, one returns a result or opens a call/SMS menu, and several open
 * a chooser first. The SelectType extra decides whether the number is returned for dialing or as
 * favorite fields. A Type extra of "POPUP" turns picking into an action menu and changes back
 * handling. Both adapters are reloaded in onResume and again after the system insert-contact
 * screen returns.
 */
package com.quaririo.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.DialMain;
import com.quaririo.db.FavoritesData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipUri;
import com.quaririo.sip.utils.Compatibility;
import com.quaririo.widgets.IndexScrollView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Also gets letters from the index scroller through onTrigger.
 */
public class Contacts extends AppCompatActivity implements IndexScrollView.OnScrollChangeListener {
	
	private ListView mContactsListView;
	private ContactsDataAdapter mAdapter;
	/**
	 * Contact from the last tapped row; the dialog callbacks and putFavoriteFields read it after
	 * the click handler has returned, so it must stay set while any dialog from that tap is open.
	 */
	private ContactsData mContactsItem;
	private ImageButton mAddContacts;
	private EditText mContactsSearch;
	private InputMethodManager mImm;
	private Context mContext;
	
	/**
	 * True while the search adapter is on the list; the click handler uses it to choose the
	 * adapter that owns a tapped position.
	 */
	private boolean mSearchMode;
	private ContactsDataSearchAdapter mSearchAdapter;
	private IndexScrollView mScrollView;
	/**
	 * Current search text, compared with oldSearchKey ignoring case, so an edit that only changes
	 * letter case, such as "kim" to "Kim", does not search again.
	 */
	private String searchKey;
	private String oldSearchKey;
	
	/**
	 * From the SelectType extra: DIAL_CONTACTS (0) returns a number to dial, and any other value,
	 * including the -1 used when the extra is absent, returns favorite fields.
	 */
	private int mSelectType;
	/**
	 * Type extra; "POPUP" sends single-number picks to the call/SMS menu when messaging is on, and
	 * hands back presses to DialMain.
	 */
	private String mType;
	
	private static final int DIAL_CONTACTS = 0;
	/**
	 * Request code for the system insert-contact screen, checked in onActivityResult.
	 */
	private static final int ADD_CONTACTS = 1;
	
	/**
	 * Replaces the default action bar title with a centered custom view from title_actionbar_text
	 * whose txtTitle shows the given text.
	 */
	public void setTitle(String title) {
	    LayoutInflater inflater = this.getLayoutInflater();
	    View view = inflater.inflate(R.layout.title_actionbar_text, null);

	    ActionBar actionbar = getSupportActionBar();
	    ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
	            ActionBar.LayoutParams.WRAP_CONTENT,
	            ActionBar.LayoutParams.MATCH_PARENT,
	            Gravity.CENTER);
	    
		TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		actionbar.setCustomView(view, layout);
		
	    actionbar.setDisplayShowCustomEnabled(true);
	    actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.contact));
		setContentView(R.layout.contacts_activity);
		
	    mContext = this;
	    mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mContactsListView = (ListView)findViewById(R.id.contacts_list_view);
		mAddContacts = (ImageButton)findViewById(R.id.btn_add_contacts);
		
		mContactsSearch = (EditText)findViewById(R.id.contacts_search);
		mScrollView = (IndexScrollView) findViewById(R.id.indexscrollview);
		mScrollView.setOnScrollChangeListener(this);
		
		// Start with no picked contact, an empty search and the full list, matching the empty
		// search box.
		mContactsItem = null;
		oldSearchKey = "";
		searchKey = "";
		mSearchMode = false;
		Intent intent = getIntent();
		mSelectType = intent.getIntExtra("SelectType", -1);
		mType = intent.getStringExtra("Type");
		
		// Only the full-list adapter is made here; its data and the search adapter are set up in
		// onResume, which runs before any row can be tapped.
		mAdapter = new ContactsDataAdapter(this);

		mContactsSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		try {
			mContactsSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					try {
						searchKey = mContactsSearch.getText().toString();
						if(!oldSearchKey.equalsIgnoreCase(searchKey)) {
							oldSearchKey = searchKey;
							doSearch();
						}
					} catch (Exception e) {
						Log.e("ContactsActivity", e.getMessage(), e);
					}
				}
      		});
		} catch (Exception e) {
		}
		
		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions belong to the adapter on screen, so the same mode flag that doSearch
				// and onResume set must choose where the row is read from.
				if (mSearchMode) {
					mContactsItem = (ContactsData) mSearchAdapter.getItem(position);
				} else {
					mContactsItem = (ContactsData) mAdapter.getItem(position);
				}
				
				if (mContactsItem != null) {
					ArrayList<PhoneItem> phoneList = mContactsItem.getUserPhoneList();
					// phones mirrors phoneList entry for entry, so its size picks the branch below
					// and index i means the same number in both lists.
					ArrayList<ContactsPhoneList> phones = new ArrayList<ContactsPhoneList>();
	
					for(int i = 0; i < phoneList.size(); i++) {
						PhoneItem item = phoneList.get(i);
						ContactsPhoneList phone = new ContactsPhoneList(mContactsItem.getContactId(), item.PhoneType, item.PhoneNumber);
						phones.add(phone);
					}
					
					// No numbers: show a notice and mark the result cancelled, but keep the
					// activity open so another contact can be picked.
					if(phones.size() == 0) {
						String title = "";
						String message = "";
						if(mSelectType == DIAL_CONTACTS) {
							title = mContext.getResources().getString(R.string.select_contact);
							message = mContext.getResources().getString(R.string.no_exist_contact_info);
						} else {
							title = mContext.getResources().getString(R.string.add_favorite);
							message = mContext.getResources().getString(R.string.no_exist_contact_info);
						}
						AlertDialog alert = new AlertDialog.Builder(mContext).create(); 
						alert.setTitle(title);
						alert.setMessage(message);
						alert.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.confirm), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
						setResult(RESULT_CANCELED);
					} else if(phones.size() == 1) {

						// One number, in POPUP mode with messaging on: offer call or SMS instead
						// of returning; this uses the contact's getPhoneNumber value, not the
						// phone list entry.
						if (ServicePrefs.mUseMSG == true && mType != null && mType.equals("POPUP")) {
                            dialogSelect(mContactsItem.getDisplayName(), mContactsItem.getPhoneNumber());
						} else {
							// Otherwise return at once, with the number and display name for
							// dialing or with the favorite fields, then close.
							Intent it = new Intent();
							if(mSelectType == DIAL_CONTACTS) {
								it.putExtra("PhoneNumber", mContactsItem.getPhoneNumber());
								it.putExtra("displayName", mContactsItem.getDisplayName());
							} else {
								putFavoriteFields(it, mContactsItem.getPhoneNumber());
							}
							setResult(RESULT_OK, it);
							finish();
						}
					} else {
						// Several numbers: each row reads as type, two spaces, number, so type
						// "Mobile" and number "555-0100" show as "Mobile  555-0100".
						final String[] phoneNums = new String[phones.size()];
						for(int i = 0; i < phones.size(); i++) {
							PhoneItem item = phoneList.get(i);
							phoneNums[i] = item.PhoneType + "  " + item.PhoneNumber;
						}
						String title = "";
						if(mSelectType == DIAL_CONTACTS)
							title = mContext.getResources().getString(R.string.choose_contact);
						else
							title = mContext.getResources().getString(R.string.choose_add_contact);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(title);
						// The first row starts checked, but nothing happens until a row is tapped:
						// for dialing the tapped number goes to the call/SMS menu, otherwise it is
						// returned as a favorite and the activity closes.
						builder.setSingleChoiceItems(phoneNums, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								// The bare number of the picked row, without its phone type label.
								String number = phoneList.get(i).PhoneNumber;
								
								if(mSelectType == DIAL_CONTACTS) {
									dialogSelect(mContactsItem.getDisplayName(), number);
								} else {
									Intent it = new Intent();
									putFavoriteFields(it, number);
									setResult(RESULT_OK, it);
									finish();
                                }
							}
						});
						// Cancel only closes the chooser; the result and the activity are left as
						// they were.
						builder.setNeutralButton(mContext.getResources().getString(R.string.cancel), null);
						
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					// A null row item ends the pick as cancelled.
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		mAddContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system insert-contact screen; when no activity handles it the tap does
				// nothing, and onActivityResult reloads the lists when it does return.
				Intent it = new Intent(android.content.Intent.ACTION_INSERT);
				it.setData(Uri.parse("content://com.android.contacts/contacts"));
				try {
					startActivityForResult(it, ADD_CONTACTS);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
	}
	
	 
	@Override
	protected void onResume() {
		super.onResume();
		
		// Remember the first visible row and its pixel offset below the list's top padding, so the
		// reload below does not jump back to the top.
		if (mContactsListView != null) {
			int index = mContactsListView.getFirstVisiblePosition();
			View v = mContactsListView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop() - mContactsListView.getPaddingTop();
			
			// Drop the cached contacts so getFiteringData reads them again and picks up changes
			// made while this screen was away.
			ContactsDataContainer.clearContactsList();
			mAdapter.setData(ContactsDataContainer.getFiteringData(this));
			mContactsListView.setAdapter(mAdapter);
			mSearchMode = false; // rows now resolve against the full list shown
			if (Compatibility.getApiLevel() > 10) {
				mContactsListView.setSelector(R.drawable.list_selector);
			}
			mContactsListView.setFocusableInTouchMode(true);
			mContactsListView.setClickable(true);

			// Search Adapter
			mSearchAdapter = new ContactsDataSearchAdapter(this);
			mSearchAdapter.setData(ContactsDataContainer.getFiteringData(this));

            int setTop = top;
			// Restoring the position is posted so it runs after the list has taken the new
			// adapter.
			mContactsListView.post(new Runnable() {
				@Override
				public void run() {
					mContactsListView.setSelectionFromTop(index, setTop);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// In POPUP mode back is handed to DialMain.mainBackPressed instead of the normal activity
		// back handling.
		if (mType != null && mType.equals("POPUP")) {
			DialMain.mainBackPressed(mContext);
		} else {
			super.onBackPressed();
		}
	}

	/** The favorite result for the picked contact, with the given one of its numbers. */
	private void putFavoriteFields(Intent it, String number) {
		// The photo id goes out both as FIELD_IDENTIFIER and as PhotoId, and the chosen number
		// both as the phone number and as the search number.
		it.putExtra(FavoritesData.FIELD_DISPLAYNAME, mContactsItem.getDisplayName());
		it.putExtra(FavoritesData.FIELD_PHONENUMBER, number);
		it.putExtra(FavoritesData.FIELD_UID, mContactsItem.getContactId());
		it.putExtra(FavoritesData.FIELD_IDENTIFIER, mContactsItem.getPhotoId());
		it.putExtra(FavoritesData.FIELD_SEARCH_NUMBER, number);
		it.putExtra("PhotoId", mContactsItem.getPhotoId());
	}

	/**
	 * Shows a menu titled with the name cut to 16 characters, or with the number when the name is
	 * null or empty; Call is always listed, SMS only when ServicePrefs.mUseMSG is set.
	 */
	private void dialogSelect(final String user_name, final String user_phone) {
		ArrayList<String> listItem = new ArrayList<String>();//List Items

		listItem.add(getString(R.string.popup_call_call));
		if (ServicePrefs.mUseMSG)
			listItem.add(getString(R.string.popup_call_sms));

		final String[] menus = (String[]) listItem.toArray(new String[listItem.size()]);

		String shortName = user_name;
		if (shortName != null && shortName.length() > 16) {
			shortName = shortName.substring(0, 16);
		}
		final String title = (shortName == null || shortName.length() <= 0) ? user_phone : shortName;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);

		builder.setItems(menus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {//When any one from the ArrayList item selected
				String number = user_phone;

				// Items are matched by their label text, so the call and SMS labels must differ.
				if (menus[item].equals(getString(R.string.popup_call_call))) {
					// Calls keep only digits and '#', plus one leading '+', so " +1 (555)
					// 010-0199" becomes "+15550100199".
					if(number.trim().startsWith("+")){
						number = "+" + number.trim().replaceAll("[^0-9#]" , "");
					}else {
						number = number.trim().replaceAll("[^0-9#]" , "");
					}

					// The call starts only when SipUri.isPhoneNumber accepts the cleaned number.
					if (number != null && SipUri.isPhoneNumber(number)) {
						makeCall(number);
						dialog.cancel();
					}
				}
				else if (menus[item].equals(getString(R.string.popup_call_sms))) {
					// SMS uses the number as given, without the call path's cleanup; goSMSWrite
					// strips only dashes.
					if (number != null && SipUri.isPhoneNumber(number)) {
						goSMSWrite(number, user_name);
						dialog.cancel();
					}
				}
			}
		});

		builder.show();
	}

	/**
	 * Checks the number again so that any caller is covered, and shows a wrong-number notice when
	 * the check fails.
	 */
	private void makeCall(String number) {
		Log.d("Contacts", "number:"+number);
		if (number == null || !SipUri.isPhoneNumber(number)) {
			new MaterialAlertDialogBuilder(mContext)
					.setTitle(mContext.getResources().getString(R.string.make_gsm_call))
					.setMessage(mContext.getResources().getString(R.string.wrong_number))
					.setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			return;
		}

		// Opens the in-call screen through its action, limited to this app's package, with the
		// number in call_number; SINGLE_TOP reuses that screen if it is already on top.
		Intent it = new Intent("com.quaririo.sip.phone.action.INCALL");
		it.putExtra("call_number", number);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.setPackage(getPackageName());
		startActivity(it);
	}

	private void goSMSWrite(String address, String name) {
		// Null or empty addresses are ignored.
		if (address != null && address.length() > 0) {
			String dest_address = address.replace("-", "");
			Intent it = new Intent(Contacts.this, SmsWrite.class);
			// After dashes are removed, 00182 is swapped for 0, so "00182-1234" becomes "01234".
			if (dest_address.startsWith("00182"))
				dest_address = dest_address.replace("00182", "0");
			it.putExtra("phone", dest_address);
			it.putExtra("name", name);
			mContext.startActivity(it);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * An empty key brings back the full adapter; any other key shows the search adapter filled by
	 * getSearchItem. The mode flag changes together with the adapter so row taps resolve
	 * correctly, and the result is always true.
	 */
	private boolean doSearch() {
		if (searchKey.length() == 0) {
			mSearchMode = false;
			mContactsListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			return true;
		}
		mSearchMode = true;
		
		List<SearchContactsInfo> foundItems = mSearchAdapter.getSearchItem(searchKey);
		// A null result keeps the search adapter's previous count, but the search adapter is still
		// shown.
		if(foundItems != null) {
			mSearchAdapter.setSearchCount(foundItems.size());
			mSearchAdapter.notifyDataSetChanged();
		}
		mContactsListView.setAdapter(mSearchAdapter);
		
		return true;
	}

	@Override
	public void onTrigger(String name) {
		// Index letters jump only while the search box is empty, because section positions come
		// from the full-list adapter; a negative position, meaning no such section, is ignored.
		if (searchKey.length() == 0) {
			int pos = mAdapter.getSectionPosition(name);
			if(pos >= 0) {
				mContactsListView.setSelection(pos);
			}
		}
	}
	
	@Override
	protected void onPause() {
		// Hide the keyboard opened by the search box before the screen goes away.
		mImm.hideSoftInputFromWindow(mContactsSearch.getWindowToken(), 0);
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reload after the insert-contact screen whatever its result code, refreshing both
		// adapters.
		if (requestCode == ADD_CONTACTS) {
			ContactsDataContainer.clearContactsList();
			mAdapter.setData(ContactsDataContainer.getFiteringData(this));
			mContactsListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			// Search Adapter
			mSearchAdapter.setData(ContactsDataContainer.getFiteringData(this));
			mSearchAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_menu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The add action starts the same insert-contact request as the add button; every item,
		// handled or not, reports true.
		switch (item.getItemId()) {
		case R.id.action_add:
			
			Intent it = new Intent(android.content.Intent.ACTION_INSERT);
			it.setData(Uri.parse("content://com.android.contacts/contacts"));
			try {
				startActivityForResult(it, ADD_CONTACTS);
			} catch (ActivityNotFoundException e) {
			}
			break;
		}
	    
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return true;
	}

}
