package com.quaririo.ui;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quaririo.App;
import com.quaririo.utils.Log;

/**
 * Watches the whole process through ProcessLifecycleOwner: onStart comes when the first activity
 * of the app becomes visible, onStop (after a short delay) when the last one is hidden.
 */
public class AppLifeObserver implements DefaultLifecycleObserver {

	private static final String THIS_FILE = "DIAL070_APP_LIFE";

	private final App mApp;

	public AppLifeObserver(App app) {
		mApp = app;
	}

	@Override
	public void onStart(@NonNull LifecycleOwner owner) {
		Log.d(THIS_FILE, "app foreground: " + mApp.getPackageName());
	}

	@Override
	public void onStop(@NonNull LifecycleOwner owner) {
		Log.d(THIS_FILE, "app background: " + mApp.getPackageName());
	}
}
