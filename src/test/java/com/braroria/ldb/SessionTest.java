/*
 * Checks the session lifecycle of the app's background service. A stored session id signs in again
 * after the process ends, and a cleared one leads to signin. Checkout and exit end the session
 * locally and on the server, and lost or taken-over connections are handled. Inside withoutExit an
 * exit call surfaces as a SecurityException with the message "exit 0".
 */
package com.braroria.ldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.braroria.utils.android.PreferencesUtils;
import com.braroria.utils.android.TcpClient;

import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import server.LdbServer;

public class SessionTest extends AppTest {

	/**
	 * After endProcess, the next launch must reach the map on the stored session alone, with the
	 * client signed in.
	 */
	@Test
	public void storedSessionSignsInAtStart() throws Exception {
		String account = account("pw");
		signin(account, "pw");
		endProcess();
		phone.launch();
		until(() -> phone.top(MapActivity.class) != null);
		assertEquals(TcpClient.State.SIGNINED, service().client().state);
	}

	/**
	 * Clearing server.sessions while the process is down invalidates the stored sessionid. The app
	 * must land on signin and delete the id from preferences.
	 */
	@Test
	public void expiredSessionGoesToSignin() throws Exception {
		String account = account("pw");
		signin(account, "pw");
		endProcess();
		synchronized (server) {
			server.sessions.clear();
		}
		phone.launch();
		until(() -> phone.top(SigninActivity.class) != null);
		assertNull(PreferencesUtils.get("sessionid"));
	}

	/**
	 * The id is captured before checkout because checkout removes it from preferences. The server
	 * must then drop that same id.
	 */
	@Test
	public void checkoutEndsTheSession() throws Exception {
		String account = account("pw");
		MapActivity map = signin(account, "pw");
		String sessionid = PreferencesUtils.get("sessionid");
		map.onOptionsItemSelected(new RoboMenuItem(R.id.set_checkout));
		phone.step();
		assertNotNull(phone.top(SigninActivity.class));
		assertNull(PreferencesUtils.get("sessionid"));
		assertTrue(phone.until(() -> {
			synchronized (server) {
				return !server.sessions.containsKey(sessionid);
			}
		}));
	}

	/**
	 * The exit item ends the process, which shows up here as the caught SecurityException, so the
	 * checks below can still run. The gps listener stays registered until the next step; after it
	 * no service runs and no location listener remains.
	 */
	@Test
	public void exitStopsTheServiceAndEnds() throws Exception {
		MapActivity map = signin(account("pw"), "pw");
		withoutExit(() -> {
			try {
				map.onOptionsItemSelected(new RoboMenuItem(R.id.set_exit));
			} catch (SecurityException refused) {
				assertEquals("exit 0", refused.getMessage());
			}
		});
		assertTrue(map.isFinishing());
		LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(((LdbApp) phone.app).getGpsLocationListener()));
		phone.step();
		assertTrue(phone.services.isEmpty());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/**
	 * A second raw connection signs in to the same account, using writeUTF framing and event id 1.
	 * This phone is then kicked: its service stops and posts one notification with msg_kick, whose
	 * tap intent opens Main.
	 */
	@Test
	public void signinElsewhereKicksThisPhone() throws Exception {
		String account = account("pw");
		signin(account, "pw");
		withoutExit(() -> {
			try (Socket other = new Socket("127.0.0.1", 2046)) {
				new DataOutputStream(other.getOutputStream()).writeUTF("{\"id\":1,\"account\":\"" + account + "\",\"password\":\"pw\"}");
				NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
				until(() -> phone.services.isEmpty());
				assertEquals(1, shadowOf(nm).getAllNotifications().size());
				assertEquals(str(R.string.msg_kick), shadowOf(nm).getAllNotifications().get(0).tickerText);
				assertEquals(Main.class.getName(), shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * SO_LINGER with timeout 0 makes close send a reset instead of an orderly shutdown. The app
	 * must come back on a new Conn, and no notification may be posted.
	 */
	@Test
	public void droppedConnectionSignsInAgain() throws Exception {
		String account = account("pw");
		signin(account, "pw");
		LdbServer.Conn dropped;
		synchronized (server) {
			dropped = server.online.get(account);
		}
		dropped.socket.setSoLinger(true, 0);
		dropped.socket.close();
		LdbServer.Conn[] back = new LdbServer.Conn[1];
		withoutExit(() -> {
			until(() -> {
				synchronized (server) {
					back[0] = server.online.get(account);
					return back[0] != null && back[0] != dropped;
				}
			});
			phone.run(12000); // the lost connection is reconnected once, and then kept
		});
		until(() -> service() != null && service().client().state == TcpClient.State.SIGNINED);
		synchronized (server) {
			assertTrue(back[0] == server.online.get(account));
		}
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/**
	 * The server is restarted in finally even if run throws. The app must then sign in again by
	 * itself and appear in server.online.
	 */
	@Test
	public void serverDownIsTriedAgainUntilItIsBack() throws Exception {
		String account = account("pw");
		signin(account, "pw");
		server.stop(); // the server ends the connection: the app reads the end of its stream
		try {
			phone.run(12000); // the first reconnect finds no server
		} finally {
			server.start();
		}
		until(() -> service().client().state == TcpClient.State.SIGNINED);
		synchronized (server) {
			assertTrue(server.online.containsKey(account));
		}
	}
}
