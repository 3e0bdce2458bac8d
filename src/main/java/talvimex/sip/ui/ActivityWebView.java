package talvimex.sip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import talvimex.baidianlianmen.R;

/**
 * A web page under a title bar.
 */
public class ActivityWebView extends Activity implements View.OnClickListener {

	/**
	 * Only startWebActivity fills these extras.
	 */
	private static final String DATA_TITLE = "data.web.title";
	private static final String DATA_URL = "data.web.url";

	/**
	 * Opens url under title; the context need not be an activity.
	 */
	public static void startWebActivity(Context ctx, String title, String url) {
		Intent intent = new Intent(ctx, ActivityWebView.class);
		intent.putExtra(DATA_TITLE, title);
		intent.putExtra(DATA_URL, url);
		// startActivity from a context that is not an activity needs a new task; without this flag
		// it throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		((TextView) findViewById(R.id.web_title)).setText(getIntent().getStringExtra(DATA_TITLE));
		findViewById(R.id.web_back).setOnClickListener(this);
		WebView webView = findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this page, not in the system browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(DATA_URL));
	}

	@Override
	public void onClick(View v) {
		// The back button closes the page.
		finish();
	}
}
