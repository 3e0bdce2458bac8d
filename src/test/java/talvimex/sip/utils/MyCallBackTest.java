/*
 * Exercises each AbstractCallBack request against the test server started in AppTestBase. It
 * covers the full signed-in flow, values carrying URL characters, empty or refused input,
 * unreachable hosts, place lookup, spare-address switching and the password transform. Some tests
 * change shared process state: the origin address, the proxy port system property and
 * ActivityLauncher.ipArray. Preferences are renewed for each test by AppTestBase, while the
 * property and the array are put back in finally blocks.
 */
package talvimex.sip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static talvimex.sip.utils.CallBackPreferencesWrapper.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

import talvimex.sip.db.DBAdapter;
import talvimex.sip.ui.ActivityLauncher;

/** The requests the app makes to its platform, answered by the stand-in. */
public class MyCallBackTest extends AppTestBase {

	private static final String OK = "{\"msg\":\"0\"}";

	@Test
	public void everyRequestOfASignedInUser() {
		String phone = "13577010001";
		String host = "127.0.0.1:" + server.port();
		AbstractCallBack cb = AbstractCallBack.getInstance();
		assertEquals(OK, cb.getVerifyCode(phone, ""));
		// server.lastCode returns the code the server issued for this phone on the previous
		// request, so getVerifyCode must come first.
		assertEquals(OK, cb.verifyLogin(phone, "Pass12", server.lastCode(phone), 30.5, 114.3, ""));
		String login = cb.login(phone, "Pass12");
		assertTrue(login, login.startsWith("{\"msg\":\"0\",\"shake\":\""));
		// The shake value from the login reply is stored with the phone and the transformed
		// password, as a signed-in app would, because later requests are checked against them.
		prefs().setPreferenceStringValue(SHAKE, StringTools.getValue(login, "\"shake\":\"", "\""));
		prefs().setPhoneNumber(phone);
		prefs().setPassword(MyCallBack.cryptDataByPwd("Pass12"));
		// the server checks md5(shake + digits 4-7 of the callee + password)
		assertEquals(OK, cb.call(phone, "+86 138 0013 8000"));
		assertEquals("10.00", cb.getBalanceOnly(phone));
		assertEquals("10.00:100", cb.getNews());
		assertEquals("10.00:100", cb.getBalance(phone));
		assertEquals("留言已提交", cb.leaveMessage(phone, "通话清晰"));
		assertTrue(server.messages().contains(phone + ": 通话清晰"));
		assertEquals("密码修改成功", cb.changePassword(phone, "Pass12", "Pass34"));
		assertTrue(cb.login(phone, "Pass34").startsWith("{\"msg\":\"0\""));
		assertEquals("", cb.getConfigUpdate());
		// After the server is given a release URL, getConfigUpdate returns it; before that it
		// returns "".
		server.setNewRelease("http://" + host + "/app.apk");
		assertEquals("http://" + host + "/app.apk", cb.getConfigUpdate());
		assertTrue(cb.getDialAD().contains("\"phonenumber\":\"138\""));
		assertTrue(cb.getMoreFunc("Pass34").contains("\"findpage\":{\"foundtxt1\""));
		assertTrue(cb.getCallResources().contains("\"loginpicture\":\"" + host + "/img/login.jpg\""));
		assertTrue(cb.getNewIp().contains("<span style='display:none'>"));
		assertEquals("{\"State\":\"ok\"}", cb.getServerState());
		assertEquals("http://" + host + "/web/found", cb.getFoundUrl());
		assertEquals(OK, cb.getPwdVerifyCode(phone));
		assertEquals(OK, cb.verifyFindPwd(phone, server.lastCode(phone)));
		// no server behind these; the native library refuses recharge and the main address
		assertEquals("注册失败：错误代码", cb.register(phone, "Pass34", "1"));
		assertEquals("发送失败：错误代码", cb.sendContent(phone, "13800138000"));
		assertEquals("找回密码失败", cb.getPassword(phone));
		assertEquals("充值失败，请检查网络！", cb.recharge(phone, MyConfig.RECHARGE_TYPE_YD, "50", "1234", "5678"));
		assertEquals("", cb.getMainUrl());
	}

