/*
 * Checks the balance heartbeat. After sign-in the dialer asks to start BalanceService, and the
 * test starts it by hand from that intent. It then counts balance broadcasts as the main looper's
 * clock moves forward, until an empty username makes the service stop itself.
 */
package talvimex.sip.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import talvimex.baidianlianmen.R;
import talvimex.sip.ui.ActivityDialer;
import talvimex.sip.ui.DialerTest;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.ConstValues;

public class BalanceServiceTest extends AppTestBase {

	/**
	 * Counts the broadcasts sent so far that carry the balance action; broadcasts with other
	 * actions are ignored.
	 */
	private long balanceBroadcasts() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> ConstValues.ACTION_BALANCE.equals(i.getAction())).count();
	}

	/** The dialer starts the heartbeat; it asks the server at once and every minute, and the dialer shows it. */
	@Test
	public void heartbeatBroadcastsBalanceToDialer() {
		signIn("13600120001", "pw2001");
		ActivityDialer dialer = DialerTest.openDialer(new Intent());
		Intent start = DialerTest.started(BalanceService.class);
		assertNotNull(start);
		// The service is driven by hand from the intent the dialer started; startCommand(0, 1)
		// passes flags 0 and start id 1.
		ServiceController<BalanceService> service = Robolectric.buildService(BalanceService.class, start).create()
				.startCommand(0, 1);
		try {
			waitFor(() -> DialerTest.text(dialer, R.id.balance_label_text).equals("10.00"));
			assertEquals(1, balanceBroadcasts());
			// At 59 seconds after the first request the count is still 1; one more second reaches
			// the minute and the count becomes 2.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
			assertEquals(1, balanceBroadcasts());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			waitFor(() -> balanceBroadcasts() == 2);
			Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
			assertEquals("10.00", last.getStringExtra(ConstValues.DATA_BALANCE));

			// Signed out: the next beat stops the service and asks nothing more.
			prefs().setUsername("");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
			assertEquals(2, balanceBroadcasts());
		} finally {
			// Destroying in finally tears the service down even when an assertion above fails.
			service.destroy();
		}
	}
}
