/*
 * Exercises SigninActivity against the test server. A successful signin stores the account and a
 * session id, form checks and the server's refusal show toasts, the agreement dialog appears once,
 * and a stopped server gives the socket-error toast.
 */
package com.braroria.ldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.braroria.utils.android.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SigninTest extends AppTest {

	/**
	 * A successful signin stores the account and a session id in preferences.
	 */
	@Test
	public void signinOpensTheMap() throws Exception {
		String account = account("secret");
		MapActivity map = signin(account, "secret");
		assertNotNull(map);
		assertEquals(account, PreferencesUtils.get("account"));
		assertNotNull(PreferencesUtils.get("sessionid"));
	}

	/**
	 * "someone" is rejected with msg_error_accout, and an empty password gets its own toast. A
	 * wrong password goes to the server, whose refusal text is toasted as given, and no map or
	 * session results.
	 */
	@Test
	public void checksTheFormAndShowsTheServersRefusal() throws Exception {
		String account = account("secret");
		phone.launch();
		phone.step();
		SigninActivity signin = phone.top(SigninActivity.class);
		type(signin, R.id.account, "someone");
		click(signin, R.id.submit);
		assertEquals(str(R.string.msg_error_accout), toast());
		type(signin, R.id.account, account);
		type(signin, R.id.password, "");
		click(signin, R.id.submit);
		assertEquals(str(R.string.msg_error_pasword), toast());
		type(signin, R.id.password, "wrong");
		click(signin, R.id.submit);
		until(() -> "账号或密码错误".equals(toast()));
		assertNull(phone.top(MapActivity.class));
		assertNull(PreferencesUtils.get("sessionid"));
	}

	/**
	 * The agreement dialog is accepted once through button1. Opening signin again must not create
	 * another dialog, so the latest dialog stays the same object.
	 */
	@Test
	public void agreementShowsOnce() throws Exception {
		phone.launch();
		phone.step();
		Dialog deal = ShadowDialog.getLatestDialog();
		assertTrue(deal.isShowing());
		deal.findViewById(android.R.id.button1).performClick();
		phone.step();
		phone.start(new android.content.Intent(phone.app, SigninActivity.class));
		phone.step();
		assertTrue(ShadowDialog.getLatestDialog() == deal);
	}

	/**
	 * With the server stopped, submit ends in the socket-error toast, the wait dialog is closed,
	 * and signin stays on top. The finally block sets server to null and calls server() to obtain
	 * one again.
	 */
	@Test
	public void serverDownToastsAndClosesTheWait() throws Exception {
		String account = account("secret");
		server.stop();
		try {
			phone.launch();
			phone.step();
			SigninActivity signin = phone.top(SigninActivity.class);
			type(signin, R.id.account, account);
			type(signin, R.id.password, "secret");
			click(signin, R.id.submit);
			until(() -> str(R.string.msg_error_socketio).equals(toast()));
			phone.step();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNotNull(phone.top(SigninActivity.class));
		} finally {
			server = null;
			server();
		}
	}
}
