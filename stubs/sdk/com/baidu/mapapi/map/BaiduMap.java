/*
 * Stand-in for the Baidu map SDK's BaiduMap: the state of one MapView. It keeps, for inspection,
 * the overlays added (each MarkerOptions becomes a Marker), the info window shown (its view is
 * put on the MapView), the current map status and the map click listener the app sets. Nothing is
 * drawn beyond the info window's view.
 */
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapDoubleClickListener {
		void onMapDoubleClick(LatLng point);
	}

	/**
	 * Empty here, unlike the SDK's interface, which declares onMarkerClick(Marker).
	 */
	public interface OnMarkerClickListener {
	}

	private final MapView mapView;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final UiSettings uiSettings = new UiSettings();
	private InfoWindow infoWindow;
	private MapStatus mapStatus;
	OnMapClickListener onMapClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create();
		overlays.add(overlay);
		return overlay;
	}

	/**
	 * Removes every overlay and the info window.
	 */
	public void clear() {
		overlays.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		window.view.setTranslationY(window.yOffset);
		mapView.addView(window.view, params);
	}

	private void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.status;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/**
	 * The listener is dropped, so no double tap ever reaches it, unlike the SDK.
	 */
	public void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
	}

	/**
	 * Dropped too: no marker click is ever reported here.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}
}
