// Stands in for the app's native library, which gives the server address and SIP domain only to
// the release signing certificate. No such key exists here, so it always refuses.
package talvimex.sip.utils;

public class INativeInterface {
	public String getUrl(String certMd5) {
		return "";
	}

	public String getDomain(String certMd5) {
		return "";
	}

	public String recharge(String user, String type, String value, String cardno, String cardpwd,
			String userMd5, String version, String platform, String certMd5) {
		return null;
	}
}
