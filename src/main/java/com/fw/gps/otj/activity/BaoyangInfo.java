/*
 * Edits a single maintenance record for the selected device: a name plus a fixed list of rows
 * (currency, date, contact details, mileage, fourteen part checks with costs, others, total cost)
 * shown in a ListView. onCreate builds the rows through addItem into both an ordered list and a
 * key-indexed map, then either stamps today's date for a new record or loads an existing one
 * through getData. Tapping a row opens an editor chosen by the row's type, writes the result into
 * that row and redraws the list. Submit checks four required values, flattens every non-separator
 * row into request parameters and sends them to "SaveMaintain".
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose rows live in list (display order) and dict (lookup by key1). Both hold the same
 * BaoyangItem objects, so an edit made through either is seen by the other.
 */
public class BaoyangInfo extends BActivity {
	private TextView tv_name;
	private ListView listView;
	/**
	 * Renders list. It must be told to redraw (notifyDataSetChanged) after any row value changes.
	 */
	private MyListAdapter myListAdapter;	
	/**
	 * Order matters: ReSumTotal reads rows 12 to 25 and writes row 28 by index, so the addItem
	 * calls in onCreate fix these positions.
	 */
	private List<BaoyangItem> list;
	private HashMap<String, BaoyangItem> dict;
	
