/*
 * Login screen for a tracking app with two tabs: one signs in with an account name and one with a
 * plate or device ID, and each tab keeps its own typed credentials. A login click checks privacy
 * consent, builds a request with a GMT offset and sends it as call id 0; onWebServiceReceive
 * handles the reply and hands the user or device record to doLogin. For account logins doLogin
 * sends a second request, id 1, for the device list, and the id 1 reply picks the selected device
 * and opens Main. Device logins go straight to DeviceTracking. Both paths first send weak
 * passwords to a password-change screen. Settings and session data are written through the shared
 * AppData instance.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.KeyboardChangeListener;
import com.fw.gps.util.KeyboardChangeListener.KeyBoardListener;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.map.FMapView;
import com.fw.zxinglib.CaptureActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the login button and its own web service listener for login
 * and device-list replies, telling the two apart by the request id.
 */
public class Login extends TabActivity implements OnClickListener, WebServiceListener {
	  
	private EditText editText_UserName;  
	private EditText editText_Password;
	private CheckBox checkBox_Remember;
	private CheckBox checkBox_password;
	private CheckBox checkBox_privacy;
	private Button button_login;
	private Spinner spinner_mapType;
	private Spinner spinner_unit;
	private TabHost tabhost;
	
	/**
	 * Time in epoch milliseconds of the last accepted login click, used by onClick to drop repeats
	 * that come within FAST_CLICK_DELAY_TIME.
	 */
	private long lastClickTime = 0; 
	private static final int FAST_CLICK_DELAY_TIME = 1000;
	
	/**
	 * Credentials put aside for the account tab while the plate tab is showing; they are swapped
	 * back when the account tab is selected again.
	 */
	private String tempUsername1;
	private String tempPassword1;
	
	/**
	 * Credentials put aside for the plate tab while the account tab is showing; they are the
	 * counterpart of tempUsername1/tempPassword1.
	 */
	private String tempUsername2;
	private String tempPassword2;
	private static String strTab_User="tab_username";
	private static String strTab_Plate="tab_plate";
	/**
	 * Trimmed name and password taken at the last accepted click; doLogin reads them later when it
	 * checks for weak passwords.
	 */
	private String userName;
	private String password;
	
	/**
	 * Request code used for the QR scan, matched in onActivityResult.
	 */
	private static final int requestCode_zxing = 1;
	 
	private ImageButton ib_qr;
	
