/*
 * Shows the stored area-code prefix (PREF_PREFIX_KEY), or a placeholder string when none is set,
 * and edits it through a DialogInput opened from the edit button.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

/**
 * 区号设置: shows the area code put before local numbers and edits it.
 */
public class ActivitySetCode extends Activity implements View.OnClickListener {

	private TextView tvCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_code);
		tvCode = findViewById(R.id.setcode_value);
		findViewById(R.id.setcode_edit).setOnClickListener(this);
		showCode();
	}

	private void showCode() {
		String code = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(
				CallBackPreferencesWrapper.PREF_PREFIX_KEY);
		tvCode.setText(StringTools.isNull(code) ? getString(R.string.ui_setcode_none) : code);
	}

	@Override
	public void onClick(View v) {
		// Only setcode_edit has this listener, so every click opens the editor.
		DialogInput dialog = new DialogInput(this, new DialogInput.DialogInputListener() {
			@Override
			public void onOkClick(String input) {
				CallBackPreferencesWrapper.getInstance().setPreferenceStringValue(
						CallBackPreferencesWrapper.PREF_PREFIX_KEY, input.trim());
				showCode();
			}

			@Override
			public void onCancelClick() {
			}
		}, getString(R.string.ui_setcode_title), getString(R.string.ui_setcode_input));
		dialog.show();
		dialog.setDialogInputDefault(CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(
				CallBackPreferencesWrapper.PREF_PREFIX_KEY));
	}
}
