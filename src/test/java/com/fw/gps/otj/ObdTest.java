package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.fw.gps.otj.activity.DataFlow;
import com.fw.gps.otj.activity.InstrumentDisplay;
import com.fw.gps.otj.activity.Report;
import com.fw.gps.util.CircleBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The OBD dashboard, the data stream and the screens the dashboard opens. */
@RunWith(RobolectricTestRunner.class)
public class ObdTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
		data().setSelectedDevice(1);
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** What the gauge draws once its fill animation has run to the end. */
	static String gauge(Activity a, int id) {
		CircleBar bar = (CircleBar) a.findViewById(id);
		Animation an = bar.getAnimation();
		if (an != null) {
			an.getTransformation(0, new Transformation());
			an.getTransformation(60000, new Transformation());
		}
		final StringBuilder s = new StringBuilder();
		bar.draw(new Canvas() {
			@Override
			public void drawText(String t, float x, float y, Paint p) {
				s.append(t).append('|');
			}
		});
		return s.toString();
	}

	static JSONObject obd() {
		return server.store.list("obd").optJSONObject(0);
	}

	@Test
	public void moreOpensDashboardWithReadingsNeedleAndGauges() throws Exception {
		InstrumentDisplay d = (InstrumentDisplay) MoreTest.tap(MoreTest.moreOfCar01(), R.string.l1_obd);
		waitForText(d, R.id.tv_engine_speed, "2150");
		assertEquals("49", text(d, R.id.tv_carSpeed));
		assertEquals("13.8V|35%|88.0℃|7.2ML", text(d, R.id.tv_battery) + "|" + text(d, R.id.tv_engine) + "|"
				+ text(d, R.id.tv_coolant) + "|" + text(d, R.id.tv_consumption));
		assertEquals("13.8V||", gauge(d, R.id.cBar_battery_voltage));
		assertEquals("7.2|ML/H|", gauge(d, R.id.cBar_instant_fuel));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(-106.05f, d.findViewById(R.id.iv_dot).getRotation(), 0.01f);
		assertTrue(text(d, R.id.textView_timeout).matches("Refresh in \\d+ s"));
	}

	@Test
	public void dashboardWithoutObdDataShowsZeros() throws Exception {
		data().setSelectedDevice(2);
		InstrumentDisplay d = start(InstrumentDisplay.class);
		waitForToast(R.string.no_results);
		assertEquals("0|0V|0.0V||", text(d, R.id.tv_carSpeed) + "|" + text(d, R.id.tv_battery) + "|"
				+ gauge(d, R.id.cBar_battery_voltage));
	}

	@Test
	public void tripReportAndVehicleCheckOpenTheirScreens() throws Exception {
		obd().put("acc", "0");
		InstrumentDisplay d = start(InstrumentDisplay.class);
		waitForText(d, R.id.tv_engine_speed, "2150");
		click(d, R.id.btn_vehicle_detection);
		waitForToast(R.string.obd_carTest_note);
		click(d, R.id.btn_right);
		assertEquals(Report.class.getName(), waitForStarted(d).getComponent().getClassName());

		obd().put("acc", "1");
		d = start(InstrumentDisplay.class);
		waitForText(d, R.id.tv_engine_speed, "2150");
		click(d, R.id.btn_vehicle_detection);
		assertEquals(DataFlow.class.getName(), waitForStarted(d).getComponent().getClassName());
	}

	@Test
	public void dataStreamShowsReadingsAndRefreshes() throws Exception {
		InstrumentDisplay d = start(InstrumentDisplay.class);
		click(d, R.id.btn_data_flow);
		DataFlow f = (DataFlow) follow(d);
		waitForText(f, R.id.tv_VIN_code, "LSVAB4187E2000001");
		String[] want = { "2150", "49", "13.8V", "35%", "88℃", "7.2L/H", "32℃", "12.4g/s", "45kpa", "18%", "350kpa",
				"42180.50km", "420.00km", "65%" };
		int[] ids = { R.id.tv_rpm, R.id.tv_km, R.id.tv_battery_voltage, R.id.tv_engine_load, R.id.tv_coolant_temperature,
				R.id.tv_instant_fuel, R.id.tv_intake_temperature, R.id.tv_air_flow, R.id.tv_manifold_absolute_pressure,
				R.id.tv_throttle_position, R.id.tv_fuel_pressure_measurement, R.id.tv_total_mileage,
				R.id.tv_extension_mileage, R.id.tv_oil_percentage };
		for (int i = 0; i < ids.length; i++)
			assertEquals(want[i], text(f, ids[i]));
		assertEquals("2150.0|RPM|", gauge(f, R.id.circleBar_rev));
		assertEquals("49.0|km|", gauge(f, R.id.circleBar_speed));

		obd().put("yl", "0").put("xhlc", "0");
		click(f, R.id.btn_refresh);
		waitForText(f, R.id.tv_oil_percentage, "0%");
		assertEquals(View.GONE, f.findViewById(R.id.ll_you_liang).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.ll_xu_hang).getVisibility());

		data().setSelectedDevice(2);
		f = start(DataFlow.class, new Intent(f, DataFlow.class));
		waitForToast(R.string.no_results);
		assertEquals("0V|0.0|RPM|", text(f, R.id.tv_battery_voltage) + "|" + gauge(f, R.id.circleBar_rev));
	}
}
