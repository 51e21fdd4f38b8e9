/*
 * Screen built from the dial_close layout with two choices: the close button finishes the
 * activity, and the start button relaunches DialMain in a fresh task. Pressing back or leaving
 * through onUserLeaveHint also finishes it.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quaririo.DialMain;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.Log;

public class CloseActivity extends Activity{
	private final static String THIS_FILE = "MAALTALK_CLOSE";
	private Button mButtonClose;
	private Button mButtonStart;
	private Context mContext;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
        setContentView(R.layout.dial_close);
    	
    	mButtonClose = (Button)findViewById(R.id.buttonClose);
    	mButtonClose.setOnClickListener(new View.OnClickListener() {				
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
    	});
    	
    	mButtonStart = (Button)findViewById(R.id.buttonStart);
    	mButtonStart.setOnClickListener(new View.OnClickListener() {				
    		@Override
    		public void onClick(View v) {
				Intent svc = new Intent(mContext, DialMain.class);
				// NEW_TASK together with CLEAR_TASK clears any existing task for DialMain before
				// starting it, so DialMain becomes the root of a fresh task.
				svc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);	    		
	    		startActivity(svc);
	    		finish();
    		}
    	});
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onUserLeaveHint() {
		Log.d(THIS_FILE, "Home Button Touch");
		super.onUserLeaveHint();
		this.finish();
	}

}
