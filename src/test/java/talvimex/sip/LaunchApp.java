package talvimex.sip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetix.service.SipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import talvimex.server.StandInServer;
import talvimex.sip.ui.ActivityDialer;
import talvimex.sip.ui.ActivityLauncher;
import talvimex.sip.ui.TabHomeActivity;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * The start: does the host's part (the server stand-in, the proxy for the named hosts, the SIP
 * engine's binder), launches the app and prints what each screen shows. Run it with
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.TabIndicators.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		StandInServer server = StandInServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("originip", "127.0.0.1:" + server.port());
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not start services when binding, so any bind to the SipService intent
		// gets the binder that a fresh SipService returns from onBind(null).
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SipService.class),
				new ComponentName(app, SipService.class), new SipService().onBind(null));

		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
		show("Launcher", launcher);
		Intent home = waitForStart(launcher);
		Activity tabHome = Robolectric.buildActivity(TabHomeActivity.class, home).setup().get();
		show("Main window", tabHome);
		// Create the dialer tab's activity from its intent, as Android's tab host would.
		Intent dialer = shadowOf(shadowOf(((TabActivity) tabHome).getTabHost()).getSpecByTag("dialer")).getContentAsIntent();
		show("Dialer tab", Robolectric.buildActivity(ActivityDialer.class, dialer).setup().get());
		// The login screen's class is known only from the intent the home screen started, so it is
		// loaded by name and narrowed to an Activity subclass before being built.
		Intent login = waitForStart(tabHome);
		show("Login", Robolectric.buildActivity(Class.forName(login.getComponent().getClassName())
				.asSubclass(Activity.class), login).setup().get());
		server.stop();
	}

	/**
	 * Polls at most 200 times, idling the main looper and then sleeping 50 ms, so background work
	 * has about 10 seconds to start an activity before an AssertionError.
	 */
	private static Intent waitForStart(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started by " + activity);
	}

	private static void show(String title, Activity activity) {
		// Idling first lets posted work update the views before their text is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView(), "  ");
	}

	/**
	 * Depth-first walk in which an invisible view hides its whole subtree. The indent is passed on
	 * unchanged, so every line gets the same indent. Only non-empty TextView text is printed.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
