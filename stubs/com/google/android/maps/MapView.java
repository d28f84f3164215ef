package com.google.android.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps add-on library's MapView: a plain View that keeps its centre, zoom level,
 * satellite flag and overlays. It loads and draws no tiles.
 */
public class MapView extends View {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean satellite = false;
	GeoPoint center = new GeoPoint(0, 0);
	int zoomLevel = 1;

	/**
	 * The apiKey is ignored here, while the library's MapView needs a valid key to fetch tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}
}
