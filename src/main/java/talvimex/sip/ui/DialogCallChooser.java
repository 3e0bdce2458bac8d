/*
 * Shows a dialog that lists ways to place the current dialer call, together with two preference
 * checkboxes. initList always adds callbackRow, and adds sipRow when a SIP connection is valid and
 * PREF_USE_SIP_KEY is set. onItemClick tells rows apart by comparing their label text with the
 * same resource strings. It then hands the call to the ActivityDialer instance, or, when the
 * needed account value is empty, shows a TalvimexDialog whose OK logs out. The checkboxes load
 * from and write to the pre_is_enable and pref_tc_key preferences. A static instance points at the
 * latest constructed dialog until it is dismissed, and static helpers place a system call and
 * probe for two SIM slots.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.baidu.navisdk.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

public class DialogCallChooser extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Keys for each row map: the image key is bound to the row picture and the name key to the row
     * text, which onItemClick also reads back.
     */
    private final String LIST_ITEM_IMAGE = "item_image";
    private final String LIST_ITEM_NAME = "item_name";
    private CheckBox cbIntercept, cbTc;
    private ListView itemList;
    private TextView tvTitle;
    String title;
    /**
     * Set by either constructor and cleared in dismiss, so getInstance returns null before any
     * dialog is built and after the dialog is dismissed.
     */
    private static DialogCallChooser instance = null;

    public DialogCallChooser(Context context) {
        super(context, R.style.nsdk_string_navi_route_option);
        // The no-title feature is requested here, before onCreate sets the content view, because
        // window features cannot be requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        instance = this;
    }

    public DialogCallChooser(Context context, String title) {
        super(context, R.style.nsdk_string_navi_route_option);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.title = title;
        instance = this;
    }

    public static DialogCallChooser getInstance() {
    	return instance;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(talvimex.baidianlianmen.R.layout.call_choose_list);
        initView();
    }

    private void initView() {
        tvTitle = findViewById(talvimex.baidianlianmen.R.id.dialog_textview_title);
        if (!StringTools.isNull(title))
            tvTitle.setText(title);
        itemList = findViewById(talvimex.baidianlianmen.R.id.customItemList);
        initList();
        itemList.setOnItemClickListener(this);

        cbIntercept = findViewById(talvimex.baidianlianmen.R.id.checkbox_settings_intercept);
        // The drawable is chosen from the stored value. setChecked runs before the listener is
        // attached, so loading the initial state does not write the preference back.
        boolean isChecked = CallBackPreferencesWrapper.getInstance()
                .getPreferenceBooleanValue("pre_is_enable");
        if (!isChecked) {
            cbIntercept.setButtonDrawable(R.drawable.nsdk_drawable_rg_ic_turn_right_s);
        } else {
            cbIntercept.setButtonDrawable(R.drawable.nsdk_drawable_rg_ic_turn_right_side);
        }

        cbIntercept.setChecked(isChecked);
        cbIntercept.setOnCheckedChangeListener(this);
        cbTc = findViewById(talvimex.baidianlianmen.R.id.checkbox_settings_tc);
        isChecked = CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue(
                "pref_tc_key");
        if (!isChecked) {
            cbTc.setButtonDrawable(R.drawable.nsdk_drawable_rg_ic_turn_right_s);
        } else {
            cbTc.setButtonDrawable(R.drawable.nsdk_drawable_rg_ic_turn_right_side);
        }
        cbTc.setChecked(isChecked);
        cbTc.setOnCheckedChangeListener(this);

        findViewById(talvimex.baidianlianmen.R.id.layout_settings_intercept).setOnClickListener(this);
        findViewById(talvimex.baidianlianmen.R.id.layout_settings_tc).setOnClickListener(this);
        // The intercept row is hidden even though its click listener was set, so of the two
        // settings only the tc row can be touched.
        findViewById(talvimex.baidianlianmen.R.id.layout_iv).setVisibility(View.GONE);
        findViewById(talvimex.baidianlianmen.R.id.layout_settings_intercept).setVisibility(View.GONE);
    }

    private void initList() {
        ArrayList<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();

        HashMap<String, Object> callbackRow = new HashMap<String, Object>();
        callbackRow.put(LIST_ITEM_IMAGE, R.drawable.nsdk_drawable_rg_ic_net_refresh);
        // onItemClick identifies this row by this same label text, so labels of different rows
        // must differ; with equal texts, the first matching branch there wins.
        callbackRow.put(LIST_ITEM_NAME, getContext().getString(R.id.right_div));
        listItem.add(callbackRow);

        CallBackPreferencesWrapper dpw = CallBackPreferencesWrapper.getInstance();

        // The second row appears only when both the connection check and the stored
        // PREF_USE_SIP_KEY flag are true.
        if (dpw.isValidConnectionForSipOutgoing()
                && dpw.getPreferenceBooleanValue("PREF_USE_SIP_KEY")) {
            HashMap<String, Object> sipRow = new HashMap<String, Object>();
            sipRow.put(LIST_ITEM_IMAGE, R.drawable.nsdk_drawable_rg_ic_net_refresh);
            sipRow.put(LIST_ITEM_NAME, getContext().getString(R.id.ll_loading_box));
            listItem.add(sipRow);
        }

        // The from-keys and to-ids pair up by position: the image goes into the row picture and
        // the name into the row text.
        SimpleAdapter adapter = new SimpleAdapter(getContext(), listItem,
                talvimex.baidianlianmen.R.layout.dialog_list_item, new String[] { LIST_ITEM_IMAGE, LIST_ITEM_NAME },
                new int[] { talvimex.baidianlianmen.R.id.custome_item_picture,
                        talvimex.baidianlianmen.R.id.custome_item_name });
        itemList.setAdapter(adapter);
    }

    public void setDialogTitle(String title) {
        // Before onCreate, tvTitle is null and the call is ignored; to set a title earlier, pass
        // it to the constructor.
        if (tvTitle != null)
            tvTitle.setText(title);
    }

    public void setDialogTitle(int resId) {
        if (tvTitle != null)
            tvTitle.setText(getContext().getString(resId));
    }

    @Override
    public void dismiss() {
    	// Cleared before the window closes, so getInstance stops returning this dialog.
    	instance = null;
        super.dismiss();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no dialer instance, the method returns before dismiss and leaves this dialog open.
        if(ActivityDialer.getInstance() == null){
            return;
        }
        @SuppressWarnings("unchecked")
        String col_name = (String) ((HashMap<String, Object>) parent.getItemAtPosition(position))
                .get(LIST_ITEM_NAME);
        if (!StringTools.isNull(col_name)) {
            if (col_name.equals(getContext().getString(R.id.right_div))) {
                // For callbackRow a stored phone number is needed. When it is empty, this dialog
                // is dismissed and a TalvimexDialog is shown on the TabHomeActivity instance,
                // whose OK button logs out. Otherwise the dialer's startWapWait runs.
                if (StringTools.isNull(CallBackPreferencesWrapper.getInstance().getPhoneNumber())) {
                    dismiss();

                    TalvimexDialog dialog = new TalvimexDialog(TabHomeActivity.getInstance(), new TalvimexDialog.TalvimexDialogListener() {

                        @Override
                        public void onOkClick() {
                            TabHomeActivity.getInstance().logout();
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    }, MyApplication.getContext().getString(R.id.bnav_rg_assistguide_layout), MyApplication
                            .getContext().getString(R.id.bnav_rg_ui_container), true, false, true);
                    dialog.show();
                } else {
                    ActivityDialer.getInstance().startWapWait();
                }

            } else if (col_name.equals(getContext().getString(R.id.ll_loading_box))) {
                // For sipRow the same pattern applies to the stored username. An empty username
                // shows the logout prompt with a different message; otherwise the dialer places a
                // SIP call.
                if (StringTools.isNull(CallBackPreferencesWrapper.getInstance().getUsername())) {
                    dismiss();

                    TalvimexDialog dialog = new TalvimexDialog(TabHomeActivity.getInstance(), new TalvimexDialog.TalvimexDialogListener() {

                        @Override
                        public void onOkClick() {
                            TabHomeActivity.getInstance().logout();
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    }, MyApplication.getContext().getString(R.id.bnav_rg_assistguide_layout), MyApplication
                            .getContext().getString(R.id.nsdk_rg_btn_search_refresh), true, false, true);
                    dialog.show();
                } else {

                    ActivityDialer.getInstance().sipCall();
                }
            } else if (col_name.equals(getContext().getString(R.id.tts_downloading_size_tv))) {
                SystemCall(getContext(), ActivityDialer.getInstance().getAddressNumber());
            }

        }

        // Reached after every branch, including those that already dismissed, so the dialog closes
        // whatever was chosen.
        dismiss();
    }

    @SuppressWarnings("unused")
    private static void CallPhoneAidl(Context context, String number) throws Exception {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Method m = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
        m.setAccessible(true);
        ITelephony telephonyService = (ITelephony) m.invoke(tm);
        telephonyService.call(number);
    }

    /**
     * Copies the intercept_set_key preference into first_intercept_key, then sends an ACTION_CALL
     * intent for the number through a PendingIntent. The preference is written before the attempt.
     * Any exception from building or sending the intent is swallowed, so a failed call leaves that
     * write in place and reports nothing.
     */
    private static void callNumber(Context context, String number) {
        if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue(
                "intercept_set_key")) {
            CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue(
                    "first_intercept_key", true);
        } else {
            CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue(
                    "first_intercept_key", false);
        }
        try {
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.fromParts("tel", number, null));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
            pendingIntent.send();
        } catch (Exception e) {
        }
    }

    public static void SystemCall(Context context, String number) {
        callNumber(context, number);
    }

    @SuppressWarnings("rawtypes")
    public static boolean initIsDoubleTelephone(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method method = TelephonyManager.class.getMethod("getSimStateGemini", int.class);
            method.invoke(tm, 0);
            method.invoke(tm, 1);
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case talvimex.baidianlianmen.R.id.layout_settings_intercept:
            // Flipping the checkbox fires onCheckedChanged, which stores the preference and swaps
            // the drawable.
            cbIntercept.setChecked(!cbIntercept.isChecked());
            break;
        case talvimex.baidianlianmen.R.id.layout_settings_tc:
            cbTc.setChecked(!cbTc.isChecked());
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox writes its own preference key and sets the drawable that matches the new
        // state, the same choice initView makes when loading.
        if (buttonView == cbIntercept) {
            CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue(
                    "pre_is_enable",
                    isChecked);
            if (!isChecked) {
                cbIntercept.setButtonDrawable(R.drawable.nsdk_drawable_rg_ic_turn_right_s);
            } else {
                cbIntercept.setButtonDrawable(R.drawable.nsdk_drawable_rg_ic_turn_right_side);
            }
        } else if (buttonView == cbTc) {
            CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue(
                    "pref_tc_key", isChecked);
            if (!isChecked) {
                cbTc.setButtonDrawable(R.drawable.nsdk_drawable_rg_ic_turn_right_s);
            } else {
                cbTc.setButtonDrawable(R.drawable.nsdk_drawable_rg_ic_turn_right_side);
            }
        }
    }
}
