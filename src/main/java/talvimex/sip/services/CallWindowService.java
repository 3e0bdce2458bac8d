package talvimex.sip.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import talvimex.sip.ui.CallWindowManager;

/**
 * Holds the call windows while a callback is awaited: shows them when it starts, removes them
 * when it ends.
 */
public class CallWindowService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The windows are created in onCreate, so further starts while the service is running add
		// no more. onDestroy removes them.
		CallWindowManager.createCallWindow(getApplicationContext());
		CallWindowManager.createBigWindow(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		CallWindowManager.removeCallWindow(getApplicationContext());
		CallWindowManager.removeBigWindow(getApplicationContext());
		super.onDestroy();
	}
}
