package com.fw.gps.otj;

import static com.fw.gps.otj.LoginTest.text;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.fw.gps.otj.activity.AddDevice;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.Reg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RegTest {

	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
		TimeZone.setDefault(zone);
	}

	/** The code the server mailed to the address, as the user reads it. */
	static String mailedCode(String kind, String address) throws Exception {
		return server.store.obj("codes").getJSONObject(kind + ":" + address).getString("code");
	}

	@Test
	public void registerWithMailedCodeSignsInAndOpensAddDevice() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
		Login login = start(Login.class);
		click(login, R.id.tv_reg);
		Activity reg = follow(login);
		type(reg, R.id.editText_UserName, "new@mail.example");
		click(reg, R.id.button_Code);
		waitForToast(R.string.code_sendSuccess);
		type(reg, R.id.editText_Code, mailedCode("reg", "new@mail.example"));
		type(reg, R.id.editText_Password, "secret1");
		type(reg, R.id.editText_CPassword, "secret1");
		click(reg, R.id.button_Confirm);
		Intent next = waitForStarted(reg);
		assertEquals(AddDevice.class.getName(), next.getComponent().getClassName());
		assertTrue(reg.isFinishing());
		assertEquals("new@mail.example", data().getLoginName());
		assertEquals(4, data().getUserId());
		assertEquals("-3:30", server.store.user(4).getString("timeZone"));
	}

	@Test
	public void registerChecksEachFieldBeforeSending() {
		Reg reg = start(Reg.class);
		confirmShows(reg, R.string.emailFormatError);
		type(reg, R.id.editText_UserName, "new@mail.example");
		confirmShows(reg, R.string.intput_code_empty);
		type(reg, R.id.editText_Code, "1234");
		confirmShows(reg, R.string.intput_password_empty);
		type(reg, R.id.editText_Password, "abc12");
		confirmShows(reg, R.string.new_password_length_error);
		type(reg, R.id.editText_Password, "123123");
		confirmShows(reg, R.string.password_simple_ps);
		type(reg, R.id.editText_Password, "secret1");
		type(reg, R.id.editText_CPassword, "secret2");
		confirmShows(reg, R.string.confirm_password_error);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void registerWithWrongCodeShowsCodeError() throws Exception {
		Reg reg = start(Reg.class);
		type(reg, R.id.editText_UserName, "new@mail.example");
		click(reg, R.id.button_Code);
		waitForToast(R.string.code_sendSuccess);
		String code = mailedCode("reg", "new@mail.example");
		type(reg, R.id.editText_Code, code.equals("0000") ? "1111" : "0000");
		type(reg, R.id.editText_Password, "secret1");
		type(reg, R.id.editText_CPassword, "secret1");
		click(reg, R.id.button_Confirm);
		waitForToast(R.string.code_error);
		assertFalse(reg.isFinishing());
	}

	@Test
	public void sendCodeToTakenAddressShowsUserExists() throws Exception {
		Reg reg = start(Reg.class);
		type(reg, R.id.editText_UserName, "demo@mail.example");
		click(reg, R.id.button_Code);
		waitForToast(R.string.user_is_exits);
	}

	private static void confirmShows(Activity a, int resId) {
		click(a, R.id.button_Confirm);
		assertEquals(text(resId), ShadowToast.getTextOfLatestToast());
	}
}
