/*
 * Lists the commands a tracker supports and sends the chosen command, with any parameters, to a
 * web service, then waits for the device to answer. At start it requests the device-set format,
 * caches each returned set in AppData, builds commandList from the cached set for the selected
 * model and then loads the device's current values into CommandSetMap. Tapping a row either opens
 * another screen, asks for confirmation or opens a parameter dialog prefilled from CommandSetMap.
 * Those dialogs send through SendCommand, except offline activation, which sends an SMS.
 * onWebServiceReceive handles all four request ids and drives the progress spinner, the timeout
 * Timer and the loop that repeats GetResponse every five seconds.
 */
package com.fw.gps.otj.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.model.CommandModel;
import com.fw.gps.otj.R;
import com.fw.gps.util.AnimateFirstDisplayListener;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CommandIcon;
import com.fw.gps.util.CommandView;
import com.fw.gps.util.WebService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the two header buttons and as the listener for every WebService
 * reply this screen starts.
 */
public class CommandNew extends Activity implements View.OnClickListener, WebService.WebServiceListener {
    private ListView lv;
    private Activity mContext;
    /**
     * Rows shown by MyAdapter, filled by getCommand from the cached device-set JSON; the click
     * handler uses the ListView position as an index into this list.
     */
    private List<CommandModel> commandList = new ArrayList<>();
    /**
     * Latest values from GetCommandSet, keyed by command name such as "GTDOG"; dialogs read it
     * only when they are built, so a dialog opened before the reply arrives shows its defaults.
     */
    private Map<String, String> CommandSetMap = new HashMap<>();
    /**
     * Request code that onActivityResult checks for.
     */
    private final int REMIND = 1;
    /**
     * Spinner shown while a sent command waits for its answer; loadingDialogHandler sets it and
     * loadingDialogDismissHandler sets it back to null, so null means no wait is running, which
     * the timer tasks test.
     */
    private ProgressDialog loadingProgressDialog;
    /**
     * One Calendar shared by every time-picker listener; each tap reloads it from the field text,
     * or midnight when that fails, before the picker opens, so nothing carries over between
     * fields.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Format the pickers write into time fields and parse back, 24-hour with two digits, e.g. 7:05
     * becomes "07:05".
     */
    SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
    private int DeviceID;
    /**
     * Id returned by SendCommandByAPP for the last command; getResponseHandler polls GetResponse
     * with it.
     */
    private int commandId;
    /**
     * Count of polls that came back with no answer for the current command; reset to 0 when a new
     * command id arrives and compared against 6 in the GetResponse branch.
     */
    private int getResponseTimes;
    /**
     * The pending timeout Timer; each new one cancels the previous one, and a finished task clears
     * this field only if it still points to that task's own Timer.
     */
    Timer timer;

