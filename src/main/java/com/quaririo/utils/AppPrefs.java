/*
 * Wraps the app's default SharedPreferences with typed getters and setters and a table of default
 * values per key. The String constants are the keys stored on disk, and three static maps record
 * which keys can be read as string, boolean or float and what each read returns when nothing is
 * stored yet. The string, boolean and float getters check the matching map first and return null
 * for a key that is not in it, so a new setting needs both a constant and a map entry before it
 * can be read back. Integers are stored as strings and parsed when read. resetAllDefaultValues
 * writes every map entry back and then rebuilds the stored reject-call message list from a
 * string-array resource.
 */
package com.quaririo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quaririo.maaltalk.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to manage default values for settings/preferences
 * 
 */
public class AppPrefs {
	/**
	 * key of the dial country code
	 * 디폴트 국가: 대한민국
	 */

	public static final String DIAL_COUNTRY_CODE = "dial_country_code";
	/**
	 * Each constant's string value is the key SharedPreferences stores under, so editing a value
	 * (not the constant name) loses the data already saved under the old key. LOG_LEVEL's default
	 * "1" is an integer string, so it can be read through getPreferenceIntegerValue.
	 */
	public static final String LOG_LEVEL = "log_level";
	/**
	 * Tag passed to the Log calls in getPreferenceIntegerValue and the reject-message methods.
	 */
	private static final String THIS_FILE = "AppPrefs"; // 로그 태그

	/**
	 * Read and written as a string; its default is registered in STRING_PREFS next to
	 * DIAL_COUNTRY_CODE.
	 */
	public static final String DIAL_COUNTRY_FLAG = "dial_country_flag";
	public static final String DIAL_VERSION = "maaltalk_version";

	/**
	 * The stored key text for both forwarding constants is spelled differently from the constant
	 * names; callers must always go through the constants.
	 */
	public static final String URL_REQ_FORWARDING_INFO = "url_req_forwardging_info";
	public static final String URL_REQ_FORWARDING = "url_req_forwardging";

	public static final String URL_REQ_VALIDCID_LOCL_V2_ENC_V2 = "url_req_validcid_locl_v2_enc_v2";

	public static final String URL_ADD_BALANCE_EXTRA = "url_add_balance_extra";
	public static final String URL_USIM_LOOKUP = "url_usim_lookup";

	/**
	 * the identifier for shared preference for auto-login mode
	 * 자동 로그인 모드에 대한 공유 기본 설정의 식별자
	 */
	public static final String AUTO_LOGIN = "auto_login";

	public static final String DISTRIBUTOR_ID = "distributor_id";

	public static final String URL_REQ_MYINFO = "url_req_myinfo";
	public static final String URL_REQ_CID_TYPE = "url_req_cid_type";
	public static final String URL_REQ_SVC_OUT_V2 = "url_req_svc_out_v2";

	/**
	 * These three flags, like AUTO_LOGIN, are registered in BOOLEAN_PREFS and must be read with
	 * getPreferenceBooleanValue; reading them as strings makes SharedPreferences throw
	 * ClassCastException.
	 */
	public static final String HELP_OK = "help_ok"; // 도움말
	public static final String TERM_OK = "term_ok"; // 약관확인
	public static final String AUTH_OK = "auth_ok"; // 권한 확인
	public static final String MY_PHONE_NUMBER = "my_phone_number"; // 내 전화 번호
	public static final String USER_ID = "user_id"; // 유저 아이디
	/**
	 * A plain string preference with an empty default, kept under the same rules as every
	 * STRING_PREFS key.
	 */
	public static final String USER_PWD = "user_pwd"; // 유저 비밀번호
	public static final String NEW_VERSION = "new_version"; // 새 버전
	public static final String OLD_VERSION = "old_version"; // 이전 버전

	public static final String NOTICE_TITLE = "notice_title"; // 공지제목
	public static final String NOTICE_URL = "notice_url"; // 공지URL
	public static final String NOTICE_FB_URL = "notice_fb_url"; // 팝업URL

	public static final String LAST_CALL_NUMBER = "last_call_number"; // 마지막 통화한 번호

	/**
	 * Coordinates are stored as strings with a "0.0" default, not as floats, so they are read with
	 * getPreferenceStringValue and any numeric parsing is up to the caller.
	 */
	public static final String LAST_LOC_LATITUDE = "last_loc_latitude"; // 마지막 위치정보 x축
	public static final String LAST_LOC_LONGITUDE = "last_loc_longitude"; // 마지막 위치정보 y축
	public static final String LAST_CALL_MEMO = "last_call_memo"; // 마지막 메모

	public static final String AUTO_ANSWER = "auto_answer"; // 자동응답
	public static final String AUTO_REC = "auto_rec"; // 자동녹음
	public static final String AUTO_REC_TOGGLE = "auto_rec_toggle"; // 자동녹음 토글

	/**
	 * The stored key text does not match the constant name; it is the text, not the name, that
	 * reaches the preference file.
	 */
	public static final String FOREIGN_USE = "Foreign_dns_resolver"; // 해외여부

	public static final String CO_REQ_URL = "co_req_url";
	public static final String AUTO_DIAL = "auto_dial";

	public static final String SKIP_GPS = "skip_gps";
	public static final String AUTH_CID = "auth_cid";
	public static final String INCLUDE_ADVICE_KISA = "include_advice_kisa";

