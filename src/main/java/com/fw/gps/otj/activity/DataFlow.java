/*
 * Fetches the selected device's vehicle diagnostic readings from a web service and shows them on
 * two gauges and a set of text fields. onCreate binds the views, sets the gauge ranges and unit
 * labels from the stored unit setting, then calls GetOBDData; the refresh button calls it again.
 * GetOBDData registers this activity as the listener, so the reply arrives in onWebServiceReceive
 * under request id 1. A reply containing a "state" key zeroes the display; any other reply is
 * parsed into the string fields and written out with unit suffixes. Those fields persist between
 * requests, so a later empty reply still reuses the last VIN, fuel level and range.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CircleBar;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFlow extends Activity implements View.OnClickListener,WebService.WebServiceListener {
	
	TextView tv_total_mileage,tv_extension_mileage,tv_km1;
	
	CircleBar circleBar_rev,circleBar_speed;

	TextView tv_km,tv_rpm,tv_battery_voltage,tv_engine_load,tv_coolant_temperature,tv_instant_fuel,tv_intake_temperature,
	tv_air_flow,tv_manifold_absolute_pressure,tv_throttle_position,tv_fuel_pressure_measurement,tv_VIN_code,tv_oil_percentage;
	
	 /**
	  * Last readings received, kept as raw strings from the reply except cs, which is already
	  * converted to the chosen speed unit.
	  */
	 String dpdy;// 单片电压
	 String fdjzs;// 发动机转速
	 String cs;// 车速
	 String fdjfh;//发动机负荷
	 String lqywd;//冷却液温度
	 String sjyh;//实时油耗
	 String jqwd;//进气温度
	 String kqll;//空气流量
	 String jqgjdyl;//进气歧管压力
	 String jqmwz;//进气门位置
	 String ryyljl;//燃油压力计量
 
	 String vin; // 车架号
	 
	 String zlc;
	 String xhlc; //续航里程
	 String yl;//油量
	 
	private LinearLayout ll_you_liang;
	private LinearLayout ll_xu_hang;

	
	public DataFlow() {
	}
	/**
	 * Request id passed to WebService; onWebServiceReceive ignores any reply whose id differs.
	 */
	final int _GetOBDData = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_flow);
		findViewById(R.id.button_back).setOnClickListener(this);
		circleBar_rev=(CircleBar)findViewById(R.id.circleBar_rev);		
		circleBar_speed=(CircleBar)findViewById(R.id.circleBar_speed);		
		
		tv_km=(TextView)findViewById(R.id.tv_km);
		tv_rpm=(TextView)findViewById(R.id.tv_rpm);
		
		tv_km1=(TextView)findViewById(R.id.tv_km1);
		
		tv_battery_voltage=(TextView)findViewById(R.id.tv_battery_voltage);
		tv_engine_load=(TextView)findViewById(R.id.tv_engine_load);
		tv_coolant_temperature=(TextView)findViewById(R.id.tv_coolant_temperature);
		tv_instant_fuel=(TextView)findViewById(R.id.tv_instant_fuel);
		tv_intake_temperature=(TextView)findViewById(R.id.tv_intake_temperature);
		tv_air_flow=(TextView)findViewById(R.id.tv_air_flow);
		tv_manifold_absolute_pressure=(TextView)findViewById(R.id.tv_manifold_absolute_pressure);
		tv_throttle_position=(TextView)findViewById(R.id.tv_throttle_position);
		tv_fuel_pressure_measurement=(TextView)findViewById(R.id.tv_fuel_pressure_measurement);
		tv_VIN_code=(TextView)findViewById(R.id.tv_VIN_code);

		tv_total_mileage= (TextView) findViewById(R.id.tv_total_mileage);
		tv_extension_mileage= (TextView) findViewById(R.id.tv_extension_mileage);

		tv_oil_percentage= (TextView) findViewById(R.id.tv_oil_percentage);

		ll_you_liang = (LinearLayout) findViewById(R.id.ll_you_liang);//油量显示
		ll_xu_hang = (LinearLayout) findViewById(R.id.ll_xu_hang);//续航里程显示
		
		// Gauge ranges are fixed: 8000 for engine speed and 400 for road speed, whatever the unit
		// setting.
		circleBar_rev.setMaxNum(8000);
		circleBar_rev.setColor(61,185,216);
		circleBar_rev.setUnitB("RPM");
		
		
		findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GetOBDData();
			}
		});
		
		
		circleBar_speed.setMaxNum(400);
		circleBar_speed.setColor(248,112,26);
		circleBar_speed.setUnitB("Km/h");
		// Unit setting 0 selects kilometres, 1 miles, and any other value nautical miles. Until a
		// reply arrives, the mileage fields show only this unit label.
		if (AppData.GetInstance(this).getUnit() == 0){
			circleBar_speed.setUnitB(getResources().getString(R.string.unit_km_desc));
			tv_total_mileage.setText(getResources().getString(R.string.unit_km_desc));
			tv_km1.setText(getResources().getString(R.string.unit_km_sp));
			tv_extension_mileage.setText(getResources().getString(R.string.unit_km_desc));
		}
		else if (AppData.GetInstance(this).getUnit() ==1 ){
			circleBar_speed.setUnitB(getResources().getString(R.string.unit_mi_desc));
			tv_total_mileage.setText(getResources().getString(R.string.unit_mi_desc));
			tv_extension_mileage.setText(getResources().getString(R.string.unit_mi_desc));
			tv_km1.setText(getResources().getString(R.string.unit_mi_sp));
		} else {
			circleBar_speed.setUnitB(getResources().getString(R.string.unit_nmi_desc));
			tv_total_mileage.setText(getResources().getString(R.string.unit_nmi_desc));
			tv_extension_mileage.setText(getResources().getString(R.string.unit_nmi_desc));
			tv_km1.setText(getResources().getString(R.string.unit_nmi_sp));
		}
		GetOBDData();
	}

	@Override
	public void onClick(View v) {
		// Only the back button reaches here; refresh has its own listener.
		if (v.getId() == R.id.button_back){
			finish();
		}
	}
	void GetOBDData(){
		// Each call builds a new WebService, so repeated refreshes send independent requests that
		// all report back to this activity.
		final WebService ws = new WebService(DataFlow.this, _GetOBDData, true, "GetOBDData");  
		HashMap<String, Object> m = new HashMap<>();
		// The device id comes from the shared AppData selection, so the screen shows whichever
		// device was selected before it opened.
		m.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(m);
	}

	class Fault{
		public String pid;
		public String guzhang;
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		if (id == _GetOBDData){
			try {
				// The reply is parsed before the text check, so text that is not valid JSON throws
				// JSONException. The catch at the end only logs it, leaving every view unchanged.
				JSONObject object = new JSONObject(result);
				if (result.equals("waring_internet_error")){
					
				}
				else{
					JSONObject obj = new JSONObject(result);
					// A "state" key means the server had no readings. Every field is reset to zero
					// except the VIN, which keeps the value from the last successful reply, or
					// null if there was none.
					if (obj.has("state")){
						Toast.makeText(this, getString(R.string.no_results), Toast.LENGTH_LONG).show();
						circleBar_rev.update(0,1500);
						circleBar_speed.update(0,1500);
						tv_rpm.setText("0");
						tv_km.setText("0");

						tv_battery_voltage.setText("0V");
						tv_engine_load.setText("0%");
						tv_coolant_temperature.setText("0℃");
						tv_instant_fuel.setText("0L/H");
						tv_intake_temperature.setText("0℃");
						tv_air_flow.setText("0g/s");
						tv_manifold_absolute_pressure.setText("0kpa");
						tv_throttle_position.setText("0%");
						tv_fuel_pressure_measurement.setText("0kpa");
						tv_VIN_code.setText(vin);
						tv_total_mileage.setText("0km");
						// yl and xhlc stay null until a successful response has been received
						if (yl != null && Double.parseDouble(yl) == 0){
							ll_you_liang.setVisibility(View.GONE);
						}
						tv_extension_mileage.setText("0km");
						if (xhlc != null && Double.parseDouble(xhlc) == 0){
							ll_xu_hang.setVisibility(View.GONE);
						}
						// This overwrites the text set above; unit 1 gets the mile label and any
						// other non-zero unit gets the nautical mile label.
						tv_total_mileage.setText(AppData.GetInstance(this).getUnit() == 0 ? "0km":"0" +getResources().getString(AppData.GetInstance(this).getUnit() == 1 ? R.string.unit_mi_desc : R.string.unit_nmi_desc));

						if (yl != null && Double.parseDouble(yl) == 0){
							ll_you_liang.setVisibility(View.GONE);
						}
						tv_extension_mileage.setText(AppData.GetInstance(this).getUnit() == 0 ? "0km":"0" +getResources().getString(AppData.GetInstance(this).getUnit() == 1 ? R.string.unit_mi_desc : R.string.unit_nmi_desc));
						if (xhlc != null && Double.parseDouble(xhlc) == 0){
							ll_xu_hang.setVisibility(View.GONE);
						}
						tv_oil_percentage.setText("0%");
					}else{
					// getString throws if a key is missing, so a partial reply aborts here. Fields
					// assigned before the missing key keep their new values, but no view is
					// updated, because all display calls come after the last read.
					fdjzs = obj.getString("fdjzs");    //发动机转速
					// cs, zlc, xhlc and yl must parse as doubles, including in the checks below.
					cs = Unit.getDistanceStr1(this, Double.parseDouble(obj.getString("cs")),0);
					dpdy = obj.getString("dpdy");
					fdjfh = obj.getString("fdjfh"); //发动机负荷
					lqywd = obj.getString("lqywd"); //冷却液温度
					 sjyh = obj.getString("sjyh");//实时油耗
					 jqwd = obj.getString("jqwd"); //进气温度
					 kqll = obj.getString("kqll"); //空气流量
					 jqgjdyl = obj.getString("jqgjdyl"); //进气歧管压力
					 jqmwz = obj.getString("jqmwz"); //进气门位置
					 ryyljl = obj.getString("ryyljl"); //燃油压力计量
					 vin = obj.getString("vin"); //车架号
					 zlc = obj.getString("zlc"); //总里程
					 xhlc = obj.getString("xhlc"); //续航里程
					 yl = obj.getString("yl"); //油量
					
					//设置显示
					tv_battery_voltage.setText(dpdy+"V");
					tv_engine_load.setText(fdjfh+"%");
					tv_coolant_temperature.setText(lqywd+"℃");
					tv_instant_fuel.setText(sjyh+"L/H");
					tv_intake_temperature.setText(jqwd+"℃");
					tv_air_flow.setText(kqll+"g/s");
					tv_manifold_absolute_pressure.setText(jqgjdyl+"kpa");
					tv_throttle_position.setText(jqmwz+"%");
					tv_fuel_pressure_measurement.setText(ryyljl+"kpa");
					tv_VIN_code.setText(vin);
					tv_rpm.setText(fdjzs);
					tv_km.setText(String.valueOf(cs));
					// fdjzs and cs must be numeric text for Float.valueOf; otherwise a
					// NumberFormatException is thrown, which the JSONException catch does not
					// handle.
					circleBar_rev.update(Float.valueOf(fdjzs),1500);
					circleBar_speed.update(Float.valueOf(cs),1500);
					// Distances go through Unit.getDistanceStr, so they follow the unit setting.
					// For example, zlc "1234.5" is shown in miles when the unit is 1.
					tv_total_mileage.setText(Unit.getDistanceStr(this, Double.parseDouble(zlc),2));
					tv_extension_mileage.setText(Unit.getDistanceStr(this, Double.parseDouble(xhlc),2));
					// Nothing here ever makes these panels visible again, so once a zero fuel
					// level or range hides them, they stay hidden for the life of this activity.
					if (Double.parseDouble(yl) == 0){
						ll_you_liang.setVisibility(View.GONE);
					}
					if (Double.parseDouble(xhlc) == 0){
						ll_xu_hang.setVisibility(View.GONE);
					}
					tv_oil_percentage.setText(yl+"%");
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	 
	/**
	 * Only delegates to the superclass; data is fetched in onCreate and on refresh, not on resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



}
