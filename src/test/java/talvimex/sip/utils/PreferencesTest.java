package talvimex.sip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvimex.sip.utils.CallBackPreferencesWrapper.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.normetix.utils.PreferencesWrapper;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The settings store, its defaults and what it reads from the device. */
public class PreferencesTest extends AppTestBase {

	@Test
	public void defaultsChangesAndReset() {
		CallBackPreferencesWrapper p = prefs();
		assertEquals(DIAL_USER, p.getPreferenceStringValue(PREF_CHOOSE_DIAL_KEY));
		assertTrue(p.getPreferenceBooleanValue(IS_FRIST_RUN));
		assertFalse(p.getPreferenceBooleanValue(PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY));
		assertTrue(MyConfig.useFirstLoginActivity());
		p.setPhoneNumber("13800138000");
		p.setPreferenceStringValue(PREF_CHOOSE_DIAL_KEY, DIAL_NETWORK);
		p.setPreferenceBooleanValue(IS_FRIST_RUN, false);
		// Keys with no default, used to show what resetAllDefaultValues keeps.
		p.setPreferenceStringValue("not_a_setting", "kept");
		p.setPreferenceBooleanValue("not_a_flag", true);
		assertEquals("13800138000", p.getPhoneNumber());
		assertEquals(DIAL_NETWORK, p.getPreferenceStringValue(PREF_CHOOSE_DIAL_KEY));
		assertFalse(p.getPreferenceBooleanValue(IS_FRIST_RUN));
		// keys without a default are stored but read as "" and false
		assertEquals("", p.getPreferenceStringValue("not_a_setting"));
		assertFalse(p.getPreferenceBooleanValue("not_a_flag"));
		// Only keys with a default are reset. The others stay in the default SharedPreferences, as
		// the last check shows.
		p.resetAllDefaultValues();
		assertEquals("", p.getPhoneNumber());
		assertEquals(DIAL_USER, p.getPreferenceStringValue(PREF_CHOOSE_DIAL_KEY));
		assertTrue(p.getPreferenceBooleanValue(IS_FRIST_RUN));
		// The address also goes back to its default, not to the server's address set in setUpApp.
		assertEquals("203.0.113.10:8888", p.getPreferenceStringValue(ORIGINIP));
		assertEquals("kept", PreferenceManager.getDefaultSharedPreferences(app).getString("not_a_setting", null));
	}

	@Test
	public void numbersFallBackToTheirDefaults() {
		CallBackPreferencesWrapper p = prefs();
		p.setPreferenceStringValue(DIAL_PRESS_TONE_MODE, "x");
		assertEquals(0, p.getPreferenceIntegerValue(DIAL_PRESS_TONE_MODE));
		p.setPreferenceStringValue(PREF_DIALER_KEY, "");
		// Each key falls back to its own default rather than one common value: 0 for the tone
		// mode, 3 here.
		assertEquals(3, p.getPreferenceIntegerValue(PREF_DIALER_KEY));
		p.setPreferenceStringValue(GSM_INTEGRATION_TYPE, "2");
		assertEquals(1, p.getGsmIntegrationType());
	}

	@Test
	public void networkTypes() {
		CallBackPreferencesWrapper p = prefs();
		network(ConnectivityManager.TYPE_MOBILE, true);
		assertEquals(NETWORK_MOBILE, p.getNetWorkType());
		assertTrue(p.isValidConnectionForOutgoing());
		network(ConnectivityManager.TYPE_BLUETOOTH, true);
		assertEquals(NETWORK_OTHER, p.getNetWorkType());
		assertFalse(p.isValidConnectionForSipOutgoing());
		network(ConnectivityManager.TYPE_WIFI, true);
		assertEquals(NETWORK_WIFI, p.getNetWorkType());
		// Wi-Fi alone does not allow SIP calls until use_wifi_out is set.
		assertFalse(p.isValidConnectionForSipOutgoing());
		// Set through the base wrapper, since both wrappers read the same stored key.
		new PreferencesWrapper(app).setPreferenceBooleanValue("use_wifi_out", true);
		assertTrue(p.isValidConnectionForSipOutgoing());
		// A disconnected network counts as none, whatever its type.
		network(ConnectivityManager.TYPE_WIFI, false);
		assertEquals(NETWORK_NO, p.getNetWorkType());
		assertFalse(p.isValidConnectionForOutgoing());
		assertFalse(p.isValidConnectionForSipOutgoing());
	}

	@Test
	public void toneAndVibrateModes() {
		CallBackPreferencesWrapper p = prefs();
		// The device settings that mode 0 follows.
		Settings.System.putInt(app.getContentResolver(), "dtmf_tone", 0);
		Settings.System.putInt(app.getContentResolver(), "haptic_feedback_enabled", 1);
		// mode 0 follows the device setting, 1 forces, 2 prevents, others are off
		assertFalse(p.dialPressTone());
		assertTrue(p.dialPressVibrate());
		p.setPreferenceStringValue(DIAL_PRESS_TONE_MODE, "1");
		p.setPreferenceStringValue(DIAL_PRESS_VIBRATE_MODE, "2");
		assertTrue(p.dialPressTone());
		assertFalse(p.dialPressVibrate());
		p.setPreferenceStringValue(DIAL_PRESS_TONE_MODE, "7");
		assertFalse(p.dialPressTone());
	}

	@Test
	public void logsFolderIsCreatedAndCleanedOfFilesOnly() throws Exception {
		File logs = getLogsFolder(app);
		// The call leaves the folder in place, so a file can be made in it at once.
		assertEquals("NormeTix/logs", logs.getParentFile().getName() + "/" + logs.getName());
		File log = new File(logs, "a.log");
		assertTrue(log.createNewFile());
		File sub = new File(logs, "old");
		assertTrue(sub.mkdir());
		cleanLogsFiles(app);
		assertFalse(log.exists());
		assertTrue(sub.isDirectory());
	}

	private void network(int type, boolean up) {
		// Arguments: detailed state, type, subtype 0, available, state; both states follow up.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}
}
