/*
 * Activity that shows record-related actions for the selected device: buttons that open other
 * screens, and a call panel that shows the device's SIM number and can open the dialer. Replies to
 * web service calls return through onWebServiceReceive, which branches on the numeric id each
 * request was built with. Id 0 carries GetDetails data that fills the phone number, id 10 carries
 * send-command result codes, and id 2 carries GetResponse polls. A poll schedules itself again
 * through getResponseHandler, and when it ends it reports through responseHandler. Fields such as
 * phone, call, getResponseTimes, timer and loadingProgressDialog hold state that the click
 * handlers, the Handlers and the reply branches all share.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class Record extends BActivity implements WebService.WebServiceListener {

    private String command;
    /**
     * Sent unchanged as CommandID in every GetResponse poll, so all polls in one cycle ask about
     * the same command.
     */
    private int commandId;
    /**
     * Holds the dialog shown by loadingDialogHandler so that loadingDialogDismissHandler can close
     * it; it is null whenever no dialog is being tracked.
     */
    private Dialog loadingProgressDialog;

    private Calendar mDate;
    /**
     * Counts the polls already scheduled from the id 2 branch; it is compared with 6 before each
     * new poll is scheduled.
     */
    private int getResponseTimes;
    /**
     * Shared by the dialog-building methods; each call replaces the previous builder.
     */
    private AlertDialog.Builder builder;
    private LinearLayout inearLayout;
    private Spinner spinner1;
    private EditText input1;
    TextView phonenumber;
    /**
     * SIM number from the latest successful GetDetails reply; the rv12 button passes it to the
     * dialer.
     */
    private String phone;
    RelativeLayout rl1;
    /**
     * Set only by the rv1 click, so that a GetDetails reply reveals the call panel; each panel
     * button clears it, so later loadData calls update the number without reopening the panel.
     */
    boolean call;
    private EditText input2;
    /**
     * Each outcome that ends polling cancels and purges this timer when it is non-null.
     */
    Timer timer;

    /**
     * Builds a new loading dialog for each message it receives and keeps it in
     * loadingProgressDialog for the dismiss handler.
     */
    private Handler loadingDialogHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = createLoadingDialog(Record.this, getResources().getString(R.string.commandsendwaitresponse));
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Clearing the field after dismiss means that repeated dismiss messages do nothing after the
     * first one.
     */
    private Handler loadingDialogDismissHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (loadingProgressDialog != null) {
                    loadingProgressDialog.dismiss();
                    loadingProgressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A message with what == 1 means the device answered; any other value is handled as a timeout.
     * Both paths close the loading dialog first.
     */
    private Handler responseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                loadingDialogDismissHandler.sendEmptyMessage(0);
                if (msg.what == 1) {
                    Toast.makeText(Record.this, R.string.commandsendsuccess, 3000).show();
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    // Reloads the device details after a successful response; if call is false,
                    // the number text updates but the panel stays hidden.
                    loadData();
                } else {
                    Toast.makeText(Record.this, R.string.commandsendtimeout, 3000).show();
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each poll builds a fresh WebService with id 2, so its reply lands in the id == 2
     * branch, which decides whether to poll again.
     */
    private Handler getResponseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                WebService webService = new WebService(Record.this, 2, false, "GetResponse");
                HashMap<String, Object> ProfileArgs = new HashMap<String, Object>();
                // All polls in a cycle read the same commandId value, set before the first poll.
                ProfileArgs.put("CommandID", commandId);
                ProfileArgs.put("TimeZones", AppData.GetInstance(Record.this).getTimeZone());
                webService.addWebServiceListener(Record.this);
                webService.SyncGetReturnByThread(ProfileArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record);
        phonenumber = (TextView) findViewById(R.id.phonenumber);
        rl1 = (RelativeLayout) findViewById(R.id.rl1);
        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        findViewById(R.id.button_list1).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(Record.this, SettingRecord.class);
                        startActivity(intent);
                    }
                });

        // Hides the call panel before opening DeviceInfo, so the panel is not showing when the
        // user returns.
        findViewById(R.id.button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rl1.setVisibility(rl1.GONE);
                call = false;
                startActivity(new Intent(Record.this, DeviceInfo.class));
            }
        });

        // Dials the number loaded by the last GetDetails reply, after hiding the panel.
        findViewById(R.id.rv12).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rl1.setVisibility(rl1.GONE);
                call = false;
                callPhone(phone);

            }
        });
        // Only closes the call panel and clears the flag.
        findViewById(R.id.rv13).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rl1.setVisibility(rl1.GONE);
                call = false;

            }
        });

        // Loads the device details and shows the call panel once the SIM number arrives
        findViewById(R.id.rv1).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting call before loadData lets the id 0 reply know that it should reveal rl1.
                call = true;
                loadData();

            }
        });

        findViewById(R.id.rv2).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Record.this, Monitor.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.rv3).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Record.this, Audio.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Shown when a GetDetails reply has no usable SIM number; confirming opens DeviceInfo, and
     * cancelling only closes the prompt.
     */
    private void setEquipmentMobilePhoneNumber() {
        inearLayout = new LinearLayout(this);
        inearLayout.setOrientation(LinearLayout.VERTICAL);

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sim_null_note)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Record.this, DeviceInfo.class));
                            }
                        });
        builder.create();
        builder.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself;
     * for example "5551234" becomes the URI tel:5551234.
     */
    public void callPhone(String phoneNum) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNum));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Id 0 routes the reply to the first branch of onWebServiceReceive, which reads simNo from it.
     */
    private void loadData() {

        WebService webService = new WebService(this, 0, null, "GetDetails");

        HashMap<String, Object> ProfileArgs = new HashMap<String, Object>();
        ProfileArgs
                .put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        ProfileArgs
                .put("TimeZones", AppData.GetInstance(this).getTimeZone());

        webService.addWebServiceListener(Record.this);
        webService.SyncGet(ProfileArgs);
    }

    /**
     * Builds a dialog with a two-entry language spinner and a time zone field; confirming sends an
     * LZ command with request type 1.
     */
    private void languageAndTimeZone() {
        inearLayout = new LinearLayout(this);
        inearLayout.setOrientation(LinearLayout.VERTICAL);

        String[] language = new String[]{
                getResources().getString(R.string.language_en),
                getResources().getString(R.string.language_cn)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, language);
        spinner1 = new Spinner(this);
        spinner1.setAdapter(adapter);
        inearLayout.addView(spinner1);

        input1 = new EditText(this);
        input1.setHint(getResources().getString(R.string.timeZone));
        input1.setFocusable(true);
        input1.setInputType(8192);
        inearLayout.addView(input1);

        builder = new AlertDialog.Builder(this);
        builder.setTitle(
                getResources().getString(R.string.languageAndTimeZone))
                .setView(inearLayout)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                spinner1.getSelectedItemPosition();
                                // The default "0" also covers a spinner with no selection, whose
                                // position matches neither case.
                                String str = "0";

                                switch ((int) spinner1
                                        .getSelectedItemPosition()) {
                                    case 0:
                                        str = "0";
                                        break;
                                    case 1:
                                        str = "1";
                                        break;
                                }
                                String timeZone = input1.getText().toString();
                                // An empty time zone reopens the dialog
                                if (timeZone.length() == 0) {
                                    languageAndTimeZone();
                                    return;
                                }
                                // For example, the second language with time zone 8 gives the
                                // parameter "1,8".
                                sendCommand("LZ", str + "," + timeZone, 1);
                            }
                        });
        builder.create();
        builder.show();
    }

    /**
     * The type argument becomes the WebService id, so the reply arrives in onWebServiceReceive
     * under that id; SN and Model are always sent as fixed values.
     */
    private void sendCommand(String command, String paramter, int type) {
        this.command = command;

        WebService webService = new WebService(this, type, true, "SendCommandByAPP");
        HashMap<String, Object> ProfileArgs = new HashMap<String, Object>();
        ProfileArgs.put("SN", "");
        ProfileArgs.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        ProfileArgs.put("CommandType", command);
        ProfileArgs.put("Model", 0);
        ProfileArgs.put("Paramter", paramter);
        webService.addWebServiceListener(this);
        webService.SyncGet(ProfileArgs);

    }

    /**
     * Only ids 0, 10 and 2 are handled; a reply with any other id is ignored.
     */
    @Override
    public void onWebServiceReceive(String method, int id,
                                    String response) {
        if (id == 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                    // The simNo key must be present and non-empty before it is stored; a missing
                    // or empty value leads to the prompt for entering a number.
                    if (jsonObject.has("simNo") && jsonObject.getString("simNo") != null && jsonObject.getString("simNo").length() > 0) {
                        phone = jsonObject.getString("simNo");

                        if (TextUtils.isEmpty(phone) || phone.length() <= 0) {
                            setEquipmentMobilePhoneNumber();
                        } else {
                            phonenumber.setText(phone);
                            // The panel appears only when rv1 started this load; other loads only
                            // update the text.
                            if (call) {
                                rl1.setVisibility(rl1.VISIBLE);
                            }
                        }


                    } else {
                        setEquipmentMobilePhoneNumber();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (id == 10) {

            if (response.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            } else if (response.equals("-2")) {
                Toast.makeText(this, R.string.device_offline, 3000).show();

            } else if (response.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, 3000).show();

            } else if (response.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, 3000).show();

            } else if (response.equals("-5")) {
                Toast.makeText(this, R.string.commandsave, 3000).show();
            } else {
                Toast.makeText(this, R.string.commandsending, 3000).show();

            }

        } else if (id == 2) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                    // Poll for the device response up to six more times, five seconds apart
                    if (jsonObject.getInt("isResponse") == 0) {
                        // With the counter at 5, a pending reply raises it to 6 and schedules one
                        // last poll; the next pending reply finds 6 and sends 0, which
                        // responseHandler reports as a timeout.
                        if (getResponseTimes < 6) {
                            getResponseTimes++;
                            getResponseHandler.sendEmptyMessageDelayed(0, 5000);
                        } else {
                            responseHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // The device has answered, so responseHandler receives 1, shows success
                        // and reloads the details.
                        responseHandler.sendEmptyMessage(1);
                    }


                } else if (state == 2002) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.no_result, 3000).show();

                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a non-cancelable loading dialog with an animated image and the given message.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.progressdialog, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.progressdialog);
        // The animation starts on the inflated image before the dialog is shown, so it is already
        // running when the dialog appears.
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        // Because the dialog is non-cancelable, the back key does not close it; it stays open
        // until loadingDialogDismissHandler dismisses it.
        loadingDialog.setCancelable(false);
        // Only the dialog_view subtree of the inflated layout becomes the content, and it fills
        // the dialog in both directions.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        return loadingDialog;
    }

    /**
     * Multiplies by the display density and adds 0.5 so that the int cast rounds to the nearest
     * pixel; for example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Divides by the density with the same rounding; for example, 5 px at density 1.5 gives 3.33 +
     * 0.5 = 3.83, which truncates to 3 dp.
     */
    public int px2dip(float pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

}
