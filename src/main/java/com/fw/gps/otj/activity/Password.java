/*
 * Lets the user change a password from a three-field form. The save button checks the old
 * password, the new password and its confirmation, and sends the request only when every check
 * passes. The "Type" intent extra picks the target: "0" calls UpdateUserPass with the user ID, and
 * any other value calls UpdateDevicePass with the selected device ID. The activity registers
 * itself as the listener, so onWebServiceReceive handles the reply for either call.
 */
package com.fw.gps.otj.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

public class Password extends BActivity implements
		WebService.WebServiceListener {
	private EditText editText_password;
	
	private EditText editText_newpassword;
	private EditText editText_newpassword2;
	/**
	 * Read once in onCreate; the save handler compares it with "0" to choose between the user and
	 * device password calls.
	 */
	String Type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.password);
		
		Type=getIntent().getStringExtra("Type");

		editText_password = (EditText) findViewById(R.id.editText_password);
		editText_newpassword = (EditText) findViewById(R.id.editText_newpassword);
		editText_newpassword2 = (EditText) findViewById(R.id.editText_newpassword2);
		editText_password.setTypeface(Typeface.DEFAULT);
		editText_newpassword.setTypeface(Typeface.DEFAULT);
		editText_newpassword2.setTypeface(Typeface.DEFAULT);
		
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v1) {
						finish();
					}
				});

		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v1) {
						// The checks run in order, and each failure shows a message and returns,
						// so at most one message appears and no request is sent.
						if (editText_password.getText().toString().trim()
								.length() == 0) {
							Toast.makeText(Password.this,
									R.string.old_password_cannot_be_empty, 3000)
									.show();
							return;
						}
						if (editText_newpassword.getText().toString().trim()
								.length() == 0) {
							Toast.makeText(Password.this,
									R.string.new_password_cannot_be_empty, 3000)
									.show();
							return;
						}

						String NewPass = editText_newpassword.getText()
								.toString().trim();
						// Length is counted after trimming, so " 12345 " (5 characters) is
						// rejected while "123456" passes.
						if (NewPass.length() < 6) {
							Toast.makeText(
									Password.this,
									R.string.new_password_length_error,
									Toast.LENGTH_SHORT).show();
							return;
						}
						// When Application.isLog is true, the common-password list is not checked.
						// Only "123123", "123456", "666666" and "888888" can reach that list,
						// since "123" and "111" already fail the six-character check.
						if(Application.isLog){
						}else{
							if(NewPass.trim().equals("123")||NewPass.trim().equals("111")||NewPass.trim().equals("888888")||
									NewPass.trim().equals("666666")||NewPass.trim().equals("123123")||NewPass.trim().equals("123456")){
								Toast.makeText(Password.this, getResources().getString(R.string.password_simple_ps2), Toast.LENGTH_LONG).show();
								return;
							}
						}

						// Both fields are trimmed before comparing, so trailing spaces in either
						// one do not count as a mismatch.
						if (editText_newpassword2.getText().toString().trim()
								.equals(editText_newpassword.getText()
										.toString().trim()) == false) {
							Toast.makeText(Password.this,
									R.string.confirm_password_error, 3000)
									.show();
							return;
						}
						if(Type.equals("0")){
							WebService ws = new WebService(Password.this, 0, true,
									"UpdateUserPass");
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("UserID", AppData.GetInstance(
									Password.this).getOUserId());
							// The trimmed values are sent, the same ones the checks above tested.
							params.put("OldPass", editText_password.getText()
									.toString().trim());
							params.put("NewPass", editText_newpassword.getText()
									.toString().trim());
							ws.addWebServiceListener(Password.this);
							ws.SyncGet(params);
						}else{
							WebService ws = new WebService(Password.this, 0, true,
									"UpdateDevicePass");
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("DeviceID", AppData.GetInstance(
									Password.this).getSelectedDevice());
							params.put("OldPass", editText_password.getText()
									.toString().trim());
							params.put("NewPass", editText_newpassword.getText()
									.toString().trim());
							ws.addWebServiceListener(Password.this);
							ws.SyncGet(params);
						}

					}
				});

	}

	/**
	 * A reply equal to 1 means success. The saved password is read again from the field, which
	 * gives the trimmed new value that was sent. Any other number keeps the screen open for
	 * another try, and a non-numeric reply makes parseInt throw NumberFormatException.
	 */
	public void onWebServiceReceive(String method, int id, final String result) {
		if (Integer.parseInt(result) == 1) {
			AppData.GetInstance(Password.this).setUserPass(
					editText_newpassword.getText().toString().trim());
			Toast.makeText(this, R.string.change_password_success, 3000).show();
			finish();
		} else {
			Toast.makeText(this, R.string.change_password_fail, 3000).show();

		}
	}
}
