/*
 * Shows the settings menu: a back button, a button that opens the battery screen, the app version
 * and an overlay shown while Public.b_unauthorised is set. On each resume it hands its own Handler
 * to Comm.mChatService. That handler logs connection state changes and parses battery packets into
 * Data.battery, raising a low-charge alert once per drop to 5 or below.
 */
package com.beldevik.blemotor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevik.common.Comm;
import com.beldevik.common.Data;
import com.beldevik.common.Public;

public class SettingsActivity extends Activity {
	public Button btn_back,					btn_battery;
	public TextView lbl_title,				lbl_version;

	public RelativeLayout layout_unauthorised;

	public Typeface fontface;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		lbl_title  = (TextView)findViewById(R.id.lbl_title);
		btn_back   = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				SettingsActivity.this.finish();
			}
		});

		btn_battery   = (Button) findViewById(R.id.btn_battery);
		btn_battery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				Intent i = new Intent(SettingsActivity.this, SettingsBatteryActivity.class);
				startActivity(i);
			}
		});

		// Greys the label while pressed and restores white on release or cancel; returning false
		// lets the click listener still receive the tap.
		btn_battery.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v,MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)	{
					btn_battery.setTextColor(Color.GRAY);
				}
				else if(event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP )	{
					btn_battery.setTextColor(Color.WHITE);
				}
				return false;
			}			
		});

		layout_unauthorised = (RelativeLayout)findViewById(R.id.layout_unauthorised);

		lbl_version = (TextView)findViewById(R.id.lbl_version);
		lbl_version.setText(String.format(getString(R.string.version_), Public.getAppVersionName(this)));
		
		fontface = Typeface.createFromAsset(getAssets(), "fonts/KlavikaRegular-TF.otf");
		lbl_title.setTypeface(fontface);
		lbl_version.setTypeface(fontface);
		btn_battery.setTypeface(fontface);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registered on every resume because SettingsBatteryActivity registers its own handler
		// in its onResume, so coming back to this screen must take the messages back.
		if(Comm.mChatService!=null) {
			Comm.mChatService.SetHandler(mHandler);
		}	
		
		// INVISIBLE rather than GONE keeps the overlay's layout space while it is hidden.
		if( Public.b_unauthorised)	{
			layout_unauthorised.setVisibility(View.VISIBLE);
		}
		else	{
			layout_unauthorised.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/********************************** Handler for Remote ************************************/
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Comm.MESSAGE_STATE_CHANGE:	// connection state changed
				// arg1 carries the state code: 3 connected, 2 connecting, 1 and 0 disconnected;
				// any other value is ignored.
				switch (msg.arg1) {
				case 3:
					Log.e("","Connected-----OK");
					break;
				case 2:
					Log.e("","Connecting-----");
					break;
				case 1:
				case 0:
					Log.e("","Disconnected..");
					break;
				}
				break;

			case Comm.MESSAGE_READ:	// data read
	            byte[] buf = (byte[]) msg.obj;
	            // Only messages with arg1 of 6 are checked. The header bytes 0xFF 0x55 0x02 0x01
	            // mark a battery report whose fifth byte is the charge, and each accepted report
	            // is answered through Comm.send_battery_reply.
	            if(msg.arg1 ==6) {
	            	//0			1	2	3	4
	            	//0xFF		0x55	0x02	0x01	Battery%
	            	if((buf[0] & 0xff)==0xFF && buf[1]==0x55 && buf[2]==0x02 && buf[3]==0x01    )
	            	{
	            		Data.battery = buf[4];
	            		Comm.send_battery_reply();
	           	        	
	           	        // b_battery_prompted makes the alert fire once per drop: readings 6, 5, 4,
	           	        // 7, 3 alert at 5, stay quiet at 4, re-arm at 7 and alert again at 3.
	           	        if( Data.battery>5 )	{
	           	        	Public.b_battery_prompted = false;
	           	        }

	           	        if( Data.battery<=5 && Public.b_battery_prompted==false )	{
	           	        	Public.b_battery_prompted = true;
	           	        	Public.ShowAlert(getString(R.string.warning), getString(R.string.please_charging), SettingsActivity.this);
	           	        }
	            	}
	            }
			}
		}
	};
}
