/*
 * Asks for the phone number whose password should be recovered and passes it to a
 * DialogFindPwdListener. onCreate builds the layout, and a text watcher then keeps the OK button
 * enabled only while StringTools.isChinaMobilePhoneNumber accepts the input. When the application
 * already holds a phone number, that number is filled in, locked against editing, and OK is
 * enabled. OK passes the text to the listener and cancel calls onCancelClick; both then dismiss
 * the dialog.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.baidu.navisdk.R;

import talvimex.sip.utils.StringTools;

public class DialogFindPwd extends Dialog implements android.view.View.OnClickListener{
	
	/**
	 *  找回密码对话框的callback
	 */
	public interface DialogFindPwdListener {
		
		/**
		 *  从对话框中得到想要找回密码的用户号码
		 * @param inputSting 输入的用户电话号码
		 */
		public void onOkClick(String inputSting);
		
		/**
		 *  取消功能的回调
		 */
		public void onCancelClick();
	}
	
	private EditText etInput;
	/**
	 * May be null; a click then only dismisses the dialog.
	 */
	private DialogFindPwdListener listener;
	
	public DialogFindPwd(Context context, DialogFindPwdListener listener) {
		// Every dialog in this package uses the same dialog style.
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(talvimex.baidianlianmen.R.layout.dialog_findpwd);
		initView();
	}
	
	/**
	 *  加载控件
	 */
	private void initView() {
		etInput = findViewById(talvimex.baidianlianmen.R.id.et_input);
		etInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = etInput.getText().toString();
				// This runs on every keystroke, so deleting one digit from a valid number disables
				// OK again.
				if (StringTools.isChinaMobilePhoneNumber(input)) {
					findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok).setEnabled(true);
				} else {
					findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok).setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		// OK starts disabled because the watcher runs only when the text changes, so an empty
		// field is never checked.
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok).setEnabled(false);
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok).setOnClickListener(this);
		findViewById(talvimex.baidianlianmen.R.id.dialog_btn_cancel).setOnClickListener(this);
		
		String userId = MyApplication.getInstance().getPhoneNumber();
		if (!StringTools.isNull(userId)) {
			etInput.setText(MyApplication.getInstance().getPhoneNumber());
			etInput.setEnabled(false);
			// This runs after setText has already fired the watcher, so OK ends up enabled for the
			// stored number whatever the watcher decided.
			findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok).setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case talvimex.baidianlianmen.R.id.dialog_btn_ok:{
			if(listener!=null){
				// The text is read at click time; with a stored number it is the locked, prefilled
				// value.
				listener.onOkClick(etInput.getText().toString());
			}
			dismiss();
			break;
		}
		case talvimex.baidianlianmen.R.id.dialog_btn_cancel:{
			if(listener!=null){
				listener.onCancelClick();
			}
			dismiss();
			break;
		}
		default:
			break;
		}
	}

}
