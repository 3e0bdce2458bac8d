/*
 * Runs the dial-pad screen: it holds the typed number, shows the recent call log while the input
 * is empty and a contact search list once it isn't, and routes a dial request to one of several
 * call paths. chooseDialer and chooseSystemDialer read a stored dial-mode preference and pick a
 * SIP call through the home tab's service (sipCall), a waiting screen that starts a callback
 * (startWapWait), a chooser dialog, or the system dialer. A static instance lets other screens
 * reach the live activity between onCreate and onDestroy. Worker threads and AsyncTasks fetch the
 * title text, caller locations and contacts, and hand results back to the UI thread through a
 * Handler or onPostExecute. A balance broadcast receiver and BalanceService keep the balance label
 * current.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.normetix.utils.CallHandlerPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talvimex.baidianlianmen.R;
import talvimex.sip.api.SipProfile;
import talvimex.sip.contacts.ContactsWrapper;
import talvimex.sip.db.DBAdapter;
import talvimex.sip.services.BalanceService;
import talvimex.sip.services.CallStatusReceiver;
import talvimex.sip.ui.utils.AddressAware;
import talvimex.sip.ui.utils.AddressText;
import talvimex.sip.ui.utils.EraseButton;
import talvimex.sip.utils.AbstractCallBack;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.CallLogManager;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.MyCallBack;
import talvimex.sip.utils.StringTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the buttons wired in initView, and InputNumberChangedListener so
 * AddressText reports each edit through onInputNumberChanged, which swaps the two lists.
 */
public class ActivityDialer extends Activity  implements View.OnClickListener, AddressText.InputNumberChangedListener {
	private static final String TAG = "ActivityDialer";
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before
	 * creation finishes and after destruction.
	 */
	private static ActivityDialer instance;
	
	/**
	 * Map keys that AsyncGetContacts fills and MySimpleAdapter binds to the name and number views
	 * of each contact row.
	 */
	private static final String LIST_ITEM_NAME = "name";
	private static final String LIST_ITEM_NUMBER = "number";
	
    private ListView callLogList;
    private ImageView dialerImage;
    private AddressText mAddress;
    private ListView contactList;

	/**
	 * Becomes true once a dial intent has been consumed, and is carried through
	 * onSaveInstanceState, so a recreated activity skips checkIfOutgoingCallIntentReceived and
	 * does not dial the same number twice.
	 */
	private boolean mPreventDoubleCallOnRotation;
	 private TextView title_text;
	 private LinearLayout linearLayoutTitle;
	 /**
	  * Dismissed and released in onDestroy when it is set.
	  */
	 private PopupWindow mMenuPopupWindow;
    private ImageView ivAd;
    
    private TextView tvUsername;
    private TextView mBalance;
    
    /**
     * Resolved when the activity object is constructed, before onCreate, so
     * MyApplication.getInstance() must already be available at that point.
     */
    private MyApplication application = (MyApplication) MyApplication.getInstance().getApplicationContext();
    private BroadcastReceiver receiver;
    
    private static final String CURRENT_ADDRESS = "talvimex.lr.current-address";
	private static final String CURRENT_DISPLAYNAME = "talvimex.lr.current-displayname";
	
	private static final String PREVENT_DOUBLE_CALL = "prevent_call_on_phone_rotation";
	/**
	 * Parallel arrays filled by the text watcher: index i holds the path, link and number prefix
	 * of the i-th ad entry parsed from the "adresult" preference, with room for 100 entries.
	 */
	private String[] path = new String[100];
	private String[] url = new String[100];
	private String[] phonenumber = new String[100];
	
	public static ActivityDialer getInstance() {
		return instance;
	}
	
    public AddressText getAddress() {
        return mAddress;
    }
    
    /**
     * Returns the raw field text, with no separator stripping; placeCallWithOption does its own
     * stripping.
     */
    public String getAddressNumber() {
    	return mAddress.getText().toString();
    }

	/**
	 * initView runs before the intent check because newOutgoingCall writes into mAddress; instance
	 * is set only after that, so code reached from the intent check cannot yet see this activity
	 * through getInstance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialer);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Screen height in pixels, read by the text watcher to size the ad image relative to the
		// space left above the pad.
		height = metric.heightPixels;
		
		initView();
		
	    // A fresh start has no saved state, so the flag is false and the launching intent is
	    // examined for a number to dial.
	    mPreventDoubleCallOnRotation = savedInstanceState != null && savedInstanceState.getBoolean(PREVENT_DOUBLE_CALL, false);
        if(mPreventDoubleCallOnRotation) {
        	Log.i(TAG, "Prevent launching a new call on rotation");
        } else {
        	checkIfOutgoingCallIntentReceived();
        }
        
        instance = this;
        
        setTitleNumber();
        
        // Shows a resource text at once; the thread below then asks the server for the title and
        // replaces it only if a non-empty value arrives.
        title_text.setText(com.baidu.navisdk.R.id.bnav_rg_main_auxiliary_switch);
        // The server request runs off the UI thread. The "show" field of the JSON reply is sent as
        // message 0; a malformed reply leaves firstText null, and the handler then keeps the text
        // already shown.
        new Thread(){
        	public void run() {
        		String result = AbstractCallBack.getInstance().getMoreFunc(MyCallBack.cryptDataByPwd(CallBackPreferencesWrapper.getInstance().getPassword()));
        		String firstText = null;
        		try {
        			JSONObject jsonObject = new JSONObject(result);
        			firstText = jsonObject.getString("show");
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		Message message = new Message();
        		Bundle bundle = new Bundle();
        		bundle.putString("firstText", firstText);
        		message.what = 0;
        		message.setData(bundle);
        		handler.sendMessage(message);
        	};
        }.start();
        
        // 余额广播接收器
        receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConstValues.ACTION_BALANCE)) {
					// 获取余额,并更新余额显示TextView
					String balance = intent.getStringExtra(ConstValues.DATA_BALANCE);
					// A missing or empty balance is shown as an empty label rather than the
					// literal text null.
					if (StringTools.isNull(balance)) {
						balance = "";
					}
					mBalance.setText(balance);
				}
			}
		};
		// The registration here is paired with unregisterReceiver in onDestroy; both must stay in
		// step for each created activity.
		IntentFilter filter = new IntentFilter(ConstValues.ACTION_BALANCE);
		// 注册余额广播接收器
		registerReceiver(receiver, filter);
		
		// 更新用户余额
		updateBalance();
	}
	
	@Override
	protected void onPostResume() {
		// Reloads the call log every time the screen comes back, so calls made on other screens
		// appear without a manual refresh.
		getAllCallLog();
		super.onPostResume();
	}
	
    /**
     * Shows the stored own phone number in the title, or a fixed resource text when none is
     * stored; onResume calls it again so a change made on another screen shows up.
     */
    public void setTitleNumber() {
    	String username = CallBackPreferencesWrapper.getInstance().getPhoneNumber();
    	if (!StringTools.isNull(username)) {
    		tvUsername.setText(username);
        } else {
            tvUsername.setText(com.baidu.navisdk.R.id.nsdk_ptr_scrollview);
        }
    }
    
