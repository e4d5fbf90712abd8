/*
 * Shows and edits the profile of the logged-in account, or of the selected device when the login
 * type is not 0. It loads the profile through the "GetProfile" web call. Edits made in dialogs are
 * sent back through "UpdateProfile", which then reloads the profile. A new avatar comes from the
 * camera or a picked image, then goes through a crop screen and is scaled to 300×300. It is
 * encoded as PNG hex and uploaded at once. The fields photoPath and photoName carry the pending
 * file from one activity result to the next and are kept in the saved instance state.
 */
package com.fw.gps.otj.activity;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.ImageManager2;
import com.fw.gps.util.ThreeBtnDialog;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BActivity implements OnClickListener {

	private ImageView iv_avator;
	private TextView tv_nickname, tv_phone, tv_email, tv_username, tv_type_username;
	/**
	 * Hex text of the PNG bytes of the latest cropped avatar, sent as HeadImg. It is set to null
	 * after a successful save, so later text-only updates send an empty HeadImg.
	 */
	private String avatorHex;
	private ImageManager2 imageManager;
	/**
	 * Set to "0" for login type 0 and "1" otherwise, then handed to the Password screen as its
	 * "Type" extra.
	 */
	private String TAPE;

	ThreeBtnDialog mThreeBtnDialog;

	/**
	 * Directory and file name of the pending camera or crop output. takePhoto sets them first and
	 * startPhotoZoom replaces them, so each request-code branch of onActivityResult reads the file
	 * of the step it handles.
	 */
	String photoPath;
	String photoName;

	/**
	 * These codes tell the three activity results apart. The take and select codes are also used
	 * as permission request codes, so onRequestPermissionsResult knows which action to resume.
	 */
	private static final int requestCode_take_picture = 1;
	private static final int requestCode_select_picture = 2;
	private static final int requestCode_zoom_picture = 3;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去处标题栏
		setContentView(R.layout.userinfo);
		imageManager = ImageManager2.from(this);
		// The activity may be recreated while the camera or crop screen is in front, so the
		// pending file location is restored here before any result arrives.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
			photoName = savedInstanceState.getString("photoName");
		}

		this.findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_type_username = (TextView) this.findViewById(R.id.tv_type_username);
		tv_username = (TextView) this.findViewById(R.id.tv_username);
		tv_nickname = (TextView) this.findViewById(R.id.tv_nickname);
		tv_phone = (TextView) this.findViewById(R.id.tv_phone);
		tv_email = (TextView) this.findViewById(R.id.tv_email);
		iv_avator = (ImageView) this.findViewById(R.id.iv_avator);
		this.findViewById(R.id.rl_nickname).setOnClickListener(this);
		this.findViewById(R.id.rl_phone).setOnClickListener(this);
		this.findViewById(R.id.rl_email).setOnClickListener(this);
		this.findViewById(R.id.rl_password).setOnClickListener(this);
		// For login type 0 the stored login name is shown at once. For other types the username
		// stays empty until GetProfile returns "sn".
		if (AppData.GetInstance(this).getLoginType() == 0) {// 用户
			tv_username.setText(AppData.GetInstance(this).getLoginName());
			tv_type_username.setText(R.string.profile_username);
			TAPE = "0";
		} else {// 车辆
			tv_type_username.setText(R.string.profile_imei);
			TAPE = "1";
		}

		getProfile();

		this.findViewById(R.id.ib_avator).setOnClickListener(this);
	}

	private void getProfile() {
		WebService getProfile = new WebService(UserInfo.this, 0, null, "GetProfile");
		HashMap<String, Object> properties = new HashMap<String, Object>();

		// The ID is the user ID for login type 0 and the selected device otherwise; updateProfile
		// picks it the same way.
		if (AppData.GetInstance(this).getLoginType() == 0) {// 用户
			properties.put("ID", AppData.GetInstance(this).getOUserId());
		} else {// 车辆
			properties.put("ID", AppData.GetInstance(this).getSelectedDevice());
		}
		properties.put("LoginType", AppData.GetInstance(this).getLoginType());
		properties.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		getProfile.addWebServiceListener(new WebServiceListener() {
			public void onWebServiceReceive(String method, int id, String result) {
				JSONObject root;
				try {
					root = new JSONObject(result);
					int state;
					state = root.getInt("state");
					// Only state 0 fills the fields. A missing key throws JSONException, which is
					// printed, and any fields set before the failing key keep their new values.
					if (state == 0) {
						if (AppData.GetInstance(UserInfo.this).getLoginType() == 1) {// 车辆
							tv_username.setText(root.getString("sn"));
						}
						tv_nickname.setText(root.getString("name"));
						tv_phone.setText(root.getString("cellPhone"));
						tv_email.setText(root.getString("email"));
						// An empty "headimg" leaves the current avatar image in place.
						if (root.getString("headimg").length() > 0) {
							imageManager.displayImage(iv_avator, root.getString("headimg"),
									R.mipmap.ic_profiledet_round);// 下载用户头像
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		getProfile.SyncGet(properties);

	}

	/**
	 * The dialog views are built for every click, but the avatar and password cases return before
	 * using them.
	 */
	public void onClick(final View v) {
		LinearLayout layout = new LinearLayout(this);// 弹出对话框的界面
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText editText = new EditText(this);// 对话框中的文字输入框
		editText.setFocusable(true);
		layout.addView(editText);// 把自己定义的布局添加到对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);// 弹出对话框

		switch (v.getId()) {
			case R.id.ib_avator:
				SelectPhoto();
				return;
			case R.id.rl_nickname:
				editText.setText(tv_nickname.getText().toString());
				builder.setTitle(R.string.nick_name);
				break;
			case R.id.rl_phone:
				editText.setText(tv_phone.getText().toString());
				builder.setTitle(R.string.cell_phone);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case R.id.rl_email:
				editText.setText(tv_email.getText().toString());
				builder.setTitle(R.string.email);
				editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case R.id.rl_password:
				Intent intent = new Intent();
				intent.putExtra("Type", TAPE);
				intent.setClass(this, Password.class);
				startActivity(intent);
				return;
		}

		// Cancel only dismisses, so the label keeps its old value. Confirm writes the trimmed text
		// into the matching TextView before updateProfile, which reads all three TextViews, so the
		// new value is what gets sent.
		builder.setView(layout)// 把layout添加到对话框
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (v.getId()) {
							case R.id.rl_nickname:
								tv_nickname.setText(editText.getText().toString().trim());
								break;
							case R.id.rl_phone:
								tv_phone.setText(editText.getText().toString().trim());
								break;
							case R.id.rl_email:
								tv_email.setText(editText.getText().toString().trim());
								break;
						}
						updateProfile();
					}
				});

		builder.create();// 创建对话框
		builder.show();// 显示对话框
	}

	private void updateProfile() {
		WebService updateProfile = new WebService(UserInfo.this, 0, (String) getResources().getText(R.string.loading), "UpdateProfile");
		HashMap<String, Object> properties = new HashMap<String, Object>();

		if (AppData.GetInstance(this).getLoginType() == 0) {// 用户
			properties.put("ID", AppData.GetInstance(this).getOUserId());
		} else {// 车辆
			properties.put("ID", AppData.GetInstance(this).getSelectedDevice());
		}

		properties.put("LoginType", AppData.GetInstance(this).getLoginType());
		// When no new avatar is pending, HeadImg is sent as an empty string.
		if (avatorHex != null && avatorHex.length() > 0) {
			properties.put("HeadImg", avatorHex);
		} else {
			properties.put("HeadImg", "");
		}
		// All three text fields are sent on every update, even when only one was edited.
		properties.put("Name", tv_nickname.getText().toString().trim());
		properties.put("CellPhone", tv_phone.getText().toString().trim());
		properties.put("Email", tv_email.getText().toString().trim());
		updateProfile.addWebServiceListener(new WebServiceListener() {
			public void onWebServiceReceive(String method, int id, String result) {
				JSONObject root;
				try {
					root = new JSONObject(result);
					int state = root.getInt("state");
					// 2003 shows the carno_exists message. 2005 counts as success: it clears the
					// pending avatar and reloads the profile. Any other state shows the failure
					// message.
					if (state == 2003) {
						Toast.makeText(UserInfo.this, R.string.carno_exists, 3000).show();
					} else if (state == 2005) {
						avatorHex = null;
						Toast.makeText(UserInfo.this, R.string.saveSucess, 1).show();
						getProfile();
					} else {
						Toast.makeText(UserInfo.this, R.string.savefailed, 3000).show();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		});
		updateProfile.SyncGet(properties);


	}

	private byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	private void SelectPhoto() {
		// Any dialog still open is cancelled before a new one is created, so repeated taps do not
		// stack dialogs.
		if (mThreeBtnDialog != null) {
			mThreeBtnDialog.cancel();
		}

		mThreeBtnDialog = new ThreeBtnDialog(UserInfo.this, R.string.select_photo);
		mThreeBtnDialog.show();
		mThreeBtnDialog.btn_a.setText(R.string.camera);
		mThreeBtnDialog.btn_b.setText(R.string.album);
		mThreeBtnDialog.btn_c.setText(R.string.cancel);

		mThreeBtnDialog.btn_a.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mThreeBtnDialog.cancel();
				// If the permissions are already granted the action runs now. Otherwise a request
				// is started and onRequestPermissionsResult resumes with the same code.
				if (checkAndRequestCameraPermissions(requestCode_take_picture)) {
					takePhoto();
				}
			}
		});

		mThreeBtnDialog.btn_b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mThreeBtnDialog.cancel();
				if (checkAndRequestCameraPermissions(requestCode_select_picture)) {
					selectPhoto();
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkAndRequestCameraPermissions(int requestCode) {
		// Below API 23 permissions are granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		// All three permissions must already be granted to proceed; if any is missing, all three
		// are requested together.
		if (PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.CAMERA) &&
				PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
				PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return true;
		}


		requestPermissions(
				new String[] {
						Manifest.permission.CAMERA,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				},
				requestCode);

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// an interrupted request delivers an empty result array
		if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
			if (requestCode == requestCode_take_picture) {
				takePhoto();
			} else {
				// Only the take and select codes are ever passed here, so any other code means
				// select.
				selectPhoto();
			}
		}
	}

	private void takePhoto() {
		// 激活照相
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The photo goes into the app's external files area under photo/take/, named with a
		// 14-digit timestamp plus ".jpg".
		photoPath = getExternalFilesDir("photo").getPath() + "/take/";
		photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		File path = new File(photoPath);
		if (!path.exists())
			path.mkdirs();
		File temp = new File(photoPath, photoName);


		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// FileProvider needs the authority package name + ".fileprovider" to match a declared
			// provider, or getUriForFile throws.
			uri = FileProvider.getUriForFile(UserInfo.this, getPackageName() + ".fileprovider", temp);
		} else {
			uri = Uri.fromFile(temp);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, requestCode_take_picture);
	}

	private void selectPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");//选择图片
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, requestCode_select_picture);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);

		switch (reqCode) {
			case requestCode_select_picture:
				if (resCode == RESULT_OK) {
					// The picked image's Uri goes straight to the crop screen.
					startPhotoZoom(data.getData());
				}
				break;
			case requestCode_zoom_picture:
				// This reads the crop output that startPhotoZoom named. If no file was written,
				// openInputStream throws FileNotFoundException and the avatar stays as it was.
				if (photoPath != null && photoName != null) {
					Uri uri = Uri.fromFile(new File(photoPath, photoName));

					try {
						InputStream in = getContentResolver().openInputStream(uri);
						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// decodeStream returns null for data that is not an image, and
						// setPicToView ignores null.
						Bitmap newBitmap = bitmap == null ? null : zoomImg(bitmap, 300, 300);
						setPicToView(newBitmap);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				break;
			case requestCode_take_picture:
				// The camera writes to EXTRA_OUTPUT, so the file is found again from the restored
				// photoPath and photoName rather than from data.
				if (resCode == RESULT_OK) {
					if (photoPath != null && photoName != null) {

						File path = new File(photoPath);
						if (!path.exists())
							path.mkdirs();
						File temp = new File(photoPath, photoName);
						Uri uri;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							uri = FileProvider.getUriForFile(UserInfo.this, getPackageName() + ".fileprovider", temp);
						} else {
							uri = Uri.fromFile(temp);
						}
						startPhotoZoom(uri);
					}
				}
				break;
		}
	}


	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 1:1 crop of 300×300, written as JPEG.
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (Build.VERSION.SDK_INT >= 19) {
			// The read-grant flag lets the crop app open a FileProvider Uri passed in as data.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);

		// The crop output gets a new file under photo/temp/. Replacing photoPath and photoName
		// here makes the zoom branch read this file instead of the camera photo.
		photoPath = getExternalFilesDir("photo").getPath() + "/temp/";
		photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		File path = new File(photoPath);
		if (!path.exists())
			path.mkdirs();
		File temp = new File(photoPath, photoName);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, requestCode_zoom_picture);
	}

	private void setPicToView(Bitmap picdata) {
		// A valid bitmap is shown, encoded and uploaded straight away, with no confirm step.
		if (picdata != null) {
			iv_avator.setImageBitmap(picdata);
			avatorHex = bytesToHexString(Bitmap2Bytes(picdata));
			updateProfile();
		}

	}

	/**
	 * Each byte is masked to 0..255 and written as two lowercase hex digits. For example, byte -1
	 * becomes 255 and then "ff", and byte 10 gives "a", padded to "0a". Null or empty input
	 * returns null, which updateProfile sends as "".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The pending file location is saved so a result that arrives after recreation can still
		// find its file.
		outState.putString("photoName", photoName);
		outState.putString("photoPath", photoPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	public Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return newbm;
	}
}
