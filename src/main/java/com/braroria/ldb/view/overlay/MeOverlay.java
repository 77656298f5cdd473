/*
 * Draws the user's own position as a direction arrow, rotated by the latest sensor reading, plus
 * the inherited accuracy circle once tapped. For each sensor event it stores the first value as
 * the rotation. If a changedEvent runnable is set, it runs that runnable on a new thread.
 * ignoreChange lets callers skip readings that differ by less than 5. Tapping does nothing: the
 * popup gets an empty click handler and its navigation button is hidden.
 */
package com.braroria.ldb.view.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.google.android.maps.MapView;
import com.braroria.ldb.R;
import com.braroria.ldb.view.MarsPoint;
import com.braroria.utils.android.Utils;

public class MeOverlay extends MemberOverlay implements SensorEventListener {
	/**
	 * The matrix, arrow bitmap and draw filter are static and shared by all instances. m is reset
	 * at the start of each draw.
	 */
	private static Matrix m = new Matrix();
	private static Bitmap bm = BitmapFactory.decodeResource(Utils.context.getResources(), R.drawable.my_direction);
	private static PaintFlagsDrawFilter fill = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private float rotate;
	public Runnable changedEvent;
	/**
	 * Chains to the no-argument MemberOverlay constructor, so image is null and account and name
	 * stay unset. drawSign and tipText are overridden, so neither is needed.
	 */
	public MeOverlay(boolean isDriver, MarsPoint point){
		this.point = point;
		setDriver(isDriver);
	}
	
	@Override
	public String tipText() {
		return Utils.str(R.string.me);
	}
	
	@Override
	public void drawSign(Point p, Canvas canvas, MapView mapView) {
		m.reset();
		m.postRotate(rotate, bm.getWidth()/2, bm.getHeight()/2);
		// A rotated copy is built on every draw. Its size grows with the angle, so centring and the
		// tap bounds use bm2's size, not bm's.
		Bitmap bm2 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		int bx = p.x - (bm2.getWidth()>>1);
		int by = p.y - (bm2.getHeight()>>1);
		canvas.setDrawFilter(fill);
		canvas.drawBitmap(bm2, bx, by, null);
		signScope = new Scope(bx, by, bx + bm2.getWidth(), by + bm2.getHeight());
		drawTap(p, canvas, mapView);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first value of the event is used as the rotation angle in degrees passed to
		// postRotate.
		rotate = event.values[SensorManager.DATA_X];
		if(changedEvent!=null){
			new Thread(changedEvent).start();
		}
	}
	
	public void setChangedEvent(Runnable changedEvent) {
		this.changedEvent = changedEvent;
	}
	
	public boolean ignoreChange(float now){
		// True when the readings differ by less than 5. For example, 90 and 93.5 count as no
		// change, while 90 and 96 count as a change. 359 and 1 differ by 358 here.
		return Math.abs(now-rotate)<5;
	}

	@Override
	public void clickTap() {
	}
	
	@Override
	public void setPopView(View popView) {
		// The super call fills accuracy, last-seen and navigation. The listener and the hidden
		// navigation button set afterwards replace those parts.
		super.setPopView(popView);
		popView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		Utils.gone(Utils.$(popView, R.id.pnavigation));
	}
}
