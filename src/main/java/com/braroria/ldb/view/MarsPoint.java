/*
 * A map point whose GeoPoint coordinates are the corrected position, while unfixedLat and
 * unfixedLng keep the raw degrees, along with timing, accuracy and provider metadata. The two
 * factories read a JSON object through JsonUtils. createByAct takes the corrected and raw
 * coordinates from separate keys. create applies offsetLat and offsetLng to the raw values through
 * MapUtils.fixlat and fixlng. unfixedGeoPoint and equals(Location) both work on the raw pair.
 */
package com.braroria.ldb.view;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.braroria.utils.android.JsonUtils;
import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.Utils;

import org.json.JSONObject;

public class MarsPoint extends GeoPoint {
	private double unfixedLat;

	private double unfixedLng;

	private long lastTime;

	/** 上次位置更新时间毫秒表示*/
	private long locationTime;

	/** 位置精度*/
	private int accuracy;

	/**
	 * Default kept whenever setProvider receives an empty value, so the setter never clears it.
	 */
	private String provider = LocationManager.GPS_PROVIDER;

	public MarsPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}

	/**
	 * Only coordinates are read; lastTime, locationTime and accuracy stay 0, and provider stays
	 * GPS_PROVIDER.
	 */
	public static MarsPoint createByAct(JSONObject o) {
		MarsPoint mars = new MarsPoint(MapUtils.toGeoPoint(JsonUtils.getd(o, "latitude")),
				                           MapUtils.toGeoPoint(JsonUtils.getd(o, "longitude")));

		mars.setUnfixedLat(JsonUtils.getd(o, "unfixLatitude"));
		mars.setUnfixedLng(JsonUtils.getd(o, "unfixLongitude"));
		return mars;
	}

	public static MarsPoint create(JSONObject o) {
		// Here "latitude" and "longitude" are the raw values: they are stored as unfixed, and the
		// point itself gets the offset-corrected result.
		double fixedLat = JsonUtils.getd(o, "latitude");
		double fixedLng = JsonUtils.getd(o, "longitude");
		int fixlat = JsonUtils.geti(o, "offsetLat");
		int fixlng = JsonUtils.geti(o, "offsetLng");
		final double lat = MapUtils.fixlat(fixedLat, fixlat);
		final double lng = MapUtils.fixlng(fixedLng, fixlng);

		MarsPoint mars = new MarsPoint(MapUtils.toGeoPoint(lat), MapUtils.toGeoPoint(lng));
		mars.setUnfixedLat(fixedLat);
		mars.setUnfixedLng(fixedLng);

		mars.setLastTime(JsonUtils.getl(o, "lastTime"));
		mars.setLocationTime(JsonUtils.getl(o, "locationTime"));
		mars.setAccuracy(JsonUtils.geti(o, "accuracy"));
		mars.setProvider(JsonUtils.gets(o, "provider"));
		return mars;
	}

	public boolean islast(long time) {
		// True only when this point's location time is strictly later than time; equal times give
		// false.
		return this.locationTime > time;
	}

	/** 未纠偏经纬度对应的位置*/
	public GeoPoint unfixedGeoPoint() {
		return new GeoPoint(
			MapUtils.toGeoPoint(unfixedLat),
			MapUtils.toGeoPoint(unfixedLng));
	}

	/**
	 * Takes a Location, so this overload is chosen only where the argument's static type is
	 * Location. It uses exact double equality on the raw coordinates, so any rounding difference
	 * gives false.
	 */
	public boolean equals(Location l) {
		return this.unfixedLat == l.getLatitude() && this.unfixedLng == l.getLongitude();
	}

	public double getUnfixedLat() {
		return unfixedLat;
	}

	public void setUnfixedLat(double unfixedLat) {
		this.unfixedLat = unfixedLat;
	}

	public double getUnfixedLng() {
		return unfixedLng;
	}

	public void setUnfixedLng(double unfixedLng) {
		this.unfixedLng = unfixedLng;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public long getLocationTime() {
		return locationTime;
	}

	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		if (Utils.notEmpty(provider)) {
			this.provider = provider;
		}
	}
}
