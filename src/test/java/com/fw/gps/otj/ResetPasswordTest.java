package com.fw.gps.otj;

import static com.fw.gps.otj.RegTest.mailedCode;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	private static Activity askCode(Login login) throws Exception {
		click(login, R.id.tv_forgot);
		Activity reset = follow(login);
		type(reset, R.id.editText_UserName, "demo@mail.example");
		click(reset, R.id.button_Code);
		waitForToast(R.string.code_sendSuccess);
		return reset;
	}

	private static void confirm(Activity reset, String code, String pass) {
		type(reset, R.id.editText_Code, code);
		type(reset, R.id.editText_Password, pass);
		type(reset, R.id.editText_CPassword, pass);
		click(reset, R.id.button_Confirm);
	}

	@Test
	public void resetWithMailedCodeLetsNewPasswordSignIn() throws Exception {
		Login login = start(Login.class);
		Activity reset = askCode(login);
		confirm(reset, mailedCode("reset", "demo@mail.example"), "fresh2025");
		waitForToast(R.string.reset_password_success);
		assertTrue(reset.isFinishing());
		type(login, R.id.editText_UserName, "demo");
		type(login, R.id.editText_Password, "fresh2025");
		click(login, R.id.button_login);
		Intent next = waitForStarted(login);
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void resetWithWrongCodeShowsCodeErrorAndKeepsPassword() throws Exception {
		Activity reset = askCode(start(Login.class));
		String code = mailedCode("reset", "demo@mail.example");
		confirm(reset, code.equals("0000") ? "1111" : "0000", "fresh2025");
		waitForToast(R.string.code_error);
		assertFalse(reset.isFinishing());
		assertEquals("demo2024", server.store.user(1).getString("pass"));
	}
}
