/*
 * Runs the login screen: it fills the form from saved preferences, checks the input, logs in on a
 * worker thread and handles the reply on the main thread through a Handler. On the first run it
 * clears the first-run flag and opens the welcome screen over this activity. A broadcast for
 * ACTION_REGISTER can fill the number and password fields from outside. When the reply's "msg" is
 * "0", the credentials are stored, the SIP account row is written through the content provider,
 * and the activity finishes with RESULT_OK. Any other reply is shown to the user as a dialog or
 * toast.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.db.DBProvider;
import com.normetix.utils.PreferencesWrapper;

import talvimex.baidianlianmen.R;
import talvimex.sip.api.SipProfile;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.INativeInterface;
import talvimex.sip.utils.MD5;
import talvimex.sip.utils.MyCallBack;
import talvimex.sip.utils.StringTools;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends Activity implements View.OnClickListener {

	/**
	 * Points to the live activity from onCreate until onDestroy, and is null otherwise.
	 */
	static ActivityLogin instance = null;
	private EditText etNumber, etUser, etPwd;
	private BroadcastReceiver receiver;
	/**
	 * LOGIN_RESULT and FINDPWD_RESULT are the Message.what codes that handle switches on, and the
	 * two DATA_ strings are the Bundle keys that carry the reply text.
	 */
	private final int LOGIN_RESULT = 0x0;
	private final String DATA_LOGIN_RESULT = "data.login.result";
	private final int FINDPWD_RESULT = 0x1;
	private final String DATA_FINDPWD_RESULT = "data.finpwd.result";
	TalvimexDialog mLoginDialog;// 登录等待层
	public static String urlRes = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Clearing the flag before starting the welcome screen means it is shown once. This
		// activity is still created and stays beneath it.
		if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue(
				"pre_is_frist_run")) {
			CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue(
					"intercept_set_key", false);
			CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue(
					"pre_is_frist_run", false);
			startActivity(new Intent(this, ActivityWelcome.class));
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		instance = this;

		initView();

		// Only an array of exactly two non-empty strings, number first and password second, fills
		// the fields. Any other length or an empty entry is ignored.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConstValues.ACTION_REGISTER)) {
					String[] values = intent
							.getStringArrayExtra(ConstValues.ACTION_REGISTER_DATA);
					if (values.length != 2 || StringTools.isNull(values[0])
							|| StringTools.isNull(values[1])) {
						return;
					}
					etNumber.setText(values[0]);
					etPwd.setText(values[1]);

				}

			}
		};
		CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue(
				"has_been_quit", true);// 登录界面，则退出
		IntentFilter filter = new IntentFilter(ConstValues.ACTION_REGISTER);
		// This registration is balanced by unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
	}

	private void initView() {
		etNumber = findViewById(R.id.et_number);
		// The number field prefers the saved phone number and falls back to the device number
		// below when that is empty.
		etNumber.setText(CallBackPreferencesWrapper.getInstance()
				.getPhoneNumber());

		etUser = findViewById(R.id.et_user);
		etUser.setText(CallBackPreferencesWrapper.getInstance().getUsername());

		// 当保存的电话号码为空时，则取本机号码
		if (StringTools.isNull(etNumber.getText().toString())) {
			etNumber.setText(MyApplication.getInstance().getPhoneNumber());
		}

		etPwd = findViewById(R.id.et_pwd);
		// The stored password goes through cryptDataByPwd before display, which is the same call
		// handleMessage applies before saving it.
		etPwd.setText(MyCallBack
				.cryptDataByPwd(CallBackPreferencesWrapper.getInstance()
						.getPassword()));

		// The listener is added after the field is prefilled, so that first setText does not pass
		// through the watcher and does not change the button state.
		etPwd.addTextChangedListener(textWatcher);

		findViewById(R.id.user_login).setOnClickListener(this);
		findViewById(R.id.user_register).setOnClickListener(this);
		findViewById(R.id.user_forget_passsword).setOnClickListener(this);

		((TextView) findViewById(R.id.version)).setText(MyApplication
				.getInstance().getVersionInfo());
		((TextView) findViewById(R.id.sys_title_txt)).setText(getString(com.baidu.navisdk.R.id.bnav_rg_assist_top2_progressbar));

	}

	/**
	 * Fills the given profile in place and returns it. With number N and domain D from getDomain,
	 * acc_id becomes "<sip:N@D>", and reg_uri and the single proxy become "sip:D". The password is
	 * stored in data with datatype 0 under the Digest scheme, and realm "*" is used.
	 */
	public SipProfile buildAccount(SipProfile account) {
		String username = etNumber.getText().toString();
		String pwd = etPwd.getText().toString();
		account.display_name = getString(com.baidu.navisdk.R.id.nsdk_ptr_scrollview);
		account.acc_id = "<sip:" + username
				+ "@"
				+ new INativeInterface().getDomain(MD5
						.getMD5Str(MyApplication.getInstance().getCertInfo()))
				+ ">";
		String regUri = "sip:"
				+ new INativeInterface().getDomain(MD5
						.getMD5Str(MyApplication.getInstance().getCertInfo()));
		account.reg_uri = regUri;
		account.proxies = new String[] { regUri };
		account.realm = "*";
		account.username = username;
		account.data = pwd;
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 1;
		return account;
	}

	/**
	 * Gives g729 priority 245 in both the "nb" and "wb" sets and gives PCMA and PCMU priority 0.
	 * It turns 3G use on in both directions and turns GPRS, EDGE and "anyway" use off. saveAccount
	 * wraps the call between startEditing and endEditing.
	 */
	public static void setMyDefaultParams(PreferencesWrapper prefs) {

		prefs.setCodecPriority("g729/8000/1", "nb", "245");
		prefs.setCodecPriority("PCMA/8000/1", "nb", "0");
		prefs.setCodecPriority("PCMU/8000/1", "nb", "0");

		prefs.setCodecPriority("PCMA/8000/1", "wb", "0");
		prefs.setCodecPriority("PCMU/8000/1", "wb", "0");
		prefs.setCodecPriority("g729/8000/1", "wb", "245");

		// 是否启用系统拨号器包装
		prefs.setPreferenceBooleanValue(
				"integrate_with_native_dialer", false);

		prefs.setPreferenceBooleanValue("use_3g_in",
				true);
		prefs.setPreferenceBooleanValue("use_3g_out",
				true);
		prefs.setPreferenceBooleanValue("use_gprs_in",
				false);
		prefs.setPreferenceBooleanValue("use_gprs_out",
				false);
		prefs.setPreferenceBooleanValue("use_edge_in",
				false);
		prefs.setPreferenceBooleanValue("use_edge_out",
				false);
		prefs.setPreferenceBooleanValue(
				"use_anyway_in", false);
		prefs.setPreferenceBooleanValue(
				"use_anyway_out", false);// 适用于所有

		prefs.setPreferenceBooleanValue(
				"use_alternate_unlocker", false);// 使用备用解锁器
		prefs.setPreferenceBooleanValue(
				"support_multiple_calls", false);// 是否支持多个电话
	}

	private void clearAccount() {
		// A null selection deletes every row under ACCOUNT_URI.
		getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
	}

	/**
	 * Reuses the id of the first account row, or -1 when the cursor is null or empty. A profile
	 * with id -1 is inserted; otherwise the row with that id is updated. The same codec and
	 * network defaults are written in both cases.
	 */
	private void saveAccount() {
		// 以下代码是为了设置sip服务器
		Long accountId = null;
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { "id" }, null, null, null);
		// The cursor is closed on both branches, including when it holds no rows.
		if (c != null && c.getCount() > 0) {
			try {
				c.moveToFirst();
				accountId = c.getLong(c
						.getColumnIndex("id"));
			} catch (Exception e) {
			} finally {
				c.close();
			}
		} else {
			if (c != null) {
				c.close();
			}
			accountId = Long.valueOf(-1);
		}

		String wizardId = "bdlm";
		boolean needRestart = true;// 重新启动服务器
		PreferencesWrapper prefs = new PreferencesWrapper(
				getApplicationContext());

		SipProfile account = SipProfile.getProfileFromDbId(this, accountId,
				DBProvider.ACCOUNT_FULL_PROJECTION);

		account = buildAccount(account);
		account.wizard = wizardId;

		if (account.id == -1L) {
			// Create the account
			prefs.startEditing();
			setMyDefaultParams(prefs);
			prefs.endEditing();

			Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI,
					account.getDbContentValues());

			// Post insert
			account.id = ContentUris.parseId(uri);

		} else {
			// Update the account

			prefs.startEditing();
			setMyDefaultParams(prefs);
			prefs.endEditing();

			getContentResolver().update(
					ContentUris.withAppendedId(
							SipProfile.ACCOUNT_ID_URI_BASE, account.id),
					account.getDbContentValues(), null, null);
		}
		// needRestart is set to true above, so the restart broadcast is always sent after the
		// account is written.
		if (needRestart) {
			// Ask for service restart now that we changed settings
			Intent intent = new Intent("bdlm.sip.service.ACTION_SIP_REQUEST_RESTART");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login:
			login();
			break;
		case R.id.user_forget_passsword:
			Intent intent = new Intent(this, ActivityFindPwd.class);
			startActivity(intent);
			break;
		case R.id.user_register:
			startRegisterActivity();
			break;

		default:
			break;
		}

	}

	@SuppressWarnings("deprecation")
	private void login() {

		final String number = etNumber.getText().toString();
		final String pwd = etPwd.getText().toString();

		if (!CallBackPreferencesWrapper.getInstance()
				.isValidConnectionForOutgoing()) {
			Toast.makeText(getBaseContext(), "登录失败，网络不通畅!", Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (StringTools.isNull(number)) {
			new TalvimexDialog(this, null,
					getString(com.baidu.navisdk.R.id.bnav_rg_assistguide_layout),
					getString(R.string.login_number_null),
					true, false, false).show();
			etNumber.requestFocus();
			return;
		}
		if (!StringTools.isChinaMobilePhoneNumber(number)) {
			new TalvimexDialog(this, null,
					getString(com.baidu.navisdk.R.id.bnav_rg_assistguide_layout),
					getString(R.string.login_number_not_invalid),
					true, false, false).show();
			etNumber.requestFocus();
			return;
		}
		if (StringTools.isNull(pwd)) {
			new TalvimexDialog(this, null,
					getString(com.baidu.navisdk.R.id.bnav_rg_assistguide_layout),
					getString(R.string.login_password_null),
					true, false, false).show();
			etPwd.requestFocus();
			return;
		}

		mLoginDialog = new TalvimexDialog(this, null,
				getString(com.baidu.navisdk.R.id.bnav_rg_assistguide_layout),
				getString(R.string.text_login_loging), false, true);
		// 等待层
		mLoginDialog.show();

		new Thread("login") {

			@Override
			public void run() {
				super.run();
				String msg = AbstractCallBack.getInstance().login(number,
						etPwd.getText().toString());

				// The reply is posted to handle rather than used here, because handle was created
				// with the activity on the main thread and so runs its code there.
				Message message = Message.obtain();
				message.what = LOGIN_RESULT;
				Bundle data = new Bundle();
				data.putString(DATA_LOGIN_RESULT, msg);
				message.setData(data);

				if (mLoginDialog != null) {
					mLoginDialog.dismiss();
				}
				handle.sendMessage(message);
			};
		}.start();
	}

	/**
	 * Runs the login and find-password replies on the main thread.
	 */
	private Handler handle = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_RESULT:
				// A reply that comes after the user has left shows nothing.
				if (isFinishing()) {
					break;
				}
				String result = msg.getData().getString(DATA_LOGIN_RESULT);
				// Text without "msg" is never parsed and is shown raw. For
				// {"msg":"0","shake":"s"}, the values are saved and the screen closes. For
				// {"msg":"bad"}, "bad" appears in a dialog. A "0" reply with no "shake" throws
				// JSONException and falls through to the raw-text toast.
				if (result.contains("msg")) {
					try {

						JSONObject jsonObject = new JSONObject(result);
						String strResult = jsonObject.getString("msg");
						if (strResult.equals("0")) {

							// 成功登录后返回的摇一摇图标
							String shake = jsonObject.getString("shake");
							CallBackPreferencesWrapper.getInstance()
									.setPreferenceStringValue(
											"shake",
											shake);

							// 保存用户名和密码信息
							CallBackPreferencesWrapper.getInstance()
									.setPhoneNumber(etNumber.getText()
											.toString());
							
							// 密码加密后保存，本地不存明文
							String pwd = MyCallBack.cryptDataByPwd(etPwd.getText()
									.toString());
							
							
							CallBackPreferencesWrapper.getInstance()
									.setPassword(pwd);
							// The username is set to the phone number as well.
							CallBackPreferencesWrapper.getInstance()
									.setUsername(etNumber.getText()
											.toString());

							// 登录成功之后，标识第一次已经运行过系统
							CallBackPreferencesWrapper
									.getInstance()
									.setPreferenceBooleanValue(
											"first_launch_suceeded_once_key",
											true);
							// The account is written only after the credentials are stored. The
							// screen then closes with RESULT_OK so the caller that started it for
							// a result sees success.
							saveAccount();
							setResult(RESULT_OK);
							finish();

						} else {
							new TalvimexDialog(ActivityLogin.this, null,
									getString(R.string.login_bg_title), strResult,
									true, false, false).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), result,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), result,
							Toast.LENGTH_LONG).show();
				}
				break;
			case FINDPWD_RESULT:
				// The find-password reply text is shown unchanged in a dialog.
				String findPwdResult = msg.getData().getString(DATA_FINDPWD_RESULT);
				new TalvimexDialog(ActivityLogin.this, null, getString(com.baidu.navisdk.R.id.bnav_rg_assistguide_layout),
						findPwdResult, true, false, false).show();
				break;

			default:
				break;
			}

		};
	};

	@Override
	protected void onDestroy() {
		instance = null;
		// 取消注册广播
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void startRegisterActivity() {
		Intent intent = new Intent(this, ActivityRegister.class);
		startActivity(intent);
	}

	TextWatcher textWatcher = new TextWatcher() {
		// Holds the text from the latest onTextChanged, which afterTextChanged reads.
		private CharSequence temp;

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
			// The login button stays enabled only while the password field is non-empty.
			if (temp.toString().length() == 0) {
				findViewById(R.id.user_login).setEnabled(false);
			} else {
				findViewById(R.id.user_login).setEnabled(true);
			}
		}
	};

	/**
	 * 输入和按钮之外的布局，收回键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Both checks are needed because no view may hold focus, or the focused view may not
			// be attached to a window.
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

}
