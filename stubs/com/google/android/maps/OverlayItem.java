package com.google.android.maps;

/**
 * Stand-in for the maps add-on library's OverlayItem: a marked position with a title.
 */
public class OverlayItem {

	private final GeoPoint point;
	private final String title;

	/**
	 * The snippet is dropped here, while the library's OverlayItem keeps it and returns it from
	 * getSnippet.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
