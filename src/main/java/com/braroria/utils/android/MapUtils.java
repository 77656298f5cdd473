/*
 * Location helpers built on the system LocationManager, reached through Utils.context, so that
 * context must be set first. They read last-known fixes and convert between degrees and GeoPoint's
 * microdegree integers. They also shift coordinates by screen pixels on a Mercator map at zoom 18,
 * get a corrected start point from a remote service to build a directions URL, and direct intents
 * to the Maps app when it is installed.
 */
package com.braroria.utils.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.braroria.ldb.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Map utils
 *
 */
public class MapUtils {
	public static final int ZOOM_LEVEL=18;
	
	/**
	 * coordinate criteria
	 */
	public static Criteria criteria = new Criteria();
	static{
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
	}
	
	public static LocationManager locationManager(){
		return  (LocationManager) Utils.context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public static Location getCoarseLocation(){
		return locationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
	
	public static Location getGpsLocation(){
		Location location = location(); 
		// Keeps a fix only when it is younger than 24 hours, that is 86,400,000 ms; an older or
		// missing fix gives null.
		if(location!=null)
			if(System.currentTimeMillis()-location.getTime()<24*60*60*1000)
				return location;
		return null;
	}
	
	public static Location location(){
		LocationManager locationManager = locationManager(); 
		// Passing true limits the choice to enabled providers; when none fits, the method returns
		// null without asking any provider.
		String bestProvider = locationManager.getBestProvider(criteria,true);  
		return bestProvider==null?null:locationManager.getLastKnownLocation(bestProvider);  
	}
	
	
	/**
	 * convert location object to GeoPoint object
	 * @param location
	 * @return
	 */
	public static GeoPoint location2GeoPoint(Location location) {
		int latitude = toGeoPoint(location.getLatitude());
		int longitude = toGeoPoint(location.getLongitude());
		
		return new GeoPoint(latitude, longitude);
	}
	
	/**
	 * convert GeoPoint location to double location
	 * @param point geopoint
	 * @return location
	 */
	public static double toLocation(double point){
		return point  /  1E6;
	}
	
	/**
	 * convert double location to GeoPoint location
	 * @param point location
	 * @return geopoint
	 */
	public static int toGeoPoint(double point){
		// Converts degrees to microdegrees, truncating toward zero, so -0.0000015 gives -1, not
		// -2.
		return (int) (point * 1E6);
	}
	
	
	/**
	 * 修正lng
	 * 
	 * @param lng
	 * @param offset
	 * @return
	 */
	public static double fixlng(double lng, int offset) {
		// Moves a longitude by offset pixels at zoom 18, where the world is 256 << 18 = 67,108,864
		// pixels wide, so one pixel is about 0.0000054 degrees.
		return pixelToLng(lngToPixel(lng, ZOOM_LEVEL) + offset, ZOOM_LEVEL);
	}

	/**
	 * 修正lat
	 * 
	 * @param lat
	 * @param offset
	 * @return
	 */
	public static double fixlat(double lat, int offset) {
		// Works like fixlng, but under Mercator scaling a pixel spans fewer degrees the farther
		// the point is from the equator.
		return pixelToLat(latToPixel(lat, ZOOM_LEVEL) + offset, ZOOM_LEVEL);
	}

	/**
	 * 经度转为像素点
	 * 
	 * @param lng
	 * @param mapzoom
	 * @return
	 */
	public static double lngToPixel(double lng, int mapzoom) {
		// Maps -180..180 degrees linearly onto 0..(256 << mapzoom) pixels; longitude 0 at zoom 18
		// gives 33,554,432, the middle.
		return (lng + 180) * (256L << mapzoom) / 360;
	}

	/**
	 * 像素点转为经度
	 * 
	 * @param pixelX
	 * @param mapzoom
	 * @return
	 */
	public static double pixelToLng(double pixelX, int mapzoom) {
		return pixelX * 360 / (256L << mapzoom) - 180;
	}

	/**
	 * 纬度转为像素点
	 * 
	 * @param lat
	 * @param mapzoom
	 * @return
	 */
	public static double latToPixel(double lat, int mapzoom) {
		double siny = Math.sin(lat * Math.PI / 180);
		double y = Math.log((1 + siny) / (1 - siny));
		// 128 << mapzoom is half the world height. Latitude 0 makes y zero and lands on that
		// midpoint, and northern latitudes give smaller values. Latitude ±90 makes the log
		// infinite, and mapzoom must stay below 24 for the shift to fit in an int.
		return (128 << mapzoom) * (1 - y / (2 * Math.PI));
	}

	/**
	 * 像素点转为纬度
	 * 
	 * @param pixelY
	 * @param mapzoom
	 * @return
	 */
	public static double pixelToLat(double pixelY, int mapzoom) {
		// Inverts latToPixel: undoing the scale gives y, and (e^y - 1) / (e^y + 1) recovers the
		// sine of the latitude from y = ln((1 + sin) / (1 - sin)).
		double y = 2 * Math.PI * (1 - pixelY / (128 << mapzoom));
		double z = Math.pow(Math.E, y);
		double siny = (z - 1) / (z + 1);
		return Math.asin(siny) * 180 / Math.PI;
	}
	
	public static String getFixedLocation(Location location){
		// Sends the position as UTF-8 form fields lat and lng, and blocks the calling thread until
		// the service answers.
		HttpPost httppost = new HttpPost("http://m.service.example/index.php?m=Service&a=getFixedPoint");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lat",String.valueOf(location.getLatitude())));
		params.add(new BasicNameValuePair("lng",String.valueOf(location.getLongitude())));
		String content="";
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// A non-200 answer shows an error toast and returns null. An exception shows the
				// same toast and returns the empty string, so Utils.empty catches both cases.
				Utils.toast(R.string.msg_error_code_io);
				return null;
			}

			HttpEntity entity = response.getEntity();
			content=EntityUtils.toString(entity);
		} catch (Exception e) {
			Utils.toast(R.string.msg_error_code_io);
		} finally {
			// Runs on every path, including the early return, and releases the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
		
		return content;
	}
	
	/**
	 * generate google navigation uri
	 * 
	 * @param myLocation
	 * @param friendPoint
	 * @return
	 */
	public static String generateNavigationUri(Location myLocation,
			GeoPoint friendPoint) {
		StringBuffer uriStringBuffer = new StringBuffer();
		// The server's text is put into saddr unchanged; without it, the location as it is.
		String start = MapUtils.getFixedLocation(myLocation);
		if (Utils.empty(start)) {
			start = myLocation.getLatitude() + "," + myLocation.getLongitude();
		}
		// GeoPoint holds microdegrees, and dividing by a float gives degrees to about seven
		// significant digits, e.g. 116407400 becomes 116.4074.
		String destination = String.valueOf(friendPoint.getLatitudeE6()
				/ 1000000f)
				+ ","
				+ String.valueOf(friendPoint.getLongitudeE6() / 1000000f);

		uriStringBuffer.append(
						"http://ditu.google.cn/maps?f=d&source=s_d&saddr=")
				.append(start).append("&daddr=").append(destination).append(
						"&hl=zh");

		return uriStringBuffer.toString();
	}
	
	/**
	 * Get your last location
	 * 
	 * @param context
	 *            Context
	 * @param locationManager
	 *            LocationManager
	 * @return Your location
	 */
	public static Location getUnfixedLocation(LocationManager locationManager, Context context) {
		if (locationManager == null) {
			locationManager = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
		}
		Location gpsLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// GPS wins only when it is strictly newer than the network fix, or when there is no
		// network fix. Equal times pick the network fix, and when both are missing the result is
		// null.
		if (gpsLocation != null && networkLocation != null
				&& gpsLocation.getTime() > networkLocation.getTime()) {
			return gpsLocation;
		} else if (gpsLocation != null && networkLocation == null) {
			return gpsLocation;
		} else {
			return networkLocation;
		}
	}
	
	/**
	 * force google map for an intent
	 * 
	 * @param i
	 * @return
	 */
	public static Intent forceGmap(Intent i) {
		// if Google maps available, set as preferred
		boolean installed = checkGoogleMap();
		// When Maps is not installed, the intent is returned unchanged and the system chooses the
		// handler.
		if (installed) {
			i.addFlags(0);
			i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		}

		return i;
	}
	
	/**
	 * check the google map is installed
	 * 
	 * @return
	 */
	public static boolean checkGoogleMap() {
		boolean isInstallGMap = false;
		List<PackageInfo> packs = Utils.context.getPackageManager().getInstalledPackages(0);

		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (p.versionName == null) {
				continue;
			}

			if ("com.google.android.apps.maps".equals(p.packageName)) {
				isInstallGMap = true;
				break;
			}
		}

		return isInstallGMap;
	}
}