	public static final String LOCALE = "locale_select";

	public static final String MT_KEYWORD = "mt_keyboard";

	// URL
	public static final String URL_REQ_CLIENT_INFO = "url_req_client_info";
	public static final String URL_REQ_SVC_INFO = "url_req_svc_info";
	public static final String URL_REQ_VALIDCID_LOCL = "url_req_validcid_locl";
	public static final String URL_REQ_VALIDCID_INTL = "url_req_validcid_intl";
	public static final String URL_REQ_VALIDCID_CODE = "url_req_validcid_code";
	public static final String URL_REQ_ACCOUNT_INFO_LOCL = "url_req_account_info_locl";
	public static final String URL_REQ_ACCOUNT_INFO_INTL = "url_req_account_info_intl";
	public static final String URL_REQ_VALIDCID_LOCL_V2 = "url_req_validcid_locl_v2";
	public static final String URL_REQ_VALIDCID_GLOBAL = "url_req_valid_global";
	public static final String URL_REQ_ACCOUNT_INFO_LOCL_V2 = "url_req_account_info_locl_v2";
	public static final String URL_REQ_ACCOUNT_INFO_INTL_V2 = "url_req_account_info_intl_v2";
	public static final String URL_REQ_ACCOUNT_INFO_LOCL_V3 = "url_req_account_info_locl_v3";
	public static final String URL_REQ_GET_POCKET = "req_get_pocket";
	public static final String URL_REQ_BALANCE = "url_req_balance";
	public static final String URL_ADD_BALANCE = "url_add_balance";
	public static final String URL_MY_INFORMATION = "url_my_information";
	public static final String URL_MY_INFORMATION_V2 = "url_my_information_v2";
	public static final String URL_POPUP = "url_popup"; // 팝업
	public static final String URL_POPUP_SERIAL = "url_popup_serial";
	public static final String URL_POPUP_OLD_SERIAL = "url_popup_old_serial";
	public static final String URL_CDR_INFO = "url_cdr_info"; // CDR정보
	public static final String URL_REC_DIR = "url_rec_dir"; // 녹음기
	public static final String URL_MESSAGE_INFO = "url_message_info"; // 메세지정보
																		// 요청
																		// URL
	public static final String URL_REQ_HISTORY = "url_req_history"; // 결제내역
	public static final String URL_AD_INFO = "url_ad_info"; // 광고정보
	public static final String URL_MSG_SEND = "url_msg_send"; // 메시지 전송
	public static final String URL_UPDATE_SVR = "url_update_svr"; // 버전정보 업데이트

	public static final String URL_USER_MSG = "url_user_msg"; // 사용자 메시지
	public static final String URL_USER_MSG_SERIAL = "url_user_msg_serial"; // 팝업번호
	public static final String URL_USER_MSG_OLD_SERIAL = "url_user_msg_old_serial"; // 팝업이전번호

	public static final String URL_PUSH_MSG_INFO = "url_push_msg_info"; // Push
																		// 메시지
																		// 정보
																		// 출력
																		// URL

	public static final String URL_PUSH_RECORD = "url_push_record";
	public static final String URL_USIM_POCKET_WIFI = "url_usim_pocket_wifi";
	public static final String URL_BRIDGE_PAYMENT = "url_bridge_payment";

	public static final String URL_SERVICE_INFO = "url_service_info"; // 이용서비스
																		// URL
	public static final String URL_MANUAL = "url_manual"; // 사용설명 URL
	public static final String URL_NOTICE = "url_notice"; // 공지사항 URL
	public static final String URL_FAQ = "url_faq"; // 자주묻는질문 URL
	public static final String URL_QUESTION = "url_question"; // Q&A URL
	public static final String URL_KAKAO = "url_kakao"; // 카카오톡 문의 URL
	public static final String URL_RATE = "url_rate"; // 사업자요율 URL
	public static final String URL_RATE_INFO = "url_rate_info"; // 사업자요율 정보
																// URL
	public static final String URL_TERMS_TXT = "url_terms_txt"; // 이용약관 txt URL
	public static final String URL_TERMS_INFO_TXT = "url_terms_info_txt"; // 개인정보
																			// 취급방침
																			// txt
																			// URL
	public static final String URL_TERMS_USE_TXT = "url_terms_use_txt"; // 개인정보
																		// 사용안내서
																		// txt
																		// URL

	public static final String URL_TERMS = "url_terms"; // 약관 URL

	public static final String URL_USIM_ACTIVATION = "url_pocket_wifi_setting"; // 유심
																				// 설치
																				// URL

	public static final String URL_MT_AIRPORT = "url_MT_AIRPORT"; // 공항 URL
	public static final String URL_USER_TIME = "url_user_time"; // 접속 가능 시간

	public static final String URL_SVC_OUT = "URL_SVC_OUT";

	// Notification
	public static final String RINGTONE_DIR = "ringtone_dir";
	public static final String RINGTONE_URI = "ringtone_uri";
	public static final String DID_MODE = "did_mode";

	public static final String TAB_SETTING = "tab_setting";

	// Open DNS
	public static final String OPEN_DNS_DOMAIN = "url_open_dns_domain";
	public static final String OPEN_DNS_SERVER = "url_open_dns_sever";

