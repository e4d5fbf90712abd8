/*
 * Main tab screen with three tabs, LanyaDeviceInfo, LanyaMessage and DeviceTracking, each given an
 * indicator inflated from lanyamain_tab_item_view. On create it adds itself to the Application
 * activity list, which onDestroy undoes. It also marks the login in AppData, asks for runtime
 * permissions and calls init on AD with the login name. While the screen is resumed, a receiver
 * for the package name plus ".device" switches back to the first tab. Back opens a confirmation
 * dialog whose confirm button ends the whole process.
 */
package com.fw.gps.otj.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.otj.R;
import com.fw.gps.util.AD;
import com.fw.gps.util.AppData;

public class LanyaMain extends TabActivity {

    private TabHost tabhost;
    private int REQUEST_PERMISSION = 1;// 权限申请自定义码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lanyamain);

        Application.getInstance().addActivity(LanyaMain.this);

        // The order of the tabs sets their indexes: tab_home is 0, tab_message 1 and
        // tab_monitoring 2, which are the indexes setCurrentTab uses.
        tabhost = getTabHost();

        // 添加首页
        View view1 = LayoutInflater.from(this).inflate(R.layout.lanyamain_tab_item_view, null);
        TextView textView1 = (TextView) view1.findViewById(R.id.tab_item_view_textview);
        ImageView imageView1 = (ImageView) view1.findViewById(R.id.tab_item_view_imageview);
        textView1.setText(R.string.lanyaInfo);
        imageView1.setImageResource(R.drawable.lanyamain_tab1);
        Intent intent1 = new Intent().setClass(this, LanyaDeviceInfo.class);
        tabhost.addTab(tabhost.newTabSpec("tab_home").setIndicator(view1).setContent(intent1));

        // 添加报警
        View view3 = LayoutInflater.from(this).inflate(R.layout.lanyamain_tab_item_view, null);
        TextView textView3 = (TextView) view3.findViewById(R.id.tab_item_view_textview);
        ImageView imageView3 = (ImageView) view3.findViewById(R.id.tab_item_view_imageview);
        textView3.setText(R.string.lanyaAlarm);
        imageView3.setImageResource(R.drawable.lanyamain_tab3);
        Intent intent3 = new Intent().setClass(this, LanyaMessage.class);
        tabhost.addTab(tabhost.newTabSpec("tab_message").setIndicator(view3).setContent(intent3));

        // 添加定位
        View view4 = LayoutInflater.from(this).inflate(R.layout.lanyamain_tab_item_view, null);
        TextView textView4 = (TextView) view4.findViewById(R.id.tab_item_view_textview);
        ImageView imageView4 = (ImageView) view4.findViewById(R.id.tab_item_view_imageview);
        textView4.setText(R.string.lanyaPosition);
        imageView4.setImageResource(R.drawable.lanyamain_tab4);
        Intent intent4 = new Intent();
        intent4.setClass(this, DeviceTracking.class);
        tabhost.addTab(tabhost.newTabSpec("tab_monitoring").setIndicator(view4).setContent(intent4));

        TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        };
        tabhost.setOnTabChangedListener(listener);

        AppData.GetInstance(this).setLogin(true);
        mayRequestPermissions();
        AD ad = new AD(this);
        ad.init(AppData.GetInstance(this).getLoginName());
    }

    private void mayRequestPermissions() {
        // Runtime permissions exist from Android 6.0 (API 23); on older versions they are granted
        // at install, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // If any one of the five permissions is missing, all five are requested together; the
        // answer arrives in onRequestPermissionsResult with REQUEST_PERMISSION.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.VIBRATE
            }, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1) {
            int grantType = grantResults[0];
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with no repeat asks for confirmation. Back is always consumed; other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            dialog();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; this
        // call is paired with the registration in onResume, which always runs before onPause.
        unregisterReceiver(deviceReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // The action is built from the package name, so a sender must use the same package prefix
        // for the broadcast to arrive.
        intentFilter.addAction(getPackageName() + ".device");
        registerReceiver(deviceReceiver, intentFilter);
    }

    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the matching action switches to index 0, tab_home.
            if (intent.getAction().equals(getPackageName() + ".device")) {
                tabhost.setCurrentTab(0);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity call made in onCreate.
        Application.getInstance().removeActivity(LanyaMain.this);
    }

    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // killProcess ends the whole app process at once, so the other activities close as
                // well and their onDestroy is not called.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog, and the app keeps running.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
