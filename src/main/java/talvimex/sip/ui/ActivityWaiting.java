/*
 * Places a callback request for the number passed in the intent and shows the server's reply.
 * onCreate reads the number, shows the cached picture, starts looping tip music when enabled, and
 * runs AbstractCallBack.call on a background thread. That thread hands the reply to mHandler,
 * which hides the progress view and calls showResult on the UI thread. A success reply starts
 * CallWindowService; the music stops in onPause.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import talvimex.baidianlianmen.R;
import talvimex.sip.services.CallWindowService;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.MyConfig;
import talvimex.sip.utils.StringTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回拨等待: asks the server to call back and shows its answer, with the cached call picture and
 * music.
 */
public class ActivityWaiting extends Activity implements View.OnClickListener {

	/**
	 * The number last dialled through this screen.
	 */
	public static String number = "";

	/**
	 * Message code mHandler answers; the reply text travels in the message bundle under
	 * DATA_CALL_RESULT.
	 */
	private final int CALL_RESULT = 0;
	private final String DATA_CALL_RESULT = "data.call.result";

	private TextView tvStatus;
	private MediaPlayer player;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == CALL_RESULT) {
				findViewById(R.id.waiting_progress).setVisibility(View.GONE);
				showResult(msg.getData().getString(DATA_CALL_RESULT));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting);
		Bundle bundle = getIntent().getExtras();
		// Missing extras give an empty number; the static field is overwritten by each new
		// instance.
		number = bundle == null ? "" : bundle.getString(ConstValues.DATA_CONTACT_NUMBER, "");

		((TextView) findViewById(R.id.waiting_number)).setText(number);
		tvStatus = findViewById(R.id.waiting_status);
		findViewById(R.id.waiting_back).setOnClickListener(this);

		CallBackPreferencesWrapper prefs = CallBackPreferencesWrapper.getInstance();
		Bitmap bitmap = DownLoadManager.getBmpFile(StringTools.getNameFromUrl(
				prefs.getPreferenceStringValue(CallBackPreferencesWrapper.PREF_PICURL_KEY)));
		if (bitmap != null) {
			((ImageView) findViewById(R.id.waiting_picture)).setImageBitmap(bitmap);
		}
		if (prefs.getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_PLAY_TIPS_KEY)) {
			playMusic(prefs.getPreferenceStringValue(CallBackPreferencesWrapper.PREF_MP3URL_KEY));
		}

		final String user = prefs.getPhoneNumber();
		final String callee = number;
		// The network request runs off the UI thread; user and callee are copied into finals for
		// the thread.
		new Thread("call") {
			@Override
			public void run() {
				String result = AbstractCallBack.getInstance().call(user, callee);
				Message message = Message.obtain();
				message.what = CALL_RESULT;
				Bundle data = new Bundle();
				data.putString(DATA_CALL_RESULT, result);
				message.setData(data);
				mHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * A reply with "msg" is JSON: "0" means the server calls back now, another value is shown;
	 * any other reply is shown as it is.
	 */
	private void showResult(String result) {
		// Example: {"msg":"0"} shows the success text and starts the call windows; {"msg":"busy"}
		// shows "busy". Invalid JSON falls through and shows the raw reply.
		if (result != null && result.contains("msg")) {
			try {
				String msg = new JSONObject(result).getString("msg");
				if (msg.equals("0")) {
					tvStatus.setText(R.string.ui_waiting_success);
					CallWindowBigView.callNumber = number;
					startService(new Intent(this, CallWindowService.class));
				} else {
					tvStatus.setText(msg);
				}
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tvStatus.setText(result);
	}

	private void playMusic(String url) {
		if (StringTools.isNull(url)) {
			return;
		}
		// The music is looked up as a file, named from the URL, in the folder
		// MyConfig.getSDCardFolder() names on external storage; a missing file means no music.
		File file = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
				MyConfig.getSDCardFolder(), StringTools.getNameFromUrl(url)));
		if (!file.exists()) {
			return;
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(file.getAbsolutePath());
			// Loops until stopMusic releases the player; a failed setup releases it at once.
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			stopMusic();
		}
	}

	private void stopMusic() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void onPause() {
		// Leaving the foreground always stops and releases the music.
		stopMusic();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
