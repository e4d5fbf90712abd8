/*
 * Collects a sensor's name, MAC and key, and registers the sensor under the device selected in
 * AppData. The QR button starts CaptureActivity, and onActivityResult copies the MAC and key it
 * finds in the scanned JSON into the fields. The add button checks the three fields and sends
 * AddSensorDevice; on success it requests GetSensorDevices, and only a successful reply to that
 * second request closes the screen with result -1. The back button closes the screen with result
 * 0.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.zxinglib.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanyaAddDevice extends Activity implements View.OnClickListener {
    private Button btn_add;
    private EditText editText_name, editText_MAC, editText_KEY;
    private ImageButton ib_qr;
    private String MAC, KEY;
    /**
     * Request code for the scanner launch; onActivityResult reads only results that carry it.
     */
    private static final int requestCode_zxing = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.lanyaadddevice);

        editText_name = (EditText) findViewById(R.id.editText_name);
        editText_KEY = (EditText) findViewById(R.id.editText_KEY);
        editText_MAC = (EditText) findViewById(R.id.editText_MAC);

        btn_add = (Button) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);

        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.ib_qr).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:

                // The fields are checked in the order MAC, key, name, and the first empty one
                // stops the click with its own toast. Only emptiness is checked, so a lone space
                // counts as filled.
                if (editText_MAC.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.lanyaenterMAC,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (editText_KEY.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.lanyaenterKEY,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (editText_name.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.lanyaentername,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Request code 0; the reply is handled by the listener added below, not by this
                // activity.
                WebService ws = new WebService(LanyaAddDevice.this, 0, true,
                        "AddSensorDevice");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", AppData.GetInstance(LanyaAddDevice.this)
                        .getSelectedDevice());
                params.put("SensorMac", editText_MAC.getText().toString());
                params.put("SensorKey", editText_KEY.getText().toString());
                params.put("SensorName", editText_name.getText().toString());

                ws.addWebServiceListener(new WebService.WebServiceListener() {

                    @Override
                    public void onWebServiceReceive(String method,
                                                    int requestCodee, String theResult) {
                        try {
                            // State 1 is success, -1 means the sensor already exists, and every
                            // other value, -2 and -3 included, shows the failure toast. A reply
                            // that is not JSON or lacks state is only logged, and no toast
                            // appears.
                            int state = new JSONObject(theResult)
                                    .getInt("state");
                            if (state == 1) {
                                Toast.makeText(LanyaAddDevice.this,
                                        R.string.add_device_success,
                                        Toast.LENGTH_LONG).show();
                                // The screen stays open until getSensorDevices gets its own reply.
                                getSensorDevices();
                            } else if (state == -1) {
                                Toast.makeText(LanyaAddDevice.this,
                                        R.string.add_device_is_exits,
                                        Toast.LENGTH_LONG).show();
                            } else if (state == -2 || state == -3) {
                                Toast.makeText(LanyaAddDevice.this,
                                        R.string.add_device_failed,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(LanyaAddDevice.this,
                                        R.string.add_device_failed,
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                ws.SyncGet(params);

                break;
            case R.id.button_back:
                // 0 equals Activity.RESULT_CANCELED, so the caller is not told to reload.
                setResult(0);
                setResult(0);
                finish();
                break;
            case R.id.ib_qr:
                startActivityForResult(new Intent(this, CaptureActivity.class),
                        requestCode_zxing);
                break;
        }
    }

    private void getSensorDevices() {
        // Sends the device ID together with the stored time zone, under request code 1.
        WebService ws = new WebService(LanyaAddDevice.this, 1, true,
                "GetSensorDevices");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppData.GetInstance(LanyaAddDevice.this)
                .getSelectedDevice());
        params.put("TimeZones", AppData.GetInstance(LanyaAddDevice.this)
                .getTimeZone());
        ws.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String method, int requestCode,
                                            String theResult) {
                try {
                    int state = new JSONObject(theResult).getInt("state");
                    // Only state 1 returns -1 (Activity.RESULT_OK) to the sensor list that
                    // opened this screen, which then reloads, and closes. State 0 means the
                    // device has no sensors.
                    if (state == 1) {
                        setResult(-1);
                        finish();
                    } else if (state == 0) {
                        Toast.makeText(LanyaAddDevice.this, R.string.nodevice,
                                3000).show();
                    } else {
                        Toast.makeText(LanyaAddDevice.this,
                                R.string.getdataerror, 3000).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        ws.SyncGet(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestCode_zxing) {
            // Only a RESULT_OK scan is read. The scanned text must be a JSON object, and its keys
            // are case-sensitive: MAC in upper case and key in lower case. A missing key leaves
            // its field as it was.
            if (resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                String s = b.getString("result");
                try {
                    JSONObject obj = new JSONObject(s);
                    if (obj.has("MAC")) {
                        MAC = obj.getString("MAC");
                        editText_MAC.setText(MAC);
                    }
                    if (obj.has("key")) {
                        KEY = obj.getString("key");
                        editText_KEY.setText(KEY);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
