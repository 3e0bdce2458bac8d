/*
 * Shows a web page whose address comes from the launching intent, adds the device position and the
 * stored phone number as query parameters, and lets three tabs switch between pages. onCreate
 * fills the tab labels from ActivityLauncher, sets up the WebView through initView and then starts
 * the location client. Nothing loads until the first fix, which stores latitude and longitude in
 * static fields that the tabs reuse, or until a tab is tapped. Page-start callbacks show a waiting
 * or offline layout and open a navigation screen for map links, while vertical flings on the page
 * hide or show the home tab bar through a Handler.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.StringTools;

public class ActivityJoinWeb extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener{
	
	/**
	 * Base page address from the intent extras; stays null when the intent carries no extras.
	 */
	private String url;
	public WebView webView;
	/**
	 * One-shot flag for onLocationChanged: true until that method has loaded a page once.
	 */
	private Boolean islocation = true;
	private double[] gpsLocation;
	private TextView found_text1;
	private TextView found_text2;
	private TextView found_text3;
	
	/**
	 * Base URL plus lat, lng and phone query; built once and then reused as the fallback page when
	 * a tab has no address of its own.
	 */
	private String loadUrl;
	/**
	 * Set by the location listener; static, so the last fix outlives this screen, and before any
	 * fix the coordinates read 0.0.
	 */
	public static String city;
	private static double latitude;
	private static double longitude;
	
	public LocationClient mLocationClient = null;
	
	/**
	 * Built with this activity as listener; it only sees events that onTouch passes on from the
	 * WebView.
	 */
	GestureDetector  gestureDetector = new GestureDetector(this);
	
	/**
	 * Holds the slash-separated pieces of the last map URL; split replaces the initial 1024-slot
	 * array with an array of its own length.
	 */
	private static String[] lines = new String[1024]; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webjoin);
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
    		Bundle bundle = getIntent().getExtras();
    		if (bundle != null) {
        		url = bundle.getString(ConstValues.DATA_WEB_URL);
    		}
		
		found_text1 = findViewById(R.id.found_text1);
		found_text2 = findViewById(R.id.found_text2);
		found_text3 = findViewById(R.id.found_text3);
		
		if(!StringTools.isNull(ActivityLauncher.foundtxt1))
			found_text1.setText(ActivityLauncher.foundtxt1);
		if(!StringTools.isNull(ActivityLauncher.foundtxt2))
			found_text2.setText(ActivityLauncher.foundtxt2);
		if(!StringTools.isNull(ActivityLauncher.foundtxt3))
			found_text3.setText(ActivityLauncher.foundtxt3);
		
		initView();
		
		initbaiduloc();
	}


	/**
	 * Asks the location client for a high-accuracy fix in bd09ll coordinates with address data, so
	 * getCity can return a value.
	 */
	private void initbaiduloc() {
		
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
		
		
		mLocationClient.registerLocationListener(new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				// The client is stopped on the first non-null fix, so only one page load comes
				// from here.
				if (location != null) {
					city = location.getCity();
					System.out.println(location.getProvince()+ " " + city);
					mLocationClient.stop();
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					// Keeps an address already built; e.g. url "X", lat 30.5, lng 114.3 gives
					// "X?lat=30.5&lng=114.3&phone=" followed by the stored number.
					if(StringTools.isNull(loadUrl))
						loadUrl = url + "?lat=" + latitude + "&lng=" + longitude + "&phone=" + CallBackPreferencesWrapper.getInstance().getPhoneNumber();
					webView.loadUrl(loadUrl);
				}
			}
		});
		
		if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}else {
			mLocationClient.start();
		}
		
	}
	
	/**
	 * Wires the three tabs to onClick, routes WebView touches into the gesture detector and keeps
	 * link clicks inside this WebView.
	 */
	public void initView() {
		
		found_text1.setOnClickListener(this);
		found_text2.setOnClickListener(this);
		found_text3.setOnClickListener(this);
		
		webView = findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUserAgentString("User-Agent");
		webView.setOnTouchListener(this);
		
		// 如果页面中链接，如果希望点击链接继续在当前browser中响应，而不是新开Android的系统browser中响应该链接，必须覆盖 webview的WebViewClient对象。
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				// Without a usable connection only the offline layout is shown, and no map link is
				// handled.
				if (!CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()) {
					findViewById(R.id.layout_no_web).setVisibility(View.VISIBLE);
				}else {
					findViewById(R.id.layout_web_waiting).setVisibility(View.VISIBLE);
					
					// For a URL such as ".../Index/maps/latitude/39.9/x/116.4", split on "/" gives
					// 39.9 at index 6 and 116.4 at index 8; 39.9 * 1E6 becomes the int 39900000.
					if(url.contains("http://portal.example/Index/maps/latitude")){
						lines = url.split("/");
						//纬度
						int endLatitude = (int) (Double.parseDouble(lines[6])*1E6);
						//经度
						int endLongitude = (int) (Double.parseDouble(lines[8])*1E6);
						Intent intent = new Intent(ActivityJoinWeb.this,ActivityNavigation.class);
						Bundle bundle = new Bundle();
						// Start coordinates go as doubles in degrees and the end as int degrees
						// times one million, so the navigation screen must read both forms.
						bundle.putDouble("startLatitude", latitude);
						bundle.putDouble("startLongitude", longitude);
						bundle.putInt("endLatitude", endLatitude);
						bundle.putInt("endLongitude", endLongitude);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the waiting layout that onPageStarted showed.
				findViewById(R.id.layout_web_waiting).setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				findViewById(R.id.layout_no_web).setVisibility(View.VISIBLE);
			}
		});

		// Each openFileChooser variant ends in the two-argument one, which opens a system picker
		// for any file type.
		webView.setWebChromeClient(new WebChromeClient() {
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				Log.i("WebChromeClient处理","处理浏览器择图片3.0");

				// Only one pick is pending at a time; a later request is ignored until
				// onActivityResult clears mUploadMessage.
				if (mUploadMessage == null) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					startActivityForResult(
							Intent.createChooser(i, "File Chooser"),
							FILECHOOSER_RESULTCODE);
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				Log.i("WebChromeClient处理","处理浏览器择图片2.x");
				openFileChooser(uploadMsg, "");
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				Log.i("WebChromeClient处理","处理浏览器择图片4.1.1");
				openFileChooser(uploadMsg, acceptType);
			}
		});
	}
	
	private static final int FILECHOOSER_RESULTCODE = 10;

	private ValueCallback<Uri> mUploadMessage;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Gives the page the picked Uri, or null when the pick was cancelled or returned no data,
		// then clears the callback so the next pick can open.
		if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
			Uri result = null;
			if (resultCode != RESULT_OK) {
				result = null;
			} else {
				result = intent == null ? null : intent.getData();
			}

			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Location stops with the screen when no fix has come.
		mLocationClient.stop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
	}
	
	/**
	 * Returns {longitude, latitude} from the last GPS fix, or {0.0, 0.0} when there is none.
	 */
	private double[] getLocationInfo() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		double[] gps = new double[2];
		if (location != null) {
			
			gps[0]= location.getLongitude();//经度
			gps[1] = location.getLatitude();//纬度
		}
		
		return gps;
	}
	
		/**
		 * Loads the located page once, guarded by islocation, using the last GPS fix rather than
		 * the location passed in.
		 */
		public void onLocationChanged(Location location) {
			gpsLocation = getLocationInfo();
			
			if (location != null && islocation) {
				loadUrl = url + "?lat=" + gpsLocation[1] + "&lng=" + gpsLocation[0]+ "&phone=" + CallBackPreferencesWrapper.getInstance().getPhoneNumber();
				webView.loadUrl(loadUrl);
				islocation = false;
			}
		}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.found_text1:
			found_text1.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_branch_left);
			found_text1.setTextColor(Color.WHITE);
			found_text2.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_front);
			found_text2.setTextColor(Color.BLUE);
			found_text3.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_left_side_ic);
			found_text3.setTextColor(Color.BLUE);
			
			if(!StringTools.isNull(ActivityLauncher.foundurl1)){
				webView.loadUrl(ActivityLauncher.foundurl1
						+ "?lat=" + latitude + "&lng=" + longitude + "&phone=" + CallBackPreferencesWrapper.getInstance().getPhoneNumber());
			}else
				webView.loadUrl(loadUrl);
			break;
		case R.id.found_text2:
			found_text2.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_dest);
			found_text2.setTextColor(Color.WHITE);
			found_text1.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_branch_left_straight);
			found_text1.setTextColor(Color.BLUE);
			found_text3.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_left_side_ic);
			found_text3.setTextColor(Color.BLUE);
			
			if(!StringTools.isNull(ActivityLauncher.foundurl2)){
				webView.loadUrl(ActivityLauncher.foundurl2
						+ "?lat=" + latitude + "&lng=" + longitude + "&phone=" + CallBackPreferencesWrapper.getInstance().getPhoneNumber());
			}else
				webView.loadUrl(loadUrl);
			break;
		case R.id.found_text3:
			found_text3.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_left_side);
			found_text3.setTextColor(Color.WHITE);
			found_text1.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_branch_left_straight);
			found_text1.setTextColor(Color.BLUE);
			found_text2.setBackgroundResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_front);
			found_text2.setTextColor(Color.BLUE);
			if(!StringTools.isNull(ActivityLauncher.foundurl3)){
				webView.loadUrl(ActivityLauncher.foundurl3
						+ "?lat=" + latitude + "&lng=" + longitude + "&phone=" + CallBackPreferencesWrapper.getInstance().getPhoneNumber());
			}else
				webView.loadUrl(loadUrl);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// A fling counts as upward when it travels more than 20 pixels up at a vertical speed
		// above 10; message 1 hides the bar and message 2 shows it.
		if (e1.getY() - e2.getY() > 20 && Math.abs(velocityY)>10) {//上滑
			
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
		
		if (e2.getY() - e1.getY() > 20 && Math.abs(velocityY)>10) {//下滑
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The gesture callbacks all return false, so the WebView still gets each touch and scrolls
		// as usual.
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Created on the main thread, so the tab bar is changed on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 上滑
				TabHomeActivity.getInstance().setMainBarVisibility(false);
				break;

			case 2: // 下滑
				TabHomeActivity.getInstance().setMainBarVisibility(true);
				break;
			}
			
		
		}
	};
}
