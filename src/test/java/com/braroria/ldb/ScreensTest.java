/*
 * Covers the screens opened from the map (help, suggestions and place search) and the rules for
 * reporting this phone's position. It uses a signed-in map, the server's stored data and the fake
 * geocoder in device.PhoneGeocoder.
 */
package com.braroria.ldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import com.braroria.utils.android.Utils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ScreensTest extends AppTest {

	/**
	 * Each of the five help answers must hold exactly one ImageSpan icon, and the back button
	 * finishes the screen.
	 */
	@Test
	public void helpShowsFiveAnswersWithIcons() throws Exception {
		MapActivity map = signin(account("pw"), "pw");
		map.onOptionsItemSelected(new RoboMenuItem(R.id.set_help));
		phone.step();
		HelpActivity help = phone.top(HelpActivity.class);
		int[] faqs = { R.id.faq1, R.id.faq2, R.id.faq3, R.id.faq4, R.id.faq5 };
		for (int faq : faqs) {
			Spanned text = (Spanned) ((TextView) help.findViewById(faq)).getText();
			assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		}
		click(help, R.id.back_button);
		assertTrue(help.isFinishing());
	}

	/**
	 * Suggestions open from both the menu and the map button. An empty submit only toasts. A
	 * filled one ends up in the server's suggestions file, which is read back as UTF-8 so the
	 * non-ASCII text matches.
	 */
	@Test
	public void suqqestionFromButtonAndMenu() throws Exception {
		MapActivity map = signin(account("pw"), "pw");
		map.onOptionsItemSelected(new RoboMenuItem(R.id.set_suqqestion));
		phone.step();
		phone.top(SuqqestionActivity.class).finish();
		phone.step();
		click(map, R.id.btn_suqqestion);
		SuqqestionActivity suqqestion = phone.top(SuqqestionActivity.class);
		click(suqqestion, R.id.submit);
		assertEquals(str(R.string.msg_suqqestion_empty), toast());
		type(suqqestion, R.id.suqqestion, "地图再大一些");
		click(suqqestion, R.id.submit);
		until(() -> str(R.string.sucess_suqqestion).equals(toast()));
		assertTrue(new String(Files.readAllBytes(Paths.get(server.suqqestions)), "UTF-8").contains("地图再大一些"));
	}

	/**
	 * One address is added to the fake geocoder. An empty query toasts, and an unmatched query
	 * reports zero results. The geocoder must have been asked from a thread other than the main
	 * looper's. A match lists the feature name in text1 and the thoroughfare in text2.
	 */
	@Test
	public void placeSearchListsTheGeocodersResults() throws Exception {
		Address tower = new Address(Locale.CHINA);
		tower.setFeatureName("鼓楼");
		tower.setThoroughfare("鼓楼东大街");
		device.PhoneGeocoder.places.add(tower);
		MapActivity map = signin(account("pw"), "pw");
		click(map, R.id.btn_search);
		SearchActivity search = phone.top(SearchActivity.class);
		click(search, R.id.submit);
		assertEquals(str(R.string.msg_error_name_null), toast());
		type(search, R.id.search, "无此地");
		click(search, R.id.submit);
		until(() -> "the result size is :0".equals(toast()));
		assertTrue(device.PhoneGeocoder.asker != android.os.Looper.getMainLooper().getThread());
		type(search, R.id.search, "鼓楼");
		click(search, R.id.submit);
		ListView results = search.findViewById(R.id.results);
		until(() -> results.getAdapter().getCount() == 1);
		android.view.View row = results.getAdapter().getView(0, null, results);
		assertEquals("鼓楼", Utils.$text(row, android.R.id.text1));
		assertEquals("鼓楼东大街", Utils.$text(row, android.R.id.text2));
	}

	/**
	 * Returns the locationTime the server holds for the account, or 0 when the server has no
	 * position for it or the time is null.
	 */
	long sent(String account) {
		synchronized (server) {
			Object time = server.positions.containsKey(account) ? server.positions.get(account).get("locationTime") : null;
			return time == null ? 0 : ((Number) time).longValue();
		}
	}

	/**
	 * Hands a gps Location at longitude 116.5 straight to LdbApp's gps listener, bypassing the
	 * LocationManager. The phone then runs for 600 so that any report can go out.
	 */
	void fix(double lat, long time) {
		android.location.Location l = new android.location.Location("gps");
		l.setLatitude(lat);
		l.setLongitude(116.5);
		l.setTime(time);
		((LdbApp) phone.app).getGpsLocationListener().onLocationChanged(l);
		phone.run(600);
	}

	/**
	 * Traced rules: the first fix at t is sent and relayed to the peer. A same-place fix with a
	 * later time and a moved fix with an earlier time both leave the server at t. A moved fix at
	 * t+1000 becomes myPosition, and t+4000 later reaches the server. The peer's next POSITION
	 * carries t+1000, so that fix was sent between them.
	 */
	@Test
	public void positionReportingRules() throws Exception {
		String me = account("pw"), friend = account("pw");
		activity("trip", me, null, null, friend);
		signin(me, "pw");
		try (Peer peer = new Peer(friend, "pw")) {
			long t = System.currentTimeMillis();
			fix(39.5, t);
			until(() -> ((LdbApp) phone.app).myPosition() != null);
			assertEquals(t, peer.read(Event.POSITION).getLong("locationTime"));
			fix(39.5, t + 1000);
			fix(39.75, t - 1000);
			assertEquals(t, sent(me));
			fix(39.75, t + 1000);
			until(() -> ((LdbApp) phone.app).myPosition().getLocationTime() == t + 1000);
			fix(39.75, t + 4000);
			until(() -> sent(me) == t + 4000);
			assertEquals(t + 1000, peer.read(Event.POSITION).getLong("locationTime"));
		}
	}
}