	public static final String GCM_ID = "gcm_id";
	public static final String GCM_VER = "gcm_ver";

	public static final String CDR_TS = "cdr_ts";
	public static final String MSG_TS = "msg_ts";
	public static final String PHOTO_UPLOAD_AGREE = "PHOTO_UPLOAD_AGREE"; // 프로필 사진 업로드
	public static final String PHOTO_ACCESS_AGREE = "PHOTO_ACCESS_AGREE";
	public static final String CATEGORY_UPLOADED_DATETIME = "CATEGORY_UPLOADED_DATETIME";

	public static final String CATEGORY_LOADED_DATE = "CATEGORY_LOADED_DATE";

	/**
	 * Like CDR_TS and MSG_TS, this defaults to an empty string, so a caller that parses it as a
	 * number must handle "" before any value has been stored.
	 */
	public static final String PUSH_TS = "push_ts";
	public static final String CONF_PROXY = "conf_proxy";
	public static final String CONF_TRANSPORT = "conf_transport";
	public static final String CONF_SRTP = "conf_srtp"; // srtp설정 yes/no
	public static final String CONF_NUM_070 = "conf_num_070"; // 070번호설정이
																// 있는지 체크
	public static final String CONF_PAY_TYPE = "conf_pay_type";
	public static final String CONF_USE_070 = "conf_use_070";
	public static final String CONF_USE_MSG = "conf_use_msg";

	// 최초 권한 확인 완료 시
	public static final String START_FOREGROUND = "start_foreground";

	// 방향 센서 설정
	public static final String SENSOR_ENABLE = "sensor_enable";

	// 포켓와이파이 설정 진행 단계 저장
	public static final String USIM_SETTING_STEP = "usim_setting_step";

	public static final String USIM_OPER = "usim_oper";
	public static final String INFO_USIM_VER = "info_usim_ver";
	public static final String USIM_INFO_VER = "usim_info_ver";
	public static final String USIM_VIEW = "usim_view";

	public static final String MTU_DESC = "mtu_desc";
	public static final String MTU_USIM_NAME = "mtu_usim_name";
	public static final String MTU_APN = "mtu_apn";
	public static final String MTU_USER_NAME = "mtu_user_name";
	public static final String MTU_PWD = "mtu_PWD";
	public static final String MTU_MMSC = "mtu_mmsc";
	public static final String MTU_MMS_PROXY = "mtu_mms_proxy";
	public static final String MTU_MMS_PORT = "mtu_mms_port";
	public static final String MTU_MCC = "mtu_mcc";
	public static final String MTU_MNC = "mtu_mnc";

	public static final String MTU_CERT = "mtu_cert";
	public static final String MTU_TYPE = "mtu_type";

	public static final String VMS_TS = "vms_ts";
	public static final String MTO_TS = "mto_ts";
	public static final String MESSAGE_TITLE = "message_title";
	public static final String MESSAGE_NUMBER = "message_number";

	public static final String MTO_NUMBER = "mto_number";

	public static final String MT_VERIFIED = "mt_verified";

	public static final String VMS_FILE_NAME = "vms_file_name";
	public static final String BRIDGE_TS = "bridge_ts";

	public static final String IP_COUNTRY_CODE = "ip_country_code";
	public static final String IP_DATE = "ip_date";

	public static final String PUSH_RECORD_FLAG = "push_record_flag";

	public static final String GLOBAL_INFO_SERIAL = "global_info_serial";
	public static final String LATEST_GLOBAL_INFO_SERIAL = "latest_global_info_serial";
	public static final String GLOBAL_INFO_SPLASH_EXECUTION_TIME = "info_splash_execution_time";
	public static final String LATEST_CLIENT_VER = "latest_client_ver";

	public static final String MT_STARTTIME = "maaltalk_start_time";
	public static final String MT_ENDTIME = "maaltalk_end_time";
	// 녹음 통화 마지막 error 문구 저장
	public static final String LAST_ERROR_DATA = "last_error_data";

	public static final String MT_RTT_DATE = "mttu_date";
	public static final String MT_RTT_DATE_CHECK = "mttu_date_check";
	public static final String URL_COUPON_INFO = "url_coupon_info";

	/**
	 * Holds the JSON text built by setRejectCallMsgArr, shaped as an object whose "list" field is
	 * an array of strings.
	 */
	public static final String REJECT_CALL_MSG = "REJECT_CALL_MSG";
	public static final String RETURN_CALL_NUMBER = "RETURN_CALL_NUMBER";
	public static final String RETURN_CALL_ID_DEST = "RETURN_CALL_ID_DEST";
	public static final String RETURN_CALL_ID_SRC = "RETURN_CALL_ID_SRC";


	public static final String HOME_DID = "HOME_DID";
	public static final String HOME_DID_DATE_EXPIRED = "DID_DATE_EXPIRED";
	public static final String HOME_DID_EXPIRED = "HOME_DID_EXPIRED";
	public static final String HOME_PLAN_NAME = "HOME_PLAN_NAME";


