package talvimex.sip.ui;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TabHost;

import com.normetix.service.SipService;

import talvimex.baidianlianmen.R;
import talvimex.sip.api.ISipService;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.MyConfig;

/**
 * 主界面: the tabs dialer, found and more, with the tab bar as the main bar. Holds the bound SIP
 * service and sends the user to the login screen while nobody has signed in.
 */
@SuppressWarnings("deprecation")
public class TabHomeActivity extends TabActivity {

	/**
	 * The login screen's request code. onActivityResult acts only on this one.
	 */
	static final int REQUEST_LOGIN = 101;
	/**
	 * The static handle is cleared in onDestroy only while it still points here, so an old
	 * instance being destroyed leaves a newer one in place.
	 */
	private static TabHomeActivity instance;

	/**
	 * The SIP service, set while it is bound.
	 */
	public ISipService service;
	/**
	 * Follows the result of bindService, so unbindService is only called on a bound connection;
	 * otherwise it throws.
	 */
	private boolean bound = false;
	/**
	 * Kept so the found URL can be added after the tabs exist.
	 */
	private Intent found;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = (ISipService) binder;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static TabHomeActivity getInstance() {
		return instance;
	}

	/**
	 * Closes the main window, if it is open.
	 */
	public static void exit() {
		if (instance != null) {
			instance.disconnect(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_tab_home);

		// Passes the launch intent's data URI on to the dialer.
		Intent dialer = new Intent(this, ActivityDialer.class).setData(getIntent().getData());
		found = new Intent(this, ActivityJoinWeb.class);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "dialer", R.string.ui_tab_dialer, dialer);
		addTab(tabHost, "found", R.string.ui_tab_found, found);
		addTab(tabHost, "more", R.string.ui_tab_more, new Intent(this, ActivityMoreSettings1.class));
		// A tap on the dialer tab while it shows opens or closes the keypad.
		getTabWidget().getChildTabViewAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ActivityDialer.getInstance() is null until the dialer tab has been created.
				if (getTabHost().getCurrentTab() == 0 && ActivityDialer.getInstance() != null) {
					ActivityDialer.getInstance().switchNumberpad();
				} else {
					selectDialerTab();
				}
			}
		});

		// Runs before the login check. After a successful login onActivityResult runs both again,
		// and connect does nothing while bound.
		connect();
		fetchFoundUrl();
		// The login screen opens only when it is configured and no login has succeeded yet.
		if (MyConfig.useFirstLoginActivity() && !CallBackPreferencesWrapper.getInstance()
				.getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY)) {
			startActivityForResult(new Intent(this, ActivityLogin.class), REQUEST_LOGIN);
		}
	}

	private void addTab(TabHost tabHost, String tag, int label, Intent intent) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(intent));
	}

	/**
	 * Asks the server for this phone's found page off the main thread; the found tab's intent
	 * takes it, as its activity is only created when the tab is first shown.
	 */
	private void fetchFoundUrl() {
		new Thread("getFoundUrl") {
			@Override
			public void run() {
				final String url = AbstractCallBack.getInstance().getFoundUrl();
				if (!url.equals(getString(R.id.bnav_rg_scale_title))) {
					// The intent is changed on the main thread, where the tab host uses it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							found.putExtra(ConstValues.DATA_WEB_URL, url);
						}
					});
				}
			}
		}.start();
	}

	private void connect() {
		if (!bound) {
			// bound stays false if binding fails, so the next connect tries again.
			bound = bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_LOGIN) {
			return;
		}
		// After a login: bind again, fetch the found page again, and refresh the dialer's title
		// and balance if the dialer exists.
		if (resultCode == RESULT_OK) {
			connect();
			fetchFoundUrl();
			if (ActivityDialer.getInstance() != null) {
				ActivityDialer.getInstance().setTitleNumber();
				ActivityDialer.getInstance().updateBalance();
			}
		} else {
			// Leaving the login screen any other way closes the app.
			disconnect(true);
		}
	}

	public void selectDialerTab() {
		getTabHost().setCurrentTab(0);
	}

	public void setAddressAndGoToDialer(String number, String name, Uri photo) {
		if (ActivityDialer.getInstance() != null) {
			ActivityDialer.getInstance().setContactAddress(number, name, photo);
		}
		selectDialerTab();
	}

	public int getMainBarVisibility() {
		return getTabWidget().getVisibility();
	}

	public void setMainBarVisibility(boolean visible) {
		getTabWidget().setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Unbinds the SIP service, which stops it; with quit the main window closes too.
	 */
	public void disconnect(boolean quit) {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
		// Cleared here because unbinding does not call onServiceDisconnected.
		service = null;
		if (quit) {
			finish();
		}
	}

	/**
	 * Signs the user out and opens the login screen again.
	 */
	public void logout() {
		// With the flag cleared, the login screen also opens on the next start if the user quits
		// it now.
		CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue(
				CallBackPreferencesWrapper.PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY, false);
		// disconnect(false) keeps this window open under the login screen.
		startActivityForResult(new Intent(this, ActivityLogin.class), REQUEST_LOGIN);
		disconnect(false);
	}

	@Override
	protected void onDestroy() {
		// The activity is already closing, so there is no finish here.
		disconnect(false);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