    /** Called when the activity is first created. */
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login); 
        
        tabhost= this.getTabHost();
        
        TextView tv_userName;
        // The plate tab is added first (index 0) and the account tab second (index 1); later code
        // depends on these indexes, for example getCurrentTab()==1 in onWebServiceReceive.
        View tab_username_View = LayoutInflater.from(this).inflate(R.layout.login_tab_item_view, null);        
        tv_userName = (TextView) tab_username_View.findViewById(R.id.tab_item_view_textview);  
        tv_userName.setText(R.string.loginbyPlate);
        tabhost.addTab(tabhost.newTabSpec(strTab_Plate) .setIndicator(tab_username_View).setContent(R.id.login_layout_plate));
        
        TextView tv_plate;
        View tab_plate_View = LayoutInflater.from(this).inflate(R.layout.login_tab_item_view, null);        
        tv_plate = (TextView) tab_plate_View.findViewById(R.id.tab_item_view_textview);
        tv_plate.setText(R.string.loginbyUserName);
        tabhost.addTab(tabhost.newTabSpec(strTab_User) .setIndicator(tab_plate_View).setContent(R.id.login_layout_user));
        
        tabhost.setOnTabChangedListener(new OnTabChangeListener() {
        	@Override
			public void onTabChanged(String tabId) {
        		
				// Both tabs share one pair of EditTexts, so switching tabs saves the outgoing
				// tab's text into its temp pair and restores the incoming tab's pair. If no pair
				// was saved yet, setText gets null and the field shows empty.
				if(tabId==strTab_User){
					editText_UserName.setHint(R.string.username);
					
					tempUsername2   = editText_UserName.getText().toString().trim();
					tempPassword2   = editText_Password.getText().toString().trim();
					
					editText_UserName.setText(tempUsername1);
					editText_Password.setText(tempPassword1);
					
					// The QR scan button only shows on the plate tab, since a scanned code fills
					// the plate/ID field.
					ib_qr.setVisibility(View.GONE);
				}
				else{
					editText_UserName.setHint(R.string.plate);
					
					tempUsername1   = editText_UserName.getText().toString().trim();
					tempPassword1   = editText_Password.getText().toString().trim();
					
					editText_UserName.setText(tempUsername2);
					editText_Password.setText(tempPassword2);
					
					ib_qr.setVisibility(View.VISIBLE);
				}
				
			}
		});
	
        editText_UserName = (EditText) findViewById(R.id.editText_UserName);
        editText_Password=(EditText)findViewById(R.id.editText_Password);
        
        findViewById(R.id.ib_delete).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editText_UserName.setText("");
			}
		});
         
        Typeface tf = Typeface.DEFAULT;
        editText_Password.setTypeface(tf);
         
        spinner_mapType = (Spinner)findViewById(R.id.spinner_mapType); 
        String []mapType=new String[] {
    		getResources().getString(R.string.googleMap), getResources().getString(R.string.baiduMap),
    	}; 
	    ArrayAdapter<String> adapter_type = new ArrayAdapter<String>(this,R.layout.spinner_item, mapType);
	    spinner_mapType.setAdapter(adapter_type); 
	    
	    spinner_unit = (Spinner)findViewById(R.id.spinner_unit);
        String []unitType=new String[] {
    		getResources().getString(R.string.unit_km_desc), getResources().getString(R.string.unit_mi_desc), getResources().getString(R.string.unit_nmi_desc)
    	};
        
	    ArrayAdapter<String> adapter_unit = new ArrayAdapter<String>(this,R.layout.spinner_item, unitType);
	    spinner_unit.setAdapter(adapter_unit);
	     
	    TextView TextView_privacy = (TextView) findViewById(R.id.TextView_privacy);
	    TextView_privacy.setMovementMethod(LinkMovementMethod.getInstance());
	    TextView_privacy.setText(Html.fromHtml(getResources().getString(R.string.privacy_content_check)));
	     
	    checkBox_privacy = (CheckBox)findViewById(R.id.checkBox_privacy); 
	      
	    // The checkbox starts from the stored consent, and the next line writes that same value
	    // back, so stored state and checkbox agree from here on.
	    checkBox_privacy.setChecked(AppData.GetInstance(this).getPrivacy());
	     
	    AppData.GetInstance(this).setPrivacy(checkBox_privacy.isChecked());
	    // Without stored consent, a dialog that cannot be cancelled forces a choice. Agreeing
	    // saves consent, ticks the box and runs the Application's init. Declining saves false and
	    // closes this activity.
	    if (!AppData.GetInstance(this).getPrivacy()) {
	    	
	    	int padding = 20;
	    	TextView tv_content = new TextView(this);
	    	tv_content.setPadding(padding, padding, padding, padding);
	    	tv_content.setMovementMethod(LinkMovementMethod.getInstance());
	    	tv_content.setText(Html.fromHtml(getResources().getString(R.string.privacy_content)));
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.privacy_title);
	    	builder.setView(tv_content);
	    	builder.setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface arg0, int arg1) {
	    			AppData.GetInstance(Login.this).setPrivacy(true);
	    			checkBox_privacy.setChecked(true); 
	    			
	    			((Application)getApplication()).init();
	    		}
	    	});
	    	builder.setNegativeButton(R.string.privacy_disagree, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface arg0, int arg1) {
	    			AppData.GetInstance(Login.this).setPrivacy(false);
	    			finish();
	    		}
	    	});
	    	
	    	AlertDialog dialog=builder.create();
	    	dialog.setCancelable(false);
	    	dialog.show();
	    	
	    }  
	    
	    // When the stored map type is outside 1..2, or the spinner offers at most one choice, the
	    // first entry is selected whatever the locale.
	    if(AppData.GetInstance(this).getMapType() <= 0 || spinner_mapType.getCount() <= 1 || AppData.GetInstance(this).getMapType() > 2)  
		{
	    	String	s = Locale.getDefault().toString();
	        if (s.indexOf("zh") > -1) {
	        	spinner_mapType.setSelection(0);
	         
	        } else {
	        	spinner_mapType.setSelection(0);
	        }
	    }
	    
	    spinner_mapType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	    
	    checkBox_Remember = (CheckBox)findViewById(R.id.checkBox_Remember);
	    // The remember box starts from the stored flag; onClick saves its state again on each
	    // login attempt.
	    checkBox_Remember.setChecked(AppData.GetInstance(this).getLoginRemember());
	    
		button_login = (Button) findViewById(R.id.button_login);  
		button_login.setOnClickListener(this);
		
		ib_qr=(ImageButton)findViewById(R.id.ib_qr);
		
		checkBox_password = (CheckBox)findViewById(R.id.checkBox_password);  
		// Checked shows the password as plain text; unchecked masks it again.
		checkBox_password.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
				if(isChecked){
					editText_Password.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); 
				}else{
					editText_Password.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
				}
			}
		});   
		
		editText_UserName.setHint(R.string.username);
		
		// Moving to the account tab fires the tab listener. That saves the still-empty plate
		// fields into tempUsername2/tempPassword2, sets the account fields from
		// tempUsername1/tempPassword1 and hides the QR button.
		tabhost.setCurrentTab(1);

		// Runs after the tab switch so its values are not overwritten. Login type 0 fills the
		// fields with the account login name and password; any other type fills them with the
		// stored account-login pair. The temp pairs are then set so each tab restores its own
		// saved credentials.
		if(AppData.GetInstance(this).getLoginRemember()){ 
			boolean byUser = AppData.GetInstance(this).getLoginType() == 0;
			editText_UserName.setText(byUser ? AppData.GetInstance(this).getLoginName() : AppData.GetInstance(this).getUserLoginUser()); 
			editText_Password.setText(byUser ? AppData.GetInstance(this).getUserPass() : AppData.GetInstance(this).getUserLoginPass());
			
			tempUsername1=AppData.GetInstance(this).getUserLoginUser();
			tempPassword1=AppData.GetInstance(this).getUserLoginPass();

			tempUsername2=AppData.GetInstance(this).getIdLoginUser();
			tempPassword2=AppData.GetInstance(this).getIdLoginPass();
		}
		
		findViewById(R.id.tv_reg).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, Reg.class));
			}
		});
		
		findViewById(R.id.tv_forgot).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// On the account tab this opens the reset-password screen. On the plate tab it
				// asks the GetService endpoint for contact details instead.
				if(tabhost.getCurrentTabTag()==strTab_User)
				{
					startActivity(new Intent(Login.this, ResetPassword.class));
				}
				else
				{ 
					WebService ws = new WebService(Login.this, 0, true, "GetService");
		    		HashMap<String, Object> properties = new HashMap<String, Object>();
		    		ws.addWebServiceListener(new WebServiceListener() {
						@Override
						public void onWebServiceReceive(String methodName,
								int id, String response) {
							try {
								// A state of 0 adds the returned email and phone to the Provider
								// intent; any other state opens Provider without them. A JSON
								// error is only printed and nothing opens.
								JSONObject jArgs = new JSONObject(response);
								int state= jArgs.getInt("state");
							  
								Intent intent=new Intent(Login.this, Provider.class);
								if(state==0){
									intent.putExtra("email", jArgs.getString("emial"));
									intent.putExtra("phone", jArgs.getString("phone"));
								}
								startActivity(intent); 
								
							} catch (JSONException e) {
								e.printStackTrace();
							} 

						}
					});
		    		ws.SyncGet(properties);	 
				}
			}
		});
		
		//键盘监听
		new KeyboardChangeListener(this).setKeyBoardListener(new KeyBoardListener() {
			@Override
			public void onKeyboardChange(boolean isShow,
					int keyboardHeightInPx) { 
				
			}
		});
		
		// Opens the scanner for a result; onActivityResult puts the scanned text into the name
		// field.
		ib_qr.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 
		
				Intent intent = new Intent(Login.this,CaptureActivity.class);
				startActivityForResult(intent, requestCode_zxing);
			}
		});
		
		// getVersionName returns an empty string on failure and versionName itself may be null, so
		// both cases are checked before showing the label.
		String version = getVersionName();  
		
		if(version != null && version.length() > 0){
			TextView tv_version = (TextView) findViewById(R.id.textView_Version);
			tv_version.setText("V" + version);
		}
		
		editText_Password.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action on the password field triggers the same path as
				// tapping login. Returning false still lets the system run its default handling
				// for the action.
				if (actionId == EditorInfo.IME_ACTION_DONE) { 
					button_login.performClick(); 
                }
                return false;
			}
		});
		
		spinner_mapType.setSelection(0); 
    }
	
	/**
	 * Reads versionName for this package from the package manager; any exception is printed and
	 * the empty string is returned.
	 */
	public String getVersionName(){		
		String version = "";     
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(this.getPackageName(),0);
			version = packInfo.versionName;  
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return version;
	}
	
	/**
	 * Moves to the account tab, fills fixed credentials, clears the remember box and clicks login,
	 * so the normal onClick validation and request path runs.
	 */
	private void loginByDemo()
	{
		tabhost.setCurrentTab(1);
		
		editText_UserName.setText("demo888"); 
		editText_Password.setText("654321");
		checkBox_Remember.setChecked(false); 
		
		button_login.performClick();
	}
	    
	@Override
	public void onClick(View view) { 
		
        // Debounce: a click less than 1000 ms after the last accepted one is ignored, and
        // lastClickTime stays put. With clicks at 5000, 5600 and 6100 ms, the second is dropped
        // and the third is accepted because 6100-5000 >= 1000.
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastClickTime < FAST_CLICK_DELAY_TIME) {
            return;
        }
        lastClickTime = currentTime;
        
		// The checkbox state is saved as consent before it is checked, so unticking the box here
		// makes the next click show the privacy dialog instead of logging in.
		AppData.GetInstance(this).setPrivacy(checkBox_privacy.isChecked());
		
		if (AppData.GetInstance(this).getPrivacy() ) {
		
			// A Chinese-mainland locale while Application.isLog is false, or no available Google
			// Play services, selects map mode (4,1); every other case selects (2,1).
			if(  ( Locale.getDefault().toString().toLowerCase().contains("zh")    && Locale.getDefault().toString().toLowerCase().contains("cn") && !Application.isLog ) || !isGoogleMapsInstalled() ){
				 	FMapView.setYWMapType(4, 1);
		     } else{  
		    		FMapView.setYWMapType(2, 1);
		     }
			
			// Remember flag and distance unit are saved before validation, so they persist even
			// when the login stops below for an empty field.
			AppData.GetInstance(this).setLoginRemember(checkBox_Remember.isChecked());
			AppData.GetInstance(this).setUnit(spinner_unit.getSelectedItemPosition());
			
			userName=editText_UserName.getText().toString().trim();
			password=editText_Password.getText().toString().trim();
			
			// An empty name stops the login with a tab-specific message; an empty password stops
			// it with a single message.
			if(userName==null || userName.length()==0){
				if(tabhost.getCurrentTabTag()==strTab_User){
					Toast.makeText(Login.this, R.string.username_cannot_be_null, Toast.LENGTH_LONG).show();
				} 
				else{ 
					Toast.makeText(Login.this, R.string.plate_cannot_be_null, Toast.LENGTH_LONG).show(); 
				}
				 
				return;	
			}
			if(password==null || password.length()==0){  
				Toast.makeText(Login.this, R.string.password_cannot_be_null, Toast.LENGTH_LONG).show();
				return;	
			}
			
			// Builds the device's current UTC offset including daylight saving. ZONE_OFFSET and
			// DST_OFFSET are milliseconds, so their sum over 60000 gives total minutes.
			Calendar rightNow = Calendar.getInstance();
			int timeZone = rightNow.get(Calendar.ZONE_OFFSET);
			int dstOffset = rightNow.get(Calendar.DST_OFFSET);
			int minutes = (timeZone + dstOffset)/(60*1000);
			
			// Integer division truncates toward zero, so the minute remainder keeps the hour's
			// sign and is printed with Math.abs. For example +5:30 gives 330 minutes, hour 5,
			// remainder 30, sent as "5:30"; -3:30 gives -210, hour -3, remainder -30, sent as
			// "-3:30".
			int hour = minutes/60;
			minutes -= hour*60;
			
			// Request id 0 marks the login call, and onWebServiceReceive branches on that id.
			WebService ws = new WebService(this, 0, (String)this.getResources().getText(R.string.loging), "LoginByAndroid");
			HashMap<String,Object> properties = new HashMap<String,Object>();
			
			properties.put("Name",userName);
			
			properties.put("Pass",password);
			
			// 0 means account login and 1 means plate/device login; the server reply and doLogin
			// follow the same split.
			int loginType=0;
			if(tabhost.getCurrentTabTag()==strTab_User){
				loginType=0;
			}
			else{
				loginType=1;
			} 
			properties.put("LoginType",loginType);
			
			properties.put("GMT",hour + ":" + String.format(Locale.ENGLISH, "%02d", Math.abs(minutes)));
			
			properties.put("LoginAPP",Application.App); 
			
			// Push registration id and channel type go with the login so the server can link this
			// device to the session.
			properties.put("AppID", AppData.GetInstance(this).getPushId());
			properties.put("ChannelType", AppData.GetInstance(this).getPushType());
			
			ws.addWebServiceListener(this);
			ws.SyncGet(properties);  
			
		} else {
			// Without consent this shows the same non-cancellable privacy dialog as onCreate.
			// Agreeing here only saves consent and ticks the box, without running Application init
			// or retrying the login; the user has to click login again.
			int padding = 20;
			TextView tv_content = new TextView(this);
			tv_content.setPadding(padding, padding, padding, padding);
			tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			tv_content.setText(Html.fromHtml(getResources().getString(R.string.privacy_content)));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.privacy_title);
			builder.setView(tv_content);
			builder.setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					AppData.GetInstance(Login.this).setPrivacy(true);
					checkBox_privacy.setChecked(true);
				}
			});
			builder.setNegativeButton(R.string.privacy_disagree,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							AppData.GetInstance(Login.this).setPrivacy(false);
							finish();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 

		// Only the first back key event (repeat count 0) opens the exit dialog. Every back key
		// returns true and is consumed, so back never closes the activity directly.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			dialog(); 
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	} 
	
	/**
	 * Confirming ends the whole app process rather than just this activity; cancel only dismisses
	 * the dialog.
	 */
	protected void dialog() {

		Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
		});
		builder.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
				return;
			}
        });
		builder.create().show();
	}

	@Override
	public void onWebServiceReceive(String methodName, int id, String response) { 
		
		try {
			// A response without an integer "state" throws JSONException, which the final catch
			// prints while the screen stays as it is.
			JSONObject jArgs = new JSONObject(response);
			int state = jArgs.getInt("state");

			if (id == 0) {
				 
				// On success the raw field text is saved as the last login name and password,
				// untrimmed, unlike the values sent to the server.
				if (state == 0) {
					AppData.GetInstance(this).setLoginName(editText_UserName.getText().toString());	
					AppData.GetInstance(this).setUserPass(editText_Password.getText().toString());
					int loginType=0;
					if(tabhost.getCurrentTabTag()==strTab_User){
						loginType=0;
					}
					else{
						loginType=1;
					}
					
					AppData.GetInstance(this).setLoginType(loginType);

					int version = getVersion();
					
					JSONObject jUserInfo = null;
					
					// Tab index 1 is the account tab: its record comes from "userInfo" and the
					// pair is saved as account credentials. Otherwise the record comes from
					// "deviceInfo" and the pair is saved as device credentials. Each branch also
					// overwrites the login type saved just above.
					if(tabhost.getCurrentTab()==1){
						AppData.GetInstance(this).setLoginType(0);
						jUserInfo = new JSONObject(jArgs.getString("userInfo")); 
						
						AppData.GetInstance(this).setUserLoginUser(editText_UserName.getText().toString());
						AppData.GetInstance(this).setUserLoginPass(editText_Password.getText().toString());
					} 
					else{
						AppData.GetInstance(this).setLoginType(1);
						jUserInfo = new JSONObject(jArgs.getString("deviceInfo"));  
						
						AppData.GetInstance(this).setIdLoginUser(editText_UserName.getText().toString());
						AppData.GetInstance(this).setIdLoginPass(editText_Password.getText().toString());
					}
					
					// A missing email-warning flag is stored as "0"; a missing email leaves the
					// previously stored one in place.
					if(jUserInfo.has("isEmailWarn")){
						AppData.GetInstance(this).setisEmailWarn(jUserInfo.getString("isEmailWarn"));	
					}
					else{
						AppData.GetInstance(this).setisEmailWarn("0");							
					}
					
					if(jUserInfo.has("email")){
						AppData.GetInstance(this).setemail(jUserInfo.getString("email"));	
					}
					
					// doLogin is called on every path, whatever the version fields hold.
					if (jUserInfo.has("version") && jUserInfo.has("url")) {
						if (version != 0 && jUserInfo.getInt("version") > version) {
							doLogin(jUserInfo);
						} else {
							doLogin(jUserInfo);
						}
					} else {
						doLogin(jUserInfo); 
					}
				}
				else {  
					// Any non-zero state is treated as a bad credential and gets a tab-specific
					// message.
					if (tabhost.getCurrentTabTag()==strTab_User) {                
						Toast.makeText(Login.this, R.string.username_or_password_error,3000).show();
					} else {
						Toast.makeText(Login.this, R.string.plate_or_password_error, 3000).show();
					}
					
				}
			}
			else{// device list of the logged-in user
				// Handles the device-list reply (id 1) requested by doLogin after an account
				// login. The array is stored in the Application before any selection is made.
				if (state == 0) { 
					JSONArray jArry = jArgs.getJSONArray("arr");

					((Application) getApplication()).SetDeviceListArray(jArry, response);
					
					// The previously selected device id is remembered, then the selection is reset
					// to 0. That way it is restored only if that id is still in the new list;
					// otherwise the fallback below picks the first device.
					int sddid = AppData.GetInstance(this).getSelectedDevice();
					
					AppData.GetInstance(this).setSelectedDevice(0);
					
					for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
						JSONObject item = Application.GetDeviceListArray().getJSONObject(i);
						
						// Example: a stored id of 42 with list ids [7, 42] keeps 42, while a list
						// [7, 9] leaves 0 here and the fallback picks 7.
						if(sddid == item.getInt("id"))
						{
							AppData.GetInstance(this).setSelectedDevice(item.getInt("id"));
							AppData.GetInstance(this).setSelectedDeviceName(item.getString("name"));
							AppData.GetInstance(this).setSelectedDeviceSN(item.getString("sn"));
							AppData.GetInstance(this).setSelectedDeviceIcon(item.getInt("icon"));
							 
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// A device without an expiry time gets the fixed 1900-01-01 time; a
							// value that fails to parse is printed and the previous expiry stays.
							if (!item.has("simExpireTime"))
							{
								try {
									AppData.GetInstance(this).setSimExpireTime(sdf2.parse("1900-01-01 00:00:00").getTime());
								} catch (Exception e) { 
									e.printStackTrace();
								}
							}
							else
							{
								try {
									AppData.GetInstance(this).setSimExpireTime(sdf2.parse(item.getString("simExpireTime")).getTime());
								} catch (Exception e) { 
									e.printStackTrace();
								}
							}
							
							if (item.has("warningCode")) {
								AppData.GetInstance(this).setSIMWarningCode(item.getInt("warningCode"));
							}
							else
							{
								AppData.GetInstance(this).setSIMWarningCode(-1);
							}
								
							// "sendCommand" is read with getString, so a device entry without it
							// throws JSONException. The outer catch then prints it and Main never
							// opens.
							AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
							
							if(item.has("isXm")){
								AppData.GetInstance(this).setIsXM(item.getInt("isXm")==1);
							}
							break;
						}

					}
					
					// Still 0 means the old device was not found. The first list entry is used
					// instead, and an empty list leaves no device selected.
					if (AppData.GetInstance(this).getSelectedDevice() == 0) {
						
						if (Application.GetDeviceListArray().length() > 0) {
							JSONObject item = Application.GetDeviceListArray().getJSONObject(0);
							AppData.GetInstance(this).setSelectedDevice(item.getInt("id"));
							AppData.GetInstance(this).setSelectedDeviceName(item.getString("name"));
							AppData.GetInstance(this).setSelectedDeviceSN(item.getString("sn"));
							AppData.GetInstance(this).setSelectedDeviceIcon(item.getInt("icon"));
							 
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							if (item.has("simExpireTime")) { 
								try {
									AppData.GetInstance(this).setSimExpireTime(sdf2.parse(item.getString("simExpireTime")).getTime());
								} catch (Exception e) { 
									e.printStackTrace();
								}

							} else { 
								try {
									AppData.GetInstance(this).setSimExpireTime(sdf2.parse("1900-01-01 00:00:00").getTime());
								} catch (Exception e) { 
									e.printStackTrace();
								}
							}
							
							if (item.has("warningCode")) {
								AppData.GetInstance(this).setSIMWarningCode(item.getInt("warningCode"));
							}
							else{
								AppData.GetInstance(this).setSIMWarningCode(-1);
							}
							
							AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
							
							if(item.has("isXm")){
								AppData.GetInstance(this).setIsXM(item.getInt("isXm")==1);
							}
						}

					}

					// Main opens only after a successful device-list reply, and this screen is
					// finished so back from Main does not return here.
					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);
					startActivity(intent);
					finish();
				}
				else if(state==2002){  
					startActivity(new Intent(Login.this, AddDevice.class));
				}
				else {  
					Toast.makeText(Login.this, R.string.getdataerror,3000).show();	 
				}
			}

		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads versionCode for this package, returning 0 if the lookup throws.
	 */
	public int getVersion(){
		int version=0;

		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version = packInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return version;
	}

	/**
	 * Saves the server record for the active tab. Account logins then request the device list;
	 * device logins open tracking directly. Either way, a weak password sends the user to the
	 * password screen first.
	 */
	private void doLogin(JSONObject jUserInfo){
		if (tabhost.getCurrentTabTag()==strTab_User){  
			try { 
				// warnStr is a dash-separated list of 0/1 flags, and an empty one falls back to a
				// 14-field default. At least 11 numeric fields are needed, since indexes 0, 1, 2,
				// 4 and 10 are parsed. Only JSONException is caught here, so a short or
				// non-numeric list throws an exception that this catch does not handle.
				String alertStr =jUserInfo.getString("warnStr");
				
				if(alertStr==null || alertStr.length()==0)
				{
					alertStr ="1-1-1-1-1-1-1-1-1-1-1-1-1-0";
				}
				
				String alertStrs[]= alertStr.split("-"); 
				
				AppData.GetInstance(this).setAlarmAlert(Integer.parseInt(alertStrs[0])==1);
				AppData.GetInstance(this).setAlertSound(Integer.parseInt(alertStrs[1])==1);
				AppData.GetInstance(this).setAlertVibration(Integer.parseInt(alertStrs[2])==1);
				// Builds a 4-character string from two flags inverted, 1 becoming "0", followed by
				// "11": field 10 first, then field 4. With the default list both are 1, giving
				// "0011".
				AppData.GetInstance(this).setAlarmSet( (Integer.parseInt(alertStrs[10])==1?"0":"1")+ (Integer.parseInt(alertStrs[4])==1?"0":"1")+"11");
				AppData.GetInstance(this).setAlarmSet2(alertStr);
				
				int userId = jUserInfo.getInt("userID"); 
				// A different account than last time clears the saved device selection, so the
				// device-list handler cannot restore a device from another account.
				if(AppData.GetInstance(this).getUserId() != userId){
					AppData.GetInstance(this).setSelectedDevice(0);
					AppData.GetInstance(this).setSelectedDeviceName(null);
				}
				
				AppData.GetInstance(this).setUserId(userId);
				AppData.GetInstance(this).setUserName(jUserInfo.getString("userName")); 
				
				AppData.GetInstance(this).setOUserId(userId);
				AppData.GetInstance(this).setTimeZone(jUserInfo.getString("timeZone"));
				
				if(jUserInfo.has("fkurl")){
					 AppData.GetInstance(this).setRiskUrl(jUserInfo.getString("fkurl"));
					 AppData.GetInstance(this).setHasRisk(true);
				}
				else{
					AppData.GetInstance(this).setHasRisk(false); 
				}
				
				if(jUserInfo.has("new201710")){
				    AppData.GetInstance(this).setnew201710(jUserInfo.getInt("new201710"));
				}
				else{
					AppData.GetInstance(this).setnew201710(0);
				}
				
				if(jUserInfo.has("new201803")){
					AppData.GetInstance(this).setnew201803(jUserInfo.getInt("new201803"));
				}
				else{
					AppData.GetInstance(this).setnew201803(0);
				}
				
				if(jUserInfo.has("key2018")){
					AppData.GetInstance(this).setkey2018(jUserInfo.getString("key2018"));
				}
				else{
					AppData.GetInstance(this).setkey2018("");
				}
				
				if(jUserInfo.has("isPay")){
					AppData.GetInstance(this).setIsPay(jUserInfo.getString("isPay").equals("1"));
				}
				else{
					AppData.GetInstance(this).setIsPay(false);
				}
				
				if(jUserInfo.has("baoyang")){
					AppData.GetInstance(this).setBaoyang(jUserInfo.getString("baoyang").equals("1"));
				}
				else{
					AppData.GetInstance(this).setBaoyang(false);
				}
				 
				// One specific user name skips the weak-password check; every other name goes
				// through it.
				if(userName.equals("888") )
				{
					
				}
				else{
					// A password equal to any of six fixed weak values shows a warning and clears
					// the field. It then opens the password screen with Type "0" and returns
					// before the device list is requested, so Main is not reached on this path.
					if( password.trim().equals("123") || password.trim().equals("111") || password.trim().equals("888888") || password.trim().equals("666666") || password.trim().equals("123123") || password.trim().equals("123456")){
						Toast.makeText(Login.this, getResources().getString(R.string.password_simple_ps), Toast.LENGTH_LONG).show();
						editText_Password.setText("");
						
						Intent intent=new Intent();
						intent.putExtra("Type", "0");
						intent.setClass(Login.this, Password.class);
						startActivity(intent);
						
						return ;
					}
				}
				
				
				// Request id 1 sends the reply to the device-list branch of onWebServiceReceive.
				// PageNo 1 with PageCount 999999 asks for all devices on one page.
				WebService ws = new WebService(this, 1, (String)this.getResources().getText(R.string.loading), "GetDeviceList", true); 
				HashMap<String,Object> properties = new HashMap<String,Object>();
				properties.put("ID", AppData.GetInstance(this).getUserId());
				properties.put("PageNo", 1);
				properties.put("PageCount", 999999);
				properties.put("TypeID", 0);
				properties.put("IsAll", true);
				properties.put("Language", Locale.getDefault().toString());

				ws.addWebServiceListener(this);
				ws.SyncGet(properties);
				
				// The server's optional warning message is shown as a toast only when it is
				// non-empty.
				if(jUserInfo.has("warnMsg")){
					String warnMsg = "";
					warnMsg = jUserInfo.getString("warnMsg");
					if(warnMsg != null && warnMsg.length() > 0){ 
						Toast.makeText(Login.this, warnMsg, 3000).show();
					}
				}
			} catch (JSONException e) { 
				e.printStackTrace();
			}
			
		} else {   
			// Device login: the record describes a single device, so it becomes the selected
			// device directly and no device list is requested.
			try { 
				String alertStr =jUserInfo.getString("warnStr");
				
				if(alertStr==null || alertStr.length()==0){
					alertStr ="1-1-1-1-1-1-1-1-1-1-1-1-1-0";
				}
				
				String alertStrs[]= alertStr.split("-"); 
				
				AppData.GetInstance(this).setAlarmAlert(Integer.parseInt(alertStrs[0])==1);
				AppData.GetInstance(this).setAlertSound(Integer.parseInt(alertStrs[1])==1);
				AppData.GetInstance(this).setAlertVibration(Integer.parseInt(alertStrs[2])==1);
				AppData.GetInstance(this).setAlarmSet( (Integer.parseInt(alertStrs[10])==1?"0":"1")+ (Integer.parseInt(alertStrs[4])==1?"0":"1")+"11");
				AppData.GetInstance(this).setAlarmSet2(alertStr);
				
				int deviceId = jUserInfo.getInt("deviceID"); 
				
				AppData.GetInstance(this).setSelectedDevice(deviceId);
				AppData.GetInstance(this).setSelectedDeviceName(jUserInfo.getString("deviceName"));
				AppData.GetInstance(this).setSelectedDeviceSN(jUserInfo.getString("sn"));
				AppData.GetInstance(this).setSelectedDeviceIcon(jUserInfo.getInt("icon"));
			 
				if (jUserInfo.has("warningCode")) {
					AppData.GetInstance(this).setSIMWarningCode(jUserInfo.getInt("warningCode"));
				}
				else{
					AppData.GetInstance(this).setSIMWarningCode(-1);
				}
				
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// Unlike the list handler, a missing or unparsable expiry time only prints the
					// exception and keeps the previous value, without the 1900 default.
					AppData.GetInstance(this).setSimExpireTime(sdf2.parse(jUserInfo.getString("simExpireTime")).getTime());
				} catch (Exception e) { 
					e.printStackTrace();
				}
			 
				AppData.GetInstance(this).setCommand(jUserInfo.getString("sendCommand")); 
				
				// User id 0 marks a session that belongs to a device, not an account.
				AppData.GetInstance(this).setUserId(0);
				
				AppData.GetInstance(this).setTimeZone(jUserInfo.getString("timeZone"));

				if(jUserInfo.has("fkurl")){
					 AppData.GetInstance(this).setRiskUrl(jUserInfo.getString("fkurl"));
					 AppData.GetInstance(this).setHasRisk(true);
				}
				else{
					AppData.GetInstance(this).setHasRisk(false); 
				}
				
				if(jUserInfo.has("isXm")){
					AppData.GetInstance(this).setIsXM(jUserInfo.getInt("isXm")==1);
				}
				
				// A missing or non-integer model stores 0 instead of aborting the rest of the
				// record.
				try{
					AppData.GetInstance(this).setSelectedDeviceModel(jUserInfo.getInt("model"));
				} catch (Exception e) {  
					AppData.GetInstance(this).setSelectedDeviceModel(0); 
				}
				
				if(jUserInfo.has("new201710")){
				    AppData.GetInstance(this).setnew201710(jUserInfo.getInt("new201710"));
				}
				else{
					AppData.GetInstance(this).setnew201710(0);
				}
				
				if(jUserInfo.has("key2018")){
					AppData.GetInstance(this).setkey2018(jUserInfo.getString("key2018"));
				}
				else{
					AppData.GetInstance(this).setkey2018("");
				}
				
				if(jUserInfo.has("new201803")){
					AppData.GetInstance(this).setnew201803(jUserInfo.getInt("new201803"));
				}
				else{
					AppData.GetInstance(this).setnew201803(0);
				}
				
				if(jUserInfo.has("isPay")){
					AppData.GetInstance(this).setIsPay(jUserInfo.getString("isPay").equals("1"));
				}
				else{
					AppData.GetInstance(this).setIsPay(false);
				}
				
				if(jUserInfo.has("warnMsg")){
					String warnMsg = "";
					warnMsg = jUserInfo.getString("warnMsg");
					if(warnMsg != null && warnMsg.length() > 0){ 
						Toast.makeText(Login.this, warnMsg, 3000).show();
					}
				}
			} catch (JSONException e) { 
				e.printStackTrace();
			}
			
			// This check runs after the JSON block even if parsing failed. A weak password opens
			// the password screen with Type "1" and returns, and DeviceTracking is not opened.
			if( password.trim().equals("123") || password.trim().equals("111") || password.trim().equals("888888") || password.trim().equals("666666") || password.trim().equals("123123") || password.trim().equals("123456")){
				Toast.makeText(Login.this, getResources().getString(R.string.password_simple_ps), Toast.LENGTH_LONG).show();
				editText_Password.setText("");
				
				Intent intent=new Intent();
				intent.putExtra("Type", "1");
				intent.setClass(Login.this, Password.class);
				startActivity(intent);
				
				return ;
			}
			
			Intent intent = new Intent();
			
			// Sets a flag in AppData before DeviceTracking opens; this screen is finished so back
			// does not return to it.
			AppData.GetInstance(this).setislanya(1);
			
			intent.setClass(Login.this, DeviceTracking.class);
			
			startActivity(intent);
			finish(); 

		} 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a successful scan for this screen's request code copies the scanner's "result"
        // extra into the name field.
        if(requestCode == requestCode_zxing && resultCode==RESULT_OK){
        	Bundle bundle = data.getExtras();  
        	
        	String scanResult = bundle.getString("result");
			editText_UserName.setText(scanResult);
        }
	}
	
	
	 /**
	  * Returns true only when Google Play services reports SUCCESS. onClick uses a false result to
	  * choose map mode (4,1).
	  */
	 public boolean isGoogleMapsInstalled()
	 {
	  int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this); 
	  
	  if (checkGooglePlayServices == ConnectionResult.SUCCESS){
		  return true;
	  }
	  
	  return false;
	 }

}
