/*
 * Holds one shared set of login and SIP account settings in static fields, fills them from an
 * HTTPS login reply, and turns them into a SIP profile. login clears the old user and posts the
 * credentials. The JSON reply is parsed into locals, and a DNS lookup of a configured domain may
 * move the proxy to another address before the locals are copied into the static fields that
 * buildAccount reads. A successful login is saved to preferences, so a later login with no reply
 * or an unreadable one can fall back to the saved settings. DNSLookUp runs the same lookup in the
 * background and reports the server's answer in dialogs, then logs in again or restarts the app.
 */
package com.quaririo.global;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.quaririo.DialSplash;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipProfile;
import com.quaririo.sip.service.SipService;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one login state. Network methods such as login and
 * postSvrData block, and the code here calls them from worker threads or AsyncTask.doInBackground.
 */
public class ServicePrefs {
	private static final String THIS_FILE = "ServicePrefs";
	private static final String DIAL_DOMAIN = "";
	private static final String DIAL_DOMAIN_TB = "";
	public static final String DIAL_NAME = "MaalTalk";
	public static final String NAVER_KEY = "";// naver API KEY
	public static final String NAVER_CLIENT_ID = ""; //naver API ID
	public static final String NAVER_CLIENT_SECRET= ""; //naver API PASSWORD
	public static final int NAVER_RESULT_CNT = 30;// naver 요청 건수
	/**
	 * Not final, and read each time getLoginVersion, getVersion and getUserAgent build their
	 * strings, so a change reaches the next request.
	 */
	public static String DIAL_VERSION = "1.0"; //MaalTalk 버전

	public static final int CLOCK_RATE = 16000;

	public static final boolean DIAL_DEBUG = false;//DEBUG 표시

	public static final boolean DIAL_PLAY_OFFLINE = false;
	public static final boolean DIAL_MSG_SEND = true;
	public static final boolean DIAL_SKIP_DUP_CONTACTS = true;
	public static final boolean DIAL_RECENT_MERGE = false;
	public static final boolean DIAL_PAY_TEST = false;

	public static final boolean DIAL_TEST = false;
	public static final boolean DIAL_TEST_SKIP_LOCK = false;

	public static final boolean DIAL_AUTH_SGKIM = false;
	public static final boolean DIAL_AUTH_TEST = false;
	public static final boolean DIAL_AUTH_OTHER = false;

	public static final boolean DIAL_CODEC_G729 = true;
	public static final boolean DIAL_CODEC_PCMU = false;
	public static final boolean DIAL_CODEC_OPUS = false;

	public static final boolean DIAL_GCM_CACHE = true;
	public static final boolean DIAL_SHOW_SCORE = true;
	public static final String DIAL_BENDER = "";
	public static final String DIAL_BENDER_TB = "000";
	/**
	 * Compile-time false, so getDomain always returns DIAL_DOMAIN and isCheckRTT always returns
	 * true.
	 */
	public static final boolean DIAL_TB = false;
	public static final int DIAL_WORK_THREAD_COUNT = 1;
	public static final boolean DIAL_AUTO_EXIT = true;
	public static final boolean DIAL_SIM_CHECK = true;
	public static final boolean DIAL_AUTO_HANGUP = true;
	public static final boolean DIAL_RETAIL = false;
	
	public static String mPayType;
	/**
	 * login_process_real sets only 0 or 2 here, but buildAccount also maps the value 1.
	 */
	public static int mTransport; // 2:TLS
	/**
	 * Parsed from the login reply as an integer and copied unchanged into the profile's use_srtp.
	 * A value that does not parse leaves 0.
	 */
	public static int mSRTP;
	/**
	 * Expected in host:port form: login_process_real splits it on the colon and keeps the part
	 * after it as the port when it swaps in a looked-up address.
	 */
	public static String mProxyIP;
	public static String mUser070;
	
	/**
	 * Set by a successful login_process_real and by the restoreConfig fallback; logout clears it.
	 */
	public static boolean mLogin;
    public static String mUserID;
    /**
     * Kept in memory so login_check can log in again without asking the user, and so buildAccount
     * can put it into the profile's data field.
     */
    public static String mUserPWD;
    public static boolean mUse070;
    public static boolean mUseMSG;
    
    public static boolean mPush;
    public static String mRTT_IP;
    /**
     * 0 when the login reply carries no port value.
     */
    public static int mRTT_PORT;
	public static String DID_EXPIRED = "";
	
	/**
	 * Ignores the context and returns false in every case.
	 */
	public static boolean checkGps(Context ctx){
		return false;
	}

	/**
	 * Sent as param3 of the login form.
	 */
	public static String getLoginVersion(){
		
		return "" + DIAL_VERSION;
	}
	
	//앱 버전
	public static String getVersion(){
		
		// Also the first part of param3 in postLogData, followed by a space and getModel().
		return "MaalTalk A00-" + DIAL_VERSION;
	}
	
