/*
 * Runs the sign-up screen. It collects a phone number, a password, a verification code and an
 * optional referrer, and it gets a location fix in the background. Network calls run on worker
 * threads that post Messages to the handle Handler. The handler updates the UI by message code:
 * REGISTER_RESULT (0) for the register reply, 2 for the verification-code reply and 3 for
 * countdown ticks. The Next button is enabled only while the terms are accepted and the number
 * field is non-empty. On a successful register reply, it broadcasts the number and password and
 * closes the screen when the success dialog is dismissed.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.StringTools;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends Activity implements View.OnClickListener {
	private EditText etNumber;
	private EditText etPwd;
	private EditText etVerifyCode;
	private EditText etReferrer;
	private TextView agreeRules;
	/**
	 * True means the terms are accepted. It starts true, agreeRules toggles it, and textWatcher
	 * reads it to decide whether Next is enabled.
	 */
	private boolean isClicked = true;
	private TextView verifyCode;
	private TextView rules;
	/**
	 * Message code for the register reply; the handler also uses 2 for verification-code replies
	 * and 3 for countdown ticks.
	 */
	private final int REGISTER_RESULT = 0;
	private final String DATA_REGISTER_RESULT = "data.register.result";

	public LocationClient mLocationClient = null;
	/**
	 * Static, written by the location callback and read by the register thread; they stay 0.0
	 * until a fix arrives and keep the last fix across instances.
	 */
	private static double latitude;
	private static double longitude;

	/**
	 * The verification dialog built in onClick is a local variable of the same name, not this
	 * field.
	 */
	private TalvimexDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_register);
		initView();
	}

	public void initView() {
		etNumber = findViewById(R.id.edit_number);
		etNumber.addTextChangedListener(textWatcher);
		etPwd = findViewById(R.id.edit_password);
		etVerifyCode = findViewById(R.id.edit_verify_code);
		verifyCode = findViewById(R.id.getVerifyCode);

		agreeRules = findViewById(R.id.agreeRules);
		rules = findViewById(R.id.rules);
		findViewById(R.id.next).setOnClickListener(this);
		// Next stays disabled until textWatcher sees a non-empty number.
		findViewById(R.id.next).setEnabled(false);
		etReferrer = findViewById(R.id.edit_referrer);
		findViewById(R.id.btn_back).setOnClickListener(this);
		verifyCode.setOnClickListener(this);
		// Enabled by textWatcher once a number is typed, and re-enabled by the countdown reaching
		// 0.
		verifyCode.setEnabled(false);
		agreeRules.setOnClickListener(this);
		rules.setOnClickListener(this);
		initbaiduloc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rules:
			// Opens the help page on the server address stored under the preference key
			// "originip".
			ActivityWebView.startWebActivity(
					getApplicationContext(),
					"服务条款",
					"http://"
							+ CallBackPreferencesWrapper.getInstance()
									.getPreferenceStringValue("originip")
							+ "/help.php");
			break;
		case R.id.agreeRules:// 同意条款
			// With the terms accepted, a click withdraws acceptance and disables Next. Otherwise
			// it restores acceptance and enables Next, even if the number field is empty.
			if (isClicked) {
				Drawable drawCode = getResources().getDrawable(
						com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_side_ic);
				drawCode.setBounds(0, 0, drawCode.getMinimumWidth(),
						drawCode.getMinimumHeight());
				agreeRules.setCompoundDrawables(drawCode, null, null, null);
				findViewById(R.id.next).setEnabled(false);
				isClicked = false;
			} else {
				Drawable drawCode = getResources().getDrawable(
						com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_front_s);
				drawCode.setBounds(0, 0, drawCode.getMinimumWidth(),
						drawCode.getMinimumHeight());
				agreeRules.setCompoundDrawables(drawCode, null, null, null);
				findViewById(R.id.next).setEnabled(true);
				isClicked = true;
			}
			break;
		case R.id.getVerifyCode:
			// Connectivity is checked before the confirmation dialog, so an offline tap shows only
			// a toast.
			if (!CallBackPreferencesWrapper.getInstance()
					.isValidConnectionForOutgoing()) {
				Toast.makeText(getBaseContext(), "获取验证码失败，网络不通畅!",
						Toast.LENGTH_LONG).show();
				return;
			}
			TalvimexDialog dialog = new TalvimexDialog(this, new TalvimexDialog.TalvimexDialogListener() {

				@Override
				public void onOkClick() {
					// The request runs off the main thread, and its text reply reaches the handler
					// as message 2 under the key "result".
					Thread verifyThread = new Thread() {

						@Override
						public void run() {
							super.run();
							String result = AbstractCallBack.getInstance()
									.getVerifyCode(etNumber.getText().toString(),
											etReferrer.getText().toString());
							// 结果可能是以 msg 为键的json，也可能是普通文本
							Message message = new Message();
							message.what = 2;
							Bundle bundle = new Bundle();
							bundle.putString("result", result);
							message.setData(bundle);
							handle.sendMessage(message);
						}
					};
					verifyThread.start();
				}

				@Override
				public void onCancelClick() {
					Toast.makeText(getBaseContext(), "用户已取消",
							Toast.LENGTH_LONG).show();
				}
			}, "温馨提示", "系统稍后将回复您的手机:\n" + etNumber.getText().toString()
					+ "\n语音播报验证码,有可能是陌生号码或者未知号码,请放心接听,如果您未接收到电话，请检查您的号码是否正确或是否启用了未知号码拦截功能",
					true, false, true);
			dialog.show();
			// 30秒倒计时，每秒刷新一次验证码按钮
			new Thread("getVerifyTime") {
				public void run() {
					super.run();
					int time = 30;
					while (time >= 0) {
						Message message = Message.obtain();
						message.what = 3;
						message.obj = time;
						handle.sendMessage(message);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							// Decrementing in finally keeps the loop finite even when sleep is
							// interrupted.
							time--;
						}
					}
				};
			}.start();
			break;
		case R.id.next:// 下一步
			String number = etNumber.getText().toString();
			String pwd = etPwd.getText().toString();
			String verifyCode = etVerifyCode.getText().toString();
			if (!CallBackPreferencesWrapper.getInstance()
					.isValidConnectionForOutgoing()) {
				Toast.makeText(getBaseContext(),
						"网络不通畅或者服务器暂时不可用,请稍后再试！", Toast.LENGTH_LONG)
						.show();
				return;
			}
			// The checks run in this order: number, password, password length and code. The first
			// failure shows a dialog, focuses its field and returns without calling the server.
			if (StringTools.isNull(number)) {
				new TalvimexDialog(this, null, getString(R.string.register_dg_title),
						getString(R.string.register_number_null), true, false, false)
						.show();
				etNumber.requestFocus();
				return;
			}
			if (StringTools.isNull(pwd)) {
				new TalvimexDialog(this, null,  getString(R.string.register_dg_title),
						getString(R.string.register_pwd_null), true, false, false).show();
				etPwd.requestFocus();
			    return;
			} else {
				// The length must be 6 to 12 characters, e.g. 5 is rejected while 6 and 12 pass.
				if (pwd.length() < 6 || pwd.length() > 12) {
					new TalvimexDialog(this, null, getString(R.string.register_dg_title),
							getString(R.string.register_pwd_length_error), true, false,false)
							.show();
					etPwd.requestFocus();
					return;

				} else {
					if (StringTools.isNull(verifyCode)) {
						new TalvimexDialog(this, null, getString(R.string.register_dg_title),
								"验证码不能为空!", true, false, false).show();
						etVerifyCode.requestFocus();
						return;
					}

					final TalvimexDialog mRegisterDialog = new TalvimexDialog(this,
							null, getString(com.baidu.navisdk.R.id.bnav_rg_assistguide_layout), getString(R.string.register_registering),
							false, true);
					mRegisterDialog.show();
					Thread verifyThread = new Thread("register") {
						@Override
						public void run() {
							super.run();
							// latitude and longitude are the static location values, 0.0 if no fix
							// has arrived yet.
							String msg = AbstractCallBack.getInstance()
									.verifyLogin(
											number,
											pwd,
											verifyCode,
											latitude,
											longitude,
											etReferrer.getText().toString());
							Message message = Message.obtain();
							message.what = REGISTER_RESULT;
							Bundle data = new Bundle();
							data.putString(DATA_REGISTER_RESULT, msg);
							message.setData(data);
							if (mRegisterDialog != null) {
								mRegisterDialog.dismiss();
							}
							handle.sendMessage(message);
						}
					};

					verifyThread.start();
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Watches only the number field and drives the enabled state of Next and of the verification
	 * button.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// temp holds the text from onTextChanged; an empty field disables next but leaves the
			// verify code button as it was. Next stays off while the terms are not accepted.
			if (temp.toString().length() == 0) {
				findViewById(R.id.next).setEnabled(false);
			} else {
				findViewById(R.id.next).setEnabled(isClicked);
				verifyCode.setEnabled(true);
			}

		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down outside the fields hides the soft keyboard for the focused view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 得到InputMethodManager的实例
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				// 隐藏输入法
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 初始化百度定位sdk
	 * 
	 */
	private void initbaiduloc() {
		// 定位设置
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		option.setCoorType("bd09ll");// 可选，默认gcj02，设置返回的定位结果坐标系
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
		// The callback runs on the location client's schedule, not in step with the register flow.
		mLocationClient.registerLocationListener(new BDLocationListener() {
			// 获取到定位的结果返回来这里
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null) {
					return;
				} else {
					System.out.println("---->省市:" + location.getProvince() + " "
							+ location.getCity());

					// Stopping after the first non-null fix means the screen records a single
					// position.
					mLocationClient.stop();// 获取到坐标以后停止定位

					latitude = location.getLatitude();
					longitude = location.getLongitude();

				}
			}

		});
		// 开始定位
		if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		} else {
			mLocationClient.start();
		}

	}

	/**
	 * Created on the main thread, so handleMessage can touch views posted from the worker threads.
	 */
	private Handler handle = new Handler() {// 接收注册结果，并处理
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTER_RESULT:
				// A reply that comes after the user has left shows nothing.
				if (isFinishing()) {
					break;
				}
				String result = msg.getData().getString(DATA_REGISTER_RESULT);
				try {
					// The register reply has to be JSON with a "msg" key; "0" means success, and
					// any other value is shown as the message. Other input is shown as it is.
					String regResult = new JSONObject(result).getString("msg");
					TalvimexDialog dialog = null;
					if (regResult.equals("0")) {
						dialog = new TalvimexDialog(ActivityRegister.this,
								null, getString(R.string.register_dg_title), "注册成功", true,
								false, false);
						// The screen closes once the user has seen the success dialog.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface d) {
								finish();
							}
						});
						dialog.show();
						// The broadcast carries the number and password as a two-element array
						// under the ConstValues keys; it is sent while the fields still hold those
						// values.
						sendBroadcast(new Intent(ConstValues.ACTION_REGISTER).putExtra(ConstValues.ACTION_REGISTER_DATA, new String[] { etNumber.getText().toString(), etPwd.getText().toString() }));
					} else {

						dialog = new TalvimexDialog(ActivityRegister.this,
								null, getString(R.string.register_dg_title), regResult, true,
								false, false);
						dialog.show();
					}

				} catch (JSONException e) {
					// A reply that is not valid JSON, or that lacks "msg", is shown raw in a
					// toast.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), result,
							Toast.LENGTH_LONG).show();
				}
				break;
			case 2:
				String codeResult = msg.getData().getString("result");
				// A reply containing "msg" is parsed as JSON, and parse failures are only logged.
				// Any other text is shown as it is.
				if (codeResult.contains("msg")) {
					try {
						String regResult = new JSONObject(codeResult)
								.getString("msg");
						if (regResult.equals("0")) {
							Toast.makeText(getApplicationContext(), "获取验证码成功",
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), regResult,
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), codeResult,
							Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				// A tick above 0 shows the remaining seconds and keeps the button disabled; the
				// tick of 0 restores its text and colour and enables it.
				int time = (Integer) msg.obj;
				if (time > 0) {
					verifyCode.setText(getResources().getString(
							com.baidu.navisdk.R.id.navi_dialog_root)
							+ "(" + time + ")");
					verifyCode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					verifyCode.setTextColor(getResources().getColor(
							R.color.light_gray));
					verifyCode.setEnabled(false);
				} else {
					verifyCode.setText(getResources().getString(
							com.baidu.navisdk.R.id.network_cancle_tv));
					verifyCode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					verifyCode.setTextColor(getResources().getColor(
							R.drawable.text_color_selector2));
					verifyCode.setEnabled(true);
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Location stops with the screen when no fix has come.
		mLocationClient.stop();
		if(dialog!=null){
			dialog.dismiss();
		}
	}
}
