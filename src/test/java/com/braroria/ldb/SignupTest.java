/*
 * Covers SignupActivity in its two modes, new account and password reset, each opened from its own
 * signin link. Verification codes are read from the server's output by code(). Each flow checks
 * its form errors before a correct submit opens the map and sets the server's stored password.
 */
package com.braroria.ldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.braroria.utils.android.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignupTest extends AppTest {

	/**
	 * Returns the last six-digit code printed for the number, or null if none. The last one is
	 * taken because the same number may have asked for a code more than once.
	 */
	String code(String mobile) throws Exception {
		Matcher m = Pattern.compile("code for " + mobile + ": (\\d{6})").matcher(serverOut.toString("UTF-8"));
		String code = null;
		while (m.find())
			code = m.group(1);
		return code;
	}

	/**
	 * Launches the app and clicks the given signin link, returning the SignupActivity that opens.
	 */
	SignupActivity open(int link) {
		phone.launch();
		phone.step();
		click(phone.top(SigninActivity.class), link);
		return phone.top(SignupActivity.class);
	}

	@Test
	public void registerThenSignin() throws Exception {
		// Builds a fresh number from the shared counter padded to four digits, e.g. a counter of 7
		// becomes 13900000007.
		String mobile = "1390000" + String.format("%04d", ++accounts);
		SignupActivity signup = open(R.id.new_account);
		assertEquals(str(R.string.form_title_signup), Utils.$text(signup, R.id.form_title));
		// A five-digit account fails the format check. A valid number shows the code-sent dialog,
		// and asking again at once toasts the wait message with 1.
		type(signup, R.id.account, "12345");
		click(signup, R.id.btn_code);
		assertEquals(str(R.string.msg_error_accout), toast());
		type(signup, R.id.account, mobile);
		click(signup, R.id.btn_code);
		AlertDialog got = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.msg_got_code), shadowOf(got).getMessage().toString());
		click(signup, R.id.btn_code);
		assertEquals(str(R.string.msg_error_time, 1), toast());

		// The checks run in the order shown: a wrong code first, then an empty password with the
		// right code, then success.
		type(signup, R.id.code, "123");
		type(signup, R.id.password, "new");
		click(signup, R.id.submit);
		assertEquals(str(R.string.msg_error_code), toast());
		type(signup, R.id.code, code(mobile));
		type(signup, R.id.password, "");
		click(signup, R.id.submit);
		assertEquals(str(R.string.msg_error_pasword), toast());
		type(signup, R.id.password, "new");
		click(signup, R.id.submit);
		until(() -> phone.top(MapActivity.class) != null);
		synchronized (server) {
			assertEquals("new", server.passwords.get(mobile));
		}
	}

	/**
	 * Reset refuses an unregistered number with msg_error_nosignup. For a registered one, the code
	 * plus a new password signs in and replaces the server's password.
	 */
	@Test
	public void resetPasswordThenSignin() throws Exception {
		String mobile = account("old");
		SignupActivity reset = open(R.id.forget_password);
		assertEquals(str(R.string.submit_password), Utils.$text(reset, R.id.submit));
		type(reset, R.id.account, "13900009999");
		click(reset, R.id.btn_code);
		assertEquals(str(R.string.msg_error_nosignup), toast());
		type(reset, R.id.account, mobile);
		click(reset, R.id.btn_code);
		type(reset, R.id.code, code(mobile));
		type(reset, R.id.password, "renewed");
		click(reset, R.id.submit);
		until(() -> phone.top(MapActivity.class) != null);
		assertNotNull(phone.top(MapActivity.class));
		synchronized (server) {
			assertEquals("renewed", server.passwords.get(mobile));
		}
	}

	/**
	 * Shortcut to Robolectric's shadow of an AlertDialog, used to read its message.
	 */
	static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