	/**
	 * One pattern serves three places: parsing the stored date before opening the picker,
	 * formatting the picked date, and formatting today's date for a new record.
	 */
	SimpleDateFormat sdfdate=new SimpleDateFormat("yyyy/MM/dd");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_baoyanginfo);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		 		// 0 is RESULT_CANCELED, so the caller can tell a back press apart from a save
		 		// (-1).
		 		setResult(0);
		     	finish();
			}
		});

		tv_name = (TextView) findViewById(R.id.tv_name);
		listView = (ListView) findViewById(R.id.listView);
		list = new LinkedList<BaoyangItem>();
		dict = new HashMap<String, BaoyangItem>();
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
				// The adapter adds no headers and getCount is list.size(), so a click position
				// indexes list directly.
				final BaoyangItem bi=list.get(position);
				final Calendar calendar= Calendar.getInstance();
 				// The row type picks the editor: 1, 12 and 13 get a text box, 10 a currency
 				// spinner, 11 a date picker. Separators (-1) and the toggle rows (20), which
 				// handle their own button, fall to default and do nothing.
 				switch (bi.type) {
					case 1:
					case 12:
					case 13:
					{		
						LinearLayout ll=new LinearLayout(BaoyangInfo.this);
						ll.setOrientation(LinearLayout.VERTICAL);
							
							 final EditText edit = new EditText(BaoyangInfo.this);
							 edit.setFocusable(true);
							 // 12 limits the keyboard to phone input and 13 to decimal numbers.
							 // Type 1 keeps the default free-text input.
							 if(bi.type==12)
							 {
								 edit.setInputType(InputType.TYPE_CLASS_PHONE);
							 }
							 else if(bi.type==13)
							 {
								 edit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
							 }
							 if(bi.value1!=null&&bi.value1.length()>0)
								 edit.setText(bi.value1);
							 ll.addView(edit);
	
							 AlertDialog.Builder builder = new AlertDialog.Builder(BaoyangInfo.this);
							 builder.setTitle(bi.name).setView(ll)
						   .setNegativeButton(getString(R.string.cancel),
								   new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int whichButton) {

										   dialog.dismiss();
									   }
								   })
								   .setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
										   // Written only on confirm, so cancelling leaves the old
										   // value in place.
										   bi.value1=edit.getText().toString();
										   myListAdapter.notifyDataSetChanged();

									   }
								   });
							 builder.create();
						     builder.show();
						}
					break;		
					case 10:
					{
						LinearLayout ll=new LinearLayout(BaoyangInfo.this);
						ll.setOrientation(LinearLayout.VERTICAL);
							
							
							final String[] currency={"USD","GBP","EUR","AUD","RUB","BRL","JPY","CAD","KRW","CNY"};
							
							ArrayAdapter<String> ad= new ArrayAdapter<String>(BaoyangInfo.this, android.R.layout.simple_spinner_item, currency);
							final Spinner spinner=new Spinner(BaoyangInfo.this);
							spinner.setAdapter(ad);
							
							ll.addView(spinner);
							
							// Preselects the saved code. A value not in the array leaves the
							// spinner at position 0, so confirming would store "USD".
							if(bi.value1!=null&&bi.value1.length()>0)
							{
								for (int i = 0; i < currency.length; i++) {
									if(bi.value1.equals(currency[i]))
									{
										spinner.setSelection(i);
										break;
									}								
								}
							}
	
							 AlertDialog.Builder builder = new AlertDialog.Builder(BaoyangInfo.this);
							 builder.setTitle(bi.name).setView(ll)
						   .setNegativeButton(getString(R.string.cancel),
								   new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int whichButton) {

										   dialog.dismiss();
									   }
								   })
								   .setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
										   // Stores the three-letter code text rather than the
										   // index, matching what the preselect loop compares
										   // against.
										   bi.value1=currency[spinner.getSelectedItemPosition()];
										   myListAdapter.notifyDataSetChanged();
									   }
								   });
							 builder.create();
						     builder.show();						
					}
					break;
					case 11:
					{
						// The calendar starts at now. A stored value that fails to parse with
						// sdfdate is logged, and the picker then opens on today.
						if(bi.value1!=null&&bi.value1.length()>0)
						{
							try{
							  calendar.setTime(sdfdate.parse(bi.value1));
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						
						new DatePickerDialog(BaoyangInfo.this, 
								new DatePickerDialog.OnDateSetListener() {
   									@Override
									public void onDateSet(DatePicker view, int year,
											int monthOfYear, int dayOfMonth) {
											
											// DatePicker and Calendar both count months from zero,
											// so monthOfYear is passed through unchanged.
											calendar.set(Calendar.YEAR, year);
											calendar.set(Calendar.MONTH, monthOfYear);
											calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
											bi.value1=sdfdate.format(calendar.getTime());
											myListAdapter.notifyDataSetChanged();
										
									}
							}, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
					}
					break;
					default:
					break;
				}
	
			}
		});
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation runs in a fixed order: name, then Date, CurrentKM and
				// NextOinlChangeKM, each read through dict. Only the first missing value is
				// reported in a toast.
				if (tv_name.getText().toString().trim() != null && tv_name.getText().toString().trim().length() != 0) {
					BaoyangItem bi=dict.get("Date");
					if(bi.value1!=null&&!bi.value1.equals(""))
					{
						BaoyangItem bi2=dict.get("CurrentKM");
						if(bi2.value1!=null&&!bi2.value1.equals(""))
						{
							BaoyangItem bi3=dict.get("NextOinlChangeKM");
							if(bi3.value1!=null&&!bi3.value1.equals(""))
							{
						WebService ws = new WebService(BaoyangInfo.this, 0, true, "SaveMaintain", true);
						HashMap<String, Object> params = new HashMap<String, Object>();                                             
						// A new record is sent with ID 0. An existing one reuses the "id" extra
						// that getData loaded.
						params.put("ID", getIntent().getBooleanExtra("new", false) ? 0 : getIntent().getIntExtra("id", 0));
						params.put("DeviceID", AppData.GetInstance(BaoyangInfo.this).getSelectedDevice());
						params.put("Name", tv_name.getText().toString());
						
						// Separators are skipped. Types 1 and 10–19 send only key1. Types 2 and
						// 20–29 also send key2. With dateType 1, an empty value goes out as "-1":
						// an unticked Fuelfilter row sends Fuelfilter="-1", and its FuelfilterVal
						// (dateType2 0) is sent as is, even when empty.
						for (int i = 0; i < list.size(); i++) {
							BaoyangItem bi1=list.get(i);
							if(bi1.type==-1)
								continue;
							if(bi1.type==1||(bi1.type>=10&&bi1.type<20))
							{
								if(bi1.dateType1==0)
								{
									params.put(bi1.key1, bi1.value1);
								}
								else if(bi1.dateType1==1)
								{
									if(bi1.value1==null||bi1.value1.equals(""))
									{
										params.put(bi1.key1, "-1");
									}
									else
									{
										params.put(bi1.key1, bi1.value1);
									}
								}
							}
							else if(bi1.type==2||(bi1.type>=20&&bi1.type<30))//bool
							{
								if(bi1.dateType1==0)
								{
									params.put(bi1.key1, bi1.value1);
								}
								else if(bi1.dateType1==1)
								{
									if(bi1.value1==null||bi1.value1.equals(""))
									{
										params.put(bi1.key1, "-1");
									}
									else
									{
										params.put(bi1.key1, bi1.value1);
									}
								}
								
								if(bi1.dateType2==0)
								{
									params.put(bi1.key2, bi1.value2);
								}
								else if(bi1.dateType2==1)
								{
									if(bi1.value2==null||bi1.value2.equals(""))
									{
										params.put(bi1.key2, "-1");
									}
									else
									{
										params.put(bi1.key2, bi1.value2);
									}
								}
							}
						}
						
						params.put("TimeZones", AppData.GetInstance(BaoyangInfo.this).getTimeZone());
						ws.addWebServiceListener(new WebService.WebServiceListener() {

							@Override
							public void onWebServiceReceive(String methodName, int requestCode, String result) {
								// The server reports success with the literal "1". Only then does
								// the screen close with -1 (RESULT_OK). Any other reply keeps the
								// form open for another try.
								if (result.equals("1")) {
									Toast.makeText(BaoyangInfo.this, R.string.saveSucess, Toast.LENGTH_LONG).show();

									setResult(-1);
									finish();
								} else {
									Toast.makeText(BaoyangInfo.this, R.string.savefailed, Toast.LENGTH_LONG).show();
								}
							}
						});
						ws.SyncGet(params);
						
		 				 }
						else
				        {	
							Toast.makeText(BaoyangInfo.this, getResources().getString(R.string.entered_correctly_please)+" \""+getResources().getString(R.string.next_oil_change_km)+"\"",3000).show();
				        }
						}
						else
				        {	
							Toast.makeText(BaoyangInfo.this, getResources().getString(R.string.entered_correctly_please)+" \""+getResources().getString(R.string.current_km)+"\"",3000).show();
				        }
					}
					else
			        {	
						Toast.makeText(BaoyangInfo.this, getResources().getString(R.string.entered_correctly_please)+" \""+getResources().getString(R.string.date)+"\"",3000).show();
			        }
				}
				else
		        {	
					Toast.makeText(BaoyangInfo.this, R.string.add_user_name_is_require,3000).show();
		        }
			}
		});
		

		// Every call appends one row. Separators (type -1) carry no name, image or key and only
		// draw a divider.
		addItem(10,R.string.choose_currency,R.mipmap.ic_add_currency,"ChooseCurrency",0,"",0);
		addItem(-1,0,0,"",0,"",0);

		addItem(11,R.string.date,R.mipmap.ic_add_date,"Date",0,"",0);
		addItem(-1,0,0,"",0,"",0);
		
		addItem(1,R.string.maintenance_point,R.mipmap.ic_add_point,"MagintenancePoint",0,"",0);	
		addItem(1,R.string.contact_person,R.mipmap.ic_add_contact_person,"ContactPerson",0,"",0);	
		addItem(12,R.string.contact_no,R.mipmap.ic_add_contactno,"ContactNo",0,"",0);	
		addItem(-1,0,0,"",0,"",0);
		
		addItem(13,R.string.current_km,R.mipmap.ic_add_current_km,"CurrentKM",0,"",0);	
		addItem(13,R.string.engine_oil_km,R.mipmap.ic_add_oil_km,"EngineOilKM",0,"",0);	
		addItem(13,R.string.next_oil_change_km,R.mipmap.ic_add_oil_km,"NextOinlChangeKM",0,"",0);	
		addItem(-1,0,0,"",0,"",0);
		
		
		// Each part-check row pairs a yes/no value under key1 (dateType 1, so empty maps to "-1")
		// with a cost under key2. That cost is what ReSumTotal adds up.
		addItem(20,R.string.fuel_filter,R.mipmap.ic_add_fuel_filer,"Fuelfilter",1,"FuelfilterVal",0);	
		addItem(20,R.string.oil_filter,R.mipmap.ic_add_oil_filer,"Oilfilter",1,"OilfilterVal",0);	
		addItem(20,R.string.air_cleaner,R.mipmap.ic_add_air_cleaner,"AirCleaner",1,"AirCleanerVal",0);	
		addItem(20,R.string.air_conditioning_filter,R.mipmap.ic_add_air_condition,"AirConditioningfilter",1,"AirConditioningfilterVal",0);	
		addItem(20,R.string.transmission_oil,R.mipmap.ic_add_transmisssion,"TransmissionOil",1,"TransmissionOilVal",0);	
		addItem(20,R.string.brake_fluid,R.mipmap.ic_add_brake_fluid,"BrakeFluid",1,"BrakeFluidVal",0);	
		addItem(20,R.string.steering_oil,R.mipmap.ic_add_steering_oil,"SteeringOil",1,"SteeringOilVal",0);	
		addItem(20,R.string.spark_plug,R.mipmap.ic_add_spark_plug,"SparkPlug",1,"SparkPlugVal",0);	
		addItem(20,R.string.coolant_liquid,R.mipmap.ic_add_coolant,"CoolantLiquid",1,"CoolantLiquidVal",0);	
		addItem(20,R.string.brake_block,R.mipmap.ic_add_brake_block,"BrakeBlock",1,"BrakeBlockVal",0);	
		addItem(20,R.string.brake_disc,R.mipmap.ic_add_brake_disc,"BrakeDisc",1,"BrakeDiscVal",0);	
		addItem(20,R.string.timing_belt,R.mipmap.ic_add_timing_belt,"TimingBelt",1,"TimingBeltVal",0);	
		addItem(20,R.string.car_battery,R.mipmap.ic_add_car_battery,"CarBattery",1,"CarBatteryVal",0);	
		addItem(20,R.string.tire_changing,R.mipmap.ic_add_tire_changing,"TireChanging",1,"TireChangingVal",0);	

		addItem(1,R.string.others,R.mipmap.ic_add_others,"Others",0,"",0);
		addItem(-1,0,0,"",0,"",0);

		addItem(13,R.string.total_cost,R.mipmap.ic_add_total_cost,"ToalCost",0,"",0);	
		
		// dict.get("Date") relies on the Date row having been added just above. Moving this before
		// the addItem calls would throw a NullPointerException.
		if(getIntent().getBooleanExtra("new", false))
		{
			 Calendar calendar1= Calendar.getInstance();
			 dict.get("Date").value1=sdfdate.format(calendar1.getTime());			
		}
		else
		{
			getData(getIntent().getIntExtra("id", 0));	
		}
		myListAdapter.notifyDataSetChanged();		
		
		findViewById(R.id.ll_edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout ll=new LinearLayout(BaoyangInfo.this);
				ll.setOrientation(LinearLayout.VERTICAL);
					
					 final EditText edit = new EditText(BaoyangInfo.this);
					 edit.setFocusable(true);
					 edit.setText(tv_name.getText().toString());
					 ll.addView(edit);

					 AlertDialog.Builder builder = new AlertDialog.Builder(BaoyangInfo.this);
					 builder.setTitle(R.string.name).setView(ll)
				   .setNegativeButton(getString(R.string.cancel),
						   new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int whichButton) {

								   dialog.dismiss();
							   }
						   })
						   .setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int which) {
								   // The name is trimmed here, so the submit check sees the same
								   // text that is shown.
								   tv_name.setText(edit.getText().toString().trim());
							   }
						   });
					 builder.create();
				     builder.show();
			}			
		});	
	}

	/**
	 * Fills rows from the "GetMaintainOne" reply. Keys are copied only when state is 0 and the key
	 * is present. For dateType 1 fields, "-1" becomes empty again, which is the reverse of what
	 * submit does.
	 */
	private void getData(int id){
		WebService ws = new WebService(BaoyangInfo.this, 0, true, "GetMaintainOne");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", id);
		params.put("TimeZones", AppData.GetInstance(BaoyangInfo.this).getTimeZone());
		ws.addWebServiceListener(new WebService.WebServiceListener() {

			@Override
			public void onWebServiceReceive(String methodName, int requestCode, String result) {
				try {
					JSONObject obj=new JSONObject(result);
					int state=obj.getInt("state");
					if(state==0)
					{
						for (int i = 0; i < list.size(); i++) {
							BaoyangItem bi1=list.get(i);
							if(bi1.type==-1)
								continue;
							if(bi1.type==1||(bi1.type>=10&&bi1.type<20))
							{
								if(obj.has(bi1.key1))
								{
									bi1.value1 = obj.getString(bi1.key1);
									if(bi1.dateType1==1&&"-1".equals(bi1.value1))
									{
										bi1.value1="";
									}
								}
							}
							else if(bi1.type==2||(bi1.type>=20&&bi1.type<30))//bool
							{
								if(obj.has(bi1.key1))
								{
									bi1.value1 = obj.getString(bi1.key1);
									if(bi1.dateType1==1&&"-1".equals(bi1.value1))
									{
										bi1.value1="";
									}					
								}
								if(obj.has(bi1.key2))
								{
									bi1.value2 = obj.getString(bi1.key2);
									if(bi1.dateType2==1&&"-1".equals(bi1.value2))
									{
										bi1.value2="";
									}	
								}
							}
						}
						
					}
					// The redraw and the name update run whatever the state. A reply without
					// "Name" throws JSONException, which is caught and logged after the rows are
					// already updated.
					myListAdapter.notifyDataSetChanged();
					tv_name.setText(obj.getString("Name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		ws.SyncGet(params);
	}
	/**
	 * Values start as empty strings, never null. dict is keyed by key1, so all separators share
	 * the key "" and only the last one added stays in dict. The required-field lookups depend on
	 * the literal keys "Date", "CurrentKM" and "NextOinlChangeKM".
	 */
	private void addItem(int type, int name,int image,String key1,int dateType1,String key2,int dateType2) {
		BaoyangItem bi = new BaoyangItem();
		bi.image = image;
		bi.name = name;
		bi.type=type;
		bi.key1=key1;
		bi.key2=key2;
		bi.dateType1=dateType1;
		bi.dateType2=dateType2;
		bi.value1="";
		bi.value2="";
		list.add(bi);
		dict.put(key1, bi);
	}
	
	// Sums the part costs (list rows 12..25) into the total cost row (28)
	private void ReSumTotal()
	{
		// Only type 20 rows with a non-empty cost count. A cost that does not parse is logged and
		// skipped. Example: Fuelfilter "12.5" and Oilfilter "7.5" with all others empty give
		// "20.0" in ToalCost.
		double sum=0;
		for (int i = 12; i < 26; i++) 
		{
			if(list.get(i).type==20)
			{
				try{
					if(list.get(i).value2!=null&&list.get(i).value2.length()>0)
					sum+=Double.parseDouble(list.get(i).value2);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		list.get(28).value1=String.valueOf(sum);
	}
	
	/**
	 * Opens the cost editor for a part-check row. It is reached from the row's cost label or from
	 * the NO button. Saving a valid cost also ticks the row and refreshes the total.
	 */
	private void EditBaoyangItemTextView(final BaoyangItem bi)
	{
		LinearLayout ll=new LinearLayout(BaoyangInfo.this);
		ll.setOrientation(LinearLayout.VERTICAL);
			
			final EditText edit3 = new EditText(BaoyangInfo.this);
			 edit3.setFocusable(true);
			 edit3.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			 if(bi.value2!=null&&bi.value2.length()>0)
				 edit3.setText(bi.value2);
			 ll.addView(edit3);

			 AlertDialog.Builder builder = new AlertDialog.Builder(BaoyangInfo.this);
			 builder.setTitle(bi.name).setView(ll)
		   .setNegativeButton(getString(R.string.cancel),
				   new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int whichButton) {
			
							try {  
							      // Restores mShowing to true so cancel closes the dialog even
							      // after a rejected confirm had cleared it.
							      Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
							      field.setAccessible(true);  
							      field.set(dialog, true);  
							  } catch (Exception e) {  
							      e.printStackTrace();  
							  } 
					   }
				   })
				   .setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
							try {  
							      // Clearing mShowing keeps the dialog open while the input is invalid
							      Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
							      field.setAccessible(true);								      
							      // An empty cost or one of 0 or less is rejected and the dialog
							      // stays up. A non-numeric entry throws from parseDouble and is
							      // caught before anything is stored.
							      if(edit3.getText().toString().length()==0)
							      {
							    	  field.set(dialog, false);    
							    	  return;
							      }
							      if(Double.parseDouble(edit3.getText().toString())<=0)
							      {
							    	  field.set(dialog, false);    
							    	  return;
							      }
							      field.set(dialog, true); 
							      
		    					  // A cost above zero always marks the part as done ("1"), so the
		    					  // total and the YES state change together.
		    					  bi.value1 = "1";
								  bi.value2=edit3.getText().toString();							      
							      ReSumTotal();
							      myListAdapter.notifyDataSetChanged();
							  } catch (Exception e) {  
							      e.printStackTrace();  
							  }  
					   }
				   });
			 builder.create();
		     builder.show();
	}

	/**
	 * Builds every row view from list by type. Each getView inflates a fresh layout, so click
	 * listeners are bound again on every redraw.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row object. Callers use list directly instead
			// of this method.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BaoyangItem bi = list.get(position);

			switch (bi.type) {

				case -1:
					convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.activity_baoyanginfo_item0, parent, false);
				break;
				case 1:
				case 10:
				case 11:
				case 12:
				case 13:{
					RelativeLayout mRelativeLayout = null;
	
					mRelativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.activity_baoyanginfo_item1, parent, false);
					convertView = mRelativeLayout;
					TextView tv_name = (TextView) mRelativeLayout.findViewById(R.id.tv_name);
					TextView tv_value = (TextView) mRelativeLayout.findViewById(R.id.tv_value);
					ImageView iv = (ImageView) mRelativeLayout.findViewById(R.id.iv);
	
					tv_name.setText(bi.name);
					tv_value.setText(bi.value1);
					iv.setImageResource(bi.image);
				}
				break;
				case 2:
				case 20:
				{
					RelativeLayout mRelativeLayout = null;
					
					mRelativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.activity_baoyanginfo_item2, parent, false);
					convertView = mRelativeLayout;
					TextView tv_name = (TextView) mRelativeLayout.findViewById(R.id.tv_name);
					TextView tv_value = (TextView) mRelativeLayout.findViewById(R.id.tv_value);
					Button btn = (Button) mRelativeLayout.findViewById(R.id.btn);
					ImageView iv = (ImageView) mRelativeLayout.findViewById(R.id.iv);
	
					tv_name.setText(bi.name);
					
					// The cost label shows only when a cost exists, for example "(12.5)", and
					// tapping it reopens the cost editor.
					if(bi.value2!=null&&bi.value2.length()>0)
					{
						tv_value.setText("("+bi.value2+")");
						tv_value.setVisibility(View.VISIBLE);
						tv_value.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								EditBaoyangItemTextView(bi);
							}
						});
					}
					else
					{
						tv_value.setVisibility(View.GONE);
					}
					iv.setImageResource(bi.image);
					// YES means value1 is set to something other than "-1" or "0". This is the
					// same test the button handlers use to toggle.
					if (bi.value1 != null && bi.value1 !="" && !bi.value1.equals("-1") &&!bi.value1.equals("0") ) {
						btn.setBackgroundResource(R.mipmap.bg_add_green);
						btn.setText("YES");
					} else {
						btn.setBackgroundResource(R.mipmap.bg_add_gray);
						btn.setText("NO");
					}
					
					// Type 2 simply flips between "1" and "0". Type 20 instead asks for a cost
					// before it turns on.
					if(bi.type==2)
					{
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (bi.value1 != null && bi.value1 !="" &&!bi.value1.equals("-1") &&!bi.value1.equals("0") ) {
									bi.value1 = "0";
								} else {
									bi.value1 = "1";
								}
								myListAdapter.notifyDataSetChanged();
							}
						});		
					}
					else if(bi.type==20)
					{
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Switching a part off also clears its cost, so ReSumTotal drops
								// it from the total before the redraw.
								if (bi.value1 != null && bi.value1 !="" &&!bi.value1.equals("-1") &&!bi.value1.equals("0") ) {
									bi.value1 = "0";
									bi.value2 = "";
								    ReSumTotal();
								    myListAdapter.notifyDataSetChanged();
								} else {
									EditBaoyangItemTextView(bi);
								}
							}
						});
					}
				}
					break;
			}

			return convertView;
		}
	}

	/**
	 * One form row. name and image are resource ids, and type picks both the layout and the
	 * editor. key1/value1 hold the main field, while key2/value2 hold the cost on part-check rows.
	 * A dateType of 1 makes an empty value travel to and from the server as "-1".
	 */
	private class BaoyangItem {
		private int type;
		private int image;
		private int name;
		private String key1;
		private String key2;
		private String value1;
		private String value2;
		
		private int dateType1;
		private int dateType2;
	}
}
