/*
 * Lets the user choose Celsius or Fahrenheit, with two checkboxes acting as a pair in which
 * exactly one is checked. CorF holds the pending choice, read from AppData at start: "C" means
 * Celsius and any other value means Fahrenheit. checkBoxTemperatureUnit1 stands for Celsius and
 * checkBoxTemperatureUnit2 for Fahrenheit. The choice is written back only by the save button, so
 * leaving with back discards any change.
 */
package com.fw.gps.otj.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureUnit extends BActivity implements CompoundButton.OnCheckedChangeListener, WebService.WebServiceListener{
	private CheckBox checkBoxTemperatureUnit1;
	private CheckBox checkBoxTemperatureUnit2;
	private Button button_save;
	private String CorF;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.temperatureunit);
		
		CorF = AppData.GetInstance(this).getCorF();
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	finish();
            }
        });
		
		
		button_save = (Button) this.findViewById(R.id.button_save);
		
		checkBoxTemperatureUnit1 = (CheckBox) this.findViewById(R.id.checkBoxTemperatureUnit1);
		checkBoxTemperatureUnit2 = (CheckBox) this.findViewById(R.id.checkBoxTemperatureUnit2);
		button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the pending unit and closes the screen.
				AppData.GetInstance(TemperatureUnit.this).setCorF(CorF);
				finish();
			}
		});
		// Any stored value other than "C" shows Fahrenheit as selected.
		if( CorF.equals("C") )
		{
			checkBoxTemperatureUnit1.setChecked(true);
			checkBoxTemperatureUnit2.setChecked(false);
		}
		else
		{
			checkBoxTemperatureUnit1.setChecked(false);
			checkBoxTemperatureUnit2.setChecked(true);
		}
		// Both boxes share the same toggle, so a tap on either one flips the unit. With CorF "C",
		// a tap on the already checked Celsius box switches to "F". The setChecked calls override
		// the toggle that the tap itself made.
		checkBoxTemperatureUnit1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( CorF.equals("C") )
				{
					checkBoxTemperatureUnit1.setChecked(false);
					checkBoxTemperatureUnit2.setChecked(true);
					CorF = "F";
				}
				else
				{
					checkBoxTemperatureUnit1.setChecked(true);
					checkBoxTemperatureUnit2.setChecked(false);
					CorF = "C";
				}
			}
		});
		checkBoxTemperatureUnit2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( CorF.equals("C") )
				{
					checkBoxTemperatureUnit1.setChecked(false);
					checkBoxTemperatureUnit2.setChecked(true);
					CorF = "F";
				}
				else
				{
					checkBoxTemperatureUnit1.setChecked(true);
					checkBoxTemperatureUnit2.setChecked(false);
					CorF = "C";
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// State 0 shows the saved message; any other state shows an error, and a JSON error shows
		// nothing.
		try{
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if( state == 0)
			{
				Toast.makeText(TemperatureUnit.this, R.string.saveSucess, 3000).show();
			}
			else
			{
				Toast.makeText(TemperatureUnit.this, R.string.getdataerror, 3000).show();
			}
		}catch( JSONException e)
		{
			e.printStackTrace();
		}
	}

}
