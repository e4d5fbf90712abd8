/*
 * Reports the app and device to a remote app-info service and acts on the JSON reply, either an
 * update notice or a bottom-anchored advert dialog. The constructor binds one activity and builds
 * an image manager from it, and init is the only entry point: it fills a parameter map, attaches a
 * listener, then calls SyncGet. The reply's "state" picks the branch: 1 builds an AlertDialog
 * whose buttons open the reply's URL or end the process, and 2 shows an FDialog with the picture,
 * a skip button and an optional countdown. Any other state, or a reply that is not valid JSON,
 * shows nothing.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Process;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.fw.gps.otj.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity that every dialog, resource lookup and intent launch in init uses, so an
 * instance is tied to that one activity.
 */
public class AD {
    private Activity activity;
    private SharedPreferences preferences;
    private ImageManager2 imageManager2;
    /**
     * The activity must be live, because the image manager is built from it here and init later
     * shows dialogs on it.
     */
    public AD(Activity activity) {
        this.activity = activity;
        preferences = this.activity.getSharedPreferences(
                "config", Activity.MODE_PRIVATE);
        imageManager2 = ImageManager2.from(activity);
    }

    /**
     * Reads versionName of the running package; any exception during the lookup yields an empty
     * string, so init still sends its request.
     */
    public String getVersion() {
        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends the app details to the info service and shows whatever the reply asks for; loginName
     * is passed through unchanged as the LoginName parameter.
     */
    public void init(String loginName){
        // The id 0 and method name GetAppInfo come back to the listener, which ignores both and
        // acts on the result alone.
        WebService service1 = new WebService(activity,
                "https://api.appinfo.example/AppInfo.asmx",
                0,
                false,
                "GetAppInfo");
        HashMap<String,String> map = new HashMap<>();
        map.put("AppType","android");
        map.put("AppName",activity.getResources().getString(R.string.app_name));
        // AppUrl is the platform service address being reported to the info service, not the
        // address this request is sent to.
        map.put("AppUrl","https://www.gps-platform.example:7708/Service.asmx");
        map.put("AppVersion",getVersion());
        // Locale.toString gives language and country joined by an underscore, for example "en_US".
        map.put("Language", Locale.getDefault().toString());
        map.put("LoginName",loginName);
        // Brand and model are joined by a single space into one value.
        map.put("PhoneInfo",Build.BRAND+" "+Build.MODEL);
        // The listener is attached before SyncGet at the end of init is called, so it is in place
        // when the request is made.
        service1.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String methodName,
                                            int id, String result) {
                // A null or empty result is dropped silently; a body that is not JSON or lacks
                // "state" throws JSONException, which the catch at the end only logs.
                if(result!=null&&
                        result.length()>0){
                    try {
                        final JSONObject jsonObject = new JSONObject(result);
                        int state = jsonObject.getInt("state");

                        if(state==1){//更新提示
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(jsonObject.getString("Msg"));
                            builder.setTitle(R.string.notice);
                            // IsCancel 1 gives two buttons, confirm to open the URL and cancel to
                            // end the app; any other value gives a single confirm button that only
                            // opens the URL, so the dialog cannot be left.
                            int isCancel = jsonObject.getInt("IsCancel");
                            if(isCancel==1){

                                builder.setPositiveButton(R.string.confirm,
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // The field is looked up on the superclass of the
                                                    // dialog's runtime class; if it is not found there,
                                                    // the outer catch logs the error and the URL is not
                                                    // opened.
                                                    Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                                            "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，使点击按钮后对话框不关闭
                                                    field.set(dialog, false);
                                                    try {
                                                        Intent intent = new Intent();
                                                        // The URL is read from the captured reply only when
                                                        // the button is pressed, so a missing key is logged
                                                        // here and nothing opens.
                                                        intent.setData(Uri.parse(jsonObject.getString("URL")));
                                                        intent.setAction(Intent.ACTION_VIEW);
                                                        // If no app can handle the URL, the
                                                        // ActivityNotFoundException is logged by the outer
                                                        // catch and the dialog stays up.
                                                        activity.startActivity(intent);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                builder.setNegativeButton(R.string.cancel,
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Restoring the field before dismiss lets the dialog
                                                    // actually close instead of staying up like after
                                                    // the confirm button.
                                                    Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                                            "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为true，使对话框可以关闭
                                                    field.set(dialog, true);
                                                } catch (Exception e) {

                                                    e.printStackTrace();
                                                }
                                                dialog.dismiss();
                                                // Ends the app after the dialog closes; killProcess
                                                // on the current pid follows the exit call.
                                                System.exit(1);
                                                Process.killProcess(Process.myPid());
                                            }
                                        });
                            }
                            else{

                                // The confirm label sits in the negative slot here, with the same
                                // body as the confirm handler in the two-button branch.
                                builder.setNegativeButton(R.string.confirm,
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                try {
                                                    Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                                            "mShowing");
                                                    field.setAccessible(true);
                                                    // 将mShowing变量设为false，使点击按钮后对话框不关闭
                                                    field.set(dialog, false);
                                                    try {
                                                        Intent intent = new Intent();
                                                        intent.setData(Uri.parse(jsonObject.getString("URL")));
                                                        intent.setAction(Intent.ACTION_VIEW);
                                                        activity.startActivity(intent);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }
                            AlertDialog alertDialog = builder.create();//获取dialog

                            // Not cancelable means the back key and outside touches do not close
                            // the dialog, leaving the buttons as the only way out.
                            alertDialog.setCancelable(false);
                            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    boolean consumed;
                                    // Only the search key is consumed; other keys return false and
                                    // get default handling.
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                        consumed = true;
                                    } else {
                                        consumed = false;
                                    }
                                    return consumed; //屏蔽搜索键
                                }
                            });
                            alertDialog.show();
                        }
                        else if(state==2){//广告判断
                            // FDialog places its window at the bottom at full width; see its show
                            // override.
                            final FDialog dialog = new FDialog(activity);
                            View view =LayoutInflater.from(activity).inflate(R.layout.ad_show, null);
                            final ImageView iv_ad = (ImageView) view.findViewById(R.id.iv_ad);
                            final Button btn_skip = (Button)view.findViewById(R.id.btn_skip);
                            // Showing before the content is set triggers FDialog's window
                            // adjustment; setContentView below then fills the shown window.
                            dialog.show();

                            Display d = activity.getWindowManager().getDefaultDisplay();
                            int screenWidth = d.getWidth();
                            int screenHeight = d.getHeight();
                            // These layout params size the content to the full display, and are
                            // applied in setContentView below.
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, screenHeight);
                            iv_ad.setScaleType(ImageView.ScaleType.FIT_XY);
                            // The picture from the reply's "Pic" address is loaded into the image
                            // view, which FIT_XY stretches to fill its bounds.
                            imageManager2.displayImage(iv_ad,jsonObject.getString("Pic"), 0);
                            // Type 0 disables skip until the timer ends, 1 allows skip during the
                            // countdown, and 2 has no timer; other values leave skip enabled with
                            // no timer and its layout text.
                            int type = jsonObject.getInt("Type");
                            int second = jsonObject.getInt("Seconds");
                            btn_skip.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    dialog.cancel();
                                }
                            });
                            if(type==0){//不可手动跳过，倒计时结束自动关闭
                                btn_skip.setEnabled(false);
                                // Seconds 5 gives 5000 ms with a tick each second; the label shows
                                // whole seconds remaining by integer division, so 4999 ms shows 4,
                                // and onFinish closes the dialog.
                                new CountDownTimer(second*1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        btn_skip.setText((millisUntilFinished / 1000)+"秒");
                                    }

                                    @Override
                                    public void onFinish() {
                                        dialog.cancel();
                                    }
                                }.start();
                            }
                            else if(type==1){//可手动跳过，倒计时结束自动关闭
                                new CountDownTimer(second*1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // The skip text and the remaining seconds are split onto
                                        // two lines by the CR LF pair.
                                        btn_skip.setText("跳过\r\n"+(millisUntilFinished / 1000)+"秒");
                                    }

                                    @Override
                                    public void onFinish() {
                                        dialog.cancel();
                                    }

                                }.start();
                            }
                            else if(type==2){//仅手动跳过
                                btn_skip.setText("跳过");
                            }

                            // The content view is replaced after the dialog is already showing,
                            // using the display-sized params built above.
                            dialog.setContentView(view,lp);
                            // Tapping the picture opens the reply's URL; a missing key or no
                            // handling app is only logged, and the dialog closes either way.
                            iv_ad.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    try {
                                        intent.setData(Uri.parse(jsonObject.getString("URL")));
                                        intent.setAction(Intent.ACTION_VIEW);
                                        activity.startActivity(intent);
                                    } catch (JSONException | ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        service1.SyncGet(map);
    }

    /**
     * Inner class, so each instance also holds the enclosing AD; it uses the dialog style resource
     * for its look.
     */
    public class FDialog extends AlertDialog {
        public FDialog(Context context) {
            super(context,R.style.dialog);
        }
        @Override
        public void show() {
            // The window attributes are changed after super.show, because they are applied to the
            // window the dialog is shown in; zero decor padding lets the content reach the screen
            // edges.
            super.show();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().getDecorView().setPadding(0,0, 0, 0);
            getWindow().setAttributes(params);
        }
    }
}
