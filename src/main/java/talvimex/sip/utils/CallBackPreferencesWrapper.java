/*
 * Stores the app's dialing, account and feature settings in the default shared preferences, where
 * every read goes through one of two default tables, one for strings and one for booleans. A key
 * absent from its table reads back as an empty string or false, whatever was stored under it.
 * Integer settings are kept as strings and parsed on read, with the table default used when
 * parsing fails. The same lazily created instance also reports the active network kind for
 * callback and SIP dialing, maps dial-feedback modes to system settings, and locates or empties a
 * logs folder on external storage or in the cache directory.
 */
package talvimex.sip.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.normetix.utils.PreferencesWrapper;

import java.io.File;
import java.util.HashMap;

import talvimex.sip.ui.MyApplication;

public class CallBackPreferencesWrapper {

	public static final String ACTION_GET_PHONE_HANDLERS = "talvimex.callback.phone.action.HANDLE_CALL";

	// MD5校验 Key
	public static final String PREF_CALL_MD5_KEY = "pref_call_md5_key";

	public static final String PREF_AREA_CODE_KEY = "pref_area_code_key";

	// 区号
	public static final String PREF_PREFIX_KEY = "pref_prefix_key";

	// 登陆账号 Key
	public static final String PREF_USERNAME_KEY = "pref_username_key";
	// 登陆密码 Key
	public static final String PREF_PASSWD_KEY = "pref_passwd_key";

	// 登陆的点卡号码 Key
	public static final String PREF_CARD_NUMBER_KEY = "pref_card_number_key";

	// 拨打呼叫通话时选择回拨，还是双拨
	public static final String PREF_CHOOSE_DIAL_KEY = "pref_choose_dial_key";

	// 双拨拨打电话时，代表选择系统拨号方式 或 客户端拨号方式
	public static final String PREF_CHOOSE_DIAL_SYSTEM_KEY = "pref_choose_dial_system_key";

	// 当选择网络拨号时，选择 由 回拨来应答，还是选择由 用户来应答
	public static final String PREF_CALLBACK_ANSWER_KEY = "pref_choose_dialcallback_answer_key";

	/**
	 * Values stored under PREF_CHOOSE_DIAL_KEY and PREF_CHOOSE_DIAL_SYSTEM_KEY; their defaults in
	 * STRING_PREFS are DIAL_USER and DIAL_USER_SYSTEM.
	 */
	public static final String DIAL_FORWARD = "0";
	public static final String DIAL_CALLBACK = "1";
	public static final String DIAL_USER = "2";
	public static final String DIAL_NETWORK = "3";
	public static final String DIAL_USER_SYSTEM = "4";

	public static final String CALL_SYSTEM = "1";
	public static final String CALL_CALLBACK = "2";
	public static final String CALL_USER = "3";

	// Callback tunnel host
	public static final String PREF_TUNNEL_HOST_KEY = "pref_tunnel_host_key";

	// 播放提示音 Key
	public static final String PREF_PLAY_TIPS_KEY = "pref_play_tips_key";

	// 追加 pref_autostart_key
	public static final String PREF_AUTOSTART_KEY = "pref_autostart_key";

	// 追加 dialer_key
	public static final String PREF_DIALER_KEY = "PREF_DIALER_KEY";

	// incoming number
	public static final String PREF_INCOMING_NUMBER = "pref_incoming_key";

	// call for user myself number
	public static final String PREF_PHONE_NUMBER_KEY = "pref_phone_number_key";

	public static final String IS_ENABLE = "pre_is_enable";

	// autoanswer 0:android自动应答 1:应答
	public static final String PREF_AUTO_ANSWER_TYPE_KEY = "PREF_AUTO_ANSWER_TYPE_KEY";

	/**
	 * Values for PREF_AUTO_ANSWER_TYPE_KEY, which defaults to AUTO_ANSWER_TYPE1.
	 */
	public final static String AUTO_ANSWER_TYPE1 = "1";
	public final static String AUTO_ANSWER_TYPE2 = "2";
	/**
	 * Values for PREF_CALLBACK_ANSWER_KEY, which defaults to ANSWER_AUTO.
	 */
	public final static String ANSWER_AUTO = "0";

