/*
 * Lets the user type a message and send it with the stored phone number, or close the screen.
 * Sending runs the network call on a worker thread behind a progress dialog, then hands the result
 * string in a Bundle to mHandler, which shows it in a dialog on the main thread.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.baidu.navisdk.R;

import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * 留言
 */
public class ActivityLeaveMessage extends Activity implements View.OnClickListener {
	
	/**
	 * Message what codes and Bundle keys that pair worker-thread results with the handler's cases.
	 */
	private final int LEAVE_MESSAGE_RESULT = 0;
	private final String DATA_LEAVE_MESSAGE_RESULT = "data.leavemessage.result";
	
	private final int REPLY_MESSAGE_RESULT = 1;
	private final String DATA_REPLY_MESSAGE_RESULT = "data.reply.result";
	
	private EditText etMessage;
	
	/**
	 * Created on the main thread, so handleMessage can build and show dialogs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case LEAVE_MESSAGE_RESULT:
				// A reply that comes after the user has left shows nothing.
				if (isFinishing()) {
					break;
				}
				String result = msg.getData().getString(DATA_LEAVE_MESSAGE_RESULT);
				new TalvimexDialog(ActivityLeaveMessage.this, null, getString(R.id.bnav_rg_assistguide_layout), result, true, false, false).show();
				break;
				
			case REPLY_MESSAGE_RESULT:
				// Unlike the leave-message case, this one shows its dialog without checking
				// isFinishing.
				String str = msg.getData().getString(DATA_REPLY_MESSAGE_RESULT);
				new TalvimexDialog(ActivityLeaveMessage.this, null, getString(R.id.bnav_rg_assistguide_layout), str, true, false, false).show();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(talvimex.baidianlianmen.R.layout.activity_leave_message);
		
		initView();
	}
	
	public void initView() {
		etMessage = findViewById(talvimex.baidianlianmen.R.id.et_message);
		
		findViewById(talvimex.baidianlianmen.R.id.ok_advice_bt).setOnClickListener(this);
		findViewById(talvimex.baidianlianmen.R.id.cancel_advice_bt).setOnClickListener(this);
	}
	
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case talvimex.baidianlianmen.R.id.ok_advice_bt:
			final String message = etMessage.getText().toString();
			// Only an empty string is rejected; text made only of spaces is sent.
			if (message.length() < 1) {
				new TalvimexDialog(ActivityLeaveMessage.this, null, getString(R.id.bnav_rg_assistguide_layout), "留言内容为空！", true, false, false).show();
				etMessage.requestFocus();
				
			}else {
				final TalvimexDialog mDialog = new TalvimexDialog(ActivityLeaveMessage.this, null, getString(R.id.bnav_rg_assistguide_layout),
						"正在提交...",false, true);
				mDialog.show();
				
				// The network call runs off the main thread; the captured final message is the
				// text read at tap time.
				new Thread("leave_message") {
					@Override
					public void run() {
						super.run();
						
						// 提交留言
						String result = AbstractCallBack.getInstance().leaveMessage(CallBackPreferencesWrapper.getInstance().getPhoneNumber(), message);
						
						Message msg = Message.obtain();
						msg.what = LEAVE_MESSAGE_RESULT;
						
						Bundle data = new Bundle();
						data.putString(DATA_LEAVE_MESSAGE_RESULT, result);
						msg.setData(data);
						if (mDialog != null) {
							mDialog.dismiss();
						}
						// The result string reaches the handler even if it is null.
						mHandler.sendMessage(msg);
					}
				}.start();
			}
			break;
			
		case talvimex.baidianlianmen.R.id.cancel_advice_bt:
			finish();
			break;
		}
    }
}
