/*
 * Shows the battery charge as a percentage and as a ten-segment bar made of the labels lbl_1 to
 * lbl_10. The display is redrawn from Data.battery in two ways: on every message its Handler
 * receives once onResume hands it to Comm.mChatService, and by a Runnable that redraws every 2000
 * ms from onCreate until onDestroy removes it. Packet parsing and the once-per-drop low-charge
 * alert match the settings screen and share the Public.b_battery_prompted flag.
 */
package com.beldevik.blemotor;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevik.common.Comm;
import com.beldevik.common.Data;
import com.beldevik.common.Public;

public class SettingsBatteryActivity extends Activity {
	public Button btn_back;
	public TextView lbl_title,				lbl_battery_status,					lbl_battery_percent,
					lbl_1,			lbl_2,	lbl_3,		lbl_4,	lbl_5,
					lbl_6,			lbl_7,	lbl_8,		lbl_9,	lbl_10;
	
	public RelativeLayout layout_unauthorised;

	/**
	 * Created in onCreate on the main thread and used only to schedule run_battery.
	 */
	public Handler handler;
	public Typeface fontface;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_battery);

		btn_back   = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				SettingsBatteryActivity.this.finish();
			}
		});

		lbl_title  = (TextView)findViewById(R.id.lbl_title);
		lbl_battery_status = (TextView)findViewById(R.id.lbl_battery_status);
		lbl_battery_percent = (TextView)findViewById(R.id.lbl_battery_percent);
		
		lbl_1 = (TextView)findViewById(R.id.lbl_1);
		lbl_2 = (TextView)findViewById(R.id.lbl_2);
		lbl_3 = (TextView)findViewById(R.id.lbl_3);
		lbl_4 = (TextView)findViewById(R.id.lbl_4);
		lbl_5 = (TextView)findViewById(R.id.lbl_5);
		lbl_6 = (TextView)findViewById(R.id.lbl_6);
		lbl_7 = (TextView)findViewById(R.id.lbl_7);
		lbl_8 = (TextView)findViewById(R.id.lbl_8);
		lbl_9 = (TextView)findViewById(R.id.lbl_9);
		lbl_10 = (TextView)findViewById(R.id.lbl_10);
		
		layout_unauthorised = (RelativeLayout)findViewById(R.id.layout_unauthorised);
	
		handler = new Handler();
		
		fontface = Typeface.createFromAsset(getAssets(), "fonts/KlavikaRegular-TF.otf");
		lbl_title.setTypeface(fontface);
		lbl_battery_status.setTypeface(fontface);
		lbl_battery_percent.setTypeface(fontface);

		// Draws once right away so the screen does not wait two seconds for the first timer tick.
		show_battery();
		handler.postDelayed(run_battery, 2000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Takes over the chat service's handler while this screen is in front; SettingsActivity
		// re-registers its own when it is resumed after back is pressed.
		if(Comm.mChatService!=null) {
			Comm.mChatService.SetHandler(mHandler);
		}
		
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops run_battery, which would otherwise repost itself after the screen is gone.
		handler.removeCallbacks(run_battery);
	}

	/********************************** Handler for Remote ************************************/
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Comm.MESSAGE_STATE_CHANGE:	// connection state changes are ignored here
				break;

			case Comm.MESSAGE_READ:	// data read
	            byte[] buf = (byte[]) msg.obj;
	            // Same check as the settings screen: arg1 must be 6 and bytes 0 to 3 must be 0xFF
	            // 0x55 0x02 0x01, with the charge in byte 4, acknowledged through
	            // Comm.send_battery_reply.
	            if(msg.arg1 ==6) {
	            	//0			1	2	3	4
	            	//0xFF		0x55	0x02	0x01	Battery%
	            	if((buf[0] & 0xff)==0xFF && buf[1]==0x55 && buf[2]==0x02 && buf[3]==0x01    )
	            	{
	            		Data.battery = buf[4];
	            		Comm.send_battery_reply();
	           	        	
	           	        if( Data.battery>5 )	{
	           	        	Public.b_battery_prompted = false;
	           	        }

	           	        // The flag is shared with SettingsActivity, so an alert already shown
	           	        // there is not repeated here until a reading above 5 re-arms it.
	           	        if( Data.battery<=5 && Public.b_battery_prompted==false )	{
	           	        	Public.b_battery_prompted = true;
	           	        		
	           	        	Public.ShowAlert(getString(R.string.warning), getString(R.string.please_charging), SettingsBatteryActivity.this);
	           	        }
	            	}
	            }
	            
	            // Redraws after every MESSAGE_READ, including packets that fail the battery check.
	            show_battery();
			}
		}
	};

    /**
     * Reposts itself every 2000 ms until the screen is destroyed, so the display also follows
     * changes to Data.battery made outside this handler.
     */
    public Runnable run_battery = new Runnable() {
        public void run() {
        	show_battery();
			handler.postDelayed(run_battery, 2000);
        }
    };
    
    /**
     * Label n is visible only when Data.battery exceeds (n-1)*10. At 35, lbl_1 to lbl_4 show (35
     * is above 0, 10, 20 and 30) and lbl_5 onward hide; at 0 or below all ten hide, and at 91 or
     * more all ten show.
     */
    public void show_battery () {
		lbl_battery_percent.setText(String.format(getString(R.string.percent_), Data.battery));

		lbl_1.setVisibility(((Data.battery <= 0)?View.INVISIBLE:View.VISIBLE));
		lbl_2.setVisibility(((Data.battery <= 10)?View.INVISIBLE:View.VISIBLE));
		lbl_3.setVisibility(((Data.battery <= 20)?View.INVISIBLE:View.VISIBLE));
		lbl_4.setVisibility(((Data.battery <= 30)?View.INVISIBLE:View.VISIBLE));
		lbl_5.setVisibility(((Data.battery <= 40)?View.INVISIBLE:View.VISIBLE));
		lbl_6.setVisibility(((Data.battery <= 50)?View.INVISIBLE:View.VISIBLE));
		lbl_7.setVisibility(((Data.battery <= 60)?View.INVISIBLE:View.VISIBLE));
		lbl_8.setVisibility(((Data.battery <= 70)?View.INVISIBLE:View.VISIBLE));
		lbl_9.setVisibility(((Data.battery <= 80)?View.INVISIBLE:View.VISIBLE));
		lbl_10.setVisibility(((Data.battery <= 90)?View.INVISIBLE:View.VISIBLE));
    }
}
