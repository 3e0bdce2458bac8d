// Stands in for the Baidu map SDK's "my location" layer; there is no location data or compass here.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(MapView mapView) {
	}

	public void getMyLocation() {
	}

	public void enableCompass() {
	}

	public void disableCompass() {
	}
}
