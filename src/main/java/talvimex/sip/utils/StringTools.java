package talvimex.sip.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class StringTools {

	/**
	 * null or "".
	 */
	public static boolean isNull(String s) {
		return s == null || s.equals("");
	}

	/**
	 * The text between the first start and the next end after it; "" when either is absent.
	 */
	public static String getValue(String src, String start, String end) {
		if (src == null) {
			return "";
		}
		int i = src.indexOf(start);
		if (i < 0) {
			return "";
		}
		i += start.length();
		// The search for end starts after the start text, so the two cannot overlap.
		int j = src.indexOf(end, i);
		if (j < 0) {
			return "";
		}
		return src.substring(i, j);
	}

	/**
	 * The name with the first occurrence of key highlighted.
	 */
	public static SpannableString getSpanNameString(String name, String key) {
		SpannableString span = new SpannableString(name);
		// An empty key would match at index 0 and give a zero-length span, so it counts as no
		// match.
		int i = isNull(key) ? -1 : name.indexOf(key);
		if (i > -1) {
			span.setSpan(new ForegroundColorSpan(Color.RED), i, i + key.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/**
	 * Digits only, a leading 86/+86/0086 dropped; a 7 or 8 digit local number gets the stored area
	 * code in front.
	 */
	public static String convertToCallPhoneNumber(String number) {
		if (number == null) {
			return "";
		}
		String n = number.replaceAll("[^0-9]", "");
		if (n.startsWith("0086")) {
			n = n.substring(4);
		} else if (n.startsWith("86") && n.length() > 11) {
			n = n.substring(2);
		}
		// Only a 7 or 8 digit number not starting with 0 or 1 gets the prefix: with "020" stored,
		// 8888-0000 becomes 02088880000.
		if ((n.length() == 7 || n.length() == 8) && !n.startsWith("0") && !n.startsWith("1")) {
			n = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(
					CallBackPreferencesWrapper.PREF_PREFIX_KEY) + n;
		}
		return n;
	}

	/**
	 * 11 digits: 1, then 3-9.
	 */
	public static boolean isChinaMobilePhoneNumber(String number) {
		return number != null && number.matches("1[3-9][0-9]{9}");
	}

	/**
	 * Empty, or a negative pseudo-number such as -1 or -2.
	 */
	public static boolean isUnKnownPhoneNumber(String number) {
		return isNull(number) || number.matches("-[0-9]+");
	}

	/**
	 * The text after the last "/"; null stays null.
	 */
	public static String getNameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		// With no "/", lastIndexOf gives -1 and the whole string comes back.
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
