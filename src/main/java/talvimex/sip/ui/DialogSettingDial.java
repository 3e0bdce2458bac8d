/*
 * Edits three string preferences together, the dial mode, the callback answer mode and the
 * auto-answer type, each shown as its own radio group. initView reads each stored value and checks
 * the button whose CallBackPreferencesWrapper constant it equals. onCheckedChanged copies the
 * constant of a newly checked button into dial, answer or type. OK writes all three back together
 * and cancel leaves the preferences untouched. Each field is a pending copy, so nothing reaches
 * the preferences until OK is pressed.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.baidu.navisdk.R;

import talvimex.sip.utils.CallBackPreferencesWrapper;

public class DialogSettingDial extends Dialog implements android.view.View.OnClickListener,RadioGroup.OnCheckedChangeListener {

	private RadioGroup rgDial;
	private RadioGroup rgCallback;
	private Button btnOk;
	/**
	 * Holds the stored string as read, or one of the four DIAL_* constants once the user picks a
	 * button.
	 */
	private String dial;
	private String answer;
	
	// 自动接听类型
	private RadioGroup rgAutoType;
	/**
	 * Holds the stored string as read, or AUTO_ANSWER_TYPE1 or AUTO_ANSWER_TYPE2 once a button is
	 * picked.
	 */
	private String type;
	
	public DialogSettingDial(Context context) {
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(talvimex.baidianlianmen.R.layout.dialog_dial_settings);
		initView();
	}
	
	/**
	 *  加载控件
	 */
	private void initView() {
		rgDial = findViewById(talvimex.baidianlianmen.R.id.radiogroup_choose_dial);
		rgCallback = findViewById(talvimex.baidianlianmen.R.id.radiogroup_callback_answer);
		rgAutoType = findViewById(talvimex.baidianlianmen.R.id.rg_auto_answer);
		
		dial = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_key");
		// A stored value that matches none of the four constants leaves the group with no button
		// checked, and dial keeps that raw value.
		if (dial.equals(CallBackPreferencesWrapper.DIAL_FORWARD)) {
			rgDial.check(talvimex.baidianlianmen.R.id.radiobutton_dial_forward);
		} else if (dial.equals(CallBackPreferencesWrapper.DIAL_CALLBACK)) {
			rgDial.check(talvimex.baidianlianmen.R.id.radiobutton_dial_callback);
		} else if (dial.equals(CallBackPreferencesWrapper.DIAL_USER)) {
			rgDial.check(talvimex.baidianlianmen.R.id.radiobutton_dial_user);
		} else if (dial.equals(CallBackPreferencesWrapper.DIAL_NETWORK)) {
			rgDial.check(talvimex.baidianlianmen.R.id.radiobutton_dial_network);
		}
		
		answer = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dialcallback_answer_key");
		if (answer.equals(CallBackPreferencesWrapper.ANSWER_AUTO)) {
			rgCallback.check(talvimex.baidianlianmen.R.id.radiobutton_callback_answer_auto);
		} else if (answer.equals(CallBackPreferencesWrapper.ANSWER_USER)) {
			rgCallback.check(talvimex.baidianlianmen.R.id.radiobutton_callback_answer_user);
		}
		
		type = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("PREF_AUTO_ANSWER_TYPE_KEY");
		if (type.equals(CallBackPreferencesWrapper.AUTO_ANSWER_TYPE1)) {
			rgAutoType.check(talvimex.baidianlianmen.R.id.rb_type1);
		} else if (type.equals(CallBackPreferencesWrapper.AUTO_ANSWER_TYPE2)) {
			rgAutoType.check(talvimex.baidianlianmen.R.id.rb_type2);
		}
		
		// The listeners are attached only after the initial checks, so restoring the stored state
		// does not pass through onCheckedChanged.
		rgDial.setOnCheckedChangeListener(this);
		rgCallback.setOnCheckedChangeListener(this);
		rgAutoType.setOnCheckedChangeListener(this);
		
		btnOk = findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok);
		
		btnOk.setOnClickListener(this);
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case talvimex.baidianlianmen.R.id.dialog_btn_ok:{
			// All three keys are written even when only one group changed. An untouched group
			// writes its value back as read, so an unmatched string stays unmatched.
			CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_choose_dial_key", dial);
			CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_choose_dialcallback_answer_key", answer);
			CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("PREF_AUTO_ANSWER_TYPE_KEY", type);
			dismiss();
			break;
		}
		case talvimex.baidianlianmen.R.id.dialog_btn_cancel:{
			dismiss();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// One handler serves all three groups, and the group reference decides which field a
		// checked id updates.
		if (group == rgDial) {
			switch (checkedId) {
			case talvimex.baidianlianmen.R.id.radiobutton_dial_forward:{
				dial = CallBackPreferencesWrapper.DIAL_FORWARD;
				break;
			}
			case talvimex.baidianlianmen.R.id.radiobutton_dial_callback:{
				dial = CallBackPreferencesWrapper.DIAL_CALLBACK;
				break;
			}
			case talvimex.baidianlianmen.R.id.radiobutton_dial_user:{
				dial = CallBackPreferencesWrapper.DIAL_USER;
				break;
			}
			case talvimex.baidianlianmen.R.id.radiobutton_dial_network:{
				dial = CallBackPreferencesWrapper.DIAL_NETWORK;
				break;
			}
			default:
				break;
			}
		} else if (group == rgCallback) {
			switch (checkedId) {
			case talvimex.baidianlianmen.R.id.radiobutton_callback_answer_auto:{
				answer = CallBackPreferencesWrapper.ANSWER_AUTO;
				break;
			}
			case talvimex.baidianlianmen.R.id.radiobutton_callback_answer_user:{
				answer = CallBackPreferencesWrapper.ANSWER_USER;
				break;
			}
			default:
				break;
			}
		} else if (group == rgAutoType) {
			switch (checkedId) {
			case talvimex.baidianlianmen.R.id.rb_type1:{
				type = CallBackPreferencesWrapper.AUTO_ANSWER_TYPE1;
				break;
			}
			case talvimex.baidianlianmen.R.id.rb_type2:{
				type = CallBackPreferencesWrapper.AUTO_ANSWER_TYPE2;
				break;
			}
			default:
				break;
			}
		}
	}
}
