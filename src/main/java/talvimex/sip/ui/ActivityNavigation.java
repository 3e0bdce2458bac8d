/*
 * Shows a map centred on a start point taken from the launching intent and, when the navigation
 * button is pressed, asks MKSearch for a walking route from that point to an end point, then draws
 * the returned route. onCreate sets things up in a fixed order. It initializes the BMapManager
 * engine before inflating the MapView and before passing the engine to MKSearch.init. Route
 * results arrive later in the search listener, which replaces every map overlay with a
 * RouteOverlay and animates to the route start. The start point arrives in degrees and is scaled
 * by 1E6, while the end point arrives as ints and is used unscaled. The lifecycle methods pause,
 * resume and destroy the map view and the engine together.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import talvimex.baidianlianmen.R;

/**
 * 地图导航Activity，包含地图和导航按钮
 * 
 */
public class ActivityNavigation extends Activity {

	/**
	 * Passed to BMapManager.init in onCreate; key check results come back through
	 * MyGeneralListener.onGetPermissionState.
	 */
	private String mMapKey = "YOUR_BAIDU_MAP_KEY";// 百度地图key
	private Button startNaviButton = null;// 导航按钮
	private MapView mapView = null;
	private BMapManager mMapManager = null;
	/**
	 * Static, so each onCreate overwrites them; read with getInt and handed to GeoPoint without
	 * scaling.
	 */
	public static int endLongitude, endLatitude;
	/**
	 * Degrees read with getDouble; onCreate multiplies them by 1E6 before building startPt.
	 */
	public static double startLatitude, startLongitude;

	private MyLocationOverlay myLocationOverlay = null;
	private MapController mapController;
	/**
	 * Built once in onCreate and reused by every click of the navigation button.
	 */
	GeoPoint startPt;// 起点
	GeoPoint endPt;// 终点
	private MKSearch searchModel;

	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */
	class MyGeneralListener implements MKGeneralListener {

		/**
		 * The same toast is shown whatever iError holds.
		 */
		@Override
		public void onGetNetworkState(int iError) {
			Toast.makeText(ActivityNavigation.this, "您的网络出错啦！", Toast.LENGTH_LONG)
					.show();

		}

