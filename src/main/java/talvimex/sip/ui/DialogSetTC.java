/*
 * Lets the user choose between two radio options backed by the boolean preference "pref_tc_key".
 * initView reads the stored value and checks the matching button. onCheckedChanged only updates
 * the pending bShow field, and the preference is written only when OK is pressed, so cancel
 * discards the choice.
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

public class DialogSetTC extends Dialog implements android.view.View.OnClickListener,RadioGroup.OnCheckedChangeListener {

	private RadioGroup rgShowBenji;
	
	/**
	 * The pending choice: it starts as the stored value and follows the radio group until OK saves
	 * it.
	 */
	private boolean bShow;
	
	public DialogSetTC(Context context) {
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(talvimex.baidianlianmen.R.layout.dialog_benji_settings);
		initView();
	}
	
	/**
	 *  加载控件
	 */
	private void initView() {
		rgShowBenji = findViewById(talvimex.baidianlianmen.R.id.radiogroup_show_benji);
		bShow = CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("pref_tc_key");
		if (bShow) {
			rgShowBenji.check(talvimex.baidianlianmen.R.id.radiobutton_show_benji);
		} else {
			rgShowBenji.check(talvimex.baidianlianmen.R.id.radiobutton_hidden_benji);
		}
		// The listener is attached after the initial check, so restoring the stored state does not
		// run through onCheckedChanged.
		rgShowBenji.setOnCheckedChangeListener(this);
		
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok).setOnClickListener(this);
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case talvimex.baidianlianmen.R.id.dialog_btn_ok:{
			// Saves even when nothing changed, writing the stored value back.
			CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("pref_tc_key", bShow);
			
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
		if (group == rgShowBenji) {
			switch (checkedId) {
			case talvimex.baidianlianmen.R.id.radiobutton_show_benji:{
				bShow = true;
				break;
			}
			case talvimex.baidianlianmen.R.id.radiobutton_hidden_benji:{
				bShow = false;
				break;
			}
			default:
				break;
			}
		}
		
	}
	
}
