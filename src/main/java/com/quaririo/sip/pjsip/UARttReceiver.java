/*
 * Receives round-trip-time and loss callbacks from the native pjsua layer, keeps the latest
 * changed values in static fields of SipService, and sends an app broadcast for each event.
 */
package com.quaririo.sip.pjsip;

import android.content.Context;
import android.content.Intent;

import com.quaririo.sip.service.SipService;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.pjsip.pjsua.MobileRttHandlerCallback;

public class UARttReceiver extends MobileRttHandlerCallback {
	private static String THIS_FILE = "Dial070-RTT";
	/**
	 * Must be non-null, since both callbacks broadcast through it.
	 */
	private Context ctx = null;
	
	public UARttReceiver(Context ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public void on_rtt_changed(int rtt, int loss) {
		// Listeners to the broadcast below read these static fields, because the intent carries no
		// extras.
		SipService.RTT = rtt;
		SipService.LOSS = loss;
		
		Log.d(THIS_FILE, "RTT CHANGED : " + rtt + ", LOSS : " + loss) ;

		DebugLog.d("test_rtt on_rtt_changed rtt: "+rtt);
		FirebaseCrashlytics.getInstance().setCustomKey("rtt_value", rtt);
		Intent i = new Intent("com.quaririo.sip.service.REGISTRATION_CHANGED");
		ctx.sendBroadcast(i);
		super.on_rtt_changed(rtt, loss);
	}
	
	@Override
	public void on_rtt_reported(int rtt, int loss, int index) {
		DebugLog.d("test_rtt on_rtt_reported rtt: "+rtt);
		Log.d(THIS_FILE, "RTT REPORT : " + rtt + ", LOSS : " + loss + ", INDEX : " + index);
		// Reported values are only logged, not stored, so receivers learn just that a report
		// arrived.
		Intent i = new Intent("com.quaririo.sip.service.RTT_REPORTED");
		ctx.sendBroadcast(i);
		super.on_rtt_reported(rtt, loss, index);	
	}
}
