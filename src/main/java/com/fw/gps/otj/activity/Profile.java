/*
 * Shows the account page. On every resume it writes today's date and requests GetProfile, and the
 * reply fills the name, avatar, account-type icon and a set of link and contact fields. The row
 * click handler later uses those fields: it opens help pages in a browser, passes provider or
 * support contacts to Provider, or starts other screens. Logout asks for confirmation, sends
 * ExitAndroid, and clears the session once the call answers. The back key opens a separate
 * confirmation that finishes every activity instead.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.otj.R;
import com.fw.gps.otj.service.Alert;
import com.fw.gps.util.AppData;
import com.fw.gps.util.ImageManager2;
import com.fw.gps.util.WebService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends BActivity implements View.OnClickListener {
	private ImageManager2 imageManager;
	private TextView tv_name;
	private TextView tv_desc;
	private ImageView iv_avator;
	private ImageView iv_userType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);
		// With login type 1 the back button closes the screen. For any other type it is hidden,
		// and back is handled only by onKeyDown.
		if (AppData.GetInstance(this).getLoginType() == 1) {
			findViewById(R.id.btn_back).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
		}else{
			findViewById(R.id.btn_back).setVisibility(View.GONE);
		}
		imageManager = ImageManager2.from(this);
		findViewById(R.id.rl_user).setOnClickListener(this);
		findViewById(R.id.rl_alert).setOnClickListener(this);
		findViewById(R.id.rl_instructions).setOnClickListener(this);
		findViewById(R.id.rl_faq).setOnClickListener(this);
		findViewById(R.id.rl_prouider).setOnClickListener(this);
		findViewById(R.id.rl_contact_us).setOnClickListener(this);
		findViewById(R.id.rl_logout).setOnClickListener(this);
		findViewById(R.id.rl_feedback).setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		iv_avator = (ImageView) findViewById(R.id.iv_avator);
		iv_userType = (ImageView) findViewById(R.id.iv_userType);
		// The label is set only for a non-empty name; getVersionName returns an empty string when
		// the lookup fails.
		String version = getVersionName();
		if (version != null && version.length() > 0) {
			((TextView) findViewById(R.id.tv_Version)).setText("V" + version);
		}

	}

	/**
	 * Reads versionName from this app's own package info. Any exception is printed and the empty
	 * default is returned, so callers need no try block.
	 */
	public String getVersionName() {
		// 获取packagemanager的实例
		String version = "";
		try {
			PackageManager packageManager = getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	protected void onResume() {
		// The profile is loaded here rather than in onCreate, so it is fetched again each time the
		// screen comes back to the front, for example after UserInfo closes.
		super.onResume();
		// 日期格式转换
		Date d = new Date();
		// Formats today's date in the default locale's date style.
		DateFormat df = DateFormat.getDateInstance();
		tv_desc.setText(df.format(d));
		getProfile();
	}

	private void getProfile() {

		WebService ws = new WebService(this, 0, null, "GetProfile");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Login type 0 sends the user ID and any other type sends the selected device ID.
		// LoginType and TimeZones are always sent with it.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			params.put("ID", AppData.GetInstance(this).getOUserId());
		} else {
			params.put("ID", AppData.GetInstance(this).getSelectedDevice());
		}
		params.put("LoginType", AppData.GetInstance(this).getLoginType());
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(new WebService.WebServiceListener() {

			@Override
			public void onWebServiceReceive(String method, int id, String result) {

				// Only a reply with state 0 changes the screen. A missing key throws
				// JSONException, which is printed; fields assigned before that key keep their new
				// values and the rest stay as they were.
				try {
					JSONObject jb = new JSONObject(result);
					if (jb.getInt("state") == 0) {
						tv_name.setText((jb.getString("name")));

						urlFAQ = jb.getString("faq");
						urlInstruction = jb.getString("instruction");
						urlTopup = jb.getString("topup");
						edmail = jb.getString("edmail");
						edskype = jb.getString("edskype");
						edphone = jb.getString("edphone");
						providerName = jb.getString("providerName");
						providerContact = jb.getString("providerContact");
						providerEmail = jb.getString("providerEmail");

						edmail = jb.getString("edmail");

						// An empty headimg keeps the current avatar. Otherwise the image manager
						// loads the address with ic_profile_blueround as the default resource.
						if (jb.getString("headimg").length() > 0) {
							imageManager.displayImage(iv_avator,
									jb.getString("headimg"),
									R.mipmap.ic_profile_blueround);
						}
						// userType 1 gets the blue account icon, and every other value gets the
						// green one.
						if (jb.getInt("userType") == 1) {
							iv_userType
									.setImageResource(R.mipmap.ic_blue_account);
						} else {
							iv_userType
									.setImageResource(R.mipmap.ic_greed_account);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		ws.SyncGet(params);
	}

	/**
	 * Filled from the GetProfile reply and read by onClick; they are null until the first
	 * successful reply arrives.
	 */
	private String urlTopup;
	private String urlFAQ;
	private String urlInstruction;
	private String providerName;
	private String providerEmail;
	private String providerContact;
	private String edmail;
	private String edskype;
	private String edphone;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_user:
			Intent intent = new Intent(this, UserInfo.class);
			startActivity(intent);
			break;
		case R.id.rl_alert:
			intent = new Intent(this, AlarmSet.class);
			startActivity(intent);
			break;
		case R.id.rl_instructions:
			// Until the profile reply arrives the URL is null and the click is ignored.
			if (urlInstruction == null) {
				return;
			}
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlInstruction));
			startActivity(intent);
			break;
		case R.id.rl_faq:
			if (urlFAQ == null) {
				return;
			}
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFAQ));
			startActivity(intent);
			break;
		// The provider row sends name, phone and email. The contact row below sends only email and
		// phone, so Provider shows a blank name for it.
		case R.id.rl_prouider:
			intent = new Intent(this, Provider.class);
			intent.putExtra("name", providerName);
			intent.putExtra("phone", providerContact);
			intent.putExtra("email", providerEmail);
			startActivity(intent);
			break;
		case R.id.rl_contact_us:
			intent = new Intent(this, Provider.class);
			intent.putExtra("email", edmail);
			intent.putExtra("phone", edphone);
			startActivity(intent);
			break;
		case R.id.rl_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sure_to_logout);
			builder.setTitle(R.string.notice);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebService ws = new WebService(Profile.this, 0,
									false, "ExitAndroid", true);
							HashMap<String, Object> params = new HashMap<String, Object>();

							// Same login-type rule as getProfile, except that type 0 sends
							// getUserId here instead of getOUserId.
							if (AppData.GetInstance(Profile.this)
									.getLoginType() == 0) {
								params.put("ID", AppData.GetInstance(
										Profile.this).getUserId());
							} else {
								params.put("ID", AppData.GetInstance(
										Profile.this).getSelectedDevice());
							}
							params.put("AppID", AppData.GetInstance(
									Profile.this).getPushId());// 推送ID
							params.put("LoginAPP", Application.App);
							params.put("TypeID", AppData.GetInstance(
									Profile.this).getLoginType());
							params.put("ChannelType", AppData.GetInstance(
									Profile.this).getPushType());

							// logout runs for any reply, whatever its content, so the local
							// session is cleared as soon as the server answers.
							ws.addWebServiceListener(new WebService.WebServiceListener() {
								@Override
								public void onWebServiceReceive(String method,
										int id, String result) {

									logout();
								}

							});
							ws.SyncGet(params);

						}

					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			builder.create().show();

			break;
		case R.id.rl_feedback:
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:support@mail.example"));
			startActivity(intent);
			break;

		}
	}

	/**
	 * Runs only from the ExitAndroid reply. It resets the shared contact list and map and the
	 * stored key, marks the user logged out, and replaces this screen with Login.
	 */
	private void logout() {
		// 清空联系人列表
		Application.UserList = new ArrayList<>();
		Application.UserMap = new HashMap<>();
		AppData.GetInstance(Profile.this).setkey2018("");
		// The Alert service is stopped only when no push ID is stored; with a push ID it keeps
		// running.
		if (AppData.GetInstance(Profile.this).getPushId().length() == 0) {
			Intent intent = new Intent();
			intent.setClass(Profile.this, Alert.class);
			stopService(intent);

		}
		AppData.GetInstance(Profile.this).setLogin(false);

		Intent intent = new Intent();
		intent.setClass(Profile.this, Login.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Back is always consumed; other keys get their default handling. Only the first back
	 * press opens the exit dialog; auto-repeats from a held key are ignored so only one dialog
	 * appears.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				dialog();
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming clears the contact caches and finishes all activities through Application. Unlike
	 * logout, it sends no server call and leaves the stored login flag unchanged.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Application.UserList = new ArrayList<>();
						Application.UserMap = new HashMap<>();
						Application.getInstance().finishAll();
						// Same push-ID rule as logout: the Alert service is stopped only when no
						// push ID is stored.
						if (AppData.GetInstance(Profile.this).getPushId()
								.length() == 0) {
							Intent newIntent = new Intent();
							newIntent.setClass(Profile.this, Alert.class);
							stopService(newIntent);

						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		builder.create().show();
	}
}
