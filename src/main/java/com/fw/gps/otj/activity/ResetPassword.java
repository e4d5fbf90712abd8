/*
 * Lets a user reset a forgotten password in two steps: request a verification code for an email
 * address, then send that code with a new password. Each button press builds a WebService request
 * and handles the JSON reply, whose integer "state" picks a toast or the next step. A successful
 * code request starts a background countdown thread that posts the seconds left to handlerCode,
 * which relabels and disables the code button until the count reaches 0. codeThread and
 * handlerCode are shared between the click handlers and onDestroy, which stops the countdown and
 * drops queued messages. The contact button fetches contact details and opens Provider.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends Activity implements View.OnClickListener {
	private EditText editText_UserName;
	private EditText editText_Code;
	private EditText editText_Password;
	private CheckBox checkBox_Password;
	private EditText editText_CPassword;
	private CheckBox checkBox_CPassword;
	private Button button_Confirm;
	private Button button_Code;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.resetpassword);
		
		editText_UserName = (EditText) this.findViewById(R.id.editText_UserName);
		editText_Code = (EditText) this.findViewById(R.id.editText_Code);
		editText_Password = (EditText) this.findViewById(R.id.editText_Password);
		checkBox_Password = (CheckBox) this.findViewById(R.id.checkBox_Password);
		editText_CPassword = (EditText) this.findViewById(R.id.editText_CPassword);
		checkBox_CPassword = (CheckBox) this.findViewById(R.id.checkBox_CPassword);
		editText_Password.setTypeface(Typeface.DEFAULT);
		editText_CPassword.setTypeface(Typeface.DEFAULT);
		button_Confirm = (Button) this.findViewById(R.id.button_Confirm);
		button_Code  = (Button) this.findViewById(R.id.button_Code);
		
		button_Confirm.setOnClickListener(this);
		button_Code.setOnClickListener(this);
		
		this.findViewById(R.id.button_back).setOnClickListener(this);
		this.findViewById(R.id.btn_contact).setOnClickListener(this);
		
		// Checked shows the password as plain text and unchecked masks it again; the confirmation
		// field has its own checkbox that works the same way.
		checkBox_Password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked )
				{
					editText_Password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					editText_Password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		checkBox_CPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked )
				{
					editText_CPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					editText_CPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		
	}
	
	@Override
	protected void onDestroy()
	{
		// Interrupting the countdown makes its sleep throw, so its loop breaks instead of posting
		// more updates. Removing pending messages keeps handlerCode from touching the button after
		// the screen is gone.
		if( codeThread != null )
		{
			codeThread.interrupt();
		}
		handlerCode.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View arg0) {
		// Each case builds its own WebService and listener, and the listener parses a JSON reply
		// whose integer "state" decides the outcome.
		switch (arg0.getId()) {
		case R.id.btn_contact:
		{
			WebService webService = new WebService(this, 0, true, "GetService");
			HashMap<String, Object> parame = new HashMap<String, Object>();
			webService.addWebServiceListener(new WebService.WebServiceListener() {
				@Override
				public void onWebServiceReceive(String method, int id, String result) {
					try{
						JSONObject json = new JSONObject(result);
						int state = json.getInt("state");
						Intent intent = new Intent(ResetPassword.this, Provider.class);
				    	// Any state other than 0 still opens Provider, but with no extras, so
				    	// Provider has to cope with missing email and phone. A JSON error opens
				    	// nothing.
				    	if( state == 0 )
						{
				    		intent.putExtra("email", json.getString("emial"));
				    		intent.putExtra("phone", json.getString("phone"));
						}
				    	startActivity(intent);
					}catch( JSONException e){
						e.printStackTrace();
					}
				}
			});
			webService.SyncGet(parame);
			break;
		}
		case R.id.button_back:
		{
			finish();
			break;
		}
		case R.id.button_Code:
		{
			// Only an empty field is rejected here; a badly formed address comes back from the
			// server as state -1 and gets the same toast.
			if( editText_UserName.getText().toString().length() == 0)
			{
				Toast.makeText(ResetPassword.this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
				return ;
			}

			WebService webService = new WebService(this, 0, true, "ForgotCheck");
			HashMap<String, Object> parame = new HashMap<String, Object>();
			parame.put("Email", editText_UserName.getText().toString());
			// The device's default locale as a string, such as "en_US".
			parame.put("Language", Locale.getDefault().toString());
			webService.addWebServiceListener(new WebService.WebServiceListener() {
				@Override
				public void onWebServiceReceive(String method, int id, String result) {
					try{
						JSONObject json = new JSONObject(result);
						int state = json.getInt("state");
						// State 1 means the code was sent: the countdown starts and the button is
						// locked until it ends.
						if( state == 1 )
						{
							// Stops any countdown still running, so only one thread updates the
							// button at a time.
							if( codeThread != null )
							{
								codeThread.interrupt();
							}
							// Counts down 60 seconds before the code can be requested again
							codeThread = new Thread( new Runnable() {
								@Override
								public void run() {
								 	// Decrements before posting, so the messages run 59, 58, down
								 	// to 0, one per second, sixty in all; the final 0 makes
								 	// handlerCode restore the button.
								 	int i = 60;
						            while ( i > 0 ) {
						               i--;
						               try {
						                   handlerCode.sendEmptyMessage(i);
						                   Thread.sleep(1000);
						               }
						               catch (InterruptedException e)
						               {
						                   // An interrupted countdown stops without sending 0.
						                   // That happens when a new countdown replaces it, and
						                   // the new one takes over the button, or when the
						                   // screen is destroyed.
						                   e.printStackTrace();
						                   break;
						               }
						            }
								}
							});
							codeThread.start();
							Toast.makeText(ResetPassword.this, R.string.code_sendSuccess, Toast.LENGTH_LONG).show();
						}
						else if( state == -1 )
						{
							Toast.makeText(ResetPassword.this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
						}
						else if( state == -2 )
						{
							Toast.makeText(ResetPassword.this, R.string.user_not_exits, Toast.LENGTH_LONG).show();
						}
						else if( state == -3 )
						{
							Toast.makeText(ResetPassword.this, R.string.code_frequently, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Any state not listed above posts -1, which re-enables the code
							// button at once.
							handlerCode.sendEmptyMessage(-1);
						}
					}catch( JSONException e){
						e.printStackTrace();
					}
				}
			});
			webService.SyncGet(parame);
			break;
		}
		case R.id.button_Confirm:
		{
			// Checks run in this order and stop at the first failure: email present, code present,
			// password present, trimmed password at least 6 characters, not a listed common
			// password, then the password equals the confirmation.
			if( editText_UserName.getText().toString().length() == 0)
			{
				Toast.makeText(ResetPassword.this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
				return ;
			}

			if( editText_Code.getText().toString().length() == 0)
			{
				Toast.makeText(ResetPassword.this, R.string.intput_code_empty, Toast.LENGTH_LONG).show();
				return ;
			}
			
			if( editText_Password.getText().toString().length() == 0)
			{
				Toast.makeText(ResetPassword.this, R.string.intput_password_empty, Toast.LENGTH_LONG).show();
				return ;
			}
			// The length and common-password checks use the trimmed text. For example, " 12345 "
			// trims to 5 characters and is rejected. The confirmation comparison and the request
			// both use the field text exactly as typed.
			final String password = editText_Password.getText().toString().trim();
			if (password.length() < 6) {
				Toast.makeText(this, R.string.new_password_length_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if (password.trim().equals("123") || password.trim().equals("111") || password.trim().equals("888888")
					|| password.trim().equals("666666") || password.trim().equals("123123")
					|| password.trim().equals("123456")) {
				Toast.makeText(this, getResources().getString(R.string.password_simple_ps), Toast.LENGTH_LONG).show();
				return;
			}
			
			if( !editText_Password.getText().toString().equals(editText_CPassword.getText().toString()) )
			{
				Toast.makeText(ResetPassword.this, R.string.confirm_password_error, Toast.LENGTH_LONG).show();
				return ;
			}

			// The email, the code and the new password all go to the Forgot method in one request.
			WebService webService = new WebService(this, 0, true, "Forgot");
			HashMap<String, Object> parame = new HashMap<String, Object>();
			parame.put("Email", editText_UserName.getText().toString());
			parame.put("checkNumber", editText_Code.getText().toString());
			parame.put("passWord",editText_Password.getText().toString());
			webService.addWebServiceListener(new WebService.WebServiceListener() {
				@Override
				public void onWebServiceReceive(String method, int id, String result) {
					try{
						JSONObject json = new JSONObject(result);
						int state = json.getInt("state");
						// Success shows a toast and closes the screen. States -1 to -4 each map to
						// a toast, and any other state gives no feedback.
						if( state == 1 )
						{
							Toast.makeText(ResetPassword.this, R.string.reset_password_success, Toast.LENGTH_LONG).show();
							finish() ;
						}
						else if( state == -1 )
						{
							Toast.makeText(ResetPassword.this, R.string.parameter_error, Toast.LENGTH_LONG).show();
						}
						else if( state == -2 )
						{
							Toast.makeText(ResetPassword.this, R.string.user_not_exits, Toast.LENGTH_LONG).show();
						}
						else if( state == -3 )
						{
							Toast.makeText(ResetPassword.this, R.string.code_timeout, Toast.LENGTH_LONG).show();
						}
						else if( state == -4 )
						{
							Toast.makeText(ResetPassword.this, R.string.code_error, Toast.LENGTH_LONG).show();
						}
					}catch( JSONException e){
						e.printStackTrace();
					}
				}
			});
			webService.SyncGet(parame);
			break;
		}
		
		default:
			break;
		}
	}
	
	/**
	 * The most recent countdown thread, or null before the first successful code request. It is
	 * replaced on each new request, and onDestroy interrupts it.
	 */
	private Thread codeThread = null;
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the main thread even though the countdown thread posts to it. msg.what is the number of
	 * seconds left; -1 and 0 mean the button should be usable again.
	 */
	private Handler handlerCode = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if( msg.what == -1 || msg.what == 0 )
			{
				button_Code.setText("");
				button_Code.setText( R.string.sendCode);
				button_Code.setTextColor(getResources().getColor(R.color.white));
				button_Code.setBackgroundResource(R.mipmap.btn_code_nor);
				button_Code.setEnabled(true);
			}
			else
			{
				// For example, 42 shows "42" followed by the codeDetail1 text, uses the pressed
				// background, and keeps the button disabled.
				button_Code.setText(msg.what + getResources().getString(R.string.codeDetail1));
				button_Code.setTextColor(getResources().getColor(R.color.theme));
				button_Code.setBackgroundResource(R.mipmap.btn_code_pre);
				button_Code.setEnabled(false);
			}
		}
	};
}
