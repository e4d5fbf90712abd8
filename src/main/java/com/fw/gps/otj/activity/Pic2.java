/*
 * Shows the photos the server holds for the selected device and sends the device's photo commands.
 * getPotos fetches a JSON photo list. setPhotos splits it by channel into three ViewFlippers of
 * three-thumbnail rows and shows the first photo large, while index, listImage, imgList and
 * pic_url track the selection used by delete and download. The three set-up dialogs call
 * SendCommand, which, depending on the reply, waits on a short timer or polls GetResponse through
 * getResponseHandler behind a shared spinner; loadingProgressDialog being non-null marks that
 * wait. GetCommandSet reloads the saved PHOTO6 and PHOTO7 values that prefill two of the dialogs.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.ImageManager2;
import com.fw.gps.util.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pic2 extends Activity {

	private ImageView imageView_Main;
	private ViewFlipper vf_1;
	private ViewFlipper vf_2;
	private ViewFlipper vf_3;

	private ImageManager2 im;
	/**
	 * Photo list from the last GetDevicePhoto reply; each entry is read for id, url, createTime,
	 * mode and channel, and positions in it match positions in listImage and the thumbnails' view
	 * ids.
	 */
	private JSONArray imgList;


	/**
	 * Number of GetResponse retries made for the current command; SendCommand resets it to 0
	 * before polling starts.
	 */
	private int getResponseTimes;
	/**
	 * Spinner shown while a command waits for the device. It is non-null only between
	 * loadingDialogHandler creating it and loadingDialogDismissHandler clearing it, so the timers
	 * and the download button test it to tell whether a wait is still open.
	 */
	private ProgressDialog loadingProgressDialog;
	/**
	 * Current wait timer for a sent command; a new command cancels the old one, and a task clears
	 * this field only if it still holds that task's own timer.
	 */
	Timer timer;

	/**
	 * Command id parsed from the SendCommandByAPP reply and sent with each GetResponse poll.
	 */
	private int commandId;

	/**
	 * Zero until the first window focus loads the selected device; onWindowFocusChanged and
	 * onResume test it to decide which of them reloads.
	 */
	private int deviceId = 0;

	/**
	 * Holds the start time chosen in the PHOTO6 dialog; as a field it keeps the last choice
	 * between openings of the dialog and seeds the time picker with it.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	/**
	 * Stays null until a time is picked, which tells the PHOTO6 confirm step to fall back to Time.
	 */
	private Date startTime;
	SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
	/**
	 * Fallback start time for the PHOTO6 parameter, replaced by the saved value when PHOTO6 is
	 * prefilled.
	 */
	String Time = "00:00";
	/**
	 * Saved values of the 808PHOTO6 and 808PHOTO7 commands from GetCommandSet, read only to
	 * prefill the second and third set-up dialogs.
	 */
	private String PHOTO6;
	private String PHOTO7;

	TextView textView_Title;
	TextView tv_Time;
	LinearLayout ll_del;

	LinearLayout ll_download;

	TextView tv_Type;

	/**
	 * Thumbnail views indexed like imgList, so listImage[index] is the highlighted one.
	 */
	private ImageView[] listImage;
	/**
	 * Position of the selected photo in imgList and listImage; delete and the highlight both use
	 * it.
	 */
	private int index = 0;

	private ImageButton btn_pre_1;
	private ImageButton btn_next_1;
	private ImageButton btn_pre_2;
	private ImageButton btn_next_2;
	private ImageButton btn_pre_3;
	private ImageButton btn_next_3;

	private GestureDetector detector_1;
	private GestureDetector detector_2;
	private GestureDetector detector_3;

	/**
	 * Each flipper and all of its thumbnails share one of these listeners, so a swipe that starts
	 * on a thumbnail still pages the strip.
	 */
	private View.OnTouchListener onToch_1;
	private View.OnTouchListener onToch_2;
	private View.OnTouchListener onToch_3;

	/**
	 * URL of the photo shown large; the download button fetches this URL.
	 */
	private String pic_url;

	/**
	 * Minimum horizontal travel in pixels, between a fling's down and up points, that pages a
	 * strip.
	 */
	private static final int FLING_MIN_DISTANCE = 100;

    DisplayMetrics dm;

    private String imgUrl;
    private String smallUrl;
    private File cache;
    /**
     * Runs on the main thread, since the handler is created while the activity is built, and gets
     * the downloaded Bitmap from the OkHttp callback thread in msg.obj. It closes any pending
     * command spinner, then saves the picture as a 14-digit timestamp plus .jpg: through
     * MediaStore on Android Q and newer, or as a plain file below Q. Any exception in the save,
     * including one from a null bitmap after a failed decode, ends in the download failed toast.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            if(loadingProgressDialog != null) {
                loadingDialogDismissHandler.sendEmptyMessage(0);
            }
            try {
                Bitmap bitmap = (Bitmap) msg.obj;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                int quality = 100;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveQUp(bitmap, Pic2.this, simpleDateFormat.format(new Date()) + ".jpg", quality);
                } else {
                    saveQNext(bitmap, Pic2.this, simpleDateFormat.format(new Date()) + ".jpg", quality);
                }
                Toast.makeText(Pic2.this, "download success", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(Pic2.this, "download failed", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    };



	/**
	 * Builds the screen and wires every control; no data is loaded here, because the first photo
	 * list and command settings come from onWindowFocusChanged once the selected device is known.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_picc);
		imageView_Main = (ImageView) findViewById(R.id.imageView_Main);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The main image gets the full screen width and three quarters of it as height; the
		// integer division runs first, so a 1080 px screen gives 1080 / 4 * 3 = 810 px.
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(dm.widthPixels, dm.widthPixels / 4 * 3);
		para.gravity = Gravity.CENTER_HORIZONTAL;
		imageView_Main.setLayoutParams(para);
		// Opens the URI that im.getUri returns for the main view's tag in an external viewer and
		// grants it read access; a null URI does nothing and any exception is only logged.
		imageView_Main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Uri uri = im.getUri(Pic2.this, (String) imageView_Main.getTag());
					if (uri != null) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, "image/*");
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		textView_Title = (TextView) findViewById(R.id.textView_Title);

		tv_Time = (TextView) findViewById(R.id.tv_Time);

		tv_Type = (TextView) findViewById(R.id.tv_Type);

		vf_1 = (ViewFlipper) findViewById(R.id.vf_1);
		vf_2 = (ViewFlipper) findViewById(R.id.vf_2);
		vf_3 = (ViewFlipper) findViewById(R.id.vf_3);

		im = ImageManager2.from(Pic2.this);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Refresh and btn_set both only reload the photo list; neither re-reads the command
		// settings.
		findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPotos();
			}
		});

		ll_del = (LinearLayout) findViewById(R.id.ll_del);
		ll_download = (LinearLayout) findViewById(R.id.ll_download);
		btn_pre_1 = (ImageButton) findViewById(R.id.btn_pre_1);
		btn_next_1 = (ImageButton) findViewById(R.id.btn_next_1);
		btn_pre_2 = (ImageButton) findViewById(R.id.btn_pre_2);
		btn_next_2 = (ImageButton) findViewById(R.id.btn_next_2);
		btn_pre_3 = (ImageButton) findViewById(R.id.btn_pre_3);
		btn_next_3 = (ImageButton) findViewById(R.id.btn_next_3);
		// Each pre/next pair pages its own flipper with push-right or push-left animations, then
		// calls showVF so the newly shown row's thumbnails load only when it is reached.
		// ViewFlipper wraps around at either end.
		btn_pre_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vf_1.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_in));
				vf_1.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_out));
				vf_1.showPrevious();
				showVF(vf_1);
			}
		});
		btn_next_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vf_1.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_in));
				vf_1.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_out));
				vf_1.showNext();
				showVF(vf_1);
			}
		});
		btn_pre_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vf_2.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_in));
				vf_2.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_out));
				vf_2.showPrevious();
				showVF(vf_2);
			}
		});
		btn_next_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vf_2.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_in));
				vf_2.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_out));
				vf_2.showNext();
				showVF(vf_2);
			}
		});
		btn_pre_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vf_3.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_in));
				vf_3.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_out));
				vf_3.showPrevious();
				showVF(vf_3);
			}
		});
		btn_next_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vf_3.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_in));
				vf_3.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_out));
				vf_3.showNext();
				showVF(vf_3);
			}
		});

		// Deletion acts on the photo at index, the current selection, after a confirmation;
		// nothing happens while the list is missing or empty, or when index lies past its end.
		ll_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imgList != null) {
					if (imgList.length() > 0 && index < imgList.length()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Pic2.this);
						builder.setMessage(R.string.sure_to_delete);
						builder.setTitle(R.string.notice);
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									JSONObject jsonObject = imgList.getJSONObject(index);

									// Sends the selected photo's id as IDs; a success reply calls
									// getPotos, which rebuilds the strips and moves the selection
									// back to the first photo.
									WebService webService = new WebService(Pic2.this, 100, true, "DelDevicePhoto");
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("IDs", jsonObject.getString("id"));
									webService.addWebServiceListener(new WebService.WebServiceListener() {

										@Override
										public void onWebServiceReceive(String method, int tag, String data) {
											// The reply is plain text. Only "1" means the photo was
											// deleted, and the list is then reloaded.
											if ("1".equals(data)) {
												Toast.makeText(Pic2.this, R.string.deleteSuccess, 3000).show();
												getPotos();
											} else {
												Toast.makeText(Pic2.this, R.string.deleteFailed, 3000).show();
											}
										}
									});
									webService.SyncGet(map);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				}
			}
		});

		// Confirming downloads pic_url, the photo shown large, with OkHttp on a background thread.
		ll_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Pic2.this);
				builder.setTitle(R.string.download);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
                        try {
                            // A command that is still waiting is abandoned here: its spinner is
                            // closed with the timeout toast before the download starts.
                            if(loadingProgressDialog != null){
                                Toast.makeText(Pic2.this,R.string.commandsendtimeout, 3000).show();
                                loadingDialogDismissHandler.sendEmptyMessage(0);
                            }

							Request request = new Request.Builder()
									.url(pic_url)
									.build();
							OkHttpClient client = new OkHttpClient();
							Call call = client.newCall(request);
							// enqueue returns at once and the result arrives on an OkHttp worker
							// thread, so failure goes through runOnUiThread and success goes
							// through handler.
							call.enqueue(new Callback() {
								@Override
								public void onFailure(Call call, IOException e) {
									e.printStackTrace();
									// callback runs off the main thread
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Pic2.this, "download failed", Toast.LENGTH_LONG).show();
										}
									});
									Log.i("DOWNLOAD", "download failed");
								}

								@Override
								public void onResponse(Call call, Response response) throws IOException {
									Bitmap bitmap;
									try {
										InputStream is = response.body().byteStream();
										bitmap = BitmapFactory.decodeStream(is);
									} finally {
										response.close();
									}
									Message msg = new Message();
									msg.obj = bitmap;
									handler.sendMessage(msg);
								}
							});
                        } catch (Exception e) {
                            Toast.makeText(Pic2.this, "download failed", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPotos();
			}
		});

		// The first set-up dialog only confirms; it sends 808PHOTO5 with an empty parameter.
		findViewById(R.id.btn_take_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View v3 = LayoutInflater.from(Pic2.this).inflate(R.layout.activity_pic_set1, null);
				Button btn_cancel = (Button) v3.findViewById(R.id.Button_cancel);
				Button btn_confirm = (Button) v3.findViewById(R.id.Button_confirm);
				AlertDialog.Builder builder = new AlertDialog.Builder(Pic2.this);

				builder.setView(v3);
				AlertDialog dialog3 = builder.create();
				dialog3.show();
				btn_confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SendCommand("808PHOTO5", "");
						dialog3.dismiss();
					}
				});
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog3.dismiss();

					}
				});
			}
		});
		// The second set-up dialog builds the 808PHOTO6 parameter: either the first option alone,
		// or an interval from ed_time plus a start time.
		findViewById(R.id.btn_take_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View v3 = LayoutInflater.from(Pic2.this).inflate(R.layout.activity_pic_set2, null);
				Button btn_cancel = (Button) v3.findViewById(R.id.Button_cancel);
				Button btn_confirm = (Button) v3.findViewById(R.id.Button_confirm);
				LinearLayout rl_photo_1 = (LinearLayout) v3.findViewById(R.id.rl_photo_1);

				LinearLayout rl_photo_2 = (LinearLayout) v3.findViewById(R.id.rl_photo_2);
				LinearLayout rl_photo_3 = (LinearLayout) v3.findViewById(R.id.rl_photo_3);

				LinearLayout rl_photo_4 = (LinearLayout) v3.findViewById(R.id.rl_photo_4);
				TextView tv_startTime = (TextView) v3.findViewById(R.id.tv_startTime);
				EditText ed_time = (EditText) v3.findViewById(R.id.ed_time);

				// The two checkboxes act as radio buttons: they can't be clicked directly, a click
				// on rl_photo_1 or rl_photo_2 checks one, and ccb unchecks the other.
				CheckBox cb_camera_1 = (CheckBox) v3.findViewById(R.id.cb_camera_1);
				CheckBox cb_camera_2 = (CheckBox) v3.findViewById(R.id.cb_camera_2);

				cb_camera_1.setBackgroundResource(R.drawable.cb_rem1);
				cb_camera_2.setBackgroundResource(R.drawable.cb_rem1);

				tv_startTime.setOnClickListener(new View.OnClickListener() {
					// 选择时间
					public void onClick(View v) {
						// The picker opens at the last chosen time in 24-hour mode, and the result
						// is written back to startCalendar, startTime and the label in HH:mm.
						new TimePickerDialog(Pic2.this, new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								// 设置开始时间
								startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								startCalendar.set(Calendar.MINUTE, minute);
								startTime = startCalendar.getTime();
								tv_startTime.setText(sdftime.format(startTime));
							}
						}, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true).show();
					}
				});

				// Unchecking the other box fires this listener again with isChecked false, which
				// does nothing, so the two boxes don't loop.
				CompoundButton.OnCheckedChangeListener ccb = new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (buttonView == cb_camera_1) {
								cb_camera_2.setChecked(false);
							} else if (buttonView == cb_camera_2) {
								cb_camera_1.setChecked(false);
							}
						}
					}
				};

				OnClickListener rlClickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v == rl_photo_1) {
							cb_camera_1.setChecked(true);
						} else if (v == rl_photo_2) {
							cb_camera_2.setChecked(true);
						}
					}
				};

				cb_camera_1.setOnCheckedChangeListener(ccb);
				cb_camera_2.setOnCheckedChangeListener(ccb);
				cb_camera_1.setClickable(false);
				cb_camera_2.setClickable(false);

				rl_photo_1.setOnClickListener(rlClickListener);
				rl_photo_2.setOnClickListener(rlClickListener);

				// PHOTO6 is read as two comma-separated parts: a first part of "0" selects the
				// first option, and any other first part is shown as the interval while the second
				// part becomes Time. For example "30,08:15" checks the second box, puts 30 in
				// ed_time and shows 08:15.
				if (PHOTO6 != null && PHOTO6.length() > 0) {
					String[] ss = PHOTO6.split(",");
					if (ss[0].equals("0")) {
						cb_camera_1.setChecked(true);
						cb_camera_2.setChecked(false);
					} else {
						cb_camera_1.setChecked(false);
						cb_camera_2.setChecked(true);

						ed_time.setText(ss[0]);
						Time = ss[1];

						tv_startTime.setText(Time);
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(Pic2.this);

				builder.setView(v3);
				AlertDialog dialog3 = builder.create();
				dialog3.show();
				// With the first option checked the parameter is "0,00:00". Otherwise ed_time must
				// hold 5 to 1440 inclusive, joined by a comma to the picked time or, when none was
				// picked, to Time; 30 typed with 08:15 picked gives "30,08:15". An empty field or
				// a number outside the range only shows a toast.
				btn_confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cb_camera_1.isChecked()) {
							SendCommand("808PHOTO6", "0,00:00");
						} else if (startTime != null) {
							if (ed_time.getText().toString().trim() != null && ed_time.getText().toString().trim().length() > 0) {
								if (Integer.valueOf(ed_time.getText().toString().trim()) < 5 || Integer.valueOf(ed_time.getText().toString().trim()) > 1440) {
									Toast.makeText(Pic2.this, R.string.newphoto_camera_2s5, 3000).show();

								} else {
									String s = ed_time.getText().toString().trim() + "," + sdftime.format(startTime);
									SendCommand("808PHOTO6", s);
								}
							} else {
								Toast.makeText(Pic2.this, R.string.newphoto_camera_2s6, 3000).show();
							}
						} else {
							if (ed_time.getText().toString().trim() != null && ed_time.getText().toString().trim().length() > 0) {
								if (Integer.valueOf(ed_time.getText().toString().trim()) < 5 || Integer.valueOf(ed_time.getText().toString().trim()) > 1440) {
									Toast.makeText(Pic2.this, R.string.newphoto_camera_2s5, 3000).show();
								} else {
									String s = ed_time.getText().toString().trim() + "," + Time;
									SendCommand("808PHOTO6", s);
								}
							} else {
								Toast.makeText(Pic2.this, R.string.newphoto_camera_2s6, 3000).show();
							}

						}
						// Dismiss runs after every branch, including the ones that only showed a
						// warning toast.
						dialog3.dismiss();

					}
				});
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog3.dismiss();

					}
				});
			}
		});
		// The third set-up dialog offers four mutually exclusive options and sends 808PHOTO7 with
		// the position of the checked one, "0" to "3".
		findViewById(R.id.btn_take_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View v3 = LayoutInflater.from(Pic2.this).inflate(R.layout.activity_pic_set3, null);
				Button btn_cancel = (Button) v3.findViewById(R.id.Button_cancel);
				Button btn_confirm = (Button) v3.findViewById(R.id.Button_confirm);
				LinearLayout rl_photo_1 = (LinearLayout) v3.findViewById(R.id.rl_photo_1);

				LinearLayout rl_photo_2 = (LinearLayout) v3.findViewById(R.id.rl_photo_2);
				LinearLayout rl_photo_3 = (LinearLayout) v3.findViewById(R.id.rl_photo_3);

				LinearLayout rl_photo_4 = (LinearLayout) v3.findViewById(R.id.rl_photo_4);
				TextView camera_1 = (TextView) v3.findViewById(R.id.camera_1);

				TextView camera_2 = (TextView) v3.findViewById(R.id.camera_2);
				TextView camera_3 = (TextView) v3.findViewById(R.id.camera_3);

				TextView camera_4 = (TextView) v3.findViewById(R.id.camera_4);
				CheckBox cb_camera_1 = (CheckBox) v3.findViewById(R.id.cb_camera_1);
				CheckBox cb_camera_2 = (CheckBox) v3.findViewById(R.id.cb_camera_2);

				CheckBox cb_camera_3 = (CheckBox) v3.findViewById(R.id.cb_camera_3);
				CheckBox cb_camera_4 = (CheckBox) v3.findViewById(R.id.cb_camera_4);
				camera_1.setText(R.string.newphoto_camera_3s1);
				camera_2.setText(R.string.newphoto_camera_3s2);

				camera_3.setText(R.string.newphoto_camera_3s3);
				camera_4.setText(R.string.newphoto_camera_3s4);

				cb_camera_1.setBackgroundResource(R.drawable.cb_rem1);
				cb_camera_2.setBackgroundResource(R.drawable.cb_rem1);
				cb_camera_3.setBackgroundResource(R.drawable.cb_rem1);
				cb_camera_4.setBackgroundResource(R.drawable.cb_rem1);

				// Checking any box unchecks the other three; those unchecks re-enter here with
				// isChecked false and are ignored.
				CompoundButton.OnCheckedChangeListener ccb = new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (buttonView == cb_camera_1) {
								cb_camera_2.setChecked(false);
								cb_camera_3.setChecked(false);
								cb_camera_4.setChecked(false);
							} else if (buttonView == cb_camera_2) {
								cb_camera_1.setChecked(false);
								cb_camera_3.setChecked(false);
								cb_camera_4.setChecked(false);
							} else if (buttonView == cb_camera_3) {
								cb_camera_1.setChecked(false);
								cb_camera_2.setChecked(false);
								cb_camera_4.setChecked(false);
							} else if (buttonView == cb_camera_4) {
								cb_camera_1.setChecked(false);
								cb_camera_2.setChecked(false);
								cb_camera_3.setChecked(false);
							}
						}
					}
				};

				OnClickListener rlClickListener;
				rlClickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v == rl_photo_1) {
							cb_camera_1.setChecked(true);
						} else if (v == rl_photo_2) {
							cb_camera_2.setChecked(true);
						} else if (v == rl_photo_3) {
							cb_camera_3.setChecked(true);
						} else if (v == rl_photo_4) {
							cb_camera_4.setChecked(true);
						}
					}
				};

				cb_camera_1.setOnCheckedChangeListener(ccb);
				cb_camera_2.setOnCheckedChangeListener(ccb);
				cb_camera_3.setOnCheckedChangeListener(ccb);
				cb_camera_4.setOnCheckedChangeListener(ccb);
				cb_camera_1.setClickable(false);
				cb_camera_2.setClickable(false);
				cb_camera_3.setClickable(false);
				cb_camera_4.setClickable(false);

				rl_photo_1.setOnClickListener(rlClickListener);
				rl_photo_2.setOnClickListener(rlClickListener);
				rl_photo_3.setOnClickListener(rlClickListener);
				rl_photo_4.setOnClickListener(rlClickListener);

				// A saved PHOTO7 of 0 to 3 checks the matching box; other numbers leave all boxes
				// unchecked, and a non-numeric value is caught and logged.
				if (PHOTO7 != null && PHOTO7.length() > 0) {
					try {
						int i = Integer.parseInt(PHOTO7);
						switch (i) {
                            case 0:
                                cb_camera_1.setChecked(true);
                                break;
                            case 1:
                                cb_camera_2.setChecked(true);
                                break;
                            case 2:
                                cb_camera_3.setChecked(true);
                                break;
                            case 3:
                                cb_camera_4.setChecked(true);
                                break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(Pic2.this);

				builder.setView(v3);
				AlertDialog dialog3 = builder.create();
				dialog3.show();
				btn_confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The first checked box wins in order 1 to 4; if none is checked the
						// parameter stays "0".
						String s = "0";
						if (cb_camera_1.isChecked()) {
							s = "0";
						} else {
							if (cb_camera_2.isChecked()) {
								s = "1";
							} else if (cb_camera_3.isChecked()) {
								s = "2";
							} else if (cb_camera_4.isChecked()) {
								s = "3";
							}
						}
						SendCommand("808PHOTO7", s);
						dialog3.dismiss();
					}
				});
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog3.dismiss();

					}
				});
			}
		});

		// Each of the three detectors pages only its own flipper, and every callback except onDown
		// and onFling reports the gesture as not handled.
		detector_1 = new GestureDetector(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			// With dx = e1.x - e2.x, a finger moving left more than 100 px, for example from 400
			// to 250 (dx 150), shows the next row, and one moving right more than 100 px shows the
			// previous row. Shorter moves are not consumed, and speed is not checked.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
					vf_1.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_in));
					vf_1.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_out));
					vf_1.showNext();
					showVF(vf_1);
					return true;
				} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
					vf_1.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_in));
					vf_1.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_out));
					vf_1.showPrevious();
					showVF(vf_1);
					return true;
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		});
		detector_2 = new GestureDetector(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			// Same paging rule as detector_1, applied to vf_2.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
					vf_2.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_in));
					vf_2.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_out));
					vf_2.showNext();
					showVF(vf_2);
					return true;
				} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
					vf_2.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_in));
					vf_2.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_out));
					vf_2.showPrevious();
					showVF(vf_2);
					return true;
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		});
		detector_3 = new GestureDetector(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			// Same paging rule as detector_1, applied to vf_3.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
					vf_3.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_in));
					vf_3.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_left_out));
					vf_3.showNext();
					showVF(vf_3);
					return true;
				} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
					vf_3.setInAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_in));
					vf_3.setOutAnimation(AnimationUtils.loadAnimation(Pic2.this, R.anim.push_right_out));
					vf_3.showPrevious();
					showVF(vf_3);
					return true;
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		});
		// On down, the event goes to the detector but false is returned, so the view's own
		// handling still runs and a click can register. On up, a horizontal move under 6 px is
		// left entirely to the view as a tap, and any longer move goes to the detector, which may
		// consume it as a fling. Other events go to the detector as well.
		onToch_1 = new View.OnTouchListener() {
			private float x2;
			private float y2;
			private float x1;
			private float y1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x1 = event.getX();
					y1 = event.getY();
					detector_1.onTouchEvent(event);
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					x2 = event.getX();
					y2 = event.getY();
					if (Math.abs(x1 - x2) < 6) {
						return false;
					} else if (Math.abs(x1 - x2) > 60) {
						return detector_1.onTouchEvent(event);
					} else {
						return detector_1.onTouchEvent(event);
					}
				}
				return detector_1.onTouchEvent(event);
			}
		};
		// Same rules as onToch_1, feeding detector_2 for vf_2.
		onToch_2 = new View.OnTouchListener() {
			private float x2;
			private float y2;
			private float x1;
			private float y1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x1 = event.getX();
					y1 = event.getY();
					detector_2.onTouchEvent(event);
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					x2 = event.getX();
					y2 = event.getY();
					if (Math.abs(x1 - x2) < 6) {
						return false;
					} else if (Math.abs(x1 - x2) > 60) {
						return detector_2.onTouchEvent(event);
					} else {
						return detector_2.onTouchEvent(event);
					}
				}
				return detector_2.onTouchEvent(event);
			}
		};
		// Same rules as onToch_1, feeding detector_3 for vf_3.
		onToch_3 = new View.OnTouchListener() {
			private float x2;
			private float y2;
			private float x1;
			private float y1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x1 = event.getX();
					y1 = event.getY();
					detector_3.onTouchEvent(event);
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					x2 = event.getX();
					y2 = event.getY();
					if (Math.abs(x1 - x2) < 6) {
						return false;
					} else if (Math.abs(x1 - x2) > 60) {
						return detector_3.onTouchEvent(event);
					} else {
						return detector_3.onTouchEvent(event);
					}
				}
				return detector_3.onTouchEvent(event);
			}
		};

		// The flippers get the same listeners as their thumbnails, so swipes over empty space also
		// page.
		vf_1.setOnTouchListener(onToch_1);
		vf_2.setOnTouchListener(onToch_2);
		vf_3.setOnTouchListener(onToch_3);

	}

	/**
	 * Loads thumbnails only for the page that is currently showing. The flipper's current child
	 * is a LinearLayout whose children are all ImageViews tagged with a URL, or none when the
	 * camera has no photo.
	 */
	private void showVF(ViewFlipper vf) {
		LinearLayout ll = (LinearLayout) vf.getCurrentView();
		// getCurrentView returns null for a flipper with no rows, and the loop test covers that
		// case.
		for (int i = 0; ll != null && i < ll.getChildCount(); i++) {
			ImageView iv = (ImageView) ll.getChildAt(i);
			im.displayImage(iv, (String) iv.getTag(), R.drawable.pic_bg, iv.getMaxWidth(), iv.getMaxHeight());
		}
	}

	/**
	 * Reads the device's saved command settings and keeps only the 808PHOTO6 and 808PHOTO7 values,
	 * skipping other commands. A Code other than 1, or a command absent from List, leaves the
	 * previous value in place, and bad JSON is only logged.
	 */
	private void GetCommandSet() {
		WebService webService = new WebService(Pic2.this, 0, true, "GetCommandSet");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", deviceId);
		webService.addWebServiceListener(new WebService.WebServiceListener() {

			@Override
			public void onWebServiceReceive(String method, int tag, String data) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					int code = jsonObject.getInt("Code");
					if (code == 1) {
						JSONArray array = jsonObject.getJSONArray("List");
						for (int i = 0; i < array.length(); i++) {
							JSONObject j1 = array.getJSONObject(i);
							if (j1.getString("Command").equals("808PHOTO6")) {

								PHOTO6 = j1.getString("Value");
							} else if (j1.getString("Command").equals("808PHOTO7")) {
								PHOTO7 = j1.getString("Value");
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		webService.SyncGet(map);
	}


    /**
     * Save path below Q: writes a JPEG into the Download folder under the external storage
     * directory, creating the folder if needed, then broadcasts a media-scan request so the
     * gallery lists the file. An IOException is rethrown as a RuntimeException for the caller's
     * catch; the bitmap is not recycled here.
     */
    public  void saveQNext(Bitmap bmp, Context context, String Name, int quality) {
        String saveUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download";
        Log.i("TAG", "saveQNext: >>> " + saveUrl);
        File appDir = new File(saveUrl);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        Log.i("TAG", "saveQNext: " + Name);
        File file = new File(appDir, Name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Save path for Q and newer: inserts an image row into MediaStore with RELATIVE_PATH
     * DCIM/photo and writes the JPEG through the URI the resolver returns. If anything fails it
     * deletes that row again, so no empty entry is left. The bitmap is recycled in finally after
     * success or failure, so the caller must not use it afterwards.
     */
    public  void saveQUp(Bitmap bitmap, Context context, String fileName, int quality) {
        //保存图片至指定路径
        String folderName = Environment.DIRECTORY_DCIM+ File.separator+"photo";
        Log.i("TAG", "文件夹目录 >>> "+folderName);
        File appDir = new File(folderName);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        Log.d("TAG", "文件名字 >>> "+fileName);
        //设置保存参数到ContentValues中
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // DATE_TAKEN and DATE_ADDED are both set to the current time in milliseconds, passed as
        // strings.
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, String.valueOf((new Date()).getTime()));
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, String.valueOf(new Date().getTime()));
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
        //获取内容解析者对象
        ContentResolver resolver = context.getContentResolver();
        //设置输出流
        OutputStream fos = null;
        Uri imgUri = null;
        try {
            //创建一条空的Uri图片数据
            imgUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            //根据这个Uri创建一个输出流
            fos=resolver.openOutputStream(imgUri);
            //压缩图片 (压缩格式，压缩比例, 输出流)
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (imgUri != null) {
                resolver.delete(imgUri, null, null);
            }
            throw new RuntimeException(e);
        } finally {
            bitmap.recycle();
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Sends a command for deviceId and acts on the plain-text reply. Replies -1 to -4 and -6 only
	 * show a message. A -5 reply shows commandsave and opens the spinner, then closes it after 5 s
	 * and reloads the settings. Any other reply is taken as a command id: the settings are
	 * reloaded, the spinner opens with a 50 s timeout, and getResponseHandler starts polling for
	 * the device's answer.
	 */
	private void SendCommand(String CommandType, String Parameter) {
		String SN = "";
		WebService webService = new WebService(Pic2.this, 0, true, "SendCommandByAPP");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SN", SN);
		map.put("DeviceID", deviceId);
		map.put("CommandType", CommandType);
		map.put("Model", 0);
		map.put("Paramter", Parameter);
		webService.addWebServiceListener(new WebService.WebServiceListener() {

			@Override
			public void onWebServiceReceive(String method, int tag, String data) {
				try {
					if (data.equals("-1")) {
						Toast.makeText(Pic2.this, R.string.device_notexist, 3000).show();
					} else if (data.equals("-2")) {
						Toast.makeText(Pic2.this, R.string.device_offline, 3000).show();
					} else if (data.equals("-3")) {
						Toast.makeText(Pic2.this, R.string.command_send_failed, 3000).show();
					} else if (data.equals("-4")) {
						Toast.makeText(Pic2.this, R.string.command_invalid, 3000).show();
					} else if (data.equals("-5")) {
						Toast.makeText(Pic2.this, R.string.commandsave, 3000).show();

						loadingDialogHandler.sendEmptyMessage(0);
						// Cancelling the previous timer stops a stale task from closing the
						// spinner of this newer command.
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						final Timer current = new Timer();
						timer = current;
						current.schedule(new TimerTask() {
							public void run() {
								// This runs on the Timer's own thread, so the work is passed to
								// the main thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loadingProgressDialog != null) {
											loadingDialogDismissHandler.sendEmptyMessage(0);
										}
										GetCommandSet();
										current.cancel();
										current.purge();
										// timer is cleared only if it still points at this task's
										// timer, because a newer command may already have replaced
										// it.
										if (timer == current) {
											timer = null;
										}
									}
								});
							}
						}, 5 * 1000);
					} else if (data.equals("-6")) {
						Toast.makeText(Pic2.this, R.string.command_save_success, 3000).show();
					} else {
						// The reply is expected to be a numeric command id. A non-numeric reply
						// makes parseInt throw after the spinner and timer are set; the catch only
						// logs it, and the 50 s timer later closes the spinner.
						GetCommandSet();
						loadingDialogHandler.sendEmptyMessage(0);
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						final Timer current = new Timer();
						timer = current;
						current.schedule(new TimerTask() {
							public void run() {
								// Toast needs a Looper, and the timer thread has none, so the
								// timeout toast below runs on the main thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A reply may already have closed the spinner by the time
										// this runs; the null check keeps a finished command from
										// showing the timeout toast.
										if (loadingProgressDialog != null) {
											Toast.makeText(Pic2.this, R.string.commandsendtimeout, 3000).show();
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
						}, 50 * 1000);
						// Resetting the count gives each command its own retries. With the limit
						// of 6 checked in getResponseHandler, a device that never answers is
						// polled 7 times, with 5 s between polls, before a timeout is reported
						// after at least 30 s.
						getResponseTimes = 0;
						commandId = Integer.parseInt(data);
						getResponseHandler.sendEmptyMessage(0);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		webService.SyncGet(map);
	}

	/**
	 * Opens a new non-cancellable spinner and stores it in loadingProgressDialog, which only
	 * loadingDialogDismissHandler clears; because requests arrive as messages, a caller on any
	 * thread gets the dialog shown on the main thread.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Pic2.this);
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
	 * A second dismiss message is harmless, because it finds the field already null.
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
	 * Each message sends one GetResponse for commandId. State 0 with isResponse 0 schedules
	 * another try 5000 ms later until getResponseTimes reaches 6, then asks responseHandler for a
	 * timeout (what 0), and a nonzero isResponse reports success (what 1). State 2002 and any
	 * other state cancel the timer, close the spinner, and show no_result or getdataerror.
	 */
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService webService = new WebService(Pic2.this, 0, false, "GetResponse");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("CommandID", commandId);
				map.put("TimeZones", AppData.GetInstance(Pic2.this).getTimeZone());
				webService.addWebServiceListener(new WebService.WebServiceListener() {
					@Override
					public void onWebServiceReceive(String method, int tag, String data) {
						try {
							JSONObject jsonObject = new JSONObject(data);
							int state = jsonObject.getInt("state");
							if (state == 0) {
								int isResponse = jsonObject.getInt("isResponse");
								if (isResponse == 0) {
									if (getResponseTimes < 6) {
										getResponseTimes++;
										getResponseHandler.sendEmptyMessageDelayed(0, 5000);
									} else {
										responseHandler.sendEmptyMessage(0);
									}
								} else {
									responseHandler.sendEmptyMessage(1);
								}
							} else if (state == 2002) {
								if (timer != null) {
									timer.cancel();
									timer.purge();
								}
								loadingDialogDismissHandler.sendEmptyMessage(0);
								Toast.makeText(Pic2.this, R.string.no_result, 3000).show();
							} else {
								if (timer != null) {
									timer.cancel();
									timer.purge();
								}
								loadingDialogDismissHandler.sendEmptyMessage(0);
								Toast.makeText(Pic2.this, R.string.getdataerror, 3000).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				webService.SyncGetReturnByThread(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A what of 1 reports success, cancels the timer and reloads the command settings so the
	 * dialogs show the new values; any other what reports a timeout. Both paths close the spinner.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingDialogDismissHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(Pic2.this, R.string.commandsendsuccess, 3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					GetCommandSet();
				} else {
					Toast.makeText(Pic2.this, R.string.commandsendtimeout, 3000).show();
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
	 * Runs the first load once the window has focus: while deviceId is still 0 and a device is
	 * selected, it stores that device, shows its name, and loads the settings and photos. After
	 * that deviceId is nonzero and this does nothing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (deviceId == 0 && deviceId != AppData.GetInstance(Pic2.this).getSelectedDevice()) {
			deviceId = AppData.GetInstance(Pic2.this).getSelectedDevice();
			textView_Title.setText(AppData.GetInstance(Pic2.this).getSelectedDeviceName());
			GetCommandSet();
			getPotos();

		}
	}

	/**
	 * Reloads when the selected device changed while this screen was away; before the first load,
	 * with deviceId still 0, it does nothing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (deviceId != 0 && deviceId != AppData.GetInstance(Pic2.this).getSelectedDevice()) {
			deviceId = AppData.GetInstance(Pic2.this).getSelectedDevice();
			textView_Title.setText(AppData.GetInstance(Pic2.this).getSelectedDeviceName());
			GetCommandSet();
			getPotos();

		}
	}

	/**
	 * Shows the loading placeholder and clears the main image's tag, then asks GetDevicePhoto for
	 * the photos of the device selected in AppData, not deviceId. State 0 replaces imgList and
	 * rebuilds the strips. State 2002 replaces it with an empty list, which empties the strips,
	 * and shows no_result. Other states show an error and keep the old list and strips.
	 */
	private void getPotos() {
		imageView_Main.setImageResource(R.drawable.pic_loading);
		imageView_Main.setTag(null);
		WebService webService = new WebService(Pic2.this, 0, true, "GetDevicePhoto");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(Pic2.this).getSelectedDevice());
		map.put("TimeZones", AppData.GetInstance(Pic2.this).getTimeZone());
		webService.addWebServiceListener(new WebService.WebServiceListener() {

			@Override
			public void onWebServiceReceive(String method, int tag, String data) {
				if (tag == 0) {
					try {
						JSONObject jsonObject = new JSONObject(data);
						int state = jsonObject.getInt("state");
						if (state == 0) {
							if (tag == 0) {
								imgList = jsonObject.getJSONArray("photos");
								setPhotos();
							}

						} else if (state == 2002) {
							imgList = new JSONArray();
							setPhotos();
							Toast.makeText(Pic2.this, R.string.no_result, 3000).show();
						} else {
							Toast.makeText(Pic2.this, R.string.getdataerror, 3000).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		webService.SyncGet(map);
	}

	/**
	 * Rebuilds the three strips from imgList, shows the first photo large and selects it. imgList
	 * must be non-null, and thumbnail size comes from vf_1's current width, so the flipper must
	 * already be laid out.
	 */
	private void setPhotos() {
		vf_1.removeAllViews();
		vf_2.removeAllViews();
		vf_3.removeAllViews();

		// Three thumbnails fill a row: with vf_1 1080 px wide, each is 360 px wide and 360 / 3 * 2
		// = 240 px high.
		int width = vf_1.getWidth() / 3;
		int height = (int) (width / 3.0F * 2.0F);
		Log.i("width", String.valueOf(width));

		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, height);
		para.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout ll = null;
		// The old highlight is removed before listImage is replaced, because index still points
		// into the previous array.
		if (listImage != null && listImage.length > 0) {
			listImage[index].setBackgroundResource(R.drawable.pic_bg);
		}
		index = 0;
		listImage = new ImageView[imgList.length()];
		// m, n and o count the photos of channels 1, 2 and 3; a new row joins that channel's
		// flipper whenever its count is a multiple of 3.
		int m = 0;
		LinearLayout ll_2 = null;
		int n = 0;
		LinearLayout ll_3 = null;
		int o = 0;

		for (int i = 0; i < imgList.length(); i++) {
			try {
				JSONObject jsonObject = imgList.getJSONObject(i);
				// The first entry in list order, whatever its channel, fills the main view, the
				// time and the mode label; modes 2 and 3 have their own labels, and any other
				// value shows the mode-1 label.
				if (i == 0) {
					pic_url = jsonObject.getString("url");
					im.displayImage(imageView_Main, jsonObject.getString("url"), R.drawable.pic_loading);
					tv_Time.setText(jsonObject.getString("createTime"));
					switch (jsonObject.getInt("mode")) {
						case 1:
							tv_Type.setText(R.string.newphoto_camera_1);
							break;
						case 2:
							tv_Type.setText(R.string.newphoto_camera_2);
							break;
						case 3:
							tv_Type.setText(R.string.newphoto_camera_3);
							break;
						default:
							tv_Type.setText(R.string.newphoto_camera_1);
							break;
					}
				}
				ImageView iv;
				OnTouchListener otl = null;
				LinearLayout row = null;
				// For example, channels 1, 1, 2, 1, 1 give vf_1 the rows [0, 1, 3] and [4], and
				// give vf_2 one row [2].
				if (jsonObject.getInt("channel") == 1) {
					if (m % 3 == 0) {
						ll = new LinearLayout(Pic2.this);
						ll.setOrientation(LinearLayout.HORIZONTAL);
						vf_1.addView(ll);
					}
					otl = onToch_1;
					m++;
					row = ll;
				} else if (jsonObject.getInt("channel") == 2) {
					if (n % 3 == 0) {
						ll_2 = new LinearLayout(Pic2.this);
						ll_2.setOrientation(LinearLayout.HORIZONTAL);
						vf_2.addView(ll_2);
					}
					otl = onToch_2;
					n++;
					row = ll_2;
				} else if (jsonObject.getInt("channel") == 3) {
					if (o % 3 == 0) {
						ll_3 = new LinearLayout(Pic2.this);
						ll_3.setOrientation(LinearLayout.HORIZONTAL);
						vf_3.addView(ll_3);
					}
					otl = onToch_3;
					o++;
					row = ll_3;
				}

				iv = new ImageView(Pic2.this);

				iv.setPadding(10, 10, 10, 10);
				iv.setLayoutParams(para);
				iv.setScaleType(ScaleType.FIT_XY);
				iv.setAdjustViewBounds(true);
				iv.setMaxHeight(height);
				iv.setMaxWidth(width);
				// The view id is the photo's position in imgList, which is how the click handler
				// finds the entry and its listImage slot again.
				iv.setId(i);
				// The tag carries the URL that showVF later loads, so each image is fetched only
				// when its row is shown.
				iv.setTag(jsonObject.getString("url"));
				iv.setOnTouchListener(otl);
				listImage[i] = iv;
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Unhighlights the previous selection, then shows the tapped photo's
							// time, mode label and image, and makes its URL the download target.
							listImage[index].setBackgroundResource(R.drawable.pic_bg);
							index = v.getId();
							JSONObject jsonObject = imgList.getJSONObject(index);
							tv_Time.setText(jsonObject.getString("createTime"));
							switch (jsonObject.getInt("mode")) {
								case 1:
									tv_Type.setText(R.string.newphoto_camera_1);
									break;
								case 2:
									tv_Type.setText(R.string.newphoto_camera_2);
									break;
								case 3:
									tv_Type.setText(R.string.newphoto_camera_3);
									break;
								default:
									tv_Type.setText(R.string.newphoto_camera_1);
									break;
							}
							im.displayImage(imageView_Main, jsonObject.getString("url"), R.drawable.pic_loading);
							pic_url = jsonObject.getString("url");
							listImage[index].setBackgroundResource(R.drawable.pic_bg_selected);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				row.addView(iv);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Only the row each flipper currently shows, its first row after the rebuild, is loaded
		// now; showVF loads later rows as they are paged in.
		showVF(vf_1);
		showVF(vf_2);
		showVF(vf_3);

		// index is 0 here, so the first photo's thumbnail is highlighted to match the main view.
		if (listImage.length > 0) {
			listImage[index].setBackgroundResource(R.drawable.pic_bg_selected);
		}

	}
}
