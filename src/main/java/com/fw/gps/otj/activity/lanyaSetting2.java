/*
 * Lets the user view and change three settings of the Bluetooth LE sensor whose address AppData
 * holds: a collection interval and a storage interval, both in seconds, and a UTC offset. Each
 * settings row opens a dialog with a seek bar and minus and plus buttons. Confirming builds a
 * frame that starts and ends with 0x7E, fills in its checksum with checkSumGet, and broadcasts it
 * to BLEService as a BLE_ACTION_SEND intent. messageReceiver handles the sensor's replies: it
 * persists acknowledged values to AppData, or restores the labels from AppData when the sensor
 * reports failure. An acknowledged interval change also starts two chained web-service calls,
 * first the read interval and then the write interval.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.BDevice;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebServiceListener so that onWebServiceReceive can chain the read-interval upload
 * into the write-interval upload.
 */
public class lanyaSetting2 extends BActivity implements WebService.WebServiceListener {

    /**
     * SBar, textView_Radius, ADD and subtraction are rebuilt each time a dialog opens, so all
     * three dialogs share them. Confirm handlers read SBar, which means they always see the bar of
     * the dialog created most recently.
     */
    private Button subtraction;

    private Button ADD;

    private SeekBar SBar;
    private TextView textView_Radius;

    /**
     * Working copies of the two intervals, as decimal strings of seconds. A confirm handler
     * overwrites one of them before the sensor has acknowledged it. AppData keeps the last
     * acknowledged values, which the failure branches reload.
     */
    private String ReadInterval;
    private String WrittenInterval;


    /**
     * Labels on the three settings rows. Confirm handlers update them straight away, and the
     * receiver resets them on success or failure.
     */
    TextView tv_Collection;
    TextView tv_Storage;
    TextView tv_Time;
    /**
     * The 35 offsets the time-zone dialog can select, in seek-bar order, so progress 0 is "-11:00"
     * and progress 34 is "+12:45". Entries must match the strings the receiver stores in AppData,
     * or the lookup in the time-zone dialog finds no match.
     */
    String[] listTimeZone=new String[]{"-11:00","-10:00","-9:30","-9:00","-8:00",
            "-7:00","-6:00","-5:00","-4:00","-3:30",
            "-3:00","-2:00","-1:00","+0:00","+1:00",
            "+2:00","+3:00","+4:00","+4:30",
            "+5:00","+5:30","+5:45","+6:00","+6:30","+7:00",
            "+8:00","+8:30","+8:45","+9:00","+9:30","+10:00",
            "+10:30","+11:00","+12:00","+12:45"};

