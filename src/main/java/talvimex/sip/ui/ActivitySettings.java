/*
 * Settings menu screen: each row's click either shows a new settings dialog or starts another
 * activity, chosen by the clicked view's id in onClick.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.normetix.ui.prefs.PrefsMy;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.MyConfig;

/**
 * 拨号设置: each row opens its settings dialog or screen.
 */
public class ActivitySettings extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.settings_dial).setOnClickListener(this);
		findViewById(R.id.settings_dial_system).setOnClickListener(this);
		findViewById(R.id.settings_dial_tone).setOnClickListener(this);
		findViewById(R.id.settings_dial_vibrate).setOnClickListener(this);
		findViewById(R.id.settings_tc).setOnClickListener(this);
		findViewById(R.id.settings_leave_message).setOnClickListener(this);
		View sip = findViewById(R.id.settings_sip);
		sip.setOnClickListener(this);
		// The SIP preferences row is hidden unless MyConfig.useMenuSettings() is true; it keeps
		// its listener either way, but a gone view cannot be clicked.
		sip.setVisibility(MyConfig.useMenuSettings() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here have no listener from this screen, so no other case is needed.
		switch (v.getId()) {
		case R.id.settings_dial:
			// Each click builds a new dialog instance; nothing is kept between clicks.
			new DialogSettingDial(this).show();
			break;
		case R.id.settings_dial_system:
			new DialogSettingDialSystem(this).show();
			break;
		case R.id.settings_dial_tone:
			new DialogSettingDialTone(this).show();
			break;
		case R.id.settings_dial_vibrate:
			new DialogSettingDialVibrate(this).show();
			break;
		case R.id.settings_tc:
			new DialogSetTC(this).show();
			break;
		case R.id.settings_leave_message:
			startActivity(new Intent(this, ActivityLeaveMessage.class));
			break;
		case R.id.settings_sip:
			startActivity(new Intent(this, PrefsMy.class));
			break;
		}
	}
}
