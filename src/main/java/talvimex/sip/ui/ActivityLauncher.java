/*
 * Shows a splash screen with the cached login picture while background threads talk to the server,
 * then moves on to the home tab screen. onCreate starts the two threads in initView (server state
 * and extra-function settings), draws the cached picture, and starts an init thread. That thread
 * fills the local database, waits two seconds, posts INIT_SUCCESS, then fetches the dial-ad list,
 * found-page data and call resources and posts them as an AD_RESULT message. mHandler turns
 * INIT_SUCCESS into the switch to TabHomeActivity, and AD_RESULT into downloads, refreshes and
 * deletions of ad, call, login and ringtone files under the SD card folder. Parsed data lives in
 * public static fields and CallBackPreferencesWrapper preferences, and the static old_ fields and
 * first-run flags compare each run with the previous one in the same process.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.navisdk.R;
import com.normetix.utils.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import talvimex.sip.db.DBAdapter;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.MyCallBack;
import talvimex.sip.utils.MyConfig;
import talvimex.sip.utils.StringTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLauncher extends Activity {

    public static int count = 0;
    public static boolean isValid = true;
    public static String msg = "";
    public static String urlRes = "";
    /**
     * Ad picture paths from the previous getAdPic run, indexed like path; being static they last
     * as long as the process, so a changed path at index i makes that ad be fetched again.
     */
    private static String[] old_path = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", ""};
    public static String textRes = "";
    /**
     * Ad counts of the latest list and of the list before it; getAdPic deletes surplus ad files
     * when old_length is larger than length.
     */
    private static int length = 0;
    private static int old_length = 0;
    public static String foundtxt1 = "";
    public static String foundtxt2 = "";
    public static String foundtxt3 = "";
    public static String foundurl1 = "";
    public static String foundurl2 = "";
    public static String foundurl3 = "";
    /**
     * Extra-function entries from the morefunc reply, filled by index from the extrafunc array;
     * these arrays are never cleared, so only the first moreLength slots belong to the latest
     * reply.
     */
    public static String[] annexphoto = new String[1024];
    public static String[] annextxt = new String[1024];
    public static String[] annexurl = new String[1024];
    /**
     * Photo addresses seen by the previous getMoreSetting run, compared slot by slot to decide
     * whether bd<i>.jpg must be fetched again.
     */
    private static String[] old_annexphoto = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""};
    public static int moreLength = 0;
    public static boolean isServerOk = true;
    /**
     * Addresses taken from the hidden spans of the new-IP page: ipEncodeArray keeps each span's
     * Base64 text and the same slot of ipArray keeps it decoded as UTF-8.
     */
    public static String[] ipArray = new String[1024];
    public static String[] ipEncodeArray = new String[1024];
    public static String message = "";
    /**
     * Once-per-process flags: isFirst lets getMoreSetting fetch one extra-function picture up
     * front, and isFirstAd makes getAdPic download every listed ad on its first run.
     */
    public static boolean isFirst = true;
    public static boolean isFirstAd = true;
    public static String phone = "";
    /**
     * Per-instance columns of the ad list: index i of path, url and phonenumber describes one ad,
     * and the phone number plus ".jpg" is that ad's local file name, as in 123.jpg.
     */
    private String[] path = new String[1024];
    private String[] url = new String[1024];
    private String[] phonenumber = new String[1024];
    public static Bitmap bitmap = null;
    private ImageView ivAd;
    /**
     * what codes for mHandler; an AD_RESULT message carries a Bundle whose DATA_AD_RESULT entry is
     * the call-resource JSON and whose AD_PICTURE entry is the raw dial-ad reply.
     */
    private final int INIT_SUCCESS = 0;
    private final int INIT_ERROR = 1;
    private final int AD_SUCCESS = 3;
    private final int AD_RESULT = 1210;
    private final String DATA_AD_RESULT = "data.ad.result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(talvimex.baidianlianmen.R.layout.activity_launcher);

        // initView has to run before changeAd, because changeAd draws into ivAd and ivAd is only
        // looked up in initView.
        initView();

        // 设置广告
        changeAd();

        // Keeps the slow start-up work off the main thread; its results reach the UI only through
        // mHandler.
        new Thread("init") {
            public void run() {
                super.run();

                // sqlite
                DBAdapter db = new DBAdapter(ActivityLauncher.this);
                // The database is opened, insertData is called and the database is closed again,
                // all before any server call in this thread.
                db.open();
                db.insertData();
                db.close();

                StringTools.getSpanNameString("hello", "h");
                
                try {
                    // Holds the splash for at least two seconds. INIT_SUCCESS is sent before the
                    // server calls in finally, so the home screen can open while they still run;
                    // if the sleep is interrupted, INIT_SUCCESS is never sent, yet finally still
                    // runs.
                    sleep(2000);
                    mHandler.sendEmptyMessage(INIT_SUCCESS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {

                    // The dial-ad reply is kept in the static msg for the handler, and copied to
                    // the adresult preference only when it differs from the resource string looked
                    // up through R.id.bnav_rg_scale_title, which this class compares every reply
                    // against.
                    msg = AbstractCallBack.getInstance().getDialAD();
                    if (!msg.equals(getResources().getString(R.id.bnav_rg_scale_title))) {
                        CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("adresult", msg);
                    }

                    String result = AbstractCallBack.getInstance().getMoreFunc(MyCallBack.cryptDataByPwd(CallBackPreferencesWrapper.getInstance().getPassword()));
                    if (!result.equals(getResources().getString(R.id.bnav_rg_scale_title))) {
                        // Cuts out the value of the findpage key, from just after "findpage": to
                        // just before the last closing brace. For
                        // {"a":1,"findpage":{"foundtxt1":"x"}} the cut is {"foundtxt1":"x"}, which
                        // is then parsed as its own object.
                        urlRes = result.substring(result.indexOf("\"findpage\":") + "\"findpage\":".length(),
                                result.lastIndexOf("}"));
                        try {
                            // getString throws on the first missing key, so the fields after it
                            // keep the values from an earlier run.
                            JSONObject foundRes = new JSONObject(urlRes);
                            foundtxt1 = foundRes.getString("foundtxt1");
                            foundtxt2 = foundRes.getString("foundtxt2");
                            foundurl1 = foundRes.getString("foundurl1");
                            foundurl2 = foundRes.getString("foundurl2");
                            message = foundRes.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String callResult = AbstractCallBack.getInstance().getCallResources();
                    String strResult = null;
                    if (!StringTools.isNull(callResult)) {
                        // getValue is given "[" and "]", and its result is parsed as one JSON
                        // object rather than an array, so only one object is read from the
                        // brackets.
                        strResult = StringTools.getValue(callResult, "[", "]");
                        try {
                            JSONObject jsonObject = new JSONObject(strResult);
                            foundtxt3 = jsonObject.getString("text");
                            foundurl3 = jsonObject.getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // This local message hides the static message field inside this block.
                    // strResult stays null when StringTools.isNull(callResult) holds, and the
                    // handler then skips all of its AD_RESULT work.
                    Message message = Message.obtain();
                    message.what = AD_RESULT;
                    Bundle data = new Bundle();
                    data.putString(DATA_AD_RESULT, strResult);
                    data.putString("AD_PICTURE", msg);
                    message.setData(data);
                    mHandler.sendMessage(message);
                }
            }

        }.start();
        // Runs on the main thread right after the init thread starts, without waiting for it.
        initWithApiKey();
    }

    private void initView() {
        // The two threads below run alongside changeAd and the init thread in no set order; they
        // only write preferences and static fields.
        ivAd = findViewById(talvimex.baidianlianmen.R.id.iv_ad);

        new Thread("getServerState") {
            public void run() {
                String result = AbstractCallBack.getInstance().getServerState();
                // A reply equal to the resource string marks the server as down, fetches the
                // new-IP page and keeps its raw text in the newipone preference.
                if (result.equals(getResources().getString(R.id.bnav_rg_scale_title))) {
                    CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("isserverok", false);
                    int index = 0;
                    int count = 0;
                    String newIp = AbstractCallBack.getInstance().getNewIp();
                    CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("newipone", newIp);
                    // Walks the hidden spans in the page. Each pass finds the next opening marker
                    // from index, moves index past it, and hands getValue the text starting at
                    // that marker, so the span just found is the one read. With two spans, count
                    // reaches 2, slots 0 and 1 are filled, and the next indexOf returns -1.
                    while (true) {
                        index = newIp.indexOf("<span style='display:none'>", index);
                        if (index == -1) {
                            // return ends the whole thread, so the JSON check below never runs for
                            // this reply.
                            return;
                        }
                        count++;
                        index += "<span style='display:none'>".length();
                        ipEncodeArray[count - 1] = StringTools.getValue(newIp.substring(index
                                - "<span style='display:none'>".length()), "<span style='display:none'>", "</span>");
                        try {
                            // A span that fails to decode leaves the previous value in its ipArray
                            // slot, while ipEncodeArray already holds the new text.
                            ipArray[count - 1] = new String(Base64.decode(ipEncodeArray[count - 1]), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    JSONObject jsonObject;
                    // A reply whose State is not "ok" gets the same span walk as above, but here
                    // the new-IP page is not saved to preferences.
                    jsonObject = new JSONObject(result);
                    if (!jsonObject.getString("State").equals("ok")) {
                        CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("isserverok", false);
                        int index = 0;
                        int count = 0;
                        String newIp = AbstractCallBack.getInstance().getNewIp();
                        while (true) {
                            index = newIp.indexOf("<span style='display:none'>", index);
                            if (index == -1) {
                                // Returning here skips the true flag below, so isserverok stays
                                // false.
                                return;
                            }
                            count++;
                            index += "<span style='display:none'>".length();
                            ipEncodeArray[count - 1] = StringTools.getValue(newIp.substring(index
                                    - "<span style='display:none'>".length()), "<span style='display:none'>", "</span>");
                            try {
                                ipArray[count - 1] = new String(Base64.decode(ipEncodeArray[count - 1]), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                    // Reached only when State is "ok"; a reply that is not JSON or has no State
                    // key leaves the flag as it was.
                    CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("isserverok", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        new Thread("getMoreSetting") {
            public void run() {
                // The same morefunc request as in the init thread, sent with the password
                // encrypted by cryptDataByPwd; the raw reply is kept in the morefunc preference.
                String result = AbstractCallBack.getInstance()
                        .getMoreFunc(MyCallBack.cryptDataByPwd(CallBackPreferencesWrapper.getInstance().getPassword()));
                // morefunc的result
                if (!result.equals(getResources().getString(R.id.bnav_rg_scale_title))) {
                    CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("morefunc", result);
                }
                if (!StringTools.isNull(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        textRes = jsonObject.getString("show");
                        phone = jsonObject.getString("phone");
                        String array = jsonObject.getString("extrafunc");
                        JSONArray jsonArray = new JSONArray(array);
                        // moreLength sets how many slots the picture loop below walks.
                        moreLength = jsonArray.length();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject extrafunc = jsonArray.getJSONObject(i);
                            annexphoto[i] = extrafunc.getString("annexphoto");
                            annextxt[i] = extrafunc.getString("annextxt");
                            annexurl[i] = extrafunc.getString("annexurl");
                            // isFirst is cleared on the first pass, so only entry 0 is fetched
                            // here, as bd0.jpg; the loop below covers every entry.
                            if (ActivityLauncher.isFirst) {
                                DownLoadManager.saveBmpFile("http://" + annexphoto[i], "bd" + i
                                        + ".jpg");
                                isFirst = false;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // For each slot, a photo address that differs from the previous run replaces
                // bd<i>.jpg, and old_annexphoto then records the address for the next run. If the
                // parse above failed, this loop works on whatever the static fields already hold.
                for (int i = 0; i < moreLength; i++) {
                    if (!old_annexphoto[i].equals(annexphoto[i])) {
                        File file = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
                                MyConfig.getSDCardFolder(), "bd" + i + ".jpg"));
                        file.delete();
                        DownLoadManager.saveBmpFile("http://" + annexphoto[i], "bd" + i + ".jpg");
                    } else {
                        File file = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
                                MyConfig.getSDCardFolder(), "bd" + i + ".jpg"));
                        String moreFuncpath = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
                                MyConfig.getSDCardFolder(), "bd" + i + ".jpg");
                        // decodeFile gives null for a missing or unreadable file, and that case is
                        // fetched again just like a changed address.
                        Bitmap bitmap = BitmapFactory.decodeFile(moreFuncpath);
                        if (bitmap == null) {
                            file.delete();
                            DownLoadManager.saveBmpFile("http://" + annexphoto[i], "bd" + i + ".jpg");
                        }
                    }
                    old_annexphoto[i] = annexphoto[i];
                }
            }
        }.start();

    }

    /**
     * Draws the login picture cached by an earlier run, found through the file name of the stored
     * PREF_LOGIN_PICURL_KEY address; when no decodable file exists, the layout's own image stays.
     */
    private void changeAd() {
        String picUrl = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("PREF_LOGIN_PICURL_KEY");
        Bitmap bitmap = DownLoadManager.getBmpFile(StringTools.getNameFromUrl(picUrl));
        if (bitmap != null) {
            if (ivAd != null)
                ivAd.setImageBitmap(bitmap);
        }

    }

    /**
     * Runs on the main thread that created it; the init thread posts INIT_SUCCESS first and
     * AD_RESULT after it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_SUCCESS:
                    onServiceReady();
                    break;
                case INIT_ERROR:
                    Toast.makeText(ActivityLauncher.this, "初始化失败！", Toast.LENGTH_LONG).show();
                    finish();
                    break;
               
                // Can run after onServiceReady has already called finish, because AD_RESULT is
                // posted after INIT_SUCCESS; the handler still holds the activity, so the file
                // work below goes ahead.
                case AD_RESULT:
                    Bundle data = msg.getData();
                    String result = data.getString(DATA_AD_RESULT);
                    String adRes = data.getString("AD_PICTURE");
                    if (result != null && !result.equals(getResources().getString(R.id.bnav_rg_scale_title))) {

                        JSONObject jsonObject;
                        String loginPic = null;
                        String callPic = null;
                        String callMusic = null;
                        try {
                            // Reads the server's login picture, call picture and ringtone
                            // addresses. Each is set to null when isInsideFolder does not place
                            // its file name under the SD card folder, and a null address never
                            // equals a stored one, so it falls to the else branches below.
                            jsonObject = new JSONObject(result);
                            loginPic = jsonObject.getString("loginpicture");
                            callPic = jsonObject.getString("callpicture");
                            callMusic = jsonObject.getString("callmusic");
                            File sdFolder = new File(String.format("%s/%s", Environment.getExternalStorageDirectory(),
                                    MyConfig.getSDCardFolder()));
                            if (!isInsideFolder(sdFolder, StringTools.getNameFromUrl(loginPic))) {
                                loginPic = null;
                            }
                            if (!isInsideFolder(sdFolder, StringTools.getNameFromUrl(callPic))) {
                                callPic = null;
                            }
                            if (!isInsideFolder(sdFolder, StringTools.getNameFromUrl(callMusic))) {
                                callMusic = null;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Addresses stored by the previous run, compared with the server's to
                        // choose between refreshing a cached file and replacing it.
                        final String picUrl = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(
                                "PREF_LOGIN_PICURL_KEY");
                        final String callImgUrl = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(
                                "PREF_PICURL_KEY");
                        final String soundUrl = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(
                                "PREF_MP3URL_KEY");
                        final String serPic = loginPic;
                        final String callImgRes = callPic;
                        final String soundRes = callMusic;

                        // 广告图片
                        if (CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()
                                && !adRes.equals(getResources().getString(R.id.bnav_rg_scale_title)) && !adRes.contains("<head>")
                                && adRes.contains("[") && adRes.contains("]")) {
                            // The start and end of the cut come from the static msg, not from
                            // adRes. Both are set from the same getDialAD result in the init
                            // thread, so they should hold the same text. A reply without "[" and
                            // "]" holds no ad list and is skipped above.
                            final String picRes = adRes.substring(ActivityLauncher.msg.indexOf("["),
                                    ActivityLauncher.msg.indexOf("]") + 1);
                            // Parses the ad list and syncs the ADpicture folder off the main
                            // thread. length is set inside the parse loop, so an empty list leaves
                            // length at its earlier value.
                            new Thread("getAdPic") {
                                public void run() {
                                    super.run();
                                    try {
                                        JSONArray jsonArray = new JSONArray(picRes);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            path[i] = jsonObject.getString("path");
                                            url[i] = jsonObject.getString("url");
                                            phonenumber[i] = jsonObject.getString("phonenumber");
                                            length = jsonArray.length();
                                        }

                                        File adDir = new File(String.format("%s/%s/%s", Environment
                                                .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                "ADpicture"));
                                        // On the first run in the process, every ad whose
                                        // phone-number file name stays inside ADpicture is
                                        // downloaded, whatever old_path holds.
                                        if (isFirstAd) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                if (isInsideFolder(adDir, phonenumber[i] + ".jpg")) {
                                                    DownLoadManager.saveADBmpFile("http://" + path[i], phonenumber[i] + ".jpg");
                                                }
                                            }
                                            isFirstAd = false;
                                        }

                                        // old_path is updated after each entry, so the next run
                                        // compares against this list.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            if (!old_path[i].equals(path[i])) {// 判断新旧广告图片地址不同，则下载新图片，并把旧图片删除
                                                File f = new File(String.format("%s/%s/%s/", Environment
                                                        .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                        "ADpicture"));
                                                // The listing is indexed with the ad's own index i,
                                                // and File.list gives names in no guaranteed order,
                                                // so the old file is deleted only when the i-th
                                                // listed name contains this ad's phone number.
                                                String[] filename = f.list();// 遍历文件目录
                                                if (filename[i].contains(phonenumber[i])) {
                                                    File file = new File(String.format("%s/%s/%s/%s", Environment
                                                            .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                            "ADpicture", filename[i]));
                                                    file.delete();
                                                    if (isInsideFolder(adDir, phonenumber[i] + ".jpg")) {
                                                        DownLoadManager.saveADBmpFile("http://" + path[i],
                                                                phonenumber[i] + ".jpg");
                                                    }
                                                }
                                            } else {// 如果新旧广告图片地址相同，则判断本地旧图片是否存在，不存在则下载
                                                File f = new File(String.format("%s/%s/%s/%s", Environment
                                                        .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                        "ADpicture", phonenumber[i] + ".jpg"));
                                                if (!f.exists() && isInsideFolder(adDir, phonenumber[i] + ".jpg")) {
                                                    DownLoadManager.saveADBmpFile("http://" + path[i],
                                                            phonenumber[i] + ".jpg");
                                                }
                                            }
                                            old_path[i] = path[i];
                                        }
                                        // When the server now sends fewer ads than last time,
                                        // local files that match no current phonenumber are
                                        // deleted. A file counts as matched when it is named
                                        // after a phonenumber. For example, "123.jpg" matches
                                        // the phonenumber "123".
                                        if (old_length > length) {// 判定广告旧图片的数量是否大于新的图片数量
                                            // Example: old_length 3, length 2, files 111.jpg,
                                            // 222.jpg and 333.jpg, current numbers 111 and 222.
                                            // temp gets the first two names, both are removed from
                                            // list, and only 333.jpg is deleted.
                                            File f = new File(String.format("%s/%s/%s/", Environment
                                                    .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                    "ADpicture"));
                                            String[] filename = f.list();

                                            String[] temp = new String[old_length];
                                            List<String> list = new ArrayList<String>();
                                            for (int i = 0; i < filename.length; i++) {
                                                list.add(filename[i]);
                                            }
                                            for (int i = 0; i < old_length; i++) {
                                                for (int j = 0; j < length; j++) {
                                                    if (filename[i].equals(phonenumber[j] + ".jpg")) {
                                                        temp[i] = filename[i];
                                                        break;
                                                    }
                                                }
                                            }
                                            for (int i = 0; i < old_length; i++) {// 把两个数组都有的广告图片删除
                                                if (list.contains(temp[i]))
                                                    list.remove(temp[i]);
                                            }
                                            for (int i = 0; i < list.size(); i++) {// 删除多余的图片
                                                File delete_file = new File(String.format("%s/%s/%s/%s", Environment
                                                        .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                        "ADpicture", list.get(i)));
                                                if (delete_file.exists())
                                                    delete_file.delete();
                                            }
                                        }
                                        // The empty catch below swallows any failure above, which
                                        // skips this line and leaves old_length at the earlier
                                        // count.
                                        old_length = length;

                                    } catch (Exception e) {

                                    }
                                }
                            }.start();

                            // An empty list empties the ADpicture folder right here on the main
                            // thread, without waiting for the getAdPic thread started just before.
                            if (picRes.equals("[]")) {
                                File f = new File(String.format("%s/%s/%s/", Environment
                                        .getExternalStorageDirectory(), MyConfig.getSDCardFolder(), "ADpicture"));
                                if (f.isDirectory()) {
                                    File[] file = f.listFiles();
                                    for (int i = 0; i < file.length; i++) {
                                        file[i].delete();
                                    }
                                }
                            }
                        }

                        // Stored address equals the server's: the cached file is fetched when it
                        // is missing, and deleted and fetched again when it does not decode or is
                        // at most 10 pixels wide.
                        if (!StringTools.isNull(callImgUrl) && callImgUrl.equals(callImgRes)) {
                            if (callImgUrl.equals(callImgRes)) {
                                File f = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
                                        MyConfig.getSDCardFolder(), StringTools.getNameFromUrl(callImgRes)));

                                if (!f.exists()) {
                                    new Thread("getOnceCallImg") {
                                        public void run() {
                                            DownLoadManager.saveBmpFile("http://" + callImgRes,
                                                    StringTools.getNameFromUrl(callImgRes));
                                        };
                                    }.start();
                                } else {
                                    Bitmap bitmap = BitmapFactory.decodeFile(String.format("%s/%s/%s", Environment
                                            .getExternalStorageDirectory(), MyConfig.getSDCardFolder(), StringTools
                                            .getNameFromUrl(callImgRes)));
                                    if (bitmap == null || bitmap.getWidth() <= 10) {
                                        f.delete();
                                        new Thread("getTwiceCallImg") {
                                            public void run() {
                                                DownLoadManager.saveBmpFile("http://" + callImgRes,
                                                        StringTools.getNameFromUrl(callImgRes));
                                            };
                                        }.start();
                                    }
                                }
                            }
                        } else {
                            // The address changed or none was stored. With no usable connection a
                            // toast is shown; otherwise, for stored address A and server address
                            // B, B's file is fetched first and A's file is deleted after it.
                            if (!CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()) {
                                Toast.makeText(ActivityLauncher.this.getBaseContext(), "网络不通畅或者服务器暂时不可用,请稍后再试！",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                if (!StringTools.isNull(callImgRes)) {
                                    new Thread("getCallPic") {
                                        public void run() {
                                            super.run();
                                            DownLoadManager.saveBmpFile("http://" + callImgRes,
                                                    StringTools.getNameFromUrl(callImgRes));
                                            File file = new File(String.format("%s/%s/%s", Environment
                                                    .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                    StringTools.getNameFromUrl(callImgUrl)));
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        };
                                    }.start();
                                }
                            }
                            // The new address is saved even when no download started, so the next
                            // run sees matching addresses and takes the refresh path, which
                            // fetches the file if it is missing.
                            if (!StringTools.isNull(callImgRes)) {
                                CallBackPreferencesWrapper.getInstance().setPreferenceStringValue(
                                        "PREF_PICURL_KEY", callImgRes);
                            }
                        }

                        // The login picture follows the same refresh-or-replace rules as the call
                        // picture, using PREF_LOGIN_PICURL_KEY; the file it leaves is the one
                        // changeAd draws on the next launch.
                        if (!StringTools.isNull(picUrl) && picUrl.equals(serPic)) {
                            if (picUrl.equals(serPic)) {
                                File f = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
                                        MyConfig.getSDCardFolder(), StringTools.getNameFromUrl(serPic)));

                                if (!f.exists()) {
                                    new Thread("getOnceLoginImg") {
                                        public void run() {
                                            DownLoadManager.saveBmpFile("http://" + serPic,
                                                    StringTools.getNameFromUrl(serPic));
                                        };
                                    }.start();
                                } else {
                                    Bitmap bitmap = BitmapFactory.decodeFile(String.format("%s/%s/%s", Environment
                                            .getExternalStorageDirectory(), MyConfig.getSDCardFolder(), StringTools
                                            .getNameFromUrl(serPic)));
                                    if (bitmap == null || bitmap.getWidth() <= 10) {
                                        f.delete();
                                        new Thread("getTwiceLoginImg") {
                                            public void run() {
                                                DownLoadManager.saveBmpFile("http://" + serPic,
                                                        StringTools.getNameFromUrl(serPic));
                                            };
                                        }.start();
                                    }
                                }
                            }

                        } else {
                            if (!CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()) {
                                Toast.makeText(ActivityLauncher.this.getBaseContext(), "网络不通畅或者服务器暂时不可用,请稍后再试！",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                if (!StringTools.isNull(serPic)) {
                                    new Thread("getpic") {
                                        public void run() {
                                            super.run();
                                            DownLoadManager.saveBmpFile("http://" + serPic,
                                                    StringTools.getNameFromUrl(serPic));
                                            File file = new File(String.format("%s/%s/%s", Environment
                                                    .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                    StringTools.getNameFromUrl(picUrl)));
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        };
                                    }.start();
                                }

                            }
                            if (!StringTools.isNull(serPic)) {
                                CallBackPreferencesWrapper.getInstance().setPreferenceStringValue(
                                        "PREF_LOGIN_PICURL_KEY", serPic);
                            }
                        }

                        // The ringtone is checked by size instead of by decoding: an existing file
                        // shorter than DownLoadManager.length is deleted and fetched again with
                        // saveFile.
                        if (!StringTools.isNull(soundUrl) && soundUrl.equals(soundRes)) {
                            if (soundUrl.equals(soundRes)) {
                                File f = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
                                        MyConfig.getSDCardFolder(), StringTools.getNameFromUrl(soundRes)));

                                if (!f.exists()) {
                                    new Thread("getOnceCallMusic") {
                                        public void run() {
                                            DownLoadManager.saveFile("http://" + soundRes,
                                                    StringTools.getNameFromUrl(soundRes));
                                        };
                                    }.start();
                                } else if (f.length() < DownLoadManager.length) {
                                    f.delete();
                                    new Thread("getTwiceCallMusic") {
                                        public void run() {
                                            DownLoadManager.saveFile("http://" + soundRes,
                                                    StringTools.getNameFromUrl(soundRes));
                                        };
                                    }.start();
                                }
                            }
                        } else {
                            // Each of the three else branches shows its own toast, so a dead
                            // connection can show the message up to three times for one AD_RESULT.
                            if (!CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()) {
                                Toast.makeText(ActivityLauncher.this.getBaseContext(), "网络不通畅或者服务器暂时不可用,请稍后再试！",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                if (!StringTools.isNull(soundRes)) {
                                    new Thread("getCallMP3") {
                                        public void run() {
                                            super.run();
                                            DownLoadManager.saveFile("http://" + soundRes,
                                                    StringTools.getNameFromUrl(soundRes));
                                            File file = new File(String.format("%s/%s/%s", Environment
                                                    .getExternalStorageDirectory(), MyConfig.getSDCardFolder(),
                                                    StringTools.getNameFromUrl(soundUrl)));
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        };
                                    }.start();
                                }

                            }
                            if (!StringTools.isNull(soundRes)) {
                                CallBackPreferencesWrapper.getInstance().setPreferenceStringValue(
                                        "PREF_MP3URL_KEY", soundRes);

                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Returns true only when folder/name, after both paths are made canonical, lies below folder:
     * "a.jpg" passes, while "../a.jpg" resolves beside folder and fails. The appended separator
     * keeps a sibling such as folder2/x from counting as inside folder. A null name or an I/O
     * error while resolving gives false.
     */
    private static boolean isInsideFolder(File folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = folder.getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens TabHomeActivity with the data URI of the intent that started this screen, then
     * finishes so that back does not return to the splash.
     */
    protected void onServiceReady() {
        Intent intent = new Intent(this, TabHomeActivity.class);
        startActivity(intent.setData(getIntent().getData()));
        finish();
    }

    /**
     * Starts push-service registration with the base context; called at the end of onCreate, so it
     * does not wait for any of the background threads.
     */
    private void initWithApiKey() {
        PushManager.startWork(getBaseContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");
    }
}
