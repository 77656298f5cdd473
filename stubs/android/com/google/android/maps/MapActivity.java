// Stand-in for the Google Maps add-on library that the phone provides: the base of a screen that holds a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
