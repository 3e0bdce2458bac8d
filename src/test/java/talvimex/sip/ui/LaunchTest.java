/*
 * Robolectric tests of ActivityLauncher and TabHomeActivity against the local test server. launch
 * builds the launcher, waits until it starts the main window and checks that it is finishing. The
 * launch tests then wait for background work to fill preferences, files under bdlmCall on external
 * storage and the local place table. When the configured server refuses connections, they instead
 * wait for a spare address. The main-window tests follow the login screen started for result with
 * request code 101, the found tab's address, logout and exit.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvimex.sip.utils.CallBackPreferencesWrapper.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import talvimex.baidianlianmen.R;
import talvimex.sip.db.DBAdapter;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.MyCallBack;

/** The launcher and the main window. */
public class LaunchTest extends AppTestBase {

	@Test
	public void launchShowsTheCachedPictureCachesServerDataAndOpensTheMainWindow() {
		signIn("13577010101", "Launch1");
		String host = "127.0.0.1:" + server.port();
		File folder = new File(Environment.getExternalStorageDirectory(), "bdlmCall");
		// the login picture as an earlier start left it
		prefs().setPreferenceStringValue(PREF_LOGIN_PICURL_KEY, host + "/img/login.jpg");
		// Saved beforehand, so the launcher can show it from the folder before any download.
		DownLoadManager.saveBmpFile("http://" + host + "/img/login.jpg", "login.jpg");
		ActivityLauncher launcher = launch();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) launcher.findViewById(R.id.iv_ad)).getDrawable();
		// The shown bitmap was decoded from the cached file's path.
		assertEquals(new File(folder, "login.jpg").getPath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
		// These are written by background work that is still running after the launcher has handed
		// over to the main window.
		waitFor(() -> prefs().getPreferenceStringValue(PREF_MP3URL_KEY).length() > 0 && new File(folder, "call.jpg").exists()
				&& new File(folder, "wait.mp3").exists() && new File(folder, "bd2.jpg").exists());
		DBAdapter db = new DBAdapter(app).open();
		// After launch, the local table maps 010 to a place name.
		assertEquals("北京", db.getLocal("010"));
		db.close();
		assertTrue(prefs().getPreferenceBooleanValue(ISSERVEROK));
		// The ad and extra-function replies are stored as raw JSON text.
		assertTrue(prefs().getPreferenceStringValue(ADRESULT).contains("\"phonenumber\":\"186\""));
		assertTrue(prefs().getPreferenceStringValue(MOREFUNC).contains("\"extrafunc\""));
		assertEquals(host + "/img/call.jpg", prefs().getPreferenceStringValue(PREF_PICURL_KEY));
		assertEquals(host + "/music/wait.mp3", prefs().getPreferenceStringValue(PREF_MP3URL_KEY));
		assertEquals("http://" + host + "/web/found1", ActivityLauncher.foundurl1);
		assertEquals("http://" + host + "/web/found3", ActivityLauncher.foundurl3);
		assertEquals("常见问题", ActivityLauncher.annextxt[2]);
	}

	@Test
	public void unreachableServerGivesSpareAddressesForCheckIp() throws Exception {
		// ipArray is static, so its first two entries are copied here and written back at the end.
		String[] saved = Arrays.copyOf(ActivityLauncher.ipArray, 2);
		ActivityLauncher.ipArray[0] = null;
		ActivityLauncher.msg = "";
		// Port 0 binds any free port, and closing the socket when the block ends leaves nothing
		// listening there, so connections to ORIGINIP are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			prefs().setPreferenceStringValue(ORIGINIP, "127.0.0.1:" + closed.getLocalPort());
		}
		launch();
		// Waits for both the failure message and a spare address in ipArray[0].
		waitFor(() -> "网络连接失败".equals(ActivityLauncher.msg) && ActivityLauncher.ipArray[0] != null);
		String spare = "127.0.0.1:" + server.port();
		assertEquals(spare, ActivityLauncher.ipArray[0]);
		assertNull(ActivityLauncher.ipArray[1]);
		assertFalse(prefs().getPreferenceBooleanValue(ISSERVEROK));
		// failed replies are not stored
		assertEquals("", prefs().getPreferenceStringValue(ADRESULT));
		assertEquals("", prefs().getPreferenceStringValue(MOREFUNC));
		((MyCallBack) AbstractCallBack.getInstance()).checkIp();
		// checkIp, called directly, moves ORIGINIP to the spare address and reads the state reply
		// from it.
		assertEquals(spare, prefs().getPreferenceStringValue(ORIGINIP));
		assertEquals("{\"State\":\"ok\"}", AbstractCallBack.getInstance().getServerState());
		System.arraycopy(saved, 0, ActivityLauncher.ipArray, 0, 2);
	}

	@Test
	public void adReplyWithoutAListLeavesTheLauncherAndTheDialerWorking() throws InterruptedException {
		// every request to the platform gets the state page, which holds no ad list
		prefs().setPreferenceStringValue(ORIGINIP, "127.0.0.1:" + server.port() + "/State.php?");
		launch();
		// Joins every live thread named init, then runs the main looper so that whatever those
		// threads posted is handled before the stored reply is read.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("init")) {
				t.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// A reply without a list is stored as it came.
		assertEquals("{\"State\":\"ok\"}", prefs().getPreferenceStringValue(ADRESULT));
		DialerTest.setUpSystem();
		ActivityDialer dialer = DialerTest.openDialer(new Intent());
		DialerTest.type(dialer, "139");
		assertEquals("139", dialer.getAddressNumber());
		// The dialer still takes digits, and with no ad list the ad image stays hidden.
		assertEquals(View.GONE, dialer.findViewById(R.id.DialerImage).getVisibility());
	}

	@Test
	public void mainWindowLoginGateMainBarLogoutAndExit() {
		String phone = "13577010201";
		server.addAccount(phone, "Home12", 10);
		// With no one signed in, the window registers itself as the instance and opens
		// ActivityLogin for result with request code 101.
		TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
		assertSame(home, TabHomeActivity.getInstance());
		IntentForResult gate = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), gate.intent.getComponent().getClassName());
		assertEquals(101, gate.requestCode);
		// service is set asynchronously.
		waitFor(() -> home.service != null);
		Intent found = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("found")).getContentAsIntent();
		waitFor(() -> found.hasExtra(ConstValues.DATA_WEB_URL));
		// Removed so that the later wait can only pass on a fresh fetch.
		found.removeExtra(ConstValues.DATA_WEB_URL);
		// the login screen signs in and answers
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, gate.intent).setup().get();
		((EditText) login.findViewById(R.id.et_number)).setText(phone);
		((EditText) login.findViewById(R.id.et_pwd)).setText("Home12");
		login.findViewById(R.id.user_login).performClick();
		waitFor(login::isFinishing);
		// Robolectric does not pass results between activities on its own, so the login's result
		// code and intent are handed to the main window here.
		shadowOf(home).receiveResult(gate.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertFalse(home.isFinishing());
		assertNotNull(home.service);
		// the found tab's address is fetched again for the signed-in number
		waitFor(() -> ("http://127.0.0.1:" + server.port() + "/web/found").equals(found.getStringExtra(ConstValues.DATA_WEB_URL)));
		home.setMainBarVisibility(false);
		assertEquals(View.GONE, home.getMainBarVisibility());
		home.setMainBarVisibility(true);
		assertEquals(View.VISIBLE, home.getMainBarVisibility());
		// Logout clears the first-launch flag, reopens the login screen with code 101 and drops
		// service, but keeps the window open.
		home.logout();
		assertFalse(prefs().getPreferenceBooleanValue(PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY));
		assertEquals(101, shadowOf(home).getNextStartedActivityForResult().requestCode);
		assertNull(home.service);
		assertFalse(home.isFinishing());
		// exit is static and finishes the registered instance.
		TabHomeActivity.exit();
		assertTrue(home.isFinishing());
	}

	@Test
	public void cancelledLoginClosesTheMainWindowAndSignedInUsersPassTheGate() {
		TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
		waitFor(() -> home.service != null);
		IntentForResult gate = shadowOf(home).getNextStartedActivityForResult();
		// A cancelled login finishes the main window and clears its service.
		shadowOf(home).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
		assertNull(home.service);
		// With the first-launch flag true, no login screen starts, but service is still set.
		prefs().setPreferenceBooleanValue(PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY, true);
		TabHomeActivity again = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivityForResult());
		waitFor(() -> again.service != null);
	}

	private static ActivityLauncher launch() {
		ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
		// A one-element array, because the lambda cannot assign a local. It keeps the intent from
		// the poll that succeeded.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
		assertEquals(TabHomeActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		return launcher;
	}
}