	//사용자 에이전트
	public static String getUserAgent(){
		// Same text as getVersion, so a change to one does not reach the other.
		return "MaalTalk A00-" + DIAL_VERSION;
	}

	public static String getDomain(){
		if(DIAL_TB){
			return DIAL_DOMAIN_TB;
		}
		else{
			return DIAL_DOMAIN;
		}
	}
	
	public static boolean isCheckRTT(){
		if(DIAL_TB){
			return false;
		}else{
			return true;
		}
	}
	
	public static String getInfoURL(){
		return "http://www.voicecall.example/info.json";
	}
	
	public static String getIniAndroidURL(){
		return "http://www.voicecall.example/ini_android.json";
	}

	public static String getNewInfoURL(){		
		return "http://www.voicecall.example/info_android.json";
	}



    public static final int URL_DIAL_070 = 1;
    
    /**
     * Posts the credentials to the URL stored under url_req_svc_info and returns the whole reply
     * body. Any failure is logged and gives null, and login_process_real turns that into -99.
     */
    public static String postLoginData(Context ctx, String id, String pwd) {
        // Start time for the duration log only. It covers the whole request, including connecting
        // and reading.
        long startTime = System.currentTimeMillis();
        String login_url;

        login_url = new AppPrefs(ctx).getPreferenceStringValue("url_req_svc_info");

        // the id, password and version go in the form body, so the password is in no URL or log
        Log.d(THIS_FILE, "REQ_SVC_INFO : " + login_url + " param1=" + id);
        try {

			// A new client is built on every call, so no connection or timeout setting carries
			// over between requests.
			HttpClient httpClient = new HttpsClient(ctx);
			HttpParams params = httpClient.getParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// The same 10 s limit applies on its own to connecting and to each wait for response
			// data.
			int nTimeoutMs = 10000; //10sec
	        HttpConnectionParams.setConnectionTimeout(params, nTimeoutMs); // 연결시간
	        HttpConnectionParams.setSoTimeout(params, nTimeoutMs); // 전송시간
	        HttpPost httpPost = new HttpPost(login_url);
	        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
	        paramList.add(new BasicNameValuePair("param1", id));
	        paramList.add(new BasicNameValuePair("param2", pwd));
	        paramList.add(new BasicNameValuePair("param3", getLoginVersion()));
	        httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
	        
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			HttpResponse response = httpClient.execute(httpPost);
			Log.d(THIS_FILE, "HTTPS POST EXEC OK");
			
            // No charset is passed, so the platform default charset decodes the body.
            BufferedReader input = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators, so a multi-line body comes back joined onto a
            // single line.
            for (String line = null; (line = input.readLine()) != null;) {
                builder.append(line);
            }

            input.close();

            long endTime = System.currentTimeMillis();
            long during = endTime - startTime;
            Log.d(THIS_FILE, "postLoginData during : " + during + "");

            return builder.toString();
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        } catch (SocketTimeoutException e) {
            Log.e(THIS_FILE, "SocketTimeoutException", e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }

        return null;
    }
    
    /**
     * Clears the previous user before trying, then returns login_process's code: 0 on success or
     * fallback, -2 for rejected credentials, -90 or -91 from the SIM check, and -99 or -1 when the
     * request or parsing failed and no saved config was found.
     */
    public static int login(Context ctx, String id, String pwd) {
        Log.d(THIS_FILE, "login : " + id);
        
        logout();
        
        return login_process(ctx, id, pwd);
    }

    /**
     * Runs the full login again with the cached credentials. It returns 0 without any network call
     * when no user id is cached, and that 0 is the same value a real success returns.
     */
    public static int login_check(Context ctx)
    {
    	String id = ServicePrefs.mUserID;
    	if (id != null && id.length() > 0)
    		return login_process(ctx, ServicePrefs.mUserID, ServicePrefs.mUserPWD);
    	
    	return 0;
    }

	/**
	 * Returns an empty string in each case where the country cannot be read: no telephony service,
	 * a SIM that is not ready, or a null ISO code.
	 */
	public static String getSIMCountry(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) return "";
		
		int sim_state = tm.getSimState();
		if (sim_state != TelephonyManager.SIM_STATE_READY)
			return "";
		
		String cc = tm.getSimCountryIso();
		return cc != null ? cc : "";
	}

	/**
	 * Maps login_process_real's codes: 0 saves the config, -2 and -90/-91 pass through unchanged,
	 * and the remaining codes (-99 no reply, -1 bad JSON) try restoreConfig.
	 */
	private static int login_process(Context ctx, String id, String pwd) {
		int ret = login_process_real(ctx, id, pwd);
        if (ret >= 0) {
        	backupConfig(ctx);
        } else if (ret == -2) {
        	
        	//	id/pwd Wrong
        } else if (ret == -90 || ret == -91) {
        
        	//	sim issue
        } else {
        	// For example, with no network postLoginData returns null, which gives -99. If a proxy
        	// was saved earlier, the saved settings return, the user is marked logged in with the
        	// given credentials, and 0 is returned.
        	if (restoreConfig(ctx)) {
        		
        		mLogin = true;
        		ServicePrefs.mUserID = id;
        		ServicePrefs.mUserPWD = pwd;
        		ret = 0;
        	}
        }
        return ret;
	}
	
