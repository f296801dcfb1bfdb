/*
 * Finds, connects to and checks a Bluetooth device, then hands over to MainActivity. onResume
 * turns the adapter on or prepares the shared chat service, and starts a scan when not connected
 * (step 0). The receiver takes the first device whose name matches, stores the product type and
 * asks Comm to connect (step 1). The service's connected state leads to step 2, which sends a
 * random handshake and, 1.2 s later, sets Public.b_unauthorised from the reply and opens
 * MainActivity. A 10 s timer offers a retry when nothing matched.
 */
package com.beldevik.blemotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevik.common.BluetoothChatService;
import com.beldevik.common.Comm;
import com.beldevik.common.Data;
import com.beldevik.common.Public;

import java.util.Random;

public class ConnectActivity extends Activity 
{
	public Handler handler = null;
	/**
	 * Picks the screen state drawn by set_step: 0 searching, 1 device found and connecting, 2
	 * connected. It is set just before each set_step call.
	 */
	public int step;
	public TextView lbl_result;
	public TextView lbl_status;
	public ProgressBar progress;
	public ImageView img_device;
	public ImageView img_check_white;
	public Typeface fontface;
	/**
	 * Set once the receiver matches a device in the current scan. While it is true, further found
	 * devices are ignored. doDiscovery clears it, and run_10s reads it to decide whether to show
	 * the retry dialog.
	 */
	public boolean b_found;
	public RelativeLayout layout_unauthorised;
	
