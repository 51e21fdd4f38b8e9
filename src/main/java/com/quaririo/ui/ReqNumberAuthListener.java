/*
 * Forwards any button click on a dialog to the activity's reqNumberAuth, which opens
 * AuthCallActivity and closes the activity.
 */
package com.quaririo.ui;

import android.content.DialogInterface;

class ReqNumberAuthListener implements DialogInterface.OnClickListener {
	AuthActivityV2 activity;

	ReqNumberAuthListener(AuthActivityV2 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.reqNumberAuth();
	}
}
