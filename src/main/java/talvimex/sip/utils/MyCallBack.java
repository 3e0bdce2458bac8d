/*
 * Wraps a calling service's HTTP endpoints for the app. Most methods build a URL on the server
 * address stored in the "originip" preference, send it through the inherited doGet or doPost, and
 * return the response text; on a null result they return a localized string from context instead.
 * All persistent state lives in the CallBackPreferencesWrapper singleton, so changes made there
 * are seen by every later call. checkIp changes that address, by probing the server and rotating
 * through ActivityLauncher.ipArray. cryptDataByPwd transforms passwords before several requests,
 * and getLocal answers from a local database before falling back to a remote lookup whose answer
 * it caches.
 */
package talvimex.sip.utils;

import android.content.ContentValues;
import android.net.Uri;

import com.baidu.navisdk.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import talvimex.sip.db.DBAdapter;
import talvimex.sip.ui.ActivityLauncher;
import talvimex.sip.ui.MyApplication;

/**
 * Callback implementation talking to the web service at the cached server IP ("originip").
 */
public class MyCallBack extends AbstractCallBack {

    public static int i = 0;
    public static String[] ipArray = new String[1024];
    public static String[] ipEncodeArray = new String[1024];

    /**
     * Read once, when the object is built. The request methods below read "originip" from
     * preferences on every call, so an address switched by checkIp reaches them but not this
     * field.
     */
    public String ip = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip");

