package talvimex.sip.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import talvimex.baidianlianmen.R;
import talvimex.sip.ui.ActivityMoreSettings1;
import talvimex.sip.utils.AppTestBase;

/** The update check. */
public class UpdateServiceTest extends AppTestBase {

	/**
	 * Returns only after the service has stopped itself, so its toast or started activity is
	 * already recorded when the caller looks.
	 */
	private UpdateService check(Intent start) {
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void checkFromTheMoreScreenSaysAlreadyNewest() {
		prefs().setPhoneNumber("13903000019");
		ActivityMoreSettings1 more = Robolectric.buildActivity(ActivityMoreSettings1.class).setup().get();
		more.findViewById(R.id.v_update).performClick();
		// The dialog shows while the check runs and is closed once the service has stopped.
		assertTrue(more.dialog.isShowing());
		check(shadowOf(more).getNextStartedService());
		assertFalse(more.dialog.isShowing());
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newerReleaseOpensItsAddress() {
		server.setNewRelease("http://dl.example/app-2.0.apk");
		UpdateService service = check(new Intent(app, UpdateService.class));
		Intent view = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://dl.example/app-2.0.apk", view.getDataString());
		// The view intent is started from a service, not an activity, so it has to carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
