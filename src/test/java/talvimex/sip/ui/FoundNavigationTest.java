/*
 * Robolectric tests of the found page (ActivityJoinWeb) and the navigation screen
 * (ActivityNavigation). openFoundPage stores a phone number, marks the first launch as done and
 * sets a last-known GPS fix. It then builds TabHomeActivity and waits until the found tab's intent
 * carries DATA_WEB_URL before building the page from that intent. The page tests check loaded
 * URLs, tab backgrounds, label colours and how a map link reaches navigation. The navigation test
 * builds ActivityNavigation directly from extras. The static found fields a test sets are reset
 * after each test.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.AppTestBase;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;

/** The found page and navigation. */
public class FoundNavigationTest extends AppTestBase {

	/**
	 * The latitude and longitude are path segments. The page hands them to navigation in
	 * microdegrees: 39.915 becomes 39915000 and 116.404 becomes 116404000.
	 */
	private static final String MAP_LINK = "http://portal.example/Index/maps/latitude/39.915/longitude/116.404";

	@After
	public void clearFoundStatics() {
		// These are statics, so without this reset the next test would start with the values set
		// here.
		ActivityLauncher.foundtxt1 = ActivityLauncher.foundurl1 = ActivityLauncher.foundurl2 = "";
	}

	private ActivityJoinWeb openFoundPage() {
		prefs().setPhoneNumber("13903000012");
		// With this flag true, the main window starts no login screen.
		prefs().setPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_FIRST_LAUNCH_SUCCEEDED_ONCE_KEY, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		// This fix supplies the lat=39.9 and lng=116.4 values added to every page address.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The found tab's intent, which the main window fills in with the server's found address.
		TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
		Intent found = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("found")).getContentAsIntent();
		// The server fills this URL in asynchronously, so the page is built only after it has
		// arrived.
		waitFor(() -> found.hasExtra(ConstValues.DATA_WEB_URL));
		return Robolectric.buildActivity(ActivityJoinWeb.class, found).setup().get();
	}

	private static int backgroundRes(View v) {
		// The drawable resource id the view's background was created from, which tells selected
		// tabs from unselected ones.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void foundPageLoadsTabsWithLocationAndHandsMapLinksToNavigation() {
		ActivityLauncher.foundtxt1 = "附近";
		ActivityLauncher.foundurl1 = "http://found.example/f1";
		ActivityLauncher.foundurl2 = "http://found.example/f2";
		ActivityLauncher.foundurl3 = "";
		ActivityJoinWeb page = openFoundPage();
		WebView web = page.findViewById(R.id.webview);
		TextView tab1 = page.findViewById(R.id.found_text1);
		TextView tab2 = page.findViewById(R.id.found_text2);
		TextView tab3 = page.findViewById(R.id.found_text3);
		// Added to every page address: the GPS fix from openFoundPage and the stored phone number.
		String where = "?lat=39.9&lng=116.4&phone=13903000012";
		String found = "http://127.0.0.1:" + server.port() + "/web/found";
		// The first load is the server's found address, not foundurl1, even though tab 1 shows
		// foundtxt1.
		assertEquals(found + where, shadowOf(web).getLastLoadedUrl());
		assertEquals("附近", tab1.getText().toString());

		tab2.performClick();
		assertEquals("http://found.example/f2" + where, shadowOf(web).getLastLoadedUrl());
		// The chosen tab gets a white label and its own selected background. The others get a blue
		// label and an unselected background, as tab 1 shows here.
		assertEquals(R.drawable.nsdk_drawable_rg_hud_turn_dest, backgroundRes(tab2));
		assertEquals(R.drawable.nsdk_drawable_rg_hud_turn_branch_left_straight, backgroundRes(tab1));
		assertEquals(Color.WHITE, tab2.getCurrentTextColor());
		assertEquals(Color.BLUE, tab1.getCurrentTextColor());
		// The third tab has no address of its own: the page with the location is loaded again.
		tab3.performClick();
		assertEquals(found + where, shadowOf(web).getLastLoadedUrl());
		assertEquals(R.drawable.nsdk_drawable_rg_hud_turn_left_side, backgroundRes(tab3));
		assertEquals(Color.BLUE, tab2.getCurrentTextColor());
		tab1.performClick();
		assertEquals("http://found.example/f1" + where, shadowOf(web).getLastLoadedUrl());
		// Tab 1's selected drawable differs from the unselected one checked above.
		assertEquals(R.drawable.nsdk_drawable_rg_hud_turn_branch_left, backgroundRes(tab1));
		assertEquals(Color.WHITE, tab1.getCurrentTextColor());

		// The page follows a map link: the navigation screen opens from here to there.
		shadowOf(web).getWebViewClient().onPageStarted(web, MAP_LINK, null);
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_web_waiting).getVisibility());
		Intent nav = shadowOf(page).getNextStartedActivity();
		assertEquals(ActivityNavigation.class.getName(), nav.getComponent().getClassName());
		// The start comes from the GPS fix as doubles in degrees. The end comes from the link
		// scaled by 1,000,000 to ints.
		assertEquals(39.9, nav.getDoubleExtra("startLatitude", 0), 1e-9);
		assertEquals(116.4, nav.getDoubleExtra("startLongitude", 0), 1e-9);
		assertEquals(39915000, nav.getIntExtra("endLatitude", 0));
		assertEquals(116404000, nav.getIntExtra("endLongitude", 0));
		shadowOf(web).getWebViewClient().onPageFinished(web, MAP_LINK);
		// The waiting layout is hidden again once the page finishes.
		assertEquals(View.GONE, page.findViewById(R.id.layout_web_waiting).getVisibility());
	}

	@Test
	public void withoutNetworkThePageShowsNoNetworkAndMapLinksOpenNothing() {
		ActivityJoinWeb page = openFoundPage();
		// The network goes away only after the page is open, so only the map link's handling runs
		// offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WebView web = page.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onPageStarted(web, MAP_LINK, null);
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_no_web).getVisibility());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void navigationShowsTheWalkingRouteAndItsDistance() {
		// The extras as the found page hands them over: start in degrees, end in microdegrees.
		Intent intent = new Intent(app, ActivityNavigation.class).putExtra("startLatitude", 39.9)
				.putExtra("startLongitude", 116.4).putExtra("endLatitude", 39909400).putExtra("endLongitude", 116400000);
		// The map opens at zoom 17, centred on the start: 39.9 degrees is 39900000 microdegrees.
		ActivityNavigation nav = Robolectric.buildActivity(ActivityNavigation.class, intent).setup().get();
		MapView map = nav.findViewById(R.id.bmapsView);
		assertEquals(17f, map.getController().getZoom(), 0);
		assertEquals(39900000, map.getController().getCenter().getLatitudeE6());

		// The distance only appears on System.out, so output is captured for the button press and
		// the looper run. The finally block restores it even if either of them throws.
		PrintStream console = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown, true));
		try {
			nav.findViewById(R.id.btn_navi).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setOut(console);
		}
		// A single overlay holds the walking route. The 1045 metres in its step are printed as
		// 1.045 km, and the map stays centred on the start.
		assertEquals(1, map.getOverlays().size());
		RouteOverlay route = (RouteOverlay) map.getOverlays().get(0);
		assertEquals("从起点步行1045米到达终点", route.getRoute().getStep(0).getContent());
		assertTrue(shown.toString(), shown.toString().contains("距离:1.045公里"));
		assertEquals(39900000, map.getController().getCenter().getLatitudeE6());

		// The back button finishes the screen.
		nav.findViewById(R.id.navi_back).performClick();
		assertTrue(nav.isFinishing());
	}
}
