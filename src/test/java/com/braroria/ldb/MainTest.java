package com.braroria.ldb;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void mainWithoutSessionOpensSignin() {
		Phone phone = new Phone(System.out);
		phone.launch();
		phone.run(200);
		assertNotNull(phone.top(SigninActivity.class));
	}
}
