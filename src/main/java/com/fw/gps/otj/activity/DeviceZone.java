/*
 * Shows the geofences of the currently selected device as a list and lets the user add, edit or
 * delete them. GetData asks the "GetGeofence" service with request code 0, and onWebServiceReceive
 * parses the reply into the shared Zone list that MyListAdapter draws, with circular (fenceType
 * "0") and polygon rows laid out differently. The add chooser and the row edit buttons open
 * DeviceZoneEdit for a result, and a result code of 1 reloads the list. Deleting sends
 * "DelGeofence" with request code 1, and a reply of 1 reloads the list as well.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Zone;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.map.FMapView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DeviceZone extends BActivity implements WebService.WebServiceListener {
	private ListView listView;
	private MyListAdapter myListAdapter;

	/**
	 * Position of the row whose edit or delete button was last pressed, read later by the click
	 * handlers; GetData resets it to -1 before each reload.
	 */
	private int selectItem = -1;

	/**
	 * Zones parsed from the last "GetGeofence" reply; the adapter reads it directly, so each
	 * change must be followed by notifyDataSetChanged.
	 */
	private List<Zone> list;

	/**
	 * Opens the add-geofence chooser when a "com.fw.gps.refresh" broadcast arrives; it only
	 * receives while the activity is between onResume and onPause.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.refresh")) {
				dialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_zone);

		list = new LinkedList<Zone>();

		listView = (ListView) findViewById(R.id.devicezone_listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog();
			}
		});

		GetData();
	}

	private void GetData() {
		selectItem = -1;
		// Request code 0 marks this as the list fetch, so onWebServiceReceive can tell it from a
		// delete reply, which uses code 1.
		WebService webservice = new WebService(this, 0, true, "GetGeofence", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("MapType", FMapView.getYWCoorType());
		webservice.addWebServiceListener(this);
		webservice.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String webServiceName, int requestCode, String data) {
		// Code 0 is the geofence list; any other code is taken as a delete reply whose body is a
		// plain integer.
		if (requestCode == 0) {
			try {
				JSONObject jsonObject = new JSONObject(data);

				// The list is cleared before the state is checked, so a non-zero state or a parse
				// failure leaves fewer or no rows rather than stale ones.
				list.clear();
				if (jsonObject.getInt("state") == 0) {
					JSONArray geofences = jsonObject.getJSONArray("geofences");
					for (int i = 0, l = geofences.length(); i < l; i++) {
						JSONObject fence = geofences.getJSONObject(i);
						// Entries without a fenceType are skipped because getView chooses the row
						// layout from that field.
						if (!fence.has("fenceType")) {
							continue;
						}
						Zone zone = new Zone();
						zone.id = fence.getInt("geofenceID");
						zone.fenceType = fence.getString("fenceType");
						zone.name = fence.getString("fenceName");
						zone.lng = fence.getString("lng");
						zone.lat = fence.getString("lat");
						zone.radius = fence.getString("radius");
						zone.address = fence.getString("address");
						// isAlarm is read only when present and non-empty; otherwise the Zone
						// keeps its default value.
						if (fence.has("isAlarm") && fence.getString("isAlarm").length() > 0) {
							zone.isAlarm = fence.getInt("isAlarm");
						}
						zone.createTime = fence.getString("createTime");

						// A points value of length 2 or less, such as "[]", holds no vertices and
						// leaves zone.points unset.
						if (fence.getString("points").length() > 2) {
							String points = fence.getString("points");
							// Strips the outer brackets and marks object boundaries with ';' so
							// each vertex can be parsed on its own, e.g.
							// [{"lat":"1","lng":"2"},{"lat":"3","lng":"4"}] becomes two objects
							// and zone.points ends up "1,2|3,4".
							points = points.substring(1, points.length() - 1).replace("},{", "};{");
							String[] parts = points.split(";");

							for (int n = 0; n < parts.length; n++) {
								JSONObject jo = new JSONObject(parts[n]);
								if (n == 0) {
									zone.points = jo.getString("lat") + "," + jo.getString("lng");
								} else {
									zone.points = zone.points + "|" + jo.getString("lat") + "," + jo.getString("lng");
								}
							}
						}

						list.add(zone);
					}
				} else if (jsonObject.getInt("state") == 2002) {
					// State 2002 opens the add chooser instead of filling the list.
					dialog();
				}

				// Runs for every state, so an emptied list is redrawn as empty.
				myListAdapter.notifyDataSetChanged();

			} catch (JSONException e) {
				// Zones parsed before the failing entry stay in the list and are still shown.
				e.printStackTrace();
				myListAdapter.notifyDataSetChanged();
			}
		} else {
			// A reply of 1 counts as a successful delete and reloads the list; any other number
			// only shows the failure toast.
			if (Integer.parseInt(data) == 1) {
				GetData();
				Toast.makeText(this, R.string.deleteSuccess, 3000).show();
			} else {
				Toast.makeText(this, R.string.deleteFailed, 3000).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is ignored; a result code of 1 from DeviceZoneEdit reloads the list.
		if (1 == resultCode) {
			this.GetData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration in onResume so the receiver is never left registered while
		// paused.
		unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.refresh");
		registerReceiver(refreshReceiver, filter);
	}

	/**
	 * Builds a chooser with three stacked buttons: circular starts DeviceZoneEdit with fenceType
	 * "0", polygon with "1", both with New set to true, and cancel just closes it.
	 */
	protected void dialog() {
		LinearLayout layout = new LinearLayout(this);
		Button bnNew, bnPolygon, bnCancel;
		bnNew = new Button(this);
		bnPolygon = new Button(this);
		bnCancel = new Button(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Each button fills the width, is 40dp high and sits 10dp below the one before; the same
		// params object is shared by all three.
		LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dip2px(40f), 1);
		fp.setMargins(0, dip2px(10f), 0, 0);
		bnNew.setText(getResources().getString(R.string.Circular_Geofence));
		bnPolygon.setText(getResources().getString(R.string.Polygon_Geofence));
		bnCancel.setText(getResources().getString(R.string.cancel));
		bnNew.setBackgroundResource(R.mipmap.ic_insbox_white);
		bnPolygon.setBackgroundResource(R.mipmap.ic_insbox_white);
		bnCancel.setBackgroundResource(R.mipmap.ic_insbox_white);

		layout.setPadding(dip2px(10f), 0, dip2px(10f), dip2px(10f));
		layout.addView(bnNew, fp);
		layout.addView(bnPolygon, fp);
		layout.addView(bnCancel, fp);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// The dialog is created and held in a final local before the listeners are attached, so
		// each button can dismiss it after starting the editor.
		final AlertDialog dialog = builder.create();
		dialog.show();
		bnNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("New", true);
				intent.putExtra("fenceType", "0");
				intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
				startActivityForResult(intent, 0);
				dialog.dismiss();
			}
		});

		bnPolygon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("New", true);
				intent.putExtra("fenceType", "1");
				intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
				startActivityForResult(intent, 0);
				dialog.dismiss();
			}
		});

		bnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Converts dp to pixels with rounding, e.g. density 2.0 and 40dp gives 80 + 0.5, cast down to
	 * 80.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// list view
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// The count follows the shared list, so it changes as soon as the list is cleared or
			// refilled.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; circular fences show the radius and address,
			// while the other branch hides both for polygons.
			if (list.get(position).fenceType.equals("0")) {
				RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.activity_device_zone_list_item, parent, false);
				((ImageView) layout.findViewById(R.id.iv_icon)).setBackgroundResource(R.mipmap.circular_img);
				((LinearLayout) layout.findViewById(R.id.ll_radius)).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(R.id.tv_name)).setText(list.get(position).name);
				((TextView) layout.findViewById(R.id.tv_radius)).setText(list.get(position).radius + "m");
				((TextView) layout.findViewById(R.id.tv_address)).setText(list.get(position).address);
				CheckBox checkBox = (CheckBox) layout.findViewById(R.id.cb_enable);
				// The checkbox only displays the alarm flag (1 means checked) and is disabled so
				// it cannot be toggled here.
				checkBox.setChecked(list.get(position).isAlarm == 1 ? true : false);
				checkBox.setEnabled(false);
				layout.findViewById(R.id.ll_edit).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The position is stored in the field so the edit extras below read the
						// zone at the time of the click.
						selectItem = position;
						Intent intent = new Intent();
						// Passes every stored field with New set to false so DeviceZoneEdit opens
						// the existing fence instead of creating one.
						intent.putExtra("fenceType", list.get(selectItem).fenceType);
						intent.putExtra("id", list.get(selectItem).id);
						intent.putExtra("New", false);
						intent.putExtra("name", list.get(selectItem).name);
						intent.putExtra("lat", list.get(selectItem).lat);
						intent.putExtra("lng", list.get(selectItem).lng);
						intent.putExtra("radius", list.get(selectItem).radius);
						intent.putExtra("isAlarm", list.get(selectItem).isAlarm);
						intent.putExtra("points", list.get(selectItem).points);
						intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
						startActivityForResult(intent, 0);
					}
				});
				layout.findViewById(R.id.ll_remove).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectItem = position;
						// Asks for confirmation first; only the confirm button sends the delete
						// request.
						AlertDialog dialog = new AlertDialog.Builder(DeviceZone.this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								}).create();
						dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Request code 1 routes the reply to the delete branch of
								// onWebServiceReceive.
								WebService webservice = new WebService(DeviceZone.this, 1, true, "DelGeofence");
								HashMap<String, Object> params = new HashMap<String, Object>();
								// The fence is looked up through selectItem, which was set when
								// the remove button was pressed.
								params.put("GeofenceID", list.get(selectItem).id);
								params.put("DeviceID", AppData.GetInstance(DeviceZone.this).getSelectedDevice());
								webservice.addWebServiceListener(DeviceZone.this);
								webservice.SyncGet(params);
								dialog.dismiss();
							}
						});
						dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
				return layout;
			} else {
				// Polygon row: same layout, but a polygon icon, with the radius block and address
				// hidden.
				RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.activity_device_zone_list_item, parent, false);
				((ImageView) layout.findViewById(R.id.iv_icon)).setBackgroundResource(R.mipmap.polygon_img);
				((LinearLayout) layout.findViewById(R.id.ll_radius)).setVisibility(View.GONE);
				((TextView) layout.findViewById(R.id.tv_name)).setText(list.get(position).name);
				((TextView) layout.findViewById(R.id.tv_radius)).setText(list.get(position).radius + "m");
				// The address is still set before hiding, so the view holds the value even though
				// it is not shown.
				TextView addr = ((TextView) layout.findViewById(R.id.tv_address));
				addr.setText(list.get(position).address);
				addr.setVisibility(View.GONE);
				CheckBox checkBox = (CheckBox) layout.findViewById(R.id.cb_enable);
				checkBox.setChecked(list.get(position).isAlarm == 1 ? true : false);
				checkBox.setEnabled(false);
				// Same edit extras as the circular branch, including the points string built while
				// parsing the reply.
				layout.findViewById(R.id.ll_edit).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectItem = position;
						Intent intent = new Intent();
						intent.putExtra("id", list.get(selectItem).id);
						intent.putExtra("id", list.get(selectItem).id);
						intent.putExtra("New", false);
						intent.putExtra("name", list.get(selectItem).name);
						intent.putExtra("lat", list.get(selectItem).lat);
						intent.putExtra("lng", list.get(selectItem).lng);
						intent.putExtra("radius", list.get(selectItem).radius);
						intent.putExtra("isAlarm", list.get(selectItem).isAlarm);
						intent.putExtra("fenceType", list.get(selectItem).fenceType);
						intent.putExtra("points", list.get(selectItem).points);
						intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
						startActivityForResult(intent, 0);
					}
				});
				layout.findViewById(R.id.ll_remove).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectItem = position;
						AlertDialog dialog = new AlertDialog.Builder(DeviceZone.this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								}).create();
						dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Same delete request as the circular branch, keyed by the fence
								// id and the selected device.
								WebService webservice = new WebService(DeviceZone.this, 1, true, "DelGeofence");
								HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("GeofenceID", list.get(selectItem).id);
								params.put("DeviceID", AppData.GetInstance(DeviceZone.this).getSelectedDevice());
								webservice.addWebServiceListener(DeviceZone.this);
								webservice.SyncGet(params);
								dialog.dismiss();
							}
						});
						dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
				return layout;
			}
		}
	}
}
