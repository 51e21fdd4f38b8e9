/*
 * Shows a sign-in screen for Kakao, Google, Facebook and Naver accounts, plus buttons for a pin
 * code, a CID type setting, Kakao link sharing and a Kakao inquiry. Every provider path ends the
 * same way: it fills mOauthID, mOauthType and mOauthEmail, shows a progress dialog with a
 * 10-second timeout, and calls insertMyinfo. insertMyinfo POSTs those fields and the saved user id
 * to a URL read from preferences. The server's RESPONSE object decides the string returned to the
 * caller through finishActivity as the ActivityResult extra, and any failure returns FAIL. While
 * progressDialog is set, onClick ignores every button, so it doubles as a busy flag.
 */
package com.quaririo.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ApiErrorCode;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OauthLoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
    private static final String THIS_FILE = "OAUTH_LOGIN";
    /**
     * Extra key under which finishActivity puts the result string for the calling activity, such
     * as the server's RES_DESC, "PINCODE" or "FAIL".
     */
    public static final String ACTIVITY_RESULT = "ActivityResult";
    /**
     * mContext and mActivity both hold this activity; they are set first in onCreate because the
     * dialogs, SDK calls and postServer read them.
     */
    private Context mContext;
    private Activity mActivity;
    private AppPrefs mPrefs;

    private LinearLayout activity_login_activity;
    private ImageButton mBtnNaviClose;

    // Oauth SDK
    private SessionCallback mSessionCallback = null;
    /**
     * Kakao link callback built in onCreate and passed to sendDefault in shareKakaoV2MT; it only
     * shows a toast for the outcome.
     */
    private ResponseCallback<KakaoLinkResponse> callback;
    /**
     * Stays false in the shown code; the close button tests it but does nothing in either case.
     */
    private boolean mOauth = false;
    /**
     * Created anew on each Facebook login tap and null until then, which is why onActivityResult
     * checks it before forwarding results.
     */
    private CallbackManager mCallbackManager = null;
    private ProfileTracker mProfileTracker = null;
    private AccessToken mAccessToken;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to route
     * the returned Intent to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private OAuthLogin mOAuthLoginModule;

    /**
     * mUserID, mMyinfoURL and mCidTypeURL come from AppPrefs in onCreate; postServer returns "" at
     * once when the URL preference is null or empty.
     */
    private String mUserID = null;
    private String mMyinfoURL = null;
    private String mCidTypeURL = null;
    /**
     * Written by whichever provider callback succeeds just before insertMyinfo, then read on that
     * task's background thread, so a later login overwrites the previous values.
     */
    private String mOauthID = "";
    private String mOauthType = "";
    private String mOauthEmail = "";
    /**
     * Last CID_TYPE the server reported, or "" after any failure; setCidType uses "" as its
     * failure signal.
     */
    private String mCidType = "";

    /**
     * Non-null from showProgress until hideProgres clears it; onClick returns early while it is
     * set.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Handler and Runnable for the showProgress timeout, kept in fields so that hideProgres can
     * cancel the pending callback.
     */
    private Handler autoHideHandler = null;
    private Runnable autoHideRunnable = null;
    /**
     * Filled by a field initializer, so getServerCallbackArgs runs during construction, before
     * onCreate; the map is empty and is passed to KakaoLinkService.sendDefault.
     */
    private Map<String, String> serverCallbackArgs = getServerCallbackArgs();
    private AlertDialog pDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        mActivity = this;
        mPrefs = new AppPrefs(mContext);
        // The preferences are read before any button can be tapped, because every server request
        // below sends mUserID and posts to one of these two URLs.
        mUserID = mPrefs.getPreferenceStringValue("user_id");
        mMyinfoURL = mPrefs.getPreferenceStringValue("url_req_myinfo");
        mCidTypeURL = mPrefs.getPreferenceStringValue("url_req_cid_type");
        setContentView(R.layout.activity_oauth_login);
        DebugLog.d("test_my_info url: OauthLoginActivity onCreate()<--");

        // A permit-all policy lets network calls run on the UI thread without StrictMode
        // objecting; setCidType calls postServer directly from a click handler, not from a
        // background task.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Logs the Base64 SHA digest of the app's signing certificate computed by getKeyHash, or
        // null when it cannot be read.
        Log.i(THIS_FILE, "KeyHash:" + getKeyHash(this));

        activity_login_activity = (LinearLayout) findViewById(R.id.activity_login_activity);
        mBtnNaviClose = (ImageButton) findViewById(R.id.btn_web_navi_close);
        // Closing through this button calls finish without setResult, so the caller gets
        // Activity's default RESULT_CANCELED and no extra.
        mBtnNaviClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOauth) {
                }

                finish();
            }
        });

        // All eight buttons share this activity's onClick, which dispatches on the view id.
        findViewById(R.id.login_kakao).setOnClickListener(this);
        findViewById(R.id.login_google).setOnClickListener(this);
        findViewById(R.id.login_facebook).setOnClickListener(this);
        findViewById(R.id.login_naver).setOnClickListener(this);
        findViewById(R.id.mt_pincode).setOnClickListener(this);
        findViewById(R.id.mt_cid_type).setOnClickListener(this);
        findViewById(R.id.mt_kt_friend).setOnClickListener(this);
        findViewById(R.id.mt_kt_inquire).setOnClickListener(this);
        callback = new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Toast.makeText(getApplicationContext(), errorResult.getErrorMessage(), Toast.LENGTH_LONG).show();
                Log.d("OAUTH_LOGIN", "errorResult.getErrorMessage():" + errorResult.getErrorMessage());
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {
                Toast.makeText(getApplicationContext(), "전송하였습니다.", Toast.LENGTH_LONG).show();
            }
        };
    }

    private void showLoadingDialog(){
        // The dialog is built and shown once, because its message TextView only exists after the
        // AlertDialog has been shown, and findViewById would return null before that.
        if(pDialog == null){
            pDialog = new AlertDialog.Builder(this).create();
            pDialog.setMessage("Loading");
            pDialog.setCancelable(false);
            pDialog.show();
            TextView textView = pDialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        }
        // On the first call the dialog is already showing here, so it is dismissed and shown
        // again; on later calls a hidden dialog is simply shown.
        if(pDialog.isShowing()){
            pDialog.dismiss();
        }
        pDialog.show();
    }

    /**
     * Safe to call before showLoadingDialog ever ran; a null pDialog is skipped.
     */
    private void hideLoadingDialog(){
        if(pDialog != null){
            pDialog.dismiss();
        }
    }

    /**
     * A non-null result becomes RESULT_OK with the ACTIVITY_RESULT extra, and null becomes
     * RESULT_CANCELED. hideProgres runs before finish so the pending 10-second timeout cannot fire
     * later and call finishActivity("FAIL") a second time.
     */
    public void finishActivity(String result) {
        Log.d(THIS_FILE, "[OauthLoginActivity] finishActivity : " + result);
        if (result != null) {
            Intent intent = new Intent();
            intent.putExtra(ACTIVITY_RESULT, result);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        hideProgres();
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
                Log.d(THIS_FILE, "onActivityResult onActivityResult");
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Google and Facebook are not exclusive here: a RC_SIGN_IN result is still passed to
        // mCallbackManager, which ignores request codes it does not own.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Like the close button, this ends the screen without setResult, so the caller sees
        // RESULT_CANCELED.
        finish();
    }

    @Override
    public void onClick(View v) {
        // A non-null progressDialog means a provider callback has started the server call.
        // Ignoring taps until hideProgres clears it prevents a second login from overwriting
        // mOauthID and the other fields mid-request.
        if (progressDialog != null) {
            return;
        }
        switch (v.getId()) {
            case R.id.login_kakao:
                kakaoRedirectLoginActivity();
                break;
            case R.id.login_google:
                googleSignInApp();
                break;
            case R.id.login_facebook:
                facebookLoginApp();
                break;
            case R.id.login_naver:
                naverLoginApp();
                break;
            case R.id.mt_pincode:
                // The pin code option skips any server call and returns the fixed string "PINCODE"
                // as the activity result.
                finishActivity("PINCODE");
                break;
            case R.id.mt_cid_type:
                setCidType();
                break;
            case R.id.mt_kt_friend:
                shareKakaoV2MT();
                break;
            case R.id.mt_kt_inquire:
                inquireKakaoMT();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Builds the GoogleApiClient once and reuses it on later calls, since the same activity is
     * given to enableAutoManage each time. The same web client id is used for both the server auth
     * code and the ID token, and the email scope is requested.
     */
    private void googleInit() {
        if (mGoogleApiClient != null) {
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * The result arrives in onActivityResult under RC_SIGN_IN and is passed to handleSignInResult.
     */
    private void googleSignInApp() {
        googleInit();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * On success, and only if no request is already in flight, this takes the account id and
     * email, starts the progress timeout and posts them. A failed result shows the generic failure
     * alert instead, and the screen stays open.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(THIS_FILE, "Google Login Status : " + result.isSuccess());
        if (result.isSuccess()) {
            if (progressDialog == null) {
                showProgress();

                GoogleSignInAccount acct = result.getSignInAccount();

                Log.d(THIS_FILE, "Google userProfile " + acct.getId());
                Log.d(THIS_FILE, "Google userProfile " + acct.getDisplayName());
                Log.d(THIS_FILE, "Google userProfile " + acct.getEmail());
                Log.d(THIS_FILE, "Google userProfile " + acct.getPhotoUrl());

                mOauthID = acct.getId();
                mOauthType = "google";
                mOauthEmail = acct.getEmail();
                insertMyinfo();
            }
        } else {
            Log.d(THIS_FILE, "Google Status : " + result.getStatus());
            Alert(getString(R.string.setting_edns_fail));
        }
    }

    /**
     * Makes sure the client exists before signing out; the result is only logged.
     */
    private void googleSignOutApp() {
        googleInit();

        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Log.d(THIS_FILE, "Google signOut : " + status);
                    }
                });
    }

    /**
     * Same pattern as googleSignOutApp, but revokes the app's access; the status is only logged.
     */
    private void googleRevokeAccessApp() {
        googleInit();

        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Log.d(THIS_FILE, "Google revokeAccess : " + status);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSessionCallback != null) {
            Session.getCurrentSession().removeCallback(mSessionCallback);
        }
        if (mProfileTracker != null) {
            mProfileTracker.stopTracking();
        }
    }

    protected void kakaoRedirectSignupActivity() {
        kakaoV2RequestMe();
    }

    /**
     * Requests the Kakao account email and profile properties for the user of the just-opened
     * session. Success feeds the shared insertMyinfo path, and failure either closes the screen or
     * shows an alert.
     */
    protected void kakaoV2RequestMe() {
        List<String> propertyKeys = new ArrayList<String>();
        propertyKeys.add("kakao_account.email");
        propertyKeys.add("properties.nickname");
        propertyKeys.add("properties.profile_image");
        propertyKeys.add("properties.thumbnail_image");

        UserManagement.getInstance().me(propertyKeys, new MeV2ResponseCallback() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                String message = "failed to get user info. msg=" + errorResult;
                Logger.d(message);
                int result = errorResult.getErrorCode();
                Log.d(THIS_FILE, "Kakao onFailure result code : " + result);

                // A client-side error closes the screen with no result set, so the caller gets
                // RESULT_CANCELED; any other error leaves the screen open and shows the failure
                // alert.
                if (result == ApiErrorCode.CLIENT_ERROR_CODE) {
                    Log.d(THIS_FILE, "Kakao onFailure : " + message);
                    finish();
                } else {
                    Alert(getString(R.string.setting_edns_fail));
                }
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Log.d(THIS_FILE, "Kakao onSessionClosed");
            }

            @Override
            public void onSuccess(MeV2Response result) {
                // The progressDialog check makes a repeated success callback a no-op while a
                // request is already pending. The numeric Kakao id is stored as a decimal string,
                // for example 1234567890L becomes "1234567890".
                if (progressDialog == null) {
                    showProgress();

                    Log.d(THIS_FILE, "Kakao userProfile " + result.getId());
                    Log.d(THIS_FILE, "Kakao userProfile " + result.getNickname());

                    mOauthID = Long.toString(result.getId());
                    mOauthType = "kakao";
                    mOauthEmail = result.getKakaoAccount().getEmail();

                    insertMyinfo();
                }
            }
        });
    }

    /**
     * A Kakao login tap always logs out first, so the session callback and the login run inside
     * onCompleteLogout.
     */
    public void kakaoRedirectLoginActivity() {
        kakaoLogoutApp();
    }

    private void kakaoLogoutApp() {
        UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
            @Override
            public void onCompleteLogout() {
                Log.d(THIS_FILE, "Kakao Logout");
                // The callback is kept in a field so onDestroy can remove it from the shared Kakao
                // session. Each login tap replaces the previous one.
                if (mSessionCallback != null) {
                    Session.getCurrentSession().removeCallback(mSessionCallback);
                }
                mSessionCallback = new SessionCallback();
                Session.getCurrentSession().addCallback(mSessionCallback);
                // checkAndImplicitOpen lets a session that can still be reopened reach
                // onSessionOpened. After that, KakaoLoginControl is constructed with this activity
                // and called.
                Session.getCurrentSession().checkAndImplicitOpen();
                KakaoLoginControl kakaoLogin = new KakaoLoginControl(mContext);
                kakaoLogin.call();
            }
        });
    }

    /**
     * Builds a feed message from the mt_kt_desc string, an image and a web link, with one button
     * carrying fixed execution parameters. It sends the message through Kakao link, and the
     * callback field reports the outcome as a toast.
     */
    private void shareKakaoV2MT() {
        FeedTemplate params = FeedTemplate
                .newBuilder(ContentObject.newBuilder(getString(R.string.mt_kt_desc),
                        "http://info.service.example/app_user/img/mlink.png",
                        LinkObject.newBuilder().setWebUrl("https://developers.kakao.com")
                                .setMobileWebUrl("https://developers.kakao.com").build()).build())
                .addButton(new ButtonObject("앱으로 보기",
                        LinkObject.newBuilder()
                                .setAndroidExecutionParams("key1=value1")
                                .setIosExecutionParams("key1=value1")
                                .build()))
                .build();

        KakaoLinkService.getInstance().sendDefault(this, params, serverCallbackArgs, callback);
    }

    /**
     * A non-null launch intent for the Kakao Talk package is the test for whether it is installed.
     * If it is, a Kakao plus-friend URI is opened; otherwise a mail composer is opened with
     * SENDTO.
     */
    private void inquireKakaoMT() {
        PackageManager pm = mContext.getPackageManager();
        String url;
        try {
            if (pm.getLaunchIntentForPackage("com.kakao.talk") != null) {
                url = "kakaoplus://plusfriend/friend/@말톡";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            } else {
                url = "mailto:inquiry@company.example";
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        } catch (ActivityNotFoundException anfe) {
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gm"));
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }



    /**
     * Logs out any current Facebook token first, then creates a new CallbackManager before the
     * login so onActivityResult can hand the result to it.
     */
    private void facebookLoginApp() {
        facebookLogoutApp();

        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        // The callback is registered right after the login call; the result is only delivered
        // later through onActivityResult, so it is in place in time.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.d(THIS_FILE, "onSuccess");

                // Unlike the other providers, the profile work below still runs when a progress
                // dialog already exists; the check only avoids opening a second dialog.
                if (progressDialog == null) {
                    showProgress();
                }

                Log.d(THIS_FILE, "Facebook " + loginResult.getAccessToken().getUserId());
                Log.d(THIS_FILE, "Facebook " + loginResult.getAccessToken().getPermissions() + " ");

                // The Graph request waits until the SDK reports a profile change, then stops
                // tracking so it runs once. If no change arrives, the 10-second timer from
                // showProgress ends the screen with FAIL.
                mProfileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        Log.d(THIS_FILE, "ProfileTracker " + currentProfile);
                        mProfileTracker.stopTracking();

                        mAccessToken = loginResult.getAccessToken();
                        facebookGetProfile();
                    }
                };
                mProfileTracker.startTracking();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(THIS_FILE, "onError");
                // An authorization error while a token is still present logs that token out before
                // the alert, so the next tap starts from a logged-out state.
                if ((exception instanceof FacebookAuthorizationException) && AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();

                }
                Alert(getString(R.string.setting_edns_fail));
            }

            // Cancelling shows no alert and leaves the screen open for another choice.
            @Override
            public void onCancel() {
                Log.d(THIS_FILE, "onError");
            }
        });
    }

    private void facebookLogoutApp() {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
            Log.d(THIS_FILE, "Facebook Logout");
        }
    }

    /**
     * Sends a DELETE to /me/permissions with the current token and logs success only when the JSON
     * reports success true and the response carries no error. A missing or non-boolean success
     * field leaves isSuccess false.
     */
    private void facebookRevokeApp() {
        if (AccessToken.getCurrentAccessToken() != null) {
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    boolean isSuccess = false;
                    try {
                        isSuccess = graphResponse.getJSONObject().getBoolean("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isSuccess && graphResponse.getError() == null) {
                        Log.d(THIS_FILE, "Facebook Revoke");
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Asks the Graph API for id, name and email with the token saved by the profile tracker.
     * optString returns "" for a missing field, so a user without an email is posted with an empty
     * email.
     */
    private void facebookGetProfile() {
        Log.d(THIS_FILE, "facebookGetProfile");

        GraphRequest request = GraphRequest.newMeRequest(mAccessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object,
                            GraphResponse response) {
                        try {
                            Log.d(THIS_FILE, "Facebook " + object.toString());
                            Log.d(THIS_FILE, "Facebook " + object.optString("id"));
                            Log.d(THIS_FILE, "Facebook " + object.optString("name"));
                            Log.d(THIS_FILE, "Facebook " + object.optString("email"));

                            Profile userProfile = Profile.getCurrentProfile();
                            if (userProfile != null) {
                                Uri profileUri = userProfile.getProfilePictureUri(300, 300);
                                Log.d(THIS_FILE, profileUri.toString() + " ");
                            }

                            mOauthID = object.optString("id");
                            mOauthType = "facebook";
                            mOauthEmail = object.optString("email");
                            insertMyinfo();
                        } catch (Exception e) {
                            Log.d(THIS_FILE, e.toString());
                            e.printStackTrace();
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Initializes the Naver login singleton once with the client id and secret from resources.
     * Every Naver method calls this first, so mOAuthLoginModule is non-null afterwards.
     */
    private void naverInit() {
        if (mOAuthLoginModule != null) {
            return;
        }

        mOAuthLoginModule = OAuthLogin.getInstance();
        mOAuthLoginModule.init(
                this
                , getString(R.string.naver_client_id)
                , getString(R.string.naver_client_secret)
                , "Maaltalk"
                );
    }

    /**
     * Naver reports the outcome through mOAuthLoginHandler.
     */
    private void naverLoginApp() {
        naverInit();

        mOAuthLoginModule.startOauthLoginActivity((Activity) mContext, mOAuthLoginHandler);
    }

    /**
     * On success, and only when no request is pending, this starts the progress timeout and
     * fetches the profile in naverRequestApiTask. The token values read there are not used further
     * in the shown code; only the login state is logged.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                if (progressDialog == null) {
                    showProgress();

                    String accessToken = mOAuthLoginModule.getAccessToken(mContext);
                    String refreshToken = mOAuthLoginModule.getRefreshToken(mContext);
                    long expiresAt = mOAuthLoginModule.getExpiresAt(mContext);
                    String tokenType = mOAuthLoginModule.getTokenType(mContext);
                    Log.d(THIS_FILE, "Naver getState : " + mOAuthLoginModule.getState(mContext).toString());

                    new naverRequestApiTask().execute();
                }
            } else {
                String errorCode = mOAuthLoginModule.getLastErrorCode(mContext).getCode();
                Log.d(THIS_FILE, "Naver errorCode : " + errorCode + " errorDesc : " + mOAuthLoginModule.getLastErrorDesc(mContext));

                // A user cancel is treated as a silent return to the screen; other non-null error
                // codes show the failure alert.
                if (errorCode != null && !errorCode.equals("user_cancel")) {
                    Alert(getString(R.string.setting_edns_fail));
                }
            }
        }
    };

    /**
     * Logs out locally and logs a line only when the SDK state has become NEED_LOGIN.
     */
    private void naverLogoutApp() {
        naverInit();

        mOAuthLoginModule.logout(mContext);
        if (OAuthLogin.getInstance().getState(mContext) == OAuthLoginState.NEED_LOGIN) {
            Log.d(THIS_FILE, "Naver Logout");
        }
    }

    /**
     * Runs logoutAndDeleteToken in doInBackground, keeping it off the UI thread; on failure it
     * logs the SDK's last error code and description.
     */
    private class DeleteTokenTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... unused) {
            boolean isSuccessDeleteToken = mOAuthLoginModule.logoutAndDeleteToken(mContext);

            if (!isSuccessDeleteToken) {
                Log.d(THIS_FILE,"Naver"+"errorCode : " + OAuthLogin.getInstance().getLastErrorCode(mContext));
                Log.d(THIS_FILE,"Naver "+"errorDesc : " + OAuthLogin.getInstance().getLastErrorDesc(mContext));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            Log.d(THIS_FILE, "Naver Revoke");
        }
    }

    /**
     * Logs out locally first, then deletes the token in the background task.
     */
    private void naverRevoke() {
        naverInit();
        mOAuthLoginModule.logout(mContext);

        new DeleteTokenTask().execute();
    }

    private class naverRequestApiTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            Log.d(THIS_FILE, "Naver RequestApiTask onPreExecute");
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://openapi.naver.com/v1/nid/getUserProfile.xml";
            String at = mOAuthLoginModule.getAccessToken(mContext);

            return mOAuthLoginModule.requestApi(mContext, at, url);
        }

        @Override
        protected void onPostExecute(String content) {
            Log.d(THIS_FILE, "Naver RequestApiTask onPostExecute");

            // Holds up to nine element texts in document order; which index means what depends on
            // the server's element order, and the code reads index 0 as the id and 7 as the email.
            String[] value = new String[9];

            XmlPullParserFactory factory ;
            try {
                factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new ByteArrayInputStream(content.getBytes("UTF-8")), "UTF-8");

                int index =0;
                boolean tagName = false;
                int eventType = xpp.getEventType();

                // A text is kept only if it directly follows the start tag of an element not in
                // the wrapper list. For example, a start tag "id" sets the flag, the next TEXT
                // event stores its trimmed text in value[0] and moves index to 1, and the flag is
                // cleared. Whitespace after an end tag is skipped because END_TAG also clears the
                // flag.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = xpp.getName();
                            if (name.compareTo("xml")==0 || name.compareTo("data")==0  || name.compareTo("result")==0
                                    || name.compareTo("resultcode")==0  || name.compareTo("message")==0
                                    || name.compareTo("response")==0 ){
                                tagName = false;
                            }else{
                                tagName = true;
                            }
                            break;

                        case XmlPullParser.TEXT:
                            String temp = xpp.getName();
                            if (tagName){
                                if (xpp.getText()==null){
                                    value[index] ="";
                                }else {
                                    value[index] =xpp.getText().trim();
                                }
                                index++;
                            }
                            tagName = false;
                            break;

                        case XmlPullParser.END_TAG:
                            temp = xpp.getName();
                            tagName = false;
                            break;
                    }
                    eventType = xpp.next();
                }

            } catch (Exception e) {
                Log.e(THIS_FILE,"Error in network call", e);
                e.printStackTrace();
                finishActivity("FAIL");
                return;
            }

            Log.d(THIS_FILE, "Naver userProfile " + value[0]); // id
            Log.d(THIS_FILE, "Naver userProfile " + value[2]);
            Log.d(THIS_FILE, "Naver userProfile " + value[7]); // email

            // Unread slots stay null, so a profile with fewer element texts posts null for the
            // missing id or email.
            mOauthID = value[0];
            mOauthType = "naver";
            mOauthEmail = value[7];
            insertMyinfo();
        }
    }

    /**
     * Registered on the shared Kakao Session in kakaoLogoutApp; an opened session leads to the
     * user-info request, while a failed open is only logged.
     */
    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            Log.d(THIS_FILE, "onSessionOpened onSessionOpened");
            kakaoRedirectSignupActivity();
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            Log.d(THIS_FILE, "onSessionOpenFailed onSessionOpenFailed");
            if (exception != null) {
                Logger.e(exception);
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Posts the saved user id and the provider fields to mMyinfoURL off the UI thread. Any
     * RES_CODE finishes with RES_DESC as the result, and a null or non-JSON body throws and
     * finishes with FAIL. finishActivity also cancels the progress timeout.
     */
    private void insertMyinfo() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("name", mUserID));
                nameValuePairs.add(new BasicNameValuePair("oauth_id", mOauthID));
                nameValuePairs.add(new BasicNameValuePair("oauth_type", mOauthType));
                nameValuePairs.add(new BasicNameValuePair("email", mOauthEmail));

                return postServer(mContext, mMyinfoURL, nameValuePairs);
            }

            @Override
            protected void onPostExecute(String jsonString) {
                try {
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    JSONObject jsonObj = jsonResponse.getJSONObject("RESPONSE");
                    Log.d(THIS_FILE, jsonObj.getString("RES_CODE"));
                    Log.d(THIS_FILE, jsonObj.getString("RES_DESC"));
                    if (jsonObj.getInt("RES_CODE") == 0) {

                        finishActivity(jsonObj.getString("RES_DESC"));
                    } else {


                        finishActivity(jsonObj.getString("RES_DESC"));
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "JSON", e);
                    Log.d(THIS_FILE, "JSON ERROR");



                    finishActivity("FAIL");
                }
                super.onPostExecute(jsonString);
            }

        }.execute();
    }

    /**
     * Sends only the user id to mMyinfoURL while hiding the login buttons behind the loading
     * dialog. RES_CODE 0 finishes with RES_DESC, and a parse failure finishes with FAIL. Any other
     * code brings the buttons back so the user can pick a provider.
     */
    private void cofirmMyinfo(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity_login_activity.setVisibility(View.GONE);
                showLoadingDialog();

            }

            @Override
            protected String doInBackground(Void... params) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("name", mUserID));

                return postServer(mContext, mMyinfoURL, nameValuePairs);
            }

            @Override
            protected void onPostExecute(String jsonString) {
                hideLoadingDialog();
                String isResult = "";
                try {
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    JSONObject jsonObj = jsonResponse.getJSONObject("RESPONSE");
                    Log.d(THIS_FILE, jsonObj.getString("RES_CODE"));
                    Log.d(THIS_FILE, jsonObj.getString("RES_DESC"));
                    if (jsonObj.getInt("RES_CODE") == 0) {
                        isResult = jsonObj.getString("RES_DESC");
                    } else {
                        isResult = "";
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "JSON", e);
                    Log.d(THIS_FILE, "JSON ERROR");
                    isResult = "FAIL";
                }

                // isResult is never null here; an empty string is what selects the stay-on-screen
                // branch.
                if (isResult != null && isResult.length() > 0) {
                    finishActivity(isResult);
                } else {
                    activity_login_activity.setVisibility(View.VISIBLE);

                }
                super.onPostExecute(jsonString);
            }

        }.execute();


    }

    /**
     * Needs the conf_num_070 preference; without it only the error_did alert is shown. Otherwise
     * it fetches the current CID type from mCidTypeURL synchronously on the UI thread, then offers
     * a two-choice dialog to change it.
     */
    private void setCidType() {
        final String conf_num = mPrefs.getPreferenceStringValue("conf_num_070");
        if (conf_num != null && conf_num.length() > 0) {
            // The do-while(false) runs its body exactly once.
            do {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("name", mUserID));

                final String jsonString = postServer(mContext, mCidTypeURL, nameValuePairs);

                try {
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    JSONObject jsonObj = jsonResponse.getJSONObject("RESPONSE");
                    Log.d(THIS_FILE, jsonObj.getString("RES_CODE"));
                    Log.d(THIS_FILE, jsonObj.getString("RES_DESC"));
                    if (jsonObj.getInt("RES_CODE") == 0) {
                        mCidType = jsonObj.getString("CID_TYPE");
                    } else {
                        mCidType = "";
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "JSON", e);
                    Log.d(THIS_FILE, "JSON ERROR");
                    mCidType = "";
                }
            } while (false);

            // An empty mCidType covers a failed request, a non-zero RES_CODE and a parse error
            // alike, and stops before any dialog is built.
            if ("".equals(mCidType)) {
                Alert(getResources().getString(R.string.setting_edns_fail));

                return;
            }

            final AlertDialog.Builder cidtypeBuidler = new AlertDialog.Builder(mContext).setPositiveButton(getResources().getString(R.string.change), null).setNegativeButton(getResources().getString(R.string.cancel), null);
            final AlertDialog cidtypeBuilder = cidtypeBuidler.create();
            final View view_cid_type = getLayoutInflater().inflate(R.layout.cid_type, null);
            final RadioGroup rg_dispatch = (RadioGroup) view_cid_type.findViewById(R.id.rg_cid_type);
            final RadioButton rg_cid = (RadioButton) view_cid_type.findViewById(R.id.rg_cid);
            final RadioButton rg_dnid = (RadioButton) view_cid_type.findViewById(R.id.rg_dnid);
            // The first radio button shows the stored phone number and the second the conf_num
            // value. A current type of "c" checks the first, and any other value checks the
            // second, so one button is always checked when the listener reads it.
            rg_cid.setText(mPrefs.getPreferenceStringValue("my_phone_number"));
            rg_dnid.setText(conf_num);
            if (mCidType.equals("c")) {
                rg_cid.setChecked(true);
            } else {
                rg_dnid.setChecked(true);
            }
            // The positive button's click listener is replaced in onShow because a button set on
            // the builder dismisses the dialog on every click. Here the dialog closes only after
            // the request finishes.
            cidtypeBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    Button button = (Button) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RadioButton rb = (RadioButton) view_cid_type.findViewById(rg_dispatch.getCheckedRadioButtonId());
                            String cid_type = rb.getText().toString();

                            String setCidType = "";
                            // The chosen label decides the type and must be at least three
                            // characters long. For example, a label of "07012345678" gives "d",
                            // and "01012345678" gives "c".
                            if (cid_type.substring(0, 3).equals("070")) {
                                setCidType = "d";
                            } else {
                                setCidType = "c";
                            }

                            // Re-selecting the current type just closes the dialog without a
                            // request.
                            if (mCidType.equals(setCidType)) {
                                cidtypeBuilder.dismiss();
                                return;
                            }
                            // mCidType is set to the new choice before the request, then
                            // overwritten by the server's CID_TYPE, or by "" on any failure.
                            mCidType = setCidType;

                            do {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("name", mUserID));
                                nameValuePairs.add(new BasicNameValuePair("cid_type", mCidType));

                                final String jsonString = postServer(mContext, mCidTypeURL, nameValuePairs);

                                try {
                                    JSONObject jsonResponse = new JSONObject(jsonString);
                                    JSONObject jsonObj = jsonResponse.getJSONObject("RESPONSE");
                                    Log.d(THIS_FILE, jsonObj.getString("RES_CODE"));
                                    Log.d(THIS_FILE, jsonObj.getString("RES_DESC"));
                                    if (jsonObj.getInt("RES_CODE") == 0) {
                                        mCidType = jsonObj.getString("CID_TYPE");
                                    } else {
                                        mCidType = "";
                                    }
                                } catch (Exception e) {
                                    Log.e(THIS_FILE, "JSON", e);
                                    Log.d(THIS_FILE, "JSON ERROR");
                                    mCidType = "";
                                }
                            } while (false);

                            // The alert defaults to error_did and only becomes the chosen label
                            // followed by mt_cid_type_success when the server returned a non-empty
                            // CID_TYPE.
                            String result_value = getResources().getString(R.string.error_did);
                            if (mCidType != null && mCidType.length() > 0) {
                                result_value = cid_type + getResources().getString(R.string.mt_cid_type_success);
                            }
                            cidtypeBuilder.dismiss();
                            Alert(result_value);
                        }
                    });
                    button = (Button) alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cidtypeBuilder.dismiss();
                        }
                    });
                }
            });
            cidtypeBuilder.setView(view_cid_type);
            cidtypeBuilder.setTitle(getResources().getString(R.string.mt_cid_type));
            cidtypeBuilder.show();
            return;
        }
        Alert(getResources().getString(R.string.error_did));
    }

    /**
     * Returns "" without a request when the URL is null or empty or the pairs are null. It returns
     * null when the status is not 200 or an exception occurs, and the whole body otherwise. Each
     * caller feeds the result to new JSONObject, which throws on both "" and null.
     */
    public static String postServer(Context context, String urlString, List<NameValuePair> nameValuePairs) {
        Log.d(THIS_FILE, "nameValuePairs" + nameValuePairs);
        String response = "";
        if (urlString == null || urlString.length() == 0) {
            return response;
        }
        if (nameValuePairs == null) {
            return response;
        }

        response = null;
        try {
            HttpClient httpClient = new HttpsClient(context);
            HttpParams httpParams = httpClient.getParams();
            // Both the connect and the read timeout are 20000 ms. These can outlast the 10-second
            // progress timeout in showProgress, which then finishes the screen first.
            HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            HttpPost post = new HttpPost(urlString);
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse resp = httpClient.execute(post);
            BufferedReader br = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String strLine = null;
            // readLine strips line terminators, so a multi-line body is joined into one line; this
            // does not affect JSON parsing.
            while ((strLine = br.readLine()) != null) {
                sb.append(strLine);
            }
            br.close();
            response = sb.toString();
            Log.d(THIS_FILE, "HTTPS POST EXEC : " + response);
            // The body is read and logged before the status check, so a non-200 reply is still
            // logged but returned as null.
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.e(THIS_FILE, "HTTPS POST STATUS : " + resp.getStatusLine().toString());
                response = null;
            }
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }

        return response;
    }

    /**
     * Shows a simple dialog titled with the app name and a close button with no listener, so
     * closing it only dismisses it.
     */
    private void Alert(String msg) {
        AlertDialog.Builder alt_bld = null;
        alt_bld = new AlertDialog.Builder(mContext);
        alt_bld.setTitle(mContext.getResources().getString(R.string.app_name));
        alt_bld.setMessage(msg);
        alt_bld.setIcon(R.drawable.ic_launcher);
        alt_bld.setNegativeButton(mContext.getResources().getString(R.string.close), null);
        alt_bld.show();
    }

    private void showProgress() {
        Log.d(THIS_FILE, "showProgress");
        // No dialog is made while the activity is finishing; in that case progressDialog stays
        // null and no timeout is scheduled.
        if (mActivity != null && mActivity.isFinishing() == false) {
            // The last two arguments make the dialog indeterminate and cancelable.
            progressDialog = ProgressDialog.show(mActivity, mActivity.getResources().getString(R.string.mt_login), mActivity.getResources().getString(R.string.mt_myinfo_progress),true,true);
            progressDialog.show();

            // Give up the login after 10 seconds without a server answer
            autoHideRunnable = new Runnable() {
                @Override
                public void run() {
                    hideProgres();
                    finishActivity("FAIL");
                }
            };
            // The Handler is created on the calling thread; every caller in this class runs on the
            // UI thread, so the timeout runs there too.
            autoHideHandler = new Handler();
            autoHideHandler.postDelayed(autoHideRunnable, 10000);
        }
    }

    /**
     * progressDialog is cleared only when it is still showing. The pending timeout is removed
     * whenever a handler exists, so calling this twice is harmless.
     */
    private void hideProgres() {
        Log.d(THIS_FILE, "hideProgres");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (autoHideHandler != null) {
            autoHideHandler.removeCallbacks(autoHideRunnable);
            autoHideHandler = null;
            autoHideRunnable = null;
        }
    }

    private Map<String, String> getServerCallbackArgs() {
        return new HashMap<String, String>();
    }

    /**
     * Reads the app's signing certificates and returns the Base64 SHA digest of the first one,
     * without line breaks. If package info cannot be read it returns null. If SHA is unavailable
     * for every signature it also returns null.
     */
    private String getKeyHash(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) return null;
        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                Log.w(THIS_FILE, "Unable to get MessageDigest. signature=" + signature, e);
            }
        }
        return null;
    }
}
