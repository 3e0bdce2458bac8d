package talvimex.sip.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import com.normetix.service.SipService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

import talvimex.server.StandInServer;

/**
 * What the tests share: the server stand-in (one for the run, reached at originip and, for the
 * other named hosts, through the JVM proxy), fresh preferences for each test, the SIP engine's
 * binder handed to Robolectric, and a bounded wait that idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.TabIndicators.class)
public abstract class AppTestBase {

	/** Android's tab host puts each tab's label into the TabWidget as a view; Robolectric's keeps the label only. */
	@Implements(TabHost.class)
	public static class TabIndicators extends ShadowTabHost {
		@Implementation
		@Override
		protected void addTab(TabHost.TabSpec spec) {
			// The shadow records the spec first; then one label view is added per call, so the
			// widget's children stay in tab order.
			super.addTab(spec);
			TextView indicator = new TextView(getTabWidget().getContext());
			indicator.setText(shadowOf(spec).getIndicatorLabel());
			getTabWidget().addView(indicator);
		}
	}

	protected static StandInServer server;

	protected Application app;

	@Before
	public void setUpApp() throws IOException {
		// Started once for the whole run and kept in a static field. The proxy properties send
		// requests for the other named hosts through it.
		if (server == null) {
			server = StandInServer.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		// Cleared before every test, since a release set by one test would otherwise be offered in
		// the next.
		server.setNewRelease("");
		app = RuntimeEnvironment.getApplication();
		// The singleton keeps the context it was made with; each test has a new application.
		CallBackPreferencesWrapper.instance = null;
		// Must follow the reset above, so that the new wrapper, made on this test's application,
		// gets the server's address.
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.ORIGINIP, "127.0.0.1:" + server.port());
		// The service is built directly, so its onCreate does not run; binding with this intent
		// yields its binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SipService.class),
				new ComponentName(app, SipService.class), new SipService().onBind(null));
	}

	protected static CallBackPreferencesWrapper prefs() {
		return CallBackPreferencesWrapper.getInstance();
	}

	/**
	 * Registers an account on the stand-in through the app's own calls and stores it the way a
	 * successful login on ActivityLogin does.
	 */
	protected static void signIn(String phone, String password) {
		AbstractCallBack callBack = AbstractCallBack.getInstance();
		callBack.getVerifyCode(phone, "");
		// The server keeps the last code sent to each number, so this must come after
		// getVerifyCode.
		callBack.verifyLogin(phone, password, server.lastCode(phone), 0, 0, "");
		String reply = callBack.login(phone, password);
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.SHAKE,
				StringTools.getValue(reply, "\"shake\":\"", "\""));
		prefs().setPhoneNumber(phone);
		prefs().setPassword(MyCallBack.cryptDataByPwd(password));
		prefs().setUsername(phone);
		prefs().setPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY, true);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
