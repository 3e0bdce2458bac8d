// Stand-in for the app's callback platform (the "originip" server: /State.php, /webvos/*.php, /show.php,
// /getSystemGlobal.php, /getcallwaitphoto.php, its pictures and music, /help.php) and for the other hosts the
// code names (api.example, config.example, ip.example, found.example, life.tenpay.com), which reach it through
// the JVM proxy settings. It answers by path, keeps accounts in memory, and prints one line where the real
// platform would call a phone or send an SMS.
package talvimex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

/**
 * Every route is answered from one handler on the pool's threads, so accounts and codes sit in
 * concurrent maps and newRelease is volatile: test hooks write them from another thread while
 * requests read them.
 */
public class StandInServer {

	private static final String TAG = "StandInServer: ";
	/**
	 * New accounts from /webvos/register.php start with this; money() shows 1000 cents as "10.00".
	 */
	private static final long START_CENTS = 1000; // 10.00 元 for a new account
	/**
	 * /baidian/login.php divides the balance by this to give its "uid" minute count: 1000 cents
	 * gives 100.
	 */
	private static final long CENTS_PER_MINUTE = 10; // 0.10 元 a minute
	/**
	 * /show.php makes one ad per prefix, in this order, with picture /ad/<prefix>.jpg and page
	 * /web/ad<prefix>.
	 */
	private static final String[] AD_PREFIXES = {"138", "139", "186"};
	/** 7-digit prefix -> province, city, supplier (the lookup server's table). */
	private static final Map<String, String[]> PLACES = new HashMap<String, String[]>();
	static {
		PLACES.put("1380013", new String[] {"北京", "北京", "移动"});
		PLACES.put("1392000", new String[] {"广东", "广州", "移动"});
		PLACES.put("1860210", new String[] {"上海", "上海", "联通"});
		PLACES.put("1330280", new String[] {"四川", "成都", "电信"});
	}

	private static class Account {
		/**
		 * register stores crypt of the sent pass and login compares crypt of the sent pass with
		 * it; crypt is its own inverse, so a client that sends crypt(x) ends with x stored; shake
		 * stays null until the first login, and /webvos/call.php refuses until then.
		 */
		String pass, shake; // plain password, token of the last login
		long cents;
		Account(String pass, long cents) { this.pass = pass; this.cents = cents; }
	}

	private final HttpServer server;
	/**
	 * The threads are daemons, so they alone do not keep the JVM running.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final List<String> messages = new CopyOnWriteArrayList<String>();
	private final Random random = new Random();
	private final byte[] jpeg = makeJpeg();
	private final byte[] wav = makeWav();
	private volatile String newRelease = "";

	public StandInServer(int port) throws IOException {
		// Binds to loopback only; port 0 lets the system pick a free port, which port() then
		// reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	public static StandInServer start() throws IOException {
		return start(0);
	}

	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer(port);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		// Stops at once without waiting for open exchanges, then interrupts any handler threads
		// still running.
		server.stop(0);
		pool.shutdownNow();
	}

	/** Test hook: the download address config.example /baidian/sms.php gives ("" or null: none). */
	public void setNewRelease(String url) {
		// A null is kept as "", so /baidian/sms.php then sends an empty body, which reply() sends
		// with no content.
		newRelease = url == null ? "" : url;
	}

	/** Test hook: the last verification code made for the phone (voice or SMS), null when none. */
	public String lastCode(String phone) {
		return codes.get(phone);
	}

	/** Test hook: an account with a plain password and a balance in 元. */
	public void addAccount(String phone, String password, double balance) {
		// The balance is rounded to whole cents, so 12.345 becomes 1235 cents; an existing account
		// for the phone is replaced.
		accounts.put(phone, new Account(password, Math.round(balance * 100)));
	}