    /**
     * Loads the current values from AppData into the fields and labels, then wires the three
     * dialogs. It registers messageReceiver last, and onDestroy unregisters it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lanyasetting2);
        // The back button only closes the screen. Nothing is saved here, because values are saved
        // only when the sensor acknowledges a command.
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_Collection=((TextView) findViewById(R.id.tv_Collection));
        tv_Storage=((TextView) findViewById(R.id.tv_Storage));
        tv_Time=((TextView) findViewById(R.id.tv_Time));

        // An empty or missing stored value falls back to "30", the lowest value the seek bar can
        // represent. Both dialogs assume the stored string parses as an integer.
        if(AppData.GetInstance(lanyaSetting2.this).getReadInterval()!=null && AppData.GetInstance(lanyaSetting2.this).getReadInterval().length()>0){
            ReadInterval = AppData.GetInstance(lanyaSetting2.this).getReadInterval();
        }
        else{
            ReadInterval = "30";
        }

        if(AppData.GetInstance(lanyaSetting2.this).getWrittenInterval()!=null&&AppData.GetInstance(lanyaSetting2.this).getWrittenInterval().length()>0){
            WrittenInterval = AppData.GetInstance(lanyaSetting2.this).getWrittenInterval();
        }
        else{
            WrittenInterval = "30";
        }

        tv_Collection.setText(ReadInterval+" S");
        tv_Storage.setText(WrittenInterval+" S");

        // Shows whatever offset string AppData holds, such as "UTC +8:00". The time-zone dialog
        // later searches listTimeZone for this same string.
        tv_Time.setText("UTC "+ AppData.GetInstance(lanyaSetting2.this).getBleTimeZone());

        // When AppData's gethasHumidity value is 0, the time-zone row is hidden, so its dialog
        // cannot be opened.
        if(AppData.GetInstance(this).gethasHumidity()==0)
        {
            findViewById(R.id.rl_Time).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.rl_Time).setVisibility(View.VISIBLE);
        }

        // Collection-interval dialog. Its confirm button sends both intervals, the new collection
        // value and the current storage value, in one frame.
        findViewById(R.id.rl_Collection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout dignView = new LinearLayout(lanyaSetting2.this);
                dignView.setOrientation(LinearLayout.VERTICAL);
                SBar = new SeekBar(lanyaSetting2.this);
                // Progress 0..3570 maps to 30..3600 seconds through a fixed offset of 30. Progress
                // 270, for example, shows and sends 300.
                SBar.setMax(3570);
                //设置seekbar的样式
                Drawable drawable = getResources().getDrawable(R.drawable.progress_style);
                // The custom progress drawable takes the bounds of the default one before it is
                // installed, so the bar keeps its size.
                drawable.setBounds(SBar.getProgressDrawable().getBounds());
                Drawable thumb = getResources().getDrawable(R.drawable.btn_round_scroll);
                SBar.setThumb(thumb);
                SBar.setProgressDrawable(drawable);

                int temp=Integer.valueOf(ReadInterval);

                // A stored "30" gives progress 0, and "3600" gives progress 3570.
                SBar.setProgress(temp-30);

                textView_Radius=new TextView(lanyaSetting2.this);
                // Progress plus 30 shows the seconds value. The " S" suffix is copied verbatim
                // into tv_Collection on confirm.
                textView_Radius.setText(SBar.getProgress()+30+" S");

                //添加按钮的设置
                ADD = new Button(lanyaSetting2.this);
                // The plus button steps one second at a time and stops at 3570, the bar's maximum.
                // Each step fires onProgressChanged, which refreshes the label.
                ADD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(SBar.getProgress()<3570)
                        {
                            SBar.setProgress(SBar.getProgress()+1);
                        }
                    }
                });
                subtraction = new Button(lanyaSetting2.this);
                ADD.setBackgroundResource(R.mipmap.red_plus_pop);
                subtraction.setBackgroundResource(R.mipmap.red_less_pop);
                // The minus button stops at progress 0, which is 30 seconds.
                subtraction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(SBar.getProgress()>0)
                        {
                            SBar.setProgress(SBar.getProgress()-1);
                        }
                    }
                });
                // dignView stacks two rows. ll0 holds minus, bar and plus, and ll holds the value
                // label.
                LinearLayout ll0 = new LinearLayout(lanyaSetting2.this);
                LinearLayout.LayoutParams LLParams0 =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                LLParams0.setMargins(0, 5, 0,0);
                dignView.addView(ll0, LLParams0);
                LinearLayout ll = new LinearLayout(lanyaSetting2.this);
                LinearLayout.LayoutParams LLParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                LLParams.setMargins(0, 5, 0,0);
                dignView.addView(ll, LLParams);
                // The buttons are fixed at 90 by 90 pixels with weight 0. The bar gets weight 1,
                // so it takes the remaining width.
                LinearLayout.LayoutParams LLParams2 =
                        new LinearLayout.LayoutParams(90, 90, 0);
                LLParams2.setMargins(30, 20, 0,0);
                LinearLayout.LayoutParams LLParams3 =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 90, 1);
                LLParams3.setMargins(30, 20, 30,0);
                LinearLayout.LayoutParams LLParams4 =
                        new LinearLayout.LayoutParams(90, 90, 0);
                LLParams4.setMargins(0, 20, 30,0);
                ll0.addView(subtraction, LLParams2);
                ll0.addView(SBar,LLParams3);
                ll0.addView(ADD,LLParams4);
                // LLParams3 is passed to both the bar and the label. Both get the same weight and
                // margins.
                ll.addView(textView_Radius, LLParams3);
                // Both drags and button steps refresh the label. The label always shows progress
                // plus 30.
                SBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textView_Radius.setText((SBar.getProgress()+30)+" S");
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });



                AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting2.this);
                builder.setTitle(getString(R.string.lanyaCollectioninterval))
                        .setView(dignView)
                        .setNegativeButton(
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Cancel only dismisses the dialog. ReadInterval and the
                                        // label are left untouched.
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // ReadInterval takes the new value before any reply
                                        // arrives. The 0x08 reply branch either persists it or
                                        // rolls it back.
                                        ReadInterval = Integer.toString(SBar.getProgress()+30);
                                        // The 11-byte interval frame is 0x7E, length 0x08, command
                                        // 0x08, then read interval and write interval as
                                        // big-endian 16-bit values, two fixed bytes, the checksum
                                        // at index 9, and 0x7E.
                                        byte[] sensor_sms = new byte[11];
                                        sensor_sms[0] = 0x7E;
                                        sensor_sms[1] = 0x08;
                                        sensor_sms[2] = 0x08;
                                        // Splits the value into a high and a low byte. 300 seconds
                                        // gives 300/256 = 1 and 300%256 = 44, so the bytes are
                                        // 0x01 and 0x2C. The maximum of 3600 gives 14 and 16.
                                        sensor_sms[3] = (byte)(Integer.parseInt(ReadInterval)/256);
                                        sensor_sms[4] = (byte)(Integer.parseInt(ReadInterval)%256);
                                        sensor_sms[5] = (byte)(Integer.parseInt(WrittenInterval)/256);
                                        sensor_sms[6] = (byte)(Integer.parseInt(WrittenInterval)%256);
                                        sensor_sms[7] = 0x03;
                                        // Fixed bytes written at indexes 7 and 8 of every interval
                                        // frame, identical in both dialogs.
                                        sensor_sms[8] = (byte) 0xE8;

                                        // Index 9 is still 0 from the array allocation.
                                        // checkSumGet adds into it, so it must be zero before the
                                        // call.
                                        sensor_sms[10] = 0x7E;

                                        // The checksum has to be filled in before the array is
                                        // placed in the intent.
                                        checkSumGet(sensor_sms);

                                        // The label is updated optimistically. A failure reply
                                        // resets it from AppData.
                                        tv_Collection.setText(textView_Radius.getText());

                                        // The frame goes out as a BLE_ACTION_SEND broadcast
                                        // carrying the selected sensor address and the bytes in Data.
                                        Intent intent = new Intent();
                                        intent.setAction(BLEService.BLE_ACTION_NAME);
                                        intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                        intent.putExtra("Address", AppData.GetInstance(lanyaSetting2.this).getBluetoothaddress());
                                        intent.putExtra("Data", sensor_sms);
                                        sendBroadcast(intent);

                                    }
                                });
                builder.create();
                // The dialog is built and shown each time the row is clicked, with newly created
                // views.
                builder.show();
            }
        });
        // Storage-interval dialog. It mirrors the collection dialog, but the confirm button
        // replaces WrittenInterval and keeps ReadInterval.
        findViewById(R.id.rl_Storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout dignView = new LinearLayout(lanyaSetting2.this);
                dignView.setOrientation(LinearLayout.VERTICAL);
                SBar = new SeekBar(lanyaSetting2.this);
                SBar.setMax(3570);
                //设置seekbar的样式
                Drawable drawable = getResources().getDrawable(R.drawable.progress_style);
                drawable.setBounds(SBar.getProgressDrawable().getBounds());
                Drawable thumb = getResources().getDrawable(R.drawable.btn_round_scroll);
                SBar.setThumb(thumb);
                SBar.setProgressDrawable(drawable);
                // Same precondition as the collection dialog: WrittenInterval must parse as an
                // integer, and "30" maps to progress 0.
                int temp=Integer.valueOf(WrittenInterval);

                SBar.setProgress(temp-30);

                textView_Radius=new TextView(lanyaSetting2.this);
                textView_Radius.setText(SBar.getProgress()+30+" S");
                //添加按钮的设置
                ADD = new Button(lanyaSetting2.this);
                ADD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(SBar.getProgress()<3570)
                        {
                            SBar.setProgress(SBar.getProgress()+1);
                        }
                    }
                });
                subtraction = new Button(lanyaSetting2.this);
                ADD.setBackgroundResource(R.mipmap.red_plus_pop);
                subtraction.setBackgroundResource(R.mipmap.red_less_pop);
                subtraction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(SBar.getProgress()>0)
                        {
                            SBar.setProgress(SBar.getProgress()-1);
                        }
                    }
                });
                SBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textView_Radius.setText((SBar.getProgress()+30)+" S");
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                LinearLayout ll0 = new LinearLayout(lanyaSetting2.this);
                LinearLayout.LayoutParams LLParams0 =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                LLParams0.setMargins(0, 5, 0,0);
                dignView.addView(ll0, LLParams0);
                LinearLayout ll = new LinearLayout(lanyaSetting2.this);
                LinearLayout.LayoutParams LLParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                LLParams.setMargins(0, 5, 0,0);
                dignView.addView(ll, LLParams);
                LinearLayout.LayoutParams LLParams2 =
                        new LinearLayout.LayoutParams(90, 90, 0);
                LLParams2.setMargins(30, 20, 0,0);
                LinearLayout.LayoutParams LLParams3 =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 90, 1);
                LLParams3.setMargins(30, 20, 30,0);
                LinearLayout.LayoutParams LLParams4 =
                        new LinearLayout.LayoutParams(90, 90, 0);
                LLParams4.setMargins(0, 20, 30,0);
                ll0.addView(subtraction, LLParams2);
                ll0.addView(SBar,LLParams3);
                ll0.addView(ADD,LLParams4);
                ll.addView(textView_Radius, LLParams3);
                AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting2.this);
                builder.setTitle(getString(R.string.lanyaStorageinterval))
                        .setView(dignView)
                        .setNegativeButton(
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // WrittenInterval changes before any acknowledgement. The
                                        // 0x08 failure branch restores it from AppData.
                                        WrittenInterval = Integer.toString(SBar.getProgress()+30);

                                        byte[] sensor_sms = new byte[11];
                                        sensor_sms[0] = 0x7E;
                                        sensor_sms[1] = 0x08;
                                        sensor_sms[2] = 0x08;
                                        // The frame layout is identical to the collection
                                        // dialog's. The unchanged ReadInterval is resent, so the
                                        // sensor always receives both intervals together.
                                        sensor_sms[3] = (byte)(Integer.parseInt(ReadInterval)/256);
                                        sensor_sms[4] = (byte)(Integer.parseInt(ReadInterval)%256);
                                        sensor_sms[5] = (byte)(Integer.parseInt(WrittenInterval)/256);
                                        sensor_sms[6] = (byte)(Integer.parseInt(WrittenInterval)%256);
                                        sensor_sms[7] = 0x03;
                                        sensor_sms[8] = (byte) 0xE8;

                                        sensor_sms[10] = 0x7E;

                                        // Fills index 9 with the sum of bytes 1 through 8,
                                        // truncated to one byte.
                                        checkSumGet(sensor_sms);

                                        // The storage label takes the dialog's "N S" text before
                                        // the reply arrives.
                                        tv_Storage.setText(textView_Radius.getText());
                                        Intent intent = new Intent();
                                        intent.setAction(BLEService.BLE_ACTION_NAME);
                                        intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                        intent.putExtra("Address", AppData.GetInstance(lanyaSetting2.this).getBluetoothaddress());
                                        intent.putExtra("Data", sensor_sms);
                                        sendBroadcast(intent);

                                    }
                                });
                builder.create();
                builder.show();
            }
        });
        // Time-zone dialog. The seek bar indexes listTimeZone, and confirming sends the chosen
        // offset as a signed hour byte and a minute byte.
        findViewById(R.id.rl_Time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout dignView = new LinearLayout(lanyaSetting2.this);
                dignView.setOrientation(LinearLayout.VERTICAL);


                LinearLayout ll0 = new LinearLayout(lanyaSetting2.this);
                LinearLayout.LayoutParams LLParams0 =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                LLParams0.setMargins(0, 5, 0,0);
                dignView.addView(ll0, LLParams0);
                LinearLayout ll = new LinearLayout(lanyaSetting2.this);
                LinearLayout.LayoutParams LLParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                LLParams.setMargins(0, 5, 0,0);
                dignView.addView(ll, LLParams);
                LinearLayout.LayoutParams LLParams2 =
                        new LinearLayout.LayoutParams(90, 90, 0);
                LLParams2.setMargins(30, 20, 0,0);
                LinearLayout.LayoutParams LLParams3 =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 90, 1);
                LLParams3.setMargins(30, 20, 30,0);
                LinearLayout.LayoutParams LLParams4 =
                        new LinearLayout.LayoutParams(90, 90, 0);
                LLParams4.setMargins(0, 20, 30,0);
                SBar = new SeekBar(lanyaSetting2.this);
                // The maximum is 34, so every progress value is a valid index into the 35-entry
                // list.
                SBar.setMax(listTimeZone.length-1);
                //设置seekbar的样式
                Drawable drawable = getResources().getDrawable(R.drawable.progress_style);
                drawable.setBounds(SBar.getProgressDrawable().getBounds());
                Drawable thumb = getResources().getDrawable(R.drawable.btn_round_scroll);
                SBar.setThumb(thumb);
                SBar.setProgressDrawable(drawable);
                // Finds the stored offset in the list by exact string match. With no match the new
                // bar keeps its initial progress of 0.
                for(int i=0;i<listTimeZone.length;i++)
                {
                    if(listTimeZone[i].equals(AppData.GetInstance(lanyaSetting2.this).getBleTimeZone()))
                    {
                        SBar.setProgress(i);
                        break;
                    }
                }

                textView_Radius=new TextView(lanyaSetting2.this);
                // The label starts from tv_Time's text, which has the "UTC " prefix. After the
                // first move it shows the bare list entry instead.
                textView_Radius.setText(tv_Time.getText());
                //添加按钮的设置
                ADD = new Button(lanyaSetting2.this);
                ADD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(SBar.getProgress()<95)
                        {
                            SBar.setProgress(SBar.getProgress()+1);
                        }
                    }
                });
                // Every progress change shows the matching list entry, whether it comes from
                // dragging or from the buttons.
                SBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textView_Radius.setText(listTimeZone[progress]);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                subtraction = new Button(lanyaSetting2.this);
                ADD.setBackgroundResource(R.mipmap.red_plus_pop);
                subtraction.setBackgroundResource(R.mipmap.red_less_pop);
                subtraction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(SBar.getProgress()>0)
                        {
                            SBar.setProgress(SBar.getProgress()-1);
                        }
                    }
                });
                ll0.addView(subtraction, LLParams2);
                ll0.addView(SBar,LLParams3);
                ll0.addView(ADD,LLParams4);
                ll.addView(textView_Radius, LLParams3);
                AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting2.this);
                builder.setTitle(getString(R.string.lanyaTimezone))
                        .setView(dignView)
                        .setNegativeButton(
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Splits an entry such as "-3:30" into "-3" and "30".
                                        String[] TimeZone=listTimeZone[SBar.getProgress()].split(":");

                                        // Strips a leading "+" before parsing and keeps the minus
                                        // sign, so "+5:45" gives hour 5 and "-9:30" gives hour -9.
                                        // Every list hour fits in a signed byte.
                                        byte Hour = TimeZone[0].startsWith("+")?Byte.parseByte(TimeZone[0].substring(1)):Byte.parseByte(TimeZone[0]);
                                        // Minutes are always non-negative, even for negative
                                        // offsets: "-3:30" sends hour -3 and minute 30.
                                        byte Minute = TimeZone[1].equals("00")?0:Byte.parseByte(TimeZone[1]);

                                        // The 8-byte frame is 0x7E, length 0x05, command 0x13,
                                        // sub-command 0x01, hour, minute, the checksum at index 6,
                                        // and 0x7E.
                                        byte[] sensor_sms = new byte[8];
                                        sensor_sms[0] = 0x7E;
                                        sensor_sms[1] = 0x05;
                                        sensor_sms[2] = 0x13;
                                        // Sub-command 0x01 marks a set. A reply with a nonzero
                                        // byte 3 is handled by the default branch of the 0x13 case
                                        // in the receiver.
                                        sensor_sms[3] = 0x01;
                                        sensor_sms[4] = Hour;
                                        sensor_sms[5] = Minute;
                                        sensor_sms[7] = 0x7E;

                                        // Sums bytes 1 through 5 into index 6. For "+8:00" that is
                                        // 5+19+1+8+0 = 33.
                                        checkSumGet(sensor_sms);

                                        // tv_Time changes right away. AppData changes only after
                                        // the follow-up query reply arrives.
                                        tv_Time.setText("UTC "+listTimeZone[SBar.getProgress()]);

                                        Intent intent = new Intent();
                                        intent.setAction(BLEService.BLE_ACTION_NAME);
                                        intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                        intent.putExtra("Address", AppData.GetInstance(lanyaSetting2.this).getBluetoothaddress());
                                        intent.putExtra("Data", sensor_sms);
                                        sendBroadcast(intent);

                                    }
                                });
                builder.create();
                builder.show();
            }
        });


        // 注册广播监听
        IntentFilter filter = new IntentFilter();
        // Listens on the same action that BLEService broadcasts on. The registration is paired
        // with the unregister in onDestroy.
        filter.addAction(BLEService.BLE_ACTION_NAME);
        registerReceiver(messageReceiver, filter);
    }

    /**
     * First web call of the chain, with task id 1. It reports the acknowledged read interval for
     * the selected device and sensor MAC, and onWebServiceReceive starts the second call when
     * state is 1.
     */
    private void UpdateReadInterval(String ReadInterval) {
        WebService ws = new WebService(this, 1, true, "UpdateReadInterval", true);
        HashMap<String, Object> paras_s = new HashMap<String, Object>();
        paras_s.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        paras_s.put("SensorMac", AppData.GetInstance(this).getBluetoothaddress());
        paras_s.put("ReadInterval", ReadInterval);
        ws.addWebServiceListener(this);
        ws.SyncGet(paras_s);
    }

