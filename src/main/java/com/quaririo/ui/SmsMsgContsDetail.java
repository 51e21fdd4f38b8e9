/*
 * Shows a single message passed in through intent extras and offers calling back over SIP,
 * replying and deleting. SipService is bound in onResume and unbound in onPause, through the
 * parent activity when there is one; the connection keeps mSipService set while bound. Calls are
 * placed on a low-priority thread. Failures reach the user as ALERT_DIALOG messages posted to
 * msgHandler, which shows the alert on the main thread. Deleting removes the message by id and
 * removes the conversation entry once that number has no messages left.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quaririo.db.DBManager;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.ISipService;
import com.quaririo.sip.api.SipProfileState;
import com.quaririo.sip.service.SipService;
import com.quaririo.utils.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SmsMsgContsDetail extends Activity{
	
	private static final String THIS_FILE = "SmsMsgContsDetail";
	/**
	 * Message code handled by msgHandler; arg1 carries a string resource id when obj is null.
	 */
	private static final int ALERT_DIALOG = 1;
	
	private Context mContext;
	
	private TextView leftTitle;
	private TextView rightTitle;
	private TextView mMsgView;
	private TextView mDateView;
	private TextView mPhoneView;
	private TextView mNameView;
	
	private ImageButton mSipCall;	
	private ImageButton mReply;
	private ImageButton mDelete;	
	
	private int mMsgId;
	private String mMsg;
	private String mPhoneNumber;
	private String mUserName;
    private ISipService mSipService;
    
    
    /**
     * Created on the main thread, so alerts requested from the call thread are shown on the UI
     * thread. A String in obj takes precedence over the resource id in arg1.
     */
    private Handler msgHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		if(msg.what == SmsMsgContsDetail.ALERT_DIALOG) {
    			AlertDialog.Builder alert = new AlertDialog.Builder(SmsMsgContsDetail.this);
			    alert.setTitle(getResources().getString(R.string.app_name));
			    if(msg.obj != null) {
			    	alert.setMessage( (String) msg.obj);
			    }else {
			    	alert.setMessage(msg.arg1);
			    }
			    alert.setIcon(R.drawable.ic_launcher);   
				alert.setNegativeButton(getResources().getString(R.string.close),
						null);
				alert.show();
    		}
    	}
    	
    };
	
	
	
    /**
     * Starts as this activity and is swapped for the parent in onCreate. Binding and unbinding
     * both go through this context so the connection stays paired.
     */
    private Activity contextToBindTo = this;
    private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Null until the service connects and again after it disconnects; sipCall checks it
			// before use.
			mSipService = ISipService.Stub.asInterface(service);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mSipService = null;
		}
	};

	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        if (getParent() != null) {
   		   contextToBindTo = getParent();
   	   	}
        
        // The custom title must be requested before setContentView, and its layout can be set only
        // afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sms_msg_conts_detail);
             
        
       getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title); 
        
        leftTitle = (TextView) findViewById(R.id.left_title);
        rightTitle=(TextView)findViewById(R.id.right_title);
        rightTitle.setText(R.string.app_name);
       
        leftTitle.setTextColor(-1);    // title text colour and typeface
        leftTitle.setTypeface(Typeface.DEFAULT_BOLD);
        rightTitle.setTextColor(-1);   
        rightTitle.setTypeface(Typeface.DEFAULT_BOLD);
        
        leftTitle.setText(getResources().getString(R.string.msg));
        
                
        mMsgView = (TextView)findViewById(R.id.sms_detail_msg);
		mDateView = (TextView)findViewById(R.id.sms_detail_date);
		mPhoneView = (TextView)findViewById(R.id.sms_detail_number);
		mNameView = (TextView)findViewById(R.id.sms_detail_name);
				
        mSipCall = (ImageButton)findViewById(R.id.btn_sip_call);
		mSipCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				sipCall(mPhoneNumber);	
			}
		});
		
		mReply = (ImageButton)findViewById(R.id.btn_sms_reply);
		mReply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent smsWriteIntent = new Intent(SmsMsgContsDetail.this, SmsWrite.class);
		  		smsWriteIntent.putExtra("phone", mPhoneNumber);
		  		smsWriteIntent.putExtra("name", mUserName);	
		  		mContext.startActivity(smsWriteIntent);	
			}
		});
		
		mDelete = (ImageButton)findViewById(R.id.btn_sms_delete);
		mDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id extra defaults to 0 when absent, and in that case the button does
				// nothing.
				if (mMsgId > 0 &&
						deleteMsg(mMsgId)) {
					finish();			
				}	
			}
		});		
			
		PhoneNumberFormattingTextWatcher formattingTextWatcher = 
				new PhoneNumberFormattingTextWatcher();
		mPhoneView.addTextChangedListener(formattingTextWatcher);
        
        Intent it = getIntent();
        mMsgId = it.getIntExtra("id", 0);
  		mMsg = it.getStringExtra("msg");
  		mPhoneNumber = it.getStringExtra("phone");
  		String date = it.getStringExtra("date");
  		mUserName = it.getStringExtra("name");
  		// The name row is hidden when the intent carries no name.
  		if (mUserName == null) {
  			mNameView.setVisibility(View.GONE);
  		} else {
  			mNameView.setText(mUserName);
  		}  			
  		
  		// A date extra that does not parse as a number falls back to 0, which dateFormatTime
  		// renders as an empty string.
  		long time = 0;
  		try {
  			time = Long.parseLong(date.trim());
  		} catch (NumberFormatException e) {
  			time = 0;
  		}	        
  		String parseDate = dateFormatTime(time);
  		
  		mMsgView.setText(mMsg);
  		mDateView.setText(parseDate);
  		mPhoneView.setText(mPhoneNumber);
       
    }
	
	/**
	 * Opens a fresh DBManager and deletes the message by id. If that succeeds and the number has
	 * no messages left, it also removes the number's list entry. An SQLException is printed and
	 * ignored, and the method returns true in every case, so the caller closes the screen.
	 */
	private boolean deleteMsg(int msgId) {
		DBManager dbManager = new DBManager(mContext);
		try {
			dbManager.open();
			if (dbManager.deleteSmsMsg(msgId)) {
				int msgCount = dbManager.getSmsMsgCount(mPhoneNumber);
				if (msgCount == 0) {
					dbManager.deleteSmsList(mPhoneNumber);
				}				
			}
		} catch(SQLException sqe) { sqe.printStackTrace(); }
		dbManager.close();
		return true;
	}
	
	
	/**
	 * Treats the value as milliseconds since the epoch, as java.sql.Date(long) does. Zero or
	 * negative input gives an empty string; otherwise the result is month/day with a 12-hour time
	 * and AM/PM marker in the default locale.
	 */
	private String dateFormatTime(long sec) {
		if (sec <= 0) {
			return "";
		}
		Date date = new Date(sec); 
		SimpleDateFormat sdf = new SimpleDateFormat(
				"MM/dd h:mm a", Locale.getDefault()); 				
		return (sdf.format(date));
	}
	
	/**
	 * Returns false for a null number or an unbound service, posting an error alert in the second
	 * case. Otherwise it returns true at once, before the call attempt finishes; a later failure
	 * appears only as an alert.
	 */
	public boolean sipCall(String phoneNumber) {
    	if(phoneNumber == null) {
    		return false;
    	}
		if(mSipService == null) {
			Log.i(THIS_FILE, "SERIVE BIND ERROR");
			msgHandler.sendMessage( 
					msgHandler.obtainMessage(ALERT_DIALOG, R.string.sip_make_call_error, 0));
			return false;
		}
		
		
    	// Removes formatting characters such as spaces and dashes, which the text watcher may have
    	// inserted, before dialing.
    	final String toCall = PhoneNumberUtils.stripSeparators(phoneNumber);
    	
    	
    	Thread t = new Thread() {
    		public void run() {
    			try {
    				// Account 0 must report itself valid for calls before makeCall is tried on
    				// that same account.
    				SipProfileState acc = mSipService.getSipProfileState(0);
        	        if (acc != null && acc.isValidForCall()) {
        	        	mSipService.makeCall(toCall, 0);
        	        } else {
        	        	Log.e(THIS_FILE, "Service can't be called to make the call");
        	        	msgHandler.sendMessage(
        	        			msgHandler.obtainMessage(ALERT_DIALOG, R.string.sip_make_call_error, 0));
        	        }
    			}catch(RemoteException e) {
    	        	Log.e(THIS_FILE, "Service can't be called to make the call");
    	        	msgHandler.sendMessage(
    	        			msgHandler.obtainMessage(ALERT_DIALOG, R.string.sip_make_call_error, 0));
    	        }
    		}
    	};
    	t.setPriority(Thread.MIN_PRIORITY);
    	t.start();
    	return true;
    	
    	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Unbinding a connection that is not bound throws, so the error is logged instead of
			// crashing the pause.
			contextToBindTo.unbindService(connection);
		} catch (Exception e) {
			Log.w(THIS_FILE, "Unable to un bind", e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binds again on every resume; BIND_AUTO_CREATE starts the service if it is not already
		// running.
		contextToBindTo.bindService(new Intent(contextToBindTo, SipService.class), connection, Context.BIND_AUTO_CREATE);		
	}
	
}
