package com.google.android.maps;

/**
 * Stand-in for the maps add-on library's MapController: moves its MapView's centre and changes its
 * zoom level between 1 and 21.
 */
public class MapController {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	/**
	 * The cap here is a fixed 21, while the library's limit is the MapView's maximum zoom level
	 * for the current map.
	 */
	public boolean zoomIn() {
		if (mapView.zoomLevel >= MAX_ZOOM) {
			return false;
		}
		mapView.zoomLevel++;
		return true;
	}

	public boolean zoomOut() {
		if (mapView.zoomLevel <= MIN_ZOOM) {
			return false;
		}
		mapView.zoomLevel--;
		return true;
	}
}
