package com.fw.gps.otj;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fw.gps.otj.MediaSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.otj.activity.Wifihot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The Wi-Fi hotspot of tracker 2: "1,PetSpot,12345678" with 2 clients in the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifihotTest {

	private Wifihot w;

	@Before
	public void setUpServer() throws Exception {
		setUp();
		data().setSelectedDevice(2);
		w = start(Wifihot.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(w, R.id.tv_wifi_connet_devc).length() > 0 && text(w, R.id.tv_wifi_pwd).length() > 0;
			}
		});
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	@Test
	public void showsHotspot() {
		assertTrue(((CheckBox) w.findViewById(R.id.checkBox_wifihot)).isChecked());
		assertEquals("PetSpot", text(w, R.id.tv_wifi_name));
		assertEquals("12345678", text(w, R.id.tv_wifi_pwd));
		assertEquals("2", text(w, R.id.tv_wifi_connet_devc));
	}

	@Test
	public void renamesHotspot() throws Exception {
		click(w, R.id.ll_wifi_name);
		EditText name = (EditText) field();
		assertEquals("PetSpot", name.getText().toString());
		name.setText("Home");
		press(BUTTON_POSITIVE);
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808WIFI", "1,Home,12345678");
		assertEquals("Home", text(w, R.id.tv_wifi_name));
	}

	@Test
	public void switchesHotspotOff() throws Exception {
		click(w, R.id.checkBox_wifihot);
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808WIFI", "0,PetSpot,12345678");
	}

	@Test
	public void nameOfAtMostTenAndPasswordOfEight() {
		int before = commands();
		click(w, R.id.ll_wifi_name);
		((EditText) field()).setText("HomeNetwork");
		press(BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.pls_less_10)));
		click(w, R.id.ll_wifi_pwd);
		((EditText) field()).setText("1234567");
		press(BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.pls_wifi_name_pwd)));
		assertEquals(before, commands());
	}
}
