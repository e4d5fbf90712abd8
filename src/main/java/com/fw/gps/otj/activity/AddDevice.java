/*
 * Screen for binding a device to the logged-in user. The user types a name, serial number and
 * password; the serial number can also be filled in from the QR scanner's result. After all three
 * fields are checked for content, the AddDevice2 service is called. On success the activity either
 * returns RESULT_OK to a caller that passed `fromList`, or it reloads the full device list into
 * Application. It then restores or chooses the selected device in AppData, opens Main and
 * finishes.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.zxinglib.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDevice extends Activity implements OnClickListener {
    private EditText editText_Name;
    private EditText editText_SerialNumber;
    private EditText editText_pass;
    private Button btn_add;
    /**
     * The request code for the scanner; onActivityResult matches it before reading the scan.
     */
    private static final int requestCode_zxing = 1;
    /**
     * Read from the "fromList" intent extra, defaulting to false. It decides whether a successful
     * add just returns to the caller or goes on to reload the list and open Main.
     */
    private boolean fromList=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置画面显示
        setContentView(R.layout.adddevice);
        fromList = getIntent().getBooleanExtra("fromList",false);
        editText_Name = (EditText) findViewById(R.id.editText_Name);
        editText_SerialNumber = (EditText) findViewById(R.id.editText_SerialNumber);
        editText_pass = (EditText) findViewById(R.id.editText_pass);
        btn_add = (Button) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.ib_qr).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                // A caller that started this screen for a result receives a cancel, which tells it
                // apart from the RESULT_OK sent after a successful add.
                this.setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.ib_qr:
                // The scanner runs as a separate activity, and its text is put into the serial
                // field in onActivityResult.
                Intent intent = new Intent(AddDevice.this, CaptureActivity.class);
                startActivityForResult(intent, requestCode_zxing);
                break;

            case R.id.btn_add:
                // The fields are checked in order: name, serial, then password. The first empty
                // one shows its own message and returns before any request is made. Only length
                // zero is rejected, so text made only of spaces passes.
                if (editText_Name.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.intput_device_name_empty,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (editText_SerialNumber.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.intput_device_sn_empty,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (editText_pass.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.intput_device_password,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                WebService ws = new WebService(this, 0,
                        true, "AddDevice2");
                // Request fields: the user id from AppData and the three texts exactly as typed,
                // with no trimming.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("UserID", AppData.GetInstance(AddDevice.this)
                        .getUserId());
                map.put("IMEI", editText_SerialNumber.getText().toString());
                map.put("DeviceName", editText_Name.getText().toString());
                map.put("DevicePassword", editText_pass.getText().toString());
                ws.addWebServiceListener(new WebServiceListener() {
                    @Override
                    public void onWebServiceReceive(String webServiceName, int id,
                                                    String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // Any positive state means the device was added, and each known
                            // negative code gets its own message. For example, state -3 or -2
                            // shows "already exists" and -4 shows "password error". State 0 and
                            // any unlisted code fall through to the general failure message.
                            int state = json.getInt("state");
                            if (state > 0) {
                                Toast.makeText(AddDevice.this,
                                        R.string.add_device_success, Toast.LENGTH_LONG).show();
                                // With `fromList` the caller is expected to refresh itself, so no
                                // list request is made here.
                                if(fromList){
                                    setResult(RESULT_OK);
                                    AddDevice.this.finish();
                                }else {
                                    getDeviceList();
                                }
                            } else {
                                if (state == -1) {
                                    Toast.makeText(AddDevice.this,
                                            R.string.add_device_not_exits, Toast.LENGTH_LONG).show();
                                } else if (state == -3 || state == -2) {
                                    Toast.makeText(AddDevice.this,
                                            R.string.add_device_is_exits, Toast.LENGTH_LONG).show();
                                } else if (state == -4) {
                                    Toast.makeText(AddDevice.this,
                                            R.string.add_device_password_error, Toast.LENGTH_LONG).show();
                                } else if (state == -5) {
                                    Toast.makeText(AddDevice.this, R.string.add_device_locked,
                                            Toast.LENGTH_LONG).show();
                                } else if (state == -6) {
                                    Toast.makeText(AddDevice.this, R.string.add_account_lock,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AddDevice.this,
                                            R.string.add_device_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e1) {
                            // If the reply cannot be parsed or has no "state", only a stack trace
                            // is printed and the screen stays as it is.
                            e1.printStackTrace();
                        }
                    }

                });
                // The listener registered above handles the reply for this request.
                ws.SyncGet(map);
                break;
        }
    }

    /**
     * Fetches every device of the user in one page: page 1 with a page size of 10000, TypeID 0 and
     * IsAll true. The device language code (for example "en") is sent along.
     */
    private void getDeviceList() {
        WebService ws = new WebService(this, 1,
                true, "GetDeviceList");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ID", AppData.GetInstance(AddDevice.this).getUserId());
        map.put("PageNo", 1);
        map.put("PageCount", 10000);
        map.put("TypeID", 0);
        map.put("IsAll", true);
        String language = this.getResources().getConfiguration().locale.getLanguage();
        map.put("Language", language);
        ws.addWebServiceListener(new WebServiceListener() {

            @Override
            public void onWebServiceReceive(String webServiceName, int id,
                                            String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int state = json.getInt("state");
                    // This service signals success with state 0, unlike AddDevice2, which uses a
                    // positive state.
                    if (state == 0) {

                        ((Application) getApplication())
                                .SetDeviceListArray(
                                        json.getJSONArray("arr"), result);
                        // The old id is saved before the selection is reset to 0. If no device in
                        // the new list matches it, the 0 that remains triggers the first-device
                        // fallback below.
                        int oldid = AppData.GetInstance(AddDevice.this).getSelectedDevice();
                        // 原来选中的设备仍在列表中则继续选中
                        AppData.GetInstance(AddDevice.this).setSelectedDevice(0);
                        // A linear search by id stops at the first match. It copies that device's
                        // name, sn, icon2, SIM expiry, sendCommand and, when present, isXm into
                        // AppData.
                        for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
                            JSONObject device = Application.GetDeviceListArray().getJSONObject(i);
                            if (oldid == device.getInt("id")) {
                                AppData.GetInstance(AddDevice.this).setSelectedDevice(device.getInt("id"));
                                AppData.GetInstance(AddDevice.this).setSelectedDeviceName(device.getString("name"));
                                AppData.GetInstance(AddDevice.this).setSelectedDeviceSN(device.getString("sn"));
                                AppData.GetInstance(AddDevice.this).setSelectedDeviceIcon(device.getInt("icon2"));
                                // The expiry is parsed as "yyyy-MM-dd HH:mm:ss" in the device's
                                // default time zone and stored as epoch milliseconds. If parsing
                                // fails, setSimExpireTime is skipped and the rest of the update
                                // goes on.
                                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    AppData.GetInstance(AddDevice.this).setSimExpireTime(formatter1.parse(device.getString("simExpireTime")).getTime());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AppData.GetInstance(AddDevice.this).setCommand(device.getString("sendCommand"));
                                // The isXm field is optional; when it is absent, setIsXM is not
                                // called for this device.
                                if (device.has("isXm")) {
                                    AppData.GetInstance(AddDevice.this).setIsXM(device.getInt("isXm") == 1);
                                }
                                break;
                            }
                        }

                        // 否则选中第一个设备
                        if (AppData.GetInstance(AddDevice.this).getSelectedDevice() == 0 && Application.GetDeviceListArray().length() > 0) {
                            // For example, if the old id was 57 and the new list holds ids 12 and
                            // 34, nothing matches and 12 becomes selected. With an empty list the
                            // selection stays 0.
                            JSONObject device = Application.GetDeviceListArray().getJSONObject(0);
                            AppData.GetInstance(AddDevice.this).setSelectedDevice(device.getInt("id"));
                            AppData.GetInstance(AddDevice.this).setSelectedDeviceIcon(device.getInt("icon2"));

                            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                AppData.GetInstance(AddDevice.this).setSimExpireTime(formatter1.parse(device.getString("simExpireTime")).getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            AppData.GetInstance(AddDevice.this).setSelectedDeviceSN(device.getString("sn"));
                            AppData.GetInstance(AddDevice.this).setSelectedDeviceName(device.getString("name"));
                            AppData.GetInstance(AddDevice.this).setCommand(device.getString("sendCommand"));

                            if (device.has("isXm")) {
                                AppData.GetInstance(AddDevice.this).setIsXM(device.getInt("isXm") == 1);
                            }
                        }
                        // Main is opened whether a device was selected or the list was empty, and
                        // this screen is closed.
                        Intent intent = new Intent(AddDevice.this, Main.class);
                        startActivity(intent);
                        AddDevice.this.finish();
                    } else if (state == 2002) {
                        // State 2002 means the account has no devices; any other non-zero state
                        // shows a general data error.
                        Toast.makeText(AddDevice.this,
                                R.string.nodevice,
                                3000).show();
                    } else {
                        Toast.makeText(AddDevice.this,
                                R.string.getdataerror,
                                3000).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


            }

        });
        ws.SyncGet(map);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a scan that finished with RESULT_OK is used. Its "result" extra replaces whatever
        // serial number was already in the field.
        if (requestCode == requestCode_zxing && resultCode == RESULT_OK) {
            String str = data.getExtras().getString("result");
            editText_SerialNumber.setText(str);
        }
    }
}