	public static final String HOME_PLAN_DATE_EXPIRED = "HOME_PLAN_DATE_EXPIRED";
	public static final String HOME_PLAN_EXPIRED = "HOME_PLAN_EXPIRED";
	public static final String HOME_BALANCE = "HOME_BALANCE";
	public static final String HOME_BALANCE_MAX = "HOME_BALANCE_MAX";
	public static final String HOME_DISTRIBUTOR_ID = "HOME_DISTRIBUTOR_ID";
	public static final String HOME_LABEL_BALANCE = "HOME_LABEL_BALANCE";
	public static final String HOME_PROGRESS = "HOME_PROGRESS";
	public static final String HOME_PROGRESS_MAX = "HOME_PROGRESS_MAX";
	public static final String HOME_PRODUCT_ID = "HOME_PRODUCT_ID";

	public static final String RETURN_CONTACT_ENABLED = "RETURN_CONTACT_ENABLED";
	public static final String RETURN_ENABLED = "RETURN_ENABLED";
	public static final String RETURN_ACTION_YN = "RETURN_ACTION_YN";

	/**
	 * map of all string preferences.We use a map here to allow setting a
	 * default value
	 */
	private static final HashMap<String, String> STRING_PREFS =
			new HashMap<String, String>() {


				// HashMap is Serializable, so the anonymous subclass created here declares its own
				// serialVersionUID; the instance initializer below fills the map once, when the
				// class is initialized.
				private static final long serialVersionUID = 1L;

		{

					// Membership in this map is what makes a key readable: gPrefStringValue
					// returns null for any key not put here, even if a value was stored for it.
					put(AppPrefs.MY_PHONE_NUMBER, ""); // 내 전화번호

					// The default must stay an integer string because getPreferenceIntegerValue
					// parses it, both normally and as its fallback after a bad stored value.
					put(AppPrefs.LOG_LEVEL, "1");

					put(AppPrefs.USER_ID, "");
					put(AppPrefs.USER_PWD, "");

					put(AppPrefs.LAST_CALL_NUMBER, "");
					// The default is the text "0.0"; a caller that parses it gets 0.0 until a real
					// location is saved.
					put(AppPrefs.LAST_LOC_LATITUDE, "0.0");
					put(AppPrefs.LAST_LOC_LONGITUDE, "0.0");
					put(AppPrefs.LAST_CALL_MEMO, "");

					put(AppPrefs.AUTO_ANSWER, ""); // 자동 응답
					put(AppPrefs.NOTICE_URL, ""); // 공지 URL
					put(AppPrefs.NOTICE_FB_URL, ""); // 공지 URL
					put(AppPrefs.NOTICE_TITLE, ""); // 공지 제목

					put(AppPrefs.FOREIGN_USE, ""); // 해외통화

					put(AppPrefs.AUTO_REC, ""); // 자동녹음
					put(AppPrefs.AUTO_REC_TOGGLE, ""); // 자동녹음 토글

					put(AppPrefs.NEW_VERSION, ""); // 최신 버전
					put(AppPrefs.OLD_VERSION, ""); // 현재 버전
					put(AppPrefs.DIAL_COUNTRY_CODE, "+82"); // 디폴트 국가 번호
					put(AppPrefs.DIAL_COUNTRY_FLAG, "kr"); // 디폴트 국가 플레그 (ISO
															// 코드)

					put(AppPrefs.URL_SVC_OUT, "");

					put(AppPrefs.URL_REQ_VALIDCID_LOCL_V2_ENC_V2, "");

					put(AppPrefs.OPEN_DNS_DOMAIN, "cs2.dialapp.example");
					put(AppPrefs.OPEN_DNS_SERVER, "8.8.8.8");

					put(AppPrefs.DISTRIBUTOR_ID, "");

					// Notification 링톤
					put(AppPrefs.RINGTONE_DIR, "");
					put(AppPrefs.RINGTONE_URI, "");

					// These counters start at "0" rather than "", so they parse as numbers before
					// anything is stored, unlike CDR_TS, MSG_TS and PUSH_TS further down.
					put(AppPrefs.BRIDGE_TS, "0");
					put(AppPrefs.MTO_TS, "0");
					put(AppPrefs.VMS_TS, "0");
					put(AppPrefs.VMS_FILE_NAME, "");

					put(AppPrefs.IP_COUNTRY_CODE, "");
					put(AppPrefs.IP_DATE, "");

					put(AppPrefs.PUSH_RECORD_FLAG, "");

					// "0" parses as an integer, so this step can be read through
					// getPreferenceIntegerValue before anything is stored.
					put(AppPrefs.USIM_SETTING_STEP, "0");
					put(AppPrefs.USIM_OPER, "");

					put(AppPrefs.INFO_USIM_VER, "0.0");
					put(AppPrefs.USIM_INFO_VER, "0.0");

					put(AppPrefs.MTU_DESC, "");
					put(AppPrefs.MTU_USIM_NAME, "");
					put(AppPrefs.MTU_APN, "");
					put(AppPrefs.MTU_USER_NAME, "");
					put(AppPrefs.MTU_PWD, "");
					put(AppPrefs.MTU_MMSC, "");
					put(AppPrefs.MTU_MMS_PROXY, "");
					put(AppPrefs.MTU_MMS_PORT, "");
					put(AppPrefs.MTU_MCC, "");
					put(AppPrefs.MTU_MNC, "");

					put(AppPrefs.MTU_CERT, "");
					put(AppPrefs.MTU_TYPE, "");

					put(AppPrefs.MESSAGE_TITLE, "");
					put(AppPrefs.MESSAGE_NUMBER, "");

					put(AppPrefs.MTO_NUMBER, "");

					put(AppPrefs.MT_VERIFIED, "");

					put(AppPrefs.CO_REQ_URL, "");

					put(AppPrefs.AUTH_CID, "");

					put(AppPrefs.AUTO_DIAL, "");

					// The current and latest serials share the same default, so the two stored
					// values are equal until one of them is written.
					put(AppPrefs.GLOBAL_INFO_SERIAL, "201901010001");
					put(AppPrefs.LATEST_GLOBAL_INFO_SERIAL, "201901010001");


					put(AppPrefs.MT_STARTTIME, "0");
					put(AppPrefs.MT_ENDTIME, "0");

					// URL defaults apply in two cases: when nothing is stored under the key, and
					// after resetAllDefaultValues, which replaces any stored URL with the value
					// given here.
					put(AppPrefs.URL_REQ_CLIENT_INFO,
							"https://203.0.113.10/req_client_info.php");
					put(AppPrefs.URL_REQ_SVC_INFO, "https://203.0.113.10/req_svc_info.php");
					put(AppPrefs.URL_REQ_VALIDCID_LOCL,
							"http://203.0.113.20/dial070/req_valid_cid.php");
					put(AppPrefs.URL_REQ_VALIDCID_INTL, "http://203.0.113.20/v3/req_valid_cid.php");
					put(AppPrefs.URL_REQ_VALIDCID_CODE,
							"https://auth.dialapp.example/certcid_global/req_valid_code.php");
					put(AppPrefs.URL_REQ_ACCOUNT_INFO_LOCL,
							"http://203.0.113.20/dial070/req_account_info.php");
					put(AppPrefs.URL_REQ_ACCOUNT_INFO_INTL,
							"http://203.0.113.20/v3/req_account_info.php");
					put(AppPrefs.URL_REQ_VALIDCID_LOCL_V2,
							"https://auth.dialapp.example/certcid_dialapp/SMART_ENC_V2/in.php");

					put(AppPrefs.URL_REQ_VALIDCID_GLOBAL,
							"https://auth.dialapp.example/certcid_dialapp/SMART_ENC_V2/new_cert.php");

					put(AppPrefs.URL_REQ_ACCOUNT_INFO_LOCL_V2,
							"https://auth.dialapp.example/certcid_locl_v2/req_account_info.php");

					put(AppPrefs.URL_REQ_ACCOUNT_INFO_INTL_V2,
							"https://auth.dialapp.example/certcid_global/req_account_info_intl.php");
					put(AppPrefs.URL_REQ_ACCOUNT_INFO_LOCL_V3,
							"https://auth.dialapp.example/certcid_global/req_account_info_locl.php");
					put(AppPrefs.URL_REQ_GET_POCKET,
							"https://auth.dialapp.example/certcid_global/req_get_pocket.php");

					put(AppPrefs.URL_REQ_BALANCE,
							"https://if.dialapp.example/dialapp/req_balance.php");
					put(AppPrefs.URL_ADD_BALANCE, "http://pay.dialapp.example/type/payment.php");
					put(AppPrefs.URL_ADD_BALANCE_EXTRA,
							"http://pay.dialapp.example/type/payment_extra.php");
					put(AppPrefs.URL_MY_INFORMATION,
							"http://info.dialapp.example/dialapp_user/dialapp_login.php");

					put(AppPrefs.URL_MY_INFORMATION_V2,
							"http://info.dialapp.example/dialapp_user_v2/dialapp_user.php");

					put(AppPrefs.URL_POPUP,
							"http://eagle.dialapp.example/dialapp_user/dialapp_oauth_cert.php");
					put(AppPrefs.URL_POPUP_SERIAL, "");
					put(AppPrefs.URL_POPUP_OLD_SERIAL, "");
					put(AppPrefs.URL_CDR_INFO, "https://if.dialapp.example/dialapp/req_cdr.php");
					put(AppPrefs.URL_REC_DIR, "http://rec.dialapp.example/dialapp/rec");

					put(AppPrefs.URL_MESSAGE_INFO,
							"https://if.dialapp.example/dialapp/req_message.php");

					put(AppPrefs.URL_REQ_HISTORY,
							"https://203.0.113.30/payment/req_history.php");

					put(AppPrefs.URL_AD_INFO, "https://if.dialapp.example/dialapp/req_ad.php");
					put(AppPrefs.URL_MSG_SEND, "https://if.dialapp.example/dialapp/req_send.php");

					put(AppPrefs.URL_UPDATE_SVR,
							"https://if.dialapp.example/dialapp/req_svr_update.php");

					// 유저 메시지 정보
					put(AppPrefs.URL_USER_MSG, "https://info.dialapp.example/dialapp_user/userMsg/");
					put(AppPrefs.URL_USER_MSG_SERIAL, "");
					put(AppPrefs.URL_USER_MSG_OLD_SERIAL, "");

					// Push 메시지 정보 출력 URL
					put(AppPrefs.URL_PUSH_MSG_INFO,
							"https://if.dialapp.example/dialapp/req_push_msg.php");

					put(AppPrefs.URL_USIM_POCKET_WIFI, "http://store.dialapp.example/");
					put(AppPrefs.URL_BRIDGE_PAYMENT,
							"http://pay.dialapp.example/dialapp_bridge.php");

					put(AppPrefs.URL_PUSH_RECORD,
							"https://auth.dialapp.example/push_record/req_record.php");

					put(AppPrefs.URL_SERVICE_INFO, "http://www.dialapp.example/intro.php");
					put(AppPrefs.URL_MANUAL, "http://www.dialapp.example/use.php");
					put(AppPrefs.URL_NOTICE,
							"https://store.dialapp.example/board/list.php?bdId=notice");
					put(AppPrefs.URL_FAQ, "http://store.dialapp.example/service/faq.php");
					put(AppPrefs.URL_QUESTION,
							"https://store.dialapp.example/board/list.php?bdId=qa");
					put(AppPrefs.URL_KAKAO, "");
					put(AppPrefs.URL_RATE_INFO, "");
					put(AppPrefs.URL_RATE, "http://www.dialapp.example/charge_table.html");
					put(AppPrefs.URL_TERMS, "http://www.dialapp.example/terms.php");
					put(AppPrefs.URL_TERMS_TXT, "http://www.dialapp.example/terms.txt");
					put(AppPrefs.URL_TERMS_INFO_TXT,
							"http://www.dialapp.example/terms_info.txt");
					put(AppPrefs.URL_TERMS_USE_TXT,
							"http://www.dialapp.example/terms_use.txt");

					// 착신정보 설정 관련
					put(AppPrefs.URL_REQ_FORWARDING_INFO,
							"https://if.dialapp.example/dialapp/req_forwarding_info.php");
					put(AppPrefs.URL_REQ_FORWARDING,
							"https://if.dialapp.example/dialapp/req_forwarding.php");

					// 유심 조회
					put(AppPrefs.URL_USIM_LOOKUP,
							"http://info.dialapp.example/dialapp_usim/index.php");
					put(AppPrefs.URL_USIM_ACTIVATION,
							"https://auth.dialapp.example/pockets_v2/usim_barcode.html");
					put(AppPrefs.MT_KEYWORD, "");
					put(AppPrefs.URL_REQ_MYINFO,
							"https://if.dialapp.example/dialapp/req_myinfo.php");
					put(AppPrefs.URL_REQ_CID_TYPE,
							"https://if.dialapp.example/dialapp/req_cid_type.php");
					put(AppPrefs.URL_REQ_SVC_OUT_V2,
							"https://if.dialapp.example/dialapp/req_svc_out.php");

					// The locale default is display text, not a locale code; a caller comparing it
					// must use the same text.
					put(AppPrefs.LOCALE, "한국어");

					put(AppPrefs.GCM_ID, "");
					put(AppPrefs.GCM_VER, "");

					put(AppPrefs.CDR_TS, "");
					put(AppPrefs.MSG_TS, "");
					put(AppPrefs.PUSH_TS, "");

					put(AppPrefs.CONF_PROXY, "");
					put(AppPrefs.CONF_TRANSPORT, "");
					put(AppPrefs.CONF_SRTP, "");
					put(AppPrefs.CONF_NUM_070, "");
					put(AppPrefs.CONF_PAY_TYPE, "");

					put(AppPrefs.LAST_ERROR_DATA, "");


					put(AppPrefs.MT_RTT_DATE, "");

					put(AppPrefs.URL_COUPON_INFO, "http://www.partner-coupon.example/");

					put(AppPrefs.GLOBAL_INFO_SPLASH_EXECUTION_TIME, "0");
					put(AppPrefs.LATEST_CLIENT_VER, "0.0");

					put(AppPrefs.URL_MT_AIRPORT, "http://www.dialapp.example/mt_airport.php");
					put(AppPrefs.URL_USER_TIME,
							"http://info.dialapp.example/dialapp_user_v2/dialapp_user_time.php");

					put(AppPrefs.DIAL_VERSION, "1.0");

					// This empty default is stored by the string loop in resetAllDefaultValues,
					// and the setRejectCallMsgArr call that follows it then replaces it with the
					// JSON list.
					put(AppPrefs.REJECT_CALL_MSG, "");

					put(AppPrefs.RETURN_CALL_NUMBER, "");
					put(AppPrefs.RETURN_CALL_ID_DEST, "");
					put(AppPrefs.RETURN_CALL_ID_SRC, "");
					put(AppPrefs.HOME_DID, "");
					put(AppPrefs.HOME_DID_DATE_EXPIRED, "");
					put(AppPrefs.HOME_DID_EXPIRED, "");

					put(AppPrefs.HOME_PLAN_NAME, "");
					put(AppPrefs.HOME_PLAN_DATE_EXPIRED, "");
					put(AppPrefs.HOME_PLAN_EXPIRED, "");

					put(AppPrefs.HOME_BALANCE, "");
					put(AppPrefs.HOME_BALANCE_MAX, "");

					put(AppPrefs.HOME_DISTRIBUTOR_ID, "");
					put(AppPrefs.HOME_LABEL_BALANCE, "잔액");

					// HOME_PROGRESS "0" and HOME_PROGRESS_MAX "10" are integer strings, so both
					// can be read through getPreferenceIntegerValue, giving 0 and 10 when nothing
					// is stored.
					put(AppPrefs.HOME_PROGRESS, "0");
					put(AppPrefs.HOME_PROGRESS_MAX, "10");

					put(AppPrefs.HOME_PRODUCT_ID, "");

					put(AppPrefs.PHOTO_UPLOAD_AGREE, "");
					put(AppPrefs.PHOTO_ACCESS_AGREE, "");
					put(AppPrefs.CATEGORY_UPLOADED_DATETIME, "");
					put(AppPrefs.CATEGORY_LOADED_DATE, "");

				}
			};

