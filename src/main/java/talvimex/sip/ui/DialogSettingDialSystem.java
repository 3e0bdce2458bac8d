/*
 * Edits the single string preference "pref_choose_dial_system_key" through a radio group of four
 * dial modes. It uses its own layout but the same button ids and DIAL_* constants as the general
 * dial settings dialog. initView reads the stored value and checks the matching button,
 * onCheckedChanged keeps the pending choice in dial, and only OK writes it back; cancel just
 * dismisses.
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

public class DialogSettingDialSystem extends Dialog implements android.view.View.OnClickListener,RadioGroup.OnCheckedChangeListener {

	private RadioGroup rgDial;
	
	private Button btnOk;
	/**
	 * The pending dial mode: it holds the stored string until the user checks another button.
	 */
	private String dial;
	
	public DialogSettingDialSystem(Context context) {
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(talvimex.baidianlianmen.R.layout.dialog_dial_settings_system);
		initView();
	}
	
	/**
	 *  加载控件
	 */
	private void initView() {
		rgDial = findViewById(talvimex.baidianlianmen.R.id.radiogroup_choose_dial);
		
		dial = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_system_key");
		// If the stored value equals none of the four constants, no button is checked, and OK
		// writes that value back unchanged unless the user picks a button.
		if (dial.equals(CallBackPreferencesWrapper.DIAL_FORWARD)) {
			rgDial.check(talvimex.baidianlianmen.R.id.radiobutton_dial_forward);
		} else if (dial.equals(CallBackPreferencesWrapper.DIAL_CALLBACK)) {
			rgDial.check(talvimex.baidianlianmen.R.id.radiobutton_dial_callback);
		} else if (dial.equals(CallBackPreferencesWrapper.DIAL_USER)) {
			rgDial.check(talvimex.baidianlianmen.R.id.radiobutton_dial_user);
		} else if (dial.equals(CallBackPreferencesWrapper.DIAL_NETWORK)) {
			rgDial.check(talvimex.baidianlianmen.R.id.radiobutton_dial_network);
		}
		
		
		// Attached after the initial check, so the restore does not fire onCheckedChanged.
		rgDial.setOnCheckedChangeListener(this);
		
		btnOk = findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok);
		
		btnOk.setOnClickListener(this);
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_cancel).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case talvimex.baidianlianmen.R.id.dialog_btn_ok:{
			CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_choose_dial_system_key", dial);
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
		// Checks from any other group are ignored.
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
		} 
	}

}
