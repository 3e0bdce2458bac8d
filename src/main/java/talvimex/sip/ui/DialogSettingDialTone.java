/*
 * Edits the string preference "dial_press_tone_mode" through three radio buttons mapped to "0",
 * "1" and "2". The stored value selects the initial button, and onCheckedChanged keeps the pending
 * value in toneType. OK saves it and then asks the current ActivityDialer instance, if there is
 * one, to run updateBalance; cancel only dismisses.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.baidu.navisdk.R;

import talvimex.sip.utils.CallBackPreferencesWrapper;

public class DialogSettingDialTone extends Dialog implements android.view.View.OnClickListener,RadioGroup.OnCheckedChangeListener {

	private RadioGroup tone;
	private String toneType;
	
	public DialogSettingDialTone(Context context) {
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(talvimex.baidianlianmen.R.layout.dialog_dial_tone);
		initView();
	}
	
	/**
	 *  加载控件
	 */
	private void initView() {
		tone = findViewById(talvimex.baidianlianmen.R.id.radiogroup_dialtone);
		toneType = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("dial_press_tone_mode");
		// Any value other than "0", "1" or "2" leaves all three buttons unchecked, and OK then
		// writes that value back unless a button is picked.
		if (toneType.equals("0")) {
			tone.check(talvimex.baidianlianmen.R.id.radiobutton_auto);
		} else if (toneType.equals("1")) {
			tone.check(talvimex.baidianlianmen.R.id.radiobutton_force);
		} else if (toneType.equals("2")) {
			tone.check(talvimex.baidianlianmen.R.id.radiobutton_prevent);
		}
		tone.setOnCheckedChangeListener(this);
		
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok).setOnClickListener(this);
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case talvimex.baidianlianmen.R.id.dialog_btn_ok:{
			CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("dial_press_tone_mode", toneType);
			// The null check covers the case where getInstance returns no dialer; the preference
			// has already been saved either way.
			if (ActivityDialer.getInstance() != null) {
				ActivityDialer.getInstance().updateBalance();
			}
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
		if (group == tone) {
			switch (checkedId) {
			case talvimex.baidianlianmen.R.id.radiobutton_auto:{
				// radiobutton_auto is stored as "0", radiobutton_force as "1" and
				// radiobutton_prevent as "2"; initView uses the same mapping in reverse.
				toneType = "0";
				break;
			}
			case talvimex.baidianlianmen.R.id.radiobutton_force:{
				toneType = "1";
				break;
			}
			case talvimex.baidianlianmen.R.id.radiobutton_prevent:{
				toneType = "2";
				break;
			}
			default:
				break;
			}
		} 
	}
}
