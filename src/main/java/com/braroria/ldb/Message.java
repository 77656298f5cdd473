/*
 * Builds a JSON reply through chained set calls, each returning the same Message, and renders it
 * as text with toString.
 */
package com.braroria.ldb;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {

	private JSONObject result;

	public Message(int id, int status, String message) {
		this.result = new JSONObject();
		set("id", id).set("status", status).set("message", message);
	}

	public Message(Event event) {
		this.result = new JSONObject();
		set("id", event.id());
	}

	public Message(int id, int status) {
		// With a null message, org.json's put removes the "message" key, so the reply carries only
		// id and status.
		this(id, status, null);
	}

	public static Message success(int id) {
		// A success reply has status 1 and no message.
		return new Message(id, 1);
	}
	public Message set(String key, String[] obj) {
		try {
			
			// A null array throws here; the catch below handles it, so no key is added.
			Log.d("ldb","key value"+(obj.length > 0 ? obj[0] : ""));
			// Wraps the array so it serializes as a JSON list.
			result.put(key, new JSONArray(Arrays.asList(obj)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public Message set(String key, Object obj) {
		try {

			result.put(key, obj);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ldb", e.getMessage());
		}
		return this;
	}

	public String toString() {

		return result.toString();
	}

}