    /**
     * Second web call of the chain, with task id 2. It runs only after task 1 succeeds and sends
     * the WrittenInterval value current at that moment.
     */
    private void UpdateWriteInterval(String WrittenInterval) {
        WebService ws = new WebService(this, 2, true, "UpdateWriteInterval", true);
        HashMap<String, Object> paras_s = new HashMap<String, Object>();
        paras_s.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        paras_s.put("SensorMac", AppData.GetInstance(this).getBluetoothaddress());
        paras_s.put("WriteInterval", WrittenInterval);
        ws.addWebServiceListener(this);
        ws.SyncGet(paras_s);
    }

    /**
     * Adds bytes 1 through length-3 into the byte at length-2, skipping both 0x7E delimiters and
     * the checksum slot itself. Byte addition wraps modulo 256.
     */
    public void checkSumGet(byte[] sentence) {
        int Check = 0;
        Check = sentence.length-2;
        // For the 6-byte query frame {0x7E,0x03,0x13,0x00,0,0x7E}, the loop runs for i = 1..3 and
        // index 4 becomes 0x03+0x13+0x00 = 0x16.
        for (int i = 1; i < sentence.length - 2; i++) {
            // 得到校验和大小
            sentence[Check] += sentence[i];
        }
    }

    /**
     * 广播接收实时数据
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Reacts to two BLEService events: a disconnect of the sensor, and a data frame from a
        // known device.
        @Override
        public void onReceive(Context context, Intent intent) {
            // BLE_ACTION_SEND broadcasts sent from this screen use the same action string and
            // arrive here too. The switch ignores them.
            if (intent.getAction().equals(BLEService.BLE_ACTION_NAME)) {
                // Intents without an Action extra default to 0 and fall through the switch.
                int action = intent.getIntExtra("Action", 0);
                switch (action) {
                    case BLEService.BLE_ACTION_DISCONNECTED:    //断开连接广播
                    {
                        // Only addresses present in BLEService.BLEDeviceList are handled. Frames
                        // from unknown devices are ignored.
                        String Mac_sms = intent.getStringExtra("Address");
                        BDevice deviceItem = BLEService.BLEDeviceList.get(Mac_sms);
                        if (deviceItem != null) {
                            // Closes the screen only when the sensor being configured disconnects.
                            // Other devices dropping are ignored.
                            if (Mac_sms.equals(AppData.GetInstance(lanyaSetting2.this).getBluetoothaddress())) {
                                finish();
                            }
                        }
                    }
                    break;
                    case BLEService.BLE_ACTION_RECEIVE:    //接收数据广播
                    {
                        String Mac_sms = intent.getStringExtra("Address");
                        BDevice deviceItem = BLEService.BLEDeviceList.get(Mac_sms);
                        if (deviceItem != null) {
                            // The frame is processed only when its first and last bytes are both
                            // 0x7E.
                            byte[] retval = intent.getByteArrayExtra("Data");
                            // 判断是否为 0x7e 开头和结尾，若是则生成数据
                            if (retval[0] == 0x7e) {
                                if (retval[retval.length - 1] == 0x7e) {
                                    // Byte 2 is the command byte, matching byte 2 of the outgoing
                                    // frames: 0x13 for time zone and 0x08 for intervals.
                                    switch (retval[2]) {
                                        case 0x13:
                                            // Byte 3 of a time-zone reply is the sub-command. 0
                                            // answers the query frame built below, and any other
                                            // value answers a set.
                                            switch (retval[3]) {
                                                case 0:
                                                    // Byte 4 is the status byte. 0 means success, and
                                                    // for a query reply bytes 5 and 6 then carry hour
                                                    // and minute.
                                                    switch (retval[4]) {
                                                        case 0:
                                                        {
                                                        // Builds "sign hour:two-digit minutes" from bytes 5
                                                        // and 6. For example, 8 and 0 give "+8:00", and -3
                                                        // and 30 give "-3:30". Hour 0 gives "+0:00", matching
                                                        // the list entry.
                                                        AppData.GetInstance(lanyaSetting2.this).setBleTimeZone((retval[5] >= 0 ? "+" + retval[5] : "" + retval[5]) + ":" + String.format("%02d",retval[6]));

                                                        }
                                                            break;

                                                        default:
                                                            // A failed query leaves AppData and tv_Time
                                                            // unchanged.
                                                            Toast.makeText(lanyaSetting2.this, "获取时区失败",
                                                                    Toast.LENGTH_LONG).show();
                                                            break;
                                                    }
                                                    break;
                                                // A set was acknowledged or refused. On success the
                                                // code queries the sensor back, so AppData ends up
                                                // holding the offset the device reports.
                                                default:
                                                    switch (retval[4]) {
                                                        case 0:

                                                            Toast.makeText(lanyaSetting2.this, lanyaSetting2.this.getString(R.string.commandsendsuccess),
                                                                    Toast.LENGTH_LONG).show();

                                                            // The 6-byte query frame is 0x7E, length 0x03,
                                                            // command 0x13, sub-command 0x00, the checksum at
                                                            // index 4, and 0x7E.
                                                            byte[] sensor_sms = new byte[6];
                                                            sensor_sms[0] = 0x7E;
                                                            sensor_sms[1] = 0x03;
                                                            sensor_sms[2] = 0x13;
                                                            sensor_sms[3] = 0x00;
                                                            sensor_sms[5] = 0x7E;

                                                            checkSumGet(sensor_sms);
                                                            // The received intent is reused. Overwriting Action
                                                            // with BLE_ACTION_SEND and replacing Data turns it
                                                            // into an outgoing command.
                                                            intent.setAction(BLEService.BLE_ACTION_NAME);
                                                            intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                                            intent.putExtra("Address", AppData.GetInstance(lanyaSetting2.this).getBluetoothaddress());
                                                            intent.putExtra("Data", sensor_sms);
                                                            sendBroadcast(intent);



                                                            break;
                                                        // On a refused set, the stored offset is shown again
                                                        // on tv_Time. The interval fields are also reloaded
                                                        // from AppData.
                                                        default:
                                                            Toast.makeText(lanyaSetting2.this, lanyaSetting2.this.getString(R.string.command_send_failed),
                                                                    Toast.LENGTH_LONG).show();

                                                            if(AppData.GetInstance(lanyaSetting2.this).getReadInterval()!=null && AppData.GetInstance(lanyaSetting2.this).getReadInterval().length()>0){
                                                                ReadInterval = AppData.GetInstance(lanyaSetting2.this).getReadInterval();
                                                            }
                                                            else{
                                                                ReadInterval = "30";
                                                            }

                                                            if(AppData.GetInstance(lanyaSetting2.this).getWrittenInterval()!=null&&AppData.GetInstance(lanyaSetting2.this).getWrittenInterval().length()>0){
                                                                WrittenInterval = AppData.GetInstance(lanyaSetting2.this).getWrittenInterval();
                                                            }
                                                            else{
                                                                WrittenInterval = "30";
                                                            }
                                                            tv_Time.setText("UTC "+ AppData.GetInstance(lanyaSetting2.this).getBleTimeZone());


                                                            break;
                                                    }


                                                    break;
                                            }
                                            break;
                                        // Reply to an interval frame. Byte 3 is 0 on success.
                                        case 0x8:
                                            switch (retval[3]) {
                                                case 0:
                                                    Toast.makeText(lanyaSetting2.this, lanyaSetting2.this.getString(R.string.commandsendsuccess),
                                                            Toast.LENGTH_LONG).show();

                                                    // Only an acknowledged frame makes the working
                                                    // values permanent. Both intervals are saved because
                                                    // the frame carried both.
                                                    AppData.GetInstance(lanyaSetting2.this).setReadInterval(ReadInterval);
                                                    AppData.GetInstance(lanyaSetting2.this).setWrittenInterval(WrittenInterval);

                                                    tv_Collection.setText(ReadInterval+" S");
                                                    tv_Storage.setText(WrittenInterval+" S");
                                                    // Starts the upload chain: task 1 is followed by
                                                    // task 2 only if task 1 returns state 1.
                                                    UpdateReadInterval(ReadInterval);


                                                    break;
                                                default:
                                                    Toast.makeText(lanyaSetting2.this, lanyaSetting2.this.getString(R.string.command_send_failed),
                                                            Toast.LENGTH_LONG).show();



                                                    // The fields and their labels are rolled back to the
                                                    // stored values, because the confirm handler already
                                                    // overwrote one of them.
                                                    if(AppData.GetInstance(lanyaSetting2.this).getReadInterval()!=null && AppData.GetInstance(lanyaSetting2.this).getReadInterval().length()>0){
                                                        ReadInterval = AppData.GetInstance(lanyaSetting2.this).getReadInterval();
                                                    }
                                                    else{
                                                        ReadInterval = "30";
                                                    }

                                                    if(AppData.GetInstance(lanyaSetting2.this).getWrittenInterval()!=null&&AppData.GetInstance(lanyaSetting2.this).getWrittenInterval().length()>0){
                                                        WrittenInterval = AppData.GetInstance(lanyaSetting2.this).getWrittenInterval();
                                                    }
                                                    else{
                                                        WrittenInterval = "30";
                                                    }
                                                    // After the rollback, both labels match AppData
                                                    // again.
                                                    tv_Collection.setText(ReadInterval+" S");
                                                    tv_Storage.setText(WrittenInterval+" S");
                                                    break;

                                            }

                                            break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate. Without this the activity would keep
        // receiving BLE broadcasts after it is destroyed.
        unregisterReceiver(messageReceiver);
    }

    /**
     * Dispatches on the task id given when each WebService was created: 1 for the read interval
     * and 2 for the write interval. Id 0 only parses "state" and ignores the result.
     */
    @Override
    public void onWebServiceReceive(String method, int taskid, String content) {
        if (taskid == 0) {
            try {
                new JSONObject(content).getInt("state");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (taskid == 1) {
            try {
                JSONObject c = new JSONObject(content);
                int state = c.getInt("state");
                if (state == 1) {
                    // The write-interval upload starts only after the read-interval upload reports
                    // state 1. Any other state, or bad JSON, ends the chain silently.
                    UpdateWriteInterval(WrittenInterval);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (taskid == 2) {
            try {
                JSONObject c = new JSONObject(content);
                int state = c.getInt("state");
                if (state == 1) {
                    // The success toast appears only when both uploads have returned state 1.
                    Toast.makeText(lanyaSetting2.this,
                            getString(R.string.commandsendsuccess),
                            3000).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
