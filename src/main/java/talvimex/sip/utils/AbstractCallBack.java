/*
 * Declares the server requests as abstract methods that return response text, and gives subclasses
 * the shared GET and form POST helpers and an HTML body extractor. getInstance keeps one
 * MyCallBack for the current application context; both helpers funnel into request, which turns
 * every failure into null.
 */
package talvimex.sip.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import talvimex.sip.ui.MyApplication;

/**
 * The requests the app makes to its callback platform, and the HTTP helpers they use.
 * getInstance gives the one MyCallBack of the application.
 */
public abstract class AbstractCallBack {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	private static AbstractCallBack instance = null;

	protected Context context;
	protected INativeInterface iNative;

	/**
	 * Keeps the application context from the moment of construction; getInstance compares against
	 * it to decide on a rebuild.
	 */
	protected AbstractCallBack() {
		context = MyApplication.getContext();
		iNative = new INativeInterface();
	}

	/**
	 * Built again only if the application context changed (a new application, as in tests).
	 */
	public static synchronized AbstractCallBack getInstance() {
		// Compares by identity, not equals; synchronized so two threads cannot build two instances
		// at once.
		if (instance == null || instance.context != MyApplication.getContext()) {
			instance = new MyCallBack();
		}
		return instance;
	}

	public abstract String getMainUrl();

	public abstract String login(String user, String password);

	public abstract String call(String user, String phone);

	public abstract String getCallResources();

	public abstract String getBalance(String user);

	public abstract String getBalanceOnly(String user);

	public abstract String register(String number, String pwd, String aid);

	public abstract String recharge(String user, String type, String value, String cardno, String cardpwd);

	public abstract String leaveMessage(String user, String message);

	public abstract String sendContent(String org, String dest);

	public abstract String getPassword(String user);

	public abstract String changePassword(String user, String password, String newPassword);

	public abstract String getNews();

	public abstract String getLocal(String phone);

	public abstract String getConfigUpdate();

	public abstract String getVerifyCode(String username, String invite);

	public abstract String verifyLogin(String name, String pwd, String verifyCode,
			double latitude, double longitude, String agent);

	public abstract String getPwdVerifyCode(String username);

	public abstract String verifyFindPwd(String username, String yzm);

	public abstract String getDialAD();

	public abstract String getMoreFunc(String password);

	public abstract String getNewIp();

	public abstract String getServerState();

	public abstract String getFoundUrl();

	/**
	 * GET; the body as UTF-8 text, null on any failure or an answer other than 200.
	 */
	public String doGet(String url) {
		return doGet(url, "UTF-8");
	}

	/**
	 * charset decodes the response only; passing no form makes request send a GET.
	 */
	public String doGet(String url, String charset) {
		return request(url, null, charset);
	}

	/**
	 * Form-encoded POST of the pairs; same rule as doGet.
	 */
	public String doPost(String url, HashMap<String, String> pairs) {
		// Keys and values are URL-encoded as UTF-8 and joined in the map's iteration order, so {a:
		// "1 2"} becomes a=1+2.
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : pairs.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			// An exception while encoding returns null before any connection is made.
			return null;
		}
		// An empty map still gives a non-null form, so the request is still a POST, with an empty
		// body.
		return request(url, form.toString(), "UTF-8");
	}

	private String request(String url, String form, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				// The form is always sent as UTF-8; the charset argument affects only how the
				// answer is decoded.
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			// The whole body is buffered before decoding, so multi-byte characters are never split
			// across reads.
			return new String(body.toByteArray(), charset);
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * null stays null; an HTML page gives the text inside its body element; anything else comes
	 * back trimmed.
	 */
	public String parseHtml(String s) {
		if (s == null) {
			return null;
		}
		// Tags are searched in a lower-case copy so <BODY> matches too, while the result is cut
		// from the original to keep its case. For "<html><body class=x> Hi </body></html>", start
		// finds <body, open finds the > after it, and the result is "Hi".
		String lower = s.toLowerCase();
		int start = lower.indexOf("<body");
		int end = lower.lastIndexOf("</body>");
		if (start > -1 && end > start) {
			int open = lower.indexOf('>', start);
			if (open > -1 && open < end) {
				return s.substring(open + 1, end).trim();
			}
		}
		// Reached when either tag is missing, </body> does not come after <body, or the opening
		// tag has no > before </body>.
		return s.trim();
	}
}