    /**
     * Request ids handed to WebService and returned as the id argument of onWebServiceReceive,
     * which branches on them, so they must stay distinct.
     */
    private final int _SendCommand = 0;
    private final int _GetCommandSet = 1;
    private final int _GetDeviceSetFormat = 2;
    private final int _GetResponse = 3;
    private MyAdapter myAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.command_new);

        // A missing extra yields -1, and then the device selected in AppData is used instead.
        DeviceID = this.getIntent().getIntExtra("DeviceID", -1);
        if (DeviceID == -1) {
            DeviceID = AppData.GetInstance(this).getSelectedDevice();
        }
        mContext = this;
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        lv = (ListView) findViewById(R.id.lv);

        // The list starts empty; the reply to this request calls getCommand and
        // notifyDataSetChanged on myAdapter, which is how rows appear.
        GetDeviceSetFormat();
        myAdapter = new MyAdapter(mContext);
        lv.setAdapter(myAdapter);
        // Branches on the row's type: 0 matches the command text against fixed names or a URL, 1
        // asks for confirmation and sends the command with an empty parameter, 2 opens the generic
        // CommandView dialog. Any other type, or a type-0 command that matches nothing, does
        // nothing.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                switch (commandList.get(position).getType()) {
                    case 0:
                    	if(commandList.get(position).getCommand().equals("deviceinfo_url")){
                    		Intent intent = new Intent(mContext, DeviceInfo.class);
                    		startActivity(intent);
                    	}
                    	else if(commandList.get(position).getCommand().equals("changepass_url")){
                    		Intent intent = new Intent();
                    		intent.putExtra("Type", "1");
                    		intent.setClass(mContext, Password.class);
                    		mContext.startActivity(intent);
                    	}
                    	else if(commandList.get(position).getCommand().equals("wifi_command")){
                    		Intent intent = new Intent(mContext, Wifihot.class);
                    		startActivity(intent);
                    	}
                    	else if(commandList.get(position).getCommand().equals("offline_activation")){
                    		offlineAct();
                    	}
                    	else if( (commandList.get(position).getCommand().toLowerCase().indexOf("http://")>-1)
                    	|| (commandList.get(position).getCommand().toLowerCase().indexOf("https://")>-1)){
                    		Intent intent = new Intent(mContext, NavigationView.class);
                    		intent.putExtra("url", commandList.get(position).getCommand());
                    		intent.putExtra("search", commandList.get(position).getName());
                    		startActivity(intent);
                    	}
                    	else if(commandList.get(position).getCommand().equals("gl500_work_model")){
                    		gl500_work_model(commandList.get(position));
                    	}
                    	else if(commandList.get(position).getCommand().equals("at4_work_model")){
                    		at4_work_model(commandList.get(position));
                    	}
                    	else if(commandList.get(position).getCommand().equals("yl_manager_set")){
                    		yl_manager_set(commandList.get(position));
                    	}
                    	else if(commandList.get(position).getCommand().equals("gl300_auto_reboot")){
                    		gl300_auto_reboot(commandList.get(position));
                    	}
                    	else if(commandList.get(position).getCommand().equals("gl300_backup_set")){
                    		gl300_backup_set(commandList.get(position));
                    	}
                    	else if(commandList.get(position).getCommand().equals("808_work_model")){
                    		command_808_work_model(commandList.get(position));
                    	}
                    	else if(commandList.get(position).getCommand().equals("808_photo")){
                    		Intent intent = new Intent(mContext, Pic.class);
                    		startActivity(intent);
                    	}
                    	else if(commandList.get(position).getCommand().equals("808_photo2")){
                    		Intent intent = new Intent(mContext, Pic2.class);
                    		startActivity(intent);
                    	}
                    	break;
                    case 1:
                    	// wifi_command opens Wifihot under type 1 as well as type 0, without a
                    	// confirmation.
                    	if(commandList.get(position).getCommand().equals("wifi_command")){
                    		Intent intent = new Intent(mContext, Wifihot.class);
                    		startActivity(intent);
                    	}
                    	else{
	                    	// The row's config text is the message; confirming sends the command
	                    	// with an empty parameter string.
	                    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
	                        builder.setMessage(commandList.get(position).getConfig());  
	                        builder.setTitle(commandList.get(position).getName()); 
	                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                            	SendCommand(commandList.get(position).getCommand(), "");
	                                dialog.dismiss(); 
	                            }
	                        });
	                        builder.setNegativeButton(R.string.cancel,
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        dialog.dismiss();  
	                                    }
	                                });
	                        AlertDialog aD = builder.create();
	                        aD.show();
                    	}
                        
                        break;
                    case 2:
                    	CustDialog(commandList.get(position));
                        break;
                }
            }
        });
    }
    
    /**
     * Asks for a phone number, prefilled with the one saved in AppData, and texts the fixed
     * message "LMT,0#" to it. A non-blank number is saved back to AppData first, so it is
     * prefilled next time. Confirming with a blank field calls this method again, which cancels
     * the current dialog through the dialog field and shows a new one.
     */
    private void offlineAct() {
    	// Closes the command dialog still held in the shared dialog field before replacing it.
    	if(dialog!=null) dialog.cancel();
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	final EditText et = new EditText(this);
    	et.setHint(R.string.phoneNumber);
    	et.setFocusable(true);
    	et.setInputType(InputType.TYPE_CLASS_PHONE);
    	et.setText(AppData.GetInstance(this).getPhoneNumber());
        builder.setView(et);
        builder.setTitle(R.string.offline_activation);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Trimming means whitespace-only input counts as empty.
            	if(et.getText().toString().trim().length()>0){
            		AppData.GetInstance(mContext).setPhoneNumber(et.getText().toString().trim());
            		SmsManager smsManager = SmsManager.getDefault();  
                    smsManager.sendTextMessage(et.getText().toString().trim(), null, "LMT,0#", null, null);
                    dialog.dismiss();
            	}
            	else{
            		offlineAct();      
            	}
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        dialog.dismiss();  
                    }
                });
        dialog = builder.create();
        dialog.show();  
    }

    /**
     * Rebuilds rows from the device-set JSON cached in AppData under "Model", the selected model,
     * "Language" and the locale's country code. Each entry of its "set" array becomes a
     * CommandModel, and a change-password row is appended last. Rows are added to whatever
     * commandList already holds. If any row exists, current values are fetched through
     * GetCommandSet; with no rows it requests the format again only when b is true.
     */
    private void getCommand(boolean b) {
    	try {
            JSONObject deviceSet = new JSONObject(
                    AppData.GetInstance(this).getStringData("DeviceSet", "Model" + AppData.GetInstance(this).getSelectedDeviceModel() + "Language" + getResources().getConfiguration().locale.getCountry()));

            JSONArray array = deviceSet.getJSONArray("set");
            for (int i = 0; i < array.length(); i++) {
                JSONObject set = array.getJSONObject(i);
                CommandModel m = new CommandModel();
                m.setModel(AppData.GetInstance(this).getSelectedDeviceModel());
                m.setName(set.getString("name"));
                m.setPic(set.getString("pic"));
                m.setType(set.getInt("type"));
                m.setCommand(set.getString("command"));
                m.setRequest(set.getInt("request"));
                m.setConfig(set.getString("config"));
                // Each entry needs name, pic, type, command, request and config; a missing one
                // throws JSONException, which ends the loop, keeps the rows already added and
                // skips the change-password row.
                commandList.add(m);
            }
            // This row is type 0 with command changepass_url, so the click handler opens Password
            // with Type "1"; its pic has no "http", so getView loads it as a local icon.
            CommandModel m = new CommandModel();
            m.setModel(AppData.GetInstance(this).getSelectedDeviceModel());
            m.setName(this.getResources().getString(R.string.change_password));
            m.setPic("ic_settings_key");
            m.setType(0);
            m.setCommand("changepass_url");
            m.setRequest(0);
            m.setConfig("");
            
            commandList.add(m);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	// If the cache was missing or unreadable and nothing was added, the list stays empty; the
    	// reply path passes false, so it does not request the format again.
    	if (commandList.size() > 0) {
            GetCommandSet();
        } else {
            if (b) {
            	GetDeviceSetFormat();
            }
        }
    }

    /**
     * Holds a row's icon and label; getView fills a new one per call and does not attach it to the
     * view as a tag.
     */
    class ViewHolder {
        ImageView iv;
        TextView tv_name;
    }

    /**
     * Reads commandList directly, so the list only changes on screen after notifyDataSetChanged.
     */
    private class MyAdapter extends BaseAdapter {
        private Context mContext;

        public MyAdapter(Context context) {
            mContext = context;
            // Sets up the shared ImageLoader with default settings before any getView call uses
            // it.
            imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        }

        @Override
        public int getCount() {
            return commandList.size();
        }

        /**
         * Returns the position itself, not the CommandModel; the click handler indexes commandList
         * instead.
         */
        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView. A pic containing "http"
         * is loaded by the image loader with options, which show ic_settings_key for an empty URI
         * or a failed load; any other pic is treated as a name and resolved to a resource by
         * mCI.getIcon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.command_new_item, parent, false);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            if (commandList.get(position).getPic().contains("http")) {
            	imageLoader.displayImage(commandList.get(position).getPic(), holder.iv, options, new AnimateFirstDisplayListener());
            } else {
            	holder.iv.setImageResource(mCI.getIcon(getApplicationContext(), commandList.get(position).getPic()));
            }
            Log.i("command", commandList.get(position).getName()+","+commandList.get(position).getPic());

            holder.tv_name.setText(commandList.get(position).getName());

            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the REMIND code is handled: with RESULT_OK the "data" string extra becomes the
        // parameter of a REMIND command; other codes and results are ignored.
        switch (requestCode) {
            case REMIND:
                if (resultCode == RESULT_OK) {
                	SendCommand("REMIND", data.getStringExtra("data"));
                }
                break;
        }
    }
    
    /**
     * The current command dialog. Each dialog-building method cancels the one stored here and
     * stores its own, so opening a second command closes the first.
     */
    AlertDialog dialog;
    
    /**
     * Generic parameter dialog for type-2 rows. CommandView builds the inputs from the row's model
     * and, when CommandSetMap holds a value for the command, fills them through initDialogData. On
     * confirm getCommandPar supplies the parameter string; null means nothing is sent.
     */
    private void CustDialog(CommandModel commandModel) {
        if(dialog!=null) dialog.cancel();
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final CommandView mCommandView = new CommandView(mContext,
                commandModel);
        final View view = mCommandView.getView();
        builder.setView(view);
        Log.i("Command", mCommandView.mCommandModel.getCommand());
        if (CommandSetMap.containsKey(mCommandView.mCommandModel.getCommand())) {
            mCommandView.initDialogData(CommandSetMap.get(mCommandView.mCommandModel.getCommand()));
        }
        builder.setTitle(commandModel.getName());
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String parm = mCommandView.getCommandPar();
                if (parm == null) {
                    return;
                }
                SendCommand(mCommandView.mCommandModel.getCommand(), parm);
                
                dialog.cancel();
                dialog.dismiss();  
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        dialog.dismiss();  
                    }
                });
        dialog = builder.create();
        dialog.show();  
    }

    /**
     * Work-mode dialog with three exclusive modes, each with its own two inputs. The chosen mode
     * is kept in workmodel[0] as 1, 2 or 3; the row click listener sets it and the confirm handler
     * reads it. A saved "808GZMS" value preselects a mode and fills its fields. Confirm checks the
     * chosen mode's fields and sends "808GZMS" as "mode,first,second".
     */
    private void command_808_work_model(final CommandModel commandModel) {
    	    	
    	if(dialog!=null) dialog.cancel();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final View view = LayoutInflater.from(mContext).inflate(R.layout.command_808_work_model, null);
        final ImageView iv_tracking_mode = (ImageView) view.findViewById(R.id.iv_tracking_mode);
        final ImageView iv_power_saving = (ImageView) view.findViewById(R.id.iv_power_saving);
        final ImageView iv_hibernation_mode = (ImageView) view.findViewById(R.id.iv_hibernation_mode);
        
        final RelativeLayout rl_tracking_mode = (RelativeLayout) view.findViewById(R.id.rl_tracking_mode);
        final RelativeLayout rl_power_saving = (RelativeLayout) view.findViewById(R.id.rl_power_saving);
        final RelativeLayout rl_hibernation_mode = (RelativeLayout) view.findViewById(R.id.rl_hibernation_mode);
        
        final LinearLayout ll_tracking_mode = (LinearLayout) view.findViewById(R.id.ll_tracking_mode);
        final LinearLayout ll_power_saving = (LinearLayout) view.findViewById(R.id.ll_power_saving);
        final LinearLayout ll_hibernation_mode = (LinearLayout) view.findViewById(R.id.ll_hibernation_mode);
        
        final EditText et_tracking_mode_moving = (EditText) view.findViewById(R.id.et_tracking_mode_moving);
        final EditText et_tracking_mode_static = (EditText) view.findViewById(R.id.et_tracking_mode_static);
        
        final EditText et_power_saving_start_upload_time = (EditText) view.findViewById(R.id.et_power_saving_start_upload_time);
        final EditText et_power_saving_upload_interval = (EditText) view.findViewById(R.id.et_power_saving_upload_interval);
        
        final EditText et_hibernation_start_upload_time = (EditText) view.findViewById(R.id.et_hibernation_start_upload_time);
        final EditText et_hibernation_upload_interval = (EditText) view.findViewById(R.id.et_hibernation_upload_interval);
        
        // Used by both start-time fields. It loads the calendar from the field's HH:mm text, or
        // midnight today when the text does not parse (an empty field included), opens a 24-hour
        // TimePickerDialog at that time and writes the chosen time back.
        View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final EditText et = (EditText) arg0;
				try {
					calendar.setTime(sdftime.parse(et.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
					Date d = new Date();
					d.setHours(0);
					d.setMinutes(0);
					d.setSeconds(0);
					calendar.setTime(d);
				}
				TimePickerDialog dpd = new TimePickerDialog(CommandNew.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
						calendar.set(Calendar.HOUR_OF_DAY, arg1);
						calendar.set(Calendar.MINUTE, arg2);
						et.setText(sdftime.format(calendar.getTime()));
					}

				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				// The negative button is replaced with a clean action that empties the field; an
				// empty start time is then rejected on confirm.
				dpd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.clean), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et.setText("");
					}
				});
				dpd.setTitle(R.string.time_select);
				dpd.show();
			}
		};
		
		// With focus and cursor off, no keyboard opens, a tap reaches ocl, and the text can only
		// come from the picker.
		et_power_saving_start_upload_time.setCursorVisible(false);  
		et_power_saving_start_upload_time.setFocusable(false); 
		et_power_saving_start_upload_time.setFocusableInTouchMode(false);
		et_power_saving_start_upload_time.setOnClickListener(ocl);
		
		et_hibernation_start_upload_time.setCursorVisible(false);  
		et_hibernation_start_upload_time.setFocusable(false); 
		et_hibernation_start_upload_time.setFocusableInTouchMode(false);
		et_hibernation_start_upload_time.setOnClickListener(ocl);
		
		// A one-element array so the anonymous listeners can change it; it stays null until a mode
		// row is clicked or a saved mode is loaded.
		final Integer[] workmodel = new Integer[1];
		
		// Works as a radio group: the clicked row gets the pressed mark and shows its input block,
		// while the other two are reset and hidden.
		View.OnClickListener rl_onclick = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(v==rl_tracking_mode){
					workmodel[0] = 1;
					iv_tracking_mode.setImageResource(R.mipmap.btn_rememberpass_pressed);
					iv_power_saving.setImageResource(R.mipmap.btn_rememberpass_normal);
					iv_hibernation_mode.setImageResource(R.mipmap.btn_rememberpass_normal);
					ll_tracking_mode.setVisibility(View.VISIBLE);
					ll_power_saving.setVisibility(View.GONE);
					ll_hibernation_mode.setVisibility(View.GONE);
				}
				else if(v==rl_power_saving){
					workmodel[0]= 2;
					iv_tracking_mode.setImageResource(R.mipmap.btn_rememberpass_normal);
					iv_power_saving.setImageResource(R.mipmap.btn_rememberpass_pressed);
					iv_hibernation_mode.setImageResource(R.mipmap.btn_rememberpass_normal);
					ll_tracking_mode.setVisibility(View.GONE);
					ll_power_saving.setVisibility(View.VISIBLE);
					ll_hibernation_mode.setVisibility(View.GONE);
				}
				else if(v==rl_hibernation_mode){
					workmodel[0] = 3;
					iv_tracking_mode.setImageResource(R.mipmap.btn_rememberpass_normal);
					iv_power_saving.setImageResource(R.mipmap.btn_rememberpass_normal);
					iv_hibernation_mode.setImageResource(R.mipmap.btn_rememberpass_pressed);
					ll_tracking_mode.setVisibility(View.GONE);
					ll_power_saving.setVisibility(View.GONE);
					ll_hibernation_mode.setVisibility(View.VISIBLE);
				}
			}
		};
		
		rl_tracking_mode.setOnClickListener(rl_onclick);
		rl_power_saving.setOnClickListener(rl_onclick);
		rl_hibernation_mode.setOnClickListener(rl_onclick);
		
		// The saved value is "mode,a,b"; e.g. "2,08:30,12" selects power saving through
		// performClick, which runs rl_onclick, then fills start time 08:30 and interval 12. A mode
		// outside 1 to 3 selects nothing; too few fields throw and are only logged, keeping what
		// was set so far.
		try {
			if (CommandSetMap.containsKey("808GZMS")) {
				String[] data = CommandSetMap.get("808GZMS").split(",");
				int model = Integer.parseInt(data[0]);
				switch (model) {
				case 1:
					workmodel[0] = 1;
					rl_tracking_mode.performClick();
					et_tracking_mode_moving.setText(data[1]);
					et_tracking_mode_static.setText(data[2]);
					break;
				case 2:
					workmodel[0] = 2;
					rl_power_saving.performClick();
					et_power_saving_start_upload_time.setText(data[1]);
					et_power_saving_upload_interval.setText(data[2]);
					break;
				case 3:
					workmodel[0] = 3;
					rl_hibernation_mode.performClick();
					et_hibernation_start_upload_time.setText(data[1]);
					et_hibernation_upload_interval.setText(data[2]);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        builder.setView(view);
        builder.setTitle(commandModel.getName());
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	try{
            		// Toggling the private mShowing flag keeps the dialog open when the input is invalid
	            	Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
	                field.setAccessible(true); 
	            	field.set(dialog, true);
                // Ranges: mode 1 needs moving 10 to 3600 and static 180 to 65535; modes 2 and 3
                // need a start time and an interval from 1 to 72. E.g. mode 1 with 30 and 600
                // sends "1,30,600". If no mode was chosen, unboxing the null workmodel[0] throws,
                // the catch logs it and the dialog closes without sending.
                switch(workmodel[0]){
                case 1:
                	// The length test comes first so the || short-circuit keeps empty text away
                	// from parseInt; text that does not parse still throws and is caught below.
                	if (et_tracking_mode_moving.getText().toString().length() == 0 ||
							Integer.parseInt(et_tracking_mode_moving.getText().toString())<10 || 
							Integer.parseInt(et_tracking_mode_moving.getText().toString())>3600) {
        					Toast.makeText(mContext, R.string.tracking_mode_moving, Toast.LENGTH_LONG).show();
        					field.set(dialog, false);
        					return;
    					}
    					if (et_tracking_mode_static.getText().toString().length() == 0 ||
    							Integer.parseInt(et_tracking_mode_static.getText().toString())<180 || 
    							Integer.parseInt(et_tracking_mode_static.getText().toString())>65535) {
        					Toast.makeText(mContext, R.string.tracking_mode_static, Toast.LENGTH_LONG).show();
        					field.set(dialog, false);
        					return;
    					}
    					
    					String s = "1,";
    					s += et_tracking_mode_moving.getText().toString() + ",";
    					s += et_tracking_mode_static.getText().toString();
    					SendCommand("808GZMS", s);
                	break;
                case 2:
                	if (et_power_saving_start_upload_time.getText().toString().length() == 0) {
    					Toast.makeText(mContext, R.string.workmodel_start_upload_time, Toast.LENGTH_LONG).show();
    					field.set(dialog, false);
    					return;
					}
					if (et_power_saving_upload_interval.getText().toString().length() == 0 ||
							Integer.parseInt(et_power_saving_upload_interval.getText().toString())<1 || 
							Integer.parseInt(et_power_saving_upload_interval.getText().toString())>72) {
    					Toast.makeText(mContext, R.string.workmodel_upload_interval, Toast.LENGTH_LONG).show();
    					field.set(dialog, false);
    					return;
					}
					
					String s2 = "2,";
					s2 += et_power_saving_start_upload_time.getText().toString() + ",";
					s2 += et_power_saving_upload_interval.getText().toString();
					SendCommand("808GZMS", s2);
                	break;
                case 3:
                	if (et_hibernation_start_upload_time.getText().toString().length() == 0) {
    					Toast.makeText(mContext, R.string.workmodel_start_upload_time, Toast.LENGTH_LONG).show();
    					field.set(dialog, false);
    					return;
					}
					if (et_hibernation_upload_interval.getText().toString().length() == 0 ||
							Integer.parseInt(et_hibernation_upload_interval.getText().toString())<1 || 
							Integer.parseInt(et_hibernation_upload_interval.getText().toString())>72) {
    					Toast.makeText(mContext, R.string.workmodel_upload_interval, Toast.LENGTH_LONG).show();
    					field.set(dialog, false);
    					return;
					}
					
					String s3 = "3,";
					s3 += et_hibernation_start_upload_time.getText().toString() + ",";
					s3 += et_hibernation_upload_interval.getText().toString();
					SendCommand("808GZMS", s3);
                	break;
                }
	            }
	            catch (Exception e) {
					e.printStackTrace();
				}
                // Reached after a send or after a caught exception; mShowing was set to true at
                // the start, so this dismiss closes the dialog. Failed checks returned earlier
                // with mShowing false.
                dialog.dismiss();  
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try{
            	            // Puts mShowing back to true first, because a failed confirm may have
            	            // left it false and the dialog would then not close.
            	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
            	            field.setAccessible(true); 
            	            field.set(dialog, true);
                    	}
    	        		catch (Exception e) {
    						e.printStackTrace();
    					}
                        dialog.dismiss();  
                    }
                });
        dialog = builder.create();
        dialog.show();  
    }

    /**
     * On/off choice stored under "GTCFG". The spinner position is the value itself, 0 or 1. Only a
     * saved value of exactly "1" preselects position 1, so any other text, including the comma
     * format gl500_work_model keeps under the same key, leaves position 0.
     */
    private void gl300_backup_set(final CommandModel commandModel) {
    	if(dialog!=null) dialog.cancel();
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	final View view = LayoutInflater.from(mContext).inflate(R.layout.command_gl300_backup_set, null);
    	final Spinner sp_model = (Spinner) view.findViewById(R.id.sp_model);

		String[] ss = new String[] {getResources().getString(R.string.close), getResources().getString(R.string.open)};
		sp_model.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, ss));
		try {
			if (CommandSetMap.containsKey("GTCFG")) {
				if(CommandSetMap.get("GTCFG").equals("1")){
					/** 0,关闭,1,打开 **/
					sp_model.setSelection(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		builder.setView(view);
        builder.setTitle(commandModel.getName());
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	try{
            		Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
    	            field.setAccessible(true); 
    	            field.set(dialog, true);
    	            // Sends "0" or "1" with no validation.
    	            SendCommand("GTCFG", String.valueOf(sp_model.getSelectedItemPosition()));
            	}
	            catch (Exception e) {
					e.printStackTrace();
				}
                dialog.dismiss();  
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try{
            	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
            	            field.setAccessible(true); 
            	            field.set(dialog, true);
                    	}
    	        		catch (Exception e) {
    						e.printStackTrace();
    					}
                        dialog.dismiss();  
                    }
                });
        dialog = builder.create();
        dialog.show();  
    }
    
    /**
     * Reboot settings sent as "GTDOG". The mode spinner shows only the rows its mode uses: 0 none
     * of the three optional rows, 1 interval and time, 2 ignition frequency. Fields start at 60,
     * 25, 30 and 02:00, and a saved "GTDOG" value then overwrites them.
     */
    private void gl300_auto_reboot(final CommandModel commandModel) {
    	if(dialog!=null) dialog.cancel();
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	final View view = LayoutInflater.from(mContext).inflate(R.layout.command_gl300_auto_reboot, null);
    	final Spinner sp_model = (Spinner) view.findViewById(R.id.sp_model);
    	final EditText et_no_gsm_signal_reboot = (EditText) view.findViewById(R.id.et_no_gsm_signal_reboot);
    	et_no_gsm_signal_reboot.setInputType(InputType.TYPE_CLASS_NUMBER);
    	
    	final EditText et_ignition_frequency = (EditText) view.findViewById(R.id.et_ignition_frequency);
    	et_ignition_frequency.setInputType(InputType.TYPE_CLASS_NUMBER);
    	final EditText et_interval = (EditText) view.findViewById(R.id.et_interval);
    	et_interval.setInputType(InputType.TYPE_CLASS_NUMBER);
    	final EditText et_time = (EditText) view.findViewById(R.id.et_time);
    	
		String[] ss = new String[] {getResources().getString(R.string.model_gl300_auto_reboot_model_0), getResources().getString(R.string.model_gl300_auto_reboot_model_1),getResources().getString(R.string.model_gl300_auto_reboot_model_2)};
		sp_model.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, ss));
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final EditText et = (EditText) arg0;
				try {
					calendar.setTime(sdftime.parse(et.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
					Date d = new Date();
					d.setHours(0);
					d.setMinutes(0);
					d.setSeconds(0);
					calendar.setTime(d);
				}
				TimePickerDialog dpd = new TimePickerDialog(CommandNew.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
						calendar.set(Calendar.HOUR_OF_DAY, arg1);
						calendar.set(Calendar.MINUTE, arg2);
						et.setText(sdftime.format(calendar.getTime()));
					}

				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				dpd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.clean), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et.setText("");
					}
				});
				dpd.setTitle(R.string.time_select);
				dpd.show();
			}
		};
		
		et_time.setCursorVisible(false);  
		et_time.setFocusable(false); 
		et_time.setFocusableInTouchMode(false);
		et_time.setOnClickListener(ocl);
		
		// Hidden rows keep their text, and confirm sends all five fields whatever the mode.
		sp_model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(arg2 == 0){
					view.findViewById(R.id.rl_ignition_frequency).setVisibility(View.GONE);
					view.findViewById(R.id.rl_interval).setVisibility(View.GONE);
					view.findViewById(R.id.rl_time).setVisibility(View.GONE);
				}
				else if(arg2 == 1){
					view.findViewById(R.id.rl_ignition_frequency).setVisibility(View.GONE);
					view.findViewById(R.id.rl_interval).setVisibility(View.VISIBLE);
					view.findViewById(R.id.rl_time).setVisibility(View.VISIBLE);
				}
				else if(arg2 == 2){
					view.findViewById(R.id.rl_ignition_frequency).setVisibility(View.VISIBLE);
					view.findViewById(R.id.rl_interval).setVisibility(View.GONE);
					view.findViewById(R.id.rl_time).setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		et_no_gsm_signal_reboot.setText("60");
		et_ignition_frequency.setText("25");
		et_interval.setText("30");
		et_time.setText("02:00");
		try {
			if (CommandSetMap.containsKey("GTDOG")) {
				// Saved order is reboot value, mode, ignition frequency, interval, time, e.g.
				// "60,1,25,30,02:00"; too few fields throw, and the fill stops there with earlier
				// fields applied.
				String[] ss1 = CommandSetMap.get("GTDOG").split(",");
				//无GPRS信号重启时间
				et_no_gsm_signal_reboot.setText(ss1[0]);
				sp_model.setSelection(Integer.parseInt(ss1[1]));
				et_ignition_frequency.setText(ss1[2]);
				et_interval.setText(ss1[3]);
				et_time.setText(ss1[4]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		builder.setView(view);
        builder.setTitle(commandModel.getName());
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	try{
            		// mShowing is set to true before any check, so if a later line throws, the
            		// dismiss after the catch still closes the dialog.
            		Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
    	            field.setAccessible(true); 
    	            field.set(dialog, true);
    	            // The first field is always required; mode 1 also needs a time and an interval
    	            // from 0 to 30, mode 2 an ignition frequency from 0 to 31, and mode 0 checks
    	            // nothing more.
    	            if (et_no_gsm_signal_reboot.getText().toString().length() == 0) {
            			field.set(dialog, false);
    					Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    					return;
					}
    	            if(sp_model.getSelectedItemPosition()==1){
    	            	if (et_interval.getText().toString().length() == 0 ||
    	            		et_time.getText().toString().length() == 0) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            	if (Integer.parseInt(et_interval.getText().toString()) < 0 ||
    	            		Integer.parseInt(et_interval.getText().toString()) > 30) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            }
    	            else if(sp_model.getSelectedItemPosition()==2){
    	            	if (et_ignition_frequency.getText().toString().length() == 0) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            	if (Integer.parseInt(et_ignition_frequency.getText().toString()) < 0 ||
    	    	            Integer.parseInt(et_ignition_frequency.getText().toString()) > 31) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            }
    	            
    	            // Fields go out in the order the saved value is read above, hidden or not;
    	            // e.g. mode 2 with the defaults sends "60,2,25,30,02:00".
    	            String s = et_no_gsm_signal_reboot.getText().toString() + ",";
    	            s += sp_model.getSelectedItemPosition() + ",";
    	            s += et_ignition_frequency.getText().toString() + ",";
    	            s += et_interval.getText().toString() + ",";
		            s += et_time.getText().toString();
		            SendCommand("GTDOG", s);
            	}
	            catch (Exception e) {
					e.printStackTrace();
				}
                dialog.dismiss();  
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try{
            	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
            	            field.setAccessible(true); 
            	            field.set(dialog, true);
                    	}
    	        		catch (Exception e) {
    						e.printStackTrace();
    					}
                        dialog.dismiss();  
                    }
                });
        dialog = builder.create();
        dialog.show();  
    }
    
    /**
     * Large work-mode dialog saved as "GTCFG" with ten comma fields. Inputs get defaults, a saved
     * "GTCFG" value then overwrites them, and confirm checks the inputs and rebuilds the same
     * ten-field string. wakeup_value links wake-up spinner positions to hour counts for both the
     * live interval labels and the sent string.
     */
    private void gl500_work_model(final CommandModel commandModel) {
        if(dialog!=null) dialog.cancel();
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	final View view = LayoutInflater.from(mContext).inflate(R.layout.command_gl500_work_model, null);
    	final LinearLayout ll_model0 = (LinearLayout) view.findViewById(R.id.ll_model0);
    	final LinearLayout ll_model1 = (LinearLayout) view.findViewById(R.id.ll_model1);
    	final Spinner sp_model = (Spinner) view.findViewById(R.id.sp_model);
		String[] ss = new String[] {getResources().getString(R.string.model_0), getResources().getString(R.string.model_1)};
		sp_model.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, ss));
		// Position 0 shows ll_model0, any other position shows ll_model1.
		sp_model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(arg2 == 0){
					ll_model0.setVisibility(View.VISIBLE);
					ll_model1.setVisibility(View.GONE);
				}
				else{
					ll_model0.setVisibility(View.GONE);
					ll_model1.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
    	
    	final Spinner sp_start_model = (Spinner) view.findViewById(R.id.sp_start_model);
		String[] ss1 = new String[] {getResources().getString(R.string.start_model_0), getResources().getString(R.string.start_model_1), getResources().getString(R.string.start_model_2)};
		sp_start_model.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, ss1));
		
		// Fourteen check boxes, two per group 0 to 6; on confirm their states become a
		// 14-character 0/1 mask in the order 0_0, 0_1, 1_0 through 6_1.
		final CheckBox checkBox_weekly_options_0_0 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_0_0);
		final CheckBox checkBox_weekly_options_0_1 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_0_1);
		final CheckBox checkBox_weekly_options_1_0 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_1_0);
		final CheckBox checkBox_weekly_options_1_1 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_1_1);
		final CheckBox checkBox_weekly_options_2_0 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_2_0);
		final CheckBox checkBox_weekly_options_2_1 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_2_1);
		final CheckBox checkBox_weekly_options_3_0 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_3_0);
		final CheckBox checkBox_weekly_options_3_1 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_3_1);
		final CheckBox checkBox_weekly_options_4_0 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_4_0);
		final CheckBox checkBox_weekly_options_4_1 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_4_1);
		final CheckBox checkBox_weekly_options_5_0 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_5_0);
		final CheckBox checkBox_weekly_options_5_1 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_5_1);
		final CheckBox checkBox_weekly_options_6_0 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_6_0);
		final CheckBox checkBox_weekly_options_6_1 = (CheckBox) view.findViewById(R.id.checkBox_weekly_options_6_1);
		
		final EditText et_specified_time_of_day = (EditText) view.findViewById(R.id.et_specified_time_of_day);
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final EditText et = (EditText) arg0;
				try {
					calendar.setTime(sdftime.parse(et.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
					Date d = new Date();
					d.setHours(0);
					d.setMinutes(0);
					d.setSeconds(0);
					calendar.setTime(d);
				}
				TimePickerDialog dpd = new TimePickerDialog(CommandNew.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
						calendar.set(Calendar.HOUR_OF_DAY, arg1);
						calendar.set(Calendar.MINUTE, arg2);
						et.setText(sdftime.format(calendar.getTime()));
					}

				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				dpd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.clean), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et.setText("");
					}
				});
				dpd.setTitle(R.string.time_select);
				dpd.show();
			}
		};
		
		et_specified_time_of_day.setCursorVisible(false);  
		et_specified_time_of_day.setFocusable(false); 
		et_specified_time_of_day.setFocusableInTouchMode(false);
		et_specified_time_of_day.setOnClickListener(ocl);
		
		final CheckBox checkBox_Adjustment = (CheckBox) view.findViewById(R.id.checkBox_Adjustment);
		final Spinner sp_wake_up_initial = (Spinner) view.findViewById(R.id.sp_wake_up_initial);
		final Spinner sp_wake_up_final = (Spinner) view.findViewById(R.id.sp_wake_up_final);
		
		final EditText et_keep_days = (EditText) view.findViewById(R.id.et_keep_days);
		et_keep_days.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Hours for the eight wake-up entries, position for position; position 4 is 6 and position
		// 7 is 24. The switch blocks below convert between these positions and hours.
		final int[] wakeup_value = {1,2,3,4,6,8,12,24};
		String[] ss2 = new String[] {getResources().getString(R.string.wakeup_hour_interval_1), getResources().getString(R.string.wakeup_hour_interval_2), getResources().getString(R.string.wakeup_hour_interval_3)
				, getResources().getString(R.string.wakeup_hour_interval_4), getResources().getString(R.string.wakeup_hour_interval_6), getResources().getString(R.string.wakeup_hour_interval_8)
				, getResources().getString(R.string.wakeup_hour_interval_12), getResources().getString(R.string.wakeup_hour_interval_24)};
		ArrayAdapter adapter_initial = new ArrayAdapter(this, R.layout.spinner_item, ss2);
		ArrayAdapter adapter_final = new ArrayAdapter(this, R.layout.spinner_item, ss2);
		sp_wake_up_initial.setAdapter(adapter_initial);
		sp_wake_up_final.setAdapter(adapter_final);
		
		// Keep days and the final-mode block are visible only while adjustment is checked.
		checkBox_Adjustment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					view.findViewById(R.id.rl_keep_days).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_final_working_mode).setVisibility(View.VISIBLE);
				}
				else{
					view.findViewById(R.id.rl_keep_days).setVisibility(View.GONE);
					view.findViewById(R.id.ll_final_working_mode).setVisibility(View.GONE);
				}
			}
		});
		
		checkBox_Adjustment.setChecked(false);
		
		final EditText et_report_frequency = (EditText) view.findViewById(R.id.et_report_frequency);
		et_report_frequency.setInputType(InputType.TYPE_CLASS_NUMBER);
		
    	final EditText et_continuous_send_interval = (EditText) view.findViewById(R.id.et_continuous_send_interval);
		et_continuous_send_interval.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		final TextView tv_intitial_upload_interval = (TextView)view.findViewById(R.id.tv_intitial_upload_interval);
		final TextView tv_final_upload_interval = (TextView)view.findViewById(R.id.tv_final_upload_interval);
		
		// Recomputes both interval labels as report frequency times the hours of the selected
		// wake-up entry. E.g. frequency 3 with initial entry 4 (6 hours) shows "18" plus the hours
		// text. The final label uses the final spinner only when adjustment is checked, else it
		// repeats the initial value. Empty or unparsable text leaves the labels unchanged.
		et_report_frequency.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				try{
				if(et_report_frequency.getText().toString().trim().length()>0){
					tv_intitial_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_initial.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					if(checkBox_Adjustment.isChecked()){
						tv_final_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_final.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					}
					else{
						tv_final_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_initial.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					}
				}
				}
				catch (Exception e) {}
			}
		});
		
		// Both spinners repeat the same calculation, so the labels follow spinner changes as well
		// as text edits.
		sp_wake_up_initial.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(et_report_frequency.getText().toString().trim().length()>0){
					tv_intitial_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_initial.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					if(checkBox_Adjustment.isChecked()){
						tv_final_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_final.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					}
					else{
						tv_final_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_initial.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		sp_wake_up_final.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(et_report_frequency.getText().toString().trim().length()>0){
					tv_intitial_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_initial.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					if(checkBox_Adjustment.isChecked()){
						tv_final_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_final.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					}
					else{
						tv_final_upload_interval.setText((Integer.parseInt(et_report_frequency.getText().toString().trim())*wakeup_value[sp_wake_up_initial.getSelectedItemPosition()]) + " " + getResources().getString(R.string.hours));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Defaults: time 12:00, frequency 1, initial 1 hour, keep days 1, final 24 hours,
		// continuous interval 5. Setting the frequency text fires the watcher, so the labels
		// already hold values before any saved value is loaded.
		et_specified_time_of_day.setText("12:00");
		et_report_frequency.setText("1");
		sp_wake_up_initial.setSelection(0);
		et_keep_days.setText("1");
		sp_wake_up_final.setSelection(7);
		et_continuous_send_interval.setText("5");
		
		try {
			if (CommandSetMap.containsKey("GTCFG")) {
				// Saved fields in order: model, start model, 14-character mask, time, adjustment
				// flag, initial hours, keep days, final hours, report frequency, continuous
				// interval. A shorter value, such as the single "0" or "1" gl300_backup_set stores
				// under the same key, throws at the first missing index; fields set before that
				// stay applied.
				String[] ss3 = CommandSetMap.get("GTCFG").split(",");
				//工作模式
				sp_model.setSelection(Integer.parseInt(ss3[0]));
				sp_start_model.setSelection(Integer.parseInt(ss3[1]));
				// The mask is used only when it is exactly 14 characters; a "1" checks its box,
				// and a "0" leaves the box as it was.
				if(ss3[2].length() == 14){
					if (ss3[2].substring(0, 1).equals("1")) {
						checkBox_weekly_options_0_0.setChecked(true);
					}
					if (ss3[2].substring(1, 2).equals("1")) {
						checkBox_weekly_options_0_1.setChecked(true);
					}
					if (ss3[2].substring(2, 3).equals("1")) {
						checkBox_weekly_options_1_0.setChecked(true);
					}
					if (ss3[2].substring(3, 4).equals("1")) {
						checkBox_weekly_options_1_1.setChecked(true);
					}
					if (ss3[2].substring(4, 5).equals("1")) {
						checkBox_weekly_options_2_0.setChecked(true);
					}
					if (ss3[2].substring(5, 6).equals("1")) {
						checkBox_weekly_options_2_1.setChecked(true);
					}
					if (ss3[2].substring(6, 7).equals("1")) {
						checkBox_weekly_options_3_0.setChecked(true);
					}
					if (ss3[2].substring(7, 8).equals("1")) {
						checkBox_weekly_options_3_1.setChecked(true);
					}
					if (ss3[2].substring(8, 9).equals("1")) {
						checkBox_weekly_options_4_0.setChecked(true);
					}
					if (ss3[2].substring(9, 10).equals("1")) {
						checkBox_weekly_options_4_1.setChecked(true);
					}
					if (ss3[2].substring(10, 11).equals("1")) {
						checkBox_weekly_options_5_0.setChecked(true);
					}
					if (ss3[2].substring(11, 12).equals("1")) {
						checkBox_weekly_options_5_1.setChecked(true);
					}
					if (ss3[2].substring(12, 13).equals("1")) {
						checkBox_weekly_options_6_0.setChecked(true);
					}
					if (ss3[2].substring(13, 14).equals("1")) {
						checkBox_weekly_options_6_1.setChecked(true);
					}
				}
				et_specified_time_of_day.setText(ss3[3]);
				if(Integer.parseInt(ss3[4])==1){
					checkBox_Adjustment.setChecked(true);
				}
				
				// Reverse of wakeup_value: turns a saved hour count into a spinner position; an
				// hour count not in the list keeps the default selection.
				switch (Integer.parseInt(ss3[5])) {
				case 1:
					sp_wake_up_initial.setSelection(0);
					break;
				case 2:
					sp_wake_up_initial.setSelection(1);
					break;
				case 3:
					sp_wake_up_initial.setSelection(2);
					break;
				case 4:
					sp_wake_up_initial.setSelection(3);
					break;
				case 6:
					sp_wake_up_initial.setSelection(4);
					break;
				case 8:
					sp_wake_up_initial.setSelection(5);
					break;
				case 12:
					sp_wake_up_initial.setSelection(6);
					break;
				case 24:
					sp_wake_up_initial.setSelection(7);
					break;
				}
				
				et_keep_days.setText(ss3[6]);
				switch (Integer.parseInt(ss3[7])) {
				case 1:
					sp_wake_up_final.setSelection(0);
					break;
				case 2:
					sp_wake_up_final.setSelection(1);
					break;
				case 3:
					sp_wake_up_final.setSelection(2);
					break;
				case 4:
					sp_wake_up_final.setSelection(3);
					break;
				case 6:
					sp_wake_up_final.setSelection(4);
					break;
				case 8:
					sp_wake_up_final.setSelection(5);
					break;
				case 12:
					sp_wake_up_final.setSelection(6);
					break;
				case 24:
					sp_wake_up_final.setSelection(7);
					break;
				}
				
				et_report_frequency.setText(ss3[8]);
				et_continuous_send_interval.setText(ss3[9]);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		builder.setView(view);
        builder.setTitle(commandModel.getName());
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	try{
            		Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
    	            field.setAccessible(true); 
    	            field.set(dialog, true);
    	            // Time and frequency are always required; with adjustment on, keep days must
    	            // be 1 to 99; frequency must be 1 to 100; model 1 also needs a continuous
    	            // interval from 0 to 1440.
    	            if (et_specified_time_of_day.getText().toString().length() == 0 ||
    	            	et_report_frequency.getText().toString().length() == 0) {
    	            	field.set(dialog, false);
    					Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    					return;
					}
    	            if(checkBox_Adjustment.isChecked()){
    	            	if (et_keep_days.getText().toString().length() == 0) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            	if (Integer.parseInt(et_keep_days.getText().toString()) < 1 ||
    	                	Integer.parseInt(et_keep_days.getText().toString()) > 99) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            }
    	            if (Integer.parseInt(et_report_frequency.getText().toString()) < 1 ||
    	                Integer.parseInt(et_report_frequency.getText().toString()) > 100) {
    	            	field.set(dialog, false);
    	            	Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	            	return;
    				}
    	            if(sp_model.getSelectedItemPosition()==1){
    	            	if (et_continuous_send_interval.getText().toString().length() == 0) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            	if (Integer.parseInt(et_continuous_send_interval.getText().toString()) < 0 ||
    	            		Integer.parseInt(et_continuous_send_interval.getText().toString()) > 1440) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            }

    	            // With the defaults, model 0, start model 0 and no boxes checked, this builds
    	            // "0,0,00000000000000,12:00,0,1,1,24,1,5". Keep days and final hours are sent
    	            // even when adjustment is off.
    	            String s = sp_model.getSelectedItemPosition() + ",";
    	            s += sp_start_model.getSelectedItemPosition() + ",";
		            s += checkBox_weekly_options_0_0.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_0_1.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_1_0.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_1_1.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_2_0.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_2_1.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_3_0.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_3_1.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_4_0.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_4_1.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_5_0.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_5_1.isChecked()==true?"1":"0";
		            s += checkBox_weekly_options_6_0.isChecked()==true?"1":"0";
		            s += (checkBox_weekly_options_6_1.isChecked()==true?"1":"0") + ",";
		            s += et_specified_time_of_day.getText().toString() + ",";
		            s += (checkBox_Adjustment.isChecked()==true?"1":"0") + ",";
		            // Same mapping as wakeup_value; each case adds the hours and a comma.
		            switch (sp_wake_up_initial.getSelectedItemPosition()) {
					case 0:
						s += "1,";
						break;
					case 1:
						s += "2,";
						break;
					case 2:
						s += "3,";
						break;
					case 3:
						s += "4,";
						break;
					case 4:
						s += "6,";
						break;
					case 5:
						s += "8,";
						break;
					case 6:
						s += "12,";
						break;
					case 7:
						s += "24,";
						break;
					}
		            s += et_keep_days.getText().toString() + ",";
		            
		            switch (sp_wake_up_final.getSelectedItemPosition()) {
					case 0:
						s += "1,";
						break;
					case 1:
						s += "2,";
						break;
					case 2:
						s += "3,";
						break;
					case 3:
						s += "4,";
						break;
					case 4:
						s += "6,";
						break;
					case 5:
						s += "8,";
						break;
					case 6:
						s += "12,";
						break;
					case 7:
						s += "24,";
						break;
					}
		            s += et_report_frequency.getText().toString() + ",";
		            s += et_continuous_send_interval.getText().toString();

		            SendCommand("GTCFG", s);
            	}
	            catch (Exception e) {
					e.printStackTrace();
				}
                dialog.dismiss();  
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try{
            	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
            	            field.setAccessible(true); 
            	            field.set(dialog, true);
                    	}
    	        		catch (Exception e) {
    						e.printStackTrace();
    					}
                        dialog.dismiss();  
                    }
                });
        dialog = builder.create();
        dialog.show();  
    }
    
    /**
     * Two-mode dialog sent as "KKSMODE" with "mode,t1,t2". In the first mode both inputs are typed
     * numbers; in the second, t1 becomes a time chosen with the picker and t2 stays numeric. A
     * saved value selects the mode and fills both fields.
     */
    private void at4_work_model(final CommandModel commandModel) {
    	if(dialog!=null) dialog.cancel();
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	final View view = LayoutInflater.from(mContext).inflate(R.layout.command_at4_work_model, null);
        // Same time-picker behavior as in the other dialogs; attached to et_t1 only while the
        // second mode is selected.
        final View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final EditText et = (EditText) arg0;
				try {
					calendar.setTime(sdftime.parse(et.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
					Date d = new Date();
					d.setHours(0);
					d.setMinutes(0);
					d.setSeconds(0);
					calendar.setTime(d);
				}
				TimePickerDialog dpd = new TimePickerDialog(CommandNew.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
						calendar.set(Calendar.HOUR_OF_DAY, arg1);
						calendar.set(Calendar.MINUTE, arg2);
						et.setText(sdftime.format(calendar.getTime()));
					}

				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				dpd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.clean), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et.setText("");
					}
				});
				dpd.setTitle(R.string.time_select);
				dpd.show();
			}
		};
		
		final Spinner sp_model = (Spinner) view.findViewById(R.id.sp_model);
		String[] ss = new String[] {getResources().getString(R.string.model_at4_1), getResources().getString(R.string.model_at4_2)};
		sp_model.setAdapter(new ArrayAdapter(this, R.layout.spinner_item, ss));
		final EditText et_t1 = (EditText) view.findViewById(R.id.et_t1);
		final EditText et_t2 = (EditText) view.findViewById(R.id.et_t2);
		final TextView tv_t1 = (TextView)view.findViewById(R.id.tv_t1);
		final TextView tv_t2 = (TextView)view.findViewById(R.id.tv_t2);
		// Marks that saved values were just written, so the next onItemSelected keeps them instead
		// of clearing both fields; the listener resets it after one use, so later mode changes
		// clear the fields.
		final boolean set[] = new boolean[1];
		set[0] = false;
		sp_model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Mode 0 makes et_t1 an editable numeric field and removes ocl; mode 1 turns off
				// focus and attaches ocl, so t1 is picked rather than typed. Labels and hints
				// change with the mode.
				switch(arg2){
				case 0:
					tv_t1.setText(R.string.model_at4_1_t1);
					et_t1.setHint(R.string.model_at4_1_t1_desc);
					et_t1.setCursorVisible(true);
					et_t1.setFocusable(true); 
					et_t1.setFocusableInTouchMode(true);
					et_t1.setOnClickListener(null);
					tv_t2.setText(R.string.model_at4_1_t2);
					et_t2.setHint(R.string.model_at4_1_t2_desc);
					et_t1.setInputType(InputType.TYPE_CLASS_NUMBER);
					et_t2.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				case 1:
					tv_t1.setText(R.string.model_at4_2_t1);
					et_t1.setHint(R.string.model_at4_2_t1_desc);
					et_t1.setCursorVisible(false);
					et_t1.setFocusable(false); 
					et_t1.setFocusableInTouchMode(false);
					et_t1.setOnClickListener(ocl);
					tv_t2.setText(R.string.model_at4_2_t2);
					et_t2.setHint(R.string.model_at4_2_t2_desc);
					et_t1.setInputType(InputType.TYPE_CLASS_DATETIME);
					et_t2.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				}
				if(!set[0]){
					et_t1.setText("");
					et_t2.setText("");
				}
				else{
					set[0] = false;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		sp_model.setSelection(0);

		try {
			if (CommandSetMap.containsKey("KKSMODE")) {
				// The saved mode 1 or 2 maps to spinner position 0 or 1; e.g. "2,08:00,24" selects
				// position 1 and fills 08:00 and 24. Any other mode leaves the selection as it is.
				String[] ss1 = CommandSetMap.get("KKSMODE").split(",");
				switch(Integer.parseInt(ss1[0])){
					case 1:
						sp_model.setSelection(0);
						break;
					case 2:
						sp_model.setSelection(1);
						break;
				}
				set[0] = true;
				et_t1.setText(ss1[1]);
				et_t2.setText(ss1[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		builder.setView(view);
        builder.setTitle(commandModel.getName());
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	try{
            		Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
    	            field.setAccessible(true); 
    	            field.set(dialog, true);
    	            // Both fields are required. Position 0 needs t1 from 10 to 3600 and t2 from
    	            // 180 to 86400; position 1 checks only t2 from 1 to 72, because t1 then holds
    	            // a time. E.g. position 0 with 60 and 600 sends "1,60,600".
    	            if(et_t1.getText().toString().length() == 0 ||
    	            	et_t2.getText().toString().length() == 0){
    	            	field.set(dialog, false);
    					Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    					return;
    	            }
    	            String s = "";
    	            if(sp_model.getSelectedItemPosition()==0){
    	            	s += "1,";
    	            	if (Integer.parseInt(et_t1.getText().toString()) < 10 ||
    	            		Integer.parseInt(et_t1.getText().toString()) > 3600) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            	if (Integer.parseInt(et_t2.getText().toString()) < 180 ||
    	            		Integer.parseInt(et_t2.getText().toString()) > 86400) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            }
    	            else{
    	            	s += "2,";
    	            	if (Integer.parseInt(et_t2.getText().toString()) < 1 ||
    	            		Integer.parseInt(et_t2.getText().toString()) > 72) {
    	        			field.set(dialog, false);
    	        			Toast.makeText(mContext, R.string.parameter_error, Toast.LENGTH_LONG).show();
    	        			return;
    					}
    	            }
    	            s += et_t1.getText().toString() + ",";
    	            s += et_t2.getText().toString();
		            SendCommand("KKSMODE", s);
            	}
	            catch (Exception e) {
					e.printStackTrace();
				}
                dialog.dismiss();  
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try{
            	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
            	            field.setAccessible(true); 
            	            field.set(dialog, true);
                    	}
    	        		catch (Exception e) {
    						e.printStackTrace();
    					}
                        dialog.dismiss();  
                    }
                });
        dialog = builder.create();
        dialog.show();  
    }

    /**
     * Edits nine phone and name entries stored under "YLMANAGER". Each row has its own save and
     * delete button that send at once, so the dialog has only a cancel button and stays open while
     * rows are edited.
     */
    private void yl_manager_set(final CommandModel commandModel) {
    	if(dialog!=null) dialog.cancel();
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	final View view = LayoutInflater.from(mContext).inflate(R.layout.command_yl_manager_set, null);
    	final EditText[] et_phone = new EditText[9];
    	final EditText[] et_name = new EditText[9];
    	final Button[] btn_save = new Button[9];
    	final Button[] btn_del = new Button[9];
    	et_phone[0] = (EditText)view.findViewById(R.id.et_phone_0);
    	et_name[0] = (EditText)view.findViewById(R.id.et_name_0);
    	btn_save[0] = (Button)view.findViewById(R.id.btn_save_0);
    	btn_del[0] = (Button)view.findViewById(R.id.btn_del_0);
    	
    	et_phone[1] = (EditText)view.findViewById(R.id.et_phone_1);
    	et_name[1] = (EditText)view.findViewById(R.id.et_name_1);
    	btn_save[1] = (Button)view.findViewById(R.id.btn_save_1);
    	btn_del[1] = (Button)view.findViewById(R.id.btn_del_1);

    	et_phone[2] = (EditText)view.findViewById(R.id.et_phone_2);
    	et_name[2] = (EditText)view.findViewById(R.id.et_name_2);
    	btn_save[2] = (Button)view.findViewById(R.id.btn_save_2);
    	btn_del[2] = (Button)view.findViewById(R.id.btn_del_2);

    	et_phone[3] = (EditText)view.findViewById(R.id.et_phone_3);
    	et_name[3] = (EditText)view.findViewById(R.id.et_name_3);
    	btn_save[3] = (Button)view.findViewById(R.id.btn_save_3);
    	btn_del[3] = (Button)view.findViewById(R.id.btn_del_3);

    	et_phone[4] = (EditText)view.findViewById(R.id.et_phone_4);
    	et_name[4] = (EditText)view.findViewById(R.id.et_name_4);
    	btn_save[4] = (Button)view.findViewById(R.id.btn_save_4);
    	btn_del[4] = (Button)view.findViewById(R.id.btn_del_4);


    	et_phone[5] = (EditText)view.findViewById(R.id.et_phone_5);
    	et_name[5] = (EditText)view.findViewById(R.id.et_name_5);
    	btn_save[5] = (Button)view.findViewById(R.id.btn_save_5);
    	btn_del[5] = (Button)view.findViewById(R.id.btn_del_5);

    	et_phone[6] = (EditText)view.findViewById(R.id.et_phone_6);
    	et_name[6] = (EditText)view.findViewById(R.id.et_name_6);
    	btn_save[6] = (Button)view.findViewById(R.id.btn_save_6);
    	btn_del[6] = (Button)view.findViewById(R.id.btn_del_6);


    	et_phone[7] = (EditText)view.findViewById(R.id.et_phone_7);
    	et_name[7] = (EditText)view.findViewById(R.id.et_name_7);
    	btn_save[7] = (Button)view.findViewById(R.id.btn_save_7);
    	btn_del[7] = (Button)view.findViewById(R.id.btn_del_7);

    	et_phone[8] = (EditText)view.findViewById(R.id.et_phone_8);
    	et_name[8] = (EditText)view.findViewById(R.id.et_name_8);
    	btn_save[8] = (Button)view.findViewById(R.id.btn_save_8);
    	btn_del[8] = (Button)view.findViewById(R.id.btn_del_8);
    	// The button's tag holds its row index. Both fields must be non-blank, and the trimmed
    	// values are sent as "index,phone,name", e.g. "3," then phone and name for the fourth row.
    	View.OnClickListener ocl_save = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int index = (Integer)arg0.getTag();
				if(et_phone[index].getText().toString().trim().length()==0 
						|| et_name[index].getText().toString().trim().length()==0){
					Toast.makeText(CommandNew.this, R.string.no_empty, Toast.LENGTH_LONG).show();
					return;
				}
				SendCommand("YLMANAGER", index + "," + et_phone[index].getText().toString().trim() + "," + et_name[index].getText().toString().trim());
			}
		};
		
		// After confirmation the row's fields are cleared and only the index is sent. This
		// confirmation is not stored in the dialog field, so showing it leaves the editor open.
		View.OnClickListener ocl_del = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final int index = (Integer)arg0.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(CommandNew.this);
				builder.setTitle(R.string.del)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							et_name[index].setText("");
							et_phone[index].setText("");
							SendCommand("YLMANAGER", String.valueOf(index));
						}
					});
				builder.create();
				builder.show();
			}
		};
		
		// Tags carry the row index that both listeners read back.
		for(int i=0; i<9; i++){
			btn_save[i].setTag(Integer.valueOf(i));
			btn_del[i].setTag(Integer.valueOf(i));
			btn_save[i].setOnClickListener(ocl_save);
			btn_del[i].setOnClickListener(ocl_del);
		}

		try {
			// The saved value joins entries with "-", each "index,phone,name"; e.g. "0,a,b-4,c,d"
			// fills rows 0 and 4. Entries without exactly three parts are skipped; an index
			// outside 0 to 8 throws and ends the loop, keeping rows already filled.
			if (CommandSetMap.containsKey("YLMANAGER")) {
				String[] ss = CommandSetMap.get("YLMANAGER").split("-");
				for(int i=0; i<ss.length; i++){
					String[] ss1 = ss[i].split(",");
					if(ss1.length==3){
						int d = Integer.parseInt(ss1[0]);
						et_phone[d].setText(ss1[1]);
						et_name[d].setText(ss1[2]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    	builder.setView(view);
        builder.setTitle(commandModel.getName());
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try{
            	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
            	            field.setAccessible(true); 
            	            field.set(dialog, true);
                    	}
    	        		catch (Exception e) {
    						e.printStackTrace();
    					}
                        dialog.dismiss();  
                    }
                });
        dialog = builder.create();
        dialog.show();  
    }

    @Override
    public void onClick(View arg0) {
        // The left header button closes the screen; the right one opens SettingRecord.
        switch (arg0.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                Intent inSetting = new Intent(mContext, SettingRecord.class);
                startActivity(inSetting);
                break;
        }
    }

    /**
     * Sends one command to SendCommandByAPP for DeviceID with the given CommandType and parameter;
     * SN is sent empty and Model as 0. The reply arrives in onWebServiceReceive under
     * _SendCommand, which shows an error, shows the commandsave notice or starts waiting for the
     * device's answer.
     */
    private void SendCommand(String command, String param) {
        WebService ws = new WebService(mContext, _SendCommand, true,
                "SendCommandByAPP");
        HashMap<String, Object> rpc = new HashMap<>();
        rpc.put("SN", "");
        rpc.put("DeviceID", DeviceID);
        rpc.put("CommandType", command);
        rpc.put("Model", 0);
        rpc.put("Paramter", param);
        ws.addWebServiceListener(this);
        ws.SyncGet(rpc);

    }

    /**
     * Requests the device's current values; the reply fills CommandSetMap. It runs once rows are
     * built, when a command id arrives, after the five-second wait of a -5 result and after a
     * confirmed answer.
     */
    private void GetCommandSet() {
        WebService ws = new WebService(mContext, _GetCommandSet, true,
                "GetCommandSet");
        HashMap<String, Object> rpc = new HashMap<>();
        rpc.put("DeviceID", DeviceID);
        ws.addWebServiceListener(this);
        ws.SyncGet(rpc);
    }
    
    /**
     * Requests the command layout for the selected model in the locale's language; the reply is
     * cached by model2 and turned into rows by getCommand.
     */
    private void GetDeviceSetFormat() {
    	WebService ws = new WebService(mContext, _GetDeviceSetFormat, true,
                "GetDeviceSetFormat");
        HashMap<String, Object> rpc = new HashMap<>();
        rpc.put("DeviceID", DeviceID);
        rpc.put("Model", AppData.GetInstance(this).getSelectedDeviceModel());
        rpc.put("language", getResources().getConfiguration().locale.getLanguage());
        ws.addWebServiceListener(this);
        ws.SyncGet(rpc);
    }
    
    /**
     * Ends a wait that polling settled. A what of 1 means the device answered: it shows success,
     * stops the timeout timer, hides the spinner and refreshes the values. Any other what shows
     * the timeout toast without refreshing. The second dismiss message finds loadingProgressDialog
     * already null and does nothing.
     */
    @SuppressLint("HandlerLeak") private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                loadingDialogDismissHandler.sendEmptyMessage(0);
                if (msg.what == 1) {
                    Toast.makeText(CommandNew.this, R.string.commandsendsuccess, 3000).show();
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    GetCommandSet();
                } else {
                    Toast.makeText(CommandNew.this, R.string.commandsendtimeout, 3000).show();
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows a spinner that the user cannot cancel, so it goes away only through the dismiss
     * handler after an answer, an error or a timeout. Each message creates a new ProgressDialog
     * and replaces the reference.
     */
    @SuppressLint("HandlerLeak") private Handler loadingDialogHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(mContext);
                loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hides the spinner and sets the reference to null; the timeout task checks for null to see
     * that the wait already ended and then skips its toast.
     */
    @SuppressLint("HandlerLeak") private Handler loadingDialogDismissHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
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
     * Sends one GetResponse poll for commandId with the saved time zone, passing false where the
     * other requests pass true. The reply comes back under _GetResponse, which may schedule the
     * next poll through this handler five seconds later.
     */
    @SuppressLint("HandlerLeak") private Handler getResponseHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                WebService ws = new WebService(mContext, _GetResponse, false,
                        "GetResponse");
                HashMap<String, Object> rpc = new HashMap<>();
                rpc.put("CommandID", commandId);
                rpc.put("TimeZones", AppData.GetInstance(mContext).getTimeZone());
                ws.addWebServiceListener(CommandNew.this);
                ws.SyncGetReturnByThread(rpc);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        try {
            if (id == _SendCommand) {
                // Results -1 to -4 only show an error toast, and -6 only a success toast; none of
                // these starts a wait.
                if (result.equals("-1")) {
                    Toast.makeText(this, R.string.device_notexist, 3000).show();
                } else if (result.equals("-2")) {
                    Toast.makeText(this, R.string.device_offline, 3000).show();
                } else if (result.equals("-3")) {
                    Toast.makeText(this, R.string.command_send_failed, 3000).show();
                } else if (result.equals("-4")) {
                    Toast.makeText(this, R.string.command_invalid, 3000).show();
                } else if (result.equals("-5")) {
                    // -5 shows the commandsave toast, keeps the spinner up for five seconds, then
                    // hides it and refreshes the values without polling.
                    Toast.makeText(this, R.string.commandsave, 3000).show();
                    loadingDialogHandler.sendEmptyMessage(0);
                    // Cancelling any earlier timer keeps a single timeout pending.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    final Timer current = new Timer();
                    timer = current;
                    current.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the timer thread, which has no Looper, so the work is
                            // passed to the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingProgressDialog != null) {
                                        loadingDialogDismissHandler.sendEmptyMessage(0);
                                    }
                                    GetCommandSet();
                                    current.cancel();
                                    current.purge();
                                    // Clears the field only if no newer Timer has replaced this
                                    // one in the meantime.
                                    if (timer == current) {
                                        timer = null;
                                    }
                                }
                            });
                        }
                    }, 5000);
                } else if (result.equals("-6")) {
                    Toast.makeText(this, R.string.command_save_success, 3000).show();
                } else {
                    // Any other result is taken as the command id: values are refreshed, the
                    // spinner starts, a 50-second timeout is set and the first GetResponse poll
                    // goes out at once. E.g. "1234" sets commandId to 1234 and getResponseTimes to
                    // 0.
                    GetCommandSet();
                    loadingDialogHandler.sendEmptyMessage(0);
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    final Timer current = new Timer();
                    timer = current;
                    current.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Toast needs a Looper, and the timer thread has none, so the timeout
                            // toast below runs on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The timeout toast appears only if the spinner is still up,
                                    // meaning no answer, error or poll limit ended the wait first.
                                    if (loadingProgressDialog != null) {
                                        Toast.makeText(mContext, R.string.commandsendtimeout, 3000).show();
                                        loadingDialogDismissHandler.sendEmptyMessage(0);
                                    }
                                    current.cancel();
                                    current.purge();
                                    if (timer == current) {
                                        timer = null;
                                    }
                                }
                            });
                        }
                    }, 50000);
                    getResponseTimes = 0;
                    commandId = Integer.parseInt(result);
                    getResponseHandler.sendEmptyMessage(0);
                }
            } else if (id == _GetCommandSet) {
                // Code 1 copies each Command and Value pair into CommandSetMap, replacing older
                // values for the same command; commands missing from the reply keep their earlier
                // values. Other codes change nothing.
                JSONObject js = new JSONObject(result);
                int code = js.getInt("Code");
                if (code == 1) {
                    JSONArray array = js.getJSONArray("List");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject set = array.getJSONObject(i);
                        CommandSetMap.put(set.getString("Command"), set.getString("Value"));
                    }
                }

            } else if(id==_GetDeviceSetFormat){
            	JSONObject js = new JSONObject(result);
            	int code = js.getInt("Code");
            	// Caches the JSON text of each list entry that has model2, under the key
            	// getCommand reads. The loop runs from last to first, so when two entries share a
            	// model2 the one nearer the start is written last. Entries without model2 are
            	// skipped.
            	if (code == 1) {
            		JSONArray array = js.getJSONArray("list");
            		for(int i=array.length()-1; i>=0; i--){
            			JSONObject jo = array.getJSONObject(i);
            			if(jo.has("model2")){
            				AppData.GetInstance(this).setStringData("DeviceSet", "Model" + jo.getString("model2") + "Language" + getResources().getConfiguration().locale.getCountry(), jo.toString());
            			}
            		}
            		// Builds rows from the new cache without requesting the format again, then
            		// redraws the list.
            		getCommand(false);
                    myAdapter.notifyDataSetChanged();
            	}
            } 
            else if (id == _GetResponse) {
                JSONObject js = new JSONObject(result);
            	int state = js.getInt("state");
                // State 0 is a normal poll result. isResponse 0 means no answer yet, so another
                // poll is scheduled five seconds later while getResponseTimes is below 6; with the
                // first poll sent at once, that is seven polls over about 30 seconds before a
                // timeout is reported. A non-zero isResponse reports success.
                if (state == 0) {
                	int isResponse = js.getInt("isResponse");
                	if(isResponse == 0){
                		if(getResponseTimes < 6){
	                		getResponseTimes++;
	                		getResponseHandler.sendEmptyMessageDelayed(0, 5000);
                		}
                		else{
                			responseHandler.sendEmptyMessage(0);
                		}
                	}
                	else{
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
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Shared ImageLoader instance; MyAdapter sets it up with the default configuration.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Used for remote row icons: ic_settings_key stands in for an empty or failed URL, and loaded
     * images are cached in memory and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.mipmap.ic_settings_key).showImageOnFail(R.mipmap.ic_settings_key)
            .cacheInMemory(true).cacheOnDisc(true).build();
    /**
     * getView uses its getIcon result as the image resource for a local pic name.
     */
    private CommandIcon mCI = new CommandIcon();
}