	public final static String ANSWER_USER = "1";

	public static final String PREF_TC_KEY = "pref_tc_key";
	public static final String TC_PREFIX_HIDE = "9";
	public static final String TC_PREFIX_SHOW = "";

	public final static String MOREFUNC = "morefunc";

	// 注册状态 Key
	public static final String PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY = "first_launch_suceeded_once_key";

	public static final String IS_FRIST_RUN = "pre_is_frist_run"; // 第一次开机

	public static final String PREF_INTERCEPT_SET_KEY = "intercept_set_key";

	public static final String PAY_ORDER = "pre_pay_order"; // 新的支付指令

	public static final String PAY_ORDER_CMCC = "pre_pay_order_cmcc"; // 新的支付指令

	public static final String PAY_ORDER_UNICOM = "pre_pay_order_unicom"; // 新的支付指令

	public static final String PAY_ORDER_TELCOM = "pre_pay_order_telcom"; // 新的支付指令

	public static final String PREF_FIRST_INTERCEPT_KEY = "first_intercept_key";

	// 是否能通过sip拨打电话
	public static final String PREF_USE_SIP_KEY = "PREF_USE_SIP_KEY";

	public static final String PREF_PICURL_KEY = "PREF_PICURL_KEY";
	public static final String PREF_LOGIN_PICURL_KEY = "PREF_LOGIN_PICURL_KEY";
	public static final String PREF_MP3URL_KEY = "PREF_MP3URL_KEY";
	public static final String PREF_SMSCONTENT_KEY = "PREF_SMSCONTENT_KEY";
	public static final String PREF_DIALER_PICURL_KEY = "PREF_DIALER_PICURL_KEY";
	public static final String PREF_CALL_FAST_KEY = "PREF_CALL_FAST_KEY";
	public static final String PREF_INIT_DATA_KEY = "PREF_INIT_DATA_KEY";

	public static final String SHAKE = "shake";
	public static final String SPARE_IP_INDEX = "tempvariable";

	public static final String ORIGINIP = "originip";
	public static final String NEWIP = "newipone";

	public static final String ISSERVEROK = "isserverok";

	public static final String ADRESULT = "adresult";

	public static final String PREF_SHOW_CALLBACK_CONTACT_KEY = "PREF_SHOW_CALLBACK_CONTACT_KEY";

	private static final String THIS_FILE = "CallBackPreferencesWrapper";

	// Log Level
	public static final String LOG_LEVEL = "log_level";

	private static final String LOGS_FOLDER = "logs";

	public static final String DIAL_PRESS_TONE_MODE = "dial_press_tone_mode";
	public static final String DIAL_PRESS_VIBRATE_MODE = "dial_press_vibrate_mode";

	public static final String GSM_INTEGRATION_TYPE = "gsm_integration_type";

	public static final String INTEGRATE_WITH_CALLLOGS = "integrate_with_native_calllogs";

	public static final String ICON_IN_STATUS_BAR = "icon_in_status_bar";

	/**
	 * Created on the first getInstance call and reused after that, so all callers share the same
	 * prefs and connectivity handles.
	 */
	protected static CallBackPreferencesWrapper instance = null;
	/**
	 * Set only by startEditing and committed only by endEditing; the setter methods below use
	 * their own editors instead.
	 */
	private SharedPreferences.Editor sharedEditor;
	private SharedPreferences prefs;

	private ConnectivityManager connectivityManager;

	private ContentResolver resolver;

	private Context context;

