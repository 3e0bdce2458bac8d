/*
 * Reads and deletes rows of the system call log through the content resolver, and turns a call-log
 * cursor into list rows, one per number, for a list adapter. createListSort expects the order
 * getAllCallLog gives, newest first, so the row kept for each number is its latest call.
 */
package talvimex.sip.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import talvimex.baidianlianmen.R;

public class CallLogManager {

	// Same column order as CallLogsCursorAdapter reads: name 1, date 3, number 4, type 5.
	private static final String[] PROJECTION = new String[] { CallLog.Calls._ID,
			CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.DATE,
			CallLog.Calls.NUMBER, CallLog.Calls.TYPE };

	/**
	 * The system call log, newest first; null when there is none.
	 */
	public static Cursor getAllCallLog(Context ctx) {
		// CallLog's default sort order puts the newest call first.
		Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, null, null,
				CallLog.Calls.DEFAULT_SORT_ORDER);
		// An empty cursor is closed and turned into null, so callers need to test only for null.
		if (c != null && c.getCount() == 0) {
			c.close();
			c = null;
		}
		return c;
	}

	/**
	 * Deletes the matching call-log rows; 0 when the log refuses (e.g. a null argument).
	 */
	public static int deleteCallLog(Context ctx, String where, String[] args) {
		try {
			return ctx.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, args);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * At most max rows, one per number: rows of one number are merged into its newest, with the
	 * count after the name. Empty for a null cursor.
	 */
	public static ArrayList<Map<String, Object>> createListSort(Context ctx, Cursor cursor, int max) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (cursor == null) {
			return list;
		}
		HashMap<String, Map<String, Object>> byNumber = new HashMap<String, Map<String, Object>>();
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Rewinds first, so a cursor already read or moved elsewhere is still read from its first
		// row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			if (number == null) {
				// Rows without a number are grouped together under the empty string.
				number = "";
			}
			Map<String, Object> map = byNumber.get(number);
			// A number seen before only raises its count; its first, newest row stays as the list
			// row.
			if (map != null) {
				counts.put(number, counts.get(number) + 1);
				continue;
			}
			// Once max numbers are listed, new numbers are skipped, but rows of listed ones keep
			// counting; max 0 or less gives an empty list.
			if (list.size() >= max) {
				continue;
			}
			String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
			int icon;
			switch (cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))) {
			case CallLog.Calls.OUTGOING_TYPE:
				icon = R.drawable.icon_outgoing_call;
				break;
			case CallLog.Calls.MISSED_TYPE:
				icon = R.drawable.icon_missed_call;
				break;
			// Every type other than outgoing and missed, incoming included, shows the incoming
			// icon.
			default:
				icon = R.drawable.icon_incoming_call;
				break;
			}
			map = new HashMap<String, Object>();
			map.put("item_type", icon);
			map.put("item_name", StringTools.isNull(name) ? number : name);
			map.put("item_number", number);
			// Seconds shown as elapsed time, so 75 becomes 01:15.
			map.put("item_duration", DateUtils.formatElapsedTime(
					cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION))));
			map.put("item_date", format.format(new Date(
					cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)))));
			byNumber.put(number, map);
			counts.put(number, 1);
			list.add(map);
		}
		for (Map<String, Object> map : list) {
			int count = counts.get(map.get("item_number"));
			// A number with three rows under the name X shows as X(3); a number with a single call
			// gets no suffix.
			if (count > 1) {
				map.put("item_name", map.get("item_name") + "(" + count + ")");
			}
		}
		return list;
	}
}
