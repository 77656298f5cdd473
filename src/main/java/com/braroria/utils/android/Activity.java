/*
 * Base activity with shortcuts for moving between screens, showing toasts and setting up the
 * window. It also reports each resume and pause to MobclickAgent, so subclasses are tracked
 * without calls of their own.
 */
package com.braroria.utils.android;

import android.content.ComponentName;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

/**
 * Activity utils
 *
 */
public class Activity extends android.app.Activity {
	protected final static String DATA_NAME = "LDB_DATA";

	public void back(){
		this.finish();
	}
	
	public void toSetNetwork() {
		ComponentName comp = new ComponentName("com.android.settings",
		"com.android.settings.WirelessSettings");
		// The action set here replaces the one given to the constructor; the explicit component
		// decides which settings screen opens.
		Intent intent = new Intent("/").setComponent(comp).setAction("android.intent.action.VIEW");
		startActivity(intent);
	}
	
	/**
	 * Call this before setContentView, because requestWindowFeature throws once content has been
	 * set; the same holds for noTitle.
	 */
	public void fullscreen() {//Fullscreen	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public void noTitle() {//No title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * Starts the given activity, then finishes this one, not the target.
	 */
	public void finish(Class<?> clzz){
		to(clzz).finish();
	}
	
	public Activity to(Class<?> clzz) {//Start a new activity
		Intent intent = new Intent(getApplicationContext(), clzz);
		this.startActivity(intent);
		return this;
	}
	
	public void toast(int messageId) {
		toast(Utils.str(messageId));
	}
	
	public void toast(String message) {
		Toast.makeText(this, message, 2).show();
	}
	
		@Override
		protected void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
		
	
	
}
