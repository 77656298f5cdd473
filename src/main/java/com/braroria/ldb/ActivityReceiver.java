/*
 * Base receiver for replies relayed to screens. Each broadcast carries a JSON "message", and
 * execute runs only when the message's "id" equals id(). A broadcast with no message is ignored.
 * Bad JSON, a missing or non-numeric id, or a JSONException from execute is logged and dropped.
 */
package com.braroria.ldb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 界面接收服务消息: intent 的 "message" 为 json, 其 id 属于本界面时执行
 */
public abstract class ActivityReceiver extends BroadcastReceiver {

	public abstract int id();

	public abstract void execute(JSONObject json) throws JSONException;

	public boolean isMyId(int id) {
		return id == id();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		if (message == null)
			return;
		try {
			JSONObject json = new JSONObject(message);
			if (isMyId(json.getInt("id"))) {
				execute(json);
			}
		} catch (JSONException e) {
			Log.e("ldb", "bad message : " + message);
		}
	}
}
