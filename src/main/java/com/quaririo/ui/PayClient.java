package com.quaririo.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.Log;

import java.net.URISyntaxException;

/**
 * In-app web page for payments and account pages (extras url, title, popup). The page hands a
 * result back like WebClient.finishActivity does: RESULT_OK with extra ActivityResult, or
 * RESULT_CANCELED when the user leaves. A payment page that ends on pay_ok.php returns "pay_ok",
 * as WebClient ends on its certcid_ok.php pages. A page reports through the script object "PayClient"
 * (PayClient.finishActivity(text)) or by loading maaltalk://result?value=text; the value "pay_ok"
 * stands for a completed payment and is returned as the R.string.pay_ok text the callers compare
 * with. A popup page that reaches closed.php returns "popup". Other schemes (card, bank and store
 * apps) are handed to the system.
 */
public class PayClient extends Activity {
	private static final String THIS_FILE = "PAY CLIENT";

	static final String RESULT_SCHEME = "maaltalk";
	static final String RESULT_HOST = "result";
	static final String PAY_OK = "pay_ok";

	private WebView mWeb;
	private ProgressBar mProgress;
	private boolean mPopup = false;
	private boolean mFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_client_page);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		mPopup = intent.getBooleanExtra("popup", false);

		((TextView) findViewById(R.id.pay_client_title)).setText(title != null ? title : getString(R.string.app_name));
		((ImageButton) findViewById(R.id.pay_client_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity(null);
			}
		});

		mProgress = (ProgressBar) findViewById(R.id.pay_client_progress);
		mWeb = (WebView) findViewById(R.id.pay_client_web);

		WebSettings settings = mWeb.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(mWeb, true);

		mWeb.addJavascriptInterface(new ResultBridge(), "PayClient");
		mWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				mProgress.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		mWeb.setWebViewClient(new PayWebViewClient());

		if (url == null || url.length() == 0) {
			finishActivity(null);
			return;
		}
		Log.d(THIS_FILE, "url " + url);
		mWeb.loadUrl(url);
	}

	/**
	 * Ends the page: a non-null result goes back as RESULT_OK with extra ActivityResult, null as
	 * RESULT_CANCELED. Only the first call counts.
	 */
	public void finishActivity(String result) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		Log.d(THIS_FILE, "finishActivity : " + result);

		if (result != null) {
			if (PAY_OK.equals(result)) {
				result = getString(R.string.pay_ok);
			}
			Intent it = new Intent();
			it.putExtra("ActivityResult", result);
			setResult(RESULT_OK, it);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWeb != null && mWeb.canGoBack()) {
				mWeb.goBack();
			} else {
				finishActivity(null);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (mWeb != null) {
			mWeb.stopLoading();
			mWeb.destroy();
		}
		super.onDestroy();
	}

	/** Script side: PayClient.finishActivity(text). */
	private class ResultBridge {
		@JavascriptInterface
		public void finishActivity(final String result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PayClient.this.finishActivity(result);
				}
			});
		}
	}

	private class PayWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null) {
				return false;
			}
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();

			if (RESULT_SCHEME.equals(scheme) && RESULT_HOST.equals(uri.getHost())) {
				finishActivity(uri.getQueryParameter("value"));
				return true;
			}
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				return false;
			}
			startExternal(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CookieManager.getInstance().flush();
			if (mPopup && url != null && url.contains("closed.php")) {
				finishActivity("popup");
			}
			if (url != null && url.contains("pay_ok.php")) {
				finishActivity(PAY_OK);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
			int message = error.getPrimaryError() == SslError.SSL_EXPIRED ? R.string.ssl_expired : R.string.ssl_untrusted;
			new AlertDialog.Builder(PayClient.this)
					.setTitle(R.string.ssl_error)
					.setMessage(message)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		}
	}

	/**
	 * Opens an app link (intent:, a card or bank app scheme, tel:, market:). When the app is not
	 * installed the store page of the package named in an intent: link is opened instead.
	 */
	private void startExternal(String url) {
		Intent intent;
		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			Log.e(THIS_FILE, "bad link " + url);
			return;
		}
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			String pkg = intent.getPackage();
			if (pkg != null && pkg.length() > 0) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
				} catch (ActivityNotFoundException e2) {
					Log.e(THIS_FILE, "no store for " + pkg);
				}
			}
		}
	}
}
