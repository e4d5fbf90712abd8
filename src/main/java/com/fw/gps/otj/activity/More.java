/*
 * Builds a paged grid of feature buttons for the selected device and handles the result of a
 * SIM-card scan. onCreate first works out the device model. It then collects HomeItem entries
 * through AddList in display order, pads them to full rows of three, and lays them out in
 * TableLayouts across one or two ViewPager pages, with indicator dots that onPageSelected keeps in
 * step. The logout entry calls the ExitAndroid service; when that replies, logout clears the
 * session data and restarts at Login. The SIM entry starts a scanner whose result returns through
 * onActivityResult under requestCode_zxing and drives the GetSimInfoByLK lookup.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fw.gps.model.HomeItem;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.Alert;
import com.fw.gps.util.AppData;
import com.fw.gps.util.SIMTIPS;
import com.fw.gps.util.WebService;
import com.fw.zxinglib.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class More extends BActivity implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	/**
	 * Pages handed to the pager: one page, or two when there are more than 12 entries. The adapter
	 * holds this same list instance.
	 */
	private List<View> viewList;
	/**
	 * Menu entries in display order, padded at the end with empty HomeItems whose title is 0.
	 */
	private List<HomeItem> listHome;
	/**
	 * One indicator dot per page; the index matches the pager position.
	 */
	private ImageView[] tips;

	/**
	 * Device model code; it stays 0 if the device-list lookup finds no matching id.
	 */
	int model;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.more);

		Application appc = (Application) getApplication();

		// 取得设备型号
		if (AppData.GetInstance(this).getLoginType() == 0) {
			// For login type 0, scan the Application's device list for the entry whose id equals
			// the selected device. A JSONException on one entry is printed and the loop moves on
			// to the next entry.
			for (int i = 0; i < appc.GetDeviceListArray().length(); i++) {
				try {
					JSONObject object = appc.GetDeviceListArray()
							.getJSONObject(i);
					// 判断是否为选中的ID
					if (AppData.GetInstance(this).getSelectedDevice() == object
							.getInt("id")) {
						model = object.getInt("model");
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Other login types read the model already stored in AppData.
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}
		
		findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppData.GetInstance(More.this).setislanya(1);
				finish();
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		viewList = new ArrayList<View>(); // 将要分页显示的View装入数组中

		LayoutInflater mLi = getLayoutInflater();
		// Both pages are inflated up front, but only the first is added now; the second is added
		// later and only if more than 12 entries exist.
		LinearLayout view1 = (LinearLayout) mLi.inflate(R.layout.more_left,
				null);
		LinearLayout view2 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.more_right, null);

		viewList.add(view1);

		listHome = new LinkedList<HomeItem>();

		// The order of the AddList calls is the grid order: entry n goes to row n/3 and column
		// n%3, and entries from index 12 onward go to the second page.
		AddList(R.mipmap.ic_tracking_nor, R.string.Tracking,
				new View.OnClickListener() {
					public void onClick(View view) {

						Intent intent = new Intent();
						intent.setClass(More.this, DeviceTracking.class);
						startActivity(intent);

					}
				});

		AddList(R.drawable.history, R.string.History,
				new View.OnClickListener() {
					public void onClick(View view) {

						Intent intent = new Intent();
						intent.setClass(More.this, DeviceHistory.class);
						startActivity(intent);

					}
				});

		AddList(R.drawable.electronic, R.string.Electronic,
				new View.OnClickListener() {
					public void onClick(View view) {

						Intent intent = new Intent();

						intent.setClass(More.this, DeviceZone.class);

						startActivity(intent);

					}
				});

		AddList(R.drawable.command, R.string.Command,
				new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent();
						// Model 150 or 152 opens Setting; every other model opens CommandNew.
						if (model == 150 || model == 152) {
							intent.setClass(More.this, Setting.class);
						} else {
							intent.setClass(More.this, CommandNew.class);
						}
						startActivity(intent);
					}
				});
		
		AddList(R.drawable.report, R.string.device_report,
				new View.OnClickListener() {
					public void onClick(View view) {

						Intent intent = new Intent();

						intent.setClass(More.this, Report.class);

						startActivity(intent);

					}
				});

		AddList(R.drawable.alarm, R.string.DeviceMessage,
				new View.OnClickListener() {
					public void onClick(View view) {

						Intent intent = new Intent();

						intent.setClass(More.this, DeviceMessage.class);

						startActivity(intent);

					}
				});

		AddList(R.drawable.detail, R.string.DeviceInfo,
				new View.OnClickListener() {
					public void onClick(View view) {

						Intent intent = new Intent();
						intent.setClass(More.this, DeviceInfo.class);
						startActivity(intent);
					}
				});

		// The Profile entry exists only for login type 1.
		if (AppData.GetInstance(this).getLoginType() == 1) {
			AddList(R.drawable.profile, R.string.Profile,
					new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(More.this, Profile.class);
							startActivity(intent);
						}
					});

		}
		// The location-finding entry is added only for model 350.
		if (model == 350) {
			AddList(R.mipmap.ic_more_findpet, R.string.find_location,
					new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(More.this, Findit.class);
							startActivity(intent);
						}
					});
		}
		AddList(R.mipmap.ic_more_sensor, R.string.l2_sensors,
				new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(More.this, LanyaDeviceList.class);
						startActivity(intent);
					}
				});
		AddList(R.mipmap.ic_more_sim, R.string.l2_sim,
				new View.OnClickListener() {
					public void onClick(View view) {
						// The scan result comes back to onActivityResult tagged with
						// requestCode_zxing.
						startActivityForResult(new Intent(More.this, CaptureActivity.class), requestCode_zxing);
					}
				});
		AddList(R.mipmap.ic_more_obd, R.string.l1_obd,
				new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(More.this, InstrumentDisplay.class);
						startActivity(intent);
					}
				});
		if (AppData.GetInstance(this).getBaoyang()) {
			// Added only when getBaoyang is true; BaoyangInfo is opened with the boolean extra
			// "new" set to true.
			AddList(R.mipmap.ic_more_maintenance, R.string.maintenance,
					new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.putExtra("new", true);
							intent.setClass(More.this, BaoyangInfo.class);
							startActivity(intent);
						}
					});
		}
		AddList(R.mipmap.ic_phonecall, R.string.l2_call,
				new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(More.this, Record.class);
						startActivity(intent);
					}
				});
		// 退出登录按钮
		if (AppData.GetInstance(this).getLoginType() == 1) {
			// The logout entry is offered only for login type 1, and it asks for confirmation
			// first.
			AddList(R.mipmap.ic_more_logout, R.string.logout,
					new View.OnClickListener() {
						public void onClick(View view) {
							AlertDialog.Builder builder = new AlertDialog.Builder(More.this);
							builder.setMessage(R.string.sure_to_logout);
							builder.setTitle(R.string.notice);
							builder.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// ExitAndroid is sent the ID, the push ID and channel
											// type, the app name and the login type.
											WebService web = new WebService(
													More.this,
													0,
													false, "ExitAndroid", true);
											Map<String, Object> params = new HashMap<String, Object>();

											// The login type is read again at confirm time: ID is
											// the user id for type 0 and the selected device
											// otherwise.
											if (AppData.GetInstance(More.this)
													.getLoginType() == 0)
												params.put("ID", AppData
														.GetInstance(More.this)
														.getUserId());
											else
												params.put(
														"ID",
														AppData.GetInstance(
																More.this)
																.getSelectedDevice());
											params.put("AppID",
													AppData.GetInstance(
															More.this)
															.getPushId());
											params.put("LoginAPP",
													Application.App);
											params.put("TypeID",
													AppData.GetInstance(
															More.this)
															.getLoginType());
											params.put("ChannelType",
													AppData.GetInstance(
															More.this)
															.getPushType());

											// The reply content is ignored; whenever a reply
											// arrives, logout runs and clears the local session.
											web.addWebServiceListener(new WebService.WebServiceListener() {
												@Override
												public void onWebServiceReceive(
														String method, int id,
														String result) {
													logout();
												}
											});

											web.SyncGet(params);
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

							builder.create().show();
						}
					});
		}

		// Pads with empty HomeItems until the count is a multiple of three, so every row has three
		// cells. For example, 14 entries become 15, while 12 stay 12.
		while (listHome.size() % 3 != 0) {
			listHome.add(new HomeItem());
		}

		TableLayout btLayout = (TableLayout) view1
				.findViewById(R.id.more_tableLayout_left);
		TableRow nowAddRow = null;

		// Example with 15 entries: indices 0 to 11 fill four rows on page one, and indices 12 to
		// 14 fill one row on page two.
		for (int i = 0; i < listHome.size(); i++) {
			// 第13项起放到第二页
			if (i == 12)
				btLayout = (TableLayout) view2
						.findViewById(R.id.more_tableLayout_right);
			if (i % 3 == 0) // 每三个换新行
			{
				nowAddRow = new TableRow(this);
				TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1; // 它的权重值
				// Every row except the first on each page gets a 10dp top margin. i/3>0 skips row
				// 0, and i != 12 skips the first row of page two.
				if (i / 3 > 0 && i != 12) {
					lp.setMargins(0, dip2px(this, 10), 0, 0);
				} // 防止叠加
				nowAddRow.setLayoutParams(lp);
				btLayout.addView(nowAddRow);
			}
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams lParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			// Each cell has weight 1, so the three cells of a row share its width equally.
			lParams.weight = 1; // 它的权重值
			linearLayout.setLayoutParams(lParams);
			// A title of 0 marks padding. Real entries get a 70dp icon button and a label; padding
			// gets an empty 20dp-high text view so the row's cells stay aligned.
			if (listHome.get(i).title != 0) {
				Button button = new Button(this);
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
						dip2px(this, 70), dip2px(this, 70));
				params1.gravity = Gravity.CENTER_HORIZONTAL;
				button.setLayoutParams(params1);
				button.setBackgroundResource(listHome.get(i).icon);
				listHome.get(i).listener = listHome.get(i).listener;
				button.setOnClickListener(listHome.get(i).listener);
				linearLayout.addView(button);
				TextView text = new TextView(this);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						dip2px(this, 100), LinearLayout.LayoutParams.WRAP_CONTENT);
				params2.gravity = Gravity.CENTER_HORIZONTAL;
				params2.setMargins(0, dip2px(this, 5), 0, 0);
				text.setLayoutParams(params2);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setTextColor(Color.GRAY);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				text.setText(listHome.get(i).title);
				// The label is also clickable, with the same action as the icon.
				if (listHome.get(i).listener != null) {
					text.setOnClickListener(listHome.get(i).listener);
				}
				linearLayout.addView(text);
			} else {
				TextView text = new TextView(this);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						dip2px(this, 100), dip2px(this, 20));
				params2.gravity = Gravity.CENTER_HORIZONTAL;
				params2.setMargins(0, dip2px(this, 5), 0, 0);
				text.setLayoutParams(params2);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout.addView(text);
			}
			nowAddRow.addView(linearLayout);

		}
		// The second page joins the pager only when there are more than 12 entries.
		if (listHome.size() > 12) {
			viewList.add(view2);
		}
		// One dot per page; the first dot starts focused, matching setCurrentItem(0).
		tips = new ImageView[viewList.size()];
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);

		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);
			// These 10-pixel params are replaced by the WRAP_CONTENT params passed to addView
			// below.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10,
					10));
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			group.addView(imageView, layoutParams);
		}

		mViewPager.setAdapter(new MyViewPagerAdapter(viewList));

		mViewPager.setCurrentItem(0);

		mViewPager.setOnPageChangeListener(this);
		// The dot row is shown only when there are two pages.
		if (listHome.size() > 12)
			group.setVisibility(View.VISIBLE);
		else
			group.setVisibility(View.GONE);
		// Shows the SIM warning dialog when AppData holds a positive SIM warning code.
		if(AppData.GetInstance(this).getSIMWarningCode()>0){
			SIMTIPS sims = new SIMTIPS(More.this);
			sims.show();
		}
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		// Resets the static user list and map and empties key2018 before leaving.
		Application.UserList = new ArrayList<>();
		Application.UserMap = new HashMap<>();
		AppData.GetInstance(this).setkey2018("");

		// The Alert service is stopped only when no push ID is stored.
		if (AppData.GetInstance(this).getPushId().length() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, Alert.class);
			stopService(intent);
		}
		AppData.GetInstance(this).setLogin(false);

		Intent intent = new Intent();
		intent.setClass(this, Login.class);
		// NEW_TASK together with CLEAR_TASK removes the existing activities, so Back from Login
		// cannot return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);
		finish();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// The modulo keeps the index within tips. The adapter count equals viewList.size(), so the
		// position is already in range.
		setImageBackground(position % viewList.size());
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Marks the dot at selectItems as focused and all others as unfocused; an index outside the
	 * range leaves every dot unfocused.
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	/**
	 * 
	 * @ViewPager适配器
	 * 
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page at this position, undoing instantiateItem.
			container.removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			// The page View itself is returned as the key, so the identity check in
			// isViewFromObject matches it.
			container.addView(mListViews.get(position), 0);// 添加页卡
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Multiplies by the screen density, and the +0.5 rounds positive results to the nearest pixel.
	 * For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Appends one entry; the order of calls sets its position in the grid.
	 */
	private void AddList(int icon, int title, View.OnClickListener listener) {
		HomeItem item = new HomeItem();
		item.icon = icon;
		item.title = title;
		item.listener = listener;
		listHome.add(item);
	}

	/**
	 * Tags the scanner launch so onActivityResult can recognise its result.
	 */
	private static final int requestCode_zxing = 1;     // 扫码请求码
	
	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only scanner results are handled, and a cancelled scan does nothing.
        if(requestCode==requestCode_zxing){
            //显示扫描到的内容
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The scanned text under "result" is sent as the ICCID together with the selected
                // device.
                String iccid = bundle.getString("result");
				WebService web = new WebService(More.this,0, true,"GetSimInfoByLK");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID",AppData.GetInstance(More.this).getSelectedDevice());
				params.put("ICCID", iccid);
				web.addWebServiceListener(new WebService.WebServiceListener() {
					@Override
					public void onWebServiceReceive(String method, int id,String result) {
						try {
							JSONObject obj = new JSONObject(result);
							// State 0 opens the SIM details, state -2 looks up the profile's
							// top-up link, and any other state shows an error toast.
							int state = obj.getInt("state");
							if(state==0) {
								try {
									// The "data" field holds a JSON string, so it is parsed a
									// second time.
									JSONObject data = new JSONObject(obj.getString("data"));
									String useRate = data.getString("useRate");
									int status1 = data.getInt("status");
									String iccid = data.getString("iccid");
									String activeDate = data.getString("activeDate");
									String expireDate = data.getString("expireDate");
									Intent it = new Intent();
									it.putExtra("useRate", useRate);
									it.putExtra("status", status1);
									it.putExtra("iccid", iccid);
									it.putExtra("activeDate", activeDate);
									it.putExtra("expireDate", expireDate);
									// The parsed SIM fields are passed as extras to LanyaSimCard.
									it.setClass(More.this, LanyaSimCard.class);
									startActivity(it);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else if(state==-2){
								// For state -2, GetProfile is fetched to find a top-up link.
								WebService web = new WebService(More.this,0, null,"GetProfile");
								Map<String, Object> params = new HashMap<String, Object>();
								// ID is the OUserId for login type 0 and the selected device
								// otherwise; the login type and time zone are sent as well.
								if(AppData.GetInstance(More.this).getLoginType()==0)
									params.put("ID",AppData.GetInstance(More.this).getOUserId());
								else
									params.put("ID",AppData.GetInstance(More.this).getSelectedDevice());
								params.put("LoginType",AppData.GetInstance(More.this).getLoginType());
								params.put("TimeZones",AppData.GetInstance(More.this).getTimeZone());
								web.addWebServiceListener(new WebService.WebServiceListener() {
									@Override
									public void onWebServiceReceive(String method, int id,String result) {
										try {
											JSONObject obj = new JSONObject(result);
											int state = obj.getInt("state");
											if(state==0){
												String topup = obj.getString("topup");
												// A non-empty topup value is opened as a URI with a
												// VIEW intent.
												if(topup!=null&&topup.length()>0){
													Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(topup));
													startActivity(intent);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								web.SyncGet(params);
							}else{
								Toast.makeText(More.this, R.string.getdataerror1, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							// If the outer reply fails to parse, the same error toast is shown as
							// for an unknown state.
							e.printStackTrace();
							Toast.makeText(More.this, R.string.getdataerror1, Toast.LENGTH_LONG).show();
						}
					}
				});
				web.SyncGet(params);
            }
        }
    }
}
