/*
 * Shows the "more" settings screen. It has fixed buttons for dial settings, area code, sharing by
 * SMS, the update check, logout and exit, plus a list of extra functions. init fills that list
 * from the JSON stored in the "morefunc" preference, and each entry holds an icon bitmap loaded
 * from "bd<i>.jpg", a label and a URL. Tapping an entry opens a web page with the phone number and
 * a daily password hash appended. The static instance, set in onCreate and cleared in onDestroy,
 * is exposed through getInstance.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chatuidemo.activity.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talvimex.baidianlianmen.R;
import talvimex.sip.contacts.ContactsWrapper;
import talvimex.sip.services.UpdateService;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.MD5;
import talvimex.sip.utils.MyCallBack;
import talvimex.sip.utils.StringTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMoreSettings1 extends Activity implements View.OnClickListener {

	private MoreFuncAdapter moreAdapter;

	/**
	 * Holds the waiting dialog shown after the update check starts.
	 */
	public TalvimexDialog dialog;

	private static ActivityMoreSettings1 instance;

	private ListView moreFuncList;

	private List<Map<String, Object>> moreList;

	/**
	 * annexphoto, annextxt and annexurl are static arrays of 1024 slots, indexed by entry position
	 * and written by init.
	 */
	public static String annexphoto[] = new String[1024];

	public static String annextxt[] = new String[1024];

	public static String annexurl[] = new String[1024];

	public static ActivityMoreSettings1 getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_settings1);
		moreList = new ArrayList<Map<String, Object>>();
		// init must run before initView, because the adapter and the height calculation read
		// moreList.
		init();
		initView();
		instance = this;
	}

	private void initView() {
		findViewById(R.id.v_dial_settings).setOnClickListener(this);
		findViewById(R.id.v_area_code).setOnClickListener(this);
		findViewById(R.id.v_share).setOnClickListener(this);
		findViewById(R.id.v_update).setOnClickListener(this);
		findViewById(R.id.v_logout).setOnClickListener(this);
		findViewById(R.id.v_exit).setOnClickListener(this);
		findViewById(R.id.v_chatting).setOnClickListener(this);

		moreFuncList = findViewById(R.id.morefunc_list);
		moreAdapter = new MoreFuncAdapter(moreList, getBaseContext());
		moreFuncList.setAdapter(moreAdapter);
		// Sizes the list to the full height of its rows once the adapter is set.
		setListViewHeightBasedOnChildren(moreFuncList);
		moreFuncList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// The hash is the MD5 of cryptDataByPwd(stored password) followed by the day of
				// the month. substring(8) of "yyyy-MM-dd" is the two-digit day, such as "07", so
				// the value changes each day.
				Date date = new Date();
				SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd");
				String time = formate.format(date);
				String pwd = MD5.getMD5Str(MyCallBack.cryptDataByPwd(CallBackPreferencesWrapper.getInstance().getPassword()) + time.substring(8));
				String res = moreList.get(position).get("annexurl").toString();
				// The URL is the entry's annexurl followed by "?phone=<saved
				// number>&passwd=<hash>".
				String url = res + "?phone=" + CallBackPreferencesWrapper.getInstance().getPhoneNumber() + "&passwd=" + pwd;
				ActivityWebView.startWebActivity(getBaseContext(),
						moreList.get(position).get("annextxt").toString(),
						url);
			}
		});

	}

	/**
	 * "extrafunc" holds the array as a string, so it is parsed a second time. A JSONException
	 * stops the loop, but entries already added stay in moreList. An empty or missing preference
	 * leaves the list empty.
	 */
	public void init() {
		String moreFuncResult = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("morefunc");
		if (!StringTools.isNull(moreFuncResult)) {
			try {
				JSONObject jsonObject = new JSONObject(moreFuncResult);
				String extrafunc = jsonObject.getString("extrafunc");
				JSONArray jsonArray = new JSONArray(extrafunc);
				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObj = jsonArray.getJSONObject(i);
					annexphoto[i] = jsonObj.getString("annexphoto");
					annextxt[i] = jsonObj.getString("annextxt");
					annexurl[i] = jsonObj.getString("annexurl");

					Map<String, Object> map = new HashMap<String, Object>(); // 定义map
					// 向Map里加入图片icon的Bitmap
					map.put("annexphoto", DownLoadManager.getBmpFile("bd" + i + ".jpg"));
					// 加入功能项名称文字
					map.put("annextxt", annextxt[i]);
					map.put("annexurl", annexurl[i]);

					// 增加map
					moreList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		// For example, three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184 px.
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0, so each row reports its
			// natural height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_chatting:// 聊天
			startActivity(new Intent(this, LoginActivity.class));
			break;

		case R.id.v_dial_settings:// 拨号设置
			startActivity(new Intent(this, ActivitySettings.class));
			break;

		case R.id.v_area_code:// 区号设置
			startActivity(new Intent(this, ActivitySetCode.class));
			break;

		case R.id.v_share:// 分享至好友
			// Opens the SMS screen with no recipient and a body taken from the PREF_SMSCONTENT_KEY
			// preference.
			ContactsWrapper.getInstance().startSmsActivity(
					this,
					"",
					CallBackPreferencesWrapper.getInstance()
							.getPreferenceStringValue("PREF_SMSCONTENT_KEY"));
			break;

		case R.id.v_update:// 版本升级
			// The update check runs in UpdateService while the dialog is shown.
			Intent intent = new Intent(this, UpdateService.class);
			startService(intent);
			dialog = new TalvimexDialog(this, null,
					getString(com.baidu.navisdk.R.id.bnav_rg_assistguide_layout),
					getString(R.string.text_checking_update), false, true);
			dialog.show();
			break;
		case R.id.v_logout:
			// 当用户手动注销登录之后，重置登录状态
			CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_launch_suceeded_once_key", false);
			// 重新启动登录界面
			TabHomeActivity.getInstance().startActivityForResult(new Intent(TabHomeActivity.getInstance(),
					ActivityLogin.class), TabHomeActivity.REQUEST_LOGIN);
			// The login screen is started for a result before the connection is dropped and the
			// chat session is logged out. The logout callbacks do nothing.
			TabHomeActivity.getInstance().disconnect(false);
			MyApplication.getInstance().logout(new EMCallBack() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, String message) {
				}
			});
			break;

		case R.id.v_exit:
			// Exits through TabHomeActivity and then logs out of the chat session with empty
			// callbacks.
			TabHomeActivity.exit();
			MyApplication.getInstance().logout(new EMCallBack() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, String message) {
				}
			});
			break;

		default:
			break;
		}

	}

	/**
	 * Shares the moreList reference given to it, so its rows come from that list. Each row's view
	 * holder is stored as the view tag so recycled rows skip findViewById.
	 */
	private class MoreFuncAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater; // 视图容器
		private List<Map<String, Object>> list;

		public MoreFuncAdapter(List<Map<String, Object>> list, Context context) {
			this.list = list;
			this.layoutInflater = LayoutInflater.from(context);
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

			MoreFuncViewHolder moreFuncViewHolder = null;
			// 判断convertView是否为null
			if (convertView == null) {
				moreFuncViewHolder = new MoreFuncViewHolder();
				// 初始化convertView
				convertView = layoutInflater.inflate(
						R.layout.morefunc_list_item, null);
				// 组件的赋值
				moreFuncViewHolder.icon = convertView
						.findViewById(R.id.more_icon);
				moreFuncViewHolder.func = convertView
						.findViewById(R.id.more_text);
				// 设置tag
				convertView.setTag(moreFuncViewHolder);
			} else {
				// 复用已有的ViewHolder
				moreFuncViewHolder = (MoreFuncViewHolder) convertView.getTag();
			}

			// 设置对应数据
			moreFuncViewHolder.icon
					.setImageBitmap((Bitmap) list.get(position).get(
							"annexphoto"));
			moreFuncViewHolder.func.setText((String) list.get(position).get(
					"annextxt"));

			return convertView;
		}

	}

	/**
	 * Caches a row's icon and label views.
	 */
	private static class MoreFuncViewHolder {
		ImageView icon;
		TextView func;
	}

	@Override
	protected void onDestroy() {
		// Clearing instance makes getInstance return null after the screen is destroyed.
		instance = null;
		super.onDestroy();
	}
}
