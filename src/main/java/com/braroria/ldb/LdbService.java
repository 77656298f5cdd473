/*
 * Background service that starts location updates when created and listens for "MESSAGE"
 * broadcasts through SendMessageReceiver. On every start it makes sure a TCP client is signed in.
 * An already SIGNINED client produces a synthetic successful SIGNIN reply on
 * "LDB_TO_ACTIVITY_MESSAGE". Otherwise a new client is created and, when a session id is stored, a
 * SIGNIN request is broadcast.
 */
package com.braroria.ldb;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.IBinder;

import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.TcpClient;
import com.braroria.utils.android.Utils;

public class LdbService extends Service {
	private LocationManager locationManager;
	private final SendMessageReceiver sendReceiver = new SendMessageReceiver(this);
	private final RecevierMessageHandler handler = new RecevierMessageHandler(this);
	private TcpClient client;
	private LdbApp app;

	/**
	 * Needs app to be set first. The listeners must exist on app before the request calls, which
	 * read them from there.
	 */
	public void startGps() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		app.setGpsLocationListener(this);
		app.setNetworkLocationListener(this);
		requestGpsUpdate();
		if (app.settings.isNetworkLocation()) {
			requestNetworkUpdate();
		}
	}

	public void requestGpsUpdate() {
		// GPS fixes are requested at most every 5000 ms and after 10 m of movement.
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 5000, 10,
				app.getGpsLocationListener());
	}

	public void removeNetworkUpdate() {
		locationManager.removeUpdates(app.getNetworkLocationListener());
	}

	public void requestNetworkUpdate() {
		// Network fixes are requested at most every 5000 ms and after 5 m of movement.
		locationManager
				.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 5000, 5,
						app.getNetworkLocationListener());
	}
	
	private void autoSignin(){
		if (client != null && client.state == TcpClient.State.SIGNINED) {
			// A status of 1 tells a waiting screen such as Main that sign-in succeeded, without
			// contacting the server again.
			Intent mintent = new Intent().setAction(
					"LDB_TO_ACTIVITY_MESSAGE").putExtra(
					"message",
					"{id:" + Event.SIGNIN.id() + ",status:1,message:\"\"}");
			sendBroadcast(mintent);
		} else {
			// the client that this one replaces is closed, unless it never connected
			if (client != null && client.state != TcpClient.State.INITED) {
				client.close();
			}
			client = new TcpClient("server.example", 2046, this, handler);
			String sessionid = PreferencesUtils
					.get("sessionid");
			// Without a stored session id no SIGNIN is sent, although the new client is still
			// created.
			if (Utils.notEmpty(sessionid)) {
				Intent intent = new Intent().setAction(
						"MESSAGE").putExtra("sessionid",
						sessionid).putExtra("account",
						PreferencesUtils.get("account")).putExtra(
						"id", Event.SIGNIN.id());
				sendBroadcast(intent);
			}
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart runs on every startService call, so each launch of Main rechecks the sign-in
		// state.
		autoSignin();
	}

	@Override
	public void onCreate() {
		// Assigned before startGps, which uses app.
		app = (LdbApp) getApplication();
		startGps();
		registerReceiver(this.sendReceiver,new IntentFilter("MESSAGE"));
	}

	@Override
	public void onDestroy() {
		// Removes the same listener instances that startGps registered.
		locationManager.removeUpdates(app.getGpsLocationListener());
		locationManager.removeUpdates(app.getNetworkLocationListener());
		unregisterReceiver(this.sendReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound.
		return null;
	}
	
	public TcpClient client() {
		return client;
	}

	public SendMessageReceiver getSendReceiver() {
		return sendReceiver;
	}

	public LdbApp getApp(){
		return app;
	}
}
