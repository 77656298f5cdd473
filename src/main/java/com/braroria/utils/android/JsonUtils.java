/*
 * JSON readers that never throw: each getter swallows JSONException. A missing key or a value that
 * can't be converted gives a default instead: 0, 0.0, null or the value the caller passes.
 */
package com.braroria.utils.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取json 值
 *
 */
public class JsonUtils {
	public static int geti(JSONObject o,String key){
		int i=0; try { i=o.getInt(key); } catch (JSONException e) { }
		return i;
	}
	
	public static long getl(JSONObject o,String key){
		long i=0; try { i=o.getLong(key); } catch (JSONException e) { }
		return i;
	}
	
	public static String gets(JSONObject o,String key){
		String i=null; try { i=o.getString(key); } catch (JSONException e) { }
		return i;
	}
	
	public static double getd(JSONObject o,String key){
		double i=0.0; try { i=o.getDouble(key); } catch (JSONException e) { }
		return i;
	}
	
	public static <T> T get(JSONObject o,String key){
		return get(o,key,null);
	}
	
	/**
	 * Unchecked cast: a value of another type fails as ClassCastException where the caller assigns
	 * the result, not inside this method.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(JSONObject o,String key,Object def){
		Object o1;
		if(!o.has(key)){
			o1=def;
		}else{
			try { o1= o.get(key); } catch (JSONException e) { o1=def;}
		}
		return (T)o1;
	}
	
	/**
	 * Returns null when the index is out of range or the element isn't an object.
	 */
	public static JSONObject get(JSONArray o,int index){
		JSONObject object=null;
		try {
			object=o.getJSONObject(index);
		} catch (JSONException e) {}
		return object;
	}
}
