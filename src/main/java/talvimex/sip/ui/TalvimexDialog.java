/*
 * Builds a title-less dialog from a fixed layout, fills in its title and message, and shows the OK
 * button, progress bar and Cancel button as the three flags choose. A click on either button
 * closes the dialog and then tells the listener which one it was.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.navisdk.R;

/**
 * The app's message dialog: an info dialog (OK), a waiting dialog (progress) or a confirm dialog
 * (OK and Cancel), each with a title and a message.
 */
public class TalvimexDialog extends Dialog implements android.view.View.OnClickListener {

	public interface TalvimexDialogListener {

		public void onOkClick();

		public void onCancelClick();
	}

	private TalvimexDialogListener listener;
	private String title;
	private String message;
	private boolean showOk;
	private boolean showProgress;
	private boolean showCancel;

	/**
	 * Same dialog without the Cancel button.
	 */
	public TalvimexDialog(Context context, TalvimexDialogListener listener, String title, String message,
			boolean showOk, boolean showProgress) {
		this(context, listener, title, message, showOk, showProgress, false);
	}

	public TalvimexDialog(Context context, TalvimexDialogListener listener, String title, String message,
			boolean showOk, boolean showProgress, boolean showCancel) {
		super(context, R.style.nsdk_string_navi_route_option);
		// Must come before the layout is set in onCreate, since a window feature cannot be
		// requested once content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.listener = listener;
		this.title = title;
		this.message = message;
		this.showOk = showOk;
		this.showProgress = showProgress;
		this.showCancel = showCancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The values given to the constructor are applied to the views only here, when the dialog
		// is first created.
		setContentView(talvimex.baidianlianmen.R.layout.talvimex_dialog);
		((TextView) findViewById(talvimex.baidianlianmen.R.id.dialog_textview_title)).setText(title);
		((TextView) findViewById(talvimex.baidianlianmen.R.id.dialog_textview_message)).setText(message);
		findViewById(talvimex.baidianlianmen.R.id.dialog_progress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
		View ok = findViewById(talvimex.baidianlianmen.R.id.dialog_btn_ok);
		ok.setVisibility(showOk ? View.VISIBLE : View.GONE);
		ok.setOnClickListener(this);
		View cancel = findViewById(talvimex.baidianlianmen.R.id.dialog_btn_cancel);
		cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click closes the dialog, even with no listener.
		dismiss();
		if (listener == null) {
			return;
		}
		// Only the OK and Cancel buttons carry this listener, so any id other than OK means
		// Cancel.
		if (v.getId() == talvimex.baidianlianmen.R.id.dialog_btn_ok) {
			listener.onOkClick();
		} else {
			listener.onCancelClick();
		}
	}
}
