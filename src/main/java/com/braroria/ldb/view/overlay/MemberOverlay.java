/*
 * Shows a group member at their reported location with a friend icon and a name label. Once
 * tapped, it adds a translucent circle sized from the location's accuracy. Tapping opens the
 * friend screen for the account. The shared popup gets the accuracy and provider, a coarse time
 * since the last fix, and a navigation button; hidePopView clears and hides those rows. Overlays
 * are equal when their accounts are equal, and a member counts as online only while a point is
 * set.
 */
package com.braroria.ldb.view.overlay;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.braroria.ldb.FriendActivity;
import com.braroria.ldb.R;
import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.Utils;

public class MemberOverlay extends PositionOverlay {
	private String account;
	private String name;
	private boolean isDriver;
	/**
	 * Shared paints for the accuracy circle: a low-alpha fill drawn under a nearly opaque
	 * one-pixel outline in a second colour.
	 */
	protected static Paint scopePaint = new Paint();
	protected static Paint scopeFramePaint = new Paint();
	private boolean official = true;
	private LocationManager locationManager;
	
	static{
		scopePaint.setAntiAlias(true);
		scopePaint.setColor(-16733441);
		scopePaint.setAlpha(50);
		scopePaint.setStyle(Paint.Style.FILL);
		
		scopeFramePaint.set(scopePaint);
		scopeFramePaint.setColor(-16737793);
		scopeFramePaint.setAlpha(250);
		scopeFramePaint.setStyle(Paint.Style.STROKE);
		scopeFramePaint.setStrokeWidth(1);
	}
	
	/**
	 * Used by subclasses that draw their own sign; no drawable is loaded.
	 */
	public MemberOverlay() {
		super(null);
	}
	
	public MemberOverlay(String account, String name, boolean isDriver) {
		super(Utils.context.getResources().getDrawable(R.drawable.friend));
		this.isDriver = isDriver;
		this.account = account;
		this.name = name;
	}

	public MemberOverlay(String account, String name, boolean isDriver, boolean official) {
		this(account, name, isDriver);
		this.official = official;
	}

	public boolean isOnline(){
		return point!=null;
	}
	
	@Override
	public void clickTap() {
		Intent intent = new Intent();        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(Utils.context, FriendActivity.class);
        intent.putExtra("account", account);
        Utils.context.startActivity(intent);
	}
	
	@Override
	public void setPopView(View popView){
		TextView accuracy = Utils.$t(popView, R.id.accuracy);
		TextView last = Utils.$t(popView, R.id.last);
		// Any provider other than GPS is labelled as network. point must be set here, meaning the
		// member is online.
		String provider = Utils.str(point.getProvider().equals(LocationManager.GPS_PROVIDER)?R.string.location_gps:R.string.location_network);
		accuracy.setText(Utils.str(R.string.location_accuracy, point.getAccuracy(), provider));
		last.setText(this.printTime(point.getLocationTime()));
		Utils.visible(accuracy);
		Utils.visible(last);
		
		TextView navigation = Utils.$(popView, R.id.pnavigation);
		navigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The route starts at the device's unfixed current location and ends at this
				// member's point. Without a location, only a toast is shown.
				Location location = MapUtils.getUnfixedLocation(locationManager, Utils.context);
				if(location!=null){
					String uriString = MapUtils.generateNavigationUri(location, point);
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(uriString)); 
					i = MapUtils.forceGmap(i);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Utils.context.startActivity(i);
				}else{
					Utils.toast("无法获取当前位置，请稍后重试！");
				}
			}
		});
		Utils.visible(navigation);
		
		// Reset belongs to the flag popup, so it is hidden for members.
		Utils.gone(Utils.$(popView, R.id.reset));
	}
	@Override
	public void hidePopView(View popView) {
		TextView accuracy = Utils.$t(popView, R.id.accuracy);
		TextView last = Utils.$t(popView, R.id.last);
		accuracy.setText(""); last.setText("");
		Utils.gone(accuracy);
		Utils.gone(last);
	}
	
	/**
	 * Converts the age of a fix to whole minutes, or to whole hours from 60 minutes up, with a
	 * minimum of one minute. For example, 150 minutes gives 2 hours and 30 seconds gives 1 minute.
	 * A fix time in the future is treated as one minute.
	 */
	protected String printTime(long last_time){
		long l = System.currentTimeMillis()-last_time;
		if(l<0) l=60*1000;
		l = l/(1000*60);
		int locationTime = R.string.minute;
		if(l>=60){
			l = l/60; locationTime = R.string.hour;
		}else if(l<1)
			l=1;
		return Utils.str(R.string.location_last, l, Utils.str(locationTime));
	}
	
	@Override
	public String tipText() {
		
		// Without a name, a mobile-number account is shown in full. Any other account shows its
		// first TIP_TEXT_LENGTH (6) characters, so it must be at least that long.
		return  Utils.notEmpty(name) ? name : Utils.isMobile(account) ? account : account.substring(0, TIP_TEXT_LENGTH);
	}
	
	public void drawSign(Point p, Canvas canvas, MapView mapView){
		super.drawSign(p, canvas, mapView);
		drawTap(p, canvas, mapView);
	}
	
	public void drawTap(Point p, Canvas canvas, MapView mapView){
		if(tapped){
			// The radius is half the accuracy in metres, converted to pixels at the current zoom.
			// An accuracy of 100 gives the pixel length of 50 metres.
			float radius = radius(mapView);
			canvas.drawCircle(p.x, p.y, radius, scopePaint);
			canvas.drawCircle(p.x, p.y, radius, scopeFramePaint);
		}
	}
	
	public float radius(MapView mapView){
		return mapView.getProjection().metersToEquatorPixels(point.getAccuracy()/2);
	}
	
	public String name(){
		// Shows the name with the account in brackets, or the account alone when no name is set.
		return name==null? account : name + "(" + account + ")";
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDriver() {
		return isDriver;
	}

	public void setDriver(boolean isDriver) {
		this.isDriver = isDriver;
	}

	public boolean isOfficial() {
		return official;
	}

	public void setOfficial(boolean official) {
		this.official = official;
	}

	@Override
	public boolean equals(Object o) {
		// Compares by account only. The cast requires the argument to be a MemberOverlay.
		MemberOverlay mo = (MemberOverlay) o;
		return mo.account==null ? this.account==null : mo.account.equals(this.account);
	}

	@Override
	public int hashCode() {
		// Hashes the account, the same field equals uses, so equal overlays get equal hashes.
		return account == null ? 0 : account.hashCode();
	}
}