	/** The messages left through /baidian/toushu.php, as "phone: text". */
	public List<String> messages() {
		// Returns the live list, so later messages show up in it without calling again.
		return messages;
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(TAG + "listening on 127.0.0.1:" + s.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			String host = "127.0.0.1:" + port();
			// A missing phone becomes "", which matches no account, so a is null for every route
			// that needs one.
			String phone = p.getOrDefault("phone", "");
			Account a = accounts.get(phone);
			String out;
			switch (path) {
			case "/State.php":
				out = "{\"State\":\"ok\"}";
				break;
			case "/webvos/getaccount.php":
				// Eleven digits, a 1 and then 3 to 9: 13800138000 passes, 12800138000 and
				// 1380013800 do not.
				if (!phone.matches("1[3-9]\\d{9}")) {
					out = msg("请输入正确的手机号码");
				} else if (a != null) {
					out = msg("该号码已注册，请直接登录");
				} else {
					// The code is printed rather than sent; lastCode() returns it for tests.
					System.out.println(TAG + "voice call to " + phone + ": verification code " + newCode(phone));
					out = msg("0");
				}
				break;
			case "/webvos/register.php":
				// The code must be the last one made for this phone and is used up on success;
				// registering a phone that already has an account replaces that account.
				if (!useCode(phone, p.get("code"))) {
					out = msg("验证码错误");
				} else {
					accounts.put(phone, new Account(crypt(p.get("pass")), START_CENTS));
					out = msg("0");
				}
				break;
			case "/webvos/login.php":
				if (a == null || !a.pass.equals(crypt(p.get("pass")))) {
					out = msg("账号或密码错误");
				} else {
					// Each login makes a new eight-hex-digit token, so a token from an earlier
					// login no longer passes /webvos/call.php.
					a.shake = String.format("%08x", random.nextInt());
					out = "{\"msg\":\"0\",\"shake\":\"" + a.shake + "\"}";
				}
				break;
			case "/webvos/call.php": {
				String call = p.getOrDefault("call", "");
				// A leading 9 asks for a hidden caller id and is stripped before the number is
				// checked, so "913800138000" calls 13800138000.
				boolean hidden = call.startsWith("9");
				String callee = hidden ? call.substring(1) : call;
				if (a == null || a.shake == null || callee.length() < 7
						|| !md5(a.shake + callee.substring(3, 7) + a.pass).equals(p.get("shake"))) {
					out = msg("验证失败，请重新登录");
				} else if (a.cents <= 0) {
					out = msg("余额不足，请充值");
				} else {
					System.out.println(TAG + "callback: ringing " + phone + ", then " + callee
							+ (hidden ? " (caller id hidden)" : " (caller id shown)"));
					out = msg("0");
				}
				break;
			}
			case "/webvos/yue.php":
				// Unlike most routes this answers with bare text, such as "12.34", not JSON.
				out = a == null ? "账号不存在" : money(a.cents);
				break;
			case "/webvos/getpass.php":
				if (a == null) {
					out = msg("该号码未注册");
				} else {
					System.out.println(TAG + "SMS to " + phone + ": verification code " + newCode(phone));
					out = msg("0");
				}
				break;
			case "/webvos/forgetpass.php":
				if (a == null || !useCode(phone, p.get("code"))) {
					out = msg("验证码错误");
				} else {
					// The stored pass is sent back as it is held.
					System.out.println(TAG + "SMS to " + phone + ": password " + a.pass);
					out = msg("0");
				}
				break;
			case "/show.php": {
				List<String> ads = new ArrayList<String>();
				for (String pre : AD_PREFIXES) {
					ads.add("{\"path\":\"" + host + "/ad/" + pre + ".jpg\",\"url\":\"http://" + host + "/web/ad" + pre
							+ "\",\"phonenumber\":\"" + pre + "\"}");
				}
				out = "{\"ad\":[" + String.join(",", ads) + "]}";
				break;
			}
			case "/getSystemGlobal.php":
				// The password is md5 of the stored pass plus the two-digit day of the month by
				// the server's clock, such as "05" on the fifth, so a value made on one day fails
				// the next.
				if (a == null || !md5(a.pass + String.format("%02d", LocalDate.now().getDayOfMonth()))
						.equals(p.get("password"))) {
					out = msg("验证失败");
				} else {
					String[] names = {"话费充值", "邀请好友", "常见问题"};
					List<String> funcs = new ArrayList<String>();
					for (int i = 0; i < names.length; i++) {
						funcs.add("{\"annexphoto\":\"" + host + "/img/f" + i + ".jpg\",\"annextxt\":\"" + names[i]
								+ "\",\"annexurl\":\"http://" + host + "/web/f" + i + "\"}");
					}
					out = "{\"show\":\"回拨电话 接听免费\",\"phone\":\"4000000000\",\"extrafunc\":[" + String.join(",", funcs)
							+ "],\"findpage\":{\"foundtxt1\":\"周边\",\"foundtxt2\":\"优惠\",\"foundurl1\":\"http://" + host
							+ "/web/found1\",\"foundurl2\":\"http://" + host + "/web/found2\",\"message\":\"欢迎使用\"}}";
				}
				break;
			case "/getcallwaitphoto.php":
				out = "[{\"text\":\"活动\",\"url\":\"http://" + host + "/web/found3\",\"loginpicture\":\"" + host
						+ "/img/login.jpg\",\"callpicture\":\"" + host + "/img/call.jpg\",\"callmusic\":\"" + host
						+ "/music/wait.mp3\"}]";
				break;
			case "/help.php":
				out = "<html><head><meta charset='utf-8'><title>服务条款</title></head><body><h3>服务条款</h3>"
						+ "<p>1. 注册即表示您同意本条款。</p><p>2. 回拨通话按分钟计费，余额不足时无法呼叫。</p>"
						+ "<p>3. 请妥善保管您的账号和密码。</p></body></html>";
				break;
			case "/baidian/login.php":
				// result -1 marks an unknown phone; otherwise result is the balance and uid the
				// whole minutes it buys.
				out = a == null ? "{\"result\":\"-1\",\"uid\":\"0\"}"
						: "{\"result\":\"" + money(a.cents) + "\",\"uid\":\"" + a.cents / CENTS_PER_MINUTE + "\"}";
				break;
			case "/baidian/toushu.php": {
				String text = p.getOrDefault("leirong", "");
				if (phone.isEmpty() || text.isEmpty()) {
					out = "内容不能为空";
				} else {
					messages.add(phone + ": " + text);
					System.out.println(TAG + "message from " + phone + ": " + text);
					out = "OK";
				}
				break;
			}
			case "/baidian/pass.php":
				if (a == null) {
					out = "{\"result\":\"2\"}";
				} else if (!a.pass.equals(p.get("pass"))) {
					out = "{\"result\":\"1\"}";
				} else {
					a.pass = p.get("newpass");
					out = "{\"result\":\"0\"}";
				}
				break;
			case "/baidian/sms.php":
				out = newRelease;
				break;
			case "/phoneinterface.php":
				out = "<html><body><p>线路</p><span style='display:none'>"
						+ Base64.getEncoder().encodeToString(host.getBytes(StandardCharsets.UTF_8)) + "</span></body></html>";
				break;
			case "/baidian/show.php":
				out = "http://" + host + "/web/found";
				break;
			case "/cgi-bin/mobile/MobileQueryAttribution.cgi": {
				String m = p.getOrDefault("chgmobile", "");
				String[] place = m.length() >= 7 ? PLACES.get(m.substring(0, 7)) : null;
				String xml = "<?xml version=\"1.0\" encoding=\"gb2312\"?><root><chgmobile>" + m + "</chgmobile>"
						+ (place == null ? "<retmsg>error</retmsg>" : "<retmsg>OK</retmsg><province>" + place[0]
								+ "</province><city>" + place[1] + "</city><supplier>" + place[2] + "</supplier>")
						+ "</root>";
				// This reply is encoded in gb2312, not UTF-8, so it answers by itself and returns
				// before the shared reply below.
				reply(ex, 200, "text/xml; charset=gb2312", xml.getBytes(Charset.forName("gb2312")));
				return;
			}
			default:
				// Every picture path gets the same JPEG and every music path the same WAV,
				// whatever file name is asked for.
				if (path.startsWith("/img/") || path.startsWith("/ad/")) {
					reply(ex, 200, "image/jpeg", jpeg);
				} else if (path.startsWith("/music/")) {
					reply(ex, 200, "audio/mpeg", wav);
				} else if (path.startsWith("/web/")) {
					reply(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset='utf-8'></head><body><h3>"
							+ path.substring(5) + "</h3><a href='http://portal.example/Index/maps/latitude/39.915/longitude/116.404'>"
							+ "地图</a></body></html>").getBytes(StandardCharsets.UTF_8));
				} else {
					reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			// All cases that set out reach this one UTF-8 reply; the finally closes the exchange
			// on every path, also when a handler throws.
			reply(ex, 200, "text/html; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static String msg(String text) {
		return "{\"msg\":\"" + text + "\"}";
	}

	private static String money(long cents) {
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	private String newCode(String phone) {
		// Four digits with leading zeros: 42 becomes "0042"; a new code replaces the phone's
		// earlier one.
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(phone, code);
		return code;
	}

	private boolean useCode(String phone, String code) {
		// remove(key, value) deletes only on a match, in one step, so a code works once and a
		// wrong guess leaves the right code in place.
		return code != null && codes.remove(phone, code);
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod())) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A POST body is read after the query, so a name given in both takes the body's value.
			query = query == null ? body : query + "&" + body;
		}
		Map<String, String> p = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs with no '=' or an empty name are dropped; "a=1&b&=2" keeps only a.
				if (eq > 0) {
					p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return p;
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
		// length.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The app's password transform (MyCallBack.cryptDataByPwd); it is its own inverse. */
	static String crypt(String pwd) {
		if (pwd == null || pwd.isEmpty()) {
			return null;
		}
		char[] buf = new char[pwd.length()];
		for (int i = 0; i < Math.min(pwd.length(), 512); i++) {
			int c = pwd.charAt(i);
			if (c > 96 && c < 123) {
				// Lower case maps to upper case in reverse: 'a' (97) gives 90 - 65 + 65 = 90, 'Z';
				// 'z' gives 'A'.
				c = 90 - (c - 32) + 65;
			} else if (c > 64 && c < 91) {
				// Upper case maps to lower case in reverse: 'A' (65) gives 122 - 97 + 97 = 122,
				// 'z'.
				c = 122 - (c + 32) + 97;
			} else if (c >= 48 && c <= 52) {
				// Digits 0 to 4 become 5 to 9 and 5 to 9 become 0 to 4, so applying the transform
				// twice gives the input back; other characters stay unchanged.
				c += 5;
			} else if (c >= 53 && c <= 57) {
				c -= 5;
			}
			buf[i] = (char) c;
		}
		return new String(buf);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				// Two lower-case hex digits a byte give the 32-character form the routes compare
				// with.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A solid-colour JPEG, wider than the 10 pixels below which the app counts a picture as broken. */
	private static byte[] makeJpeg() {
		try {
			BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x2E, 0x8B, 0xE0));
			g.fillRect(0, 0, 24, 24);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 50 ms of 8 kHz 8-bit mono silence as WAV. */
	private static byte[] makeWav() {
		int n = 400;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts all bytes after its own field: 36 header bytes plus n.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		// fmt chunk: PCM, one channel, 8000 samples a second, 8000 bytes a second, one byte a
		// frame, 8 bits a sample; 400 samples at 8000 a second is 50 ms.
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		while (b.hasRemaining()) {
			// Unsigned 8-bit PCM is silent at its midpoint, 128, not at 0.
			b.put((byte) 128);
		}
		return b.array();
	}
}
