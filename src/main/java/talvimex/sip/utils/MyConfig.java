package talvimex.sip.utils;

/**
 * Application configuration file which may be changed with the release!
 */
public class MyConfig {
    /**
     * AUTHORITY_NAME and SOFT_NAME hold the same value; changing one does not change the other.
     */
    public static final String AUTHORITY_NAME = "bdlm.sip";
    /**
     * Softphone configuration
     */
    public static final String SOFT_NAME = "bdlm.sip";
    public static final String WIZARD_MY_TAG = "bdlm";
    public static final String KEFU_NUMBER = "4000000000";
    public static final String AGENT_ID = "1131";
    public static final String CC_TYPE_BY100 = "baoyue100";
    public static final String CC_TYPE_BY50 = "baoyue50";
    public static final String CC_TYPE_BY200 = "baoyue200";
    public static final String CC_TYPE_BY300 = "baoyue300";
    public static final String CC_TYPE_JS50 = "jishi50";
    public static final String CC_TYPE_JS30 = "jishi30";
    /**
     * Recharge type codes as strings, "1" to "4"; they differ from the result codes "0" and "1"
     * that recharge reads back.
     */
    public static final String RECHARGE_TYPE_SYSTEM = "4";
    public static final String RECHARGE_TYPE_YD = "1";
    public static final String RECHARGE_TYPE_LT = "2";
    public static final String RECHARGE_TYPE_DX = "3";
    /**
     * Whether to use the first settings activity showed up on the first running of the application
     */
    private static final boolean useFirstLoginActivity = true;
    /**
     * Whether to show advanced settings
     */
    private static final boolean useMenuSettings = true;
    /**
     * Whether to show about activity
     */
    private static final boolean useMenuAbout = false;



    /**
     * Getters for flags
     */
    public static boolean useFirstLoginActivity() {
        return useFirstLoginActivity;
    }

    public static boolean useMenuSettings() {
        return useMenuSettings;
    }

    public static boolean useMenuAbout() {
        return useMenuAbout;
    }

    public static String getUserAgent() {
        return "bdcall";
    }

    public static String getSDCardFolder() {
        return "bdlmCall";
    }

    /**
     * Fixed at false, independent of useFirstLoginActivity, which is true.
     */
    public static boolean showFirstSettingScreen() {
        return false;
    }

    public static boolean supportCallRecord() {
        return true;
    }

    public static boolean forceNoMultipleCalls() {
        return false;
    }

    public static String getSupportEmail() {
        return "support@mail.example";
    }

}
