/*
 * Drives the more-settings screen and the area-code screen through Robolectric, checking what each
 * tap starts, stores or shows. The first test signs in and seeds the function list and the share
 * text in preferences. It builds TabHomeActivity before the more screen so that logout and exit
 * can be seen acting on that activity. The area-code tests open the input dialog, confirm or
 * cancel it, then check the stored prefix and how StringTools puts it before a local number.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import talvimex.baidianlianmen.R;
import talvimex.sip.services.UpdateService;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.MD5;
import talvimex.sip.utils.StringTools;

/** The more screen and the area code. */
public class MoreSettingsTest extends AppTestBase {

	/**
	 * Clicks the view with the given id on the activity and returns the class name of the next
	 * activity that activity started, so each row check is one comparison.
	 */
	private static String started(Activity from, int row) {
		from.findViewById(row).performClick();
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void moreRowsOpenTheirScreens() {
		signIn("13903000014", "pw5678");
		// The JSON holds two entries under extrafunc, which is why the list adapter must report
		// exactly two rows.
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.MOREFUNC, "{\"extrafunc\":["
				+ "{\"annexphoto\":\"x/f0.jpg\",\"annextxt\":\"充值\",\"annexurl\":\"http://a.example/pay\"},"
				+ "{\"annexphoto\":\"x/f1.jpg\",\"annextxt\":\"商城\",\"annexurl\":\"http://a.example/shop\"}]}");
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.PREF_SMSCONTENT_KEY, "快来用");
		// The launcher stores each function's picture as bd<i>.jpg.
		assertTrue(DownLoadManager.saveBmpFile("http://127.0.0.1:" + server.port() + "/img/f1.jpg", "bd1.jpg"));
		// Built before the more screen so that the later logout and exit clicks can be observed on
		// this instance.
		TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
		ActivityMoreSettings1 more = Robolectric.buildActivity(ActivityMoreSettings1.class).setup().get();

		ListView funcs = more.findViewById(R.id.morefunc_list);
		assertEquals(2, funcs.getAdapter().getCount());
		// Position 1 is the second JSON entry, whose picture was saved as bd1.jpg just above.
		View row = funcs.getAdapter().getView(1, null, funcs);
		assertEquals("商城", ((TextView) row.findViewById(R.id.more_text)).getText().toString());
		// A width above zero shows the row loaded the downloaded bitmap rather than leaving the
		// image empty.
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.more_icon)).getDrawable()).getBitmap();
		assertTrue(icon.getWidth() > 0);
		funcs.performItemClick(row, 1, 1);
		// The web screen is started through the application context, so it is read from the app's
		// shadow and not from the more screen's.
		Intent web = shadowOf(app).getNextStartedActivity();
		// The expected password part depends on the current day of month. On the 7th, for example,
		// it is the MD5 of "pw567807".
		String dd = new SimpleDateFormat("dd").format(new Date());
		String url = "http://a.example/shop?phone=13903000014&passwd=" + MD5.getMD5Str("pw5678" + dd);
		assertEquals(url, web.getStringExtra("data.web.url"));
		// The web screen is built from the captured intent; its title comes from the entry's text
		// and the web view must load the same URL.
		ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, web).setup().get();
		assertEquals("商城", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

		assertEquals(ActivitySettings.class.getName(), started(more, R.id.v_dial_settings));
		assertEquals(ActivitySetCode.class.getName(), started(more, R.id.v_area_code));
		assertEquals(LoginActivity.class.getName(), started(more, R.id.v_chatting));
		// Share starts no named activity, so the intent is checked by action, the empty smsto:
		// data and the body taken from PREF_SMSCONTENT_KEY.
		more.findViewById(R.id.v_share).performClick();
		Intent sms = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("快来用", sms.getStringExtra("sms_body"));

		// Cleared so that the next started service read below can only be the one the update click
		// started.
		shadowOf(app).clearStartedServices();
		more.findViewById(R.id.v_update).performClick();
		assertEquals(UpdateService.class.getName(), shadowOf(more).getNextStartedService().getComponent().getClassName());
		assertTrue(more.dialog.isShowing());
		assertEquals("正在检查更新，请稍候...",
				((TextView) more.dialog.findViewById(R.id.dialog_textview_message)).getText().toString());

		// Logout clears the first-launch flag and has the home activity start an activity for
		// result with request code 101, while home itself stays open.
		more.findViewById(R.id.v_logout).performClick();
		assertFalse(prefs().getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY));
		assertEquals(101, shadowOf(home).getNextStartedActivityForResult().requestCode);
		assertFalse(home.isFinishing());
		// Exit, unlike logout, finishes the home activity.
		more.findViewById(R.id.v_exit).performClick();
		assertTrue(home.isFinishing());
	}

	/**
	 * Clicking edit shows the input dialog; ShadowDialog.getLatestDialog returns the most recently
	 * shown dialog, which is that one.
	 */
	private static Dialog editCode(ActivitySetCode screen) {
		screen.findViewById(R.id.setcode_edit).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void areaCodeIsSetAndPutBeforeLocalNumbers() {
		ActivitySetCode screen = Robolectric.buildActivity(ActivitySetCode.class).setup().get();
		TextView value = screen.findViewById(R.id.setcode_value);
		// With no prefix stored the value shows the unset text.
		assertEquals("未设置", value.getText().toString());
		Dialog input = editCode(screen);
		assertTrue(input instanceof DialogInput);
		assertEquals("区号设置", ((TextView) input.findViewById(R.id.dialog_textview_title)).getText().toString());
		assertEquals("请输入本地区号", ((TextView) input.findViewById(R.id.textview_input)).getText().toString());
		((EditText) input.findViewById(R.id.edittext_input)).setText(" 0755 ");
		input.findViewById(R.id.dialog_btn_ok).performClick();
		// The typed " 0755 " is trimmed before storing, so the preference and the label both read
		// "0755".
		assertFalse(input.isShowing());
		assertEquals("0755", prefs().getPreferenceStringValue(CallBackPreferencesWrapper.PREF_PREFIX_KEY));
		assertEquals("0755", value.getText().toString());
		// The dash is dropped and the stored prefix prepended: "8765-4321" becomes "87654321",
		// then "075587654321".
		assertEquals("075587654321", StringTools.convertToCallPhoneNumber("8765-4321"));
	}

	@Test
	public void areaCodeInputCancelKeepsTheCodeAndEmptyOkClearsIt() {
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.PREF_PREFIX_KEY, "0755");
		ActivitySetCode screen = Robolectric.buildActivity(ActivitySetCode.class).setup().get();
		TextView value = screen.findViewById(R.id.setcode_value);
		Dialog input = editCode(screen);
		EditText field = input.findViewById(R.id.edittext_input);
		// The dialog opens prefilled with the stored prefix.
		assertEquals("0755", field.getText().toString());
		field.setText("010");
		// Cancel discards the edit to "010", so both the preference and the label keep "0755".
		input.findViewById(R.id.dialog_btn_cancel).performClick();
		assertFalse(input.isShowing());
		assertEquals("0755", prefs().getPreferenceStringValue(CallBackPreferencesWrapper.PREF_PREFIX_KEY));
		assertEquals("0755", value.getText().toString());

		input = editCode(screen);
		((EditText) input.findViewById(R.id.edittext_input)).setText("");
		// OK on an empty field clears the prefix, so the label goes back to the unset text.
		input.findViewById(R.id.dialog_btn_ok).performClick();
		assertEquals("未设置", value.getText().toString());
		// With no prefix stored, a local number is returned unchanged.
		assertEquals("87654321", StringTools.convertToCallPhoneNumber("87654321"));
	}
}