	/**
	 * Takes its context from MyApplication, so that context must already be available before the
	 * first getInstance call.
	 */
	protected CallBackPreferencesWrapper() {

		context = MyApplication.getContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		resolver = context.getContentResolver();
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	public static CallBackPreferencesWrapper getInstance() {
		if (instance == null) {
			instance = new CallBackPreferencesWrapper();
		}
		return instance;
	}

	public String getPhoneNumber() {
		return getPreferenceStringValue(PREF_PHONE_NUMBER_KEY);
	}

	public void setPhoneNumber(String phoneNumber) {
		setPreferenceStringValue(PREF_PHONE_NUMBER_KEY, phoneNumber);
	}

	/**
	 * 密码
	 */
	public String getPassword() {
		return getPreferenceStringValue(PREF_PASSWD_KEY);
	}

	public void setPassword(String password) {
		setPreferenceStringValue(PREF_PASSWD_KEY, password);
	}

	/**
	 * 用户名
	 */
	public String getUsername() {
		return getPreferenceStringValue(PREF_USERNAME_KEY);
	}

	public void setUsername(String username) {
		setPreferenceStringValue(PREF_USERNAME_KEY, username);
	}

	/**
	 * Opens a batch editor that holds its changes until endEditing commits them. Values written
	 * through setPreferenceStringValue or setPreferenceBooleanValue are committed at once and are
	 * not part of this batch.
	 */
	public void startEditing() {
		sharedEditor = prefs.edit();
	}

	/**
	 * Commits the pending batch and clears it. Without an earlier startEditing call it does
	 * nothing, and calling it twice commits only once.
	 */
	public void endEditing() {
		if (sharedEditor != null) {
			sharedEditor.commit();
			sharedEditor = null;
		}
	}

	/**
	 * Check if we have any active connection.
	 * 
	 * @return True if we have a connected network.
	 */
	public boolean isValidConnectionForOutgoing() {
		// With no active network the result is false, and it is also false when the active network
		// is not connected.
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}
		int type = ni.getType();

		if (ni.isConnected()) {
			// Any connected network returns true: Wi-Fi and Ethernet return here, and every other
			// connected type reaches the final return true.
			if (type == ConnectivityManager.TYPE_WIFI
					|| type == ConnectivityManager.TYPE_ETHERNET) {
				Log.d(THIS_FILE, "We are valid for WIFI");
				return true;
			}

			if (ni.isConnected() && (type == ConnectivityManager.TYPE_MOBILE || 
					(type <= ConnectivityManager.TYPE_MOBILE_HIPRI && type >= ConnectivityManager.TYPE_MOBILE_SUPL) )) {
				int subType = ni.getSubtype();
				// Any valid mobile connection
				if (subType >= TelephonyManager.NETWORK_TYPE_UMTS
						|| subType == TelephonyManager.NETWORK_TYPE_EDGE
						|| subType == TelephonyManager.NETWORK_TYPE_GPRS
						|| subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					return true;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Check if we have WiFi or Mobile connection.
	 * 
	 * @return True if we have valid connection.
	 */
	public boolean isValidConnectionForSipOutgoing() {
		// Unlike the method above, the answer depends on the user's SIP transport switches, which
		// are read from the SIP PreferencesWrapper and not from this class's tables.
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}
		int type = ni.getType();

		if (ni.isConnected()) {
			PreferencesWrapper sipprefs = new PreferencesWrapper(context);

			if (type == ConnectivityManager.TYPE_WIFI
					|| type == ConnectivityManager.TYPE_ETHERNET) {
				// Wi-Fi and Ethernet both use the "use_wifi_out" switch.
				return sipprefs.getPreferenceBooleanValue("use_wifi_out");
			}

			// The range SUPL through HIPRI (constants 3 to 5) adds the auxiliary mobile types to
			// plain TYPE_MOBILE, so they use the same switches.
			if (ni.isConnected() && (type == ConnectivityManager.TYPE_MOBILE || 
					(type <= ConnectivityManager.TYPE_MOBILE_HIPRI && type >= ConnectivityManager.TYPE_MOBILE_SUPL) )) {
				int subType = ni.getSubtype();
				if (subType == TelephonyManager.NETWORK_TYPE_EDGE) {
					return sipprefs.getPreferenceBooleanValue("use_edge_out");
				} else if (subType == TelephonyManager.NETWORK_TYPE_GPRS) {
					return sipprefs.getPreferenceBooleanValue("use_gprs_out");
				} else {
					// Any mobile subtype other than EDGE and GPRS, such as UMTS, falls to the
					// "use_other_out" switch.
					return sipprefs.getPreferenceBooleanValue("use_other_out");
				}

			}
		}
		// Also reached by a connected network that is neither Wi-Fi, Ethernet nor a mobile type.
		return false;
	}

	public final static int NETWORK_NO = 0;
	public final static int NETWORK_MOBILE = 1;
	public final static int NETWORK_WIFI = 2;
	public final static int NETWORK_OTHER = 3;

	/**
	 * 
	 * @return 1:mobile 2:wifi 3:other ; return 0 no connect
	 */
	public int getNetWorkType() {
		// The result is one of the NETWORK_* codes: 0 when there is no active network or it is not
		// connected, 2 for Wi-Fi or Ethernet, and 3 for every other connected type.
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni == null) {
			return NETWORK_NO;
		}
		int type = ni.getType();
		if (ni.isConnected()) {
			if (type == ConnectivityManager.TYPE_WIFI
					|| type == ConnectivityManager.TYPE_ETHERNET) {
				Log.d(THIS_FILE, "We are valid for WIFI");
				return NETWORK_WIFI;
			}else if (type == ConnectivityManager.TYPE_MOBILE ) {
				int subType = ni.getSubtype();
				if (subType >= TelephonyManager.NETWORK_TYPE_UMTS
						|| subType == TelephonyManager.NETWORK_TYPE_EDGE
						|| subType == TelephonyManager.NETWORK_TYPE_GPRS
						|| subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					return NETWORK_MOBILE;
				}
			}
			else if (type <= ConnectivityManager.TYPE_MOBILE_HIPRI && type >= ConnectivityManager.TYPE_MOBILE_SUPL) {
				int subType = ni.getSubtype();
				if (subType >= TelephonyManager.NETWORK_TYPE_UMTS
						|| subType == TelephonyManager.NETWORK_TYPE_EDGE
						|| subType == TelephonyManager.NETWORK_TYPE_GPRS
						|| subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					return NETWORK_OTHER;
				}
			}
			return NETWORK_OTHER;
		}
		return NETWORK_NO;
	}

	/**
	 * Describes the app's own package with no extra flags. It returns null when the package
	 * manager cannot find it, so callers must check for null.
	 */
	public static final PackageInfo getCurrentPackageInfos(Context ctx) {
		PackageInfo pinfo = null;
		try {
			pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(THIS_FILE, "Impossible to find version of current package !!");
		}
		return pinfo;
	}

	/**
	 * Holds the default for each string key. A key must be listed here for
	 * getPreferenceStringValue to return its stored value, and resetAllDefaultValues writes each
	 * entry back.
	 */
	private static final HashMap<String, String> STRING_PREFS = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(PREF_USERNAME_KEY, "");
			put(PREF_PASSWD_KEY, "");
			put(PREF_CARD_NUMBER_KEY, "");

			put(PREF_CHOOSE_DIAL_KEY, DIAL_USER);
			put(PREF_CHOOSE_DIAL_SYSTEM_KEY, DIAL_USER_SYSTEM);

			put(PREF_CALLBACK_ANSWER_KEY, ANSWER_AUTO);
			put(PREF_PREFIX_KEY, "");

			put(PREF_TUNNEL_HOST_KEY, "");

			// These two modes are parsed as GENERIC_TYPE_* codes; "0" means GENERIC_TYPE_AUTO,
			// which follows the system setting.
			put(DIAL_PRESS_TONE_MODE, "0");
			put(DIAL_PRESS_VIBRATE_MODE, "0");

			put(PAY_ORDER, "");

			put(PAY_ORDER_CMCC, "");
			put(PAY_ORDER_UNICOM, "");
			put(PAY_ORDER_TELCOM, "");
			
			put(PREF_PHONE_NUMBER_KEY, "");

			put(PREF_AUTO_ANSWER_TYPE_KEY, AUTO_ANSWER_TYPE1); // autoanswer

			put(PREF_INCOMING_NUMBER, "");

			put(PREF_CALL_MD5_KEY, ""); // call md5

			put(PREF_AREA_CODE_KEY, ""); // 免费区号
			put(PREF_LOGIN_PICURL_KEY, "");
			put(PREF_PICURL_KEY, "");
			put(PREF_MP3URL_KEY, "");
			put(PREF_SMSCONTENT_KEY, "");
			put(PREF_DIALER_PICURL_KEY, "");
			put(PREF_DIALER_KEY, "3");

			put(SHAKE, "");
			// Kept as a numeric string so it can be read with getPreferenceIntegerValue.
			put(SPARE_IP_INDEX, "0");
			put(MOREFUNC, "");
			put(ORIGINIP, "203.0.113.10:8888");
			put(NEWIP, "");
			put(ADRESULT, "");
		}
	};

