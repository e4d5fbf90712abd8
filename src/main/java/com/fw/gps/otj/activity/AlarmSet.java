/*
 * Lets the user pick which alarm types to get, whether alerts sound or vibrate, and an alert email
 * address. onCreate restores the boxes from AppData, then attaches listeners; each later toggle
 * calls save(), which sends the full set to "SetWarn". onWebServiceReceive stores the set locally
 * only when that request replies with state 0. The email is changed in two steps: button_Code
 * requests a code from "WarnEmailCheck", and Setemail() sends it with the address to
 * "SaveUserEmail". A background countdown thread and handlerCode share the code button, and
 * onDestroy stops both.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends BActivity implements CompoundButton.OnCheckedChangeListener,WebService.WebServiceListener{
	CheckBox checkBox_alarmVibration;
	CheckBox checkBox_alarmOffline;
	CheckBox checkBox_alarmSOS;
	CheckBox checkBox_alarmLowPower;
	CheckBox checkBox_alarmZoneIn;
	CheckBox checkBox_alarmZoneOut;
	CheckBox checkBox_alarmDisPower;
	CheckBox checkBox_alarmExpire;
	CheckBox checkBox_alarmDisplacement;
	CheckBox checkBox_alarmAlert;
	CheckBox checkBox_alertSound;
	CheckBox checkBox_alertVibration;
	
	CheckBox checkBox_alertemail;
	CheckBox checkBox_alarmSpeeding;
	
	TextView tv_alertemail1;
	ImageView iv_alertemaildel;
	
	EditText editText_UserName;
	EditText editText_Code;
	Button button_Confirm;
	Button button_Code;
	
	RelativeLayout rl_setemail;
	LinearLayout ll_alertemail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		   setContentView(R.layout.activity_alarmset);
		   // The back button only closes the activity; nothing is saved on leaving, since each
		   // change was already sent by save().
		   findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlarmSet.this.finish();
				}
			});
		   editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		   editText_Code = (EditText) findViewById(R.id.editText_Code);
		   button_Confirm = (Button) findViewById(R.id.button_Confirm);
		   button_Code = (Button) findViewById(R.id.button_Code);
		   
			checkBox_alarmVibration = (CheckBox) findViewById(R.id.checkBox_alarmVibration);
			checkBox_alarmOffline = (CheckBox) findViewById(R.id.checkBox_alarmOffline);
			checkBox_alarmSOS = (CheckBox) findViewById(R.id.checkBox_alarmSOS);
			checkBox_alarmLowPower = (CheckBox) findViewById(R.id.checkBox_alarmLowPower);
			checkBox_alarmDisPower = (CheckBox) findViewById(R.id.checkBox_alarmDisPower);
			checkBox_alarmZoneIn = (CheckBox) findViewById(R.id.checkBox_alarmZoneIn);
			checkBox_alarmZoneOut = (CheckBox) findViewById(R.id.checkBox_alarmZoneOut);
			checkBox_alarmExpire = (CheckBox) findViewById(R.id.checkBox_alarmExpire);
			checkBox_alarmSpeeding = (CheckBox) findViewById(R.id.checkBox_alarmSpeeding);
			checkBox_alarmDisplacement = (CheckBox) findViewById(R.id.checkBox_alarmDisplacement);
			checkBox_alertemail = (CheckBox) findViewById(R.id.checkBox_alertemail);
			iv_alertemaildel = (ImageView) findViewById(R.id.iv_alertemaildel);
			tv_alertemail1 = (TextView) findViewById(R.id.tv_alertemail1);
			rl_setemail = (RelativeLayout) findViewById(R.id.rl_setemail);
			ll_alertemail = (LinearLayout) findViewById(R.id.ll_alertemail);
			
			
			// Shows the stored email, or the alertemail hint when it is null or empty, so the
			// field never appears blank with no prompt.
			tv_alertemail1.setText(AppData.GetInstance(this).getemail());
			if(AppData.GetInstance(this).getemail()==null || AppData.GetInstance(this).getemail().length()==0)
				tv_alertemail1.setHint(R.string.alertemail);
			
			// Tapping the email text opens the rl_setemail panel, and tapping the panel itself
			// closes it; save() also closes it.
			tv_alertemail1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					rl_setemail.setVisibility(View.VISIBLE);
					
				}
			});
			rl_setemail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rl_setemail.setVisibility(View.GONE);
					
				}
			});
			button_Code.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The client checks only that the address is not empty; the server reports a
					// bad format with state -1.
					if(editText_UserName.getText().toString().length()==0)
					{
						Toast.makeText(AlarmSet.this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
						return;
					}
					// The button is not disabled while this request is pending; it is disabled
					// only by the first countdown message, 59.
					WebService web =new WebService(AlarmSet.this,11,false,"WarnEmailCheck");
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("Email", editText_UserName.getText().toString());
					web.addWebServiceListener(new WebService.WebServiceListener() {
						
						@Override
						public void onWebServiceReceive(String method, int id, String result) {
							try {
								JSONObject jObject = new JSONObject(result);
								int state = jObject.getInt("state");
								// Only state 1 starts the countdown; -1, -2 and -3 show a toast
								// and leave the button as it is.
								if(state==1)
								{
									// Interrupting an earlier countdown makes its sleep throw, so
									// its loop breaks and only one thread posts to handlerCode.
									// For example, a second success at 30 seconds restarts the
									// display at 59.
									if(codeThread!=null)
										codeThread.interrupt();
									codeThread = new Thread(new Runnable() {
										@Override
										public void run() {
											// counts down 59..0; 0 re-enables the button
											for(int i=59;i>=0;i--)
											{
												try {
													handlerCode.sendEmptyMessage(i);
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													e.printStackTrace();
													break;
												}
												
											}
											
										}
									});
									codeThread.start();
									Toast.makeText(AlarmSet.this, R.string.code_sendSuccess, Toast.LENGTH_LONG).show();
								}else if(state==-1)
								{
									Toast.makeText(AlarmSet.this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
								}else if(state==-2)
								{
									Toast.makeText(AlarmSet.this, R.string.email_is_exits, Toast.LENGTH_LONG).show();
								}else if(state==-3)
								{
									Toast.makeText(AlarmSet.this, R.string.code_frequently, Toast.LENGTH_LONG).show();
								}else{
									// Any other state sends -1, which handlerCode treats like 0
									// and restores the button to its "send code" look.
									handlerCode.sendEmptyMessage(-1);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					web.SyncGet(hm);
					
				}
			});
			button_Confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Setemail();
				}
			});
			iv_alertemaildel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Delemail();
				}
			});
			
			// The email row is shown only when the stored flag equals the string "1"; any other
			// value, including "0", hides it.
			if(AppData.GetInstance(this).getisEmailWarn().equals("1"))
				ll_alertemail.setVisibility(View.VISIBLE);
			else
				ll_alertemail.setVisibility(View.GONE);
			
			// The stored set is 14 "0"/"1" fields joined by "-", in the same order save() builds.
			// Only fields 3 to 13 are read here. Fields 0 to 2 (alert, sound, vibration) come from
			// elsewhere. A string with fewer than 13 fields or a non-numeric field throws here;
			// without field 13 the email box stays unchecked.
			String alarmSet2 = AppData.GetInstance(this).getAlarmSet2();
			String[] alarmSetArr2 = alarmSet2.split("-");

			checkBox_alarmSOS.setChecked(Integer.parseInt(alarmSetArr2[3])==1);
			checkBox_alarmOffline.setChecked(Integer.parseInt(alarmSetArr2[4])==1);
			checkBox_alarmLowPower.setChecked(Integer.parseInt(alarmSetArr2[5])==1);
			checkBox_alarmZoneIn.setChecked(Integer.parseInt(alarmSetArr2[6])==1);
			checkBox_alarmZoneOut.setChecked(Integer.parseInt(alarmSetArr2[7])==1);
			checkBox_alarmDisPower.setChecked(Integer.parseInt(alarmSetArr2[8])==1);
			checkBox_alarmExpire.setChecked(Integer.parseInt(alarmSetArr2[9])==1);
			checkBox_alarmVibration.setChecked(Integer.parseInt(alarmSetArr2[10])==1);
			checkBox_alarmDisplacement.setChecked(Integer.parseInt(alarmSetArr2[11])==1);
			checkBox_alarmSpeeding.setChecked(Integer.parseInt(alarmSetArr2[12])==1);
			checkBox_alertemail.setChecked(alarmSetArr2.length>13 && Integer.parseInt(alarmSetArr2[13])==1);
			
			// These three boxes come from separate AppData booleans, not from the dash-separated
			// string read above.
			checkBox_alarmAlert = (CheckBox) findViewById(R.id.checkBox_alarmAlert);
			checkBox_alertSound = (CheckBox) findViewById(R.id.checkBox_alertSound);
			checkBox_alertVibration = (CheckBox) findViewById(R.id.checkBox_alertVibration);
			checkBox_alarmAlert.setChecked(AppData.GetInstance(this).getAlarmAlert());
			checkBox_alertSound.setChecked(AppData.GetInstance(this).getAlertSound());
			checkBox_alertVibration.setChecked(AppData.GetInstance(this).getAlertVibration());
			
			// When alert is off, sound and vibration are forced off and disabled, matching the
			// rule onCheckedChanged applies later.
			if(!checkBox_alarmAlert.isChecked()){
				checkBox_alertSound.setChecked(false);
				checkBox_alertVibration.setChecked(false);
				checkBox_alertSound.setEnabled(false);
				checkBox_alertVibration.setEnabled(false);
			}
			// Listeners are attached only after every box is restored, so the setChecked calls
			// above do not send a "SetWarn" request.
			checkBox_alarmSOS.setOnCheckedChangeListener(this);
			checkBox_alarmOffline.setOnCheckedChangeListener(this);
			checkBox_alarmLowPower.setOnCheckedChangeListener(this);
			checkBox_alarmZoneIn.setOnCheckedChangeListener(this);
			checkBox_alarmZoneOut.setOnCheckedChangeListener(this);
			checkBox_alarmDisPower.setOnCheckedChangeListener(this);
			checkBox_alarmExpire.setOnCheckedChangeListener(this);
			checkBox_alarmVibration.setOnCheckedChangeListener(this);
			checkBox_alarmSpeeding.setOnCheckedChangeListener(this);
			
			checkBox_alarmDisplacement.setOnCheckedChangeListener(this);
			checkBox_alarmDisplacement.setOnCheckedChangeListener(this);
			// The email box has its own listener. Switching it off saves at once. Switching it on
			// saves only when an address is already shown.
			checkBox_alertemail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(!checkBox_alertemail.isChecked())
					{
						save();
					}else{
						
						// With no address, the panel opens instead and no request is sent. The box
						// stays checked on screen until Setemail succeeds and its save() sends the
						// set.
						if(tv_alertemail1.getText().toString()==null || tv_alertemail1.getText().toString().length()==0)
						{
							rl_setemail.setVisibility(View.VISIBLE);
						}else{
							save();
						}
					}
				}
			});
			
			checkBox_alarmAlert.setOnCheckedChangeListener(this);
			checkBox_alertSound.setOnCheckedChangeListener(this);
			checkBox_alertVibration.setOnCheckedChangeListener(this);
			
	}
	/**
	 * Shared by every registered box. It first applies the alert rule to sound and vibration, then
	 * sends the whole set, whichever box changed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// setChecked fires this listener again only when a box actually changes. For example,
		// turning alert off while sound and vibration are both on nests two more calls, so save()
		// runs three times.
		if(!checkBox_alarmAlert.isChecked()){
			checkBox_alertSound.setChecked(false);
			checkBox_alertVibration.setChecked(false);
			checkBox_alertSound.setEnabled(false);
			checkBox_alertVibration.setEnabled(false);
		}else{
			checkBox_alertSound.setEnabled(true);
			checkBox_alertVibration.setEnabled(true);
		}
		save();
	}	

	
	/**
	 * Both fields must be non-empty before anything is sent; the server decides whether the code
	 * is wrong (-1), the address is taken (-2) or the code has expired (-3).
	 */
	protected void Setemail() {
		if(editText_UserName.getText().toString().length()==0)
		{
			Toast.makeText(this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
			return ;
		}
		if(editText_Code.getText().toString().length()==0)
		{
			Toast.makeText(this, R.string.intput_code_empty, Toast.LENGTH_LONG).show();
			return ;
		}
		
		WebService web = new WebService(this, 12,false,"SaveUserEmail");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("UserID", AppData.GetInstance(this).getOUserId());
		hm.put("CheckNumber", editText_Code.getText().toString());
		hm.put("Email", editText_UserName.getText().toString());
		web.addWebServiceListener(new WebService.WebServiceListener() {
			
			@Override
			public void onWebServiceReceive(String method, int id, String result) {
				try {
					JSONObject jObject = new JSONObject(result);
					int state = jObject.getInt("state");
					// On success, the address is shown and stored before save() runs. save() also
					// hides the panel, so the email box's checked state is sent along with the
					// rest.
					if(state==1)
					{
						tv_alertemail1.setText(editText_UserName.getText().toString());
						AppData.GetInstance(AlarmSet.this).setemail(editText_UserName.getText().toString());
						Toast.makeText(AlarmSet.this, R.string.change_email_success, Toast.LENGTH_LONG).show();
						save();
					}else if(state==-1)
					{
						Toast.makeText(AlarmSet.this, R.string.code_error, Toast.LENGTH_LONG).show();
					}else if(state==-2)
					{
						Toast.makeText(AlarmSet.this, R.string.email_is_exits, Toast.LENGTH_LONG).show();
					}else if(state==-3)
					{
						Toast.makeText(AlarmSet.this, R.string.code_timeout, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(AlarmSet.this, R.string.change_email_fail, Toast.LENGTH_LONG).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		web.SyncGet(hm);
	}
	
	/**
	 * Asks for confirmation first; cancel only dismisses the dialog.
	 */
	protected void Delemail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.del_email_dis);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Deleting reuses "SaveUserEmail" with an empty address and an empty code; the
				// email checkbox is left as it is.
				WebService web = new WebService(AlarmSet.this, 10,false,"SaveUserEmail");
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("UserID", AppData.GetInstance(AlarmSet.this).getOUserId());
				hm.put("Email", "");
				hm.put("CheckNumber", "");
				web.addWebServiceListener(new WebService.WebServiceListener() {
					
					@Override
					public void onWebServiceReceive(String method, int id, String result) {
						try {
							JSONObject jObject = new JSONObject(result);
							int state = jObject.getInt("state");
							// On success, the hint is restored because the text is now empty,
							// matching what onCreate shows for an empty stored email.
							if(state==1)
							{
								tv_alertemail1.setText("");
								tv_alertemail1.setHint(R.string.alertemail);
								AppData.GetInstance(AlarmSet.this).setemail("");
								Toast.makeText(AlarmSet.this, R.string.deleteSuccess, Toast.LENGTH_LONG).show();
							}else
								Toast.makeText(AlarmSet.this, R.string.deleteFailed, Toast.LENGTH_LONG).show();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				web.SyncGet(hm);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sends all 14 flags in one request, so every toggle resends the full set, not just the box
	 * that changed.
	 */
	private void save(){
		rl_setemail.setVisibility(View.GONE);
		WebService web = new WebService(AlarmSet.this, 1,false,"SetWarn");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		// Login type 0 sends the user id, and any other type sends the selected device, with the
		// type passed as TypeID.
		if(AppData.GetInstance(AlarmSet.this).getLoginType()==0)
			hm.put("ID",AppData.GetInstance(AlarmSet.this).getOUserId());
		else
			hm.put("ID", AppData.GetInstance(AlarmSet.this).getSelectedDevice());
		hm.put("TypeID",AppData.GetInstance(AlarmSet.this).getLoginType());
		// Field order must match the indices read in onCreate. For example, with only SOS and
		// speeding checked and alert on, this gives "1-0-0-1-0-0-0-0-0-0-0-0-1-0".
		hm.put("WarnStr", (checkBox_alarmAlert.isChecked()?"1":"0")+"-"+
				(checkBox_alertSound.isChecked()?"1":"0")+"-"+
				(checkBox_alertVibration.isChecked()?"1":"0")+"-"+
				(checkBox_alarmSOS.isChecked()?"1":"0")+"-"+
				(checkBox_alarmOffline.isChecked()?"1":"0")+"-"+
				(checkBox_alarmLowPower.isChecked()?"1":"0")+"-"+
				(checkBox_alarmZoneIn.isChecked()?"1":"0")+"-"+
				(checkBox_alarmZoneOut.isChecked()?"1":"0")+"-"+
				(checkBox_alarmDisPower.isChecked()?"1":"0")+"-"+
				(checkBox_alarmExpire.isChecked()?"1":"0")+"-"+
				(checkBox_alarmVibration.isChecked()?"1":"0")+"-"+
				(checkBox_alarmDisplacement.isChecked()?"1":"0")+"-"+
				(checkBox_alarmSpeeding.isChecked()?"1":"0")+"-"+
				(checkBox_alertemail.isChecked()?"1":"0"));
		// The activity itself handles the reply, so onWebServiceReceive below receives only
		// "SetWarn" results.
		web.addWebServiceListener(AlarmSet.this);
		web.SyncGet(hm);
	}
	/**
	 * Unlike the email requests, which succeed with state 1, "SetWarn" counts as successful only
	 * with state 0. The boxes are read again when the reply arrives, so the stored set matches the
	 * screen at that moment.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jObject = new JSONObject(result);
			int state = jObject.getInt("state");
			if(state == 0)
			{
				// Uses the same 14-field order that onCreate reads, so the next launch restores
				// these boxes.
				AppData.GetInstance(AlarmSet.this).setAlarmSet2((checkBox_alarmAlert.isChecked()?"1":"0")+"-"+
						(checkBox_alertSound.isChecked()?"1":"0")+"-"+
						(checkBox_alertVibration.isChecked()?"1":"0")+"-"+
						(checkBox_alarmSOS.isChecked()?"1":"0")+"-"+
						(checkBox_alarmOffline.isChecked()?"1":"0")+"-"+
						(checkBox_alarmLowPower.isChecked()?"1":"0")+"-"+
						(checkBox_alarmZoneIn.isChecked()?"1":"0")+"-"+
						(checkBox_alarmZoneOut.isChecked()?"1":"0")+"-"+
						(checkBox_alarmDisPower.isChecked()?"1":"0")+"-"+
						(checkBox_alarmExpire.isChecked()?"1":"0")+"-"+
						(checkBox_alarmVibration.isChecked()?"1":"0")+"-"+
						(checkBox_alarmDisplacement.isChecked()?"1":"0")+"-"+
						(checkBox_alarmSpeeding.isChecked()?"1":"0")+"-"+
						(checkBox_alertemail.isChecked()?"1":"0"));
				// A separate four-character string in the order vibration, offline, displacement,
				// speeding, where a checked box gives "0". For example, with only vibration and
				// speeding checked, it stores "0110".
				AppData.GetInstance(AlarmSet.this).setAlarmSet((checkBox_alarmVibration.isChecked()?"0":"1")+(checkBox_alarmOffline.isChecked()?"0":"1")+(checkBox_alarmDisplacement.isChecked()?"0":"1")+(checkBox_alarmSpeeding.isChecked()?"0":"1"));
				AppData.GetInstance(AlarmSet.this).setAlarmAlert(checkBox_alarmAlert.isChecked());
				AppData.GetInstance(AlarmSet.this).setAlertSound(checkBox_alertSound.isChecked());
				AppData.GetInstance(AlarmSet.this).setAlertVibration(checkBox_alertVibration.isChecked());
				Toast.makeText(AlarmSet.this, R.string.saveSucess, 3000).show();
			}else {
				// Any other state leaves AppData unchanged, so the next launch restores the last
				// set that was accepted. A reply that is not valid JSON only prints the stack
				// trace.
				Toast.makeText(AlarmSet.this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Interrupting stops the countdown loop, and clearing the queue drops messages already
		// posted, so the button is not updated after the activity is destroyed.
		if(codeThread!=null)
			codeThread.interrupt();
		handlerCode.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Holds the latest countdown thread; it is replaced on each successful code request and
	 * interrupted before replacement.
	 */
	private Thread codeThread = null;
	// msg.what is the remaining countdown in seconds; -1 or 0 resets the button
	private Handler handlerCode = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 is the countdown's last message and -1 comes from an unexpected server state; both
			// make the button clickable again.
			if (msg.what == -1 || msg.what == 0) {
				button_Code.setText(R.string.sendCode);
				button_Code.setTextColor(Color.rgb(64, 112, 1));
				button_Code.setBackgroundResource(R.mipmap.ic_code_yellowbox);
				button_Code.setEnabled(true);
				
			} else {
				// Any other value is the seconds left. For example, 42 shows "42" followed by the
				// codeDetail text, in gray with the button disabled.
				button_Code.setText(msg.what + getResources().getString(R.string.codeDetail));
				button_Code.setTextColor(Color.rgb(155, 155, 155));
				button_Code.setBackgroundResource(R.mipmap.btn_gray_verification);
				button_Code.setEnabled(false);
			}
		}
	};

}
