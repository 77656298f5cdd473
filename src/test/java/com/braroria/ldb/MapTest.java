package com.braroria.ldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.braroria.ldb.view.MapView;
import com.braroria.ldb.view.overlay.FlagOverlay;
import com.braroria.ldb.view.overlay.MeOverlay;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import org.junit.Test;

public class MapTest extends AppTest {

	static MapView mapView(MapActivity map) {
		return map.findViewById(R.id.map);
	}

	static <T extends Overlay> T overlay(MapActivity map, Class<T> type) {
		for (Overlay o : mapView(map).getOverlays())
			if (type == o.getClass())
				return type.cast(o);
		return null;
	}

	static double lat(GeoPoint p) {
		return p.getLatitudeE6() / 1E6;
	}

	static void tap(MapView mapView, GeoPoint p) {
		mapView.draw(new Canvas(Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888)));
		Point px = mapView.getProjection().toPixels(p, null);
		mapView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px.x, px.y, 0));
	}

	@Test
	public void showsMembersFlagAndMe() throws Exception {
		String me = account("pw"), friend = account("pw");
		activity("trip", friend, 39.5, 116.5, me);
		try (Peer peer = new Peer(friend, "pw")) {
			peer.position(39.25, 116.25, System.currentTimeMillis());
			MapActivity map = signin(me, "pw");
			click(map, R.id.btn_myposition);
			assertEquals(str(R.string.msg_cant_got_position), toast());
			assertEquals(39.5, lat(overlay(map, FlagOverlay.class).getPoint()), 1E-5);
			assertEquals(39.25, lat(overlay(map, MemberOverlay.class).getPoint()), 1E-5);

			peer.position(39.75, 116.75, System.currentTimeMillis());
			until(() -> Math.abs(lat(overlay(map, MemberOverlay.class).getPoint()) - 39.75) < 1E-5);

			phone.fix("gps", 39.125, 116.125, 20, System.currentTimeMillis());
			until(() -> overlay(map, MeOverlay.class) != null);
			click(map, R.id.btn_myposition);
			assertEquals(39.125, lat(mapView(map).getMapCenter()), 1E-5);
		}
	}
}
