/*
 * Tests the dial settings screen. open builds one ActivitySettings per test on first use, clicks a
 * row and checks which dialog appears. choose clicks radio buttons, then OK or Cancel. The first
 * test walks every row, checks each dialog's preselected button and the stored strings after
 * saving new choices. The second stores values first, cancels every change and expects all stored
 * settings unchanged.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;

import com.normetix.ui.prefs.PrefsMy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.CallBackPreferencesWrapper;

/** The dial settings screen and its dialogs (OK saves, Cancel does not). */
public class DialSettingsTest extends AppTestBase {

	/**
	 * Built on first open and reused, so all dialogs in one test come from one screen and
	 * shadowOf(screen) sees the activities it started.
	 */
	private ActivitySettings screen;

	private Dialog open(int row, Class<?> type) {
		if (screen == null) {
			screen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		}
		// ShadowDialog tracks the latest dialog, so it is read right after the click that opens
		// it.
		screen.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(type.isInstance(dialog) && dialog.isShowing());
		// made with the app's dialog theme, it floats over the screen
		assertTrue(dialog.getWindow().isFloating());
		return dialog;
	}

	/** Clicks the radio buttons, then OK or Cancel; the dialog closes either way. */
	private static void choose(Dialog dialog, boolean ok, int... radios) {
		// With no radios given, only OK or Cancel is pressed, which the last check of the second
		// test relies on.
		for (int radio : radios) {
			dialog.findViewById(radio).performClick();
		}
		dialog.findViewById(ok ? R.id.dialog_btn_ok : R.id.dialog_btn_cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	/**
	 * NO_ID when no button in the group is checked.
	 */
	private static int checked(Dialog dialog, int group) {
		return ((RadioGroup) dialog.findViewById(group)).getCheckedRadioButtonId();
	}

	private static String pref(String key) {
		return prefs().getPreferenceStringValue(key);
	}

	@Test
	public void eachSettingsRowOpensItsDialogAndOkSavesTheChoice() {
		Dialog dial = open(R.id.settings_dial, DialogSettingDial.class);
		// Defaults: user dial mode, automatic callback answer, auto-answer type 1.
		assertEquals(R.id.radiobutton_dial_user, checked(dial, R.id.radiogroup_choose_dial));
		assertEquals(R.id.radiobutton_callback_answer_auto, checked(dial, R.id.radiogroup_callback_answer));
		assertEquals(R.id.rb_type1, checked(dial, R.id.rg_auto_answer));
		choose(dial, true, R.id.radiobutton_dial_callback, R.id.radiobutton_callback_answer_user, R.id.rb_type2);
		// Saved as strings: callback dial 1, user answer 1, rb_type2 as 2.
		assertEquals("1", pref(CallBackPreferencesWrapper.PREF_CHOOSE_DIAL_KEY));
		assertEquals("1", pref(CallBackPreferencesWrapper.PREF_CALLBACK_ANSWER_KEY));
		assertEquals("2", pref(CallBackPreferencesWrapper.PREF_AUTO_ANSWER_TYPE_KEY));

		// The system dial mode starts as "4", which has no radio button.
		Dialog system = open(R.id.settings_dial_system, DialogSettingDialSystem.class);
		// The stored 4 matches no button, so nothing in the group is checked.
		assertEquals(View.NO_ID, checked(system, R.id.radiogroup_choose_dial));
		choose(system, true, R.id.radiobutton_dial_network);
		// Network dial mode is saved as 3.
		assertEquals("3", pref(CallBackPreferencesWrapper.PREF_CHOOSE_DIAL_SYSTEM_KEY));

		Dialog tone = open(R.id.settings_dial_tone, DialogSettingDialTone.class);
		assertEquals(R.id.radiobutton_auto, checked(tone, R.id.radiogroup_dialtone));
		choose(tone, true, R.id.radiobutton_force);
		// Force tone is saved as 1.
		assertEquals("1", pref(CallBackPreferencesWrapper.DIAL_PRESS_TONE_MODE));

		choose(open(R.id.settings_dial_vibrate, DialogSettingDialVibrate.class), true, R.id.radiobutton_prevent);
		// Prevent vibrate is saved as 2 while tone mode stays 1, so the two dialogs write separate
		// keys even though both use radiogroup_dialtone.
		assertEquals("2", pref(CallBackPreferencesWrapper.DIAL_PRESS_VIBRATE_MODE));
		assertEquals("1", pref(CallBackPreferencesWrapper.DIAL_PRESS_TONE_MODE));

		Dialog tc = open(R.id.settings_tc, DialogSetTC.class);
		assertEquals(R.id.radiobutton_show_benji, checked(tc, R.id.radiogroup_show_benji));
		choose(tc, true, R.id.radiobutton_hidden_benji);
		// Hiding caller id stores false.
		assertFalse(prefs().getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_TC_KEY));

		screen.findViewById(R.id.settings_leave_message).performClick();
		assertEquals(ActivityLeaveMessage.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The SIP row is visible, and clicking it opens the SIP settings screen.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.settings_sip).getVisibility());
		screen.findViewById(R.id.settings_sip).performClick();
		assertEquals(PrefsMy.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelKeepsEveryStoredSettingAndDialogsShowTheStoredValue() {
		// These stored values should preselect network for the dial mode, prevent for the tone,
		// force for vibrate and hidden for caller id, as the checks below confirm.
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.PREF_CHOOSE_DIAL_KEY, "3");
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.DIAL_PRESS_TONE_MODE, "2");
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.DIAL_PRESS_VIBRATE_MODE, "1");
		prefs().setPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_TC_KEY, false);

		Dialog dial = open(R.id.settings_dial, DialogSettingDial.class);
		assertEquals(R.id.radiobutton_dial_network, checked(dial, R.id.radiogroup_choose_dial));
		choose(dial, false, R.id.radiobutton_dial_forward, R.id.radiobutton_callback_answer_user, R.id.rb_type2);
		choose(open(R.id.settings_dial_system, DialogSettingDialSystem.class), false, R.id.radiobutton_dial_callback);
		Dialog tone = open(R.id.settings_dial_tone, DialogSettingDialTone.class);
		assertEquals(R.id.radiobutton_prevent, checked(tone, R.id.radiogroup_dialtone));
		choose(tone, false, R.id.radiobutton_auto);
		Dialog vibrate = open(R.id.settings_dial_vibrate, DialogSettingDialVibrate.class);
		assertEquals(R.id.radiobutton_force, checked(vibrate, R.id.radiogroup_dialtone));
		choose(vibrate, false, R.id.radiobutton_prevent);
		Dialog tc = open(R.id.settings_tc, DialogSetTC.class);
		assertEquals(R.id.radiobutton_hidden_benji, checked(tc, R.id.radiogroup_show_benji));
		choose(tc, false, R.id.radiobutton_show_benji);

		assertEquals("3", pref(CallBackPreferencesWrapper.PREF_CHOOSE_DIAL_KEY));
		// Keys that were never set keep their defaults: callback answer 0, auto-answer type 1,
		// system dial mode 4.
		assertEquals("0", pref(CallBackPreferencesWrapper.PREF_CALLBACK_ANSWER_KEY));
		assertEquals("1", pref(CallBackPreferencesWrapper.PREF_AUTO_ANSWER_TYPE_KEY));
		assertEquals("4", pref(CallBackPreferencesWrapper.PREF_CHOOSE_DIAL_SYSTEM_KEY));
		assertEquals("2", pref(CallBackPreferencesWrapper.DIAL_PRESS_TONE_MODE));
		assertEquals("1", pref(CallBackPreferencesWrapper.DIAL_PRESS_VIBRATE_MODE));
		assertFalse(prefs().getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_TC_KEY));

		// OK with no choice writes the stored value back unchanged, even one without a button.
		choose(open(R.id.settings_dial_system, DialogSettingDialSystem.class), true);
		assertEquals("4", pref(CallBackPreferencesWrapper.PREF_CHOOSE_DIAL_SYSTEM_KEY));
	}
}
