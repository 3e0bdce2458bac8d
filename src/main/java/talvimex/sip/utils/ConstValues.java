package talvimex.sip.utils;

/**
 * Broadcast actions and extra names shared by the screens and services.
 */
public class ConstValues {

	// 余额广播，附带 DATA_BALANCE
	public static final String ACTION_BALANCE = "talvimex.sip.ACTION_BALANCE";
	public static final String DATA_BALANCE = "talvimex.sip.DATA_BALANCE";

	// 注册成功广播，附带 ACTION_REGISTER_DATA {号码, 密码}
	public static final String ACTION_REGISTER = "talvimex.sip.ACTION_REGISTER";
	public static final String ACTION_REGISTER_DATA = "talvimex.sip.ACTION_REGISTER_DATA";

	// 拦截的系统呼叫号码
	public static final String ACTION_JCSIP_CALL_DATA = "talvimex.sip.ACTION_JCSIP_CALL_DATA";

	/**
	 * Extra carrying the number to call; the callback row hands it to ActivityWaiting under this
	 * name.
	 */
	public static final String DATA_CONTACT_NUMBER = "talvimex.sip.DATA_CONTACT_NUMBER";
	public static final String DATA_WEB_URL = "talvimex.sip.DATA_WEB_URL";
}
