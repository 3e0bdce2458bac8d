package talvimex.sip.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvimex.sip.utils.CallBackPreferencesWrapper.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import talvimex.baidianlianmen.R;
import talvimex.sip.ui.ActivityChooser;
import talvimex.sip.ui.CallWindowBigView;
import talvimex.sip.ui.CallWindowManager;
import talvimex.sip.ui.DialogCallChooser;
import talvimex.sip.ui.HidingCallView;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.ConstValues;

public class CallStatusReceiverTest extends AppTestBase {

	/** The manifest's receiver, registered as the system holds it (Robolectric reads no static receivers here). */
	@Before
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Registered with the manifest's priority of 1000, so it runs before other receivers of
		// the same broadcasts.
		filter.setPriority(1000);
		app.registerReceiver(new CallStatusReceiver(), filter);
	}

	/** Sends NEW_OUTGOING_CALL as the system does and returns the number the call goes on with. */
	private String outgoing(String number) {
		// One-element array, so the anonymous result receiver can hand back a value.
		String[] result = new String[1];
		// The initial result data is the number. The final receiver sees what is left after
		// CallStatusReceiver, and null means the call was cancelled.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		waitFor(() -> true);
		return result[0];
	}

	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** An outgoing system call is cancelled and handed to ActivityChooser; it passes once after a system choice. */
	@Test
	public void outgoingCallIsInterceptedOrPassesOnce() {
		// The first call is cancelled and handed on. The number goes under ACTION_JCSIP_CALL_DATA,
		// used here as an extra name.
		assertNull(outgoing("13912345678"));
		Intent handed = nextActivity();
		assertEquals(ActivityChooser.class.getName(), handed.getComponent().getClassName());
		assertEquals("13912345678", handed.getStringExtra(ConstValues.ACTION_JCSIP_CALL_DATA));

		// A system call chosen in the app lets the next outgoing call pass exactly once.
		DialogCallChooser.SystemCall(app, "13912345678");
		assertEquals("tel:13912345678", nextActivity().getDataString());
		assertEquals("13912345678", outgoing("13912345678"));
		assertTrue(prefs().getPreferenceBooleanValue(PREF_FIRST_INTERCEPT_KEY));
		assertNull(nextActivity());
		// After the one pass the call is intercepted again.
		assertNull(outgoing("13912345678"));
		// Takes the chooser start off the queue, so later null checks start from empty.
		nextActivity();

		// With interception off the number passes unchanged and nothing is opened.
		prefs().setPreferenceBooleanValue(IS_ENABLE, false);
		assertEquals("13912345678", outgoing("13912345678"));
		assertNull(nextActivity());
	}

	private void phoneState(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		waitFor(() -> true);
	}

	private List<KeyEvent> headsetKeys() {
		// Each simulated headset press is read back from the media-button broadcasts.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()))
				.map(i -> (KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).collect(Collectors.toList());
	}

	private CallWindowBigView bigWindow() {
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The big call window is found among the views added to the window manager. get() throws
		// if none was added.
		return (CallWindowBigView) windows.getViews().stream().filter(v -> v instanceof CallWindowBigView).findFirst().get();
	}

	/** While the call windows show, the ringing callback is answered (type 2: headset key); idle stops them. */
	@Test
	public void incomingCallbackIsAnsweredAndWindowsClose() {
		// A friend's call while no callback is awaited stays in the call log.
		CallStatusReceiver.incomingNumber = "";
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13700001111");
		assertEquals("", CallStatusReceiver.incomingNumber);
		// Idle stops a service here. That stop is taken off the queue, so the later check sees
		// only CallWindowService.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		shadowOf(app).getNextStoppedService();
		// The window reads this static number when the service creates it.
		CallWindowBigView.callNumber = "13912345678";
		prefs().setPreferenceStringValue(PREF_AUTO_ANSWER_TYPE_KEY, AUTO_ANSWER_TYPE2);
		ServiceController<CallWindowService> service = Robolectric.buildService(CallWindowService.class).create();
		try {
			assertTrue(CallWindowManager.isWindowShowing());
			// A mobile number is grouped 3-4-4. The landline below shows the 020 area code split
			// off.
			assertEquals("139 1234 5678", ((TextView) bigWindow().findViewById(R.id.tv_number)).getText().toString());
			// Nonzero only once the small hiding view has been measured.
			assertTrue(HidingCallView.viewWidth > 0);

			phoneState(TelephonyManager.EXTRA_STATE_RINGING, "02088880000");
			assertEquals("02088880000", CallStatusReceiver.incomingNumber);
			List<KeyEvent> keys = headsetKeys();
			// One press is two events, DOWN then UP.
			assertEquals(2, keys.size());
			assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, keys.get(0).getKeyCode());
			assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
			assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
			// Android repeats the state without the number: no second press, the number stays.
			phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
			assertEquals("02088880000", CallStatusReceiver.incomingNumber);
			assertEquals(2, headsetKeys().size());

			phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
			assertEquals(CallWindowService.class.getName(),
					shadowOf(app).getNextStoppedService().getComponent().getClassName());
		} finally {
			service.destroy();
		}
		// Destroying the service removes the windows.
		assertFalse(CallWindowManager.isWindowShowing());

		// The big window's back button removes it and stops the service.
		CallWindowBigView.callNumber = "02012345678";
		service = Robolectric.buildService(CallWindowService.class).create();
		assertEquals("020 12345678", ((TextView) bigWindow().findViewById(R.id.tv_number)).getText().toString());
		bigWindow().findViewById(R.id.back).performClick();
		assertFalse(CallWindowManager.isWindowShowing());
		assertEquals(CallWindowService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();

		// Answering by hand (the setting): nothing is pressed.
		prefs().setPreferenceStringValue(PREF_CALLBACK_ANSWER_KEY, ANSWER_USER);
		service = Robolectric.buildService(CallWindowService.class).create();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "02088880000");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		service.destroy();
		// Still the two events from the first press: answering by hand sends none.
		assertEquals(2, headsetKeys().size());
	}
}
