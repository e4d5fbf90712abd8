package com.fw.gps.otj;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fw.gps.otj.MediaSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.fw.gps.otj.activity.Findit;
import com.fw.gps.otj.activity.SettingRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The pet finder: light and sound of tracker 2 (model 350), switched and timed by command. */
@RunWith(RobolectricTestRunner.class)
public class FinditTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
		data().setSelectedDevice(2);
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	@Test
	public void loadsSoundSettingAndSwitchesItOff() throws Exception {
		Findit f = start(Findit.class);
		waitClosed();
		click(f, R.id.rl_pet_sound);
		Spinner on = (Spinner) field();
		assertEquals(1, on.getSelectedItemPosition());
		on.setSelection(0);
		press(BUTTON_POSITIVE);
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808SYXC", "0");
		waitClosed();
		click(f, R.id.tv_pet_sound);
		assertEquals(0, ((Spinner) field()).getSelectedItemPosition());
	}

	@Test
	public void setsLightDuration() throws Exception {
		Findit f = start(Findit.class);
		waitClosed();
		click(f, R.id.iv_pet_light_control);
		EditText seconds = (EditText) field();
		assertEquals("30", seconds.getText().toString());
		seconds.setText("45");
		press(BUTTON_POSITIVE);
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808DGXCSC", "45");
	}

	@Test
	public void emptyDurationIsNotSent() throws Exception {
		Findit f = start(Findit.class);
		waitClosed();
		int before = commands();
		click(f, R.id.rl_pet_sound_control);
		((EditText) field()).setText("");
		press(BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.pls_input_second)));
		assertEquals(before, commands());
	}

	@Test
	public void offlineTrackerKeepsTheCommand() throws Exception {
		data().setSelectedDevice(3);
		Findit f = start(Findit.class);
		waitClosed();
		click(f, R.id.rl_pet_light);
		press(BUTTON_POSITIVE);
		waitForToast(R.string.commandsave);
		assertCommand("808DGXC", "0");
	}

	@Test
	public void historyOpensCommandRecords() {
		Findit f = start(Findit.class);
		click(f, R.id.btn_confirm);
		assertEquals(SettingRecord.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}
}
