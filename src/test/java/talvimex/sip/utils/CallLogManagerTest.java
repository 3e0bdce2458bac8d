/*
 * Tests CallLogManager.createListSort on a MatrixCursor of call rows, checking that rows merge by
 * number, the list is capped and a null cursor is handled. Also tests DBAdapter's table that maps
 * number prefixes to places, which must be filled only once.
 */
package talvimex.sip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.provider.CallLog;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import talvimex.baidianlianmen.R;
import talvimex.sip.db.DBAdapter;

public class CallLogManagerTest extends AppTestBase {

	private static void row(MatrixCursor c, String name, String number, int type, long date) {
		// The id is the row count plus one, so ids run from 1. Every call lasts 75 seconds; the
		// values follow the column order declared below.
		c.addRow(new Object[] { c.getCount() + 1, name, 75, date, number, type });
	}

	/** Rows of one number merge into the newest with the count; at most max; empty for no cursor. */
	@Test
	public void createListSortMergesByNumber() {
		MatrixCursor c = new MatrixCursor(new String[] { CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
				CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE });
		row(c, null, "13800138000", CallLog.Calls.MISSED_TYPE, 5000);
		row(c, "张三", "13912345678", CallLog.Calls.OUTGOING_TYPE, 4000);
		row(c, "", "13800138000", CallLog.Calls.INCOMING_TYPE, 3000);
		row(c, null, "02012345678", CallLog.Calls.INCOMING_TYPE, 2000);
		row(c, null, "13800138000", CallLog.Calls.OUTGOING_TYPE, 1000);

		// Three of the five rows share 13800138000, so three entries remain. The first takes the
		// newest row, the missed call at 5000, labelled with "(3)".
		List<Map<String, Object>> list = CallLogManager.createListSort(app, c, 100);
		assertEquals(3, list.size());
		Map<String, Object> first = list.get(0);
		assertEquals("13800138000(3)", first.get("item_name"));
		assertEquals("13800138000", first.get("item_number"));
		assertEquals(R.drawable.icon_missed_call, first.get("item_type"));
		// The fixed 75-second duration is formatted as minutes and seconds: 75 = 1 × 60 + 15,
		// giving "01:15".
		assertEquals("01:15", first.get("item_duration"));
		assertEquals("张三", list.get(1).get("item_name"));
		assertEquals(R.drawable.icon_outgoing_call, list.get(1).get("item_type"));
		assertEquals(R.drawable.icon_incoming_call, list.get(2).get("item_type"));

		// With max 1 the later numbers are left out, yet the shown number still counts all its rows.
		List<Map<String, Object>> one = CallLogManager.createListSort(app, c, 1);
		assertEquals(1, one.size());
		assertEquals("13800138000(3)", one.get(0).get("item_name"));
		assertTrue(CallLogManager.createListSort(app, null, 100).isEmpty());
	}

	/** The local table is filled once; unknown prefixes give "". */
	@Test
	public void localTableFilledOnceAndLooksUpPrefixes() {
		// The second insertData call must not add rows again; the count of '020' rows read
		// straight from the database file proves it stayed at one.
		DBAdapter db = new DBAdapter(app).open();
		db.insertData();
		assertTrue(prefs().getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_INIT_DATA_KEY));
		db.insertData();
		assertEquals("北京", db.getLocal("1380013"));
		assertEquals("杭州", db.getLocal("0571"));
		assertEquals("", db.getLocal("0999"));
		android.database.Cursor all = app.openOrCreateDatabase("talvimex.db", 0, null)
				.rawQuery("SELECT COUNT(*) FROM local WHERE prefix = '020'", null);
		all.moveToFirst();
		assertEquals(1, all.getInt(0));
		all.close();
		db.close();
	}
}
