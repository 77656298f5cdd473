/*
 * Marks an activity's meeting point with a flag image and a shortened name label, drawn above the
 * point rather than centred on it. Tapping the sign opens the activity info screen for this id.
 * The popup offers navigation from the device's location to the flag. When the activity says the
 * stored account is its driver, the popup also shows a reset button that moves the target back to
 * the meeting point and broadcasts a show-flag message.
 */
package com.braroria.ldb.view.overlay;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.braroria.ldb.ActInfoActivity;
import com.braroria.ldb.Event;
import com.braroria.ldb.R;
import com.braroria.ldb.bean.Activity;
import com.braroria.ldb.view.MarsPoint;
import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.Utils;

public class FlagOverlay extends PositionOverlay {
	private String name;
	private long id;
	private LocationManager locationManager;
	/**
	 * The id is the key used to look up the activity in the context's activities map, and it is
	 * passed as the "id" extra.
	 */
	public FlagOverlay(long id, String name, MarsPoint point){
		super(Utils.context.getResources().getDrawable(R.drawable.flag24));
		this.name = name;
		this.point = point;
		this.id = id;
	}
	@Override
	public View getPopup(MapView mapView) {
		return mapView.findViewById(R.id.popup_flag);
	}

	@Override
	public void clickTap() {
		Intent intent = new Intent();        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(Utils.context, ActInfoActivity.class);
        intent.putExtra("id", this.id);
        Utils.context.startActivity(intent);
	}
	
	/**
	 * Lifts the image by its full height, so its bottom edge sits on the point. The base class
	 * lifts it by half. For an image 24 pixels high at y=100, the top is at 76.
	 */
	protected int by(Point p) {
		return p.y-image.getIntrinsicHeight();
	}
	@Override
	public String tipText() {
		// Names longer than 8 characters are cut to their first 8, so a 10-character name shows
		// characters 0 to 7.
		return name.length()>8? name.substring(0, 8) : name;
	}
	
	@Override
	public GeoPoint getpoint(MapView mapView) {
		// In satellite mode the unfixed point is used. The round trip through pixels returns the
		// geo point of the pixel this point projects to.
		GeoPoint point = mapView.isSatellite() ? this.point.unfixedGeoPoint() : this.point;
		Point po = mapView.getProjection().toPixels(point, null);
		return mapView.getProjection().fromPixels(po.x, po.y);
	}
	@Override
	public void setPopView(View popView) {
		// The accuracy and last-seen rows are only for members, so they are hidden for flags.
		Utils.gone(Utils.$t(popView, R.id.accuracy));
		Utils.gone(Utils.$t(popView, R.id.last));
		popView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickTap();
			}
		});
		TextView navigation = Utils.$(popView, R.id.pnavigation);
		navigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation needs the device's current location; if there is none, only a toast
				// is shown. The intent returned by forceGmap replaces i, so the flag is added to
				// the intent that is actually started.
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
		
		// The driver check calls the activity straight from the map and relies on it being
		// present. The click handler below checks for null again, because the activity is looked
		// up later.
		if(Utils.context.activities().get(id).isDriver(PreferencesUtils.get("account"))){
			TextView reset = Utils.$(popView, R.id.reset);
			reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity act = Utils.context.activities().get(id);
					if(act!=null){
						// Moves the target to the meeting point, then broadcasts a message
						// carrying the SHOW_FLAG event id.
						Utils.context.moveTarget(act.getMeetPoint().getPoint(), act.getId());
						Intent intent = new Intent().setAction("LDB_TO_ACTIVITY_MESSAGE").putExtra("message", "{id:"+Event.SHOW_FLAG.id()+"}");
						Utils.context.sendBroadcast(intent);
					}
				}
			});
			Utils.visible(reset);
		}
	}
	@Override
	public void hidePopView(View popView) {
		// Only reset is hidden here. The rows hidden in setPopView stay hidden until a member
		// overlay's setPopView shows them again.
		Utils.gone( Utils.$(popView, R.id.reset));
	}
}
