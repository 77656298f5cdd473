/*
 * Drives the map screen through the simulated phone and the test server from AppTest. Accounts and
 * activities are created on the server, and signin returns the running MapActivity. The tests then
 * click, type, tap overlays and feed location fixes, and assert on overlays, popups, toasts,
 * outgoing intents and server state. Peer opens a second signed-in connection that pushes
 * positions and invitations and reads what the app sends. Server fields are read and changed only
 * inside synchronized (server) blocks.
 */
package com.braroria.ldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.braroria.ldb.view.MapView;
import com.braroria.ldb.view.overlay.FlagOverlay;
import com.braroria.ldb.view.overlay.MeOverlay;
import com.braroria.ldb.view.overlay.MemberOverlay;
import com.braroria.utils.android.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import org.junit.Test;

public class MapTest extends AppTest {

	/**
	 * The generic findViewById takes MapView from the return type, so no cast is written.
	 */
	static MapView mapView(MapActivity map) {
		return map.findViewById(R.id.map);
	}

	/**
	 * Compares the runtime class exactly, so a subclass of type does not match. Returns the first
	 * hit, or null when the map holds none; tests use null to check that an overlay was removed.
	 */
	static <T extends Overlay> T overlay(MapActivity map, Class<T> type) {
		for (Overlay o : mapView(map).getOverlays())
			if (type == o.getClass())
				return type.cast(o);
		return null;
	}

	/**
	 * Converts the E6 integer latitude back to degrees, e.g. 39500000 / 1E6 = 39.5. Assertions
	 * compare with a 1E-5 tolerance to absorb the integer rounding.
	 */
	static double lat(GeoPoint p) {
		return p.getLatitudeE6() / 1E6;
	}

