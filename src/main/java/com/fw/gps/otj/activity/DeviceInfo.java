/*
 * Shows and edits one tracked device's details. onCreate wires the rows, checkboxes and icon
 * picker, then getDetails fetches the device selected in AppData and fills the views. Edits go
 * first into the TextViews, the icon field and the lbs/wifi flags; updateDetails then reads all of
 * them back and sends them in one request. A successful save clears TURE and calls getDetails
 * again, so the screen reloads from the server. TURE stays false until that load succeeds, which
 * keeps the load's own setChecked calls from sending updates.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends BActivity implements OnClickListener{

	/**
	 * Gate for the checkbox listeners: false while details are loading, true after a successful
	 * load. Without it, setChecked in the load callback would fire onCheckedChanged and send an
	 * update.
	 */
	Boolean TURE=false;
	/**
	 * Values sent as GlLBS and GlWIFI. They are inverted against the checkboxes: 0 means checked
	 * and 1 means unchecked.
	 */
	int wifi,lbs;
	CheckBox cb_lbs,cb_wifi;
	private ImageView iv_icon;
	private TextView tv_name;
	private TextView tv_model;
	private TextView tv_imei;
	private TextView tv_iccid;
	private TextView tv_sim;
	private TextView tv_latest_postion;
	private TextView tv_activation;
	private TextView tv_expiration;
	private TextView tv_plate;
	private TextView tv_driver_name;
	private TextView tv_contact;

	/**
	 * Icon code from the server's icon2 field; the picker maps the codes 100, 2031, 2032 and 2033.
	 */
	private int icon;
	/**
	 * Set only when the server string is non-empty; otherwise the prior value, initially 0.0, is
	 * passed on.
	 */
	private double lat;
	private double lon;
	private String address;
	
	
	/**
	 * Scales dp by display density and truncates toward zero: with density 1.5, 10 gives 15, while
	 * 3.3 gives 4.95 and returns 4.
	 */
	public static int dpToPx(Context context, float d)
	{
	float density = context.getResources().getDisplayMetrics().density;
	return (int)(d * density);
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);
		findViewById(R.id.ib_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		iv_icon=(ImageView)findViewById(R.id.iv_icon);
		tv_name=(TextView)findViewById(R.id.tv_name);//设备名称
		tv_model=(TextView)findViewById(R.id.tv_model);//设备型号
		tv_imei=(TextView)findViewById(R.id.tv_imei);//设备SN
		tv_iccid=(TextView)findViewById(R.id.tv_iccid);//iccid
		tv_sim=(TextView)findViewById(R.id.tv_sim);//设备sim卡号码 
		tv_latest_postion=(TextView)findViewById(R.id.tv_latest_postion);//最新位置时间
		tv_activation=(TextView)findViewById(R.id.tv_activation);//生效日期
		tv_expiration=(TextView)findViewById(R.id.tv_expiration);//到期日期
		tv_plate=(TextView)findViewById(R.id.tv_plate);//车牌号
		tv_driver_name=(TextView)findViewById(R.id.tv_driver_name);//司机名字
		tv_contact=(TextView)findViewById(R.id.tv_contact);//联系电话
		cb_lbs=(CheckBox)findViewById(R.id.cb_lbs);
		cb_wifi=(CheckBox)findViewById(R.id.cb_wifi);
		// These rows share onClick below, which picks the dialog contents by view id.
		findViewById(R.id.rl_name).setOnClickListener(this);
		findViewById(R.id.rl_sim).setOnClickListener(this);
		findViewById(R.id.rl_latest_postion).setOnClickListener(this);
		findViewById(R.id.rl_plate).setOnClickListener(this);
		findViewById(R.id.rl_driver_name).setOnClickListener(this);
		findViewById(R.id.rl_contact).setOnClickListener(this);
		cb_lbs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked stores 0 and unchecked stores 1, mirroring how getDetails maps glLbs "0"
				// to a checked box.
				if (!cb_lbs.isChecked()) {
					lbs = 1;
				}else {
					lbs = 0;
				}
				// Only changes made after a successful load send an update; while TURE is false
				// the flag is just recorded.
				if (TURE) {
					updateDetails();
				}
			}
		});
		cb_wifi.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same inverted mapping as lbs: checked stores 0, unchecked stores 1.
				if (!cb_wifi.isChecked()) {
					wifi = 1;
				}else {
					wifi = 0;
				}
				if (TURE) {
					updateDetails();
				}
			}
		});
		findViewById(R.id.rl_icon).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfo.this);
				LayoutInflater inflater = LayoutInflater.from(DeviceInfo.this);
				LinearLayout layout=(LinearLayout) inflater.inflate(R.layout.icon_radio, null, false);
				RadioGroup rg = (RadioGroup)layout.findViewById(R.id.rg);
				// Preselects the button for the current code. Any unknown code falls back to the
				// arrow, though icon keeps its value unless confirm changes it.
				switch (icon) {
				case 100:
					rg.check(R.id.rb_arrow);
					break;
				case 2031:
					rg.check(R.id.rb_pet);
					break;
				case 2032:
					rg.check(R.id.rb_cow);
					break;
				case 2033:
					rg.check(R.id.rb_sheep);;
					break;default:
						rg.check(R.id.rb_arrow);
				}
				
				builder.setTitle(R.string.detail_icon).setView(layout)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Maps the chosen button back to its code. If no button is checked, icon
						// stays unchanged, and the update is sent either way.
						switch(rg.getCheckedRadioButtonId()){
						case R.id.rb_arrow:
							icon=100;
							break;
						case R.id.rb_pet:
							icon=2031;
							break;
						case R.id.rb_cow:
							icon=2032;
							break;
						case R.id.rb_sheep:
							icon=2033;
							break;
						default:
							break;
						}
						updateDetails();
					}
				});
				builder.create();
				builder.show();
			}
		}); 
		// Initial load; TURE is false until its reply succeeds.
		getDetails();
	}
	
	
	/**
	 * 获得车辆信息
	 */
	private void getDetails() {
		WebService s = new WebService(this, 0,true, "GetDetails");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		// The request is keyed by the device selected in AppData and also carries the time zone
		// from AppData.
		hm.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		hm.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		s.addWebServiceListener(new WebServiceListener() {

			@Override
			public void onWebServiceReceive(String method, int id, String result) {
				try {
					JSONObject jo = new JSONObject(result);
					int state = jo.getInt("state");
					switch (id) {
					// Id 0 matches the id passed to the WebService constructor above.
					case 0:
						// State 0 is success. Any other state shows an error toast and leaves TURE
						// false, so checkbox changes send nothing until a load succeeds.
						if (state == 0) {
							tv_name.setText(jo.getString("deviceName"));
							// Name, SN and icon are also stored back into AppData for the selected
							// device.
							AppData.GetInstance(DeviceInfo.this).setSelectedDeviceName(jo.getString("deviceName"));
							tv_imei.setText(jo.getString("sn"));
							AppData.GetInstance(DeviceInfo.this).setSelectedDeviceSN(jo.getString("sn"));
							tv_model.setText(jo.getString("model"));
							tv_sim.setText(jo.getString("simNo"));
							tv_plate.setText(jo.getString("plateNo"));
							tv_driver_name.setText(jo.getString("driverName"));
							tv_contact.setText(jo.getString("contactNo"));
							tv_expiration.setText(jo.getString("expireTime"));
							tv_iccid.setText(jo.getString("iccid"));
							tv_activation.setText(jo.getString("activation"));
							tv_latest_postion.setText(jo.getString("locationTime"));
							// Any glLbs value other than "0", such as "1", unchecks the box and
							// sets lbs to 1.
							if(jo.getString("glLbs").equals("0")){
								lbs=0;
								cb_lbs.setChecked(true);
							}else{
								lbs=1;
								cb_lbs.setChecked(false);
							}
							
							if(jo.getString("glWifi").equals("0")){
								wifi=0;
								cb_wifi.setChecked(true);
							}else{
								wifi=1;
								cb_wifi.setChecked(false);
							}
							icon=jo.getInt("icon2");
							AppData.GetInstance(DeviceInfo.this).setSelectedDeviceIcon(icon);
							// Empty strings are skipped so getDouble is not called on them.
							if(jo.getString("lat").length()>0)
								lat=jo.getDouble("lat");
							if(jo.getString("lng").length()>0)
								lon=jo.getDouble("lng");
							address=jo.getString("address");
							chackicon(icon);
							// Set last, after the setChecked calls above, so those calls cannot
							// trigger updateDetails.
							TURE=true;
						}else{
							Toast.makeText(DeviceInfo.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
						}
						break;
					}
				} catch (JSONException e) {
					// Malformed JSON or a missing key lands here. Views set before the failure
					// keep their new values, and TURE stays false.
					e.printStackTrace();
				}
			}

		});
		s.SyncGet(hm);
	}

	@Override
	public void onClick(View v) {
		// One EditText dialog serves every editable row; the switch fills it with the row's
		// current text and title.
		LinearLayout layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText et=new EditText(this);	
		et.setFocusable(true);
        layout.addView(et);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(v.getId()){
		case R.id.rl_name:
			et.setText(tv_name.getText().toString());
			builder.setTitle(R.string.detail_name);
			break;
		case R.id.rl_sim:
			et.setText(tv_sim.getText().toString());
			builder.setTitle(R.string.detail_sim);
			// Number-only keyboard for the SIM number; the contact row does the same.
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case R.id.rl_latest_postion:
			// This row opens LastedPostion with the time, the coordinates as strings (0.0 becomes
			// "0.0") and the address. It returns before any dialog is built.
			Intent intent = new Intent(this, LastedPostion.class);
			intent.putExtra("time", tv_latest_postion.getText().toString());
			intent.putExtra("lat", String.valueOf(lat));
			intent.putExtra("lon", String.valueOf(lon));
			intent.putExtra("address", address);
			startActivity(intent);
			return;
		case R.id.rl_plate:
			et.setText(tv_plate.getText().toString());
			builder.setTitle(R.string.detail_plate);
			break;
		case R.id.rl_driver_name:
			et.setText(tv_driver_name.getText().toString());
			builder.setTitle(R.string.detail_driver_name);
			break;
		case R.id.rl_contact:
			et.setText(tv_contact.getText().toString());
			builder.setTitle(R.string.detail_contact_number);
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		}
		builder.setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Writes the trimmed text into the matching TextView, which updateDetails then
				// reads. The view shows the new text even if the save later fails.
				switch(v.getId()){
				case R.id.rl_name:
					tv_name.setText(et.getText().toString().trim());
					break;
				case R.id.rl_sim:
					tv_sim.setText(et.getText().toString().trim());
					break;
				case R.id.rl_plate:
					tv_plate.setText(et.getText().toString().trim());
					break;
				case R.id.rl_driver_name:
					tv_driver_name.setText(et.getText().toString().trim());
					break;
				case R.id.rl_contact:
					tv_contact.setText(et.getText().toString().trim());
					break;
				}
				updateDetails();
			}
		});
		builder.create();
		builder.show();
	}
	private void updateDetails() {
		// Sends every editable value at once, read from the TextViews and fields, so a single
		// change resubmits the whole record.
		WebService s = new WebService(this, 0, true, "UpdateDetails");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		hm.put("DeviceIcon", String.valueOf(icon));
		hm.put("DeviceName", tv_name.getText().toString().trim());
		// ICCID is shown but has no edit row here, so it goes back as loaded.
		hm.put("ICCID", tv_iccid.getText().toString().trim());
		hm.put("SimNo", tv_sim.getText().toString().trim());
		hm.put("PlateNo", tv_plate.getText().toString().trim());
		hm.put("DriverName", tv_driver_name.getText().toString().trim());
		hm.put("ContactNo", tv_contact.getText().toString().trim());
		hm.put("GlLBS", lbs);
		hm.put("GlWIFI", wifi);
		
		s.addWebServiceListener(new WebServiceListener() {
			
			@Override
			public void onWebServiceReceive(String method, int id, String result) {
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					int state = jo.getInt("state");
					// 2003 shows the carno_exists message. 2005 is success and reloads with TURE
					// cleared. 3001 logs out. Any other state shows a save-failed toast.
					if (state == 2003) {
						Toast.makeText(DeviceInfo.this, R.string.carno_exists, Toast.LENGTH_LONG).show();
					} else if (state == 2005) {
						Toast.makeText(DeviceInfo.this, R.string.saveSucess, Toast.LENGTH_LONG).show();
						
						// Cleared before reloading so the reload's setChecked calls cannot send
						// another update.
						TURE=false;
						getDetails();
					}else if (state==3001) {
						logout();
					}else {
						Toast.makeText(DeviceInfo.this, R.string.savefailed, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});
		s.SyncGet(hm);
	}
	
	private void chackicon(int state1){
		
		// The resource id comes from CaseData.returnIconInt for this icon code, with fixed
		// arguments 0 and 2.
		int resid=CaseData.returnIconInt(state1, 0, 2);
		
		iv_icon.setBackgroundResource(resid);
		
	}
	
	private void logout() {
		Intent intent=new Intent();
		intent.setClass(this, Login.class);
		// NEW_TASK with CLEAR_TASK clears this activity's task, so Login starts in a fresh one and
		// Back cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