	/**
	 * Copies the current shared fields into preferences for restoreConfig and always reports true.
	 * mRTT_IP and mRTT_PORT are not written, so a restore cannot bring them back.
	 */
	private static boolean backupConfig(Context ctx) {
		Log.d(THIS_FILE, "backupConfig");
		
		AppPrefs loginPrefs = new AppPrefs(ctx);
		loginPrefs.setPreferenceStringValue("conf_proxy", mProxyIP);
		loginPrefs.setPreferenceIntegerValue("conf_transport", mTransport);
		loginPrefs.setPreferenceIntegerValue("", mSRTP);
		
		loginPrefs.setPreferenceStringValue("conf_num_070", mUser070);
		loginPrefs.setPreferenceBooleanValue("conf_use_070", mUse070);
		loginPrefs.setPreferenceStringValue("conf_pay_type", mPayType);
		loginPrefs.setPreferenceBooleanValue("conf_use_msg", mUseMSG);
        
		return true;
	}
	
	/**
	 * Returns false and changes nothing when no proxy was saved. Otherwise it reloads each field
	 * that backupConfig writes and returns true.
	 */
	private static boolean restoreConfig(Context ctx) {
		
		AppPrefs loginPrefs = new AppPrefs(ctx);
		String ip = loginPrefs.getPreferenceStringValue("conf_proxy");
		if (ip == null || ip.length() == 0) return false;
		
		Log.d(THIS_FILE, "restoreConfig");
		
		mProxyIP = loginPrefs.getPreferenceStringValue("conf_proxy");
		mTransport = loginPrefs.getPreferenceIntegerValue("conf_transport");
		// A NumberFormatException while reading this value sets mSRTP to 0 and the restore still
		// succeeds.
		try {
			mSRTP = loginPrefs.getPreferenceIntegerValue("");
		} catch (NumberFormatException e) {
			mSRTP = 0;
		}
		
		mUser070 = loginPrefs.getPreferenceStringValue("conf_num_070");
		mUse070 = loginPrefs.getPreferenceBooleanValue("conf_use_070");
		mPayType = loginPrefs.getPreferenceStringValue("conf_pay_type");
		mUseMSG = loginPrefs.getPreferenceBooleanValue("conf_use_msg");
        
        return true;
	}
	
