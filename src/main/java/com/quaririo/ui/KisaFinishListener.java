/*
 * Dialog button listener that closes the KisaActivity given at construction, whichever button is
 * pressed.
 */
package com.quaririo.ui;

import android.content.DialogInterface;

class KisaFinishListener implements DialogInterface.OnClickListener {

	final KisaActivity activity;

	KisaFinishListener(final KisaActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {

		activity.finish();
	}

}