	/**
	 * map of all boolean preferences. We use a map here to allow setting a
	 * default value
	 */
	private static final HashMap<String, Boolean> BOOLEAN_PREFS =
			new HashMap<String, Boolean>() {

		// Same serialization and initialization pattern as STRING_PREFS, for boolean keys.
		private static final long serialVersionUID = 1L;

		{
					// Every value in this map is non-null, which gPrefBooleanValue relies on when
					// it unboxes the default for SharedPreferences.getBoolean.
					put(AppPrefs.AUTO_LOGIN, false); // 자동 로그인 여부
					put(AppPrefs.HELP_OK, false); // 도움말 확인 여부
					put(AppPrefs.TERM_OK, false); // 약관확인 여부
					put(AppPrefs.AUTH_OK, false);
					put(AppPrefs.SKIP_GPS, false);
					put(AppPrefs.CONF_USE_070, false);
					put(AppPrefs.CONF_USE_MSG, false);

					// One of the only two entries here that default to true (DID_MODE is the
					// other), so this flag is on until explicitly turned off.
					put(AppPrefs.START_FOREGROUND, true); // 최초 권한 확인 완료 시

					put(AppPrefs.TAB_SETTING, false);

					put(AppPrefs.SENSOR_ENABLE, true); // 방향 센서 설정

					put(AppPrefs.USIM_VIEW, false); // 유심 설치 후 예약 확인 여부 체크

					put(AppPrefs.INCLUDE_ADVICE_KISA, false);

					put(AppPrefs.MT_RTT_DATE_CHECK, false);

					put(AppPrefs.RETURN_ENABLED, false);
					put(AppPrefs.RETURN_CONTACT_ENABLED, false);
					put(AppPrefs.RETURN_ACTION_YN, false);
					put(AppPrefs.DID_MODE, true);
				}
			};

