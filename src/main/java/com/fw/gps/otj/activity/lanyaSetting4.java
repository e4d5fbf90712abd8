/*
 * Lets the user enable, change or remove a lock code on the Bluetooth device stored as current in
 * AppData, by broadcasting commands to BLEService and reporting the device's replies. loadData
 * reads the needpassword flag from AppData and shows either the Remove and Change rows or only the
 * Enable row. Each confirmed dialog updates AppData (the stored code and the flag), sends its
 * broadcast and calls loadData again without waiting for a reply. A receiver registered in
 * onCreate and released in onDestroy toasts the result of reply frames and closes the screen when
 * the current device disconnects.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.BDevice;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WebService.WebServiceListener lets this activity take web service results through
 * onWebServiceReceive, keyed by request id.
 */
public class lanyaSetting4 extends BActivity implements WebService.WebServiceListener{
    String deviceInfo;
    private String address;

    private String sensorMac;
    private String sensorName;
    private String sensorKey;
    private String createTime;
    private String sensorType;
    private String rssi;
    private String voltage;
    private String humidity;
    private String temperature;
    private String lanya;
    private String version;
    private String lanyaset;
    private String lanyaVibration;
    private String lanyaTilt;
    private String tUpperLimit;
    private String tLowerLimit;
    private String hUpperLimit;
    private String hLowerLimit;
    int start=0;
    int leng;
    
    int pendingAction = 0;
    int pendingResult = 0;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; Android throws if a window
        // feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题

        setContentView(R.layout.lanyasetting4);

