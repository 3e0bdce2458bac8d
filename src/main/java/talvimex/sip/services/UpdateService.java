package talvimex.sip.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import talvimex.sip.ui.ActivityMoreSettings1;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.StringTools;

/**
 * Update check: asks the config server for the download address of a newer version, closes the
 * "checking" dialog of the more screen, then says the version is the newest or opens the address.
 */
public class UpdateService extends Service {

	/**
	 * Created on the main thread, where the dialog, the toast and the activity start must run.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread("update") {
			public void run() {
				// The server is asked off the main thread.
				final String url = AbstractCallBack.getInstance().getConfigUpdate();
				handler.post(new Runnable() {
					@Override
					public void run() {
						showResult(url);
					}
				});
			}
		}.start();
		// If the process dies during a check, the check is not restarted.
		return START_NOT_STICKY;
	}

	private void showResult(String url) {
		// The more screen may have been closed while the server was asked.
		if (ActivityMoreSettings1.getInstance() != null && ActivityMoreSettings1.getInstance().dialog != null) {
			ActivityMoreSettings1.getInstance().dialog.dismiss();
		}
		// A null or empty address means no newer version.
		if (StringTools.isNull(url)) {
			Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A Service has no task of its own, so the activity needs a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		// Without a start id, this stops the service even if another started check has not
		// answered yet.
		stopSelf();
	}
}