	/**
	 * Boolean counterpart of STRING_PREFS: a key missing here always reads false.
	 */
	private static final HashMap<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>() {
		private static final long serialVersionUID = 1L;
		{
			put(IS_ENABLE, true);
			put(IS_FRIST_RUN, true);
			put(INTEGRATE_WITH_CALLLOGS, true);

			put(PREF_AUTOSTART_KEY, true);

			put(PREF_PLAY_TIPS_KEY, true);

			put(PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY, false);
			put(PREF_FIRST_INTERCEPT_KEY, true);
			put(PREF_INTERCEPT_SET_KEY, false);
			put(PREF_TC_KEY, true);

			put(PREF_USE_SIP_KEY, false); // 是否能通过SIP拨打电话
			put(PREF_CALL_FAST_KEY, false); // 是否闪断
			put(PREF_INIT_DATA_KEY, false);
			put(ISSERVEROK, true);
		}
	};

	/**
	 * Returns "" for a key absent from STRING_PREFS, even when a value was stored under it. For
	 * example, GSM_INTEGRATION_TYPE is not listed, so it always reads back as "".
	 */
	private static String gPrefStringValue(SharedPreferences aPrefs, String key) {

		String value = "";
		if (STRING_PREFS.containsKey(key)) {
			value = aPrefs.getString(key, STRING_PREFS.get(key));
		}
		return value;
	}

