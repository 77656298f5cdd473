/*
 * Checks that launching with no stored session and stepping the phone once leaves the sign-in
 * screen on top.
 */
package com.braroria.ldb;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainTest extends AppTest {
	@Test
	public void mainWithoutSessionOpensSignin() {
		phone.launch();
		phone.step();
		assertNotNull(phone.top(SigninActivity.class));
	}
}
