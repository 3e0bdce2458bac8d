/*
 * Tests how a dialed number is routed: the dialer's chooser dialog, the dial-mode rules, SIP calls
 * through the bound service, and the chooser screen handed an intercepted number. Helpers set the
 * active network, store a SIP account row and read the chooser's row names. Other helpers report
 * the next started activity or the last SipService log line, which is how a SIP call shows up
 * here. Preferences, toasts, logs and started intents are shared state, read after each click.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvimex.sip.utils.CallBackPreferencesWrapper.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.utils.PreferencesWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import talvimex.baidianlianmen.R;
import talvimex.sip.api.SipProfile;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.ConstValues;

public class CallChoiceTest extends AppTestBase {

	/**
	 * Null clears the active network, so the app sees no connection; any other type is reported as
	 * connected and available.
	 */
	private void network(Integer type) {
		NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	/** Wi-Fi, with SIP on and allowed over Wi-Fi. */
	private void sipOverWifi() {
		network(ConnectivityManager.TYPE_WIFI);
		prefs().setPreferenceBooleanValue(PREF_USE_SIP_KEY, true);
		// use_wifi_out is set through the SIP engine's own preferences wrapper, not the callback
		// preferences that prefs() returns.
		new PreferencesWrapper(app).setPreferenceBooleanValue("use_wifi_out", true);
	}

	/**
	 * Collects each row's item_name value in adapter order; clickRow relies on that order to turn
	 * a row name into a position.
	 */
	private static List<Object> rows(View root) {
		ListView list = root.findViewById(R.id.customItemList);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(DialerTest.item(list, i, "item_name"));
		}
		return names;
	}

	/**
	 * name is a string resource id; if no row carries that text, indexOf gives -1.
	 */
	private static void clickRow(View root, int name) {
		shadowOf((ListView) root.findViewById(R.id.customItemList))
				.performItemClick(rows(root).indexOf(root.getContext().getString(name)));
	}

	private static View root(Dialog dialog) {
		return dialog.getWindow().getDecorView();
	}

	/** The account ActivityLogin saves for SIP. */
	private Uri storeAccount(Long id) {
		// A default profile's content values with only the id set. With a null id the provider
		// picks one, and the tests below expect 1 for the first account.
		ContentValues values = new SipProfile().getDbContentValues();
		values.put(SipProfile.FIELD_ID, id);
		return app.getContentResolver().insert(SipProfile.ACCOUNT_URI, values);
	}

	private static String lastSipLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SipService");
		// Null when SipService has logged nothing, so a dial that made no SIP call returns null
		// once the log has been cleared.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	private String nextStarted() {
		Intent next = nextActivity();
		// A started screen is named by its component; an intent without one, such as a tel: call,
		// is named by its data.
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
	}

	/** The default dial mode offers the chooser; its rows, the caller-id toggle, the system call. */
	@Test
	public void chooserOffersCallbackAndSipAndSystemCallDials() {
		sipOverWifi();
		ActivityDialer dialer = DialerTest.openDialer(new Intent());
		DialerTest.type(dialer, "13912345678");
		dialer.findViewById(R.id.layout_wap_call).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(chooser instanceof DialogCallChooser && chooser.isShowing());
		// With SIP on over Wi-Fi the chooser lists two rows, callback first and SIP second.
		assertEquals(List.of(app.getString(R.id.right_div), app.getString(R.id.ll_loading_box)), rows(root(chooser)));
		// Nobody signed in: the callback row offers to sign in again.
		clickRow(root(chooser), R.id.right_div);
		assertEquals(app.getString(R.id.bnav_rg_ui_container),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_message)).getText().toString());
		signIn("13600137001", "pw7001");
		dialer.findViewById(R.id.layout_wap_call).performClick();
		chooser = ShadowDialog.getLatestDialog();
		// Caller id shown (the default) is switched off by its row.
		chooser.findViewById(R.id.layout_settings_tc).performClick();
		assertFalse(prefs().getPreferenceBooleanValue(PREF_TC_KEY));
		clickRow(root(chooser), R.id.right_div);
		Intent waiting = nextActivity();
		assertEquals(ActivityWaiting.class.getName(), waiting.getComponent().getClassName());
		assertEquals("13912345678", waiting.getStringExtra(ConstValues.DATA_CONTACT_NUMBER));
		// Choosing a row closes the chooser and clears its static instance, so no closed dialog
		// can be found through getInstance later.
		assertFalse(chooser.isShowing());
		assertNull(DialogCallChooser.getInstance());

		// The system call: first_intercept_key follows intercept_set_key, then ACTION_CALL.
		prefs().setPreferenceBooleanValue(PREF_INTERCEPT_SET_KEY, true);
		prefs().setPreferenceBooleanValue(PREF_FIRST_INTERCEPT_KEY, false);
		// With intercept_set_key true, SystemCall sets first_intercept_key to true before dialing.
		// The chooser screen's system row below leaves it false when intercept_set_key is off.
		DialogCallChooser.SystemCall(dialer, "13912345678");
		assertTrue(prefs().getPreferenceBooleanValue(PREF_FIRST_INTERCEPT_KEY));
		Intent call = nextActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13912345678", call.getDataString());
	}

	/**
	 * Sets the mode, types the number and presses call. It returns "waiting" for a started screen,
	 * the data of an intent without a component, or the last SipService log line when nothing
	 * started.
	 */
	private String dial(ActivityDialer dialer, String mode, String number) {
		prefs().setPreferenceStringValue(PREF_CHOOSE_DIAL_KEY, mode);
		dialer.getAddress().setText(number);
		dialer.findViewById(R.id.layout_wap_call).performClick();
		Intent next = nextActivity();
		return next == null ? lastSipLog() : next.getComponent() != null ? "waiting" : next.getDataString();
	}

	/** Rules of chooseDialer / chooseSystemDialer by the dial-mode settings. */
	@Test
	public void dialModesRouteTheCall() {
		// Stores account 1 before the dialer opens; every SIP dial below names it.
		storeAccount(null);
		ActivityDialer dialer = DialerTest.openDialer(new Intent());
		// SIP dials need the home screen's service binding, which arrives asynchronously.
		waitFor(() -> TabHomeActivity.getInstance().service != null);
		String sip = "makeCall 13912345678 account 1";
		assertEquals("waiting", dial(dialer, DIAL_CALLBACK, "13912345678"));
		assertEquals(sip, dial(dialer, DIAL_FORWARD, "13912345678"));
		// Clearing the log makes the rejected dial return null instead of the SIP line from the
		// dial before it.
		ShadowLog.clear();
		// 12345 fails the number-format check, so nothing starts and a format toast appears.
		assertNull(dial(dialer, DIAL_CALLBACK, "12345"));
		assertEquals("请输入正确的号码格式", ShadowToast.getTextOfLatestToast());

		// Network mode: none -> system call, mobile -> callback, Wi-Fi -> SIP.
		network(null);
		assertEquals("tel:13912345678", dial(dialer, DIAL_NETWORK, "13912345678"));
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals("waiting", dial(dialer, DIAL_NETWORK, "13912345678"));
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals(sip, dial(dialer, DIAL_NETWORK, "13912345678"));
		// Cleared again so the user-mode dial with no network returns null.
		ShadowLog.clear();

		// User mode: no SIP and no network -> a toast; SIP on but not usable -> callback.
		network(null);
		assertNull(dial(dialer, DIAL_USER, "13912345678"));
		assertEquals("无网络连接，请先连接网络！", ShadowToast.getTextOfLatestToast());
		network(ConnectivityManager.TYPE_WIFI);
		prefs().setPreferenceBooleanValue(PREF_USE_SIP_KEY, true);
		assertEquals("waiting", dial(dialer, DIAL_USER, "13912345678"));
		// The system-call mode shows the chooser without asking whether SIP is usable.
		prefs().setPreferenceStringValue(PREF_CHOOSE_DIAL_SYSTEM_KEY, DIAL_USER);
		dialer.chooseSystemDialer();
		// The chooser is read through its static instance, not through ShadowDialog.
		assertEquals(1, rows(root(DialogCallChooser.getInstance())).size());
	}

	/** A SIP call goes to the bound service with the stored account; a negative id asks its call handler. */
	@Test
	public void sipCallUsesStoredAccountThroughBoundService() {
		signIn("13600139001", "pw9001");
		String id = storeAccount(null).getLastPathSegment();
		prefs().setPreferenceStringValue(PREF_CHOOSE_DIAL_KEY, DIAL_FORWARD);
		prefs().setPreferenceBooleanValue(PREF_TC_KEY, false);
		ActivityDialer dialer = DialerTest.openDialer(new Intent());
		waitFor(() -> TabHomeActivity.getInstance().service != null);
		dialer.getAddress().setText("13912345678");
		dialer.findViewById(R.id.layout_wap_call).performClick();
		// With caller id off the number gains a leading 9, so 13912345678 is dialed as
		// 913912345678 on the stored account.
		assertEquals("makeCall 913912345678 account " + id, lastSipLog());
		// A SIP call that went out clears the typed number; in the no-service case at the end the
		// number stays.
		assertEquals("", dialer.getAddressNumber());

		// Deleting every account leaves only the one with id -3.
		app.getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
		storeAccount(-3L);
		// The receiver acts as a call handler. It checks the account id it was asked about, then
		// answers through result extras with a pending tel: intent and the number to dial.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				assertEquals(-3L, intent.getLongExtra("account_id", 0));
				Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:17900913912345678"));
				getResultExtras(true).putParcelable(Intent.EXTRA_REMOTE_INTENT_TOKEN,
						PendingIntent.getActivity(context, 0, call, 0));
				getResultExtras(true).putString(Intent.EXTRA_PHONE_NUMBER, "17900913912345678");
			}
		}, new IntentFilter(ACTION_GET_PHONE_HANDLERS));
		// Dashes are typed here; the number dialed comes from the handler's answer.
		dialer.getAddress().setText("139-1234-5678");
		dialer.findViewById(R.id.layout_wap_call).performClick();
		// The handler answers asynchronously, so the test waits until SipService logs the
		// handler's number, then expects the pending tel: intent as the next started activity.
		waitFor(() -> "ignoreNextOutgoingCallFor 17900913912345678".equals(lastSipLog()));
		assertEquals("tel:17900913912345678", nextActivity().getDataString());

		// No bound service: a toast, and the number stays.
		TabHomeActivity.getInstance().disconnect(false);
		dialer.getAddress().setText("13912345678");
		dialer.findViewById(R.id.layout_wap_call).performClick();
		assertEquals("sip服务未启动", ShadowToast.getTextOfLatestToast());
		assertEquals("13912345678", dialer.getAddressNumber());
	}

	/**
	 * Builds ActivityChooser with the number in the extra it reads; an empty string drives the
	 * empty-number path.
	 */
	private Activity chooser(String number) {
		Intent handed = new Intent().putExtra(ConstValues.ACTION_JCSIP_CALL_DATA, number);
		return Robolectric.buildActivity(ActivityChooser.class, handed).setup().get();
	}

	/** ActivityChooser's rows (callback, SIP, system), its two toggles, and an empty number. */
	@Test
	public void interceptedCallChooserRowsAndToggles() {
		sipOverWifi();
		storeAccount(null);
		prefs().setPhoneNumber("13600130001");
		DialerTest.openDialer(new Intent());
		waitFor(() -> TabHomeActivity.getInstance().service != null);
		Activity chooser = chooser("13912345678");
		View root = chooser.getWindow().getDecorView();
		// Three rows here: callback, SIP and system.
		assertEquals(3, rows(root).size());
		// Both toggles flip stored booleans that start true: the intercept enable flag and caller
		// id.
		chooser.findViewById(R.id.layout_settings_intercept).performClick();
		assertFalse(prefs().getPreferenceBooleanValue(IS_ENABLE));
		chooser.findViewById(R.id.layout_settings_tc).performClick();
		assertFalse(prefs().getPreferenceBooleanValue(PREF_TC_KEY));
		// The SIP row hands the number to the live dialer, which calls it (caller id now hidden), then
		// closes the main window too.
		ActivityDialer.getInstance().getAddress().setText("");
		// The typed number was cleared first, so the makeCall line can only come from the number
		// the chooser hands over; the 9 prefix shows that caller id is now hidden.
		clickRow(root, R.id.ll_loading_box);
		assertEquals("makeCall 913912345678 account 1", lastSipLog());
		assertTrue(chooser.isFinishing());
		// Closing the main window drops its service binding, so service is null afterwards.
		assertNull(TabHomeActivity.getInstance().service);

		// Each row is clicked on a fresh chooser, because the previous one is finishing.
		clickRow(chooser("13912345678").getWindow().getDecorView(), R.id.right_div);
		assertEquals(ActivityWaiting.class.getName(), nextStarted());

		// The system row: the call goes out and, intercept_set_key being off, will pass once.
		root = chooser("13912345678").getWindow().getDecorView();
		clickRow(root, R.id.tts_downloading_size_tv);
		assertEquals("tel:13912345678", nextStarted());
		assertFalse(prefs().getPreferenceBooleanValue(PREF_FIRST_INTERCEPT_KEY));

		// An empty number finishes the chooser at once with an empty-number toast, and
		// first_intercept_key ends up true.
		assertTrue(chooser("").isFinishing());
		assertEquals("号码为空", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getPreferenceBooleanValue(PREF_FIRST_INTERCEPT_KEY));
	}
}