	/**
	 * Holds the expected handshake value minus one until a type 0x03 reply overwrites it with the
	 * device's answer. The delayed check in set_step compares it with the expected value.
	 */
	public byte b3;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);

		// Posts run_10s. onDestroy removes it so the timeout cannot fire after the activity is
		// gone.
		handler = new Handler();
		lbl_result = (TextView)findViewById(R.id.lbl_result);
		progress = (ProgressBar)findViewById(R.id.progress);
		img_device = (ImageView)findViewById(R.id.img_device);
		img_check_white = (ImageView)findViewById(R.id.img_white_check);
		lbl_status = (TextView)findViewById(R.id.lbl_status);
		layout_unauthorised = (RelativeLayout)findViewById(R.id.layout_unauthorised);
		
		fontface = Typeface.createFromAsset(getAssets(), "fonts/KlavikaRegular-TF.otf");
		lbl_result.setTypeface(fontface);
		lbl_status.setTypeface(fontface);

		// Both broadcasts go to the same receiver, and onDestroy unregisters it.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);
		
		// Already connected from an earlier visit, so this goes straight to MainActivity. onResume
		// then skips the search because is_connected is true.
		if (Comm.is_connected())
		{
			Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.e("", "onResume");
		if (Public.b_force_quit)
		{
			finish();
			return;
		}
		
		if (Public.b_unauthorised)
			layout_unauthorised.setVisibility(View.VISIBLE);
		else
			layout_unauthorised.setVisibility(View.INVISIBLE);
		
    	// The enable request returns through onActivityResult with Comm.REQUEST_ENABLE_BT, and
    	// setupChat runs there instead of here.
    	if (!Comm.mBluetoothAdapter.isEnabled()) 
    	{
        	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	startActivityForResult(enableIntent, Comm.REQUEST_ENABLE_BT);
    	} 
    	else 
    	{
			setupChat();
        }
    	// The service is shared, so this screen points it at its own mHandler on each resume. Read
    	// frames and state changes then arrive here while the screen is in front.
    	if (Comm.mChatService != null)
    		Comm.mChatService.SetHandler(mHandler);
    	
		if (!Comm.is_connected())
		{
			step = 0;
			set_step();
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		handler.removeCallbacks(run_10s);
		if (Comm.mBluetoothAdapter != null)
			Comm.mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

    public void setupChat() 
    {
    	// The chat service lives in Comm and is created here only when none exists yet.
    	if (Comm.mChatService == null)
    	{
    		Comm.mChatService = new BluetoothChatService(this, mHandler);
    	}
    	
    	// start the service only while it is idle
    	if ((Comm.mChatService != null) && (Comm.mChatService.getState() == 0)) 
    	{
    		Comm.mChatService.start();
        }
    }
    
	// The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            // MESSAGE_READ carries received bytes in obj and their count in arg1. Only 6-byte frames
            // starting 0xff 0x55 0x02 are read; byte 3 selects the kind and byte 4 holds the
            // value.
            case Comm.MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                int len = msg.arg1;
                if (len == 6)
                {
                	// Java bytes are signed, so 0xff is stored as -1. Byte 0 must be masked to
                	// compare equal to the int 0xff.
                	if (((readBuf[0] & 0xff) == 0xff) && (readBuf[1] == 0x55) && (readBuf[2] == 0x02))
                	{
                		if (readBuf[3] == 0x01)	// battery response
                		{
                			Data.battery = readBuf[4];
                			Comm.send_battery_reply();
                			// The alert shows once per low spell. The flag clears only when the
                			// level rises above 5. Example: 4 gives an alert, a later 3 stays
                			// silent, 6 clears the flag, and a following 5 alerts again.
                			if (Data.battery > 5)
                				Public.b_battery_prompted = false;
                			if ((Data.battery <= 5) && !Public.b_battery_prompted)
                			{
                				Public.b_battery_prompted = true;
                				Public.ShowAlert(getString(R.string.warning), getString(R.string.please_charging), ConnectActivity.this);
                			}
                		}
                		if (readBuf[3] == 0x03)	// handshake response
                		{
                			b3 = readBuf[4]; 
                		}
                	}
                }
                break;
            case Comm.MESSAGE_CONNECT_FAILED:
            {
                // A failed connection shows a dialog that cannot be dismissed by tapping outside
                // it. Its only button closes this screen.
                new AlertDialog.Builder(ConnectActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.warning))
                .setCancelable(false)
                .setMessage(getString(R.string.device_connected_failed))
                .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() 
                				{
                            		@Override
                            		public void onClick(DialogInterface dialog, int id) {
                            			dialog.cancel();
                            			finish();
                            		}
                            	}).show();
            	break;
            }
            case Comm.MESSAGE_STATE_CHANGE:
            {
	            switch (msg.arg1)
	            {
		            // Only the connected state is handled; other states leave the screen as it is.
		            // Step 2 sends the handshake.
		            case 3:	// connected
		            {
		        		step = 2;
		        		set_step();
		            	break;
		            }
	            }
            	break;
            }
            }
        }
    };
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.e("", "onActivityResult");
		switch (requestCode) 
		{
		case Comm.REQUEST_ENABLE_BT:
			// Refusing to turn Bluetooth on closes this screen, since no scan can run without it.
			if (resultCode == Activity.RESULT_OK) 
			{
				setupChat();
			} 
			else 
			{
				finish();
			}
			break;
		}
	}
	
	/**
	 * Cancels any running scan before starting a new one and clears b_found so the timeout judges
	 * this scan only. Every call re-arms the 10 s timeout, dropping one still pending.
	 */
	private void doDiscovery()
	{
	    if (Comm.mBluetoothAdapter.isDiscovering()) 
	    {
	    	Comm.mBluetoothAdapter.cancelDiscovery();
	    }
	    
	    b_found = false;
	    Comm.mBluetoothAdapter.startDiscovery();
	    handler.removeCallbacks(run_10s);
	    handler.postDelayed(run_10s, 10000);
	}
	
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        if (intent != null)
	        {
		    	String action = intent.getAction();
		    	if (action != null)
		    	{
		    		// When discovery finds a device; after a match, later finds are ignored
		    		if (BluetoothDevice.ACTION_FOUND.equals(action) && !b_found) 
		    		{
		    			// Get the BluetoothDevice object from the Intent
		    			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    			{
		    				// Devices without a name never match. Names compare ignoring case. The
		    				// first and third names give product_type 0 and the second gives 1,
		    				// and set_step uses that to pick the device image.
		    				if (device.getName() != null)
		    				{
		    					if (device.getName().equalsIgnoreCase("NEA"))
		    					{
		    						Data.product_type = 0;
		    						b_found = true;
		    					}
		    					else
		    					if (device.getName().equalsIgnoreCase("ZEKI"))
		    					{
		    						Data.product_type = 1;
		    						b_found = true;
		    					}
		    					else
		    					if (device.getName().equalsIgnoreCase("Dull-SPP"))
		    					{
		    						Data.product_type = 0;
		    						b_found = true;
		    					}
		    				}
		    			}
		    			if (b_found)
		    			{
		    				// Discovery is cancelled before connecting.
		    				if (Comm.mBluetoothAdapter != null)
		    					Comm.mBluetoothAdapter.cancelDiscovery();
		    				Comm.connectDevice(device.getAddress(), false);
		    				// The screen moves to "connecting" right after the request. The
		    				// success screen waits for the service's connected state change.
		    				step = 1;
		    				set_step();
		    			}
		    					    		        		
		    		} 
		    		else 
		    		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
		    		{
		    			// nothing to do here; the 10 s timeout handles a failed search
		    		}
		    	}
	        }
	    }
    };
    
	public void set_step()
	{
		if (step == 0)
		{
			progress.setVisibility(ProgressBar.VISIBLE);
			img_device.setVisibility(View.INVISIBLE);
			lbl_result.setVisibility(View.INVISIBLE);
			img_check_white.setVisibility(View.INVISIBLE);
			lbl_status.setText(getString(R.string.searching_device));
			// Each entry into step 0 starts a new scan and a fresh 10 s timeout.
			doDiscovery();
		}
		else
		if (step == 1)
		{
			progress.setVisibility(ProgressBar.INVISIBLE);
			// product_type 0 shows device_1; any other value shows device_2.
			if (Data.product_type == 0)
				img_device.setImageResource(R.drawable.device_1);
			else
				img_device.setImageResource(R.drawable.device_2);
			img_device.setVisibility(View.VISIBLE);
			lbl_result.setVisibility(View.VISIBLE);
			lbl_result.setText(getString(R.string.device_found));
			lbl_status.setText(getString(R.string.connect_device));
		}
		else
		if (step == 2)
		{
			progress.setVisibility(ProgressBar.INVISIBLE);
			img_device.setVisibility(View.VISIBLE);
			img_check_white.setVisibility(View.VISIBLE);
			lbl_result.setVisibility(View.VISIBLE);
			lbl_result.setText(getString(R.string.device_connected_successfully));
			lbl_status.setText(getString(R.string.welcome_and_enjoy));

    		// make handshake code
    		Random r = new Random();
    		// nextInt(254) gives 0..253, so each byte is 1..254 and never 0 or 255.
    		final byte[] buffer = {(byte) (r.nextInt(254) + 1), (byte) (r.nextInt(254) + 1)};
    		byte val = Public.F_GetRandom7(buffer[0], buffer[1]);
    		// b3 starts one below the expected value, so the check fails unless a 0x03 reply
    		// carrying that value arrives within 1200 ms. The subtraction wraps: val 0x00 gives b3
    		// 0xff.
    		b3 = (byte)(val - 1);
    		Comm.send_handshake(buffer);

    		Handler handler_temp = new Handler();
    		handler_temp.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				// Only the low 8 bits are compared. The result is stored in
    				// Public.b_unauthorised, which other screens read on resume to show the
    				// overlay. MainActivity opens whether or not the check passed.
    				if ((b3 & 0xff) == (val & 0xff))
    					Public.b_unauthorised = false;
    				else
    					Public.b_unauthorised = true;
    				if (Public.b_unauthorised)
    					layout_unauthorised.setVisibility(View.VISIBLE);
    				else
    					layout_unauthorised.setVisibility(View.INVISIBLE);
        			Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
        			startActivity(intent);
    			}
    		}, 1200);
		}
	}
    
    public Runnable run_10s = new Runnable()
    {
        @Override
        public void run() 
        {
        	// Runs 10 s after the last doDiscovery. It stops a scan still running, even when a
        	// device was found.
        	if (Comm.mBluetoothAdapter.isDiscovering()) 
        	{
        		Comm.mBluetoothAdapter.cancelDiscovery();
        	}
        	// When a device was found, the timeout does nothing more and the screen stays on the
        	// connecting state.
        	if (b_found == false)
        	{
        		progress.setVisibility(ProgressBar.INVISIBLE);
				img_device.setVisibility(View.INVISIBLE);
				lbl_result.setVisibility(View.INVISIBLE);
				lbl_status.setText(getString(R.string.searching_device));
				
                new AlertDialog.Builder(ConnectActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.warning))
                .setCancelable(false)
                .setMessage(getString(R.string.no_device_found_retry))
                .setPositiveButton(getString(R.string.retry), 
				                new DialogInterface.OnClickListener() 
				                {
									@Override
									public void onClick(DialogInterface dialoginterface, int i) 
									{
										// Retry goes back to step 0, which starts a new scan and a
										// new timeout.
										step = 0;
										set_step();
									}
								})
								.setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() 
                				{
                            		@Override
                            		public void onClick(DialogInterface dialog, int id) {
                            			dialog.cancel();
                            			finish();
                            		}
                            	}).show();
        	}
        }
    };
    
}