		@Override
		public void onGetPermissionState(int iError) {
			// Only code 300 shows a message; any other permission code is silently ignored.
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(ActivityNavigation.this,
						"不好意思出错了，请再来一次", Toast.LENGTH_LONG).show();

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化引擎
		mMapManager = new BMapManager(getBaseContext());
		// Runs before setContentView and before MKSearch.init, so the engine exists before the
		// layout's MapView and the search use it.
		mMapManager.init(mMapKey, new MyGeneralListener());
		// 设置界面layout
		setContentView(R.layout.activity_navi_main);
		startNaviButton = findViewById(R.id.btn_navi);
		// The intent must carry extras, or b is null and the next line throws; a missing key reads
		// as 0.
		Bundle b = getIntent().getExtras();
		startLatitude = b.getDouble("startLatitude");
		startLongitude = b.getDouble("startLongitude");

		endLatitude = b.getInt("endLatitude");
		endLongitude = b.getInt("endLongitude");

		// 初始化地图
		mapView = findViewById(R.id.bmapsView);
		mapController = mapView.getController();
		// 设置地图是否响应点击事件
		mapController.enableClick(true);
		// 设置地图缩放级别
		mapController.setZoom(17);
		// 设置放大缩小按钮
		mapView.setBuiltInZoomControls(true);
		// 初始化定位图层
		myLocationOverlay = new MyLocationOverlay(mapView);
		mapView.getOverlays().add(myLocationOverlay);

		// 设置开始结束点的经纬度
		startPt = new GeoPoint((int) (startLatitude * 1E6),
				(int) (startLongitude * 1E6));
		// The start point is converted, e.g. 39.915 degrees becomes 39915000, while the end values
		// must already be in that scaled form.
		endPt = new GeoPoint(endLatitude,
				endLongitude);
		mapController.setCenter(startPt);// 设置地图中心点
		mapController.animateTo(startPt);
		// The driving policy below affects only driving searches; the button issues walkingSearch.
		searchModel = new MKSearch();
		// 设置驾车策略
		searchModel.setDrivingPolicy(1);
		// 初始化 MKSearch
		searchModel.init(mMapManager, new MKSearchListener() {
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				// 错误号可参考MKEvent中的定义
				if (error != 0 || res == null) {
					Toast.makeText(ActivityNavigation.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 添加路线
				RouteOverlay routeOverlay = new RouteOverlay(
						ActivityNavigation.this, mapView);
				// Only the first route of the first plan is read and drawn, so the result must
				// hold at least one plan.
				int nSize = res.getPlan(0).getRoute(0).getNumSteps();
				int dis = res.getPlan(0).getRoute(0).getDistance();
				// dis is split into kilometres and zero-padded metres, e.g. 12345 gives "12.345"
				// and 50 gives "0.050".
				String distance = String.valueOf(dis / 1000) + "." + String.format("%03d", dis % 1000);
				System.out.println("---->距离:" + distance + "公里" + "---节点数量:"
						+ nSize);
				MKRoute route = res.getPlan(0).getRoute(0);
				for (int i = 0; i < route.getNumSteps(); i++) {
					System.out.println("节点信息：" + route.getStep(i).getContent());
				}

				// 设置地图数据
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				// 添加到地图上
				mapView.getOverlays().clear();
				mapView.getOverlays().add(routeOverlay);
				mapView.invalidate();

				mapView.getController().animateTo(res.getStart().pt);

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
				// Same checks and drawing as the driving handler, plus an explicit refresh.
				if (error != 0 || res == null) {
					Toast.makeText(ActivityNavigation.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 添加路线
				RouteOverlay routeOverlay = new RouteOverlay(
						ActivityNavigation.this, mapView);
				int nSize = res.getPlan(0).getRoute(0).getNumSteps();
				int dis = res.getPlan(0).getRoute(0).getDistance();
				String distance = String.valueOf(dis / 1000) + "." + String.format("%03d", dis % 1000);
				System.out.println("---->距离:" + distance + "公里" + "---节点数量:"
						+ nSize);
				MKRoute route = res.getPlan(0).getRoute(0);
				for (int i = 0; i < route.getNumSteps(); i++) {
					System.out.println("节点信息：" + route.getStep(i).getContent());
				}
				// 设置地图数据
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				// 添加到地图上
				mapView.getOverlays().clear();
				mapView.getOverlays().add(routeOverlay);
				mapView.invalidate();
				mapView.refresh();
				// 移动到起点
				mapView.getController().animateTo(res.getStart().pt);

			}

			// The remaining search callbacks are left empty; only route results are handled.
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
			}

			/**
			 * 建议检索结果回调
			 */
			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {

			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,
					int error) {

			}
		});

		// 设置导航按钮的监听事件
		startNaviButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 设置开始点和结束点
				MKPlanNode mPlanNodeStart = new MKPlanNode();
				mPlanNodeStart.pt = startPt;
				MKPlanNode mPlanNodeEnd = new MKPlanNode();
				mPlanNodeEnd.pt = endPt;
				// City is read from ActivityJoinWeb's static field at click time and used as both
				// start and end city.
				String city = ActivityJoinWeb.city;
				System.out.println("----" + city + "------" + endPt);
				// 步行线路
				searchModel.walkingSearch(city, mPlanNodeStart, city,
						mPlanNodeEnd);
			}
		});// 导航
		findViewById(R.id.navi_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// Map view resumes before the engine starts; onPause stops them in the same order.
		mapView.onResume();
		myLocationOverlay.getMyLocation();
		myLocationOverlay.enableCompass();
		mMapManager.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		myLocationOverlay.getMyLocation();
		myLocationOverlay.disableCompass();
		mMapManager.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The map and its engine are released with the screen.
		mapView.destroy();
		// The map view is destroyed before the engine it depends on.
		mMapManager.destroy();
		super.onDestroy();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
}
