/*
 * Base for map overlays that draw a sign with a text label at a MarsPoint and show a shared popup
 * when the sign is tapped. draw projects the point to pixels and calls drawSign, which records the
 * sign's pixel bounds in signScope. onTap tests the tap against those bounds. On a hit, tapped
 * positions the popup and the subclass's setPopView fills it; on a miss, the popup is hidden
 * through hidePopView. Subclasses supply the label, the tap action and the popup contents, and may
 * change the sign's vertical offset or the whole drawing.
 */
package com.braroria.ldb.view.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.braroria.ldb.R;
import com.braroria.ldb.view.MarsPoint;
import com.braroria.utils.android.Utils;

public abstract class PositionOverlay extends Overlay{
	public static final int TIP_TEXT_LENGTH = 6;
	protected MarsPoint point;
	/**
	 * Black label paint for the normal map, with a white copy for satellite view.
	 */
	public static Paint textPaint = new Paint();
	public static Paint satellitePaint = new Paint();
	protected Drawable image;
	protected Scope signScope;
	protected boolean tapped;
	private static final int LAYER_FLAGS =
            Canvas.MATRIX_SAVE_FLAG |
            Canvas.CLIP_SAVE_FLAG |
            Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
            Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
            Canvas.CLIP_TO_LAYER_SAVE_FLAG;
	static{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		textPaint.set(paint);
		textPaint.setColor(Color.BLACK);
		textPaint.setAlpha(255);
		// 12 is the size for densities other than medium and high.
		int textSize = 12;
		
		DisplayMetrics dm = Utils.getDisplayMetric();
		if(dm.densityDpi==DisplayMetrics.DENSITY_MEDIUM){
			textSize = 13;
		}else if(dm.densityDpi==DisplayMetrics.DENSITY_HIGH){
			textSize = 15;
		}
		textPaint.setTextSize(textSize);
		
		satellitePaint.set(textPaint);
		satellitePaint.setColor(Color.WHITE);
		satellitePaint.setTextSize(textSize);
	}
	
	protected PositionOverlay(Drawable image){
		this.image = image;
	}
	
	public View getPopup(MapView mapView){
		return mapView.findViewById(R.id.popup);
	}
	
	public abstract void setPopView(View popView);
	public abstract void hidePopView(View popView);
	@Override
	public boolean onTap(GeoPoint p, final MapView mapView){
		// The tap in screen pixels, comparable with signScope, which holds the pixel bounds from
		// the last draw.
		Point point = point(mapView, p);
		boolean tap;
		final View popView = this.getPopup(mapView);
		// The popup's click listener is pointed at this overlay's clickTap on every tap, before
		// the hit test.
		popView.setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickTap();
					}
				});
		// signScope is only set once the sign has been drawn
		if(signScope!=null && signScope.inner(point.x, point.y)){
			tapped(popView, mapView);
			tap = true;
		}else{
			// A miss clears tapped, which stops drawTap from drawing the accuracy circle, and
			// hides the popup.
			tapped = false;
			popView.setVisibility(View.GONE);
			hidePopView(popView);
			tap = false;
		}
		return tap;
	}

	public GeoPoint getpoint(MapView mapView){
		return mapView.isSatellite() ? point.unfixedGeoPoint() : point;
	}
	
	public void tapped(View popView, MapView mapView){
		MapView.LayoutParams geoLP = (MapView.LayoutParams) popView.getLayoutParams();
		// Anchors the popup at the point and sets the label before the subclass fills the rest.
		// updateViewLayout then applies the new anchor.
		geoLP.point = getpoint(mapView);
		final TextView text = Utils.$t(popView, R.id.name);
		text.setText(tipText());
		setPopView(popView);
		mapView.updateViewLayout(popView, geoLP);
		Utils.visible(popView);
		tapped = true;
	}

	protected int by(Point p) {
		// Centres the image vertically on the point; subclasses may shift it.
		return p.y-image.getIntrinsicHeight()/2;
	}
	public void drawSign(Point p, Canvas canvas, MapView mapView){
		// Centres the image horizontally: a 24-wide image at x=100 spans 88 to 112.
		int bx = p.x - (image.getIntrinsicWidth()>>1);
		int by = by(p);
		int ex = bx + image.getIntrinsicWidth();
		int ey = by + image.getIntrinsicHeight();

		image.setBounds(bx, by, ex, ey);
		image.draw(canvas);
		
		signScope = new Scope(bx, by, ex, ey);
		
		String text = tipText();
		// The label is centred under the image, with its baseline one text size below the bottom
		// edge. Width is measured with textPaint even in satellite mode, where the paint has the
		// same size.
		canvas.drawText(text, p.x - (textWidth(text)>>1), ey + textPaint.getTextSize(), mapView.isSatellite() ? satellitePaint : textPaint);
	}
	
	private int textWidth(String text){
		float result = 0;
		float[] widths = new float[text.length()];
		textPaint.getTextWidths(text, widths);
		for(float w : widths){
			result += w;
		}
		return (int) result;
	}
	
	public abstract String tipText();

	public abstract void clickTap();

	public synchronized boolean draw(Canvas canvas, MapView mapView,
			boolean shadow, long when) {
		// Saves the matrix and clip so a sign's drawing cannot change them for later overlays; the
		// restore below undoes it.
		canvas.save(LAYER_FLAGS);
		
		// With no point, nothing is drawn and signScope keeps its last bounds.
		if(point!=null){
			Point p = point(mapView, getGeoPoint());
			drawSign(p, canvas, mapView);
		}
		
		canvas.restore();
		
		// Returning false asks the map for no immediate redraw.
		return false;
	}
	
	public static Point point(MapView mapView, GeoPoint point){
		return mapView.getProjection().toPixels(point, null);
	}
	
	public GeoPoint getGeoPoint(){
		// Picks coordinates by the app's satellite setting, whereas getpoint asks the map view.
		return Utils.context.settings.isShowSatellite() ? point.unfixedGeoPoint() : point;
	}
	
	public MarsPoint getPoint() {
		return point;
	}

	public void setPoint(MarsPoint point) {
		this.point = point;
	}
}
