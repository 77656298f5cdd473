/*
 * Static helpers that rely on the application context held in context, which must be set before
 * any method that uses it. They cover contacts, starting activities and intents, finding and
 * showing views, dialogs and toasts, and network, GPS and phone checks. There are also string
 * pattern tests and a version check that fetches a remote file and broadcasts when a newer version
 * code exists.
 */
package com.braroria.utils.android;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.braroria.ldb.Event;
import com.braroria.ldb.LdbApp;
import com.braroria.ldb.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Utils for android.app.Activity and android.content.ContentProvider and Application
 *
 */
public class Utils {
	//Application context.
	public static LdbApp context=null;
	
	/**
	 * Query contact name by phone number
	 * @param number
	 * @return
	 */
	
	public static String contactName(String number){
		// Matches the phone number exactly through the selection argument. It returns the first
		// row's name, or null when no row matches, and the finally block closes the cursor on both
		// returns.
		Cursor cursor=contacts("number=?",new String[]{number});
		try{
			if(!cursor.moveToFirst()){
				return null;
			}else{
				return cursor.getString(cursor.getColumnIndex("name"));
			}
		}finally{
			cursor.close();
		}
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor contacts(String selection,String[] selectionArgs){
		ContentResolver cr = context.getContentResolver();
		return cr.query(Contacts.Phones.CONTENT_URI, null, selection, selectionArgs, null);
	}
	
	public static Cursor allContacts(){
		ContentResolver cr = context.getContentResolver();
		return cr.query(Contacts.Phones.CONTENT_URI, null, null, null, null);
	}
	
	/**
	 * Finish a activity and go to another
	 * @param activity
	 * @return
	 */
	
	public static Activity finish(Activity activity,Class<?> clzz){
		to(activity, clzz);
		activity.finish();
		return activity;
	}
	
	/**
	 * The intent is built on the application context but started from the given context.
	 */
	public static Context to(Context context,Class<?> clzz){
		Intent intent = new Intent(context.getApplicationContext(),clzz);
		context.startActivity(intent);
		return context;
	}
	
	public static DisplayMetrics getDisplayMetric(){
		WindowManager windowManager = (WindowManager)Utils.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm=new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	public static void toUrl(Context context,String url){
		if(!url.toLowerCase().matches("^https?://.*")){url="http://"+url;}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent start from a context that is not an activity, such as the
		// application.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}
	
	/**
	 * Unchecked cast: a wrong target type fails as ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	public static  <T extends View> T $(android.app.Activity activity,int id){
		return (T) activity.findViewById(id);
	}
	
	public static TextView $t(android.app.Activity activity,int id){
		return (TextView) activity.findViewById(id);
	}
	
	public static String $text(android.app.Activity activity,int id){
		return $t(activity,id).getText().toString();
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends View> T $(View view,int id){
		return (T) view.findViewById(id);
	}
	
	public static TextView $t(View view,int id){
		return (TextView) view.findViewById(id);
	}
	
	public static String $text(View view,int id){
		return $t(view,id).getText().toString();
	}
	
	public static View visible(View view){
		view.setVisibility(View.VISIBLE);
		return view;
	}
	
	/**
	 * INVISIBLE hides the view but keeps its space; gone below also frees the space in the layout.
	 */
	public static View invisible(View view){
		view.setVisibility(View.INVISIBLE);
		return view;
	}
	
	public static View gone(View view){
		view.setVisibility(View.GONE);
		return view;
	}
	
	/**
	 * Alert customer dialog
	 * @param context
	 * @param message
	 * @return
	 */
	public static AlertDialog alert(Context context,String message){
		return alert(context,message,null);
	}
	
	public static AlertDialog alert(Context context,int messageId){
		return alert(context,messageId,null);
	}
	
	public static Builder easyDialog(Context context,String message){
		return easyDialog(context,message,0);
	}
	
	/**
	 * An icon of 0 selects the default notice drawable.
	 */
	public static Builder easyDialog(Context context,String message,int icon){
		return new AlertDialog.Builder(context)
				  .setTitle(R.string.app_name)
				  .setIcon(icon==0?R.drawable.notice:icon)
				  .setMessage(message);
	}
	
	public static OnClickListener cancelClickListener(){
		return new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				dialog.dismiss();
			}
		};
	}
	
	public static AlertDialog confirm(Context context,int resid,DialogInterface.OnClickListener clickListener){
		return confirm(context,str(resid),clickListener);
	}
	
	/**
	 * The positive button runs the caller's listener, and the negative one only cancels. The
	 * dialog is shown before it is returned.
	 */
	public static AlertDialog confirm(Context context,String msg,DialogInterface.OnClickListener clickListener){
		Builder builder = easyDialog(context,msg);
		OnClickListener cancelListener = cancelClickListener();
		AlertDialog dialog = builder
				  .setPositiveButton(R.string.sure, clickListener)
				  .setNegativeButton(R.string.cancle, cancelListener)
				  .create();
		dialog.show();
		return dialog;
	}
	
	public static AlertDialog alert(Context context,int messageId,DialogInterface.OnClickListener clickListener){
		return alert(context,str(messageId),clickListener);
	}
	
	/**
	 * A null listener makes the single button close the dialog.
	 */
	public static AlertDialog alert(Context context,String message,DialogInterface.OnClickListener clickListener){
		Builder builder = easyDialog(context,message);
		AlertDialog dialog = builder
				  .setPositiveButton(R.string.sure,clickListener==null?cancelClickListener():clickListener).create();
		dialog.show();
		return dialog;
	}
	
	public static void toast(int messageId){
		toast(str(messageId));
	}
	
	public static void toast(String message){
		// Uses the application context, so it can be called from code that has no activity.
		Toast.makeText(context, message, 2).show();
	}
	
	public static String str(int resid){
		return context.getString(resid);
	}
	
	/**
	 * The objects fill the format placeholders in the resource string.
	 */
	public static String str(int resid,Object... objects){
		return context.getString(resid,objects);
	}
	
	/**
	 * Check network connection
	 * @return
	 */
	public static boolean isOpenConnection(){
		boolean result=false;
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no connectivity service, or no active network, counts as offline.
		if(manager != null && manager.getActiveNetworkInfo()!=null){
			result=manager.getActiveNetworkInfo().isAvailable();
		}
		return result;
	}
	
	/**
	 * Check is open GPS
	 * @return
	 */
	public static boolean isOpenGps(){
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * Check is open network location
	 * @return
	 */
	public static boolean isOpenNetworkLocation(){
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	/**
	 * Mobile number of this device
	 * @return
	 */
	public static String mobileNumber(Context content){
		// Returns null when the number is unavailable.
		TelephonyManager tm = (TelephonyManager)content.getSystemService(Activity.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
	
	/**
	 * String virify
	 * @param string
	 * @return
	 */
	public static boolean empty(Object o){
		// Any object is judged by its toString, and whitespace-only text counts as empty, so "  "
		// and null both give true.
		return o==null? true:o.toString().trim().length()==0;
	}
	
	public static boolean notEmpty(Object o){
		return !empty(o);
	}
	
	public static boolean indexof(String str,String query){
		// Case-insensitive substring test; an empty or null str gives false before query is looked
		// at.
		if(empty(str)){return false;}
		return str.toLowerCase().indexOf(query.toLowerCase())!=-1;
	}
	
	public static boolean isMail(String str){
		// Accepts a local part of letters, digits, _ . and -, then @ and a domain with at least
		// one dot-separated suffix; the match must cover the whole string.
		String rex= "^[a-z0-9A-Z_.-]+@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
		return checkRex(str,rex);
	}
	
	public static boolean isMobile(String str){
		// Requires eleven digits: 1, then 3, 5, 8 or 9, then nine more, so "13812345678" passes
		// and "12812345678" fails.
		return checkRex(str, "^1[3589]\\d{9}$");
	}
	
	public static boolean isNum(String str){
		// Requires one or more digits; the empty string, signs and decimals all fail.
		return checkRex(str, "^\\d+$");
	}
	
	public static boolean checkRex(String str,String rex){
		// A null str fails, and String.matches requires the whole string to match.
		return str==null?false:str.matches(rex);
	}
	
	public static void toCall(Context context,String number){
		Intent intent = new Intent();
		// ACTION_CALL dials at once, with no confirm screen, and needs the call permission.
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:"+number));
		context.startActivity(intent);
	}
	
	public static void toSms(Context context,String number){
		toSms(context, number, null);
	}
	
	public static void toSms(Context context,String number,String message){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("sms:"+number));
		// The body extra is added only when the text is not blank.
		if(notEmpty(message)){
			intent.putExtra("sms_body", message);
		}
		context.startActivity(intent);
	}
	
	public static void lastVersion(android.app.Activity context){
		String url="http://m.service.example/version.txt";
		try{
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			// Runs the request on the calling thread, so it blocks until the server answers.
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
				 HttpEntity entity = response.getEntity();
				 String content=EntityUtils.toString(entity);
				 int now=context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				 // The remote JSON's versionCode is compared with the installed one. Only a higher
				 // remote code triggers the broadcast, and non-200 answers do nothing.
				 if(new JSONObject(content).getInt("versionCode")>now){
					  // The message is a JSON-like string carrying the new-version event id, for
					  // receivers registered for this action.
					  Intent mintent=new Intent().setAction("LDB_TO_ACTIVITY_MESSAGE")
					  .putExtra("message","{id:"+Event.NEW_VERSION.id()+",status:1,message:\"\"}");
					  context.sendBroadcast(mintent);
				 }
			}
		}catch (Exception e) {
			// Any failure, whether network, JSON or package lookup, is logged and swallowed.
			Log.d("ldb","last version : "+e.getMessage());
		}
	}
}
