package talvimex.sip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The number and text rules the calls, logins and downloads rest on. */
public class StringToolsTest extends AppTestBase {

	@Test
	public void callNumberDropsCountryCodeAndAddsAreaCodeToLocalNumbers() {
		// Local numbers of seven or eight digits that do not start with 0 or 1 get this area code.
		prefs().setPreferenceStringValue(CallBackPreferencesWrapper.PREF_PREFIX_KEY, "010");
		// Spaces and dashes are dropped first. Then 0086 or 86 is removed, though not from an
		// 8-digit local number.
		assertEquals("13800138000", StringTools.convertToCallPhoneNumber("+86 138-0013-8000"));
		assertEquals("13800138000", StringTools.convertToCallPhoneNumber("008613800138000"));
		assertEquals("13800138000", StringTools.convertToCallPhoneNumber("8613800138000"));
		// a local number that starts with 86 keeps it
		assertEquals("01086123456", StringTools.convertToCallPhoneNumber("86123456"));
		assertEquals("01062345678", StringTools.convertToCallPhoneNumber("6234-5678"));
		assertEquals("0106234567", StringTools.convertToCallPhoneNumber("6234567"));
		assertEquals("01062345678", StringTools.convertToCallPhoneNumber("0086 62345678"));
		// numbers starting with 0 or 1 and other lengths are left as they are
		assertEquals("02162345678", StringTools.convertToCallPhoneNumber("021-62345678"));
		assertEquals("12345678", StringTools.convertToCallPhoneNumber("12345678"));
		assertEquals("", StringTools.convertToCallPhoneNumber(null));
	}

	@Test
	public void mobileAndUnknownNumbers() {
		assertTrue(StringTools.isChinaMobilePhoneNumber("13800138000"));
		assertFalse(StringTools.isChinaMobilePhoneNumber("12800138000"));
		// A number of ten digits is not taken as a mobile number.
		assertFalse(StringTools.isChinaMobilePhoneNumber("1380013800"));
		assertFalse(StringTools.isChinaMobilePhoneNumber("+8613800138000"));
		assertFalse(StringTools.isChinaMobilePhoneNumber(null));
		assertTrue(StringTools.isUnKnownPhoneNumber(null));
		assertTrue(StringTools.isUnKnownPhoneNumber(""));
		// Besides null and empty, only the exact string "-1" marks an unknown number.
		assertTrue(StringTools.isUnKnownPhoneNumber("-1"));
		assertFalse(StringTools.isUnKnownPhoneNumber("-"));
		assertFalse(StringTools.isUnKnownPhoneNumber("10086"));
		assertFalse(StringTools.isUnKnownPhoneNumber("-1a"));
	}

	@Test
	public void valuesBetweenMarksAndNamesFromUrls() {
		assertEquals("ok", StringTools.getValue("{\"State\":\"ok\"}", "\"State\":\"", "\""));
		// the end mark is looked for after the start mark only
		assertEquals("y", StringTools.getValue("]x[y]", "[", "]"));
		assertEquals("", StringTools.getValue("[abc", "[", "]"));
		assertEquals("", StringTools.getValue(null, "[", "]"));
		assertEquals("login.jpg", StringTools.getNameFromUrl("127.0.0.1:80/img/login.jpg"));
		// A URL ending in / has no name and gives "", while null gives null.
		assertEquals("", StringTools.getNameFromUrl("host/dir/"));
		assertNull(StringTools.getNameFromUrl(null));
	}
}
