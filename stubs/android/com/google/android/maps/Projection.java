// Stand-in for the Google Maps add-on library that the phone provides: a simple Mercator projection
// around the MapView's centre at its zoom level (256 << zoom pixels round the world).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double world() {
		return 256.0 * (1 << mapView.zoom);
	}

	private double x(double lng) {
		return (lng + 180) / 360 * world();
	}

	private double y(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.center;
		out.x = (int) Math.round(x(in.getLongitudeE6() / 1E6) - x(c.getLongitudeE6() / 1E6) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(y(in.getLatitudeE6() / 1E6) - y(c.getLatitudeE6() / 1E6) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.center;
		double px = x(c.getLongitudeE6() / 1E6) + x - mapView.getWidth() / 2.0;
		double py = y(c.getLatitudeE6() / 1E6) + y - mapView.getHeight() / 2.0;
		double lng = px / world() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world()))));
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / 40075016.686 * world());
	}
}
