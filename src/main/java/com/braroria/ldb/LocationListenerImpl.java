/*
 * Forwards location fixes to the server through the service's SendMessageReceiver, but only while
 * the client is ACTIVE or SIGNINED. Each fix is compared with the position stored in LdbApp.
 * Provider status callbacks are ignored.
 */
package com.braroria.ldb;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.braroria.ldb.view.MarsPoint;
import com.braroria.utils.android.TcpClient;

class LocationListenerImpl implements LocationListener{
	private LdbService service;
	
	public LocationListenerImpl(LdbService service){
		this.service = service;
	}
	public void onLocationChanged(Location location) {
		submitPosition(location);
	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	/**
	 * Uses exact double equality against the last point's unfixed coordinates.
	 */
	private boolean eqLocation(Location location, MarsPoint last){
		return location.getLatitude() == last.getUnfixedLat() && location.getLongitude() == last.getUnfixedLng();
	}

	private void submitPosition(Location location) {
		if(location == null){
			return;
		}
		Log.e("---------------------------------", location.toString());
		MarsPoint last = service.getApp().myPosition();
		/*
		 * 1. 没有上次点 或 时间比上次点晚3秒以上
		 */
		if (last == null || location.getTime() >= last.getLocationTime() + 3000) {
			TcpClient client = service.client();
			if (service.client() != null
					&& (client.state == TcpClient.State.ACTIVE || client.state == TcpClient.State.SIGNINED)) {
				service.getSendReceiver().position(location);
			}
		}
		/*
		 * 2. 不一样点 且 时间大于上次点
		 */
		else {
			if (!eqLocation(location, last) && location.getTime() >= last.getLocationTime()) {
				TcpClient client = service.client();
				if (service.client() != null
						&& (client.state == TcpClient.State.ACTIVE || client.state == TcpClient.State.SIGNINED)) {
					service.getSendReceiver().position(location);
				}
			}
		}
	}
}