	@Test
	public void typedValuesWithUrlCharactersReachTheServerWhole() {
		String phone = "13577010005";
		AbstractCallBack cb = AbstractCallBack.getInstance();
		assertEquals(OK, cb.getVerifyCode(phone, ""));
		// '#' would end the address, '&' would start another value
		assertEquals(OK, cb.verifyLogin(phone, "Reg#12", server.lastCode(phone), 0, 0, ""));
		assertTrue(cb.login(phone, "Reg#12").startsWith("{\"msg\":\"0\""));
		// The old and new passwords carry '#' and '&'; logging in with the new one afterwards
		// proves both arrived unaltered.
		assertEquals("密码修改成功", cb.changePassword(phone, "Reg#12", "New&34"));
		assertTrue(cb.login(phone, "New&34").startsWith("{\"msg\":\"0\""));
	}

	@Test
	public void emptyFieldsAndPasswordChangeRefusals() {
		String phone = "13577010002";
		// The account is created directly on the server, skipping the verify-code steps.
		server.addAccount(phone, "Secret1", 0);
		AbstractCallBack cb = AbstractCallBack.getInstance();
		assertEquals("操作失败：密码错误，请联系客服", cb.changePassword(phone, "Secret2", "Secret3"));
		// An unknown account makes the server answer result 2, which the reply repeats after the
		// unknown-code text.
		assertEquals("操作失败：未知错误代码{\"result\":\"2\"}", cb.changePassword("13577010003", "a", "b"));
		assertEquals("密码不能为空！", cb.changePassword(phone, "Secret1", ""));
		assertEquals("手机号码或密码不能为空！", cb.login(phone, ""));
		// A number made only of dashes counts as empty.
		assertEquals("拨打的号码不能为空！", cb.call(phone, "--"));
		// a short service number reaches the server, which refuses it
		assertEquals("{\"msg\":\"验证失败，请重新登录\"}", cb.call(phone, "10086"));
		assertEquals("获取信息失败", cb.getBalanceOnly(""));
		assertEquals("获取信息失败", cb.getBalance(""));
		assertEquals("参数不能为空！", cb.leaveMessage(phone, ""));
		assertEquals("注册信息不能为空！", cb.register(phone, "", "1"));
		assertEquals("内容不能为空！", cb.sendContent("", "x"));
		assertEquals("充值卡号或密码不能为空！", cb.recharge(phone, MyConfig.RECHARGE_TYPE_YD, "50", "", "5678"));
		assertEquals("", cb.getLocal(""));
	}