	/**
	 * Returns -99 for no reply, -1 for unparseable JSON, -2 for a nonzero RES_CODE, -90/-91 for a
	 * SIM mismatch, and 0 otherwise. Only the 0, -90 and -91 paths reach the step that updates the
	 * shared fields.
	 */
	private static int login_process_real(Context ctx, String id, String pwd) {
		String login_html = postLoginData(ctx, id, pwd);
    	// Taken after the HTTP call, so the duration logs that follow measure parsing and the DNS
    	// step only.
    	long startTime = System.currentTimeMillis();
        
        if (login_html == null || login_html.length() == 0) {
            Log.e(THIS_FILE, "NOT RESPONSE");
            return -99;
        } else {
            Log.d(THIS_FILE, "LOGIN : " + login_html);
        }
        
        String user070 = null;
        String use070 = null;
        String pay_type = null;
        String use_msg = null;
        String proxy = null;
        String tlsUse = null;
        String strSRTP = null;
        String rtt_ip = null;
        String rtt_port = null;
        String simCheck = null;
        AppPrefs loginPrefs = new AppPrefs(ctx);
        
        // A missing RESPONSE object or RES_CODE, RES_TYPE or RES_DESC key throws, so the catch
        // returns -1.
        try {
            JSONObject jsonData = new JSONObject(login_html);
            JSONObject jRESRES = jsonData.getJSONObject("RESPONSE");
            
            Log.d("RES_CODE", jRESRES.getString("RES_CODE"));
            Log.d("RES_TYPE ", jRESRES.getString("RES_TYPE"));
            Log.d("RES_DESC ", jRESRES.getString("RES_DESC"));
        	
        	int resCode = jRESRES.getInt("RES_CODE");
        	// Any nonzero code counts as rejected credentials. RES_TYPE and RES_DESC are only
        	// logged.
        	if (resCode != 0) {
        		
                Log.d(THIS_FILE, "TYPE=" + jRESRES.getString("RES_TYPE") 
        				+ " ERROR =" + jRESRES.getString("RES_DESC"));
                return -2;
            }
        	
        	// Values go into locals and reach the static fields only at the end, so a -2 or -1
        	// return leaves mProxyIP, mTransport, mSRTP and the rest as they were.
        	JSONObject jData = jsonData.getJSONObject("");
        	
        	if (jData.has("")) {
        	    proxy = jData.getString(""); 
        	}
        	
        	if (jData.has("TLS")) {
        	    tlsUse = jData.getString("TLS");    
        	}
        	
        	if (jData.has("")) {
        	    strSRTP = jData.getString("");
        	}
        	
        	if (jData.has("")) {
                user070 = jData.getString("");
            }
        	
        	if (jData.has("")) {
        	    use070 = jData.getString("");
            }
        	
        	if (jData.has("SIM_CHECK")) {
        	    simCheck = jData.getString("SIM_CHECK");
            }
        	
        	if (jData.has("PAY_TYPE")) {
                pay_type = jData.getString("PAY_TYPE");
            }
        	
        	if (jData.has("MSG_TYPE")) {
                use_msg = jData.getString("MSG_TYPE");
            }
              
        	// These keys go straight into preferences during parsing, so any already written stay
        	// saved even if a later key makes the method return -1.
        	if (jData.has("AUTO_REC"))
        	    loginPrefs.setPreferenceStringValue("auto_rec", jData.getString("AUTO_REC"));
        	if (jData.has("CODE"))
        	    loginPrefs.setPreferenceStringValue("distributor_id", jData.getString("CODE"));
        	if (jData.has("COUNTRY_CODE"))
        	    loginPrefs.setPreferenceStringValue("ip_country_code", jData.getString("COUNTRY_CODE"));
        	if (jData.has("KEYWORD"))
        	    loginPrefs.setPreferenceStringValue("mt_keyboard", jData.getString("KEYWORD"));
        	if (jData.has("VERIFIED"))
        	    loginPrefs.setPreferenceStringValue("mt_verified", jData.getString("VERIFIED"));
        	if (jData.has("URL"))
        	    loginPrefs.setPreferenceStringValue("co_req_url", jData.getString("URL"));
        	if (jData.has(""))
        	    rtt_ip = jData.getString("");
        	if (jData.has(""))
        	    rtt_port = jData.getString("");
        } catch (Exception e) {
            Log.e(THIS_FILE, "JSON", e);
            return -1;
        }
               
        long endTime = System.currentTimeMillis();
        long during = endTime - startTime;
        Log.d(THIS_FILE, "login_process_real json parsing during : " + during + "");
        
        //***********country_code 조회하기*****************
        String simCountryCode = getSIMCountry(ctx);
        // The lookup below runs only when the SIM reports a country and no value is stored under
        // this key yet.
        String resolverIP = loginPrefs.getPreferenceStringValue("Foreign_dns_resolver");
                
        if( !simCountryCode.equalsIgnoreCase("") && resolverIP.length() == 0){
        	String dns_lookup = eDNS(ctx);
        	Log.d(THIS_FILE, "Lookup IP: " + dns_lookup);
        	
        	if(dns_lookup != null){
        		String[] array_server = proxy.split(":");
        		
        		if(array_server[0].equals(dns_lookup)){
        			loginPrefs.setPreferenceStringValue("Foreign_dns_resolver", "");
        		}else{
        			Log.d(THIS_FILE, "server != lookup_ip");
        			String result = postSvrData(ctx, id, dns_lookup);
        			// A null or malformed reply throws here. It is logged, the proxy stays as the
        			// login reply gave it, and login goes on.
        			try {
        	            JSONObject jsonResultData = new JSONObject(result);
        				JSONObject jResResult = jsonResultData.getJSONObject("RESPONSE");
        				String jRES_DESCRIPTION = jResResult.getString("RES_DESC");
        				Log.d(THIS_FILE, jRES_DESCRIPTION);
        				
        				int resCode = jResResult.getInt("RES_CODE");
        	        	if (resCode == 0) {
        	    			proxy = dns_lookup + ":" + array_server[1];
        	    			Log.d(THIS_FILE, "SVR_IPADDR : " + proxy);
        	    			tlsUse = "0";
        	        		strSRTP = "0";
        	            }
        	        	loginPrefs.setPreferenceStringValue("Foreign_dns_resolver", "");
        	        }catch(Exception e){
        	        	Log.e(THIS_FILE, "JSON", e);
        	        }  		
        		}
        	}
        }
        
        endTime = System.currentTimeMillis();
        during = endTime - startTime;
        Log.d(THIS_FILE, "login_process_real country_code during : " + during + "");
                
        //***********country_code 조회하기 끝*****************
        
        mLogin = true;
		// From here the parsed values become the shared state read by buildAccount. This happens
		// before the SIM check, so -90 and -91 return with these fields already replaced.
		mUserID = id;
		mUserPWD = pwd;
		mUser070 = user070;
		mPayType = pay_type;

		// Defaults to false and becomes true only when the reply carried the flag with the
		// expected value. The same holds for mUseMSG below.
		mUse070 = false;
		if (use070 != null && use070.equalsIgnoreCase("")) {
			mUse070 = true;
		}

		mUseMSG = false;
		if (use_msg != null && use_msg.equalsIgnoreCase("")) {
			mUseMSG = true;
		}

		mProxyIP = proxy;

		// Example: TLS "1" gives mTransport 2, which buildAccount turns into transport 3. Any
		// other value or a missing key gives 0, and then transport 1.
		mTransport = 0;
		if (tlsUse != null && tlsUse.equals("1")) {
			mTransport = 2;
		}

		mSRTP = 0;
		if (strSRTP != null && strSRTP.length() > 0) {
		    // A non-numeric value is swallowed, so mSRTP stays 0.
		    try {
		        mSRTP = Integer.parseInt(strSRTP);
		    } catch (Exception e) {
		        
		    }
		}
		
		mRTT_IP = rtt_ip;
		mRTT_PORT = 0;
		if (rtt_port != null && rtt_port.length() > 0) {
            mRTT_PORT = Integer.parseInt(rtt_port);
        }
        
        // Runs only when the server sent SIM_CHECK, the 070 mode is off, and the saved phone
        // number has the 821 prefix. It returns -90 when the SIM gives no country and -91 when the
        // country does not match.
        if (simCheck != null && simCheck.length() > 0 && !mUse070) {
        	String myPhoneNumber = loginPrefs.getPreferenceStringValue("my_phone_number");
        	if (myPhoneNumber != null && myPhoneNumber.length() > 0 && myPhoneNumber.startsWith("821")) {
        		String sim_cc = getSIMCountry(ctx);
        		if (sim_cc == null || sim_cc.length() == 0) return -90;
        		if (!sim_cc.equalsIgnoreCase("")) {
        			return -91;
        		}
        	}
        }

		during = System.currentTimeMillis() - startTime;
		Log.d(THIS_FILE, "login_process_real end during : " + during + "");
		return 0;
    }
    
