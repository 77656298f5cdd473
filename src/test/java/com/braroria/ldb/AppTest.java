/*
 * Base for the app tests: one stub server, started lazily and shared by every test in the JVM, and
 * a fresh simulated phone for each test. Static helpers seed the server, under its lock, with
 * accounts, activities and positions. Instance helpers sign in, type, click, confirm dialogs and
 * wait for conditions, stepping the phone after each action. Peer opens a second member's raw
 * connection, and endProcess and restart model the app's process dying and launching again.
 */
package com.braroria.ldb;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.braroria.utils.android.TcpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.Phone;
import device.PhoneGeocoder;
import server.LdbServer;

/** The app on a phone, and the stub server that every test shares. */
@RunWith(Phone.Runner.class)
@Config(shadows = PhoneGeocoder.class)
public abstract class AppTest {
	/**
	 * Shared by all tests and used as its own lock; the helpers synchronize on it before touching
	 * its tables.
	 */
	static LdbServer server;
	static ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
	/**
	 * Counter behind account(), so each call yields a distinct account across tests.
	 */
	static int accounts;
	Phone phone;

	static LdbServer server() throws Exception {
		if (server == null) {
			File suqqestions = File.createTempFile("suqqestions", ".txt");
			suqqestions.deleteOnExit();
			server = new LdbServer(new PrintStream(serverOut, true, "UTF-8"), "-suqqestions", suqqestions.getPath(), "-version", "1").start();
		}
		return server;
	}

	@Before
	public void phone() throws Exception {
		server();
		phone = new Phone(System.out);
		// a new process: the handler's application is this test's one
		Field app = RecevierMessageHandler.class.getDeclaredField("app");
		app.setAccessible(true);
		// A null target works because the field is static.
		app.set(null, phone.app);
	}

	@After
	public void closeConnection() {
		LdbService service = service();
		// Only a client that has left INITED is closed, so a test that never connected has nothing
		// to close.
		if (service != null && service.client() != null && service.client().state != TcpClient.State.INITED)
			service.client().close();
	}

	/** an activity on the server, started an hour ago, with these members */
	static long activity(String name, String driver, Double flagLat, Double flagLng, String... members) throws Exception {
		synchronized (server()) {
			LdbServer.Act act = new LdbServer.Act();
			act.id = server.nextActId++;
			act.name = name;
			act.info = name + " info";
			act.driver = driver;
			act.length = 2;
			act.start = System.currentTimeMillis() - 3600000;
			// Null coordinates give an activity with no meet point, which the info test relies on;
			// the driver and each member are stored with 1.
			act.lat = flagLat;
			act.lng = flagLng;
			act.users.put(driver, 1);
			for (String m : members)
				act.users.put(m, 1);
			server.acts.put(act.id, act);
			return act.id;
		}
	}

	/** a member's last position, as the server keeps it */
	static void position(String account, double lat, double lng, int accuracy, String provider, long time) throws Exception {
		synchronized (server()) {
			server.store(account, LdbServer.Json.object(new JSONObject().put("latitude", lat).put("longitude", lng).put("accuracy", accuracy)
					.put("provider", provider).put("lastTime", time).put("locationTime", time).toString()));
		}
	}

	/** another member's phone, speaking the server's protocol */
	static class Peer implements java.io.Closeable {
		final String account;
		final java.net.Socket socket;
		final java.io.DataOutputStream out;
		final java.io.BufferedReader in;

		Peer(String account, String password) throws Exception {
			this.account = account;
			// A 10-second read timeout makes a read that never gets its message fail with an
			// exception instead of hanging.
			socket = new java.net.Socket("127.0.0.1", 2046);
			socket.setSoTimeout(10000);
			out = new java.io.DataOutputStream(socket.getOutputStream());
			in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "UTF-8"));
			// Id 1 is SIGNIN; the constructor returns only after the server's SIGNIN reply.
			send(new JSONObject().put("id", 1).put("account", account).put("password", password));
			read(Event.SIGNIN);
		}

		Peer send(JSONObject msg) throws Exception {
			out.writeUTF(msg.toString());
			return this;
		}

		Peer position(double lat, double lng, long time) throws Exception {
			return send(new JSONObject().put("id", Event.POSITION.id()).put("latitude", lat).put("longitude", lng).put("accuracy", 30)
					.put("provider", "gps").put("lastTime", time).put("locationTime", time));
		}

		/**
		 * Each message is one line; messages with other ids are discarded until the wanted one
		 * arrives.
		 */
		JSONObject read(Event event) throws Exception {
			while (true) {
				JSONObject msg = new JSONObject(in.readLine());
				if (msg.getInt("id") == event.id())
					return msg;
			}
		}

		@Override
		public void close() throws java.io.IOException {
			socket.close();
		}
	}

	/** the app's process ends: its screens, its connection and its service go */
	void endProcess() {
		// Screens are destroyed from top to bottom, and only the top one is paused and stopped
		// first.
		for (int i = phone.task.size() - 1; i >= 0; i--)
			(i == phone.task.size() - 1 ? phone.task.get(i).pause().stop() : phone.task.get(i)).destroy();
		phone.task.clear();
		LdbService service = service();
		// The connection, the send receiver, the services and the app's held state all go, so the
		// next launch starts from what was stored.
		service.client().close();
		service.unregisterReceiver(service.getSendReceiver());
		phone.services.clear();
		((LdbApp) phone.app).clear();
	}

	/** the app starts again in a new process, with the session that it stored */
	MapActivity restart() {
		endProcess();
		phone.launch();
		until(() -> phone.top(MapActivity.class) != null);
		return phone.top(MapActivity.class);
	}

	/** runs the job with System.exit refused, as a test may stop short of it */
	static void withoutExit(Runnable job) {
		// Every other permission check passes; only exit throws, so a System.exit inside the job
		// surfaces as a SecurityException.
		SecurityManager refuse = new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(refuse);
		try {
			job.run();
		} finally {
			// Reset in finally, so later tests run without the manager even when the job throws.
			System.setSecurityManager(null);
		}
	}

	LdbService service() {
		return phone.services.isEmpty() ? null : (LdbService) phone.services.get(LdbService.class).get();
	}

	/** a registered account, new to the server */
	static String account(String password) throws Exception {
		// A fixed prefix plus a four-digit counter; the third call, for example, appends 0003.
		String account = "1380000" + String.format("%04d", ++accounts);
		synchronized (server()) {
			server().passwords.put(account, password);
		}
		return account;
	}

	MapActivity signin(String account, String password) {
		phone.launch();
		phone.step();
		SigninActivity signin = phone.top(SigninActivity.class);
		type(signin, R.id.account, account);
		type(signin, R.id.password, password);
		click(signin, R.id.submit);
		until(() -> phone.top(MapActivity.class) != null);
		return phone.top(MapActivity.class);
	}

	void until(BooleanSupplier condition) {
		// Fails the test when the phone's wait gives up before the condition holds.
		assertTrue(phone.until(condition));
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		// Clicks only a visible view, so a test cannot press a button the screen hides.
		assertTrue(v.isShown() || v.getVisibility() == View.VISIBLE);
		v.performClick();
		phone.step();
	}

	/** the positive button of the newest dialog */
	void sure() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.step();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String str(int id, Object... args) {
		return com.braroria.utils.android.Utils.str(id, args);
	}
}
