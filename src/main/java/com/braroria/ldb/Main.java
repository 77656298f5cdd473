/*
 * Launcher screen. It locks portrait orientation, listens on "LDB_TO_ACTIVITY_MESSAGE" and starts
 * LdbService. The service's sign-in reply then routes the user to MapActivity or SigninActivity.
 * With no open connection it shows an alert and closes; with no stored session id it goes straight
 * to SigninActivity.
 */
package com.braroria.ldb;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.braroria.utils.android.Activity;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;
import com.mobclick.android.MobclickAgent;

import org.json.JSONException;

public class Main extends Activity {
	
	/**
	 * Reacts only to the SIGNIN event that id() names: status 1 opens MapActivity, anything else
	 * opens SigninActivity.
	 */
	private BroadcastReceiver receiver = new ActivityReceiver() {
		
		public int id() {
			return Event.SIGNIN.id();
		}
		
		public void execute(org.json.JSONObject json) throws JSONException {
			if(json.getInt("status") != 1){
				finish(SigninActivity.class);
			}else{
				finish(MapActivity.class);
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.w("W", "main onCreate()");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Registered before the service starts, so an immediate reply from an already signed-in
		// client is not missed.
		registerReceiver(this.receiver, new IntentFilter("LDB_TO_ACTIVITY_MESSAGE"));
		
		startService(new Intent(this,LdbService.class));
		
		// The return skips the session check; the service has already been started.
		if (!Utils.isOpenConnection()) {
			networkCantWork();
			return;
		} else if (Utils.empty(PreferencesUtils.get("sessionid"))) {
			// 未登录、过期
			finish(SigninActivity.class);
		}

	}
	
	@Override
	protected void onDestroy() {		
		// Pairs with the registration in onCreate.
		unregisterReceiver(this.receiver);
		super.onDestroy();
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void networkCantWork() {
		Utils.alert(this, R.string.msg_error_network,
				new DialogInterface.OnClickListener() {
					// Dismissing the network alert also closes this screen.
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						finish();
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
