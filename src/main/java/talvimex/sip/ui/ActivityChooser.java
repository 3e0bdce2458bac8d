/*
 * Lets the user pick how to place a call to a number passed in the launching intent, and toggles
 * two stored switches. onCreate builds the list and switch rows, then reads the number; without
 * one the screen closes. A list tap is matched to its row by label text, runs that call route, and
 * always ends with exit(), as does the first Back press. Row taps and checkbox taps both funnel
 * into onCheckedChanged, which saves the preference and swaps the checkbox image.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.StringTools;

public class ActivityChooser extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Checkbox mirrors of the preferences "pre_is_enable" and "pref_tc_key"; each image must
	 * follow its checked state.
	 */
	private CheckBox cbIntercept, cbTc;
	
	private ListView itemList;
	/**
	 * Map keys shared by the rows built in initList, the SimpleAdapter's from-array and the label
	 * lookup in onItemClick.
	 */
	private final String LIST_ITEM_IMAGE = "item_image";
	private final String LIST_ITEM_NAME = "item_name";
	/**
	 * Number to call, read from the launching intent in onCreate; every call route in onItemClick
	 * uses it.
	 */
	private String number;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_choose_list);
		
		// The views are built before the number is checked, so an empty number still inflates the
		// list before exit() closes the screen.
		initView();
		number = getIntent().getStringExtra(ConstValues.ACTION_JCSIP_CALL_DATA);
		// On an empty or null number the flag is set as in the call routes, a toast is shown, and
		// both this screen and the tab host close.
		if(StringTools.isNull(number)) {
			CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_intercept_key", true);
			Toast.makeText(this, "号码为空", Toast.LENGTH_LONG).show();
			exit();
		}
	}
	
	/**
	 * Closes the tab home screen through its static exit() and then this activity; every finishing
	 * path in this class goes through here.
	 */
	private void exit()  {
		TabHomeActivity.exit();
		finish();
	}
	
	@SuppressWarnings("deprecation")
	private void initView() {
		itemList = findViewById(R.id.customItemList);
		
		initList();
		itemList.setOnItemClickListener(this);
		findViewById(R.id.layout_settings_intercept).setOnClickListener(this);
		findViewById(R.id.layout_settings_tc).setOnClickListener(this);
		cbIntercept = findViewById(R.id.checkbox_settings_intercept);
		// Each checkbox is set from its stored flag before its listener is attached, so this
		// initial setChecked neither writes the value back nor runs onCheckedChanged.
		boolean isChecked = CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("pre_is_enable");
		if(!isChecked) {
			cbIntercept.setButtonDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_s);
		} else {
			cbIntercept.setButtonDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_side);
		}
		
		cbIntercept.setChecked(isChecked);
		cbIntercept.setOnCheckedChangeListener(this);
		
		cbTc = findViewById(R.id.checkbox_settings_tc);
		isChecked = CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("pref_tc_key");
		if(!isChecked) {
			cbTc.setButtonDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_s);
		} else {
			cbTc.setButtonDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_side);
		}
		cbTc.setChecked(isChecked);
		cbTc.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Builds two or three rows with the same icon; only the label differs. The middle row appears
	 * only when the SIP outgoing connection is valid and "PREF_USE_SIP_KEY" is set, so row
	 * positions shift and onItemClick must match rows by label, not position.
	 */
	private void initList() {
		ArrayList<Map<String, Object>> listItem = new ArrayList<Map<String,Object>>();
		Map<String, Object> map ;
		map = new HashMap<String, Object>();
		map.put(LIST_ITEM_IMAGE, com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_net_refresh);
		map.put(LIST_ITEM_NAME, getString(com.baidu.navisdk.R.id.right_div));
		listItem.add(map);
		
		if(CallBackPreferencesWrapper.getInstance().isValidConnectionForSipOutgoing() && CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("PREF_USE_SIP_KEY")) {
			map = new HashMap<String, Object>();
			map.put(LIST_ITEM_IMAGE, com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_net_refresh);
			map.put(LIST_ITEM_NAME, getString(com.baidu.navisdk.R.id.ll_loading_box));
			listItem.add(map);
		}
		
		map = new HashMap<String, Object>();
		map.put(LIST_ITEM_IMAGE, com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_net_refresh);
		map.put(LIST_ITEM_NAME, getString(com.baidu.navisdk.R.id.tts_downloading_size_tv));
		listItem.add(map);
		
		SimpleAdapter adapter = new SimpleAdapter(
				this,
				listItem,
				R.layout.dialog_list_item,
				new String[] { LIST_ITEM_IMAGE, LIST_ITEM_NAME },
				new int[] { R.id.custome_item_picture, R.id.custome_item_name });
		itemList.setAdapter(adapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// SimpleAdapter returns the row map added in initList, which is a HashMap, so this cast
		// holds for the rows built there.
		HashMap<String, Object> itemMap = (HashMap<String, Object>) parent
				.getItemAtPosition(position);
		String col_name = (String) itemMap.get(LIST_ITEM_NAME);

		// Labels are compared against the same resources initList used; a label that matches none
		// falls straight through to exit().
		if (!StringTools.isNull(col_name)) {
			if (col_name.equals(getString(com.baidu.navisdk.R.id.right_div))) {
				CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_intercept_key", true);
				// This route needs a stored account number; it passes the callee number to
				// ActivityWaiting in a bundle.
				if(!StringTools.isNull(CallBackPreferencesWrapper.getInstance().getPhoneNumber())) {
					Intent intentWaiting = new Intent(this, ActivityWaiting.class);
					Bundle mBundle = new Bundle();
					mBundle.putString(ConstValues.DATA_CONTACT_NUMBER, number);
					intentWaiting.putExtras(mBundle);
					startActivity(intentWaiting);
				} else {
					Toast.makeText(this, "账号未设置！", Toast.LENGTH_LONG).show();
				}
			} else if (col_name.equals(getString(com.baidu.navisdk.R.id.ll_loading_box))) {
				CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_intercept_key", true);
				if(!StringTools.isNull(CallBackPreferencesWrapper.getInstance().getPhoneNumber())) {
					// Reuses the live dialer screen: writes the number into its address field and
					// starts its SIP call. With no stored account number this branch does nothing
					// before exit().
					if(ActivityDialer.getInstance() != null) {
						ActivityDialer.getInstance().getAddress().setText(number);
						ActivityDialer.getInstance().sipCall();
					} else {
						Toast.makeText(this, "SIP服务未启动！", Toast.LENGTH_LONG).show();
					}
				}
			} else if (col_name.equals(getString(com.baidu.navisdk.R.id.tts_downloading_size_tv))) {
				// For the system-call route, "first_intercept_key" copies "intercept_set_key":
				// true when it is set, false otherwise.
				if(CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("intercept_set_key")) {
					CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_intercept_key", true);
				} else {
					CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_intercept_key", false);
				}
				DialogCallChooser.SystemCall(this, number);
			}
		}

		// Runs after every tap, whichever route ran or was refused, so this screen never stays
		// open after a selection.
		exit();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnValue = true;

		// Only the first Back key-down with no repeats is handled here; it is consumed without
		// calling super, and every other key event goes to the default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)) {
			if(CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("intercept_set_key")) {
				CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_intercept_key", true);
			} else {
				CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_intercept_key", false);
			}
			exit();
		} else
			returnValue = super.dispatchKeyEvent(event);

		return returnValue;
	}

	@Override
	public void onClick(View v) {
		// Tapping a settings row flips its checkbox; the change then reaches onCheckedChanged,
		// which stores it.
		switch (v.getId()) {
		case R.id.layout_settings_intercept:
			cbIntercept.setChecked((cbIntercept.isChecked() ? false : true));
			break;
		case R.id.layout_settings_tc:
			cbTc.setChecked((cbTc.isChecked() ? false : true));
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Single place that saves a checkbox change and picks its image: the "_s" drawable when
		// unchecked and the "_side" drawable when checked, matching initView.
		if (buttonView == cbIntercept) {
			CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("pre_is_enable", isChecked);
			if(!isChecked) {
				cbIntercept.setButtonDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_s);
			} else {
				cbIntercept.setButtonDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_side);
			}
		} else if (buttonView == cbTc) {
			CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("pref_tc_key", isChecked);
			if(!isChecked) {
				cbTc.setButtonDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_s);
			} else {
				cbTc.setButtonDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_side);
			}
		}
	}

	
	
}
