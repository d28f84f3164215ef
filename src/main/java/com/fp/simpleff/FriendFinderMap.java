/*
 * Builds a map screen in code and fills it with two marker overlays. The first holds every friend
 * that AllowedFriends.refreshFriendsList puts into allFriends. The second holds the user, added
 * only when a last known position exists, and the map is centred on it. toGeoPoint turns each
 * Location into the integer microdegrees a GeoPoint takes. The options menu zooms through the
 * map's controller or replaces this screen with the friends list or StartPage, and Back does the
 * latter too.
 */
package com.fp.simpleff;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Shows the friends whose contact note holds a "geo:lat,lon#" tag and the user on a map, satellite
 * while the textured map toggle of SettingsPage is on.
 */
public class FriendFinderMap extends MapActivity {

	/**
	 * Menu item ids matched in onOptionsItemSelected().
	 */
	final byte ZOOM_IN = 0;
	final byte ZOOM_OUT = 1;
	final byte BACK_TO_LIST = 2;
	final byte BACK = 3;

	protected MapView myMapView = null;
	protected LocationManager myLocationManager = null;
	protected Location myLocation = null;
	protected ArrayList<Friend> allFriends = new ArrayList<Friend>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.map_title);
		// R holds no map layout, so the view is built here; no maps key is held
		myMapView = new MapView(this, "");
		// The static flag is read only here, so changing it later has no effect until the screen
		// is built again.
		myMapView.setSatellite(SettingsPage.texturedModeEnabled);
		setContentView(myMapView);

		AllowedFriends.refreshFriendsList(this, allFriends);
		MarkerOverlay friendsOverlay = new MarkerOverlay(getResources().getDrawable(R.drawable.them));
		for (Friend aFriend : allFriends) {
			friendsOverlay.addItem(new OverlayItem(toGeoPoint(aFriend.itsLocation), aFriend.itsName, ""));
		}
		// Added first, the friends are overlay 0, and the user's marker, when there is one, is
		// overlay 1.
		myMapView.getOverlays().add(friendsOverlay);

		// the user's position as AllowedFriends takes it: GPS, else the last network location
		myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is asked only when enabled. A disabled GPS or a null from it falls through to the
		// network provider, and if that is null too, no own marker is added and the map keeps its
		// default centre.
		if (myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			myLocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (myLocation == null) {
			myLocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (myLocation != null) {
			GeoPoint myPoint = toGeoPoint(myLocation);
			MarkerOverlay ownOverlay = new MarkerOverlay(getResources().getDrawable(R.drawable.me));
			ownOverlay.addItem(new OverlayItem(myPoint, getString(R.string.map_overlay_own_name), ""));
			myMapView.getOverlays().add(ownOverlay);
			myMapView.getController().setCenter(myPoint);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = super.onCreateOptionsMenu(menu);
		// Each id is one of the byte constants widened to int, which is the value
		// onOptionsItemSelected switches on.
		menu.add(0, ZOOM_IN, 0, getString(R.string.map_menu_zoom_in));
		menu.add(0, ZOOM_OUT, 0, getString(R.string.map_menu_zoom_out));
		menu.add(0, BACK_TO_LIST, 0, getString(R.string.map_menu_back_to_list));
		menu.add(0, BACK, 0, getString(R.string.map_menu_back));
		return supRetVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ZOOM_IN:
			myMapView.getController().zoomIn();
			return true;
		case ZOOM_OUT:
			myMapView.getController().zoomOut();
			return true;
		case BACK_TO_LIST:
			// finish() runs before startActivity, so this screen leaves the back stack and Back
			// from the new screen does not return here.
			this.finish();
			startActivity(new Intent(this, AllowedFriends.class));
			return true;
		case BACK:
			this.finish();
			startActivity(new Intent(this, StartPage.class));
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the map and opens StartPage instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.gc();
			startActivity(new Intent(this, StartPage.class));
		}
		return false;
	}

	private static GeoPoint toGeoPoint(Location location) {
		// Degrees times one million, truncated toward zero by the cast: 51.5007292 becomes
		// 51500729 and -0.1246254 becomes -124625.
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	/**
	 * Markers of one drawable, each at its point with a name.
	 */
	class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		MarkerOverlay(Drawable marker) {
			// boundCenterBottom sets the drawable's bounds so that the middle of its bottom edge
			// sits on each item's point.
			super(boundCenterBottom(marker));
		}

		void addItem(OverlayItem item) {
			items.add(item);
			// ItemizedOverlay reads size() and createItem() only when populate() runs, so each add
			// calls it; without this the new marker would not be drawn.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}
}
