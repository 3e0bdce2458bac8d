package talvimex.sip.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import talvimex.sip.ui.ActivityChooser;
import talvimex.sip.ui.CallWindowManager;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;

/**
 * Watches the phone: an outgoing system call is handed to ActivityChooser while interception is
 * on, and the awaited callback is answered by itself when the dial settings say so.
 */
public class CallStatusReceiver extends BroadcastReceiver {

	// The ringing number of the last awaited callback; the dialer keeps it out of its call log.
	public static String incomingNumber = "";

	/**
	 * Static, because a new receiver instance handles each broadcast.
	 */
	private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;

	@Override
	public void onReceive(Context context, Intent intent) {
		CallBackPreferencesWrapper prefs = CallBackPreferencesWrapper.getInstance();
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// first_intercept_key is off only for the call a chooser has just handed to the
			// system, which must pass once.
			if (prefs.getPreferenceBooleanValue(CallBackPreferencesWrapper.IS_ENABLE)
					&& prefs.getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_FIRST_INTERCEPT_KEY)) {
				// Cancels the system's call. The chooser gets the number instead.
				setResultData(null);
				Intent chooser = new Intent(context, ActivityChooser.class);
				chooser.putExtra(ConstValues.ACTION_JCSIP_CALL_DATA, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
				// Starting an activity from a receiver's context needs a new task.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(chooser);
			} else {
				// Re-arms interception after the one call that was let through.
				prefs.setPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_FIRST_INTERCEPT_KEY, true);
			}
			return;
		}

		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Android tells an app holding READ_CALL_LOG each state twice, once without the number:
		// the repeat neither clears the number nor presses the answer key again (a second press
		// would hang up the answered call).
		boolean repeated = state != null && state.equals(lastState);
		if (state != null) {
			lastState = state;
		}
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// The number is kept only while a callback is awaited, so other calls and the
			// numberless repeat leave it alone.
			if (number != null && CallWindowManager.isWindowShowing()) {
				incomingNumber = number;
			}
			// The call window shows while a callback is awaited, so this call is the callback.
			if (!repeated && CallWindowManager.isWindowShowing() && CallBackPreferencesWrapper.ANSWER_AUTO
					.equals(prefs.getPreferenceStringValue(CallBackPreferencesWrapper.PREF_CALLBACK_ANSWER_KEY))) {
				answer(context, prefs.getPreferenceStringValue(CallBackPreferencesWrapper.PREF_AUTO_ANSWER_TYPE_KEY));
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// Idle ends the callback. Stopping the service removes its windows, and stopping it
			// when it is not running does nothing.
			context.stopService(new Intent(context, CallWindowService.class));
		}
	}

	private static void answer(Context context, String type) {
		// acceptRingingCall needs the ANSWER_PHONE_CALLS permission. An unknown type answers
		// nothing.
		if (CallBackPreferencesWrapper.AUTO_ANSWER_TYPE1.equals(type)) {
			((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
		} else if (CallBackPreferencesWrapper.AUTO_ANSWER_TYPE2.equals(type)) {
			// A headset's answer key, pressed and released.
			Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON);
			down.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
			// Sent down first and then up, like a real key press.
			context.sendOrderedBroadcast(down, null);
			Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON);
			up.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(up, null);
		}
	}
}
