/*
 * Shows a text-input dialog with an optional title, an optional label text and an optional cancel
 * button, and returns the typed text through DialogInputListener. The constructors only store the
 * title, the label text and the cancel flag; onCreate inflates the layout and initView applies
 * them. The setter methods change widgets directly, so they take effect only after onCreate has
 * created the widgets, and calls made earlier are ignored. OK reports the edit field's text and
 * cancel calls onCancelClick, and each then dismisses the dialog.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.navisdk.R;

import talvimex.sip.utils.StringTools;

public class DialogInput extends Dialog implements android.view.View.OnClickListener {

	/**
	 * 输入对话框的回调
	 */
	public interface DialogInputListener {
		
		/**
		 * 确认时候的回调
		 * @param input 输入的string值
		 */
		public void onOkClick(String input);
		
		/**
		 * 取消时候的回调
		 */
		public void onCancelClick();
	}
	
	private TextView tvTitle;
	private EditText etInput;
	private Button btnOk;
	private Button btnCancel;
	private DialogInputListener listener;
	/**
	 * Shown in the separate textview_input view, not placed in the edit field.
	 */
	private String textInput;
	private String title;
	/**
	 * Set to true by the constructors that take no flag.
	 */
	private boolean showCancelButton;
	
	public DialogInput(Context ctx,DialogInputListener listener){
		super(ctx, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.listener = listener;
		showCancelButton = true;
	}
	

	public DialogInput(Context context, DialogInputListener listener, String title) {
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.listener = listener;
		this.title = title;
		showCancelButton = true;
	}
	

	public DialogInput(Context context, DialogInputListener listener, String title, String text) {
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.listener = listener;
		this.title = title;
		textInput = text;
		showCancelButton = true;
	}


	public DialogInput(Context context, DialogInputListener listener, String title, boolean bCancelButton) {
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.listener = listener;
		this.title = title;
		showCancelButton = bCancelButton;
	}


	public DialogInput(Context context, DialogInputListener listener, String title, String text, boolean bCancelButton) {
		super(context, R.style.nsdk_string_navi_route_option);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.listener = listener;
		this.title = title;
		textInput = text;
		showCancelButton = bCancelButton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(talvimex.baidianlianmen.R.layout.dialog_input);
		initView();
	}
	
	private void initView(){
		tvTitle = findViewById(talvimex.baidianlianmen.R.id.dialog_textview_title);
		// A title that StringTools.isNull reports as absent leaves whatever text the layout
		// defines.
		if (!StringTools.isNull(title)) {
			tvTitle.setText(title);
		}
		if (!StringTools.isNull(textInput)) {
			((TextView)findViewById(talvimex.baidianlianmen.R.id.textview_input)).setText(textInput);
		}
		
		etInput = findViewById(talvimex.baidianlianmen.R.id.edittext_input);
		btnOk = findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(talvimex.baidianlianmen.R.id.dialog_btn_cancel);
		btnCancel.setOnClickListener(this);
		
		// GONE rather than INVISIBLE, so the hidden button takes up no space.
		if (showCancelButton) {
			btnCancel.setVisibility(View.VISIBLE);
		} else {
			btnCancel.setVisibility(View.GONE);
		}
	}
	
	public void setDialogTitle(String text) {
		// The widget is null until initView runs, so calling this before the dialog is shown has
		// no effect.
		if (null != tvTitle) {
			tvTitle.setText(text);
		}
	}
	
	public void setDialogTitle(int resId) {
		if (null != tvTitle) {
			tvTitle.setText(getContext().getString(resId));
		}
	}
	
	public void setOKString(String text) {
		if (null != btnOk) {
			btnOk.setText(text);
		}
	}
	
	
	public void setOKString(int resId) {
		if (null != btnOk) {
			btnOk.setText(resId);
		}
	}
	
	
	public void setCancelString(String text) {
		if (null != btnCancel) {
			btnCancel.setText(text);
		}
	}
	
	
	public void setCancelString(int resId) {
		if (null != btnCancel) {
			btnCancel.setText(resId);
		}
	}
	
	
	/**
	 * Looks up the edit field on each call instead of using etInput; the text it sets is what OK
	 * returns unless the user edits it.
	 */
	public void setDialogInputDefault(String string) {
		((TextView)findViewById(talvimex.baidianlianmen.R.id.edittext_input)).setText(string);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case talvimex.baidianlianmen.R.id.dialog_btn_ok:{
			if(listener!=null){
				// With a null listener the dialog still dismisses, but the input is dropped.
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