	/**
	 * Writes any key, listed or not, and commits right away instead of joining the startEditing
	 * batch.
	 */
	public void setPreferenceStringValue(String key, String value) {
		SharedPreferences.Editor edt = prefs.edit();
		edt.putString(key, value);
		edt.commit();
	}

	public String getPreferenceStringValue(String key) {
		return gPrefStringValue(prefs, key);
	}

	private static Boolean gPrefBooleanValue(SharedPreferences aPrefs,
			String key) {

		Boolean value = false;
		if (BOOLEAN_PREFS.containsKey(key)) {
			// The table default is turned into a primitive boolean for getBoolean; a stored value
			// takes priority over it.
			value = aPrefs
					.getBoolean(key, BOOLEAN_PREFS.get(key) == true);
		}
		return value;
	}

	/**
	 * Commits at once. A key absent from BOOLEAN_PREFS can be written but still reads back as
	 * false.
	 */
	public void setPreferenceBooleanValue(String key, Boolean value) {
		SharedPreferences.Editor edt = prefs.edit();
		edt.putBoolean(key, value);
		edt.commit();
	}

	public Boolean getPreferenceBooleanValue(String key) {
		return gPrefBooleanValue(prefs, key);
	}

	/**
	 * Parses the stored string. If parsing fails it logs the error and parses the table default
	 * instead; for example, a stored "x" under DIAL_PRESS_TONE_MODE falls back to "0", which gives
	 * 0.
	 */
	public int getPreferenceIntegerValue(String key) {
		int out;
		try {
			out = Integer.parseInt(getPreferenceStringValue(key));
		} catch (NumberFormatException e) {
			Log.e(THIS_FILE, "Invalid " + key + " format : expect a int");
			out = Integer.parseInt(STRING_PREFS.get(key));
		}
		return out;
	}

	/**
	 * Overwrites every key in both tables with its default, committing once per key. Keys missing
	 * from the tables are left as they are.
	 */
	public void resetAllDefaultValues() {
		// Strings
		for (String key : STRING_PREFS.keySet()) {
			setPreferenceStringValue(key, STRING_PREFS.get(key));
		}

		// Booleans
		for (String key : BOOLEAN_PREFS.keySet()) {
			setPreferenceBooleanValue(key, BOOLEAN_PREFS.get(key));
		}

	}

	// Dialer preferences
	public boolean dialPressTone() {
		// With the default mode 0 this follows the system "dtmf_tone" setting, which counts as on
		// when it is missing. Mode 1 forces feedback on, mode 2 turns it off, and any other number
		// also gives false.
		int mode = getPreferenceIntegerValue(DIAL_PRESS_TONE_MODE);
		switch (mode) {
		case GENERIC_TYPE_AUTO:
			return Settings.System.getInt(resolver, "dtmf_tone", 1) == 1;
		case GENERIC_TYPE_FORCE:
			return true;
		case GENERIC_TYPE_PREVENT:
			return false;
		}
		return false;
	}