        // loadData looks up the three password rows by id, so it can only run after setContentView
        // has inflated this layout.
        loadData();
    	findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	finish();
            }
        });

    	// Removing needs only a confirmation; unlike Change, no current code is asked for or
    	// checked against the stored one.
    	findViewById(R.id.rl_RemovePassword).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
    			AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting4.this);
    			builder.setTitle(getString(R.string.lanyaRemovePassword)).setMessage(getString(R.string.sure_send_command)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){  
    				
    				public void onClick(DialogInterface dialog, int which) {  
    					dialog.dismiss();  
    				}  
    				
    			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){  
    				
    				public void onClick(DialogInterface dialog, int which) {
    					Intent intent = new Intent();
    					intent.setAction(BLEService.BLE_ACTION_NAME);
    					intent.setPackage(getPackageName());
    					// BLE_ACTION_CONNECT_REMOVEPASSWORD carries only the target address and no
    					// code.
    					intent.putExtra("Action", BLEService.BLE_ACTION_CONNECT_REMOVEPASSWORD);
    					intent.putExtra("Address", AppData.GetInstance(lanyaSetting4.this).getBluetoothaddress());
    					// The flag is cleared before any reply arrives, so the following loadData
    					// switches the screen to the Enable row even if the device later reports
    					// failure.
    					AppData.GetInstance(lanyaSetting4.this).setneedpassword(false);
    					sendBroadcast(intent);
    					loadData();
            		}  
            		
            	});  
    			builder.create();
    			builder.show();  
            }
        });
    	
    	findViewById(R.id.rl_ChangePassword).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
        		// Builds the dialog body in code: a vertical column of three rows, each holding a
        		// label and an edit field for the old, new and confirmed code.
        		LinearLayout ll = new LinearLayout(lanyaSetting4.this);
        		ll.setOrientation(LinearLayout.VERTICAL); 
        		LinearLayout ll1 = new LinearLayout(lanyaSetting4.this);
        		LinearLayout.LayoutParams Layout1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Layout1.setMargins(0, 5, 0, 0);
        		LinearLayout ll2 = new LinearLayout(lanyaSetting4.this);
        		LinearLayout.LayoutParams Layout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Layout2.setMargins(0, 5, 0, 0);
        		LinearLayout ll3 = new LinearLayout(lanyaSetting4.this);
        		LinearLayout.LayoutParams Layout3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Layout3.setMargins(0, 5, 0, 0);
        		ll.addView(ll1, Layout1);
        		ll.addView(ll2, Layout2);
        		ll.addView(ll3, Layout3);
        		
        		TextView txtv1 = new TextView(lanyaSetting4.this);
        		txtv1.setText(R.string.old_password);
        		TextView txtv2 = new TextView(lanyaSetting4.this);
        		txtv2.setText(R.string.new_password);
        		TextView txtv3 = new TextView(lanyaSetting4.this);
        		txtv3.setText(R.string.confirm_password);
        		
        		final EditText confirm_password = new EditText(lanyaSetting4.this);
        		final EditText old_password = new EditText(lanyaSetting4.this);
        		final EditText new_password = new EditText(lanyaSetting4.this);
        		old_password.setTypeface(Typeface.DEFAULT);
        		new_password.setTypeface(Typeface.DEFAULT);
        		confirm_password.setTypeface(Typeface.DEFAULT);
        		
        		// In each horizontal row the label starts at 160 px and the field at its content
        		// width; both weights are 1.0, so leftover width is split evenly between them.
        		LinearLayout.LayoutParams Params1 = new LinearLayout.LayoutParams(160,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Params1.setMargins(20, 0, 0, 0);
        		LinearLayout.LayoutParams Params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Params2.setMargins(0, 0, 0, 0);

        		ll1.addView(txtv1, Params1);
        		ll1.addView(old_password, Params2);
        		ll2.addView(txtv2, Params1);
        		ll2.addView(new_password, Params2);
        		ll3.addView(txtv3, Params1);
        		ll3.addView(confirm_password, Params2);
        		
    			AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting4.this);
    			builder.setTitle(getString(R.string.lanyaChangePassword))
    				   .setView(ll).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){  
    					
    				public void onClick(DialogInterface dialog, int which) {  
    					dialog.dismiss();  
    				}  
    					
    			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){  
    					
    				public void onClick(DialogInterface dialog, int which) {  
    					// Each field must be 1 to 16 characters after trimming. For example, "
    					// abc  " trims to 3 and passes, a blank field trims to 0 and fails, and 17
    					// characters fail. Every failure shows the same change_password_fail
    					// message.
    					boolean flag=true;
    					// Only the first failed length check shows a message
    					if(old_password.getText().toString().trim().length()==0)
    			        {
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    			        }
    					else if(old_password.getText().toString().trim().length() > 16)
    					{
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    					}
    					else if(new_password.getText().toString().trim().length()==0)
    			        {
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    			        }
    					else if(new_password.getText().toString().trim().length() > 16)
    					{
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    					}
    					else if(confirm_password.getText().toString().trim().length()==0)
    			        {
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    			        }
    					else if(confirm_password.getText().toString().trim().length() > 16)
    					{
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    					}
    					if(flag)
    					{
	        				// The trimmed old code must equal the code AppData holds; a mismatch
	        				// shows change_password_fail, the same message as a length failure, so
	        				// the user cannot tell the two apart.
	        				if(old_password.getText().toString().trim().equals(AppData.GetInstance(lanyaSetting4.this).getMiCODUS())){
	        					// New and confirmed codes are compared untrimmed, so "abc " and
	        					// "abc" count as different even though both pass the trimmed
	        					// length checks. The stored and sent code is the trimmed value.
	        					if(new_password.getText().toString().equals(confirm_password.getText().toString())){
	        						Intent intent = new Intent();
	        						// The stored code is replaced before the command is sent, and
	        						// nothing in the reply handler puts the old one back, so a
	        						// later Change dialog checks against this new value.
	        						AppData.GetInstance(lanyaSetting4.this).setMiCODUS(new_password.getText().toString().trim());
	        						intent.setAction(BLEService.BLE_ACTION_NAME);
	        						intent.setPackage(getPackageName());
	        						// BLE_ACTION_CONNECT_CHANGEPASSWORD with a LockCode extra sets
	        						// the code. The Enable dialog sends the same command without
	        						// asking for an old password.
	        						intent.putExtra("Action", BLEService.BLE_ACTION_CONNECT_CHANGEPASSWORD);
	        						intent.putExtra("Address", AppData.GetInstance(lanyaSetting4.this).getBluetoothaddress());
	        						intent.putExtra("LockCode", new_password.getText().toString().trim());
	        						// Setting the flag makes loadData show Remove and Change and
	        						// hide Enable.
	        						AppData.GetInstance(lanyaSetting4.this).setneedpassword(true);
	        						sendBroadcast(intent);
	        						loadData();
	        					}
	        					else{
	        						Toast.makeText(lanyaSetting4.this,R.string.confirm_password_error, Toast.LENGTH_LONG).show();
	        					} 
	        				}
	        				else {
	        					Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
	        				}
	        			}
    				} 
					
    			}); 
    			
    			builder.create();
    			builder.show(); 
            }
        });
    	
    	findViewById(R.id.rl_EnablePassword).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
        		// The Enable dialog has only two rows, new and confirm, because no code is set yet
        		// to check against.
        		LinearLayout ll = new LinearLayout(lanyaSetting4.this);
        		ll.setOrientation(LinearLayout.VERTICAL); 
        		LinearLayout ll1 = new LinearLayout(lanyaSetting4.this);
        		LinearLayout.LayoutParams Layout1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Layout1.setMargins(0, 5, 0, 0);
        		LinearLayout ll2 = new LinearLayout(lanyaSetting4.this);
        		LinearLayout.LayoutParams Layout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Layout2.setMargins(0, 5, 0, 0);
        		ll.addView(ll1, Layout1);
        		ll.addView(ll2, Layout2);
        		
        		TextView txtv1 = new TextView(lanyaSetting4.this);
        		txtv1.setText(R.string.new_password);
        		TextView txtv3 = new TextView(lanyaSetting4.this);
        		txtv3.setText(R.string.confirm_password);
        		
        		final EditText confirm_password = new EditText(lanyaSetting4.this);
        		final EditText new_password = new EditText(lanyaSetting4.this);
        		new_password.setTypeface(Typeface.DEFAULT);
        		confirm_password.setTypeface(Typeface.DEFAULT);
        		
        		LinearLayout.LayoutParams Params1 = new LinearLayout.LayoutParams(160,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Params1.setMargins(20, 0, 0, 0);
        		LinearLayout.LayoutParams Params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
        		Params2.setMargins(0, 0, 0, 0);

        		ll1.addView(txtv1, Params1);
        		ll1.addView(new_password, Params2);
        		ll2.addView(txtv3, Params1);
        		ll2.addView(confirm_password, Params2);
        		
    			AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting4.this);
    			builder.setTitle(getString(R.string.lanyaChangePassword))
    				   .setView(ll).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){  
    					
    				public void onClick(DialogInterface dialog, int which) {  
    					dialog.dismiss();  
    				}  
    					
    			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){  
    					
    				public void onClick(DialogInterface dialog, int which) {  
    					// Same 1 to 16 trimmed-character rule as the Change dialog, minus the
    					// old-code field.
    					boolean flag=true;
    					// Only the first failed length check shows a message
    					if(new_password.getText().toString().trim().length()==0)
    			        {
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    			        }
    					else if(new_password.getText().toString().trim().length() > 16)
    					{
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    					}
    					else if(confirm_password.getText().toString().trim().length()==0)
    			        {
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    			        }
    					else if(confirm_password.getText().toString().trim().length() > 16)
    					{
    			        	Toast.makeText(lanyaSetting4.this,R.string.change_password_fail, Toast.LENGTH_LONG).show();
    			        	flag=false;
    					}
    					if(flag)
    					{
    						// As in the Change dialog, the comparison is untrimmed while the
    						// stored and sent values are trimmed.
    						if(new_password.getText().toString().equals(confirm_password.getText().toString())){
    							Intent intent = new Intent();
    							AppData.GetInstance(lanyaSetting4.this).setMiCODUS(new_password.getText().toString().trim());
        						intent.setAction(BLEService.BLE_ACTION_NAME);
        						intent.setPackage(getPackageName());
        						intent.putExtra("Action", BLEService.BLE_ACTION_CONNECT_CHANGEPASSWORD);
        						intent.putExtra("Address", AppData.GetInstance(lanyaSetting4.this).getBluetoothaddress());
        						intent.putExtra("LockCode", new_password.getText().toString().trim());
        						AppData.GetInstance(lanyaSetting4.this).setneedpassword(true);
        						sendBroadcast(intent);
        						loadData();
        					}
        					else{
        						Toast.makeText(lanyaSetting4.this,R.string.confirm_password_error, Toast.LENGTH_LONG).show();
        					}
    					}
    				} 
    			});
    			
    			builder.create();
    			builder.show();  
            }
        });
	
		///注册广播，用于监听返回动作
		IntentFilter filter = new IntentFilter();
		// Only BLE_ACTION_NAME broadcasts reach messageReceiver. It is registered here and
		// unregistered in onDestroy; each registerReceiver needs its matching unregister, or
		// Android reports a leaked receiver when the activity ends.
		filter.addAction(BLEService.BLE_ACTION_NAME);
		registerReceiver(messageReceiver, filter);

    }

    /**
     * Shows exactly one of two states from AppData's needpassword flag: true shows Remove and
     * Change and hides Enable; false shows only Enable. Every dialog that changes the flag calls
     * this again to refresh the rows.
     */
    private void loadData(){

	    if(AppData.GetInstance(this).getneedpassword()){
	    	findViewById(R.id.rl_RemovePassword).setVisibility(View.VISIBLE);
	    	findViewById(R.id.rl_ChangePassword).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_EnablePassword).setVisibility(View.GONE);
	    }else{
	    	findViewById(R.id.rl_RemovePassword).setVisibility(View.GONE);
	    	findViewById(R.id.rl_ChangePassword).setVisibility(View.GONE);
			findViewById(R.id.rl_EnablePassword).setVisibility(View.VISIBLE);
	    }


    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registerReceiver call at the end of onCreate.
		unregisterReceiver(messageReceiver);// 取消注册广播接收
	}
    
    /**
     * Works in place on the caller's array and returns nothing. Byte addition wraps modulo 256, so
     * 0x80 plus 0x80 leaves 0x00. Example: {0x7E, 0x01, 0x02, 0x00, 0x7E} has length 5, so
     * sumIndex is 3 and the loop adds indexes 1 and 2: 0 + 1 + 2 gives 0x03. Arrays shorter than 4
     * bytes never enter the loop, so no index is touched.
     */
    public void checkSumGet(byte[] SendData){
		// Adds bytes 1..length-3 onto the existing checksum byte at length-2
		int sumIndex = SendData.length-2;
		for(int judgeCount0 = 1; judgeCount0 < SendData.length-2; judgeCount0++){
			SendData[sumIndex] += SendData[judgeCount0];
		}
	}

	/**
	 * This receiver listens on the same action name the dialogs use to send commands. The outgoing
	 * BLE_ACTION_CONNECT_CHANGEPASSWORD and BLE_ACTION_CONNECT_REMOVEPASSWORD broadcasts also
	 * arrive here and match no case. Only device replies (BLE_ACTION_RECEIVE) and the
	 * BLE_ACTION_DISCONNECTED event are handled, and only for addresses present in
	 * BLEService.BLEDeviceList.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BLEService.BLE_ACTION_NAME)){
				// A broadcast without an Action extra reads as 0.
				int action = intent.getIntExtra("Action", 0);
				switch(action){
					case BLEService.BLE_ACTION_RECEIVE:
					{
						String address = intent.getStringExtra("Address");
						// Replies from addresses missing from BLEDeviceList are dropped. Unlike
						// the disconnect case, a reply is not checked against the current device's
						// address.
						BDevice TempDevice=BLEService.BLEDeviceList.get(address);
		    			if(TempDevice != null){
			    			byte[] BLEData = intent.getByteArrayExtra("Data");
			    			// A reply is handled only if it has at least 4 bytes, so index 3 is
			    			// safe to read, starts and ends with 0x7E, and has 0x04 at index 2.
			    			// For example, {0x7E, .., 0x04, 0x00, .., 0x7E} passes. 0x7E fits in a
			    			// signed byte, so the direct comparison holds.
			    			if(BLEData != null && BLEData.length >= 4 && BLEData[0] == BLEData[BLEData.length-1] && BLEData[0]== 0x7E && BLEData[2] == 0x04){
	    		    			// Index 3 carries the result: 0x00 shows the success toast and any
	    		    			// other value shows the failure toast. Neither changes the code or
	    		    			// flag already saved in AppData.
	    		    			if(BLEData[3] == 0x00)
		    		    		{
		    		    			Toast.makeText(lanyaSetting4.this, getString(R.string.commandsendsuccess), Toast.LENGTH_LONG).show();
		        						
		    		    		}
		    		    		else
		    		    		{
		    		    			Toast.makeText(lanyaSetting4.this, getString(R.string.command_send_failed), Toast.LENGTH_LONG).show();
		    		    		}
			    			}
		    			}
					}
					break;
					case BLEService.BLE_ACTION_DISCONNECTED: {
						String address = intent.getStringExtra("Address");
						BDevice device = BLEService.BLEDeviceList.get(address);
						if(device != null){
							// Only a disconnect of the device stored as current closes the screen;
							// other known devices disconnecting are ignored.
							if(address.equals(AppData.GetInstance(lanyaSetting4.this).getBluetoothaddress()))
								finish();
						}
					}
					break;
				}
			}
		}
	};
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Only responses with id 0 are parsed; any other id is ignored.
		if(id==0){
			try {
				// Only id 0 responses are parsed. Malformed JSON is printed and otherwise
				// ignored.
				JSONObject json = new JSONObject(result);
				// getInt throws JSONException when "state" is missing or not a number, and that
				// lands in the same catch as malformed JSON. The value read is not passed on
				// anywhere.
				int returnState = json.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
