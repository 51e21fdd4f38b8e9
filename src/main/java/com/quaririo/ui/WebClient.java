/*
 * Shows one web page in a full-screen WebView and reports certain page outcomes back to the caller
 * through setResult. The address comes from the launching intent's "url" extra, with a default
 * site if it is missing. onCreate configures the WebView and installs three handlers: a chrome
 * client that builds a camera-plus-gallery chooser for page file uploads, a view client that sends
 * some URLs to other apps and turns certification pages into an activity result, and a download
 * listener that queues matching files with the system DownloadManager. onResume registers an SMS
 * receiver that pushes a code into the page and a receiver that opens finished downloads, and
 * onPause unregisters both. Static fields let other code see the live instance and whether it is
 * in the foreground.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.quaririo.DialMain;
import com.quaririo.maaltalk.R;
import com.quaririo.service.Fcm;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity holding the WebView; its instance state is touched by the WebView callbacks, the two
 * broadcast receivers and onActivityResult.
 */
public class WebClient extends Activity {

    /**
     * Log tag used by most log calls here.
     */
    static final private String THIS_FILE = "WEB CLIENT";

	private WebView mWeb;
	private ImageButton mBtnNaviClose;
	private ImageButton mBtnNaviReload;
    private TextView mWebTitle;

    private String category_id;

    private AppPrefs mPrefs;
    private String mWebUrl;
    private String mTitle;
    private Context mContext;
    private ImageDownloadTask imageDownloadTask;

    /**
     * Obtained once in onCreate; the download thread enqueues with it and the completion receiver
     * queries it.
     */
    private DownloadManager downloadManager;
    /**
     * Written on the download listener's background thread each time a matching download starts.
     */
    private DownloadManager.Request request;
    private long mDownloadedFileID;
    private String savedFilePath;

	/**
	 * Set to 0x01 in onResume and 0x00 in onPause, so it is 1 only while this activity is in the
	 * foreground.
	 */
	public static int currentState;
	/**
	 * Points at the live instance from onCreate until onDestroy clears it.
	 */
	public static WebClient currentContext;
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean bMaaltalkRunned;

  	/**
  	 * Used by the chrome client to update the window title and progress bar.
  	 */
  	final Activity activity = this;

  	/**
  	 * From the "popup" intent extra; only when true does a finished page whose URL contains
  	 * "closed.php" close the activity.
  	 */
  	private boolean mPopup = false;
   	/**
   	 * Request code for the upload chooser; onActivityResult passes a result to the page's
   	 * callbacks only for this code.
   	 */
   	private final static int FILECHOOSER_RESULTCODE = 1;
   	/**
   	 * Single-URI callback stored by the openFileChooser variants and answered once in
   	 * onActivityResult, then cleared.
   	 */
   	private ValueCallback<Uri> mUploadMessage;
   	/**
   	 * Multi-URI callback stored by onShowFileChooser; onActivityResult answers it on Lollipop and
   	 * later, then clears it.
   	 */
   	private ValueCallback<Uri[]> mUploadMessages;
   	// where the camera offered by the file chooser writes its photo
   	private Uri imageUri;

