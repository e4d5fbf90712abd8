/*
 * Shows one SIM card's details, all taken from the launching Intent: ICCID, activation and expiry
 * dates, a status text chosen from an int code, and the remaining data as a percentage plus a
 * five-level image. The recharge button is shown only for status codes 1 to 3. Pressing it sends a
 * "GetProfile" request built from AppData values, and its own anonymous listener opens the
 * returned "topup" string as a URI. The class-level onWebServiceReceive handles replies by request
 * id 0, 1 and 5.
 */
package com.fw.gps.otj.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LanyaSimCard extends BActivity implements WebService.WebServiceListener {
	private String sensorName;
	private String sensorMac;
	private String sensorType;
	private String humidity;
	private String temperature;
	private String voltage;
	private String rssi;
	private String tLowerLimit;
	private String tUpperLimit;
	private String hLowerLimit;
	private String hUpperLimit;
	private String sensorKey;
	private String version;
	private String lanyaset;
	private String lanya;
	private String createTime;
	private String address;
	private String lanyaVibration;
	private String lanyaTilt;
	TextView tv_Activationdate,tv_Expiredate,tv_Status,tv_ICCID,tV_rr,tV_RemainingData;
	Button btn_recharge;
	int start = 0;
	int countA = 0;
	int countB = 0;
	/**
	 * Used to pick the usage image and compute the remaining percentage. Only onCreate reads these
	 * Intent values, and it stores them in fields.
	 */
	Number Percent,number;
	int status;
	String iccid,activeDate,expireDate,useRate;
	ImageView IV_rr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lanyasimcard);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		tv_ICCID = (TextView) findViewById(R.id.tv_ICCID);
		tv_Status = (TextView) findViewById(R.id.tv_Status);
		tv_Activationdate = (TextView) findViewById(R.id.tv_Activationdate);
		tv_Expiredate = (TextView) findViewById(R.id.tv_Expiredate);
		tV_rr = (TextView) findViewById(R.id.tV_rr);
		tV_RemainingData = (TextView) findViewById(R.id.tV_RemainingData);
		IV_rr = (ImageView) findViewById(R.id.IV_rr);
		
		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		Intent intent = getIntent();
		status = intent.getIntExtra("status",0);
		iccid = intent.getStringExtra("iccid");
		activeDate = intent.getStringExtra("activeDate");
		expireDate = intent.getStringExtra("expireDate");
		useRate = intent.getStringExtra("useRate");
		// useRate must be present and numeric once "%" is stripped. For example, "30%" becomes
		// "30", and the remaining text is 100f - 30 = 70.0, shown as "70.0 %".
		String useRate0 = useRate.replace("%", "");
		String Remaining = String.valueOf(100f - Float.valueOf(useRate0));
		// The else-if order makes each band half-open. Usage below 12.5 gives remaining_data_4,
		// [12.5, 37.5) gives 3, [37.5, 62.5) gives 2, [62.5, 87.5) gives 1, and anything else
		// gives 0. For example, 40 falls in the image 2 band.
		if(Float.valueOf(useRate0) < 12.5){
			IV_rr.setBackgroundResource(R.drawable.remaining_data_4);
		}else if(Float.valueOf(useRate0) >= 12.5 && Float.valueOf(useRate0) < 37.5){
			IV_rr.setBackgroundResource(R.drawable.remaining_data_3);
		}else if(Float.valueOf(useRate0) >= 37.5 && Float.valueOf(useRate0) < 62.5){
			IV_rr.setBackgroundResource(R.drawable.remaining_data_2);
		}else if(Float.valueOf(useRate0) >= 62.5 && Float.valueOf(useRate0) < 87.5){
			IV_rr.setBackgroundResource(R.drawable.remaining_data_1);
		}else{
			IV_rr.setBackgroundResource(R.drawable.remaining_data_0);
		}
		
		tv_ICCID.setText(iccid);
		tv_Activationdate.setText(activeDate);
		tv_Expiredate.setText(expireDate);
		tV_rr.setText(Remaining+" %");
		// Codes 1 to 3 get a status text and a visible recharge button. Codes 4 and 5 get their
		// own text but hide the button. Any other code, including the default 0 when the extra is
		// missing, shows sim0 and hides the button.
		if(status == 1){
			tv_Status.setText(R.string.sim1);
			btn_recharge.setVisibility(View.VISIBLE);
		}else if(status == 2){
			tv_Status.setText(R.string.sim2);
			btn_recharge.setVisibility(View.VISIBLE);
		}else if(status == 3){
			tv_Status.setText(R.string.sim3);
			btn_recharge.setVisibility(View.VISIBLE);
		}else if(status == 4){
			tv_Status.setText(R.string.sim4);
			btn_recharge.setVisibility(View.GONE);
		}else if(status == 5){
			tv_Status.setText(R.string.sim5);
			btn_recharge.setVisibility(View.GONE);
		}else{
			tv_Status.setText(R.string.sim0);
			btn_recharge.setVisibility(View.GONE);
		}
		btn_recharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This request has id 0 and is answered by the listener added below.
				WebService ImeiPackage = new WebService(LanyaSimCard.this,0,null,"GetProfile");
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				// Login type 0 sends the user id. Any other login type sends the selected device
				// as the ID instead.
				if (AppData.GetInstance(LanyaSimCard.this).getLoginType() == 0) {
					parameters.put("ID", AppData.GetInstance(LanyaSimCard.this).getOUserId());
				} else {
					parameters.put("ID", AppData.GetInstance(LanyaSimCard.this).getSelectedDevice());
				}
				parameters.put("LoginType", AppData.GetInstance(LanyaSimCard.this).getLoginType());
				parameters.put("TimeZones", AppData.GetInstance(LanyaSimCard.this).getTimeZone());
				ImeiPackage.addWebServiceListener(new WebService.WebServiceListener() {

					@Override
					public void onWebServiceReceive(String method, int id, String text) {
						try {
							JSONObject result = new JSONObject(text);
							int state = result.getInt("state");
							// This reply treats state 0 as success, unlike the class handler,
							// which looks for state 1. A missing "topup" key throws JSONException
							// and falls through to the error toast.
							if (state == 0) {
								String userName = result.getString("topup");
								if (userName != null && userName.length() > 0) {
									// Launches whatever app handles ACTION_VIEW for the returned
									// URI. An empty string opens nothing.
									startActivity(new Intent("android.intent.action.VIEW",
											Uri.parse(userName)));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(LanyaSimCard.this, R.string.getdataerror, 3000)
									.show();
						}

					}
				});
				// The listener is attached before this call, so it is already in place when the
				// reply arrives.
				ImeiPackage.SyncGet(parameters);
			}
		});
	}

	/**
	 * Dispatches on the request id. Ids 1 and 5 show commandsendsuccess when state is 1. Otherwise
	 * id 1 shows getdataerror and id 5 shows command_send_failed. Id 0 only parses state, and any
	 * other id is ignored.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String text) {

		switch (id) {
		case 0:
			try {
				JSONObject result = new JSONObject(text);
				int state = result.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				JSONObject result = new JSONObject(text);
				int state = result.getInt("state");
				if (state == 1) {
					Toast.makeText(LanyaSimCard.this, R.string.commandsendsuccess, 3000)
							.show();
				} else {
					Toast.makeText(LanyaSimCard.this, R.string.getdataerror, 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				JSONObject result = new JSONObject(text);
				int state = result.getInt("state");
				if (state == 1) {
					Toast.makeText(LanyaSimCard.this, R.string.commandsendsuccess, 3000)
							.show();
				} else {
					Toast.makeText(LanyaSimCard.this, R.string.command_send_failed, 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	
}