	public boolean dialPressVibrate() {
		// Same mode mapping as dialPressTone, but for the system "haptic_feedback_enabled"
		// setting.
		int mode = getPreferenceIntegerValue(DIAL_PRESS_VIBRATE_MODE);
		switch (mode) {
		case GENERIC_TYPE_AUTO:
			return Settings.System.getInt(resolver, "haptic_feedback_enabled",
					1) == 1;
		case GENERIC_TYPE_FORCE:
			return true;
		case GENERIC_TYPE_PREVENT:
			return false;
		}
		return false;
	}

	public boolean startIsDigit() {
		// Reads the preferences directly rather than through the default tables; a missing key
		// means the digit dialer is used.
		return !prefs.getBoolean("start_with_text_dialer", false);
	}

	public static final int GENERIC_TYPE_AUTO = 0;
	public static final int GENERIC_TYPE_FORCE = 1;
	public static final int GENERIC_TYPE_PREVENT = 2;

	/**
	 * GSM_INTEGRATION_TYPE has no entry in STRING_PREFS, so the read returns "", parsing fails,
	 * and the result is 1 after an error log.
	 */
	public int getGsmIntegrationType() {
		String gsmType = getPreferenceStringValue(GSM_INTEGRATION_TYPE);
		int prefsValue;
		try {
			prefsValue = Integer.parseInt(gsmType);
		} catch (NumberFormatException e) {
			prefsValue = 1;
			Log.e(THIS_FILE, "Gsm type " + gsmType + " not well formated");
		}
		return prefsValue;
	}

	/**
	 * Uses external storage unless it is not writable or preferCache is set, then falls back to
	 * the app cache dir. Returns null when neither root is writable. Otherwise the result is the
	 * "NormeTix" folder under that root, created if absent.
	 */
	private static File getStorageFolder(Context ctxt, boolean preferCache) {
		// If external storage cannot be written, or the cache is preferred, the app cache
		// directory is used. If that cannot be written either, the result is null.
		File root = Environment.getExternalStorageDirectory();
		if (!root.canWrite() || preferCache) {
			root = ctxt.getCacheDir();
		}
		File folder = null;
		if (root.canWrite()) {
			folder = new File(root.getAbsolutePath() + File.separator
					+ "NormeTix");
			if (!folder.exists()) {
				// The result of mkdirs is not checked, so the returned folder may still not exist.
				folder.mkdirs();
				Log.d(THIS_FILE,
						"Create directory " + folder.getAbsolutePath());
			}
		}
		return folder;
	}

	/**
	 * Builds the named folder under the storage root and calls mkdirs on each call; an existing
	 * folder is left as is. It is null only when getStorageFolder returns null.
	 */
	private static File getSubFolder(Context ctxt, String sub,
			boolean preferCache) {
		File root = getStorageFolder(ctxt, preferCache);
		File folder = null;
		if (root != null) {
			folder = new File(root.getAbsoluteFile() + File.separator + sub);
			folder.mkdirs();
		}
		return folder;

	}

	/**
	 * Get the logs folder on sdcard If root is writable, will create if
	 * necessary logs directory
	 * 
	 * @param ctxt
	 *            the context used to find the cache folder
	 * @return the logs folder or null if we are not able to write on sdcard
	 */
	public static File getLogsFolder(Context ctxt) {
		// Always prefers external storage here and falls back to the cache directory only when
		// external storage cannot be written.
		return getSubFolder(ctxt, LOGS_FOLDER, false);
	}

	/**
	 * Deletes only the plain files directly inside the logs folder. Subfolders and their contents
	 * stay, and nothing happens when there is no writable root.
	 */
	public static void cleanLogsFiles(Context ctxt) {
		File logsFolder = getLogsFolder(ctxt);
		if (logsFolder != null) {
			for (File toDel : logsFolder.listFiles()) {
				if (toDel.isFile()) {
					toDel.delete();
				}
			}
		}
	}

}