    /**
     * Has the same value as FILECHOOSER_RESULTCODE, but permission results arrive in
     * onRequestPermissionsResult, so the two never meet.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("WebClient", "onCreate() called.. in WebClient");
        // Publish the instance and running flag before any layout or page work, so other code can
        // find this screen while it loads.
        WebClient.currentContext = this;
        WebClient.bMaaltalkRunned = true;

        mContext = this;
        mPrefs = new AppPrefs(this);

        // A window feature must be requested before setContentView, or the framework throws; this
        // enables the progress bar driven by onProgressChanged.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
       	setContentView(R.layout.web_client_activity);

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

		mWebTitle = (TextView)findViewById(R.id.web_title);
		mBtnNaviClose = (ImageButton)findViewById(R.id.btn_web_navi_close);
		mBtnNaviReload = (ImageButton)findViewById(R.id.btn_web_navi_reload);

		mWeb = (WebView)findViewById(R.id.web_view);
        // Start each launch with no back history and an empty cache.
        mWeb.clearHistory();
        mWeb.clearCache(true);
    	WebSettings settings = mWeb.getSettings();
    	settings.setSavePassword(false);
		settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
		settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Serves cached copies even when expired; since the cache was just cleared, the first load
        // still goes to the network.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Hardware layer on KitKat and later, software layer before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWeb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWeb.setVerticalScrollbarOverlay(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, HTTP subresources are blocked on HTTPS pages, and third-party
            // cookies are accepted for this WebView (that call exists only from API 21).
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(mWeb, true);
        }

        // The NullPointerException catch lets setup continue even if any of these three settings
        // calls fails that way.
        try {
            settings.setEnableSmoothTransition(true);
            settings.setAllowContentAccess(false);
            settings.setPluginState(WebSettings.PluginState.ON);
        } catch (NullPointerException e) {
        }

    	// Keeps pinch zoom but hides the on-screen zoom buttons. On API 11 and later this is done
    	// by calling setDisplayZoomControls(false) through reflection; the anonymous Runnable runs
    	// right away on this thread.
    	if (Build.VERSION.SDK_INT >= 11)
            new Runnable() {
                public void run() {
                    try {
                        Method m = WebSettings.class.getMethod("setDisplayZoomControls", new Class[] { boolean.class });
                        if (m != null) {
                            m.invoke(mWeb.getSettings(), false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.run();
    	else {
    		// Before API 11, the hidden zoom controller is reached through reflection and its
    		// button container is hidden.
    		try {
	    		Method getButtonsController = mWeb.getClass().getMethod("getZoomButtonsController");
	    		ZoomButtonsController zoomButtonsController = ((ZoomButtonsController)getButtonsController.invoke(mWeb));
	    		View buttonsContainer = zoomButtonsController.getContainer();
	    		buttonsContainer.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}

        // Handles loading progress and the page's file-upload requests; every chooser variant
        // sends its result back through onActivityResult.
        mWeb.setWebChromeClient(new WebChromeClient() {
			@Override
        	public void onProgressChanged(WebView view, int progress)
    		{
    			// setProgress expects 0 to 10000, so the WebView's 0 to 100 is scaled by 100 (for
    			// example 50 becomes 5000). The title shows the loading text until progress
    			// reaches 100, then goes back to the app name.
    			activity.setTitle(getResources().getString(com.quaririo.maaltalk.R.string.loading));
    			activity.setProgress(progress * 100);
    			if(progress == 100)
    				activity.setTitle(R.string.app_name);
    		}

        	// Two-argument upload path: it stores the single-URI callback, and acceptType is
        	// ignored because the chooser is always for images. imageUri is assigned only in
        	// onShowFileChooser, so on this path the camera output is whatever that method last
        	// set, or null.
        	protected void openFileChooser( ValueCallback uploadMsg, String acceptType )
        	{
        		mUploadMessage = uploadMsg;

        		final List<Intent> cameraIntents = new ArrayList<Intent>();
        		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        		final PackageManager packageManager = getPackageManager();
        		// Builds one capture intent for each installed camera activity, each pinned to its
        		// component, so they can be listed as separate entries.
        		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        		for(ResolveInfo res : listCam) {
        			final String pacName = res.activityInfo.packageName;
        			final Intent intent = new Intent(captureIntent);
        			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        			intent.setPackage(pacName);
        			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        			cameraIntents.add(intent);
        		}

        		// 갤러리 호출
        		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        		// 체이저 생성
        		galleryIntent.setType("image/*");
        		// The gallery picker is the chooser's main target, and EXTRA_INITIAL_INTENTS adds
        		// the camera entries beside it. The result is then wrapped in a second chooser.
        		Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
        		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        		startActivityForResult(Intent.createChooser(chooserIntent, "File Browser"), FILECHOOSER_RESULTCODE);
        	}

        	// Three-argument variant; same flow as above, and the capture hint is ignored.
        	public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture )
        	{
        		mUploadMessage = uploadMsg;
        		final List<Intent> cameraIntents = new ArrayList<Intent>();
        		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        		final PackageManager packageManager = getPackageManager();
        		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        		for(ResolveInfo res : listCam) {
        			final String pacName = res.activityInfo.packageName;
        			final Intent intent = new Intent(captureIntent);
        			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        			intent.setPackage(pacName);
        			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        			cameraIntents.add(intent);
        		}

        		// 갤러리 호출
        		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        		// 체이저 생성
        		galleryIntent.setType("image/*");
        		Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
        		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        		startActivityForResult(Intent.createChooser(chooserIntent, "File Browser"), FILECHOOSER_RESULTCODE);
        	}

        	// Upload path for Lollipop and later, using the multi-URI callback.
        	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,	FileChooserParams fileChooserParams)
        	{
        		// An unanswered earlier callback is completed with null first, so the page's
        		// previous request ends as cancelled instead of waiting forever.
        		if (mUploadMessages != null) {
        			mUploadMessages.onReceiveValue(null);
        			mUploadMessages = null;
        		}

        		mUploadMessages = filePathCallback;
        		// Every capture goes to the same cache file, camera_photo.jpg, so each new photo
        		// overwrites the last one. The content URI needs a FileProvider whose authority
        		// equals the package name and that covers the cache directory.
        		imageUri = FileProvider.getUriForFile(WebClient.this, getPackageName(), new File(getCacheDir(), "camera_photo.jpg"));
        		final List<Intent> cameraIntents = new ArrayList<Intent>();
        		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        		final PackageManager packageManager = getPackageManager();
        		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        		for(ResolveInfo res : listCam) {
        			final String pacName = res.activityInfo.packageName;
        			final Intent intent = new Intent(captureIntent);
        			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        			intent.setPackage(pacName);
        			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        			cameraIntents.add(intent);
        		}

        		// 갤러리 호출
        		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        		// 체이저 생성
        		galleryIntent.setType("image/*");
        		Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
        		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        		startActivityForResult(Intent.createChooser(chooserIntent, "File Browser"), FILECHOOSER_RESULTCODE);
        		// Returning true tells the WebView this activity will call filePathCallback, which
        		// happens in onActivityResult.
        		return true;
        	}

        	// One-argument variant; same chooser flow, storing only the single-URI callback.
        	protected void openFileChooser(ValueCallback<Uri> uploadMsg ) {
        		mUploadMessage = uploadMsg;

        		final List<Intent> cameraIntents = new ArrayList<Intent>();
        		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        		final PackageManager packageManager = getPackageManager();
        		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        		for(ResolveInfo res : listCam) {
        			final String pacName = res.activityInfo.packageName;
        			final Intent intent = new Intent(captureIntent);
        			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        			intent.setPackage(pacName);
        			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        			cameraIntents.add(intent);
        		}

        		// 갤러리 호출
        		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        		// 체이저 생성
        		galleryIntent.setType("image/*");
        		Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
        		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        		startActivityForResult(Intent.createChooser(chooserIntent, "File Browser"), FILECHOOSER_RESULTCODE);
        	}
       	});

		mWeb.setWebViewClient(new WebViewClient() {
			// Makes sure the certification result is built and the activity finished at most once,
			// even if several matching pages finish.
			boolean mFinish = false;

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(WebClient.this);
        		String message = getResources().getString(R.string.ssl_untrusted);

        		switch (error.getPrimaryError()) {
        		case SslError.SSL_UNTRUSTED:
        			message = getResources().getString(R.string.ssl_untrusted);
        			break;
        		case SslError.SSL_EXPIRED:
        			message = getResources().getString(R.string.ssl_expired);
        			break;
        		case SslError.SSL_IDMISMATCH:
        			message = getResources().getString(R.string.ssl_untrusted);
        			break;
        		case SslError.SSL_NOTYETVALID:
        			message = getResources().getString(R.string.ssl_untrusted);
        			break;
        		}
        		builder.setTitle(getResources().getString(R.string.ssl_error));
        		builder.setMessage(message);
        		handler.cancel();
        		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
	                    	dialog.dismiss();
					}
				});
				builder.create().show();
            }

            @Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
            	// Routing rules. One fixed short link opens in an external viewer as a new task
            	// and is not loaded here. A "mvoip.php" URL also starts a mail draft built from
            	// its name, number and gender query values. Every other URL is loaded in this
            	// view. Any exception returns true, so the WebView does not navigate.
            	try {

            		if (url.contains("goo.gl/QlV7eJ")) {
            			Intent businessReg = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            			businessReg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			startActivity(businessReg);
            		} else if (url.contains("mvoip.php")) {
            			Uri u = Uri.parse(url);
            			String user_name = u.getQueryParameter("name");
            			String user_number = u.getQueryParameter("number");
            			String user_gender = u.getQueryParameter("gender");
            			Uri uri = Uri.parse( "mailto:privacy@company.example" );

        				try {
        				Intent it = new Intent( Intent.ACTION_SENDTO, uri );
            			// The subject carries the number; the body joins labelled name, number and
            			// gender lines with a closing description string. Missing query values
            			// appear as "null".
            			it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.auth_apply) + " : " + user_number);
            			it.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.auth_user_apply) + user_name + "\n" +
                				getResources().getString(R.string.auth_user_number) + user_number + "\n" + getResources().getString(R.string.auth_user_gender) + user_gender + getResources().getString(R.string.auth_apply_desc));
                        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            			startActivity( it );
	        			}
	        			catch (ActivityNotFoundException e)	{
	        				// If no app can handle the mail intent, a store page is opened
	        				// instead.
	        				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gm"));
	        				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        				startActivity(it);
           				}

            			view.loadUrl(url);
        				return false;
            		} else {
                		view.loadUrl(url);
                		return false;
            		}

            	} catch(Exception e){
					return true;
				}

            	// Reached only after the short-link branch, so the WebView does not load that URL
            	// itself.
            	return true;
        	}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

			// Cookies are written to storage after every page, so the session survives a restart:
			// CookieSyncManager before Lollipop, CookieManager.flush from Lollipop on.
			public void onPageFinished(WebView view, String url) {
                Log.d(THIS_FILE, "[WebClient] onPageFinished - url=[" + url + "]");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    CookieSyncManager.getInstance().sync();
                else
                    CookieManager.getInstance().flush();

				super.onPageFinished(view, url);
				// The three certification pages pass their data as query parameters, which become
				// extras of the result intent. Missing birth_date, user_name, gender and adm_auth
				// become "", while cid, country_code, distributor_id and flag are passed as found.
				if ((url.contains("certcid_ok.php") || url.contains("certcid_inter_ok.php") || url.contains("certcid_inter_call.php")) && !mFinish) {
                    mFinish = true;

                    Uri u = Uri.parse(url);
                    if (u != null) {
                    	DebugLog.d("test_non_auto_auth step 1");
                        String cid = u.getQueryParameter("cid");
                        String country_code = u.getQueryParameter("country_code");
                        String distributor_id = u.getQueryParameter("distributor_id");
                        String birth_date = u.getQueryParameter("birth_date");
                        if (birth_date == null || birth_date.length() == 0)
                            birth_date = "";

                        String user_name = u.getQueryParameter("user_name");
                        if (user_name == null || user_name.length() == 0)
                            user_name = "";

                        String gender = u.getQueryParameter("gender");
                        if (gender == null || gender.length() == 0)
                            gender = "";

                        String adm_auth = u.getQueryParameter("adm_auth");
                        if (adm_auth == null || adm_auth.length() == 0)
                            adm_auth = "";

                        Intent it = new Intent();
                        String flag = "";
                        String auth_type = "";

                        // certcid_ok.php gives auth_type "local", with flag "kr" when country_code
                        // is exactly "82" and the query's flag otherwise. certcid_inter_ok.php
                        // gives "inter". certcid_inter_call.php gives "inter_call" and also adds
                        // valid_code.
                        if (url.contains("certcid_ok.php")) {
                        	DebugLog.d("test_non_auto_auth step 2-1");
                        	if (country_code.equals("82")) {
                                flag = "kr";
                            } else {
                            	flag = u.getQueryParameter("flag");
                            }
                            auth_type = "local";
                        } else if (url.contains("certcid_inter_ok.php")) {
                        	DebugLog.d("test_non_auto_auth step 2-2");
                            flag = u.getQueryParameter("flag");
                            auth_type = "inter";
                        } else if (url.contains("certcid_inter_call.php")){
                        	DebugLog.d("test_non_auto_auth step 2-3");
                            flag = u.getQueryParameter("flag");
                            auth_type = "inter_call";
                            String valid_code = u.getQueryParameter("valid_code");
                            it.putExtra("valid_code", valid_code);
                        }

                        DebugLog.d("test_non_auto_auth step 3");

                        it.putExtra("cid", cid);
                        it.putExtra("distributor_id", distributor_id);
                        it.putExtra("birth_date", birth_date);
                        it.putExtra("user_name", user_name);
                        it.putExtra("gender", gender);
                        it.putExtra("adm_auth", adm_auth);
                        // The country code is normalised after flag was chosen. "ios" becomes "82"
                        // and a leading "+" is dropped, so "+44" is sent as "44". certcid_ok.php
                        // with "+82" still took its flag from the query, because the comparison
                        // above saw the raw "+82".
                        if (country_code.equals("ios")) {
                            country_code = "82";
                        } else {
                            if (country_code.startsWith("+"))
                                country_code = country_code.substring(1);
                        }
                        it.putExtra("country_code", country_code);
                        it.putExtra("flag", flag);
                        it.putExtra("auth_type", auth_type);

                        // The caller receives RESULT_OK with these extras, and the activity
                        // finishes right after.
                        setResult(RESULT_OK, it);

                        finish();
                    } else {
                    	setResult(RESULT_CANCELED);
                        finish();
                    }

                } else if (mPopup && url.contains("closed.php")) {
                    finish();
                } else if (mWebUrl != null && url.contains(mWebUrl)) {

                }
			}
        });

		mWeb.requestFocus(View.FOCUS_DOWN);
    	// A touch down or up moves focus to the WebView so page inputs can take keyboard input.
    	// Returning false still lets the WebView handle the touch.
    	mWeb.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
            		if (!v.hasFocus()) {
            			v.requestFocus();
            		}
            		break;
				}
				return false;
			}
    	});
    	// On key-down, back steps through page history and calls onBackPressed only at its start;
    	// other keys return false. Every other action is consumed, for example back's ACTION_UP,
    	// so back acts once per press.
    	mWeb.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

                switch (event.getAction()){
                    //Dispatch Event KeyActionDown
                    case KeyEvent.ACTION_DOWN:
                        //Check for back button
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            if (mWeb.canGoBack()) {
                                mWeb.goBack();
                            } else {
                                onBackPressed();
                            }
                            return true;
                        }
                        break;
                    // Every other key action is consumed
                    default:
                        return true;
                }
                return false;
            }
		});

        mBtnNaviClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the DialMain flag before closing; onDestroy clears it again on every
                // other exit.
                DialMain.skipCallview = false;
                finish();
            }
        });

        mBtnNaviReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Clearing the cache first keeps the reload from being served by
            	// LOAD_CACHE_ELSE_NETWORK out of cached copies.
            	mWeb.clearHistory();
            	mWeb.clearCache(true);
            	mWeb.reload();
            }
        });

        final String str_popup_title = getResources().getString(R.string.app_name);
        final Intent intent = getIntent();
        // mWebUrl keeps the requested address; title and popup mode also come from the launching
        // intent.
        final String myWebAddress = intent.getStringExtra("url");
        this.category_id = intent.getStringExtra("category_id");
        this.mWebUrl = myWebAddress;
        mTitle = intent.getStringExtra("title");
        mPopup = intent.getBooleanExtra("popup", false);

        // A launch from a notification carries its id, and a positive id cancels that
        // notification.
        int id = intent.getIntExtra("id", 0);
        if(id > 0) {
            NotificationManager m = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            m.cancel(id);
        }

        // A missing "url" falls back to the default site, and a missing title falls back to the
        // app name.
        String webAddresss = myWebAddress != null ? myWebAddress : "http://m.company.example/";
        if (mTitle == null)
            mTitle =  str_popup_title;

        mWebTitle.setText(mTitle);

       	Log.d(THIS_FILE, "url"+webAddresss);
       	mWeb.loadUrl(webAddresss);

       	// Downloads offered by the page. The toast is shown on the UI thread and the queueing runs
       	// on a new thread. Only URLs starting with one fixed HTTP prefix are queued; any other
       	// download shows the toast and nothing else.
       	mWeb.setDownloadListener(new DownloadListener(){
@Override
public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mime, long contentLength) {
Log.i(THIS_FILE, "onDownloadStart url:" + url);
Log.i(THIS_FILE, "onDownloadStart mimetype:" + mime);
Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_SHORT).show();
final String finalContentDisposition = contentDisposition;
final String finalUserAgent = userAgent;
new Thread() {
public void run() {
if(url.startsWith("http://203.0.113.10")) {
String fileName = url;
String mimeType = mime;
Uri source = Uri.parse(fileName);
String contentDisposition = finalContentDisposition;
String userAgent = finalUserAgent;
// Guess the MIME type from the file extension when none was given
if(mimeType == null) {
String extension = source.getLastPathSegment();
MimeTypeMap mime = MimeTypeMap.getSingleton();

int lastMatch = contentDisposition.toLowerCase().lastIndexOf(
			"filename=");
if(lastMatch >= 0) {
extension = contentDisposition.substring(lastMatch + 9);
lastMatch = extension.lastIndexOf(";");
if(lastMatch > 0)
extension = extension.substring(0, lastMatch - 1);
}
extension = extension.substring(
extension.lastIndexOf(".") + 1, extension.length())
.toLowerCase();
mimeType = mime.getMimeTypeFromExtension(extension);

}
Log.i(THIS_FILE, "onDownloadStart mimetype:" + mimeType);
request = new DownloadManager.Request(source);
request.setMimeType(mimeType);
// The page's cookies and user agent are copied into the request, so the server sees the same
// session as the WebView.
String cookies = CookieManager.getInstance().getCookie(url);
request.addRequestHeader("cookie", cookies);
request.addRequestHeader("User-Agent", userAgent);
request.setDescription("Downloading file...");
// The notification title and the file name in the public Downloads folder both come from
// URLUtil.guessFileName, and a notification stays visible until the download completes.
request.setTitle(URLUtil.guessFileName(url,
					contentDisposition, mimeType));
request.allowScanningByMediaScanner();

request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS,
				URLUtil.guessFileName(url, contentDisposition,
						mimeType));
// The id is kept here, but the completion receiver reads the id from its broadcast instead.
mDownloadedFileID = downloadManager.enqueue(request);

}
}
}.start();

}
       	});

    }

	// 액티비티 닫기
	public void finishActivity(String result)
	{
        // A non-null result is returned as RESULT_OK under the "ActivityResult" extra; null
        // returns RESULT_CANCELED.
        Log.d(THIS_FILE, "[WebClient] finishActivity : " + result);
        if (result != null) {
            Intent it = new Intent();
            it.putExtra("ActivityResult", result);
            setResult(RESULT_OK, it);
        } else
            setResult(RESULT_CANCELED);

		finish();
	}

	@Override
	protected void onDestroy() {
        // Resets the shared flags, so other code stops treating this screen as open.
        DialMain.skipCallview = false;
		WebClient.currentContext = null;
		WebClient.bMaaltalkRunned = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Both receivers registered in onResume are unregistered here. unregisterReceiver throws
		// for a receiver that is not registered, so these calls must stay paired with onResume.
		WebClient.currentState = 0x00;
		unregisterReceiver(mSMSReceiver);

        unregisterReceiver(completeReceiver);

		super.onPause();
	}

	@Override
	protected void onResume() {
		WebClient.currentState = 0x01;

		// The SMS receiver is registered only while the activity is resumed; the download receiver
		// is registered after super.onResume.
		registerReceiver(mSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		super.onResume();

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(completeReceiver, filter);

        // A pending notice is read from preferences and each key is cleared at once, so it is
        // shown only once. Its title replaces the header, its page replaces the current one, and a
        // feedback URL is passed to Fcm only when non-empty.
        String url = mPrefs.getPreferenceStringValue("notice_url");
        if (url != null && url.length() > 0) {
            Log.d(THIS_FILE, "SHOW NOTICE : " + url);
            mPrefs.setPreferenceStringValue("notice_url", "");
            String title = mPrefs.getPreferenceStringValue("notice_title");
            mPrefs.setPreferenceStringValue("notice_title", "");
            String feedbackUrl = mPrefs.getPreferenceStringValue("notice_fb_url");
            mPrefs.setPreferenceStringValue("notice_fb_url", "");
            Fcm.cancelNotice(this);
            mWebTitle.setText(title);
            mWeb.loadUrl(url);
            if (feedbackUrl != null && feedbackUrl.length() > 0)
                Fcm.sendFeedback(this, feedbackUrl);
        }
	}

	@Override
    protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
        if (newIntent == null)
            return;

        int id = newIntent.getIntExtra("id", 0);
        if(id > 0) {
            NotificationManager m = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            m.cancel(id);
        }

        String new_url = newIntent.getStringExtra("url");

        // The new URL is loaded only when it does not contain the value stored under
        // "url_req_valid_global"; otherwise the current page stays.
        if (new_url != null && ! new_url.contains(mPrefs.getPreferenceStringValue("url_req_valid_global"))) {
            mWeb.loadUrl(new_url);
        }

        String new_title = newIntent.getStringExtra("title");
        if (new_title != null)
            mWebTitle.setText(new_title);
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through page history first and leaves the activity only when there is no
        // earlier page.
        if (mWeb != null && mWeb.canGoBack()) {
            mWeb.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // SMS 수신
	private BroadcastReceiver mSMSReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

	    	// Parses each PDU in the broadcast into a message. For a body containing the
	    	// verification phrase, a fixed marker is removed and the text between the first '<'
	    	// and the first '>' is taken as the code, so "...is <482913>" gives "482913".
	    	String action = intent.getAction();
	    	if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
	            Bundle bundle = intent.getExtras();
	            if(bundle != null) {
	                Object[] pdus = (Object[])bundle.get("pdus");
	                SmsMessage[] msg = new SmsMessage[pdus.length];

	                for(int i = 0; i < pdus.length; i++) {
	                    msg[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
	                }

	                for(SmsMessage smsMessage : msg) {
	                	String body = smsMessage.getDisplayMessageBody();

	                	if (body.contains("Your Maaltalk verification code is")) {
	                		body = body.replace("[Web발신]", "");
	                		int ss = body.indexOf("<");
	                		int ee = body.indexOf(">");
	                		String cNum = body.substring(ss+1, ee);
	                		Log.d(THIS_FILE, "CERT NUMBER : " + cNum);

	                		// escape the SMS text so it stays inside the JS string literal
	                		String safeNum = cNum.replace("\\", "\\\\").replace("'", "\\'");
					    	mWeb.loadUrl("javascript:setCertNum('" + safeNum + "')");
	                	}
	                }
	            }
	        }
		}
	};

    /**
     * Runs for each completed download while the activity is resumed. A missing id (0) stops after
     * the toast; otherwise the file's local URI is looked up and the file is opened in a viewer.
     */
    private BroadcastReceiver completeReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();

            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);
            if (downloadID == 0) {
                return;
            }
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);
            Cursor c = downloadManager.query(query);
            try {
            if (c.moveToFirst()) {
                String savePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Log.i(THIS_FILE, "The file has been downloaded to: " + savePath);
                String uriString = savePath;
                if (uriString.substring(0, 7).matches("file://")) {
                    uriString = uriString.substring(7);
                }
                File file = new File(uriString);
                Uri uri = Uri.fromFile(file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName(), file);
                }

                Intent intent1 = new Intent();

                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.setAction(android.content.Intent.ACTION_VIEW);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.setDataAndType(uri, downloadManager.getMimeTypeForDownloadedFile(downloadID));
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent1);
            }
            } finally {
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        };
    };

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Log.d("test_v2_file_up", "result_code: " + resultCode);
		// Only the upload request code is handled; any other request code just shows a failure
		// toast.
		if( requestCode == FILECHOOSER_RESULTCODE ) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (null == mUploadMessages)
					return;

				// parseResult returns null when the result has no data. With RESULT_OK that means
				// the camera saved its photo to imageUri, so that URI is sent. A cancel sends
				// null, which still answers the page.
				Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
				// the camera answers with no data: its photo is at imageUri
				if (results == null && resultCode == RESULT_OK)
					results = new Uri[] { imageUri };
				mUploadMessages.onReceiveValue(results);
				mUploadMessages = null;

			} else {
				if (null == mUploadMessage)
					return;

				// Single-URI path before Lollipop: the picked URI on success, null on cancel or
				// missing data.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
		else
			Toast.makeText(mContext, "Failed to Upload Image", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// In both permission outcomes this calls jsLoadUrl(true), so the page's setCertInter
		// function runs.
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			if (checkSelfPermission("android.permission.RECEIVE_SMS") == PackageManager.PERMISSION_GRANTED) {
				jsLoadUrl(true);
			} else {
				jsLoadUrl(true);
			}
		}
	}

	private void jsLoadUrl(final boolean result) {
		// Posted to the main looper because WebView methods must be called on the UI thread. True
		// calls setCertInter and false calls setReload.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result) {
					mWeb.loadUrl("javascript:setCertInter()");
				} else {
					mWeb.loadUrl("javascript:setReload()");
				}
			}
		});
	}

    /**
     * Downloads one image URL into a folder on external storage, then opens it in an image viewer.
     */
    private class ImageDownloadTask extends AsyncTask<String, Integer, String> {

        String savePath = Environment.getExternalStorageDirectory() + File.separator + "maaltalk_travel/";
        private String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            String rsResult = "";
            String fullPath = "";

            File fileDir;

            fileDir = new File(savePath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            String sUrl = strings[0];
            // The file name is the text after the last '/', so ".../img/a.png" is saved as
            // "a.png".
            fileName = sUrl.substring(sUrl.lastIndexOf('/') + 1, sUrl.length());
            fullPath = savePath + "/" + fileName;

            try {
                URL urlImage = new URL(sUrl);
                HttpURLConnection conn = (HttpURLConnection) urlImage.openConnection();

                int dLen = conn.getResponseCode();

                // Only HTTP 200 or 201 writes the file, copied in 1 KB chunks. "success" is
                // returned only when the saved file is non-empty; any exception leaves "".
                if (dLen == 200 || dLen == 201) {
                    File file = new File(fullPath);

                    InputStream in = conn.getInputStream();
                    OutputStream output = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }

                    output.close();
                    in.close();

                    conn.disconnect();

                    File fCheck = new File(fullPath);

                    if (fCheck.length() > 0) {
                        rsResult = "success";
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return rsResult;
        }

        @Override
        protected void onPostExecute(String s) {

            if (s.length() > 0) {
                Intent src = new Intent(Intent.ACTION_VIEW);
                src.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String fullPath = savePath + "/" + fileName;
                src.setDataAndType(Uri.fromFile(new File(fullPath)), "image/*");
                mContext.startActivity(src);
            }

            super.onPostExecute(s);
        }
    }
}
