/*
 * Robolectric tests of ActivityDialer, backed by an in-memory content provider that answers for
 * the system call log and for contacts. setUpSystem must run first in each test. It registers
 * SystemProvider under both authorities and clears static numbers that earlier tests can leave
 * set. Each test seeds rows through the content resolver, opens the dialer with openDialer and
 * drives it with clicks and dispatched touch events (type, foldPad, swipeLeft, contextMenu). The
 * helpers item, text and started then read back adapter maps, view text and started services.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import talvimex.baidianlianmen.R;
import talvimex.sip.db.DBAdapter;
import talvimex.sip.services.BalanceService;
import talvimex.sip.services.CallStatusReceiver;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;

public class DialerTest extends AppTestBase {

	/** The system call log (authority call_log) and contacts (com.android.contacts), in SQLite. */
	public static class SystemProvider extends ContentProvider {
		/**
		 * Built in onCreate. Each setupContentProvider call creates its own provider instance, so
		 * call-log data and contact data sit in separate databases, each holding both tables.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so nothing outlives the provider instance.
			db = SQLiteDatabase.create(null);
			// Apart from _id, the columns have no declared type, so SQLite keeps whatever
			// ContentValues hold. The column names are the CallLog.Calls keys that addCall writes.
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name, duration, date, number, type)");
			// Phone.DISPLAY_NAME and Phone.NUMBER resolve to display_name and data1, so contact
			// inserts and the phone_lookup query below use these two columns.
			db.execSQL("CREATE TABLE data (display_name, data1)");
			return true;
		}

		private static String table(Uri uri) {
			// Only the authority chooses the table, so every contacts URI goes to data, whether it
			// is Phone.CONTENT_URI or a phone_lookup URI.
			return "call_log".equals(uri.getAuthority()) ? "calls" : "data";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A phone_lookup URI replaces the caller's selection with an exact match of its last
			// path segment against data1. For example, looking up 13800138000 finds nothing stored
			// as 138 0013 8000. Grouping and having are never applied.
			boolean lookup = uri.getPath().startsWith("/phone_lookup/");
			return db.query(table(uri), projection, lookup ? "data1 = ?" : selection,
					lookup ? new String[] { uri.getLastPathSegment() } : args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert(table(uri), null, values);
			// Returns the URI it was given, not a URI naming the new row.
			return uri;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(table(uri), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Changes nothing and reports zero rows for every update.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Call this before building any dialer. ActivityWaiting.number and
	 * CallStatusReceiver.incomingNumber are statics that keep their values from test to test in
	 * one sandbox, so they are reset to empty here.
	 */
	static void setUpSystem() {
		Robolectric.setupContentProvider(SystemProvider.class, "call_log");
		Robolectric.setupContentProvider(SystemProvider.class, "com.android.contacts");
		ActivityWaiting.number = "";
		CallStatusReceiver.incomingNumber = "";
	}

	/**
	 * Inserts one calls row with a fixed 65-second duration. A null name is stored as SQL NULL.
	 */
	void addCall(String number, String name, int type, long date) {
		ContentValues cv = new ContentValues();
		cv.put(CallLog.Calls.NUMBER, number);
		cv.put(CallLog.Calls.CACHED_NAME, name);
		cv.put(CallLog.Calls.TYPE, type);
		cv.put(CallLog.Calls.DATE, date);
		cv.put(CallLog.Calls.DURATION, 65);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
	}

	/** Taps the Numpad's Digit keys. */
	static void type(ActivityDialer dialer, String digits) {
		// For each character, scans every row of the pad and clicks each key whose label starts
		// with that character. Keys are matched by label, not by id, so every child of a row must
		// be a TextView with non-empty text. A character that has no key is skipped without any
		// error.
		ViewGroup pad = dialer.findViewById(R.id.Dialer);
		for (char c : digits.toCharArray()) {
			for (int r = 0; r < pad.getChildCount(); r++) {
				ViewGroup line = (ViewGroup) pad.getChildAt(r);
				for (int k = 0; k < line.getChildCount(); k++) {
					if (((TextView) line.getChildAt(k)).getText().charAt(0) == c) {
						line.getChildAt(k).performClick();
					}
				}
			}
		}
	}

	static Object item(ListView list, int position, String key) {
		// Adapter items are Maps, and an absent key returns null.
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
	}

	public static ActivityDialer openDialer(Intent intent) {
		// Building TabHomeActivity first makes it the instance that TabHomeActivity.getInstance
		// later returns. Clearing its started activities keeps its own launch intents out of the
		// checks later made through the dialer's shadow.
		shadowOf(Robolectric.buildActivity(TabHomeActivity.class).setup().get()).clearNextStartedActivities();
		return Robolectric.buildActivity(ActivityDialer.class, intent).setup().get();
	}

	/** The next started service of that class, skipping others; null when none. */
	public static Intent started(Class<?> service) {
		Intent i;
		// Every call consumes queued services, matching or not. A second call for the same class
		// therefore sees only services started after the first match.
		do {
			i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (i != null && !i.getComponent().getClassName().equals(service.getName()));
		return i;
	}

	public static String text(Object root, int id) {
		// The root may be a View or an Activity, and the id must name a TextView or the cast
		// fails.
		View v = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Keys (tone, vibration), contact search, erase, call log with places, title, balance, ad. */
	@Test
	public void dialerTypesSearchesErasesAndShowsLogTitleAndAd() {
		setUpSystem();
		// The tone list is static, and the index-2 check below counts from the first tone, so
		// tones left by earlier tests must be cleared.
		ShadowToneGenerator.reset();
		signIn("13600136001", "pw6001");
		new DBAdapter(app).open().insertData();
		// Four calls with three numbers. Newest first, the rows are 13920001234 (date 3000),
		// 13800138000 (date 2000, with its 1000 call merged in) and 02012345678 (date 500), which
		// is the order asserted at positions 0 to 2.
		addCall("13800138000", null, CallLog.Calls.INCOMING_TYPE, 1000);
		addCall("13920001234", null, CallLog.Calls.OUTGOING_TYPE, 3000);
		addCall("13800138000", null, CallLog.Calls.MISSED_TYPE, 2000);
		addCall("02012345678", "李四", CallLog.Calls.INCOMING_TYPE, 500);
		// Numbers as the Contacts app stores them: as typed, with spaces or dashes.
		String[][] book = { { "张三", "13912345678" }, { "王五", "138 0013 8000" }, { "赵六", "138-0013-8001" } };
		// Each entry becomes one row of the contacts provider's data table.
		for (String[] entry : book) {
			ContentValues contact = new ContentValues();
			contact.put(Phone.DISPLAY_NAME, entry[0]);
			contact.put(Phone.NUMBER, entry[1]);
			app.getContentResolver().insert(Phone.CONTENT_URI, contact);
		}
		// The stored dial-ad reply and the saved 139 picture let the ad for prefix 139 show
		// without running a launch.
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.ADRESULT, AbstractCallBack.getInstance().getDialAD());
		DownLoadManager.saveADBmpFile("http://127.0.0.1:" + server.port() + "/ad/139.jpg", "139.jpg");

		ActivityDialer dialer = openDialer(new Intent());
		// started skips any other services queued before BalanceService.
		assertNotNull(started(BalanceService.class));
		waitFor(() -> text(dialer, R.id.title_text).equals("回拨电话 接听免费"));
		assertEquals("13600136001", text(dialer, R.id.number_title_text));
		// The label takes the ACTION_BALANCE extra's string as it is.
		dialer.sendBroadcast(new Intent(ConstValues.ACTION_BALANCE).putExtra(ConstValues.DATA_BALANCE, "9.50"));
		waitFor(() -> text(dialer, R.id.balance_label_text).equals("9.50"));

		// The log: a row per number, newest first; places from the local table, else the lookup server.
		ListView log = dialer.findViewById(R.id.dialoldcalllist);
		// Three rows from four calls. The repeated number appears once, followed by its count:
		// 13800138000(2).
		assertEquals(3, log.getAdapter().getCount());
		assertEquals("13800138000(2)", item(log, 1, "item_name"));
		assertEquals("李四", item(log, 2, "item_name"));
		// Folding the pad gives the list room to lay out all three children, and getChildCount
		// counts only laid-out rows.
		foldPad(log);
		assertEquals(View.GONE, dialer.findViewById(R.id.Dialer).getVisibility());
		// The wait covers both the layout of the rows and the first row's place text being filled
		// in.
		waitFor(() -> log.getChildCount() == 3 && text(log.getChildAt(0), R.id.tv_local).equals("广东广州移动"));
		assertEquals("北京", text(log.getChildAt(1), R.id.tv_local));
		assertEquals("广州", text(log.getChildAt(2), R.id.tv_local));

		// Typing: tone and vibration (default settings), contacts found as you type, the prefix's ad.
		type(dialer, "139");
		assertEquals("139", dialer.getAddressNumber());
		// Three key presses play three tones, so index 2 is the tone of the final 9.
		assertEquals(ToneGenerator.TONE_DTMF_9, ShadowToneGenerator.getPlayedTones().get(2).type());
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		ListView contacts = dialer.findViewById(R.id.dial_contactlist);
		// While digits are typed, the log list is hidden.
		assertEquals(View.GONE, log.getVisibility());
		waitFor(() -> contacts.getChildCount() == 1);
		assertEquals("张三", item(contacts, 0, "name"));
		// The ad for prefix 139 opens its web page on the test server when tapped.
		View ad = dialer.findViewById(R.id.DialerImage);
		assertEquals(View.VISIBLE, ad.getVisibility());
		ad.performClick();
		assertEquals("http://127.0.0.1:" + server.port() + "/web/ad139",
				shadowOf(dialer).getNextStartedActivity().getDataString());
		// Tapping a match replaces the typed 139 with the contact's whole number.
		contacts.getChildAt(0).performClick();
		assertEquals("13912345678", dialer.getAddressNumber());

		// With tone mode "2", a key press plays nothing, so the count taken before the press is
		// unchanged.
		int tones = ShadowToneGenerator.getPlayedTones().size();
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.DIAL_PRESS_TONE_MODE, "2");
		type(dialer, "1");
		assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
		// The number set by the tap leaves the cursor at its end: the key appends, Erase deletes the last digit.
		assertEquals("139123456781", dialer.getAddressNumber());
		assertEquals("删除", text(dialer, R.id.Erase));
		dialer.findViewById(R.id.Erase).performClick();
		assertEquals("13912345678", dialer.getAddressNumber());
		// A long press clears the whole number. The log then shows again and the call layout
		// hides.
		dialer.findViewById(R.id.Erase).performLongClick();
		assertEquals("", dialer.getAddressNumber());
		assertEquals(View.VISIBLE, log.getVisibility());
		assertEquals(View.GONE, dialer.findViewById(R.id.layout_call).getVisibility());
		// Typed digits find the numbers stored with spaces and dashes.
		type(dialer, "1380013");
		// Two of the three contacts, the ones stored as 138 0013 8000 and 138-0013-8001, share the
		// prefix 1380013. The third, 13912345678, does not.
		waitFor(() -> contacts.getAdapter().getCount() == 2);
		// Cleared so the tab checks start from an empty number.
		dialer.findViewById(R.id.Erase).performLongClick();

		// The dialer tab, tapped while it shows, opens and closes the pad; from another tab it only selects the dialer.
		foldPad(log);
		// This is the TabHomeActivity built in openDialer.
		TabHomeActivity home = TabHomeActivity.getInstance();
		View dialerTab = home.getTabWidget().getChildTabViewAt(0);
		// The pad was folded, so this first tap on the showing tab opens it. From tab 2, the next
		// tap only returns to tab 0 and leaves the pad open. A further tap on tab 0 folds the pad
		// again.
		dialerTab.performClick();
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.Dialer).getVisibility());
		home.getTabHost().setCurrentTab(2);
		dialerTab.performClick();
		assertEquals(0, home.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.Dialer).getVisibility());
		dialerTab.performClick();
		assertEquals(View.GONE, dialer.findViewById(R.id.Dialer).getVisibility());
	}

	/** A touch on the log folds the pad away, leaving room for every row. */
	static void foldPad(View log) {
		// The fold happens on the down event. ACTION_CANCEL then ends the gesture, so no row is
		// clicked.
		log.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		log.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
	}

	static void swipeLeft(View row) {
		ViewGroup list = (ViewGroup) row.getParent();
		// The row's vertical centre, in the list's coordinates, because getTop is measured within
		// the parent.
		float y = row.getTop() + row.getHeight() / 2f;
		// The events go to the list, not the row. x moves 200 → 100 → 20 over 20 ms, a leftward
		// drag of 180 pixels.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 20, y, 0));
	}

	static void contextMenu(ListView log, int position, int item) {
		// position indexes laid-out children, so the row must be on screen.
		log.showContextMenuForChild(log.getChildAt(position));
		// The menu is the latest AlertDialog, and item is the index in its list.
		shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		// Runs the work the menu choice posted to the main looper before the test looks at its
		// effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The log's swipe and context menus; tel: and sip: addresses; access-number call; Wi-Fi button. */
	@Test
	public void callLogMenusAddressIntentsAndCallButtons() {
		// Rows by date: 0 is 13800138000, 1 is the named 13912345678, and 2 is 02012345678, which
		// has no name.
		setUpSystem();
		addCall("13800138000", null, CallLog.Calls.INCOMING_TYPE, 3000);
		addCall("13912345678", "张三", CallLog.Calls.OUTGOING_TYPE, 2000);
		addCall("02012345678", null, CallLog.Calls.MISSED_TYPE, 1000);
		ActivityDialer dialer = openDialer(new Intent());
		ListView log = dialer.findViewById(R.id.dialoldcalllist);
		foldPad(log);
		waitFor(() -> log.getChildCount() == 3);

		// Swipe button 0 calls the row back through the waiting screen.
		ViewGroup row = (ViewGroup) log.getChildAt(0);
		// Child 1 of the row holds the swipe buttons. Its button 0 starts an activity carrying the
		// row's number as DATA_CONTACT_NUMBER.
		swipeLeft(row);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("13800138000", shadowOf(dialer).getNextStartedActivity().getStringExtra(ConstValues.DATA_CONTACT_NUMBER));

		// Context menu on a number without a name: add contact opens the system's insert screen.
		foldPad(log);
		// The pad is folded again and the rows re-laid-out, so child 2 exists before the menu
		// opens on it.
		waitFor(() -> log.getChildCount() == 3);
		contextMenu(log, 2, 0);
		Intent insert = shadowOf(dialer).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("02012345678", insert.getStringExtra("phone"));
		// On a named row it says the number is saved already.
		contextMenu(log, 1, 0);
		assertNull(shadowOf(dialer).getNextStartedActivity());
		assertEquals(dialer.getString(R.string.text_calllog_menu_add_contact_no), ShadowToast.getTextOfLatestToast());
		// Delete (context menu, then swipe button 1) removes the rows of that number from the system log.
		contextMenu(log, 1, 1);
		// Deleting row 1 leaves two rows: 13800138000 and 02012345678.
		waitFor(() -> log.getChildCount() == 2);
		row = (ViewGroup) log.getChildAt(0);
		// Button 1 on the top row removes 13800138000 too. The 02012345678 row moves to position
		// 0, and exactly one call remains in the provider.
		swipeLeft(row);
		((ViewGroup) row.getChildAt(1)).getChildAt(1).performClick();
		assertEquals("02012345678", item(log, 0, "item_number"));
		assertEquals(1, app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());

		// tel: dials by the system dial mode (here the callback), sip: only fills the address in.
		dialer = openDialer(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:13800138000")));
		assertEquals("13800138000", shadowOf(dialer).getNextStartedActivity().getStringExtra(ConstValues.DATA_CONTACT_NUMBER));
		dialer = openDialer(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:8001@example.org")));
		assertNull(shadowOf(dialer).getNextStartedActivity());
		// The scheme is dropped, and the user@host part becomes the address.
		assertEquals("8001@example.org", dialer.getAddressNumber());

		// Without network: mobile accounts of the listed prefixes call the access number first.
		prefs().setPhoneNumber("13800000000");
		// Set directly on the address field, bypassing the keys.
		dialer.getAddress().setText("020555010013912345678");
		dialer.findViewById(R.id.switch_dialpad).performClick();
		Intent call = shadowOf(dialer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The ACTION_CALL dials the typed address unchanged, as a tel: URI.
		assertEquals("tel:020555010013912345678", call.getDataString());
		// The access-number call passes the interceptor once.
		assertFalse(prefs().getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_FIRST_INTERCEPT_KEY));
		prefs().setPhoneNumber("13300000000");
		// With 13300000000 stored, no call starts and an alert is shown instead.
		dialer.findViewById(R.id.switch_dialpad).performClick();
		assertNull(shadowOf(dialer).getNextStartedActivity());
		assertEquals("联通电信暂未开放", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// with no own number stored the button says the same
		prefs().setPhoneNumber("");
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		dialer.findViewById(R.id.switch_dialpad).performClick();
		// Comparing references proves a new alert was built, rather than the previous one being
		// read again.
		assertTrue(before != ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("联通电信暂未开放", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The add-contact button only shows a dialog, and its message is in
		// dialog_textview_message.
		dialer.findViewById(R.id.add_contact_button).performClick();
		assertEquals("该功能暂未开放", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_message))
				.getText().toString());
	}
}
