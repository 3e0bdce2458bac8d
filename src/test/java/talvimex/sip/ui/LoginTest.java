/*
 * Robolectric tests of ActivityLogin, ActivityRegister and ActivityFindPwd against the local test
 * server. The tests type into fields with set and click buttons. Results are read from the latest
 * dialog's message, the latest toast, preferences, broadcasts and the SIP account rows behind
 * SipProfile.ACCOUNT_URI. The register and recovery screens are built through withCountdown, which
 * records the name of each screen's countdown handler field for silenceCountdowns to replace after
 * the test. Offline cases use a null active network, and unreachable-server cases use a closed
 * local port.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvimex.sip.utils.CallBackPreferencesWrapper.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.normetix.db.DBProvider;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import talvimex.baidianlianmen.R;
import talvimex.sip.api.SipProfile;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.MyCallBack;

/** Sign in, register and password recovery. */
public class LoginTest extends AppTestBase {

	/** Screens whose 30 s countdown thread outlives the test, with the name of the handler it sends to. */
	private final Map<Activity, String> countdowns = new HashMap<>();

	/** Later ticks go to a handler that does nothing, so no old screen lays out while the next test starts. */
	@After
	public void silenceCountdowns() {
		// A Handler with no handleMessage override drops every message. setField looks the field
		// up by name, so the names passed to withCountdown must match the screens' fields.
		countdowns.forEach((activity, field) -> ReflectionHelpers.setField(activity, field, new Handler(Looper.getMainLooper())));
	}

	private <T extends Activity> T withCountdown(Class<T> type, String handlerField) {
		T activity = Robolectric.buildActivity(type).setup().get();
		// Recorded only for screens built here, since only these are silenced after the test.
		countdowns.put(activity, handlerField);
		return activity;
	}

