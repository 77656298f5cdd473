/*
 * Static wrapper over one private SharedPreferences file. init() must run after Utils.context is
 * set and before any other call, because every method uses the shared preferences field. Each save
 * commits synchronously, and each getter returns a fixed default for a missing key.
 */
package com.braroria.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;
import java.util.Map.Entry;

public class PreferencesUtils {
	protected static SharedPreferences preferences;
	protected final static String DATA_NAME = "LDB_DATA";
	/**
	 * Init preferences from the application context, must be invoked before the other methods
	 */
	public static void init(){
		preferences = Utils.context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE);
	}
	
	public static void remove(String key){
		preferences.edit().remove(key).commit();
	}
	
	/**
	 * All entries go into one editor and one commit. Integer, Float, Long and Boolean keep their
	 * types; anything else, Double included, is stored as its toString text, and a null value
	 * throws on toString.
	 */
	public static void save(Map<String,Object> datas){
		Editor editor = preferences.edit();
		for (Entry<String, Object> data : datas.entrySet()) {
			String key = data.getKey();
			Object value = data.getValue();
			String vl=value.toString();
			if(value instanceof Integer){
				editor.putInt(key, Integer.valueOf(vl));
			}else if(value instanceof Float){
				editor.putFloat(key, Float.valueOf(vl));
			}else if(value instanceof Long){
				editor.putLong(key, Long.valueOf(vl));
			}else if(value instanceof Boolean){
				editor.putBoolean(key, Boolean.valueOf(vl));
			}else{
				editor.putString(key, vl);
			}
		}
		editor.commit();
	}
	
	public static void save(String key,String value){
		preferences.edit().putString(key, value).commit();
	}
	
	public static void save(String key,int value){
		preferences.edit().putInt(key, value).commit();
	}
	
	public static void save(String key,long value){
		preferences.edit().putLong(key, value).commit();
	}
	
	public static void save(String key,boolean value){
		preferences.edit().putBoolean(key, value).commit();
	}
	
	public static void save(String key,float value){
		preferences.edit().putFloat(key, value).commit();
	}
	
	/**
	 * Defaults for a missing key are null here, 0 for the number getters and false for getb;
	 * reading a key saved with another type throws ClassCastException.
	 */
	public static String get(String key){
		return preferences.getString(key, null);
	}

	
	public static int geti(String key){
		return preferences.getInt(key, 0);
	}
	
	public static float getf(String key){
		return preferences.getFloat(key, 0);
	}
	
	public static long getl(String key){
		return preferences.getLong(key, 0);
	}
	
	public static boolean getb(String key){
		return preferences.getBoolean(key, false);
	}
	
	public static boolean contains(String key){
		return preferences.contains(key);
	}
}
