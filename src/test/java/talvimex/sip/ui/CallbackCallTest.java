package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import talvimex.baidianlianmen.R;
import talvimex.sip.services.CallWindowService;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;

public class CallbackCallTest extends AppTestBase {

	private static Activity waiting(String number) {
		Intent intent = new Intent().putExtra(ConstValues.DATA_CONTACT_NUMBER, number);
		Activity activity = Robolectric.buildActivity(ActivityWaiting.class, intent).setup().get();
		waitFor(() -> activity.findViewById(R.id.waiting_progress).getVisibility() == View.GONE);
		return activity;
	}

	/** Job 8: the server calls back; the waiting screen says so and the call window service starts. */
	@Test
	public void callbackSucceedsAndStartsCallWindow() {
		signIn("13600138001", "pw8001");
		String picture = "127.0.0.1:" + server.port() + "/img/call.jpg";
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.PREF_PICURL_KEY, picture);
		DownLoadManager.saveBmpFile("http://" + picture, "call.jpg");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Activity activity;
		try {
			activity = waiting("13912345678");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("callback: ringing 13600138001, then 13912345678 (caller id shown)"));
		assertEquals(activity.getString(R.string.ui_waiting_success), DialerTest.text(activity, R.id.waiting_status));
		assertEquals("13912345678", DialerTest.text(activity, R.id.waiting_number));
		assertNotNull(((ImageView) activity.findViewById(R.id.waiting_picture)).getDrawable());
		assertNotNull(DialerTest.started(CallWindowService.class));
		assertEquals("13912345678", CallWindowBigView.callNumber);
		assertEquals("13912345678", ActivityWaiting.number);
	}

	/** Refusals are shown as the server's reason, and no call window starts. */
	@Test
	public void refusedCallbackShowsReason() {
		server.addAccount("13600138002", "pw8002", 0);
		signIn("13600138002", "pw8002");
		CallWindowBigView.callNumber = "";
		assertEquals("余额不足，请充值", DialerTest.text(waiting("13912345678"), R.id.waiting_status));
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.SHAKE, "stale");
		assertEquals("验证失败，请重新登录", DialerTest.text(waiting("13912345679"), R.id.waiting_status));
		assertNull(DialerTest.started(CallWindowService.class));
		assertEquals("", CallWindowBigView.callNumber);
	}
}