	@Test
	public void firstRunWelcomeThenSignInStoresTheAccount() {
		String phone = "13577010301";
		server.addAccount(phone, "Login12", 10);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// On a first run, the login screen starts ActivityWelcome and clears IS_FRIST_RUN.
		Intent welcome = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivityWelcome.class.getName(), welcome.getComponent().getClassName());
		assertFalse(prefs().getPreferenceBooleanValue(IS_FRIST_RUN));
		signInOn(login, phone, "Login12");
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(phone, prefs().getPhoneNumber());
		assertEquals(phone, prefs().getUsername());
		// The stored password is the cryptDataByPwd form, not the typed text.
		assertEquals(MyCallBack.cryptDataByPwd("Login12"), prefs().getPassword());
		assertTrue(prefs().getPreferenceBooleanValue(PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY));
		// the stored shake token and password are what the server wants for a call
		assertEquals("{\"msg\":\"0\"}", AbstractCallBack.getInstance().call(phone, "13800138000"));
		// The SIP account row, by contrast, keeps the password as typed.
		assertAccount(phone, "Login12");
		// A successful login sends a broadcast asking the SIP service to restart.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "bdlm.sip.service.ACTION_SIP_REQUEST_RESTART".equals(i.getAction())));
	}

	@Test
	public void loginChecksAndFailures() throws Exception {
		// Cleared first, so no welcome screen starts.
		prefs().setPreferenceBooleanValue(IS_FRIST_RUN, false);
		String phone = "13577010302";
		server.addAccount(phone, "Login12", 10);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertNull(shadowOf(login).getNextStartedActivity());
		signInOn(login, "", "Login12");
		assertEquals("手机号码不能为空！", dialogText());
		// Ten digits, one short of the eleven in the account numbers, are rejected as an invalid
		// number.
		signInOn(login, "1357701030", "Login12");
		assertEquals("请输入正确的手机号码！", dialogText());
		signInOn(login, phone, "");
		assertEquals("密码不能为空！", dialogText());
		// The button is disabled while the password field is empty.
		assertFalse(login.findViewById(R.id.user_login).isEnabled());
		signInOn(login, phone, "Login13");
		// With the wrong password, the server's refusal appears in a dialog after the request
		// returns.
		waitFor(() -> "账号或密码错误".equals(dialogText()));
		try (ServerSocket closed = new ServerSocket(0)) {
			prefs().setPreferenceStringValue(ORIGINIP, "127.0.0.1:" + closed.getLocalPort());
		}
		signInOn(login, phone, "Login12");
		waitFor(() -> "登录失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
		// With no active network, the toast appears at once, with no wait.
		noNetwork();
		signInOn(login, phone, "Login12");
		assertEquals("登录失败，网络不通畅!", ShadowToast.getTextOfLatestToast());
		// None of the failures stores the number.
		assertFalse(login.isFinishing());
		assertEquals("", prefs().getPhoneNumber());
	}

	@Test
	public void returningUserAndRegisterBroadcast() {
		String phone = "13577010303";
		// An earlier sign-in fills both fields, with the password shown as typed.
		signIn(phone, "Again12");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertEquals(phone, text(login, R.id.et_number));
		assertEquals("Again12", text(login, R.id.et_pwd));
		login.findViewById(R.id.user_login).performClick();
		waitFor(login::isFinishing);
		ActivityLogin next = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		next.findViewById(R.id.user_login).performClick();
		waitFor(next::isFinishing);
		// the second login updates the SIP account instead of adding one
		assertAccount(phone, "Again12");
		ActivityLogin open = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// A one-element array and an empty password are both ignored, so the number field is
		// unchanged after the looper runs.
		app.sendBroadcast(new Intent(ConstValues.ACTION_REGISTER).putExtra(ConstValues.ACTION_REGISTER_DATA, new String[] {"13577010304"}));
		app.sendBroadcast(new Intent(ConstValues.ACTION_REGISTER).putExtra(ConstValues.ACTION_REGISTER_DATA, new String[] {"13577010304", ""}));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(phone, text(open, R.id.et_number));
		// A full number-and-password pair fills both fields.
		app.sendBroadcast(new Intent(ConstValues.ACTION_REGISTER).putExtra(ConstValues.ACTION_REGISTER_DATA, new String[] {"13577010304", "New123"}));
		waitFor(() -> "New123".equals(text(open, R.id.et_pwd)));
		assertEquals("13577010304", text(open, R.id.et_number));
	}

	@Test
	public void registerWithVoiceCodeAndLocation() throws Exception {
		String phone = "13577010401";
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.25);
		here.setLongitude(121.5);
		// This fix is what the register screen keeps in its static latitude, checked at the end.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ActivityRegister reg = withCountdown(ActivityRegister.class, "handle");
		TextView getCode = reg.findViewById(R.id.getVerifyCode);
		assertFalse(getCode.isEnabled());
		set(reg, R.id.edit_number, phone);
		// Both buttons enable once a number is typed.
		assertTrue(getCode.isEnabled() && reg.findViewById(R.id.next).isEnabled());
		getCode.performClick();
		// A confirmation dialog naming the number comes before the code request, and OK sends the
		// request.
		assertTrue(dialogText().contains(phone));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor(() -> "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()));
		assertCountdown(getCode);
		set(reg, R.id.edit_password, "Reg123");
		set(reg, R.id.edit_verify_code, server.lastCode(phone));
		// The code came from server.lastCode, which holds the code issued for this number.
		reg.findViewById(R.id.next).performClick();
		waitFor(() -> "注册成功".equals(dialogText()));
		// the screen stays until the success dialog is closed
		assertFalse(reg.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor(reg::isFinishing);
		// The last broadcast is ACTION_REGISTER with the new number and password, the pair that
		// returningUserAndRegisterBroadcast shows filling an open login screen.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent told = sent.get(sent.size() - 1);
		assertEquals(ConstValues.ACTION_REGISTER, told.getAction());
		assertArrayEquals(new String[] {phone, "Reg123"}, told.getStringArrayExtra(ConstValues.ACTION_REGISTER_DATA));
		// A new account's balance reads 10.00.
		assertEquals("10.00", AbstractCallBack.getInstance().getBalanceOnly(phone));
		// latitude is a private static field, so it is read with getDouble(null).
		java.lang.reflect.Field lat = ActivityRegister.class.getDeclaredField("latitude");
		lat.setAccessible(true);
		assertEquals(31.25, lat.getDouble(null), 0);
	}

	@Test
	public void registerChecksTermsAndRefusals() {
		String phone = "13577010402";
		ActivityRegister reg = withCountdown(ActivityRegister.class, "handle");
		// the agree toggle turns the next button off and on, even with no number typed
		reg.findViewById(R.id.agreeRules).performClick();
		// The toggle drives the next button's enabled state directly, whatever the fields hold.
		assertFalse(reg.findViewById(R.id.next).isEnabled());
		reg.findViewById(R.id.agreeRules).performClick();
		assertTrue(reg.findViewById(R.id.next).isEnabled());
		reg.findViewById(R.id.next).performClick();
		assertEquals("手机号码不能为空！", dialogText());
		set(reg, R.id.edit_number, phone);
		reg.findViewById(R.id.next).performClick();
		assertEquals("密码不能为空！", dialogText());
		// Five and thirteen characters are outside 6 to 12. Twelve characters pass, so the next
		// check, on the code, fails.
		for (String pwd : new String[] {"12345", "1234567890123"}) {
			set(reg, R.id.edit_password, pwd);
			reg.findViewById(R.id.next).performClick();
			assertEquals("密码长度须为6到12位！", dialogText());
		}
		set(reg, R.id.edit_password, "123456789012");
		reg.findViewById(R.id.next).performClick();
		assertEquals("验证码不能为空!", dialogText());
		set(reg, R.id.edit_verify_code, "0000");
		// A wrong code is refused by the server, and the screen stays open.
		reg.findViewById(R.id.next).performClick();
		waitFor(() -> "验证码错误".equals(dialogText()));
		assertFalse(reg.isFinishing());
		// Cancelling the confirmation sends no request, so the server holds no code.
		reg.findViewById(R.id.getVerifyCode).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
		assertEquals("用户已取消", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCode(phone));
		server.addAccount("13577010403", "x", 0);
		set(reg, R.id.edit_number, "13577010403");
		// A number already on the server is refused when a code is requested.
		reg.findViewById(R.id.getVerifyCode).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor(() -> "该号码已注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
		reg.findViewById(R.id.rules).performClick();
		// The terms open in ActivityWebView at help.php on the test server. The intent is read
		// from the application's queue.
		Intent terms = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityWebView.class.getName(), terms.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + server.port() + "/help.php", terms.getStringExtra("data.web.url"));
		noNetwork();
		Dialog last = ShadowDialog.getLatestDialog();
		// Offline, the toast comes at once and no confirmation opens, so the latest dialog is
		// still the same object.
		reg.findViewById(R.id.getVerifyCode).performClick();
		assertEquals("获取验证码失败，网络不通畅!", ShadowToast.getTextOfLatestToast());
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void passwordRecoveryWithCode() {
		String phone = "13577010501";
		server.addAccount(phone, "Find12", 10);
		ActivityFindPwd find = withCountdown(ActivityFindPwd.class, "handler");
		TextView getCode = find.findViewById(R.id.getPwdVerifyCode);
		// Both buttons start disabled.
		assertFalse(getCode.isEnabled() || find.findViewById(R.id.submit).isEnabled());
		set(find, R.id.edit_forget_number, phone);
		// Unlike registration, no confirmation dialog comes before this request.
		getCode.performClick();
		waitFor(() -> "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()));
		assertCountdown(getCode);
		set(find, R.id.edit_pwd_verify_code, server.lastCode(phone));
		find.findViewById(R.id.submit).performClick();
		// The success dialog keeps the screen open until OK is pressed.
		waitFor(() -> "请求成功".equals(dialogText()));
		assertFalse(find.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor(find::isFinishing);
		// the code is used up on the server
		assertNull(server.lastCode(phone));
	}

	@Test
	public void passwordRecoveryChecksAndRefusals() {
		ActivityFindPwd find = withCountdown(ActivityFindPwd.class, "handler");
		// Checks run in order: number first, then code.
		find.findViewById(R.id.submit).performClick();
		assertEquals("手机号码不能为空", dialogText());
		set(find, R.id.edit_forget_number, "13577010502");
		find.findViewById(R.id.submit).performClick();
		assertEquals("验证码不能为空", dialogText());
		set(find, R.id.edit_pwd_verify_code, "0000");
		find.findViewById(R.id.submit).performClick();
		waitFor(() -> "验证码错误".equals(dialogText()));
		// A number not on the server is refused when a code is requested.
		find.findViewById(R.id.getPwdVerifyCode).performClick();
		waitFor(() -> "该号码未注册".equals(ShadowToast.getTextOfLatestToast()));
		noNetwork();
		find.findViewById(R.id.getPwdVerifyCode).performClick();
		assertEquals("获取验证码失败，网络不通畅!", ShadowToast.getTextOfLatestToast());
	}

	private static void assertCountdown(TextView button) {
		// the countdown runs on its own thread, so its first tick may come after the reply
		waitFor(() -> !button.isEnabled() && button.getText().toString().matches("重新获取\\(\\d+\\)"));
	}

	private static void signInOn(ActivityLogin login, String phone, String pwd) {
		set(login, R.id.et_number, phone);
		set(login, R.id.et_pwd, pwd);
		login.findViewById(R.id.user_login).performClick();
	}

	private void assertAccount(String phone, String pwd) {
		// Exactly one account row must exist. FIELD_DATA holds the typed password, and
		// FIELD_WIZARD is bdlm.
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(phone, c.getString(c.getColumnIndex(SipProfile.FIELD_USERNAME)));
		assertEquals(pwd, c.getString(c.getColumnIndex(SipProfile.FIELD_DATA)));
		assertEquals("bdlm", c.getString(c.getColumnIndex(SipProfile.FIELD_WIZARD)));
		c.close();
	}

	private void noNetwork() {
		// Stays offline for the rest of the test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog has been shown. A dismissed latest dialog is still read.
		return d == null ? null : ((TextView) d.findViewById(R.id.dialog_textview_message)).getText().toString();
	}
}
