/*
 * Handles account registration. The user enters a login name and requests a verification code,
 * then chooses and confirms a password and submits. On success the screen logs in with the same
 * values, stores the returned profile settings in AppData and opens AddDevice. Each server call
 * builds a WebService with a parameter map and a listener, then reads the integer "state" field
 * from the JSON reply. A successful code request starts a background thread that posts one message
 * per second to handlerCode, which runs a countdown on button_Code; onDestroy interrupts that
 * thread and drops any pending messages.
 */
package com.fw.gps.otj.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg extends Activity implements OnClickListener {
	
	
	
	private EditText editText_UserName,editText_Code,editText_Password,editText_CPassword;
	private CheckBox checkBox_Password,checkBox_CPassword;
	private Button button_Confirm,button_Code;
	/**
	 * Kept in a field so that a new code request, or onDestroy, can interrupt the countdown that
	 * is still running.
	 */
	private Thread codeThread=null;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg);
		
		editText_UserName=(EditText) findViewById(R.id.editText_UserName);
		editText_Code=(EditText) findViewById(R.id.editText_Code);
		editText_Password=(EditText) findViewById(R.id.editText_Password);
		checkBox_Password=(CheckBox) findViewById(R.id.checkBox_Password);
		editText_CPassword=(EditText) findViewById(R.id.editText_CPassword);
		checkBox_CPassword=(CheckBox) findViewById(R.id.checkBox_CPassword);
		// Sets both password fields to the default typeface explicitly, so they match the other
		// inputs whatever typeface the layout's input type would give them.
		editText_Password.setTypeface(Typeface.DEFAULT);
		editText_CPassword.setTypeface(Typeface.DEFAULT);
		
		button_Confirm=(Button) findViewById(R.id.button_Confirm);
		button_Code=(Button) findViewById(R.id.button_Code);
		
		button_Confirm.setOnClickListener(this);
		button_Code.setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		// Tapping the rl_reg view closes the screen, the same as the back button (see onClick).
		findViewById(R.id.rl_reg).setOnClickListener(this);
		findViewById(R.id.btn_contact).setOnClickListener(this);
		
		// When checked, the password is shown as plain text; when unchecked, it is masked again.
		checkBox_Password.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					editText_Password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					editText_Password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				
			}
		});
		
		checkBox_CPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					editText_CPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					editText_CPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_back:
		case R.id.rl_reg:
			finish();
			break;
		case R.id.btn_contact:
			// GetService is called with an empty parameter map.
			WebService webService_getservice = new WebService(Reg.this,
					0, true, "GetService");
			HashMap<String, Object> properties_getservice = new HashMap<String, Object>();
			webService_getservice.addWebServiceListener(new WebServiceListener() {
				public void onWebServiceReceive(String method, int id, String resultString) {
					try {
						JSONObject result = new JSONObject(resultString);
						int state = result.getInt("state");
						Intent intent = new Intent(Reg.this, Provider.class);
						// Provider opens for any parsed reply, but email and phone extras are
						// attached only when state is 0; the email value is read from the "emial"
						// key.
						if (state == 0) {
							intent.putExtra("email", result.getString("emial"));
							intent.putExtra("phone", result.getString("phone"));
						}
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			webService_getservice.SyncGet(properties_getservice);
			break;
		case R.id.button_Code:
			// The name is only checked for being empty here; the server reports a bad format as
			// state -1.
			if(editText_UserName.getText().toString().length()==0){
				Toast.makeText(Reg.this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
				return;
			}
			WebService webService_SendCode = new WebService(Reg.this,
					0, true, "RegisterCheck");
			HashMap<String, Object> properties_SendCode = new HashMap<String, Object>();
			properties_SendCode.put("Email", editText_UserName.getText().toString());
			// The default locale string, such as "en_US", is passed as the language for the code.
			properties_SendCode.put("Language", Locale.getDefault().toString());
			webService_SendCode.addWebServiceListener(new WebServiceListener() {
				public void onWebServiceReceive(String method, int id, String resultString) {
					try {
						JSONObject result = new JSONObject(resultString);
						int state = result.getInt("state");
						// State 1 means the code was sent. Any earlier countdown thread is
						// interrupted first, so two threads never post to the same button at once.
						if(state==1){
							if(codeThread!=null)
								codeThread.interrupt();
							codeThread=new Thread(new Runnable() {
								
								@Override
								public void run() {
									// Because of the post-decrement, the check tests 60 and then i
									// becomes 59. The thread posts 59, 58 … 0, one per second, and
									// the final 0 re-enables the button in handlerCode. An
									// interrupt ends the loop early.
									int i=60;
									while(i-- >0){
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
							Toast.makeText(Reg.this, R.string.code_sendSuccess, Toast.LENGTH_LONG).show();
						}else if(state==-1){//邮箱格式错误
							Toast.makeText(Reg.this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
						}else if(state==-2){//用户已经存在
							Toast.makeText(Reg.this, R.string.user_is_exits, Toast.LENGTH_LONG).show();
						}else if(state==-3){//频繁发送验证码
							Toast.makeText(Reg.this, R.string.code_frequently, Toast.LENGTH_LONG).show();
						}else{
							// Any unlisted state posts -1, which resets the button just like a
							// finished countdown.
							handlerCode.sendEmptyMessage(-1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			webService_SendCode.SyncGet(properties_SendCode);
			break;
		case R.id.button_Confirm:
			// Checks run in a fixed order and stop at the first failure: empty name, empty code,
			// empty password, trimmed length under 6, a fixed list of common passwords, and
			// finally whether the confirmation matches.
			if(editText_UserName.getText().toString().length()==0){
				Toast.makeText(this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
				return;
			}
			if(editText_Code.getText().toString().length()==0){
				Toast.makeText(this, R.string.intput_code_empty, Toast.LENGTH_LONG).show();
				return;
			}
			if(editText_Password.getText().toString().length()==0){
				Toast.makeText(this, R.string.intput_password_empty, Toast.LENGTH_LONG).show();
				return;
			}
			String newPassword = editText_Password.getText().toString().trim();
			if(newPassword.length()<6){
				Toast.makeText(this, R.string.new_password_length_error, Toast.LENGTH_SHORT).show();
				return;
			}else if(newPassword.trim().equals("123") || newPassword.trim().equals("111")|| newPassword.trim().equals("888888") ||
					newPassword.trim().equals("666666") || newPassword.trim().equals("123123") || newPassword.trim().equals("123456")){
				Toast.makeText(this, getResources().getString(R.string.password_simple_ps), Toast.LENGTH_LONG).show();
				return;
			}
			else if(!editText_Password.getText().toString().equals(editText_CPassword.getText().toString())){
				Toast.makeText(this, R.string.confirm_password_error, Toast.LENGTH_LONG).show();
				return;
			}
			Calendar now = Calendar.getInstance();
			// The zone is the raw offset plus the daylight offset, converted from milliseconds to
			// minutes. For UTC+5:30 that is 19800000 ms, giving 330 minutes.
			int zone = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 60000; // 分钟
			int hour = zone / 60;
			
			WebService webService_Register=new WebService(Reg.this,0, true, "Register");
			HashMap<String, Object> properties_Register = new HashMap<String, Object>();
			properties_Register.put("LoginName", editText_UserName.getText().toString());
			properties_Register.put("checkNumber", editText_Code.getText().toString());
			properties_Register.put("Pass", editText_Password.getText().toString());
			// Division truncates toward zero, so the hour keeps the sign and the minutes are the
			// absolute remainder. For example, 330 gives "5:30", and -210 gives hour -3 and
			// abs(-210+180)=30, so "-3:30".
			properties_Register.put("GMT", hour+":"+String.format("%02d", Math.abs(zone - hour * 60)));
			webService_Register.addWebServiceListener(new WebServiceListener() {
				public void onWebServiceReceive(String method, int id, String resultString) {
					try {
						JSONObject result = new JSONObject(resultString);
						int state = result.getInt("state");
						// Success logs in straight away with the values still in the fields;
						// states not listed here show nothing.
						if(state==1){//注册成功
							doLogin();
						}else if(state==-1){//验证码错误
							Toast.makeText(Reg.this, R.string.code_error, Toast.LENGTH_LONG).show();
						}else if(state==-2){//用户已经存在
							Toast.makeText(Reg.this, R.string.user_is_exits, Toast.LENGTH_LONG).show();
						}else if(state==-3){//验证码过期
							Toast.makeText(Reg.this, R.string.code_timeout, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			webService_Register.SyncGet(properties_Register);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Logs in with the name and password that were just registered, using the same GMT formatting
	 * as registration. On success it stores the account data and moves on to adding a device;
	 * otherwise it shows a credentials error.
	 */
	private void doLogin() {
		Calendar now = Calendar.getInstance();
		int zone = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 60000;
		int hour = zone / 60;
		// This constructor takes the loading text string where the other calls pass a boolean.
		WebService webService = new WebService(Reg.this, 0, (String) getResources().getText(R.string.loging), "LoginByAndroid");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("Name", editText_UserName.getText().toString());
		properties.put("Pass", editText_Password.getText().toString());
		properties.put("LoginType", 0);
		properties.put("GMT", hour+":"+String.format("%02d", Math.abs(zone - hour * 60)));
		properties.put("LoginAPP", Application.App);
		
		// The push id and channel type stored in AppData are sent along so the server can link
		// this device to the account.
		properties.put("AppID",AppData.GetInstance(this).getPushId());
		properties.put("ChannelType",AppData.GetInstance(this).getPushType());
		webService.addWebServiceListener(new WebServiceListener() {
			public void onWebServiceReceive(String method, int id, String resultString) {
				try {
					JSONObject result = new JSONObject(resultString);
					int state = result.getInt("state");
					// For this call state 0 means success, whereas Register uses 1.
					if (state == 0) {
						AppData.GetInstance(Reg.this).setLoginName(editText_UserName.getText().toString());
						AppData.GetInstance(Reg.this).setUserPass(editText_Password.getText().toString());
						AppData.GetInstance(Reg.this).setLoginType(0);
						JSONObject userinfo = new JSONObject(result.getString("userInfo"));
						String warn = userinfo.getString("warnStr");
								
						//默认全开
						if(null == warn || warn.length() == 0){
							warn = "1-1-1-1-1-1-1-1-1-1-1-1-1-1";
						}
						
						String[] warns = warn.split("-");
						AppData.GetInstance(Reg.this).setAlarmAlert(Integer.parseInt(warns[0]) == 1);
						AppData.GetInstance(Reg.this).setAlertSound(Integer.parseInt(warns[1]) == 1);
						AppData.GetInstance(Reg.this).setAlertVibration(Integer.parseInt(warns[2]) == 1);
						
						int newUserId = userinfo.getInt("userID");
						// If a different account logs in, the stored selected device and its name
						// are cleared, so the previous user's device selection is not carried
						// over.
						if(AppData.GetInstance(Reg.this).getUserId() != newUserId){
							AppData.GetInstance(Reg.this).setSelectedDevice(0);
							AppData.GetInstance(Reg.this).setSelectedDeviceName(null);
						}
						AppData.GetInstance(Reg.this).setUserId(newUserId);
						AppData.GetInstance(Reg.this).setOUserId(newUserId);
						
						
						AppData.GetInstance(Reg.this).setTimeZone(userinfo.getString("timeZone"));
						
						// Each optional field falls back to a fixed default when the reply lacks
						// it. The risk flag is set only when "fkurl" is present, the numeric flags
						// default to 0, the key defaults to "", and isPay is true only for the
						// string "1".
						if (userinfo.has("fkurl")) {
							AppData.GetInstance(Reg.this).setRiskUrl(userinfo.getString("fkurl"));
							AppData.GetInstance(Reg.this).setHasRisk(true);
						} else {
							AppData.GetInstance(Reg.this).setHasRisk(false);
						}
						
						if (userinfo.has("new201710")) {
							AppData.GetInstance(Reg.this).setnew201710(userinfo.getInt("new201710"));
						} else {
							AppData.GetInstance(Reg.this).setnew201710(0);
						}
						if (userinfo.has("new201803")) {
							AppData.GetInstance(Reg.this).setnew201803(userinfo.getInt("new201803"));
						} else {
							AppData.GetInstance(Reg.this).setnew201803(0);
						}
						if (userinfo.has("key2018")) {
							AppData.GetInstance(Reg.this).setkey2018(userinfo.getString("key2018"));
						} else {
							AppData.GetInstance(Reg.this).setkey2018("");
						}
						if (userinfo.has("isPay")) {
							AppData.GetInstance(Reg.this).setIsPay(userinfo.getString("isPay").equals("1"));
						} else {
							AppData.GetInstance(Reg.this).setIsPay(false);
						}

						// Finishing after starting AddDevice removes the registration screen from
						// the back stack.
						Intent intent = new Intent(Reg.this, AddDevice.class);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(Reg.this, R.string.username_or_password_error, Toast.LENGTH_LONG).show();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		webService.SyncGet(properties);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the countdown and removes queued messages, so handlerCode does not update
		// button_Code after the activity is gone.
		if(codeThread!=null)
			codeThread.interrupt();
		handlerCode.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Created during activity construction, so messages are handled on the main thread and may
	 * touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerCode=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A value of -1 (failed request) or 0 (countdown ended) restores the enabled send
			// button. Any positive value shows the seconds left, for example 59 followed by the
			// codeDetail1 text, and keeps the button disabled.
			if(msg.what==-1 || msg.what==0){
				button_Code.setText(R.string.sendCode);
				button_Code.setTextColor(getResources().getColor(R.color.white));
				button_Code.setBackgroundResource(R.mipmap.btn_code_nor);
				button_Code.setEnabled(true);
			}else{
				button_Code.setText(msg.what+getResources().getString(R.string.codeDetail1));
				button_Code.setTextColor(getResources().getColor(R.color.theme));
				button_Code.setBackgroundResource(R.mipmap.btn_code_pre);
				button_Code.setEnabled(false);
			}
		};
	};
	

}