	/**
	 * Binds views and listeners, and must run after setContentView. mAddress gets two listeners:
	 * the TextWatcher that drives the ad image, and, near the end, the InputNumberChangedListener
	 * that swaps the lists.
	 */
	private void initView() {
		this.mAddress = findViewById(R.id.SipUri);
		mAddress.addTextChangedListener(textWatcher);
		dialerImage = findViewById(R.id.DialerImage);
		title_text = findViewById(R.id.title_text);
		title_text.setOnClickListener(this);
		
		EraseButton erase = findViewById(R.id.Erase);
		erase.setAddressWidget(mAddress);
		erase.requestFocus();
		
		tvUsername = findViewById(R.id.number_title_text);
		mBalance = findViewById(R.id.balance_label_text);
		mBalance.setOnClickListener(this);
		
		ivAd = findViewById(R.id.iv_ad);
		// The ad image starts hidden; only the text watcher shows it, when the typed number
		// matches an ad prefix.
		ivAd.setVisibility(View.GONE);
		
		linearLayoutTitle = findViewById(R.id.linearLayout_dialer_title);
		
        // The pad writes digits straight into mAddress through AddressAware; the null check skips
        // this when the layout holds no such view.
        AddressAware numpad = (AddressAware)findViewById(R.id.Dialer);
        if (numpad != null)  {
        	numpad.setAddressWidget(mAddress);
        }
		
        callLogList = findViewById(R.id.dialoldcalllist);
        // Long-pressing a row opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(callLogList);
        
        // Builds two swipe buttons in a fixed order, index 0 call and index 1 delete. The switch
        // in onMenuItemClick relies on this order, so both must change together.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(70,0xC3, 0x03)));
                // 90 dp is turned into pixels by dp2px so the button width stays the same on
                // screens of any density.
                openItem.setWidth(dp2px(90));
                openItem.setIcon(R.drawable.ic_call);
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                        37)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
			}
		};
        
        getAllCallLog();
        
        ((SwipeMenuListView)callLogList).setMenuCreator(creator);
        // Tapping a row reads the number from the row's own number view and passes it to the home
        // tab with no display name or photo.
        callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tvNumber = view.findViewById(R.id.call_log_number);
				String number = (String) tvNumber.getText();
				TabHomeActivity.getInstance().setAddressAndGoToDialer(number, null, null);
			}
		});
        
        ((SwipeMenuListView)callLogList).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// Index 0 copies the row's item_number into the field and hands it to
					// startWapWait, which rejects numbers shorter than seven characters and clears
					// the field on success.
					String number = ((Map<String, Object>)callLogList.getAdapter().getItem(position)).get("item_number").toString();
					mAddress.setText(number);
					startWapWait();
					break;
				case 1:
					// Index 1 deletes every log row with the same number, not just the swiped one,
					// and then rebuilds the list.
					String number2 = ((Map<String, Object>)callLogList.getAdapter().getItem(position)).get("item_number").toString();
			        String where = "number = ?";
			        CallLogManager.deleteCallLog(ActivityDialer.this, where, new String[]{number2});
			        getAllCallLog();
					break;
				}
				return false;
			}
		});
        
        // 点击拨号记录区域
        callLogList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list hides the pad and brings back the main bar; returning
				// false lets the list still scroll and receive clicks.
				setNumberpadVisibility(false);
				if (TabHomeActivity.getInstance().getMainBarVisibility() != View.VISIBLE) {
					TabHomeActivity.getInstance().setMainBarVisibility(true);
				}
				return false;
			}
		});
        
        ((SwipeMenuListView)callLogList).setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
			}
			@Override
			public void onSwipeEnd(int position) {
			}
		});
        
        // Hidden until the user types; onInputNumberChanged shows it in place of the call log
        // while the input is not empty.
        contactList = findViewById(R.id.dial_contactlist);
        contactList.setVisibility(View.GONE);
        contactList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setNumberpadVisibility(false);
				if (TabHomeActivity.getInstance().getMainBarVisibility() != View.VISIBLE) {
					TabHomeActivity.getInstance().setMainBarVisibility(true);
				}
				return false;
			}
		});
        
        findViewById(R.id.layout_wap_call).setOnClickListener(this);
        findViewById(R.id.img_icon).setOnClickListener(this);
        
        // The call button stays hidden until a number is typed; onInputNumberChanged shows it.
        setNumberpadCallVisibility(false);
        
        mAddress.setInputNumberChangedListener(this);
        findViewById(R.id.switch_dialpad).setOnClickListener(this);
        findViewById(R.id.add_contact_button).setOnClickListener(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item ids must match MENU_ITEM_ADD and MENU_ITEM_DELETE_CALL, which
        // onContextItemSelected switches on.
        menu.add(0, MENU_ITEM_ADD, 0, R.string.text_calllog_menu_add_contact);
        menu.add(0, MENU_ITEM_DELETE_CALL, 0, R.string.callLog_delete_entry);
	}
	
    public static final int MENU_ITEM_ADD = 1;
    public static final int MENU_ITEM_DELETE_CALL = 2;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        
        // Menu info of another type is not from this list's rows, so false is returned and other
        // handlers may take the item.
        try {
            //casting menuInfo into Info
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        
        // Rows are the maps built by CallLogManager.createListSort, read here through the
        // item_name and item_number keys.
        Map<String, Object> map = (Map<String, Object>) callLogList.getAdapter().getItem(info.position);
        if (map != null) {
	        switch(item.getItemId()){
	        case MENU_ITEM_ADD:
	            String name = map.get("item_name").toString();
	            String number = map.get("item_number").toString();
	            // A row whose shown name contains its own number, as when the log has no saved
	            // name, starts the add-contact flow; any other row only shows a toast.
	            if (name.contains(number)) {	//未保存
	            	ContactsWrapper.getInstance().addContact(this, number);
	            } else {
	            	Toast.makeText(this, getString(R.string.text_calllog_menu_add_contact_no), Toast.LENGTH_LONG).show();
	            }
	            return true;
	        case MENU_ITEM_DELETE_CALL:
	            String number2 = map.get("item_number").toString();
	            String where = "number = ?";
	            // Deletes every log row with that number, then rebuilds the adapter so the list
	            // matches the store.
	            CallLogManager.deleteCallLog(this, where, new String[]{number2});
	            getAllCallLog();
	            return true;
	        }
        }
        return false;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_text:
			// Repeats the title fetch from onCreate, but sends message 1 under the key newText; on
			// an empty reply the handler then falls back to ActivityLauncher.textRes instead of
			// keeping the current text.
			title_text.setText(com.baidu.navisdk.R.id.bnav_rg_main_auxiliary_switch);
			new Thread(){
	        	public void run() {
	        		String result = AbstractCallBack.getInstance().getMoreFunc(MyCallBack.cryptDataByPwd(CallBackPreferencesWrapper.getInstance().getPassword()));
	        		String newText = null;
	        		try {
	        			JSONObject jsonObject = new JSONObject(result);
	        			newText = jsonObject.getString("show");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		Message message = new Message();
	        		Bundle bundle = new Bundle();
	        		bundle.putString("newText", newText);
	        		message.what = 1;
	        		message.setData(bundle);
	        		handler.sendMessage(message);
	        	};
	        }.start();
	        break;
		case R.id.switch_dialpad:
                // This button runs callWithoutNet, which dials through the system phone app rather
                // than a network path.
                callWithoutNet();
                Log.v("点击了拨号按钮", "OK");
			break;
		case R.id.layout_wap_call:
			// Picks the call path from the pref_choose_dial_key preference; see chooseDialer.
			chooseDialer();
				Log.v("点击了无网络拨号按钮", "OK");
			break;
		case R.id.add_contact_button:
			Log.v("点击了Wifi直拨按钮", "OK");
			// Only shows an information dialog; no call is placed.
			new TalvimexDialog(this, null, "Wifi直拨提示",
					"该功能暂未开放", true, false, 
					false).show();
			break;
        default:
            break;
        }
	}
	
	private int height = 0;
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
	 * touch title_text. Message 0 comes from onCreate and message 1 from a title tap.
	 */
	private Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
			case 0:
				if (!StringTools.isNull((String)msg.getData().get("firstText"))) {
					title_text.setText((String)msg.getData().get("firstText"));
				} 
				break;
			case 1:
				if (!StringTools.isNull((String)msg.getData().get("newText"))) {
					title_text.setText((String)msg.getData().get("newText"));
				} else {
					title_text.setText(ActivityLauncher.textRes);
				}
				break;
			}
    	};
    };
    
    /**
     * Shows a dialog whose single button only closes it.
     */
    public void onShowDialogClick(String title, String msg, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}
    
    /**
     * Any input under seven characters is refused with a toast: "12345" has five and is refused,
     * while "1234567" passes. A valid number goes to ActivityWaiting under DATA_CONTACT_NUMBER,
     * and the field is cleared afterwards.
     */
    public void startWapWait() {
    	String number = mAddress.getText().toString();
		if(number.length()<7)
		{
			Toast.makeText(getBaseContext(), "请输入正确的号码格式", Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent intent = new Intent(this, ActivityWaiting.class);
			Bundle bundle = new Bundle();
			bundle.putString(ConstValues.DATA_CONTACT_NUMBER, number);
			intent.putExtras(bundle);
			startActivity(intent);
			mAddress.setText("");
		}
    }
    
    /**
	 * 更新用户余额
	 */
	public void updateBalance() {
		// With a username stored, the label gets an interim resource text and BalanceService is
		// started; the label changes again only when an ACTION_BALANCE broadcast reaches the
		// receiver. With no username, a resource text goes into tvUsername instead, and the
		// balance label is left as it was.
		String username = CallBackPreferencesWrapper.getInstance().getUsername();
		if (!StringTools.isNull(username)) {
			mBalance.setText(com.baidu.navisdk.R.id.bnav_rg_main_auxiliary_switch);
			// 开启服务, 根据心跳机制更新余额
			startService(new Intent(this, BalanceService.class));
		} else {
			tvUsername.setText(com.baidu.navisdk.R.id.nsdk_ptr_scrollview);
		}
	}
    
    public void getAllCallLog() {
    	// Before reading, removes log rows for the last incoming number and for the number last
    	// sent to ActivityWaiting, so neither shows in the list.
    	CallLogManager.deleteCallLog(this, "number = ? ", new String[]{CallStatusReceiver.incomingNumber});
    	CallLogManager.deleteCallLog(this, "number = ? ", new String[]{ActivityWaiting.number});
    	final Cursor cursor = CallLogManager.getAllCallLog(this);
    	// The list, capped at 100 entries, is copied out of the cursor before the cursor is
    	// closed, so the adapter never reads a closed cursor.
    	ListAdapter adapter = new ListAdapter(this, CallLogManager.createListSort(this, cursor, 100));
    	if(cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		adapter.notifyDataSetChanged();
        // A new adapter replaces the old one on every call, which also resets the scroll position.
        callLogList.setAdapter(adapter);
    }
    
    private void searchContact(String condition) {
    	// The contact query runs on a worker thread; each call starts a separate task.
    	new AsyncGetContacts().execute(condition);
    }
 
    /**
     * onTextChanged keeps the latest text in temp, and afterTextChanged reads it to decide whether
     * the typed number starts with an ad entry's number prefix.
     */
    TextWatcher textWatcher = new TextWatcher() {
	    private CharSequence temp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}
	  
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
	  
		@Override
		public void afterTextChanged(Editable s) {
			// 是否为有效连接
	        if(CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()){
	        	//得到广告所有文件图片地址
	        	String msg = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("adresult");
	        	String picRes="";
	    		if(!StringTools.isNull(msg)){
	    			// Takes the text from the first '[' through the first ']' inclusive. When the
	    			// value is empty or holds no brackets, picRes stays "" and JSONArray throws,
	    			// which the catch below absorbs.
	    			if(msg.contains("[") && msg.contains("]"))
	    				picRes=msg.substring(msg.indexOf("["), msg.indexOf("]")+1);
	    		}
	    		try {
	    			// Each entry needs path, url and phonenumber fields; a missing field throws,
	    			// which ends the loop at that entry and leaves the ones before it applied.
	    			JSONArray jsonArray=new JSONArray(picRes);
	    			for(int i=0; i<jsonArray.length(); i++)
	    			{
		    			JSONObject jsonObject = jsonArray.getJSONObject(i);//得到广告的一个文件信息
		    			path[i] = jsonObject.getString("path");
		    			url[i] = jsonObject.getString("url");
		    			phonenumber[i] = jsonObject.getString("phonenumber");
		    			
		    			// A copy of i that is never reassigned, so the click listener below may
		    			// capture it; the loop variable itself changes and cannot be captured.
		    			int temp_num = i;
		    			// True only when the input has at least three characters and starts with
		    			// the entry's prefix. For a prefix "400", "4001" matches but "1400" does
		    			// not.
		    			if(temp.toString().length()>=3 && temp.toString().contains(phonenumber[i]) && temp.toString().indexOf(phonenumber[i])==0){
			    				// The bitmap is looked up by the prefix plus ".jpg"; when none
			    				// exists, the view is still made visible and keeps its previous
			    				// image.
			    				Bitmap bitmap=DownLoadManager.getADBmpFile(phonenumber[i]+".jpg");
			    				if(bitmap != null){
			    					dialerImage.setImageBitmap(bitmap);
			    				}
			    				dialerImage.setVisibility(View.VISIBLE);
			    				// Links longer than seven characters make the image open them
			    				// through an ACTION_VIEW intent; shorter ones leave the image not
			    				// clickable.
			    				if(url[temp_num].length()>7){
			    					dialerImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(url[temp_num]));
										startActivity(intent);
									
									}
									});
			    				}else{
			    					dialerImage.setClickable(false);
			    				}
			    				int single_height = 0;
			    				if((height-dp2px(305)-50)>0){
			    					// The cast applies to the product and the division by 8 is on
			    					// integers. With height 1920 and density 3, dp2px(305) is 915,
			    					// and 1920 - 915 - 50 = 955; 955 × 0.8 = 764, and 764 / 8 = 95
			    					// pixels. When the remainder is zero or negative, the unit
			    					// stays 0.
			    					single_height = (int)((height-dp2px(305)-50)*0.8)/8;
			    				}
			    				// The image grows by one unit for each character past two, up to
			    				// six units: three characters give 95 × 1 = 95 px, eight give 95 ×
			    				// 6 = 570 px, and longer input stays at 570 px.
			    				if(temp.toString().length()<=8){
				    				dialerImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, single_height*(temp.toString().length()-2)));
			    				}else{
			    					dialerImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, single_height*6));
			    				}
			    		}else if(temp.toString().length()<3){
			    			dialerImage.setVisibility(View.GONE);
			    			}
		    			}
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    }
      };
    
    /**
     * Check if an outbound call intent received. If so, set the UI to display
     * the outbound call.
     */
    private void checkIfOutgoingCallIntentReceived() {	
        // Check if an outbound call needs to be placed.
        Intent intent = getIntent();
        // Only an intent that carries data is treated as a dial request; a plain launch leaves the
        // field empty.
        if (intent.getData() != null) {
        	// Received outbound call at main activity.
        	if(intent.getData().getSchemeSpecificPart() != null) {
        		// The action is turned into ACTION_CALL whenever the URI has a part after the
        		// scheme, before the intent is handed to newOutgoingCall.
        		intent.setAction(Intent.ACTION_CALL);
            }
        	newOutgoingCall(intent);
        	intent.setData(null); // reset intent so not to redial on rotation
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putCharSequence(CURRENT_ADDRESS, mAddress.getText());
    	if (mAddress.getDisplayedName() != null) {
    		savedInstanceState.putString(CURRENT_DISPLAYNAME, mAddress.getDisplayedName());
    	}
    	savedInstanceState.putBoolean(PREVENT_DOUBLE_CALL, mPreventDoubleCallOnRotation);
    };
	
    @Override
	protected void onRestoreInstanceState(Bundle savedState) {
    	// Runs after onCreate, so a restored address replaces anything the intent check wrote; the
    	// display name is set even when none was saved.
    	super.onRestoreInstanceState(savedState);
    	CharSequence addr;
    	if ((addr = savedState.getCharSequence(CURRENT_ADDRESS)) != null && mAddress!=null) {
    		mAddress.setText(addr);
    	}
    	mAddress.setDisplayedName(savedState.getString(CURRENT_DISPLAYNAME));
	};
	
    /**
     * Caches the row's child views in the row's tag, so a reused row skips findViewById.
     */
    private static class CallLogViewHolder {
		ImageView ivCallLogType;
		TextView tvName;
		TextView tvNumber;
		TextView tvLocal;
		TextView tvDuration;
		TextView tvTime;
	}
    
	/**
	 * Backs the call-log list with the maps from CallLogManager.createListSort. Each position is
	 * also its id, and getItem returns the map that the swipe and context-menu handlers cast back.
	 */
	private class ListAdapter extends BaseAdapter {
		private ArrayList<Map<String, Object>> list;
		
		public ListAdapter(Context context, ArrayList<Map<String, Object>> list) {
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CallLogViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivityDialer.this).inflate(R.layout.call_log_entry2, null);
				holder = new CallLogViewHolder();
				holder.ivCallLogType = convertView.findViewById(R.id.call_log_type_icon);
				holder.tvName = convertView.findViewById(R.id.call_log_name);
				holder.tvNumber = convertView.findViewById(R.id.call_log_number);
				holder.tvLocal = convertView.findViewById(R.id.tv_local);
				holder.tvDuration = convertView.findViewById(R.id.call_log_duration);
				holder.tvTime = convertView.findViewById(R.id.call_log_date);
				convertView.setTag(holder);
			} else {
				holder = (CallLogViewHolder)convertView.getTag();
			}
			
			Map<String, Object> item = list.get(position);
			// item_type holds a drawable resource id that is set directly as the type icon.
			int type = (Integer)item.get("item_type");
			String name = (String)item.get("item_name");
			String number = (String)item.get("item_number");
			String duration = (String)item.get("item_duration");
			String time = (String)item.get("item_date");
			
			holder.ivCallLogType.setImageResource(type);
			holder.tvName.setText(name);
			holder.tvNumber.setText(number);
			holder.tvDuration.setText(duration);
			holder.tvTime.setText(time);
			
			// 查询本地数据库
        	String areacode = StringTools.convertToCallPhoneNumber(number);
			// Opens and closes the local database on each bind to look up the caller's location.
			DBAdapter db = new DBAdapter(ActivityDialer.this);
    		db.open();
    		String local = "";
			// A number that isChinaMobilePhoneNumber accepts is looked up by its first seven
			// characters. A number starting with 0 and longer than eight characters tries four
			// characters, then three: "01012345678" tries "0101" and, if that finds nothing,
			// "010".
			if (StringTools.isChinaMobilePhoneNumber(areacode)) {
				areacode = areacode.substring(0, 7);
				local = db.getLocal(areacode);
			} else if (areacode.startsWith("0") && areacode.length() > 8) {
        		areacode = areacode.substring(0, 4);
        		local = db.getLocal(areacode);
				if (StringTools.isNull(local)) {
					areacode = areacode.substring(0, 3);
	        		local = db.getLocal(areacode);
				}
			}
			db.close();
			// When the local lookup finds nothing, a LoadLocal task asks the server and writes the
			// answer into this row's location view.
			if (!StringTools.isNull(local)) {
				holder.tvLocal.setText(local);
			} else {
				// 本地数据库中没有查询到归属地信息,则进行网络查询
		        new LoadLocal(holder.tvLocal, number).execute();
			}
			return convertView;
		}
		
	}
	
	/**
	 * Queries the server only if the view is visible when the task runs; otherwise it returns an
	 * empty string, which onPostExecute still writes and so clears the label.
	 */
	private class LoadLocal extends AsyncTask<Void, Void, String> {
		
		private TextView tvLocal = null;
		private String number = null;
		
		public LoadLocal(TextView tvLocal, String number) {
			this.tvLocal = tvLocal;
			this.number = number;
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String local = "";
			if (tvLocal != null && tvLocal.getVisibility() == View.VISIBLE) {
				local = AbstractCallBack.getInstance().getLocal(StringTools.convertToCallPhoneNumber(number));
			}
			return local;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (tvLocal != null) {
				tvLocal.setText(result);
			}
		}
		
	}
    
	 /**
	  * Does the same work as getAllCallLog but builds the adapter on a worker thread, and it does
	  * not delete any rows first.
	  */
	 class AsyncGetCallLogs extends AsyncTask<String, String, BaseAdapter> {
	    	@Override
	    	protected BaseAdapter doInBackground(String... arg0) {
	    		final Cursor cursor = CallLogManager.getAllCallLog(ActivityDialer.this);
	    		final ListAdapter mAdapter = new ListAdapter(ActivityDialer.this, CallLogManager.createListSort(ActivityDialer.this, cursor, 100));
	    		if (cursor != null && !cursor.isClosed()) {
	    			cursor.close();
	    		}
	    		return mAdapter;
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(BaseAdapter result) {
	    		super.onPostExecute(result);
	    		callLogList.setAdapter(result);
	    	}
	    }
	    
	    /**
	     * Fetches contacts matching the typed text on a worker thread, then maps each name and
	     * number under the list keys and gives the list a new MySimpleAdapter.
	     */
	    class AsyncGetContacts extends AsyncTask<String, String, List<ContentValues>> {
	    	@Override
	    	protected List<ContentValues> doInBackground(String... arg0) {
	    		return ContactsWrapper.getInstance().getContactsList(ActivityDialer.this, arg0[0]);
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(List<ContentValues> result) {
	    		super.onPostExecute(result);
		        ArrayList<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		        for (ContentValues values : result) {
		        	HashMap<String, Object> map = new HashMap<String, Object>();
		        	String cache_name = values.getAsString("name");
		        	String number = values.getAsString("number");
		        	map.put(LIST_ITEM_NAME, cache_name);
		        	map.put(LIST_ITEM_NUMBER, number);
		        	listItem.add(map);
		        }
		        
		        SimpleAdapter mAdapter = new MySimpleAdapter(ActivityDialer.this,
		                listItem,
		                R.layout.contacts_list_item3,
		                new String[] {LIST_ITEM_NAME, LIST_ITEM_NUMBER},
		                new int[] {R.id.friend_name, R.id.friend_number});
		        contactList.setAdapter(mAdapter);
	    	}
	    }
	    
		/**
		 * Adds a click action to each contact row: the number shown in that row is copied into the
		 * dial field.
		 */
		class MySimpleAdapter extends SimpleAdapter {
			public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
        		super(context, data, resource, from, to);  
        	}
			
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View view = super.getView(position, convertView, parent);
        		// The listener is replaced on each bind, so a reused row always copies the number
        		// it currently shows.
        		view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String number = ((TextView)view.findViewById(R.id.friend_number)).getText().toString();
						mAddress.setText(number);
					}
				});
        		return view;
        	}  
		} 

        public void newOutgoingCall(Intent intent) {
            String scheme = intent.getData().getScheme();
            
            // Schemes starting with "call" or "sip" only fill the field. "tel" fills it and dials
            // at once through chooseSystemDialer, so "tel:12345" becomes "12345" and is dialed.
            // Any other scheme is logged and only fills the field.
            if (!scheme.startsWith("call") && !scheme.startsWith("sip")) {
	            if (scheme.startsWith("tel")) {
	            	String number = intent.getData().getSchemeSpecificPart();
	            	mAddress.setText(number);
	            	chooseSystemDialer();
	            	
	                mAddress.clearDisplayedName();
	                intent.setData(null);
	            	mPreventDoubleCallOnRotation = true;
	            	// setIntent stores the intent with its data removed, so later getIntent calls
	            	// see no number to dial.
	            	setIntent(intent);
					return;
	            } else {
	            	Log.e("Unknown scheme: ", scheme);
	            	mAddress.setText(intent.getData().getSchemeSpecificPart());
	            }
            } else {
            	mAddress.setText(intent.getData().getSchemeSpecificPart());
            }
            
            // Whichever branch ran, the field loses its display name, the intent data is removed
            // and the redial guard is set.
            mAddress.clearDisplayedName();
            intent.setData(null);
        	mPreventDoubleCallOnRotation = true;
        	setIntent(intent);
        }
        
		/**
		 * Selects the dialer tab first, then branches on pref_choose_dial_key. DIAL_FORWARD places
		 * a SIP call, DIAL_CALLBACK starts the callback screen, and DIAL_NETWORK decides by
		 * network type. DIAL_USER and any other value behave alike: with SIP enabled, the chooser
		 * dialog opens if a SIP connection is usable and the callback starts if not; with SIP
		 * disabled, the callback starts only when a connection for outgoing calls exists, and a
		 * toast is shown otherwise.
		 */
		public void chooseDialer() {
			TabHomeActivity.getInstance().selectDialerTab();
        	if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_key").equals(CallBackPreferencesWrapper.DIAL_FORWARD)) {
				sipCall();
			}else if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_key").equals(CallBackPreferencesWrapper.DIAL_CALLBACK)) {
				startWapWait();
			}else if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_key").equals(CallBackPreferencesWrapper.DIAL_USER)) {
				if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("PREF_USE_SIP_KEY")) {
					if(CallBackPreferencesWrapper.getInstance().isValidConnectionForSipOutgoing()) {
						new DialogCallChooser(this).show();
			        } else {
			        	startWapWait();
			        }
				} else {
	        		if (CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()) {
	        			startWapWait();
	        		} else {
	        			Toast.makeText(this, "无网络连接，请先连接网络！", Toast.LENGTH_LONG).show();
	        		}
				}
			}else if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_key").equals(CallBackPreferencesWrapper.DIAL_NETWORK)) {
				if (CallBackPreferencesWrapper.getInstance() != null) {
					// No network hands the typed number to the system dialer, mobile or other
					// networks use the callback, and Wi-Fi uses SIP; any other type does nothing.
					int netWorkType = CallBackPreferencesWrapper.getInstance().getNetWorkType();
					switch (netWorkType) {
					case CallBackPreferencesWrapper.NETWORK_NO:
						DialogCallChooser.SystemCall(this, mAddress.getText().toString());
						break;
					case CallBackPreferencesWrapper.NETWORK_MOBILE:
					case CallBackPreferencesWrapper.NETWORK_OTHER:
						startWapWait();
						break;
					case CallBackPreferencesWrapper.NETWORK_WIFI:
						sipCall();
						break;
					}
				}
			}else {
				if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("PREF_USE_SIP_KEY")) {
					if(CallBackPreferencesWrapper.getInstance().isValidConnectionForSipOutgoing()) {
						
						new DialogCallChooser(this).show();
					}
					else
					{
						startWapWait();	
					}
				}
				else {
	        		if (CallBackPreferencesWrapper.getInstance().isValidConnectionForOutgoing()) {
	        			startWapWait();
	        		} else {
	        			Toast.makeText(this, "无网络连接，请先连接网络！", Toast.LENGTH_LONG).show();
	        		}
				}
			}
		}
		
		/**
		 * Mirrors chooseDialer but reads pref_choose_dial_system_key. In the DIAL_USER and
		 * fallback cases it checks no connection: with SIP enabled the chooser dialog always
		 * opens, and otherwise the callback screen starts.
		 */
		public void chooseSystemDialer() {
			TabHomeActivity.getInstance().selectDialerTab();
        	if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_system_key").equals(CallBackPreferencesWrapper.DIAL_FORWARD)) {
				sipCall();
			}else if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_system_key").equals(CallBackPreferencesWrapper.DIAL_CALLBACK)) {
				startWapWait();
			}else if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_system_key").equals(CallBackPreferencesWrapper.DIAL_USER)) {
				if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("PREF_USE_SIP_KEY")) {
					new DialogCallChooser(this).show();
				} else {
					startWapWait();
				}
			}else if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_system_key").equals(CallBackPreferencesWrapper.DIAL_NETWORK)) {
				if (CallBackPreferencesWrapper.getInstance() != null) {
					int netWorkType = CallBackPreferencesWrapper.getInstance().getNetWorkType();
					switch (netWorkType) {
					case CallBackPreferencesWrapper.NETWORK_NO:
						DialogCallChooser.SystemCall(this, mAddress.getText().toString());
						break;
					case CallBackPreferencesWrapper.NETWORK_MOBILE:
					case CallBackPreferencesWrapper.NETWORK_OTHER:
						startWapWait();
						break;
					case CallBackPreferencesWrapper.NETWORK_WIFI:
						sipCall();
						break;
					}
				}
			}else {
				if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("PREF_USE_SIP_KEY")) {
					new DialogCallChooser(this).show();
				} else {
					startWapWait();
				}
			}
		}
		
        /**
         * Fills the field with a contact's number, name and photo, for example when another screen
         * picks a contact.
         */
        public void setContactAddress(String aContact, String aDisplayName, Uri photo) {
        	mAddress.setText(aContact);
        	mAddress.setDisplayedName(aDisplayName);
        	mAddress.setPictureUri(photo);
        }
        
        /**
         * Toggles the pad. Showing it over an empty field hides the call button and shows the main
         * bar; showing it over a typed number hides the main bar. Hiding the pad always brings the
         * main bar back. The visibility checks skip calls that would change nothing.
         */
        public void switchNumberpad() {
        	LinearLayout pad = findViewById(R.id.Dialer);
        	if (pad.getVisibility() == View.GONE) {
        		pad.setVisibility(View.VISIBLE);
        		if (StringTools.isNull(mAddress.getText().toString())) {	// 输入为空,隐藏呼叫按钮
        			setNumberpadCallVisibility(false);
        			if (TabHomeActivity.getInstance().getMainBarVisibility() != View.VISIBLE) {
            			TabHomeActivity.getInstance().setMainBarVisibility(true);
            		}
        		} else {
        			if (TabHomeActivity.getInstance().getMainBarVisibility() != View.GONE) {
            			TabHomeActivity.getInstance().setMainBarVisibility(false);
            		}
        		}
        	} else {
        		pad.setVisibility(View.GONE);
        		if (TabHomeActivity.getInstance().getMainBarVisibility() != View.VISIBLE) {
        			TabHomeActivity.getInstance().setMainBarVisibility(true);
        		}
        	}
        }
        
        public void setNumberpadVisibility(boolean visible) {
        	LinearLayout pad = findViewById(R.id.Dialer);
        	if (visible) {
        		pad.setVisibility(View.VISIBLE);
        	} else {
        		pad.setVisibility(View.GONE);
        	}
        }
        
        public void setNumberpadCallVisibility(boolean visible) {
        	if (visible) {
        		findViewById(R.id.layout_call).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.layout_call).setVisibility(View.GONE);
        	}
        }
        
        /**
         * Moves the caret after the last character; an empty field is left alone.
         */
        public void setAddressCursorIndex() {
        	String number = mAddress.getText().toString();
        	if (!StringTools.isNull(number)) {
        		mAddress.setSelection(number.length());
        	}
        }

		@Override
		public void onInputNumberChanged(String txt) {
			// Empty input brings back the call log at text size 22 and shows the main bar without
			// a call button. Any text switches to contact search at size 28, with pad and call
			// button shown and the main bar hidden. Each change starts a fresh contact search.
			if (StringTools.isNull(txt)) {	//输入为空
	        	getAllCallLog();
        		callLogList.setVisibility(View.VISIBLE);
        		contactList.setVisibility(View.GONE);
        		mAddress.setTextSize(22);
        		TabHomeActivity.getInstance().setMainBarVisibility(true);
        		setNumberpadCallVisibility(false);
        	} else {
        		mAddress.setTextSize(28);
        		searchContact(txt);
        		callLogList.setVisibility(View.GONE);
        		contactList.setVisibility(View.VISIBLE);
        		setNumberpadVisibility(true);
        		TabHomeActivity.getInstance().setMainBarVisibility(false);
        		setNumberpadCallVisibility(true);
        	}
		}
		
	    @Override
	    protected void onStart() {
	        super.onStart();
	    }
	    
		@Override
		protected void onResume() {
			// Refreshes the title number on every resume, so a login made on another screen shows
			// here.
			setTitleNumber();
			super.onResume();
		}
		
		@Override
		protected void onStop() {
			super.onStop();
		}
		
		@Override
        protected void onDestroy() {
            super.onDestroy();
            
            // Clearing the static reference here keeps other screens from reaching a destroyed
            // activity through getInstance.
            instance = null;
            
            if (receiver != null) {
    			unregisterReceiver(receiver);
    		}
            if (mMenuPopupWindow != null) {
            	mMenuPopupWindow.dismiss();
            	mMenuPopupWindow = null;
            }
        }
		
		 /**
	     * Place call with the current call option.
	     */
	    public void sipCall() {
	    	// Passing null places the call with the default options.
	    	placeCallWithOption(null);
	    }
	    
	    /**
	     * Place call with a specific call option.
	     * @param b call option to make the call with.
	     */
	    @SuppressWarnings("deprecation")
		private void placeCallWithOption(Bundle b) {
	    	// Requires the home tab's SIP service to be bound; otherwise only a toast is shown and
	    	// the field keeps its text.
	    	if(TabHomeActivity.getInstance().service == null) {
	            Toast.makeText(this, "sip服务未启动", Toast.LENGTH_LONG).show();
	    	}
	    	else {
		    	// -1 means no account. It remains -1 when the account query returns no rows or
		    	// fails, and only the first row's id is used.
		    	Long accountToUse = (long) -1;
		    	Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, 
		    			new String[] {
		    			"id"
		    			}, null, null, null);
		    	if ( c != null ) {
		    	    try {
		    	        if ( c.getCount() > 0 ) {
		    	        	c.moveToFirst();
		    	        	accountToUse = c.getLong( c.getColumnIndex( "id" ) );
		    	        }
		    	    } catch (Exception e) {
		    	    }
		    	    finally {
		    	    c.close();
		    	    }
		    	}
		    	
		        // stripSeparators drops separators, so "12-34 56" becomes "123456". The field is
		        // cleared before the empty check, so even an empty attempt leaves the field blank.
		        String toCall = PhoneNumberUtils.stripSeparators(mAddress.getText().toString());
		        mAddress.setText("");
		        if (TextUtils.isEmpty(toCall)) {
		            return ;
		        }
		        
		    	// pref_tc_key chooses which of two fixed prefixes goes in front of the number.
		    	if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("pref_tc_key")) {
		        	toCall = CallBackPreferencesWrapper.TC_PREFIX_SHOW + toCall;
		        } else {
		        	toCall = CallBackPreferencesWrapper.TC_PREFIX_HIDE + toCall;
		        }
		        
		        // A non-negative account id calls through the SIP service directly. Other negative
		        // ids go through CallHandlerPlugin, and -1 places no call. Remote errors are
		        // dropped.
		        if (accountToUse >= 0) {
		        	try {
			        	TabHomeActivity.getInstance().service.makeCall(toCall, accountToUse.intValue());
		        	}
					catch(RemoteException e) {
					}
		        } else if (accountToUse != -1){
		        	CallHandlerPlugin ch = new CallHandlerPlugin(this);
		        	ch.loadFrom(accountToUse, toCall, new CallHandlerPlugin.OnLoadListener() {
						
						@Override
						public void onLoad(CallHandlerPlugin ch) {
							placePluginCall(ch);
						}
					});
		        }
	    	}
	    }
	    
	    /**
	     * Gets the number the plugin wants excluded and registers it with the SIP service before
	     * firing the plugin's PendingIntent, so the exclusion is in place when the call starts. A
	     * cancelled intent is ignored.
	     */
	    private void placePluginCall(CallHandlerPlugin ch) {
	    	try {
				String nextExclude = ch.getNextExcludeTelNumber();
				if(TabHomeActivity.getInstance().service != null && nextExclude != null) {
					try {
						TabHomeActivity.getInstance().service.ignoreNextOutgoingCallFor(nextExclude);
					}
					catch(RemoteException e) {
					}
				}
				ch.getIntent().send();
			} catch (PendingIntent.CanceledException e) {
			}
	    }
	    
	    /**
	     * Dials through the system phone app with ACTION_CALL, putting a fixed prefix in front of
	     * the typed number; other own-number prefixes get an information dialog instead.
	     */
	    public void callWithoutNet() {
		    String calledNumber = mAddress.getText().toString();
		    String telphone = CallBackPreferencesWrapper.getInstance().getPhoneNumber();
	        Log.v("本机号码", telphone);
		    // Only the first three digits of the stored own phone number decide whether this path
		    // is available. A shorter or missing number matches no prefix.
		    String telnum = telphone.substring(0, Math.min(3, telphone.length()));
			if (telnum.equals("139") || telnum.equals("138") || telnum.equals("137") 
					|| telnum.equals("136") || telnum.equals("135") 
					|| telnum.equals("134") || telnum.equals("159") 
					|| telnum.equals("158") || telnum.equals("152") 
					|| telnum.equals("151") || telnum.equals("150") 
					|| telnum.equals("157") || telnum.equals("188") 
					|| telnum.equals("187") || telnum.equals("147") 
					|| telnum.equals("182") || telnum.equals("183") 
					|| telnum.equals("184")){	
				// 去掉号码中已有的接入号前缀
				if(calledNumber.contains("0205550100"))
				{
			    	// Removes every occurrence of the prefix, not only a leading one, so a number
			    	// typed with the prefix already in front does not get it twice.
			    	calledNumber = calledNumber.replace("0205550100", "");
				}
			    Uri uri = Uri.parse("tel:0205550100"+calledNumber);
			    Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_CALL);
			    intent.setData(uri);
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    // The first_intercept_key preference is cleared just before the call activity
			    // starts.
			    CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_intercept_key", false);
			    startActivity(intent);
			}
			else{
				onShowDialogClick("无网络拨号提示","联通电信暂未开放",this);
			}
		}
		
		/**
		 * Scales by the display density and truncates toward zero: at density 3.0, 90 dp gives 270
		 * px and 305 dp gives 915 px.
		 */
		private int dp2px(int dp) {
		    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		}
}
