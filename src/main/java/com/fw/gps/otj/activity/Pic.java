/*
 * Loads the selected device's photo list from a web service, lays the thumbnails out as paged rows
 * in two ViewFlippers split by camera channel, and shows the selected photo large with its time
 * and type. The user can delete the selected photo, choose a camera setting, or ask the device to
 * take a photo, and each command is then followed through a web reply code. A reply that is a
 * command id starts polling with GetResponse every 5 s while a 50 s timer waits alongside it, and
 * both paths end by dismissing the shared spinner dialog. The first load happens when the window
 * first gains focus with a non-zero selected device. Later loads happen in onResume when the
 * selection has changed. Shared state includes deviceId, imgList with its parallel listImage array
 * and the selected index, the single pending timer, and the spinner dialog reference.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.ImageManager2;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a device's photos in two pages of thumbnails, one for camera channel 1 and one for the
 * other channels. It also sends photo commands to the device and follows each command until it is
 * answered or times out.
 */
public class Pic extends Activity {
	/**
	 * Filled with the screen metrics in onCreate and used only to size the main image.
	 */
	DisplayMetrics dm;

	/**
	 * Zero means nothing has been loaded yet. onWindowFocusChanged acts only while it is zero and
	 * onResume only once it is non-zero, so the first load comes from the focus callback.
	 */
	private int deviceId = 0;

	/**
	 * vf_1 gets the rows of channel 1 thumbnails and vf_2 gets the rows for every other channel;
	 * each child row is one page.
	 */
	private ViewFlipper vf_1;
	private ViewFlipper vf_2;

	/**
	 * Parallel to imgList: entry i is the thumbnail for photo i, whatever its channel. It is null
	 * before the first load and empty when the list is empty.
	 */
	private ImageView[] listImage;
	private ImageView imageView_Main;

	/**
	 * Position in imgList and listImage of the highlighted photo. It is reset to 0 by each
	 * setPhotos and read by the delete button to pick the photo to remove.
	 */
	private int index = 0;

	private Button btn_del;
	private ImageButton btn_pre_1;
	private ImageButton btn_next_1;
	private ImageButton btn_pre_2;
	private ImageButton btn_next_2;

	TextView textView_Title;

	/**
	 * Holds at most one pending command timer; SendCommand cancels the old one before storing a
	 * new one.
	 */
	Timer timer;

	TextView tv_Time;
	TextView tv_Type;

	private GestureDetector detector_1;
	private GestureDetector detector_2;
	private View.OnTouchListener onToch_1;
	private View.OnTouchListener onToch_2;
	/**
	 * Horizontal distance in pixels between the down and up points that a fling must exceed to
	 * flip a page.
	 */
	private static final int FLING_MIN_DISTANCE = 100;

	/**
	 * Photo entries from GetDevicePhoto; each is read for url, createTime, mode, channel and id.
	 */
	private JSONArray imgList;
	private String imgUrl;
	private String smallUrl;

	private ImageManager2 im;

	private ProgressDialog loadingProgressDialog;

	/**
	 * Final step of command tracking. A message with what 1 means the device answered, and any
	 * other value means it timed out. Both cases cancel the guard timer and close the spinner;
	 * only an answer reloads the command settings.
	 */
	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				loadingDialogDismissHandler.sendEmptyMessage(0);