    /**
     * Clears only the user, password, login flag and mUse070. Proxy, transport, SRTP and payment
     * fields keep their last values until the next successful login or restore.
     */
    public static void logout() {
        Log.d(THIS_FILE, ": : logout");
        
        mLogin = false;
        mUserID = null;
        mUserPWD = null;
        mUse070 = false;
    }
    
    /**
     * Fills the given profile in place from the shared fields and returns it, so it should run
     * after a login has set mUserID, mUserPWD and mProxyIP. The proxy list holds the registration
     * URI as its only entry.
     */
    public static SipProfile buildAccount(SipProfile account) {
        String id = ServicePrefs.mUserID;
        String pwd = ServicePrefs.mUserPWD;
        String server = ServicePrefs.mProxyIP;

        try {
            account.id = 0;
            account.display_name = id;
            account.acc_id = "" + id + "@" + server + ">";
            account.reg_uri = "" + server;
            account.proxies = new String[] { account.reg_uri };
            account.realm = "*";
            account.username = id;
            account.data = pwd;
            account.scheme = "Digest";
            account.datatype = 0;
            account.reg_timeout = 60;

            account.use_srtp = ServicePrefs.mSRTP;

            // Maps mTransport 2 to 3, 1 to 2 and anything else to 1.
            if (ServicePrefs.mTransport == 2) {
                account.transport = 3;
            } else if (ServicePrefs.mTransport == 1) {
                account.transport = 2;
            } else {
                account.transport = 1;
            }

            return account;
        } catch (Exception e) {
            Log.e(THIS_FILE, "buildAccount", e);
        }

        return null;
    }
    
    
    /**
     * Sends the two texts in the background and drops the reply. Errors are only printed, so the
     * caller learns nothing of failure.
     */
    public static void ReqHistory(final Context context, final String text, final String text2) {
    	Thread t = new Thread() {
            public void run() {
                try {
                	Log.e(THIS_FILE, "postLogData start");
                    postLogData(context, text, text2);
                    Log.e(THIS_FILE, "postLogData end");
                } catch(Exception e) {
                          e.printStackTrace();
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    /**
     * Example: model ModelX on release 13 gives "ModelX(13)". A null part becomes "none".
     */
    public static String getModel() {
    	String model = android.os.Build.MODEL != null ? android.os.Build.MODEL : "none";
    	String version = android.os.Build.VERSION.RELEASE != null ? android.os.Build.VERSION.RELEASE : "none";
    	return model + "(" + version + ")";
    }
    
    /**
     * Takes the user id from the user_id preference, not from mUserID. The form carries that id, a
     * fixed platform tag, version and model, and the two caller texts.
     */
    private static String postLogData(Context ctx, String text, String text2) {
        String url_req_history;
        String user_id = null;
        String model = getModel();
        url_req_history = new AppPrefs(ctx).getPreferenceStringValue("url_req_history");
        user_id = new AppPrefs(ctx).getPreferenceStringValue("user_id");

        Log.d(THIS_FILE, "REQ_HISTORY : " + url_req_history);
                                              
        try {
      
        	HttpClient httpClient = new HttpsClient(ctx);
        	HttpParams params = httpClient.getParams();
        	// The same 15 s limit applies on its own to connecting and to each read.
        	int nTimeoutMs = 15000; //15sec
        	HttpConnectionParams.setConnectionTimeout(params, nTimeoutMs); // 연결시간
        	HttpConnectionParams.setSoTimeout(params, nTimeoutMs); // 전송시간
        	HttpPost httpPost = new HttpPost(url_req_history);
        	
                List<NameValuePair> paramList = new ArrayList<NameValuePair>(); //default init size is 10
                paramList.add(new BasicNameValuePair("param1", user_id));
                paramList.add(new BasicNameValuePair("param2", "ANDROID"));
                paramList.add(new BasicNameValuePair("param3", getVersion() + " " + model));
                paramList.add(new BasicNameValuePair("param4", text));
                paramList.add(new BasicNameValuePair("param5", text2));

                httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			HttpResponse response = httpClient.execute(httpPost);
			Log.d(THIS_FILE, "HTTPS POST EXEC OK");
           
            BufferedReader input = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuilder builder = new StringBuilder();
            for (String line = null; (line =                                       input.readLine()) != null;) {
                builder.append(line);
            }

            input.close();
            
            return builder.toString();
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }

        return null;
    }
             
    /**
     * Writes a 2-byte random id, then each dot-separated label with a length byte in front, then a
     * zero byte. The buffer holds domain length plus 18 bytes, and array() returns all of it, so
     * unwritten bytes stay zero. Example: "a.bc" gives 22 bytes: id, 1 'a', 2 'b' 'c', 0, then
     * zeros.
     */
    public static byte[] buildRequestData(String domain) {
        int maxLength = domain.length() + 12 + 1 + 1 + 4;
        ByteBuffer bb = ByteBuffer.allocate(maxLength);
        Random r = new Random();
        byte [] id = new byte[2];
        r.nextBytes(id);
        //2byte
        bb.put(id);
        bb.put(new byte[] {});
        // split takes a regex, so the dot is escaped to split on literal dots.
        String[] domainParts = domain.split("\\.");
        for (int i = 0; i < domainParts.length; i++) {
            bb.put((byte) domainParts[i].length());
            bb.put(domainParts[i].getBytes());
        }
        bb.put((byte) 0); //end of name
        bb.put(new byte[] {});
        byte[] res = bb.array();
        return res;
    }
    
    /**
     * Reads the answer count at header offset 6, then starts past the 12-byte header, the encoded
     * name (domain length plus 2) and 4 bytes of type and class. It returns the first type-1 (A)
     * record as dotted decimal, or null when no answer has that type.
     */
    public static String decodeDnsResponse(byte[] data, String domain) {
        String dns_response = null;
        String response = "";
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.position(6); //skip 6 bytes
        short answers = bb.getShort();
        
        //jump to answer
        int lastPosition = domain.length() + 12 + 1 + 1 + 4;
        bb.position(lastPosition);
        for (int i = 0; i < answers; i++) {
            bb.position(lastPosition);
            byte first = bb.get();
            int PTR = 192;
            // The top two bits set (192) mark a 2-byte compression pointer. Otherwise the name is
            // taken to be the full query name spelled out again.
            if ((first & PTR) == PTR) {
                lastPosition += 2; //jump 2 bytes
            } else { //no PTR so let's go to the end of the data
                lastPosition += 1+domain.length()+1; //split("."): jump the last "."
            }
            bb.position(lastPosition);
            short recordType = bb.getShort();
            int bytesToJump = 2+2+4; //Type (2), Class (2), TTL (4)
            lastPosition += bytesToJump;
            bb.position(lastPosition); //type 0x05 => CNAME
            short recordLength = bb.getShort();
            lastPosition += 2;
            int A = 1;
            if (recordType == A) {
                for (int k = 0; k < recordLength; k++) {
                    bb.position(lastPosition);
                    int b = bb.get();
                    //convert byte to integer if less than 0
                    if (b<=0) {
                        b &= 0xff;
                    }
                    // A dot follows every byte except the last, so four bytes give three dots.
                    String d = (k == recordLength-1) ? "" : ".";
                    response += Integer.toString(b)+d;
                    lastPosition += 1;
                }
                dns_response = response;
                break; //it was a response
            } else lastPosition += recordLength;
        }
        return dns_response;
    }
    
    /**
     * Asks the DNS server stored in preferences, over UDP port 53, for the domain stored in
     * preferences, waiting at most 5 s for the reply. If that gives no address, it falls back to
     * the system resolver and takes the first address. It returns null only when both fail.
     */
    private static String eDNS(Context ctx) {
    	InetAddress[] adrs = null;
    	DatagramSocket sock = null;
    	byte[] data = new byte[512];
    	
    	int udpPort = 53;
    	
    	AppPrefs loginPrefs = new AppPrefs(ctx);
    	String myself = loginPrefs.getPreferenceStringValue("url_open_dns_domain");
        String dns_server = loginPrefs.getPreferenceStringValue("url_open_dns_sever");
        String dns_lookup = null;
        
        byte[] dataToSend = buildRequestData(myself);
    	
    	try {
    		InetSocketAddress adr = new InetSocketAddress(dns_server, udpPort);
    		DatagramPacket packetToSend = new DatagramPacket(dataToSend, dataToSend.length, adr);
    		sock = new DatagramSocket();
    		sock.send(packetToSend);
    		DatagramPacket receivedPacket = new DatagramPacket(data, data.length);
    		// Set after send but before receive, which is the only blocking call it needs to
    		// limit.
    		sock.setSoTimeout(5000);
    		sock.receive(receivedPacket);
    		data = receivedPacket.getData();
    		if (data != null) {
     		    Log.d(THIS_FILE, "OPEN DNS LOOKUP");

     			dns_lookup = decodeDnsResponse(data, myself);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	if(dns_lookup == null){
    	    Log.d(THIS_FILE, "OPEN DNS LOOKUP NULL");
            
    		try {
    			adrs = InetAddress.getAllByName(myself);
    			dns_lookup = adrs[0].getHostAddress();
    		} catch (UnknownHostException e) {
    			e.printStackTrace();
    		}
    	}

    	Log.d(THIS_FILE, "dns_lookup: " + dns_lookup);
    	
    	return dns_lookup;
    }
    
    /**
     * Posts the two texts as param1 and param2 to the URL stored under url_update_svr. It returns
     * the reply joined onto one line, or null after logging any failure.
     */
    public static String postSvrData(Context ctx, String text, String text2) {
        String update_svr_url;
        
        //* Make URL *//
        update_svr_url = new AppPrefs(ctx).getPreferenceStringValue("url_update_svr");
        Log.d(THIS_FILE, "REQ_UPDATE_SVR : " + update_svr_url);
                                              
        try {
      
        	HttpClient httpClient = new HttpsClient(ctx);
        	HttpParams params = httpClient.getParams();
        	int nTimeoutMs = 15000; //15sec
        	HttpConnectionParams.setConnectionTimeout(params, nTimeoutMs); // 연결시간
        	HttpConnectionParams.setSoTimeout(params, nTimeoutMs); // 전송시간
        	HttpPost httpPost = new HttpPost(update_svr_url);
        	
            List<NameValuePair> paramList = new ArrayList<NameValuePair>(); //default init size is 10
            paramList.add(new BasicNameValuePair("param1", text));
            paramList.add(new BasicNameValuePair("param2", text2));
            
            httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			HttpResponse httpPostResponse = httpClient.execute(httpPost);
			Log.d(THIS_FILE, "HTTPS POST EXEC OK");
           
			BufferedReader input = new BufferedReader(new InputStreamReader(httpPostResponse.getEntity().getContent()));

            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = input.readLine()) != null;) {
                builder.append(line);
            }

            input.close();
            
            return builder.toString();
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }

        return null;
    }
    
    public static void setDidExpired(String value)
    {
    	DID_EXPIRED = value;
    }
    
    public static String getDidExpired()
    {
    	return DID_EXPIRED;
    }
    
    /**
     * Shows a message under the app name with a Close button that only dismisses it. ctx must be
     * able to host a dialog, and the call must come from the UI thread, as it does from
     * onPostExecute here.
     */
    private static void Alert(final Context ctx, String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	
        builder.setTitle(ctx.getResources().getString(R.string.app_name));
		builder.setMessage(message);
     	builder.setNegativeButton(ctx.getResources().getString(R.string.close), null);
     	builder.show();
    }
    
    /**
     * doInBackground repeats eDNS's lookup, using the user_id preference as the id, and posts the
     * result with postSvrData. onPostExecute runs on the UI thread and parses that reply. A null
     * or malformed reply throws into the catch and shows the failure alert.
     */
    public static void DNSLookUp(final Context ctx) {
    	AsyncTask<Void, Void, String> dialTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				
		    	InetAddress[] adrs = null;
		    	DatagramSocket sock = null;
		    	byte[] data = new byte[512];
		    	String user_id = null;
		    	
		    	AppPrefs loginPrefs = new AppPrefs(ctx);
		    	String myself = loginPrefs.getPreferenceStringValue("url_open_dns_domain");
		        String dns_server = loginPrefs.getPreferenceStringValue("url_open_dns_sever");
		        String dns_lookup = null;
		        user_id = loginPrefs.getPreferenceStringValue("user_id");
		        
		        int udpPort = 53;
		        
		        byte[] dataToSend = buildRequestData(myself);

		    	try {
		    		InetSocketAddress adr = new InetSocketAddress(dns_server, udpPort);
		    		DatagramPacket packetToSend = new DatagramPacket(dataToSend, dataToSend.length, adr);
		    		sock = new DatagramSocket();
		    		sock.send(packetToSend);
		    		DatagramPacket receivedPacket = new DatagramPacket(data, data.length);
		    		sock.setSoTimeout(5000);
		    		sock.receive(receivedPacket);
		    		data = receivedPacket.getData();
		    		if (data != null) {
		     		    Log.d(THIS_FILE, "OPEN DNS LOOKUP");

		     			dns_lookup = decodeDnsResponse(data, myself);
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    	
		    	if(dns_lookup == null){
		    	    Log.d(THIS_FILE, "OPEN DNS LOOKUP NULL");
		    	    
		    		try {
		    			adrs = InetAddress.getAllByName(myself);
		    			dns_lookup = adrs[0].getHostAddress();
		    		} catch (UnknownHostException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	
		    	Log.d(THIS_FILE, "lookupIp : " + dns_lookup); 
		    	
				String result = postSvrData(ctx, user_id, dns_lookup);
		    			    			    	
				Log.d(THIS_FILE, "postSvrData result : " + result); 
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final String result) {
				
				String edns_fail = ctx.getResources().getString(R.string.setting_edns_fail);
		    	String edns_best = ctx.getResources().getString(R.string.setting_edns_best);
		    	String edns_oversea = ctx.getResources().getString(R.string.setting_edns_oversea);
		        try {
		            JSONObject jsonResultData = new JSONObject(result);
					JSONObject jResResult = jsonResultData.getJSONObject("RESPONSE");
					
					Log.d(THIS_FILE, jResResult.getString("RES_CODE"));
					Log.d(THIS_FILE, jResResult.getString("RES_TYPE"));
					Log.d(THIS_FILE, jResResult.getString("RES_DESC"));
					Log.d(THIS_FILE, jResResult.getString("UPDATE_SVR"));
					
					// RES_CODE 0 means the server moved this user to UPDATE_SVR, so a second task
					// logs in again to pick up the new proxy. Nonzero codes pick a message from
					// RES_DESC: OVERLAP for already on the best server, one specific value for
					// overseas, anything else for failure.
					if(jResResult.getInt("RES_CODE") == 0){
						final String best_svr = jResResult.getString("UPDATE_SVR");
												
										
										
						AsyncTask<String, Void, Bundle> task = new AsyncTask<String, Void, Bundle>() {
							@Override
							protected Bundle doInBackground(String... params) {
								// Runs the whole login flow again off the UI thread. Its code and
								// the server name travel to onPostExecute in the bundle.
								int ret = login_check(ctx);
																	
								Bundle bundle = new Bundle();
					            bundle.putInt("int_rs", ret);
					            bundle.putString("str_param", params[0]);
					    		
								return bundle;
							}
							
							@Override
							 protected void onPostExecute(Bundle bundle) {
					        	 // A code of 0 or more, including the 0 login_check returns when
					        	 // no user is cached, rebuilds the SIP stack in place. A negative
					        	 // code asks the user to restart instead.
					        	 if (bundle.getInt("int_rs") >= 0){
					        		 SipService.currentService.changeSipStack();
					        		 
					        		 
					        		 
					        		 // The message is the server name followed by the localized
					        		 // text about the change.
					        		 final String msg = bundle.getString("str_param")+ctx.getResources().getString(R.string.svr_change);
					        			
					        		 Alert(ctx, msg);
	        			
					        		 
					        	 } else {
					        		restartMaaltalk(ctx, bundle.getString("str_param"));
					        	 }
					        	 super.onPostExecute(bundle);	    		 
					         }
						};
						
						// best_svr arrives as params[0] and only reaches the message text through
						// the bundle.
						task.execute(best_svr);
					}else{
						if(jResResult.getString("RES_DESC").equals("OVERLAP")){
							Alert(ctx, edns_best);
						}else if(jResResult.getString("RES_DESC").equals("")){
							Alert(ctx, edns_oversea);
						}else{
							Alert(ctx, edns_fail);
						}
						
					}
		        }catch(Exception e){
		        	Log.e(THIS_FILE, "JSON", e);
		        	Log.d(THIS_FILE, "JSON ERROR");		        	 
		        	Alert(ctx, edns_fail);
		        }
		        
				super.onPostExecute(result);
			}
		}; 
		
		dialTask.execute();
    }
    
    /**
     * Shows the server name with restart text. When Close is pressed it stops SipService, starts
     * the splash activity in a new task, then finishes the current one. ctx must be an Activity,
     * or the final cast throws.
     */
    private static void restartMaaltalk(final Context ctx, String server) {
    	String msg = server.concat(ctx.getResources().getString(R.string.setting_edns_restart));
 	
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	 
          builder.setTitle(ctx.getResources().getString(R.string.app_name));
 		  builder.setMessage(msg);
 		  builder.setIcon(R.drawable.ic_launcher);
 		  builder.setNegativeButton(ctx.getResources().getString(R.string.close),  
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					
    					ctx.stopService(new Intent(ctx, SipService.class));
    					
    					Intent intent = new Intent(ctx, DialSplash.class);
    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					ctx.startActivity(intent);
    					
    					((Activity)ctx).finish();
    				}
    			});
 			
    	 builder.show();
    } 
}