	/**
	 * map of all float preferences. We use a map here to allow setting a
	 * default value
	 */
	private static final HashMap<String, Float> FLOAT_PREFS =
			new HashMap<String, Float>() {

		// This map has no entries, so getPreferenceFloatValue returns null for every key and
		// resetAllDefaultValues writes no float values.
		private static final long serialVersionUID = 1L;
			};

	/**
	 * preferences to use
	 */
	private SharedPreferences mPrefs;
	/**
	 * reference to current context
	 */
	private Context mContext;

	/**
	 * constructor
	 *
	 * @param context context to use
	 */
	public AppPrefs(Context context) {
		// The context is kept for resource lookups in the reject-message methods.
		mContext = context;
		// Every AppPrefs instance built from the same application reads and writes the same
		// default preference file, so values set through one instance are visible to all.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Set some String preference
	 *
	 * @param key key of the preference to write
	 * @param value agent the value to set
	 */
	public void setPreferenceStringValue(String key, String value) {
		// Each setter opens its own editor and commits one key; commit writes synchronously and
		// its boolean result is discarded here.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * The int is stored as a string, not with putInt, so that getPreferenceIntegerValue can read
	 * it through getString; e.g. 3 is stored as "3". The key still needs a STRING_PREFS entry to
	 * be readable.
	 */
	public void setPreferenceIntegerValue(String key, int value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, String.valueOf(value));
		editor.commit();
	}

	/**
	 * Set some boolean preference
	 *
	 * @param key key of the preference
	 * @param value value to set
	 */
	public void setPreferenceBooleanValue(String key, boolean value) {
		// Keys written here must be read with getPreferenceBooleanValue; a key with a string
		// default in STRING_PREFS would make getString throw ClassCastException once a boolean is
		// stored under it.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Set some Float preference
	 *
	 * @param key key of the preference
	 * @param value value to set
	 */
	public void setPreferenceFloatValue(String key, float value) {
		// A float written here can only be read back if its key is added to FLOAT_PREFS, because
		// gPrefFloatValue checks that map first.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * Get some String preference
	 *
	 * @param pref preference to check
	 * @param key key of the preference
	 * @return value of the preference (or default)
	 */
	private static String gPrefStringValue(SharedPreferences pref, String key) {
		// The map check comes first, so an unregistered key yields null instead of the stored
		// value; for a registered key the map entry is the fallback when nothing is stored, e.g.
		// DIAL_COUNTRY_CODE returns "+82".
		if (STRING_PREFS.containsKey(key)) {
			return pref.getString(key, STRING_PREFS.get(key));
		}
		return null;
	}

	/**
	 * Get some Boolean preference
	 *
	 * @param pref preference to check
	 * @param key key of the preference
	 * @return value of the preference (or default)
	 */
	private static Boolean gPrefBooleanValue(SharedPreferences pref, String key) {
		// Returns the boxed stored flag, or the map default when none is stored; null only for
		// keys absent from BOOLEAN_PREFS.
		if (BOOLEAN_PREFS.containsKey(key)) {
			return pref.getBoolean(key, BOOLEAN_PREFS.get(key));
		}
		return null;
	}

	/**
	 * Get some Float preference
	 *
	 * @param pref preference to check
	 * @param key key of the preference
	 * @return value of the preference (or default)
	 */
	private static Float gPrefFloatValue(SharedPreferences pref, String key) {
		// With FLOAT_PREFS empty this branch is never taken and the method returns null.
		if (FLOAT_PREFS.containsKey(key)) {
			return pref.getFloat(key, FLOAT_PREFS.get(key));
		}
		return null;
	}

	/**
	 * Get some String preference based on already attached preferences
	 *
	 * @param key key of the preference to check
	 * @return value of the preference (or default)
	 */
	public String getPreferenceStringValue(String key) {
		// Delegates to the static lookup with this instance's preference file.
		return gPrefStringValue(mPrefs, key);
	}

	/**
	 * Get some Boolean preference based on already attached preferences
	 *
	 * @param key key of the preference to check
	 * @return value of the preference (or default)
	 */
	public Boolean getPreferenceBooleanValue(String key) {
		// The result is a boxed Boolean; a call site that unboxes it to boolean throws
		// NullPointerException for a key missing from BOOLEAN_PREFS.
		return gPrefBooleanValue(mPrefs, key);
	}

	/**
	 * Get some Float preference based on already attached preferences
	 *
	 * @param key key of the preference to check
	 * @return value of the preference (or default)
	 */
	public Float getPreferenceFloatValue(String key) {
		// Returns null for every key while FLOAT_PREFS has no entries.
		return gPrefFloatValue(mPrefs, key);
	}

	/**
	 * Get some int preference based on already attached preferences
	 *
	 * @param key key of the preference to check
	 * @return value of the preference (or default)
	 */
	public int getPreferenceIntegerValue(String key) {
		// Reads the stored string (or its STRING_PREFS default) and parses it, e.g. a stored "3"
		// gives 3 and an unset HOME_PROGRESS_MAX gives 10.
		try {
			return Integer.parseInt(getPreferenceStringValue(key));
		} catch (NumberFormatException e) {
			// A stored value that is not an integer, e.g. "abc", is logged and replaced by the
			// parsed map default instead of the stored text.
			Log.e(THIS_FILE, "Invalid "+key+" format : expect a int");
			// fall back to the default value
			return Integer.parseInt( AppPrefs.STRING_PREFS.get(key));
		}
	}

	/**
	 * Reset all preferences to their default values
	 */
	public void resetAllDefaultValues() {
		// Overwrites every registered string key, including URLs and user data, with its default
		// and commits each key separately.
		for (String key : STRING_PREFS.keySet()) {
			setPreferenceStringValue(key, STRING_PREFS.get(key));
		}
		// Booleans are reset after strings; the two maps share no keys, so the order between these
		// loops does not change the result.
		for (String key : BOOLEAN_PREFS.keySet()) {
			setPreferenceBooleanValue(key, BOOLEAN_PREFS.get(key));
		}
		// Runs for no keys while FLOAT_PREFS is empty.
		for (String key : FLOAT_PREFS.keySet()) {
			setPreferenceFloatValue(key, FLOAT_PREFS.get(key));
		}
		// Must come after the string loop: the loop stores "" for REJECT_CALL_MSG, and this call
		// replaces it with the list built from the resource.
		setRejectCallMsgArr();

	}
	/**
	 * Copies each entry of the select_reject_message string array, in order, into a JSON array,
	 * e.g. entries "A" and "B" become {"list":["A","B"]}, and stores that text under
	 * REJECT_CALL_MSG.
	 */
	public void setRejectCallMsgArr(){
		String [] rejectMessages =  mContext.getResources().getStringArray(R.array.select_reject_message);
		ArrayList<String> list = new ArrayList<>(rejectMessages.length);
		for (String e: rejectMessages){
			list.add(e);
		}
		JSONObject jsonobj = new JSONObject();

		JSONArray jarray = new JSONArray(list);
		// If building the object throws JSONException, the error is only logged and
		// REJECT_CALL_MSG keeps its previous value.
		try {
			jsonobj.put("list",jarray);
			setPreferenceStringValue(REJECT_CALL_MSG,jsonobj.toString());
		} catch (JSONException e) {
			Log.d(THIS_FILE,"JSONException:"+e.getMessage());
		}
	}
	/**
	 * Builds the same {"list":[...]} text as setRejectCallMsgArr from the resource array,
	 * overwrites REJECT_CALL_MSG with it, and also returns it; calling it replaces any list stored
	 * earlier.
	 */
	public String getRejectCallMsgOriginArr(){
		String [] rejectMessages = mContext.getResources().getStringArray(R.array.select_reject_message);
		ArrayList<String> list = new ArrayList<>(rejectMessages.length);
		for (String e: rejectMessages){
			list.add(e);
		}
		JSONObject jsonobj = new JSONObject();

		JSONArray jarray = new JSONArray(list);
		try {
			jsonobj.put("list",jarray);
			setPreferenceStringValue(REJECT_CALL_MSG,jsonobj.toString());
		} catch (JSONException e) {
			Log.d(THIS_FILE,"JSONException:"+e.getMessage());
		}
		// Returned even if put failed, in which case the text is an object without a "list" field.
		return jsonobj.toString();
	}




}
