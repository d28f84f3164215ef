package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the maps add-on library of the phone (com.google.android.maps), which no registry
 * serves: an Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
