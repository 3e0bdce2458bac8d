/*
 * Runs a two-step password recovery: the user asks for a verification code for a phone number,
 * then submits the number together with the code. Network requests run on short-lived threads and
 * report back through the handler field, keyed by message.what: 1 for countdown ticks, 2 for the
 * submit reply and 3 for the code-request reply. The TextWatcher on the number field gates both
 * buttons, and a 30-second countdown keeps the code button disabled after each request.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFindPwd extends Activity implements View.OnClickListener {

	private EditText forgetNumber, pwdVerifyCode;
	private TextView getPwdVerifyCode;
	private Button back, submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		initView();
	}

	private void initView() {
		forgetNumber = findViewById(R.id.edit_forget_number);
		forgetNumber.addTextChangedListener(textWatcher);
		
		pwdVerifyCode = findViewById(R.id.edit_pwd_verify_code);
		
		getPwdVerifyCode = findViewById(R.id.getPwdVerifyCode);
		getPwdVerifyCode.setOnClickListener(this);
		// This button and submit both start disabled; textWatcher enables them once the number
		// field has any text.
		getPwdVerifyCode.setEnabled(false);
		
		submit = findViewById(R.id.submit);
		submit.setOnClickListener(this);
		submit.setEnabled(false);
		
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.getPwdVerifyCode:
				// Without an outgoing connection nothing is sent and no countdown starts.
				if(!CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()) {
					Toast.makeText(getBaseContext(), "获取验证码失败，网络不通畅!", Toast.LENGTH_LONG).show();
				} else {
					// The code request runs off the main thread; its raw reply travels in the
					// bundle under "result" as message 3.
					new Thread() {
						@Override
						public void run() {
							super.run();
							String result = AbstractCallBack.getInstance().getPwdVerifyCode(forgetNumber.getText().toString());
							Message message = new Message();
							message.what = 3;
							Bundle bundle = new Bundle();
							bundle.putString("result", result);
							message.setData(bundle);
							handler.sendMessage(message);
						}
					}.start();
					// The countdown sends 31 ticks, from 30 down to 0, one second apart. The
					// handler shows 30 through 1 in the label and re-enables the button at 0,
					// about 30 seconds after the first tick.
					new Thread("getPwdVerifyTime") {
						@Override
						public void run() {
							super.run();
							int seconds = 30;
							while (seconds >= 0) {
								Message message = Message.obtain();
								message.what = 1;
								message.obj = seconds;
								handler.sendMessage(message);
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								} finally {
									// Decrementing in finally keeps the loop moving toward its end
									// even when the sleep is interrupted.
									seconds--;
								}
							}
						}
					}.start();
				}
				break;
			case R.id.submit:
				// Empty fields are rejected in order, the number first and then the code, and the
				// empty field gets the focus.
				if(StringTools.isNull(forgetNumber.getText().toString())) {
					TalvimexDialog mTalvimexDialog = new TalvimexDialog(ActivityFindPwd.this,null,"温馨提示","手机号码不能为空",true, false, false);
	            	mTalvimexDialog.show();
	            	forgetNumber.requestFocus();
				} else if(StringTools.isNull(pwdVerifyCode.getText().toString())) {
					TalvimexDialog mTalvimexDialog = new TalvimexDialog(ActivityFindPwd.this,null,"温馨提示","验证码不能为空",true, false, false);
	            	mTalvimexDialog.show();
	            	pwdVerifyCode.requestFocus();
				} else {
					// The progress dialog stays up while the request runs; the worker thread
					// dismisses it before posting the reply as message 2.
					@SuppressWarnings("deprecation")
					final TalvimexDialog mRegisterDialog = new TalvimexDialog(ActivityFindPwd.this,null,getString(com.baidu.navisdk.R.id.bnav_rg_assistguide_layout),"正在为您处理中,请稍后...",false,true);
	            	mRegisterDialog.show();
					new Thread("findPwd") {
						@Override
						public void run() {
							super.run();
							// Both fields are read on the worker thread at the moment the request
							// starts.
							String msg = AbstractCallBack.getInstance().verifyFindPwd(forgetNumber.getText().toString(), pwdVerifyCode.getText().toString());
							Message message = Message.obtain();
							message.what = 2;
							Bundle data = new Bundle();
							data.putString("msg", msg);
							message.setData(data);
							if(mRegisterDialog != null) {
								mRegisterDialog.dismiss();
							}
							handler.sendMessage(message);
						}
					}.start();
				}
				
				break;
			case R.id.back:
				finish();
				break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed, so a tap on empty
        // space hides the keyboard of the focused field.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);//对得到的ImputMethod隐藏
            }
        }
        return super.onTouchEvent(event);
	}
	
	/**
	 * Saves the current text in onTextChanged, which runs before afterTextChanged, so temp is
	 * already set when afterTextChanged reads it.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		CharSequence temp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			this.temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the number disables submit but leaves the code button as it was. Any text
			// enables both, even during a countdown, until the next positive tick disables the
			// code button again.
			if (temp.toString().length() == 0) {
				findViewById(R.id.submit).setEnabled(false);
			} else {
				findViewById(R.id.submit).setEnabled(true);
				getPwdVerifyCode.setEnabled(true);
			}
		}
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so messages from the worker
	 * threads are handled there and may update views.
	 */
	Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					int seconds = (Integer) msg.obj;
					// A positive tick shows the label with the remaining seconds, so tick 12 shows
					// the label followed by "(12)", in gray with the button disabled. Tick 0
					// restores the label and colour and enables the button.
					if (seconds > 0) {
						getPwdVerifyCode.setText(getResources().getString(com.baidu.navisdk.R.id.navi_dialog_root)
								+ "(" + seconds + ")");
						getPwdVerifyCode.getPaint().setFlags(
								Paint.UNDERLINE_TEXT_FLAG); // 下划线
						getPwdVerifyCode.setTextColor(getResources().getColor(R.color.light_gray));
						getPwdVerifyCode.setEnabled(false);
					} else {
						getPwdVerifyCode.setText(getResources().getString(com.baidu.navisdk.R.id.network_cancle_tv));
						getPwdVerifyCode.getPaint().setFlags(
								Paint.UNDERLINE_TEXT_FLAG);
						getPwdVerifyCode.setTextColor(getResources().getColor(
										R.drawable.text_color_selector2));
						getPwdVerifyCode.setEnabled(true);
					}
					break;
				case 2:
					// A reply that comes after the user has left shows nothing.
					if (isFinishing()) {
						break;
					}
					String result = msg.getData().getString("msg");
					try {
						JSONObject object = new JSONObject(result);
						String regResult = object.getString("msg");
						// A "msg" value of "0" means success. Any other value is shown to the user
						// as the message, and a reply that is not JSON is shown as it is.
						if(regResult.equals("0")) {
							TalvimexDialog mTalvimexDialog = new TalvimexDialog(ActivityFindPwd.this,null,"结果反馈","请求成功",true, false, false);
							// The screen closes once the user has seen the result.
							mTalvimexDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
			            	mTalvimexDialog.show();
						} else {
							TalvimexDialog mTalvimexDialog = new TalvimexDialog(ActivityFindPwd.this,null,"结果反馈",regResult,true, false, false);
			            	mTalvimexDialog.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
					}
					break;
				case 3:
					// The reply is parsed only if it contains the text "msg". A "msg" value of "0"
					// shows a success toast and any other value is shown as it is. A reply without
					// "msg", or one whose parsing or lookup fails, is shown raw in a toast.
					result = msg.getData().getString("result");
					if(result.contains("msg")) {
						try {
							JSONObject object = new JSONObject(result);
							String regResult = object.getString("msg");
							if(regResult.equals("0")) {
								Toast.makeText(getApplicationContext(), "获取验证码成功", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(), regResult, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
			}
		}
	};
}