	/**
	 * Simulates a finger lift on a geographic point. The view is drawn once so that its projection
	 * matches its current state, the point is projected to pixels, and an ACTION_UP event is sent
	 * at those coordinates.
	 */
	static void tap(MapView mapView, GeoPoint p) {
		// Math.max(1, ...) keeps the bitmap at least 1×1, because createBitmap throws for a zero
		// width or height, which a view that was never laid out would report.
		mapView.draw(new Canvas(Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888)));
		Point px = mapView.getProjection().toPixels(p, null);
		mapView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px.x, px.y, 0));
	}

	/**
	 * The friend owns an activity flagged at 39.5/116.5 with this account as a member. The peer
	 * reports the friend at 39.25 before signin, so both overlays exist from the start while this
	 * phone still has no fix.
	 */
	@Test
	public void showsMembersFlagAndMe() throws Exception {
		String me = account("pw"), friend = account("pw");
		activity("trip", friend, 39.5, 116.5, me);
		try (Peer peer = new Peer(friend, "pw")) {
			peer.position(39.25, 116.25, System.currentTimeMillis());
			MapActivity map = signin(me, "pw");
			click(map, R.id.btn_myposition);
			// With no fix of its own, the my-position button only toasts.
			assertEquals(str(R.string.msg_cant_got_position), toast());
			assertEquals(39.5, lat(overlay(map, FlagOverlay.class).getPoint()), 1E-5);
			assertEquals(39.25, lat(overlay(map, MemberOverlay.class).getPoint()), 1E-5);

			// A second peer report must move the member overlay already on the open map, from
			// 39.25 to 39.75.
			peer.position(39.75, 116.75, System.currentTimeMillis());
			until(() -> Math.abs(lat(overlay(map, MemberOverlay.class).getPoint()) - 39.75) < 1E-5);

			// A gps fix creates the MeOverlay, and the my-position button then centers the map on
			// it at 39.125.
			phone.fix("gps", 39.125, 116.125, 20, System.currentTimeMillis());
			until(() -> overlay(map, MeOverlay.class) != null);
			click(map, R.id.btn_myposition);
			assertEquals(39.125, lat(mapView(map).getMapCenter()), 1E-5);

			// MeOverlay must be a registered sensor listener while the map is in front. Every
			// listener must be gone while the search screen is open, and MeOverlay must be
			// registered again once that screen finishes.
			android.hardware.SensorManager sensors = (android.hardware.SensorManager) map.getSystemService(android.content.Context.SENSOR_SERVICE);
			assertTrue(org.robolectric.Shadows.shadowOf(sensors).hasListener(overlay(map, MeOverlay.class)));
			click(map, R.id.btn_search); // the map pauses under another screen
			assertTrue(org.robolectric.Shadows.shadowOf(sensors).getListeners().isEmpty());
			phone.top().finish();
			phone.step();
			assertTrue(org.robolectric.Shadows.shadowOf(sensors).hasListener(overlay(map, MeOverlay.class)));
		}
	}

	static android.view.View view(android.app.Activity a, int id) {
		return a.findViewById(id);
	}

	/**
	 * Compares with VISIBLE exactly, so both INVISIBLE and GONE count as hidden.
	 */
	static boolean visible(android.app.Activity a, int id) {
		return view(a, id).getVisibility() == android.view.View.VISIBLE;
	}

	/**
	 * The friend's position carries accuracy 40 from the network provider, and the member popup
	 * must render both in its accuracy line. Clicking the popup opens FriendActivity.
	 */
	@Test
	public void popupsOpenFriendInfoNavigationAndReset() throws Exception {
		String me = account("pw"), friend = account("pw");
		activity("trip", me, 39.5, 116.5, friend);
		position(friend, 39.25, 116.25, 40, "network", System.currentTimeMillis());
		MapActivity map = signin(me, "pw");
		phone.fix("gps", 39.125, 116.125, 20, System.currentTimeMillis());
		MemberOverlay member = overlay(map, MemberOverlay.class);
		tap(mapView(map), member.getGeoPoint());
		android.view.View popup = mapView(map).findViewById(R.id.popup);
		assertEquals(android.view.View.VISIBLE, popup.getVisibility());
		assertEquals(str(R.string.location_accuracy, 40, str(R.string.location_network)), Utils.$text(popup, R.id.accuracy));
		assertEquals(str(R.string.location_last, 1, str(R.string.minute)), Utils.$text(popup, R.id.last));
		popup.performClick();
		phone.step();
		assertNotNull(phone.top(FriendActivity.class));
		phone.top().finish();
		phone.step();

		// Navigation from the flag popup sends an outside intent whose data has saddr from this
		// phone's fix, 39.125,116.125, and daddr from the flag, 39.5,116.5.
		FlagOverlay flag = overlay(map, FlagOverlay.class);
		tap(mapView(map), flag.getGeoPoint());
		android.view.View popFlag = mapView(map).findViewById(R.id.popup_flag);
		assertEquals(android.view.View.VISIBLE, popFlag.getVisibility());
		popFlag.findViewById(R.id.pnavigation).performClick();
		phone.step();
		assertEquals("http://ditu.google.cn/maps?f=d&source=s_d&saddr=39.125,116.125&daddr=39.5,116.5&hl=zh", phone.outside.get(0).getDataString());
		// Clicking the flag popup body opens the activity info screen.
		popFlag.performClick();
		phone.step();
		assertNotNull(phone.top(ActInfoActivity.class));
		phone.top().finish();
		phone.step();
		// Reset is reached by tapping the flag again. It shows the flag-setting layout and removes
		// the flag overlay.
		tap(mapView(map), flag.getGeoPoint());
		popFlag.findViewById(R.id.reset).performClick();
		phone.step();
		assertTrue(visible(map, R.id.layout_flagset));
		assertEquals(null, overlay(map, FlagOverlay.class));

		// The finally block restarts the server even if the click throws, so the following
		// assertions and tests still have a server.
		server.stop(); // no correction service: the route starts at the location as it is
		try {
			popFlag.findViewById(R.id.pnavigation).performClick();
			phone.step();
		} finally {
			server.start();
		}
		// The popup view kept from before the reset still answers the navigation click. Its second
		// intent must carry exactly the same data string as the first.
		assertEquals(phone.outside.get(0).getDataString(), phone.outside.get(1).getDataString());
	}

	/**
	 * Two members share an activity without a flag. Only one of them has a contact name, and only
	 * that one has a position (gps, accuracy 40, time 1).
	 */
	@Test
	public void findPeopleFiltersAndActs() throws Exception {
		String me = account("pw"), anna = account("pw"), bo = account("pw");
		device.PhoneProvider.contact("Anna", anna);
		activity("trip", me, null, null, anna, bo);
		position(anna, 39.25, 116.25, 40, "gps", 1);
		MapActivity map = signin(me, "pw");
		phone.fix("gps", 39.125, 116.125, 20, System.currentTimeMillis());
		// Find-people lists both members. Typing part of the contact name narrows the list to one
		// row, and that row shows a call button.
		click(map, R.id.menu_find_people);
		assertTrue(visible(map, R.id.layout_findmembers));
		android.widget.ListView list = map.findViewById(R.id.peoplelist);
		assertEquals(2, list.getAdapter().getCount());
		type(map, R.id.edittext_people, "ann");
		assertEquals(1, list.getAdapter().getCount());
		// The row built here is passed back as convertView after the "zzz" filter. The no-match
		// placeholder item carries the can't-find-people message as its account, and the adapter
		// must hide call and message on the reused row.
		android.view.View recycled = list.getAdapter().getView(0, null, list);
		assertTrue(recycled.findViewById(R.id.p_call).getVisibility() == android.view.View.VISIBLE);
		type(map, R.id.edittext_people, "zzz");
		assertEquals(str(R.string.msg_cant_got_people), ((MemberOverlay) list.getAdapter().getItem(0)).getAccount());
		recycled = list.getAdapter().getView(0, recycled, list);
		assertEquals(android.view.View.GONE, recycled.findViewById(R.id.p_call).getVisibility());
		assertEquals(android.view.View.GONE, recycled.findViewById(R.id.p_msg).getVisibility());
		// Filtering by the account number also finds the member. Its row then fires call (after
		// confirming with sure), sms and navigation, and the intents are recorded in phone.outside
		// in that order, at indexes 0 to 2.
		type(map, R.id.edittext_people, anna);
		android.view.View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.p_call).performClick();
		sure();
		assertEquals("tel:" + anna, phone.outside.get(0).getDataString());
		row.findViewById(R.id.p_msg).performClick();
		phone.step();
		assertEquals("sms:" + anna, phone.outside.get(1).getDataString());
		row.findViewById(R.id.p_navigation).performClick();
		phone.step();
		assertTrue(phone.outside.get(2).getDataString().contains("&daddr=39.25,116.25"));
		// The position button returns to the map, opens that member's popup and centers on the
		// stored latitude 39.25.
		row.findViewById(R.id.p_position).performClick();
		phone.step();
		assertTrue(visible(map, R.id.map));
		assertEquals(android.view.View.VISIBLE, mapView(map).findViewById(R.id.popup).getVisibility());
		assertEquals(39.25, lat(mapView(map).getMapCenter()), 1E-5);
	}

	/**
	 * One activity is owned by this account and one by the friend, with each listing the other, so
	 * the list shows two rows.
	 */
	@Test
	public void activitiesTab() throws Exception {
		String me = account("pw"), friend = account("pw");
		long mine = activity("mine", me, null, null, friend);
		long theirs = activity("theirs", friend, null, null, me);
		MapActivity map = signin(me, "pw");
		click(map, R.id.menu_activities);
		android.widget.ListView list = map.findViewById(R.id.list_activity);
		assertEquals(2, list.getAdapter().getCount());
		click(map, R.id.btn_newactivity);
		assertNotNull(phone.top(ActEditActivity.class));
		phone.top().finish();
		phone.step();
		// performItemClick passes the activity id as the row id. An own activity opens
		// ActEditActivity, another's opens ActInfoActivity, and each receives that id as the "id"
		// extra.
		list.performItemClick(null, 0, mine);
		phone.step();
		assertEquals(mine, phone.top(ActEditActivity.class).getIntent().getLongExtra("id", 0));
		phone.top().finish();
		phone.step();
		list.performItemClick(null, 1, theirs);
		phone.step();
		assertEquals(theirs, phone.top(ActInfoActivity.class).getIntent().getLongExtra("id", 0));
		phone.top().finish();
		phone.step();

		// Row 0 is the own activity, since the members screen opened from it receives mine.
		android.view.View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.btn_members).performClick();
		phone.step();
		assertEquals(mine, phone.top(MembersActivity.class).getIntent().getLongExtra("id", 0));
		phone.top().finish();
		phone.step();

		// Row 1, the friend's activity, is deleted first, then the remaining own one. On the
		// server the own activity is removed entirely, while the friend's survives with only this
		// account taken out of its users.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_delete).performClick();
		sure();
		until(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
		sure();
		until(() -> list.getAdapter().getCount() == 0);
		synchronized (server) {
			assertFalse(server.acts.containsKey(mine));
			assertFalse(server.acts.get(theirs).users.containsKey(me));
		}
	}

	/**
	 * Walks menu_flag through its branches. No activity gives a toast, and a flagless foreign
	 * activity gives msg_no_flag. A flagged foreign activity opens its popup, one own activity
	 * opens the flag-setting layout, and several own activities first ask in a list dialog. After
	 * each server change a fresh map comes from restart().
	 */
	@Test
	public void meetingFlagBranches() throws Exception {
		String me = account("pw"), friend = account("pw");
		MapActivity map = signin(me, "pw");
		click(map, R.id.menu_flag);
		assertEquals(str(R.string.msg_no_activity), toast());

		long theirs = activity("theirs", friend, null, null, me);
		map = restart();
		click(map, R.id.menu_flag);
		assertEquals(str(R.string.msg_no_flag), toast());

		// Setting lat/lng on the server object gives the foreign activity a flag. The activity is
		// removed afterwards, so later branches see only own activities.
		synchronized (server) {
			server.acts.get(theirs).lat = 39.5;
			server.acts.get(theirs).lng = 116.5;
		}
		MapActivity withFlag = restart();
		click(withFlag, R.id.menu_flag);
		assertEquals(android.view.View.VISIBLE, mapView(withFlag).findViewById(R.id.popup_flag).getVisibility());
		synchronized (server) {
			server.acts.remove(theirs);
		}

		long mine = activity("mine", me, null, null, friend);
		MapActivity driver = restart();
		click(driver, R.id.menu_flag);
		assertTrue(visible(driver, R.id.layout_flagset));
		assertTrue(visible(driver, R.id.flag));
		// Both the cancel button and the back key close the flag-setting layout.
		click(driver, R.id.btn_flag_cancel);
		assertFalse(visible(driver, R.id.layout_flagset));
		click(driver, R.id.menu_flag);
		driver.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertFalse(visible(driver, R.id.layout_flagset));
		click(driver, R.id.menu_flag);
		// The flag is set from the map center. The server latitude must equal the point 12 pixels
		// below the center's pixel, e.g. a center drawn at y 200 stores the latitude found at y
		// 212.
		GeoPoint center = mapView(driver).getMapCenter();
		click(driver, R.id.btn_flagset);
		until(() -> str(R.string.msg_flag_ok).equals(toast()));
		synchronized (server) {
			Point flag = mapView(driver).getProjection().toPixels(center, null);
			assertEquals(lat(mapView(driver).getProjection().fromPixels(flag.x, flag.y + 12)), server.acts.get(mine).lat, 1E-6);
		}
		// A second own activity, created with no members, makes menu_flag show a chooser with two
		// entries. Picking entry 1 opens the flag layout.
		activity("second", me, null, null);
		MapActivity two = restart();
		click(two, R.id.menu_flag);
		android.app.AlertDialog choose = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, choose.getListView().getAdapter().getCount());
		org.robolectric.Shadows.shadowOf(choose).clickOnItem(1);
		phone.step();
		assertTrue(visible(two, R.id.layout_flagset));

		// An activity created through ActEditActivity, with a name and length 1, must appear in
		// the next chooser on the same map, raising the count to three.
		click(two, R.id.btn_flag_cancel);
		click(two, R.id.btn_newactivity);
		ActEditActivity third = phone.top(ActEditActivity.class);
		type(third, R.id.name, "third");
		type(third, R.id.length, "1");
		click(third, R.id.submit);
		until(() -> third.isFinishing());
		phone.step();
		click(two, R.id.menu_flag);
		assertEquals(3, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	/**
	 * The peer creates activities through ACT_EDIT, takes act_id from the reply, and invites this
	 * account with INVITE_MEMBER. The mail button shows that an invitation is pending.
	 */
	@Test
	public void invitationsAgreeRejectAndAuto() throws Exception {
		String me = account("pw"), friend = account("pw");
		try (Peer peer = new Peer(friend, "pw")) {
			MapActivity map = signin(me, "pw");
			assertFalse(visible(map, R.id.btn_mail));
			long first = peer.send(new org.json.JSONObject().put("id", Event.ACT_EDIT.id()).put("name", "one").put("info", "").put("length", "1").put("start", 1)).read(Event.ACT_EDIT).getLong("act_id");
			peer.send(new org.json.JSONObject().put("id", Event.INVITE_MEMBER.id()).put("act_id", first).put("account", me)).read(Event.INVITE_MEMBER);
			until(() -> visible(map, R.id.btn_mail));
			// Accepting after confirmation makes the app send ADD_MEMBER with its own account and
			// add the activity to LdbApp's activities.
			click(map, R.id.btn_mail);
			sure();
			assertEquals(me, peer.read(Event.ADD_MEMBER).getString("account"));
			until(() -> ((LdbApp) phone.app).activities().containsKey(first));

			long second = peer.send(new org.json.JSONObject().put("id", Event.ACT_EDIT.id()).put("name", "two").put("info", "").put("length", "1").put("start", 1)).read(Event.ACT_EDIT).getLong("act_id");
			peer.send(new org.json.JSONObject().put("id", Event.INVITE_MEMBER.id()).put("act_id", second).put("account", me)).read(Event.INVITE_MEMBER);
			until(() -> visible(map, R.id.btn_mail));
			click(map, R.id.btn_mail);
			// Rejecting with the negative button sends REJECT_INVITE and hides the mail button
			// again.
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
			phone.step();
			assertEquals(me, peer.read(Event.REJECT_INVITE).getString("account"));
			phone.step();
			assertFalse(visible(map, R.id.btn_mail));

			// Here the inviter is a contact, and settings item 1 turns on auto authorization, as
			// settingsDialog checks. The third invitation is then accepted with no dialog or
			// click.
			device.PhoneProvider.contact("Friend", friend);
			click(map, R.id.menu_settings);
			org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			long third = peer.send(new org.json.JSONObject().put("id", Event.ACT_EDIT.id()).put("name", "three").put("info", "").put("length", "1").put("start", 1)).read(Event.ACT_EDIT).getLong("act_id");
			peer.send(new org.json.JSONObject().put("id", Event.INVITE_MEMBER.id()).put("act_id", third).put("account", me)).read(Event.INVITE_MEMBER);
			until(() -> ((LdbApp) phone.app).activities().containsKey(third));
			assertEquals(me, peer.read(Event.ADD_MEMBER).getString("account"));
		}
	}

	/**
	 * Item 0 sets sensor orientation and item 1 turns on auto authorization. Item 2 toggles
	 * network location: the first click turns it off and removes LdbApp's network listener from
	 * the LocationManager. The second click adds the listener back, and the pending network fix
	 * then gives a position.
	 */
	@Test
	public void settingsDialog() throws Exception {
		MapActivity map = signin(account("pw"), "pw");
		click(map, R.id.menu_settings);
		org.robolectric.shadows.ShadowAlertDialog settings = org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		settings.clickOnItem(0);
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR, map.getRequestedOrientation());
		settings.clickOnItem(1);
		assertTrue(((LdbApp) phone.app).settings.isAutoAuthorization());
		android.location.LocationManager lm = (android.location.LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.LocationListener network = ((LdbApp) phone.app).getNetworkLocationListener();
		settings.clickOnItem(2);
		assertFalse(((LdbApp) phone.app).settings.isNetworkLocation());
		assertFalse(org.robolectric.Shadows.shadowOf(lm).getLocationUpdateListeners().contains(network));
		phone.fix("network", 39.5, 116.5, 500, System.currentTimeMillis());
		settings.clickOnItem(2);
		assertTrue(org.robolectric.Shadows.shadowOf(lm).getLocationUpdateListeners().contains(network));
		until(() -> ((LdbApp) phone.app).myPosition() != null);
		// The orientation choice survives a restart: the setting is still on, and the new map is
		// not locked to nosensor.
		MapActivity again = restart();
		assertTrue(((LdbApp) phone.app).settings.isOpenGravify());
		assertFalse(again.getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	/**
	 * The layer button toggles satellite mode and swaps its own icon between the two drawables.
	 * The search key opens the find-members panel.
	 */
	@Test
	public void satelliteAndSearchKey() throws Exception {
		MapActivity map = signin(account("pw"), "pw");
		click(map, R.id.btn_map_layout);
		assertTrue(mapView(map).isSatellite());
		assertEquals(R.drawable.m, org.robolectric.Shadows.shadowOf(((android.widget.ImageButton) view(map, R.id.btn_map_layout)).getDrawable()).getCreatedFromResId());
		click(map, R.id.btn_map_layout);
		assertEquals(R.drawable.statllite, org.robolectric.Shadows.shadowOf(((android.widget.ImageButton) view(map, R.id.btn_map_layout)).getDrawable()).getCreatedFromResId());
		map.onKeyDown(android.view.KeyEvent.KEYCODE_SEARCH, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_SEARCH));
		assertTrue(visible(map, R.id.layout_findmembers));
	}

	/**
	 * A small temporary file is served as version 2. After signin the update dialog appears, and
	 * confirming it starts a progress dialog. Once that closes, no ldb.apk remains in external
	 * storage, no outside intent was sent, and the map stays open. The finally block restores
	 * version 1 with no apk, so other tests see no update.
	 */
	@Test
	public void newVersionIsDownloadedAndAnUnsignedApkDeleted() throws Exception {
		java.io.File apk = java.io.File.createTempFile("app", ".apk");
		java.nio.file.Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4, 0, 0 });
		synchronized (server()) {
			server.versionCode = 2;
			server.apk = apk.getPath();
		}
		try {
			MapActivity map = signin(account("pw"), "pw");
			until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
					&& org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
			sure();
			java.io.File saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ldb.apk");
			assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
			until(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
			assertFalse(saved.exists());
			assertTrue(phone.outside.isEmpty());
			assertNotNull(map);
		} finally {
			synchronized (server) {
				server.versionCode = 1;
				server.apk = null;
			}
		}
	}
}
