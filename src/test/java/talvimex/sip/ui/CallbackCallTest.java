package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import talvimex.baidianlianmen.R;
import talvimex.sip.services.CallWindowService;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.MyConfig;

public class CallbackCallTest extends AppTestBase {

	private static ActivityController<ActivityWaiting> waiting(String number) {
		Intent intent = new Intent().putExtra(ConstValues.DATA_CONTACT_NUMBER, number);
		ActivityController<ActivityWaiting> controller = Robolectric.buildActivity(ActivityWaiting.class, intent).setup();
		// The progress view is hidden whether the request succeeded or was refused, so both tests
		// can use this helper.
		waitFor(() -> controller.get().findViewById(R.id.waiting_progress).getVisibility() == View.GONE);
		return controller;
	}

	/** The server calls back; the waiting screen says so and the call window service starts. */
	@Test
	public void callbackSucceedsAndStartsCallWindow() {
		signIn("13600138001", "pw8001");
		String picture = "127.0.0.1:" + server.port() + "/img/call.jpg";
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.PREF_PICURL_KEY, picture);
		DownLoadManager.saveBmpFile("http://" + picture, "call.jpg");
		String music = "127.0.0.1:" + server.port() + "/music/wait.mp3";
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.PREF_MP3URL_KEY, music);
		DownLoadManager.saveFile("http://" + music, "wait.mp3");
		// ShadowMediaPlayer plays only sources it has been told about. The path is where the music
		// was saved on external storage, with a duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(String.format("%s/%s/wait.mp3",
				Environment.getExternalStorageDirectory(), MyConfig.getSDCardFolder())).getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured while the screen runs so the printed callback line can be
		// checked; finally restores it even if waiting fails.
		System.setOut(new PrintStream(printed, true));
		ActivityController<ActivityWaiting> controller;
		try {
			controller = waiting("13912345678");
		} finally {
			System.setOut(out);
		}
		Activity activity = controller.get();
		// The printed line names the signed-in number first, then the dialed one, with caller id
		// shown by default.
		assertTrue(printed.toString().contains("callback: ringing 13600138001, then 13912345678 (caller id shown)"));
		assertEquals(activity.getString(R.string.ui_waiting_success), DialerTest.text(activity, R.id.waiting_status));
		assertEquals("13912345678", DialerTest.text(activity, R.id.waiting_number));
		assertNotNull(((ImageView) activity.findViewById(R.id.waiting_picture)).getDrawable());
		assertNotNull(DialerTest.started(CallWindowService.class));
		assertEquals("13912345678", CallWindowBigView.callNumber);
		assertEquals("13912345678", ActivityWaiting.number);
		// player is a private field read by reflection; pausing the screen must leave it null.
		MediaPlayer player = ReflectionHelpers.getField(activity, "player");
		assertTrue(player.isPlaying());
		// leaving the screen stops the music
		controller.pause();
		assertNull(ReflectionHelpers.getField(activity, "player"));
	}

	/** Refusals are shown as the server's reason, and no call window starts. */
	@Test
	public void refusedCallbackShowsReason() {
		// This account is added with 0 as its third argument, and its callback is refused with an
		// insufficient-balance message.
		server.addAccount("13600138002", "pw8002", 0);
		signIn("13600138002", "pw8002");
		// Cleared first so a number left by an earlier test cannot hide a call window started
		// here.
		CallWindowBigView.callNumber = "";
		assertEquals("余额不足，请充值", DialerTest.text(waiting("13912345678").get(), R.id.waiting_status));
		// A stale SHAKE value makes the request fail verification, shown as a message asking to
		// sign in again.
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.SHAKE, "stale");
		assertEquals("验证失败，请重新登录", DialerTest.text(waiting("13912345679").get(), R.id.waiting_status));
		assertNull(DialerTest.started(CallWindowService.class));
		assertEquals("", CallWindowBigView.callNumber);
	}
}
