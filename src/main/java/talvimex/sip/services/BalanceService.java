package talvimex.sip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.StringTools;

/**
 * Balance heartbeat: while a user name is stored, asks the server for its balance at once and
 * then every minute, and broadcasts it as ACTION_BALANCE. Stops when no user name is left.
 */
public class BalanceService extends Service {

	/**
	 * 60,000 ms.
	 */
	private static final long PERIOD = 60 * 1000;

	private Handler handler = new Handler();

	private Runnable heartbeat = new Runnable() {
		@Override
		public void run() {
			final String username = CallBackPreferencesWrapper.getInstance().getUsername();
			// This is checked on every tick, so clearing the user name stops the service at the
			// next tick.
			if (StringTools.isNull(username)) {
				stopSelf();
				return;
			}
			// The network request runs off the main thread, where the handler runs.
			new Thread("balance") {
				public void run() {
					Intent intent = new Intent(ConstValues.ACTION_BALANCE);
					intent.putExtra(ConstValues.DATA_BALANCE, AbstractCallBack.getInstance().getBalanceOnly(username));
					sendBroadcast(intent);
				}
			}.start();
			// The next tick is scheduled whether or not this request has finished, so with a slow
			// server the threads can overlap.
			handler.postDelayed(this, PERIOD);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start asks at once and restarts the minute count.
		handler.removeCallbacks(heartbeat);
		handler.post(heartbeat);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// No tick runs after destroy. A thread already started can still broadcast.
		handler.removeCallbacks(heartbeat);
		super.onDestroy();
	}
}
