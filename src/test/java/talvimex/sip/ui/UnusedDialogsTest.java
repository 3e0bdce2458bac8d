/*
 * Builds the choose-number and find-password dialogs and the call-log cursor adapter on a bare
 * activity, and drives them the way a caller would. Listener calls are recorded as strings in one
 * list, so each test can check both what was reported and in what order. A MatrixCursor feeds
 * call-log rows to the adapter without any content provider.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.MatrixCursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.AppTestBase;

/** Dialogs and an adapter no code calls, driven as a caller would. */
public class UnusedDialogsTest extends AppTestBase {

	/**
	 * Collects every callback in arrival order; JUnit makes a new test instance per test, so each
	 * test starts with it empty.
	 */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * Records an OK as "ok " plus the typed number and a cancel as "cancel", so one list shows
	 * both outcomes.
	 */
	private final DialogFindPwd.DialogFindPwdListener findPwdListener = new DialogFindPwd.DialogFindPwdListener() {
		@Override
		public void onOkClick(String input) {
			heard.add("ok " + input);
		}

		@Override
		public void onCancelClick() {
			heard.add("cancel");
		}
	};

	/**
	 * A plain Activity is enough as the dialogs' context; none of the app's screens is needed.
	 */
	private Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void chooseNumberHandsTheTappedNumberOver() {
		DialogChooseNumber dialog = new DialogChooseNumber(caller(),
				new ArrayList<String>(Arrays.asList("13800138000", "02087654321")), heard::add);
		dialog.show();
		assertEquals("选择号码", ((TextView) dialog.findViewById(R.id.dialog_textview_title)).getText().toString());
		ListView list = dialog.findViewById(R.id.customItemList);
		assertEquals(2, list.getAdapter().getCount());
		// Tapping position 1 must report the second number, "02087654321", and dismiss the dialog.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(Arrays.asList("02087654321"), heard);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void findPwdEnablesOkOnlyForAMobileNumber() {
		DialogFindPwd dialog = new DialogFindPwd(caller(), findPwdListener);
		dialog.show();
		EditText input = dialog.findViewById(R.id.et_input);
		View ok = dialog.findViewById(R.id.dialog_btn_ok);
		assertFalse(ok.isEnabled());
		// Ten digits keep OK disabled; the eleven-digit number on the next line enables it.
		input.setText("1380013800");
		assertFalse(ok.isEnabled());
		input.setText("13800138000");
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertEquals(Arrays.asList("ok 13800138000"), heard);
		assertFalse(dialog.isShowing());

		// With the SIM's own number known, it is filled in and locked.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13900139000");
		dialog = new DialogFindPwd(caller(), findPwdListener);
		dialog.show();
		input = dialog.findViewById(R.id.et_input);
		assertEquals("13900139000", input.getText().toString());
		assertFalse(input.isEnabled());
		assertTrue(dialog.findViewById(R.id.dialog_btn_ok).isEnabled());
		dialog.findViewById(R.id.dialog_btn_cancel).performClick();
		// Cancel on the second dialog appends "cancel" after the earlier OK.
		assertEquals(Arrays.asList("ok 13800138000", "cancel"), heard);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void callLogAdapterShowsNameOrNumberTypeAndDate() {
		long now = System.currentTimeMillis();
		// Column names match the cursor the adapter reads: id, name, duration, date, number and
		// call type.
		MatrixCursor calls = new MatrixCursor(new String[] { "_id", "name", "duration", "date", "number", "type" });
		calls.addRow(new Object[] { 1, "张三", "30", String.valueOf(now), "13800138000", String.valueOf(CallLog.Calls.INCOMING_TYPE) });
		// A null name makes the row show the number in the name slot.
		calls.addRow(new Object[] { 2, null, "0", String.valueOf(now), "02087654321", String.valueOf(CallLog.Calls.OUTGOING_TYPE) });
		// An empty name with number "-2" makes the row show the same fixed text both as name and
		// as number.
		calls.addRow(new Object[] { 3, "", "0", String.valueOf(now), "-2", String.valueOf(CallLog.Calls.MISSED_TYPE) });
		Activity caller = caller();
		CallLogsCursorAdapter adapter = new CallLogsCursorAdapter(caller, calls);
		FrameLayout parent = new FrameLayout(caller);
		String[][] shown = { { "张三", "13800138000", "来电" }, { "02087654321", "02087654321", "去电" },
				{ "未知号码", "未知号码", "未接来电" } };
		int[] icons = { R.drawable.icon_incoming_call, R.drawable.icon_outgoing_call, R.drawable.icon_missed_call };
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, parent);
			CallLogsCursorAdapter.RecentCallsListItemViews views = (CallLogsCursorAdapter.RecentCallsListItemViews) row.getTag();
			assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.call_log_number)).getText().toString());
			assertEquals(shown[i][1], views.getNumber());
			assertEquals(shown[i][2], ((TextView) row.findViewById(R.id.call_log_type)).getText().toString());
			// The icon is identified by the drawable resource it was created from, one per call
			// type.
			assertEquals(icons[i], shadowOf(((android.widget.ImageView) row.findViewById(R.id.call_log_type_icon))
					.getDrawable()).getCreatedFromResId());
			// The date text depends on the current time, so only its presence is checked.
			assertTrue(((TextView) row.findViewById(R.id.call_log_date)).getText().length() > 0);
		}
		calls.close();
	}
}