	@Test
	public void failuresWhenNothingAnswers() throws IOException {
		// Points the origin address at a port nothing listens on, so each direct request fails to
		// connect.
		prefs().setPreferenceStringValue(ORIGINIP, "127.0.0.1:" + closedPort());
		prefs().setPassword(MyCallBack.cryptDataByPwd("Secret1"));
		AbstractCallBack cb = AbstractCallBack.getInstance();
		String phone = "13577010004";
		String failed = "网络连接失败";
		assertEquals("登录失败，请检查网络！", cb.login(phone, "Secret1"));
		assertEquals("呼叫失败，请检查网络！", cb.call(phone, "13800138000"));
		assertEquals("余额查询失败", cb.getBalanceOnly(phone));
		assertEquals("获取信息失败", cb.getCallResources());
		for (String reply : new String[] {cb.getVerifyCode(phone, ""), cb.verifyLogin(phone, "Secret1", "1234", 0, 0, ""),
				cb.getPwdVerifyCode(phone), cb.verifyFindPwd(phone, "1234"), cb.getDialAD(), cb.getMoreFunc("Secret1"),
				cb.getServerState()}) {
			assertEquals(failed, reply);
		}
		// the other hosts are reached through the proxy
		String proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		try {
			assertEquals(failed, cb.getNewIp());
			assertEquals(failed, cb.getFoundUrl());
			assertEquals("获取消息失败", cb.getNews());
			assertEquals("网络错误", cb.leaveMessage(phone, "hello"));
			assertEquals("修改失败，请检查网络！", cb.changePassword(phone, "a", "b"));
			assertEquals("", cb.getConfigUpdate());
			assertEquals("", cb.getLocal("18602109999"));
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	@Test
	public void placesComeFromTheLocalTableThenTheLookupServerWhichIsCached() {
		DBAdapter db = new DBAdapter(app).open();
		db.insertData();
		AbstractCallBack cb = AbstractCallBack.getInstance();
		// Mobile numbers are looked up by their first seven digits and landlines by their area
		// code, all from the local table filled above.
		assertEquals("北京", cb.getLocal("13800131234"));
		assertEquals("北京", cb.getLocal("01062345678"));
		assertEquals("杭州", cb.getLocal("057187654321"));
		assertEquals("", db.getLocal("1860210"));
		// "1860210" is not in the table, so the place comes from the lookup server and is then
		// stored under that prefix.
		assertEquals("上海上海联通", cb.getLocal("18602101234"));
		assertEquals("上海上海联通", db.getLocal("1860210"));
		// what the lookup server does not know stays unknown and is not stored
		assertEquals("", cb.getLocal("02887654321"));
		assertEquals("", db.getLocal("0288"));
		db.close();
	}

	@Test
	public void checkIpMovesToTheNextSpareAddressWhileTheServerIsDown() {
		// Three spare addresses and an empty fourth slot; ipArray is static and shared, so its
		// first four entries are saved and restored.
		String[] spare = {"127.0.0.1:1", "127.0.0.1:2", "127.0.0.1:3", null};
		String[] saved = Arrays.copyOf(ActivityLauncher.ipArray, 4);
		System.arraycopy(spare, 0, ActivityLauncher.ipArray, 0, 4);
		try {
			MyCallBack cb = (MyCallBack) AbstractCallBack.getInstance();
			String origin = prefs().getPreferenceStringValue(ORIGINIP);
			cb.checkIp();
			// While the server counts as up, checkIp leaves the origin address alone.
			assertEquals(origin, prefs().getPreferenceStringValue(ORIGINIP));
			prefs().setPreferenceBooleanValue(ISSERVEROK, false);
			for (int i = 0; i < 4; i++) {
				cb.checkIp();
				// Each call moves to the current spare slot and advances the index modulo 3. For i
				// = 2 it takes spare[2] and stores index 0; for i = 3 it takes spare[0] and stores
				// index 1.
				assertEquals(spare[i % 3], prefs().getPreferenceStringValue(ORIGINIP));
				assertEquals((i + 1) % 3, prefs().getPreferenceIntegerValue(SPARE_IP_INDEX));
			}
			// an empty slot leaves the address as it is
			prefs().setPreferenceStringValue(SPARE_IP_INDEX, "3");
			// Slot 3 is null, so the address stays spare[0] and the index wraps to 0.
			cb.checkIp();
			assertEquals(spare[0], prefs().getPreferenceStringValue(ORIGINIP));
			assertEquals(0, prefs().getPreferenceIntegerValue(SPARE_IP_INDEX));
		} finally {
			System.arraycopy(saved, 0, ActivityLauncher.ipArray, 0, 4);
		}
	}

	@Test
	public void passwordTransformIsItsOwnInverse() {
		// Letters are mirrored within the alphabet with their case flipped (a↔Z, c↔X), digits
		// shift by 5 modulo 10 (0→5, 9→4) and other characters are unchanged. Applying it twice
		// therefore gives back the input.
		assertEquals("ZYXcba564_-@ ", MyCallBack.cryptDataByPwd("abcXYZ019_-@ "));
		assertEquals("abcXYZ019_-@ ", MyCallBack.cryptDataByPwd("ZYXcba564_-@ "));
		assertNull(MyCallBack.cryptDataByPwd(""));
		assertNull(MyCallBack.cryptDataByPwd(null));
		char[] longPwd = new char[600];
		Arrays.fill(longPwd, 'a');
		String crypted = MyCallBack.cryptDataByPwd(new String(longPwd));
		assertEquals(600, crypted.length());
		// Of 600 characters the length is kept; index 511 is transformed ('a' to 'Z') while index
		// 512 comes back as '\0'.
		assertEquals('Z', crypted.charAt(511));
		assertEquals('\0', crypted.charAt(512));
	}

	/**
	 * Binding port 0 picks a free port; the socket closes on return, leaving a port with no
	 * listener.
	 */
	private static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