    /**
     * 检查ip是否正常，如果正常，ip不变，如果不正常，每次ip地址都会改变
     */
    public void checkIp() {
        // The returned body is discarded. Whether to rotate rests only on the stored "isserverok"
        // flag read on the next lines.
        getServerState();
        System.out.println("---->isok:" + CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("isserverok"));
        if (!CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("isserverok")) {
            // This local counter shadows the static field i. It indexes ActivityLauncher.ipArray,
            // not this class's ipArray.
            int i = CallBackPreferencesWrapper.getInstance().getPreferenceIntegerValue("tempvariable");
            // An empty slot leaves originip unchanged, but the counter still advances below. The
            // next failed check then tries the following slot.
            if (!StringTools.isNull(ActivityLauncher.ipArray[i])) {
                CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("originip", ActivityLauncher.ipArray[i]);
                System.out.println("---->缓存IP:" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip"));
            }
            System.out.println("---->i的值:" + i);
            System.out.println("---->newip:" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip"));
            // The counter cycles 0, 1, 2, 0. For example, a stored 2 becomes 3, which is greater
            // than 2, so 0 is saved. As a result only the first three entries of the array are
            // ever tried.
            if (++i > 2) {
                i = 0;
            }
            // The counter is stored as a string, although it is read back with
            // getPreferenceIntegerValue.
            CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("tempvariable", String.valueOf(i));
        }
    }
    @Override
    public String getMainUrl() {
        // The native interface derives the main URL from the MD5 of the app's certificate info.
        return new INativeInterface().getUrl(MD5.getMD5Str(MyApplication.getInstance().getCertInfo()));
    }

    /**
     * Extracts the first quoted string after "result": by plain index searches. For example,
     * {"result":"0","uid":"5"} is cut to "0","uid":"5"}, then to 0","uid":"5"}, then to 0. If the
     * key is absent, ret stays "" and the remaining searches do nothing, so "" is returned.
     */
    private String getResult(String result) {
        String ret = "";
        String key = "\"result\":";
        String quote = "\"";
        int index = result.indexOf(key);
        if (index > -1) {
            ret = result.substring(index + key.length());
        }
        index = ret.indexOf(quote);
        if (index > -1) {
            ret = ret.substring(index + quote.length());
        }
        index = ret.indexOf(quote);
        if (index > -1) {
            ret = ret.substring(0, index);
        }
        return ret;
    }

    @Override
    public String login(String user, String password) {
        String verify = "";
        // Empty input returns a message without any network request.
        if (StringTools.isNull(user) || StringTools.isNull(password)) {
            verify = context.getString(R.id.bnav_rg_turn_info_panel);
        } else {
            // The password goes through cryptDataByPwd before URL encoding; the phone number is
            // appended as given.
            verify = doGet("http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")  + "/webvos/login.php?phone="
                    + user + "&pass=" + Uri.encode(cryptDataByPwd(password)));
            // A null from doGet becomes a fallback message, so callers always receive a non-null
            // string.
            if (verify == null) {
                verify = context.getString(R.id.bnav_rg_hud_enter);
            }
        }
        return verify;
    }

    @Override
    public String call(String user, String phone) {
        String uid = "";
        // The number is normalized before the empty check, so the check applies to the normalized
        // form.
        phone = StringTools.convertToCallPhoneNumber(phone);
        String shake = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("shake");
        if (StringTools.isNull(phone)) {
            uid = context.getString(R.id.bnav_rg_turn_icon);
        } else {

            String callMD5 = CallBackPreferencesWrapper.getInstance()
                    .getPreferenceStringValue("pref_call_md5_key");
            // Because the hash includes the current millisecond, it equals the stored one only for
            // the same user and number within the same millisecond. The handshake built next
            // hashes shake, part of the number and the transformed stored password. For example,
            // 13812345678 contributes 1234 and 10086 contributes 86.
            String newCallMD5 = MD5.getMD5Str(user + phone + System.currentTimeMillis());
            // digits 4-7 of the callee, fewer for a short number such as 10086
            String callShake = MD5.getMD5Str(shake + phone.substring(Math.min(3, phone.length()), Math.min(7, phone.length()))
                    + cryptDataByPwd(CallBackPreferencesWrapper.getInstance().getPassword()));
            // A repeated request is refused with the "called too often" message, and the stored
            // hash is left as it was.
            if (!StringTools.isNull(callMD5) && newCallMD5.equals(callMD5)){
                uid = context.getString(R.id.bnav_rg_next_road_name,"该号码被过于频繁呼叫");
            } else {
                // The hash is saved before the request is sent, so a request that fails still
                // counts as the last call.
                CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_call_md5_key", newCallMD5);
                String callNumber = "";
                // The "pref_tc_key" flag chooses between the TC_PREFIX_SHOW and TC_PREFIX_HIDE
                // prefixes; the prefix values live in CallBackPreferencesWrapper.
                boolean isTuoCall = CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("pref_tc_key");
                if (!isTuoCall) {
                    callNumber = CallBackPreferencesWrapper.TC_PREFIX_HIDE + phone;
                } else {
                    callNumber = CallBackPreferencesWrapper.TC_PREFIX_SHOW + phone;
                }
                String dopath = "http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                        + "/webvos/call.php?phone=" + user + "&call=" + callNumber
                        + "&shake=" + callShake;
                uid = doGet(dopath);
                if (uid == null) {
                    uid = context.getString(R.id.bnav_rg_nextroad_progress);
                }
            }
        }
        return uid;
    }

    @Override
    public String getCallResources() {
        // Uses the stored phone number, not a parameter, and a path at the server root rather than
        // under /webvos.
        String _dopath = "http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                + "/getcallwaitphoto.php?phone="
                + CallBackPreferencesWrapper.getInstance().getPhoneNumber();
        String resource = doGet(_dopath);
        if (resource == null) {
            resource = context.getString(R.id.bnav_rg_remain_info_panel);
        }
        return resource;
    }

    @Override
    public String getBalance(String user) {
        String result = "";
        if (StringTools.isNull(user)) {
            result = context.getString(R.id.bnav_rg_remain_info_panel);
        } else {
            // Queries a fixed host, not originip.
            String dopath = "http://api.example/baidian/login.php?phone=" + user;
            String html = doGet(dopath);
            html = parseHtml(html);
            String startTag = "result\":\"";
            String endTag = "\",\"";
            // StringTools.getValue takes the text between the two tags. For example,
            // {"result":"12.5","uid":"7"} gives "12.5" here and "7" below, so the method returns
            // "12.5:7".
            String uid = StringTools.getValue(html, startTag, endTag);
            startTag = "uid\":\"";
            endTag = "\"}";
            String flow = StringTools.getValue(html, startTag, endTag);
            result = uid + ":" + flow;
        }
        return result;
    }

    @Override
    public String getBalanceOnly(String user) {
        String result = "";
        if (StringTools.isNull(user)) {
            result = context.getString(R.id.bnav_rg_remain_info_panel);
        } else {
            // The response body is returned unparsed.
            String dopath = "http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                    + "/webvos/yue.php?phone=" + user;
            result = doGet(dopath);
            if (result == null) {
                result = context.getString(R.id.bnav_rg_remain_dist);
            }
        }
        return result;
    }

    @Override
    public String register(String number, String pwd, String aid) {
        String verify = "";
        if (StringTools.isNull(number) || StringTools.isNull(pwd)) {
            verify = context.getString(R.id.bnav_rg_btn_zoom_in);
        } else {
            verify = context.getString(R.id.bnav_rg_btn_full_view,"错误代码");
        }
        return verify;
    }

    //recharge
    @Override
    public String recharge(String user, String type,String value, String cardno, String cardpwd) {
        String title = "";
        if (StringTools.isNull(type) || StringTools.isNull(value)
                || StringTools.isNull(cardno) || StringTools.isNull(cardpwd)) {
            title = context.getString(R.id.bnav_rg_zoom_line_right);
        } else {
            // The recharge goes through the native interface. It sends MD5 hashes of the stored
            // username and of the certificate info, the app version and the literal platform
            // "Android".
            String message = iNative.recharge(user,type,value,cardno,cardpwd, MD5.getMD5Str(CallBackPreferencesWrapper.getInstance().getUsername()),MyApplication.getInstance().getVersionName(),
                    "Android",
                    MD5.getMD5Str(MyApplication.getInstance().getCertInfo()));
            message = parseHtml(message);
            // The null check comes after parseHtml, so it tests parseHtml's result.
            if (message == null) {
                title = context.getString(R.id.bnav_rg_btn_more);
            } else {
                // The body is trimmed and reduced by getResult to the value of "result". "0" means
                // success, "1" means a wrong card number or password, and any other value puts the
                // whole parsed message into the error text.
                String code = message.trim();
                code = getResult(code);
                if (code.equals("0")) {
                    title = context.getString(R.id.bnav_rg_btn_speed_set);
                } else if (code.equals("1")) {
                    title = context.getString(R.id.bnav_rg_btn_net_refresh,"卡号或者密码错误，请联系客服");
                } else {
                    title = context.getString(R.id.bnav_rg_btn_net_refresh,message);
                }
            }
        }
        return title;
    }

    @Override
    public String leaveMessage(String user, String message) {
        String title = "";
        if (StringTools.isNull(user) || StringTools.isNull(message)) {
            title = "参数不能为空！";
        } else {
            // Sent as form fields named "phone" and "leirong" to a fixed host.
            HashMap<String, String> urlpairs = new HashMap<String, String>();
            urlpairs.put("phone", user);
            urlpairs.put("leirong", message);
            String back = null;
            String dopath = "http://api.example/baidian/toushu.php";
            back = doPost(dopath, urlpairs);
            back = parseHtml(back);
            if (back == null) {
                title = "网络错误";
            } else {
                back = back.trim();
                // Any occurrence of "OK" in the trimmed body counts as success.
                if (back.indexOf("OK") > -1) {
                    title = "留言已提交";
                } else {
                    title = "留言提交失败";
                }
            }
        }
        return title;
    }

    @Override
    public String sendContent(String org, String dest) {
        String title = "";
        if (StringTools.isNull(org) || StringTools.isNull(dest)) {
            title = context.getString(R.id.bnav_rg_scale_indicator);
        } else {
            title = context.getString(R.id.bnav_rg_location_progress, "错误代码");
        }
        return title;
    }

    @Override
    public String getPassword(String user) {
        String verify = "";
        if (StringTools.isNull(user)) {
            verify = context.getString(R.id.bnav_rg_btn_its_switch);
        } else {
            verify = context.getString(R.id.bnav_rg_btn_its_switch,"未知错误代码");
        }
        return verify;
    }

    @Override
    public String changePassword(String user, String password, String newPassword) {
        String result = "";
        if (StringTools.isNull(user) || StringTools.isNull(password)
                || StringTools.isNull(newPassword)) {
            result = context.getString(R.id.bnav_rg_gps);
        } else {
            // All three values are only URL-encoded; unlike login, the password is not passed
            // through cryptDataByPwd.
            String dopath = String.format("http://api.example/baidian/pass.php?phone=%s&pass=%s&newpass=%s", Uri.encode(user), Uri.encode(password), Uri.encode(newPassword));
            String html = doGet(dopath);
            html = parseHtml(html);
            if (html == null) {
                result = context.getString(R.id.bnav_rg_ic_satelite_num);
            } else {
                String code = html.trim();
                // Same code mapping as recharge: "0" success, "1" wrong password, and anything
                // else appends the parsed body to the message.
                code = getResult(code);
                if (code.equals("0")) {
                    result = context.getString(R.id.bnav_rg_ic_satelite_num_text);
                } else if (code.equals("1")) {
                    result =  context.getString(R.id.bnav_rg_btn_net_refresh,"密码错误，请联系客服");
                } else {
                    result = context.getString(R.id.bnav_rg_btn_net_refresh,"未知错误代码" + html);
                }
            }
        }
        return result;
    }

    @Override
    public String getNews() {
        String time = "";
        // Same endpoint and parsing as getBalance, but for the stored phone number. Here a null
        // after parseHtml gives a fallback message.
        String dopath = "http://api.example/baidian/login.php?phone="
                + CallBackPreferencesWrapper.getInstance().getPhoneNumber();
        String html = doGet(dopath);
        html = parseHtml(html);
        if (html == null) {
            time = context.getString(R.id.bnav_rg_map_scale_layout);
        } else {
            String startTag = "result\":\"";
            String endTag = "\",\"";
            String uid = StringTools.getValue(html, startTag, endTag);
            startTag = "uid\":\"";
            endTag = "\"}";
            String flow = StringTools.getValue(html, startTag, endTag);
            time = uid + ":" + flow;
        }
        return time;
    }

    @Override
    public String getLocal(String phone) {
        String local = "";
        if (StringTools.isNull(phone)) {
            local = "";
        } else {
            String pre = phone;
            DBAdapter dba = new DBAdapter(context);
            dba.open();
            String str = pre;
            local = "";
            // Mobile numbers are looked up by their first seven digits.
            if (StringTools.isChinaMobilePhoneNumber(pre)) {
                str = pre.substring(0, 7);
                local = dba.getLocal(str);
            } else {
                // A landline starting with 0 and longer than 8 digits tries a 4-digit area code
                // first, then 3 digits. For example, 01012345678 tries 0101 and, on a miss, 010.
                if (pre.startsWith("0") && pre.length() > 8) {
                    str = pre.substring(0, 4);
                    local = dba.getLocal(str);
                    if (StringTools.isNull(local)) {
                        str = pre.substring(0, 3);
                        local = dba.getLocal(str);
                    }
                }
            }
            // The database is closed before the network request and reopened only if there is a
            // result to cache.
            dba.close();
            if (StringTools.isNull(local)) {
                String _dopath = String.format("http://life.tenpay.com/cgi-bin/mobile/MobileQueryAttribution.cgi?chgmobile=%s",
                        phone);
                // The remote service answers in gb2312, so that charset is passed to doGet.
                String back = doGet(_dopath, "gb2312");
                back = parseHtml(back);
                if (back == null) {
                    local = "";
                } else {
                    back = back.trim();
                    String errorTag = "<retmsg>error</retmsg>";
                    String okTag = "<retmsg>OK</retmsg>";
                    // An error tag, or a body with neither tag, yields an empty result and nothing
                    // is cached.
                    if (back.indexOf(errorTag) > -1) {
                        local = "";
                    } else if (back.indexOf(okTag) > -1) {
                        String province = "";
                        String city = "";
                        String supplier = "";
                        String startTag = "<province>";
                        String endTag = "</province>";
                        province = StringTools.getValue(back, startTag, endTag);
                        startTag = "<city>";
                        endTag = "</city>";
                        city = StringTools.getValue(back, startTag, endTag);
                        startTag = "<supplier>";
                        endTag = "</supplier>";
                        supplier = StringTools.getValue(back, startTag, endTag);
                        dba.open();
                        ContentValues cv = new ContentValues(); /* 建立ContentValues对像 */
                        // str already holds the last prefix looked up, or the full number if no
                        // prefix rule applied. These checks therefore leave it as it is, and the
                        // row is keyed by that same prefix.
                        if (StringTools.isChinaMobilePhoneNumber(str)) {
                            str = str.substring(0, 7);
                        } else if (str.startsWith("0") && str.length() > 8) {
                            str = str.substring(0, 4);
                        }
                        // Columns 1 and 2 of local_projection hold the prefix and the location
                        // text.
                        cv.put(DBAdapter.local_projection[1], str);
                        cv.put(DBAdapter.local_projection[2], province + city + supplier);
                        dba.insertLocal(cv);
                        dba.close();
                        // Province, city and carrier are joined with no separator, the same text
                        // that was cached.
                        local = province + city + supplier;
                    } else {
                        local = "";
                    }
                }
            }
        }
        return local;
    }

    @Override
    public String getConfigUpdate() {
        String updateUrl = "";
        // A fixed host; a null after parseHtml gives "" rather than a message.
        String dopath = "http://config.example:9088/baidian/sms.php?phone=" + CallBackPreferencesWrapper.getInstance().getPhoneNumber();
        String url = doGet(dopath);
        url = parseHtml(url);
        if (url != null) {
            updateUrl = url;
        }
        return updateUrl;
    }

    @Override
    public String getVerifyCode(String username, String invite) {
        // From here on, each request falls back to the same bnav_rg_scale_title message on a null
        // response.
        String verifycode = doGet("http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                + "/webvos/getaccount.php?phone=" + Uri.encode(username) + "&tophone=" + Uri.encode(invite));
        if (verifycode == null) {
            verifycode = context.getString(R.id.bnav_rg_scale_title);
        }
        return verifycode;
    }

    @Override
    public String verifyLogin(String name, String pwd, String verifyCode,
                              double latitude, double longitude, String agent) {
        // The password is transformed and encoded. Latitude and longitude are appended through
        // Java's default double-to-string conversion.
        String reg = doGet("http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                + "/webvos/register.php?phone=" + Uri.encode(name) + "&pass="
                + Uri.encode(cryptDataByPwd(pwd)) + "&code=" + Uri.encode(verifyCode) + "&lat="
                + latitude + "&lng=" + longitude + "&tophone=" + Uri.encode(agent));
        if (reg == null) {
            reg = context.getString(R.id.bnav_rg_scale_title);
        }
        return reg;
    }

    @Override
    public String getPwdVerifyCode(String username) {
        String verifycode = doGet("http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                + "/webvos/getpass.php?phone=" + Uri.encode(username));
        if (verifycode == null) {
            verifycode = context.getString(R.id.bnav_rg_scale_title);
        }
        return verifycode;
    }

    @Override
    public String verifyFindPwd(String username, String yzm) {
        // The verification code from getPwdVerifyCode is sent with the phone number.
        String reg = doGet("http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                + "/webvos/forgetpass.php?phone=" + Uri.encode(username) + "&code=" + Uri.encode(yzm));
        if (reg == null) {
            reg = context.getString(R.id.bnav_rg_scale_title);
        }
        return reg;
    }

    @Override
    public String getDialAD() {
        String _dopath = "http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                + "/show.php?phone="
                + CallBackPreferencesWrapper.getInstance().getPhoneNumber();
        String resource = doGet(_dopath);
        if (resource == null) {
            resource = context.getString(R.id.bnav_rg_scale_title);
        }
        return resource;
    }

    @Override
    public String getMoreFunc(String password) {
        Date date = new Date();
        // Formatted in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String str = formatter.format(date);
        // the password hash is salted with the day of month
        String passwordMD5 = MD5.getMD5Str(password + str.substring(8));
        // The salted hash is sent together with the stored phone number.
        String dopath = "http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip")
                + "/getSystemGlobal.php?phone="
                + CallBackPreferencesWrapper.getInstance().getPhoneNumber()
                + "&password=" + passwordMD5;
        String resource = doGet(dopath);
        if (resource == null) {
            resource = context.getString(R.id.bnav_rg_scale_title);
        }
        return resource;
    }

    @Override
    public String getNewIp() {
        // A fixed host, independent of originip; the raw body is returned.
        String _dopath = "http://ip.example/phoneinterface.php";
        String resource = doGet(_dopath);
        if (resource == null) {
            resource =  context.getString(R.id.bnav_rg_scale_title);
        }
        return resource;
    }

    @Override
    public String getServerState() {
    	System.out.println("---->访问的IP:" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip"));
        // Probes State.php on the current originip. checkIp calls this method but ignores what it
        // returns.
        String _dopath = "http://" + CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("originip") + "/State.php";
        String resource = doGet(_dopath);
        if (resource == null) {
            resource =  context.getString(R.id.bnav_rg_scale_title);
        }
        return resource;
    }

    @Override
    public String getFoundUrl() {
        // A fixed host on port 9088, queried with the stored phone number.
        String _dopath = "http://found.example:9088/baidian/show.php?phone=" + CallBackPreferencesWrapper.getInstance().getPhoneNumber();
        String resource = doGet(_dopath);
        if (resource == null) {
            resource =  context.getString(R.id.bnav_rg_scale_title);
        }
        return resource;
    }

    /**
     * Mirrors letters within their case range, swaps case, and shifts digits by five; at most 512 characters are
     * transformed, the rest stay zero characters.
     */
    public static String cryptDataByPwd(String pwd) {
        int pwdLen;

        // Null or empty input returns null rather than an empty string.
        if (pwd == null || pwd.length() == 0)
            return null;

        char buffer[] = new char[pwd.length()];
        pwdLen = pwd.length();
        if (pwdLen > 512)
            pwdLen = 512;

        // Worked values: 'a' (97) becomes 65, then 90 - 65 + 65 = 90, 'Z'. 'B' (66) becomes 98,
        // then 122 - 98 + 97 = 121, 'y'. '3' (51) becomes 56, '8'. So "aB3" turns into "Zy8".
        // Applying the method twice gives back the input, and characters outside letters and
        // digits are copied unchanged.
        for (int i = 0; i < pwdLen; i++) {
            int c = pwd.charAt(i);
            if (c > 96 && c < 123) {
                c -= 32;
                c = (90 - c) + 65;
            } else if (c > 64 && c < 91) {
                c += 32;
                c = (122 - c) + 97;
            } else if (c >= 48 && c <= 52) {
                c += 5;
            } else if (c >= 53 && c <= 57) {
                c -= 5;
            }
            buffer[i] = (char) c;
        }

        return new String(buffer);
    }
}
