/*
 * Posts to a URL with no body through a client the caller supplies, and returns the response text.
 * A non-200 status gives an empty string, and an IOException gives null.
 */
package com.braroria.utils.android;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	public static String noParamPost(String url, HttpClient httpclient) {
		String rs = null;
		try {
			Log.e("net", "connect");
			HttpPost httppost = new HttpPost(url);

			// The client is not shut down here; the caller owns it and its connections.
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				rs = "";
			} else {
				HttpEntity entity = response.getEntity();
				rs = EntityUtils.toString(entity);
			}
		} catch (IOException e) {
			Log.e("e", e.getMessage());
		}
		
		return rs;
	}
}