				if (msg.what == 1) {
					Toast.makeText(Pic.this, R.string.commandsendsuccess, 3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					// The dismiss handler checks for null, so this message after the one above
					// does nothing once the dialog is already gone.
					loadingDialogDismissHandler.sendEmptyMessage(0);

					GetCommandSet();
				} else {
					Toast.makeText(Pic.this, R.string.commandsendtimeout, 3000).show();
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
	 * Each message builds and shows a fresh spinner. It is not cancelable, so only
	 * loadingDialogDismissHandler closes it.
	 */
	private Handler loadingDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Pic.this);
				loadingProgressDialog.setMessage(getResources()
						.getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * The null check makes repeated dismiss messages harmless. Clearing the field is what lets the
	 * timer tasks in SendCommand tell whether the command is still waiting.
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
	 * Number of GetResponse retries made for the current command; SendCommand sets it to 0 before
	 * the first poll.
	 */
	private int getResponseTimes;

	/**
	 * Each message makes one GetResponse query for commandId. The reply either schedules the next
	 * query on this same handler or ends the tracking.
	 */
	private Handler getResponseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				WebService webService3 = new WebService(Pic.this,
						0, false, "GetResponse");
				HashMap<String, Object> properties3 = new HashMap<String, Object>();
				properties3.put("CommandID", commandId);
				properties3.put("TimeZones", AppData.GetInstance(Pic.this)
						.getTimeZone());
				webService3.addWebServiceListener(new WebService.WebServiceListener() {

					@Override
					public void onWebServiceReceive(String method, int id,
							String text) {
						try {
							JSONObject js = new JSONObject(text);
							int state = js.getInt("state");
							// State 0 is a readable reply; isResponse 0 means the device has not
							// answered the command yet.
							if (state == 0) {
								int isResponse = js.getInt("isResponse");
								if (isResponse == 0) {
									// Worked count: getResponseTimes goes 0 to 6 with a 5000 ms
									// delay each time, so there are one first query plus six
									// retries, about 30 s of waiting. The seventh unanswered reply
									// reports a timeout.
									if (getResponseTimes < 6) {
										getResponseTimes = getResponseTimes + 1;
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
								Toast.makeText(Pic.this, R.string.no_result,
										3000).show();
							} else {
								if (timer != null) {
									timer.cancel();
									timer.purge();
								}
								loadingDialogDismissHandler.sendEmptyMessage(0);
								Toast.makeText(Pic.this, R.string.getdataerror,
										3000).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				});

				webService3.SyncGetReturnByThread(properties3);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private String V808PHOTO2;

	private String V808PHOTO3;

	private int commandId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pic);
		imageView_Main = (ImageView) findViewById(R.id.imageView_Main);

		// The main image spans the screen width at a 4:3 ratio. The division happens before the
		// multiplication, so a 1080 px width gives 270 * 3 = 810 px of height, and 1082 px also
		// gives 810.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
				dm.widthPixels,
				dm.widthPixels / 4 * 3);
		layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
		imageView_Main.setLayoutParams(layoutParams3);
		imageView_Main.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// getPotos clears this tag while a list loads. A viewer is started only when
					// getUri returns a uri, and the read-permission flag lets the receiving app
					// open it.
					Uri uri = im.getUri(Pic.this, (String) imageView_Main.getTag());
					if (uri != null) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, "image/*");
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		this.textView_Title = (TextView) this.findViewById(R.id.textView_Title);

		tv_Time = (TextView) this.findViewById(R.id.tv_Time);
		tv_Type = (TextView) this.findViewById(R.id.tv_Type);

		vf_1 = (ViewFlipper) this.findViewById(R.id.vf_1);
		vf_2 = (ViewFlipper) this.findViewById(R.id.vf_2);

		im = ImageManager2.from(this);

		this.findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Pic.this.finish();
					}

				});

		// Refresh reloads only the photo list; command settings are reloaded elsewhere.
		this.findViewById(R.id.btn_refresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getPotos();
					}

				});

		btn_del = (Button) this.findViewById(R.id.btn_del);
		btn_pre_1 = (ImageButton) this.findViewById(R.id.btn_pre_1);
		btn_next_1 = (ImageButton) this.findViewById(R.id.btn_next_1);
		btn_pre_2 = (ImageButton) this.findViewById(R.id.btn_pre_2);
		btn_next_2 = (ImageButton) this.findViewById(R.id.btn_next_2);

		// Previous uses the right-push animations and next uses the left-push ones, matching the
		// fling directions handled by the gesture detectors below.
		btn_pre_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vf_1.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_in));
				vf_1.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_out));
				vf_1.showPrevious();
			}

		});

		btn_next_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vf_1.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_in));
				vf_1.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_out));
				vf_1.showNext();
			}

		});

		btn_pre_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vf_2.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_in));
				vf_2.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_out));
				vf_2.showPrevious();
			}

		});

		btn_next_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vf_2.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_in));
				vf_2.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_out));
				vf_2.showNext();
			}

		});

		btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no list, an empty list or an index past the end, no dialog is shown.
				if (imgList == null || imgList.length() <= 0 || index >= imgList.length()) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(Pic.this);
				builder.setMessage(R.string.sure_to_delete);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// The entry is taken at the current index when confirm is
									// pressed, and its id is sent as the IDs value.
									JSONObject jsonObject = imgList.getJSONObject(index);
									WebService webService3 = new WebService(Pic.this,
											100, true, "DelDevicePhoto");
									HashMap<String, Object> properties3 = new HashMap<String, Object>();
									properties3.put("IDs", jsonObject.getString("id"));
									webService3.addWebServiceListener(new WebService.WebServiceListener() {

										@Override
										public void onWebServiceReceive(
												String method, int id,
												String text) {
											// The delete reply is plain text, with "1" meaning
											// success; only on success is the list reloaded.
											if ("1".equals(text)) {
												Toast.makeText(Pic.this,
														R.string.deleteSuccess,
														3000)
														.show();
												getPotos();
											} else {
												Toast.makeText(Pic.this,
														R.string.deleteFailed,
														3000)
														.show();
											}
										}

									});

									webService3.SyncGet(properties3);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}

		});

		findViewById(R.id.btn_set).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						View view = LayoutInflater.from(Pic.this).inflate(
								R.layout.activity_pic_set, null);

						// Builds the camera-choice dialog. Each row selects its checkbox, and the
						// confirm button turns the checked box into the 808PHOTO2 value.
						RelativeLayout rl_photo_1 = (RelativeLayout) view
								.findViewById(R.id.rl_photo_1);
						RelativeLayout rl_photo_2 = (RelativeLayout) view
								.findViewById(R.id.rl_photo_2);
						RelativeLayout rl_photo_3 = (RelativeLayout) view
								.findViewById(R.id.rl_photo_3);
						RelativeLayout rl_photo_4 = (RelativeLayout) view
								.findViewById(R.id.rl_photo_4);

						final CheckBox cb_camera_1 = (CheckBox) view
								.findViewById(R.id.cb_camera_1);
						final CheckBox cb_camera_2 = (CheckBox) view
								.findViewById(R.id.cb_camera_2);
						final CheckBox cb_camera_3 = (CheckBox) view
								.findViewById(R.id.cb_camera_3);
						final CheckBox cb_camera_4 = (CheckBox) view
								.findViewById(R.id.cb_camera_4);

						// Checking one box unchecks the other three, so at most one stays checked.
						// The setChecked(false) calls come back here with isChecked false and do
						// nothing, so there is no loop.
						CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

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

						View.OnClickListener onClickListener = new View.OnClickListener() {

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

						cb_camera_1.setOnCheckedChangeListener(onCheckedChangeListener);
						cb_camera_2.setOnCheckedChangeListener(onCheckedChangeListener);
						cb_camera_3.setOnCheckedChangeListener(onCheckedChangeListener);
						cb_camera_4.setOnCheckedChangeListener(onCheckedChangeListener);

						// The boxes ignore direct clicks, so a choice is made only by clicking a
						// row, and a checked box cannot be unchecked by the user.
						cb_camera_1.setClickable(false);
						cb_camera_2.setClickable(false);
						cb_camera_3.setClickable(false);
						cb_camera_4.setClickable(false);

						rl_photo_1.setOnClickListener(onClickListener);
						rl_photo_2.setOnClickListener(onClickListener);
						rl_photo_3.setOnClickListener(onClickListener);
						rl_photo_4.setOnClickListener(onClickListener);

						// Preselects the box that matches the stored value: "0" to "3" map to
						// cameras 1 to 4. Any other number leaves all boxes unchecked, and text
						// that is not a number is caught below.
						if (V808PHOTO2 != null && V808PHOTO2.length() > 0) {
							try {
								int photo2 = Integer.parseInt(V808PHOTO2);
								switch (photo2) {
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

						AlertDialog.Builder builder = new AlertDialog.Builder(
								Pic.this);
						builder.setTitle(R.string.photo_set)
								.setView(view)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}

										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// If no box is checked, the default "0" is sent, the
												// same value that camera 1 gives.
												String value = "0";
												if (cb_camera_1.isChecked()) {
													value = "0";
												} else if (cb_camera_2.isChecked()) {
													value = "1";
												} else if (cb_camera_3.isChecked()) {
													value = "2";
												} else if (cb_camera_4.isChecked()) {
													value = "3";
												}

												SendCommand("808PHOTO2", value);
											}

										});
						builder.create();
						builder.show();
					}

				});

		findViewById(R.id.btn_take_1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Pic.this);
						builder.setTitle(R.string.take_photo)
								.setMessage(R.string.photo_camera_1)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}

										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Asks the device to take a photo with parameter
												// "1"; the second take button sends "2" with the
												// same command.
												SendCommand("808PHOTO1", "1");
											}

										});
						builder.create();
						builder.show();
					}

				});

		findViewById(R.id.btn_take_2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Pic.this);
						builder.setTitle(R.string.take_photo)
								.setMessage(R.string.photo_camera_2)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}

										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												SendCommand("808PHOTO1", "2");
											}

										});
						builder.create();
						builder.show();
					}

				});

		// onDown returns true so the detector keeps following the gesture and can report onFling
		// when the finger lifts.
		detector_1 = new GestureDetector(
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Example: down at x=400 and up at x=250 gives 150 > 100, so the next page
						// slides in from the right.
						if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) // 向左滑
						{
							vf_1.setInAnimation(AnimationUtils.loadAnimation(
									Pic.this, R.anim.push_left_in));
							vf_1.setOutAnimation(AnimationUtils.loadAnimation(
									Pic.this, R.anim.push_left_out));
							vf_1.showNext();

							return true;
						} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
							vf_1.setInAnimation(AnimationUtils.loadAnimation(
									Pic.this, R.anim.push_right_in));
							vf_1.setOutAnimation(AnimationUtils.loadAnimation(
									Pic.this, R.anim.push_right_out));
							vf_1.showPrevious();

							return true;
						}
						return !true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return !true; // 等于onDown返回值取反
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return !true; // 等于onDown返回值取反
					}

				});

		// Same fling handling as detector_1, applied to the second flipper.
		detector_2 = new GestureDetector(
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) // 向左滑
						{
							vf_2.setInAnimation(AnimationUtils.loadAnimation(
									Pic.this, R.anim.push_left_in));
							vf_2.setOutAnimation(AnimationUtils.loadAnimation(
									Pic.this, R.anim.push_left_out));
							vf_2.showNext();

							return true;
						} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
							vf_2.setInAnimation(AnimationUtils.loadAnimation(
									Pic.this, R.anim.push_right_in));
							vf_2.setOutAnimation(AnimationUtils.loadAnimation(
									Pic.this, R.anim.push_right_out));
							vf_2.showPrevious();

							return true;
						}
						return !true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return !true; // 等于onDown返回值取反
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return !true; // 等于onDown返回值取反
					}

				});

		// Returning false on down lets the view's own touch handling run too, so a thumbnail's
		// click listener still sees the press. On up, a horizontal move under 6 px returns false
		// so the view can treat it as a tap. Every other event goes to the detector, and its
		// return value decides whether the view's own handling also runs.
		onToch_1 = new View.OnTouchListener() {

			private float x1, x2, y1, y2;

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
					}
				}

				return detector_1.onTouchEvent(event);
			}

		};

		// Same filtering as onToch_1, feeding detector_2 for the second flipper.
		onToch_2 = new View.OnTouchListener() {

			private float x1, x2, y1, y2;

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
					}
				}
				return detector_2.onTouchEvent(event);
			}

		};

		// The same listeners are also set on every thumbnail in setPhotos, so a swipe that starts
		// on a thumbnail still flips its page.
		vf_1.setOnTouchListener(onToch_1);
		vf_2.setOnTouchListener(onToch_2);
	}

	/**
	 * Reads the device's stored command values. Only Code 1 is used, and only the 808PHOTO2 and
	 * 808PHOTO3 entries are copied. Any other code keeps the previous values, which the camera
	 * dialog then preselects from.
	 */
	private void GetCommandSet() {
		WebService webService = new WebService(this,
				0, true, "GetCommandSet");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("DeviceID", deviceId);
		webService.addWebServiceListener(new WebService.WebServiceListener() {

			@Override
			public void onWebServiceReceive(String method, int id, String text) {
				try {
					JSONObject json = new JSONObject(text);
					int result = json.getInt("Code");
					switch (result) {
					case 1:
						JSONArray list = json.getJSONArray("List");
						for (int i = 0; i < list.length(); i++) {
							JSONObject jsonObject = list.getJSONObject(i);
							if (jsonObject.getString("Command").equals(
									"808PHOTO2")) {
								V808PHOTO2 = jsonObject.getString("Value");
							} else if (jsonObject.getString("Command").equals(
									"808PHOTO3")) {
								V808PHOTO3 = jsonObject.getString("Value");
							}
						}
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		webService.SyncGet(properties);
	}

	/**
	 * The reply text is a code. "-1" to "-4" only show an error. "-5" shows the command as saved,
	 * opens the spinner, and after 5 s closes it and reloads settings, with no polling. "-6" only
	 * shows a message. Any other text is treated as the command id and starts the full tracking.
	 */
	private void SendCommand(String commandType, String paramter) {
		WebService webService = new WebService(this,
				0, true, "SendCommandByAPP");
		HashMap<String, Object> properties = new HashMap<String, Object>();

		properties.put("SN", "");
		properties.put("DeviceID", deviceId);
		properties.put("CommandType", commandType);
		properties.put("Model", 0);
		properties.put("Paramter", paramter);
		webService.addWebServiceListener(new WebService.WebServiceListener() {

			@Override
			public void onWebServiceReceive(String method, int id, String text) {
				try {
					if (text.equals("-1")) {
						Toast.makeText(Pic.this, R.string.device_notexist,
								3000).show();
					} else if (text.equals("-2")) {
						Toast.makeText(Pic.this, R.string.device_offline,
								3000).show();
					} else if (text.equals("-3")) {
						Toast.makeText(Pic.this, R.string.command_send_failed,
								3000).show();
					} else if (text.equals("-4")) {
						Toast.makeText(Pic.this, R.string.command_invalid,
								3000).show();
					} else if (text.equals("-5")) {
						Toast.makeText(Pic.this, R.string.commandsave,
								3000).show();
						loadingDialogHandler.sendEmptyMessage(0);
						// Cancelling first keeps a single timer live, so a task from an earlier
						// command cannot close the spinner of this one.
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}

						// The task keeps its own Timer in current. The identity check below clears
						// the field only if no newer command has replaced it in the meantime.
						final Timer current = new Timer();
						timer = current;
						current.schedule(new TimerTask() {

							@Override
							public void run() {
								// A timer thread has no Looper, and Toast and Handler creation
								// need one on the calling thread, so the work runs on the main
								// thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The spinner is closed only if it is still open; the
										// settings reload runs either way.
										if (loadingProgressDialog != null) {
											loadingDialogDismissHandler
													.sendEmptyMessage(0);
										}

										GetCommandSet();

										current.cancel();
										current.purge();
										if (timer == current) {
											timer = null;
										}
									}
								});
							}
						}, 1000 * 5);// 5秒后执行
					} else if (text.equals("-6")) {
						Toast.makeText(Pic.this, R.string.command_save_success,
								3000).show();
					} else {
						GetCommandSet();
						loadingDialogHandler.sendEmptyMessage(0);
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}

						// Guard timer. After 50 s it reports a timeout only if the spinner is
						// still open, meaning polling has not finished. A normal end of polling
						// cancels this timer through responseHandler or the error branches.
						final Timer current = new Timer();
						timer = current;
						current.schedule(new TimerTask() {

							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loadingProgressDialog != null) {
											Toast.makeText(Pic.this,
													R.string.commandsendtimeout,
													3000).show();
											loadingDialogDismissHandler
													.sendEmptyMessage(0);
										}

										current.cancel();
										current.purge();
										if (timer == current) {
											timer = null;
										}
									}
								});
							}
						}, 1000 * 50);// 50秒后执行
						// The retry count must be reset before the first poll message, because the
						// poll handler reads it to decide whether to retry.
						getResponseTimes = 0;
						commandId = Integer.parseInt(text);
						getResponseHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		webService.SyncGet(properties);
	}

	/**
	 * Runs on each focus change but acts only while deviceId is 0 and the app has a non-zero
	 * selected device. setPhotos sizes thumbnails from the flipper width, which is known only
	 * after layout, and layout has run by the time the window gains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (deviceId == 0) {
			if (deviceId != AppData.GetInstance(this).getSelectedDevice()) {
				deviceId = AppData.GetInstance(this).getSelectedDevice();
				textView_Title.setText(AppData.GetInstance(this)
						.getSelectedDeviceName());
				GetCommandSet();
				getPotos();
			}
		}
	}

	/**
	 * Reloads only when an earlier load has set deviceId and the selected device has changed since
	 * then, for example after another screen changed the selection.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (deviceId != 0) {
			if (deviceId != AppData.GetInstance(this).getSelectedDevice()) {
				deviceId = AppData.GetInstance(this).getSelectedDevice();
				textView_Title.setText(AppData.GetInstance(this)
						.getSelectedDeviceName());
				GetCommandSet();
				getPotos();
			}
		}
	}

	/**
	 * Shows the placeholder and clears the tag first, so tapping the main image during the load
	 * does not open the previous photo. The device comes from AppData directly, not from deviceId.
	 */
	private void getPotos() {
		imageView_Main.setImageResource(R.drawable.pic_loading);
		imageView_Main.setTag(null);

		WebService webService3 = new WebService(Pic.this,
				0, true, "GetDevicePhoto");
		HashMap<String, Object> properties3 = new HashMap<String, Object>();
		properties3.put("DeviceID", AppData.GetInstance(Pic.this)
				.getSelectedDevice());
		properties3.put("TimeZones", AppData.GetInstance(Pic.this)
				.getTimeZone());
		webService3.addWebServiceListener(new WebService.WebServiceListener() {

			@Override
			public void onWebServiceReceive(String method, int id, String text) {
				try {
					// A non-zero id skips the response entirely, so the previous thumbnails
					// stay. The main image keeps the loading placeholder set above.
					if (id == 0) {
						JSONObject js = new JSONObject(text);
						int state = js.getInt("state");
						// State 0 replaces the list with the server's photos. 2002 replaces it
						// with an empty array, which clears both flippers. Any other state keeps
						// the old list and thumbnails.
						if (state == 0) {
							if (id == 0) {
								imgList = js.getJSONArray("photos");
								setPhotos();
							}
						} else if (state == 2002) {
							imgList = new JSONArray();
							setPhotos();
							Toast.makeText(Pic.this, R.string.no_result,
									3000).show();
						} else {
							Toast.makeText(Pic.this, R.string.getdataerror,
									3000).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});

		webService3.SyncGet(properties3);
	}

	/**
	 * Rebuilds both flippers from imgList and selects the first photo, so imgList must be set
	 * before this is called.
	 */
	private void setPhotos() {
		vf_1.removeAllViews();
		vf_2.removeAllViews();

		// Thumbnails are a third of the flipper width with a 3:2 ratio. A 900 px flipper gives 300
		// x 200 px, three per row.
		int width = vf_1.getWidth() / 3;
		int height = (int) (width / 3.0f * 2);

		Log.i("width", String.valueOf(width));
		// One LayoutParams object is shared by every thumbnail, since all of them have the same
		// size.
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				width, height);
		layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;

		// Clears the highlight from the old selection while index still points into the old array,
		// before both are replaced.
		if (listImage != null && listImage.length > 0) {
			listImage[index].setBackgroundResource(R.drawable.pic_bg);
		}

		index = 0;

		// Sized to the whole list and indexed by list position, so it holds thumbnails from both
		// flippers.
		listImage = new ImageView[imgList.length()];

		int i_1 = 0;
		int i_2 = 0;

		LinearLayout ll_1 = null;
		LinearLayout ll_2 = null;

		for (int i = 0; i < imgList.length(); i++) {
			try {
				JSONObject jsonObject = imgList.getJSONObject(i);

				// The first entry fills the main image and its details whatever its channel,
				// matching index 0 as the selection.
				if (i == 0) {
					im.displayImage(imageView_Main,
							jsonObject.getString("url"), R.drawable.pic_loading);

					tv_Time.setText(jsonObject.getString("createTime"));

					int mode = jsonObject.getInt("mode");

					// Modes 1 to 3 each have their own label; any other mode is shown with the
					// mode 1 label.
					switch (mode) {
					case 1:
						tv_Type.setText(R.string.photo_type_1);
						break;

					case 2:
						tv_Type.setText(R.string.photo_type_2);
						break;

					case 3:
						tv_Type.setText(R.string.photo_type_3);
						break;

					default:
						tv_Type.setText(R.string.photo_type_1);
						break;
					}
				}

				int channel = jsonObject.getInt("channel");

				View.OnTouchListener onTouchListener = null;
				// Row the thumbnail goes into, depending on the camera channel
				LinearLayout row = null;
				// Channel 1 photos go to vf_1 and the other channels' photos go to vf_2. A new
				// horizontal row is started after every three thumbnails, and each row is one page
				// of its flipper.
				if (channel == 1) {
					// Worked layout: channels [1,2,1,1,1] put entries 0, 2 and 3 in the first vf_1
					// row and entry 4 in a second row, while entry 1 starts the first vf_2 row.
					if (i_1 % 3 == 0) {
						ll_1 = new LinearLayout(Pic.this);
						ll_1.setOrientation(LinearLayout.HORIZONTAL);
						vf_1.addView(ll_1);
					}

					onTouchListener = onToch_1;
					row = ll_1;

					i_1++;
				} else {
					if (i_2 % 3 == 0) {
						ll_2 = new LinearLayout(Pic.this);
						ll_2.setOrientation(LinearLayout.HORIZONTAL);
						vf_2.addView(ll_2);
					}

					onTouchListener = onToch_2;
					row = ll_2;

					i_2++;
				}

				ImageView imageView = new ImageView(Pic.this);

				imageView.setPadding(10, 10, 10, 10);

				imageView.setLayoutParams(layoutParams2);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setAdjustViewBounds(true);
				imageView.setMaxHeight(height);
				imageView.setMaxWidth(width);
				// The view id is the list position, which the click listener uses to find the
				// entry and the thumbnail.
				imageView.setId(i);
				// Without this listener a thumbnail would take the touch and swipes starting on it
				// would not reach the flipper's gesture handling.
				imageView.setOnTouchListener(onTouchListener);

				listImage[i] = imageView;
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Moves the highlight by clearing the old thumbnail, switching index
							// to the clicked view's id, updating the main image and details, and
							// then highlighting the new thumbnail.
							listImage[index].setBackgroundResource(R.drawable.pic_bg);

							index = v.getId();
							JSONObject jsonObject = imgList.getJSONObject(index);

							tv_Time.setText(jsonObject.getString("createTime"));

							int mode = jsonObject.getInt("mode");

							switch (mode) {
							case 1:
								tv_Type.setText(R.string.photo_type_1);
								break;

							case 2:
								tv_Type.setText(R.string.photo_type_2);
								break;

							case 3:
								tv_Type.setText(R.string.photo_type_3);
								break;

							default:
								tv_Type.setText(R.string.photo_type_1);
								break;
							}

							im.displayImage(imageView_Main,
									jsonObject.getString("url"),
									R.drawable.pic_loading);

							listImage[index].setBackgroundResource(R.drawable.pic_bg_selected);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});

				// Each thumbnail is requested at the computed size with pic_bg as the placeholder.
				im.displayImage(imageView, jsonObject.getString("url"),
						R.drawable.pic_bg, width, height);

				row.addView(imageView);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// index is 0 here, so the first photo is highlighted; with an empty list nothing is
		// highlighted and the main image keeps its placeholder.
		if (listImage.length > 0) {
			listImage[index].setBackgroundResource(R.drawable.pic_bg_selected);
		}
	}

}
