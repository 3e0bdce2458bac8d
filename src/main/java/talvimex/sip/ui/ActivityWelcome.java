package talvimex.sip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import talvimex.baidianlianmen.R;

/**
 * 欢迎页: shown on the first run, closes on a tap.
 */
public class ActivityWelcome extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// A tap anywhere on the root view closes the page.
		findViewById(R.id.welcome_root).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
