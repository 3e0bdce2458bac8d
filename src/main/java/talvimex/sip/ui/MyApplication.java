package talvimex.sip.ui;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * The application: gives the app-wide context, the signing certificate, the version and the SIM's
 * own number.
 */
public class MyApplication extends Application {

	/**
	 * Set in attachBaseContext and never cleared.
	 */
	private static MyApplication instance;

	/**
	 * Set on attach, so content providers, which start before onCreate, can read the preferences.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * The first signing certificate as hex text, "" when the package has none.
	 */
	@SuppressWarnings("deprecation")
	public String getCertInfo() {
		try {
			Signature[] signs = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			if (signs != null && signs.length > 0) {
				// Only the first certificate is used. toCharsString gives it as hex text.
				return signs[0].toCharsString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getVersionName() {
		PackageInfo pinfo = CallBackPreferencesWrapper.getCurrentPackageInfos(this);
		// "" when the package info or its version name is missing.
		return pinfo == null || pinfo.versionName == null ? "" : pinfo.versionName;
	}

	/**
	 * 登录界面显示的版本信息
	 */
	public String getVersionInfo() {
		// The version name is put into the ui_version_info text.
		return getString(R.string.ui_version_info, getVersionName());
	}

	/**
	 * 本机号码，取不到或没有权限时为空
	 */
	public String getPhoneNumber() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// tm is null when the device has no telephony service.
			String number = tm == null ? null : tm.getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout(callback);
	}
}
