/*
 * Start menu that opens the connect, editor-welcome or settings screen. Each action has two
 * buttons, and tags 1-6 tell them apart. onCreate prepares shared Data and the Bluetooth adapter,
 * then asks for coarse location on API 23 and later, first showing a rationale dialog when the
 * system suggests one. onResume clears the force-quit flag, shows or hides the unauthorised
 * overlay and takes over the chat service's handler. onDestroy stops that service. The touch
 * listener greys both buttons of the pressed pair and turns them all white again on release.
 * mHandler answers battery reports the same way as MainActivity, but without an icon to update.
 */
package com.beldevik.blemotor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.beldevik.common.Comm;
import com.beldevik.common.Data;
import com.beldevik.common.Public;

public class MenuActivity extends Activity {
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	public final int ACCESS_COARSE_LOCATION_REQUEST_CODE = 1;
	
	public Typeface fontface;
	
    public Button btn_remote;
    public Button btn_remote_2;
    public Button btn_editor;
    public Button btn_editor_2;
    public Button btn_settings;
    public Button btn_settings_2;
    
    public RelativeLayout layout_unauthorised;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared data and the Bluetooth adapter are set before the layout is built.
		// getDefaultAdapter returns null on devices without Bluetooth.
		Data.init(this);
		Comm.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		setContentView(R.layout.activity_menu);
		
		btn_remote = (Button)this.findViewById(R.id.btn_menu_remote);
		btn_editor = (Button)this.findViewById(R.id.btn_menu_editor);
		btn_settings = (Button)this.findViewById(R.id.btn_menu_settings);
		btn_remote_2 = (Button)this.findViewById(R.id.btn_menu_remote_2);
		btn_editor_2 = (Button)this.findViewById(R.id.btn_menu_editor_2);
		btn_settings_2 = (Button)this.findViewById(R.id.btn_menu_settings_2);
		// Tags pair the buttons: 1 and 2 are remote, 3 and 4 are editor, 5 and 6 are settings.
		// Both listeners read them back through Integer.parseInt on the tag's string form.
		btn_remote.setTag(1);
		btn_remote_2.setTag(2);
		btn_editor.setTag(3);
		btn_editor_2.setTag(4);
		btn_settings.setTag(5);
		btn_settings_2.setTag(6);
		btn_remote.setOnTouchListener(touch);
		btn_remote_2.setOnTouchListener(touch);
		btn_editor.setOnTouchListener(touch);
		btn_editor_2.setOnTouchListener(touch);
		btn_settings.setOnTouchListener(touch);
		btn_settings_2.setOnTouchListener(touch);
		btn_remote.setOnClickListener(click);
		btn_remote_2.setOnClickListener(click);
		btn_editor.setOnClickListener(click);
		btn_editor_2.setOnClickListener(click);
		btn_settings.setOnClickListener(click);
		btn_settings_2.setOnClickListener(click);
		
        fontface = Typeface.createFromAsset(getAssets(), "fonts/KlavikaRegular-TF.otf");
        btn_remote.setTypeface(fontface);
        btn_remote_2.setTypeface(fontface);
        btn_editor.setTypeface(fontface);
        btn_editor_2.setTypeface(fontface);
        btn_settings.setTypeface(fontface);
        btn_settings_2.setTypeface(fontface);
        
        layout_unauthorised = (RelativeLayout)this.findViewById(R.id.layout_unauthorised);
        
        
		// Runtime permission requests exist only from API 23; below that, the permission is
		// granted at install time.
		if (Build.VERSION.SDK_INT >= 23) {
			if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// When the system suggests a rationale, the explanation dialog is shown first, and
				// the request happens when it is dismissed.
				if (this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					request_permission();
				} else {
					this.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
				}
			}
		}
	}
	
	public void request_permission() {
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.warning))
			.setMessage(getString(R.string.permission_reason))
			.setCancelable(false)
			.setNegativeButton(android.R.string.ok, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The dialog cannot be cancelled and has only the OK button, so closing it
					// always leads to this request.
					MenuActivity.this.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
				}
			}).show();
	}
	   
	@Override  
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case ACCESS_COARSE_LOCATION_REQUEST_CODE: {
			// A warning is shown only on an explicit denial; an empty result array, as from an
			// interrupted request, shows nothing.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Public.ShowAlert(this.getString(R.string.warning), getString(R.string.bluetooth_not_available), this);
			}
			break;
		}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared on return to the menu; MainActivity's onBackPressed sets it.
		Public.b_force_quit = false;
		
		if (Public.b_unauthorised) {
			layout_unauthorised.setVisibility(View.VISIBLE);
		} else {
			layout_unauthorised.setVisibility(View.INVISIBLE);
		}
		
		// The chat service's messages come back to this screen's handler whenever it resumes,
		// replacing the handler any other screen installed.
		if (Comm.mChatService != null) {
			Comm.mChatService.SetHandler(mHandler);	
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The service is stopped before the superclass teardown, and only if one was created.
		if (Comm.mChatService != null) {
			Comm.mChatService.stop();
		}
		super.onDestroy();
	}
	
    public View.OnTouchListener touch = new View.OnTouchListener() {
    	public boolean onTouch(View v, MotionEvent event) {
    		Integer tag = Integer.parseInt(v.getTag().toString());
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (tag == 1 || tag == 2) {
					btn_remote.setTextColor(Color.GRAY);
			    	btn_remote_2.setTextColor(Color.GRAY);
				} else if (tag == 3 || tag == 4) {
					btn_editor.setTextColor(Color.GRAY);
			    	btn_editor_2.setTextColor(Color.GRAY);
				} else if (tag == 5 || tag == 6) {
					btn_settings.setTextColor(Color.GRAY);
			    	btn_settings_2.setTextColor(Color.GRAY);
				}
	        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				btn_remote.setTextColor(Color.WHITE);
		    	btn_remote_2.setTextColor(Color.WHITE);
	        	btn_editor.setTextColor(Color.WHITE);
	        	btn_editor_2.setTextColor(Color.WHITE);
	        	btn_settings.setTextColor(Color.WHITE);
	        	btn_settings_2.setTextColor(Color.WHITE);
	        }
	        // Returning false leaves the event unconsumed, so the click listener still fires after
	        // the color change.
	        return false;
	    }
	};
	
    public View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View v) {
        	Integer tag = Integer.parseInt(v.getTag().toString());
        	if (tag == 1 || tag == 2) {
        		Intent intent = new Intent(MenuActivity.this, ConnectActivity.class);
                startActivity(intent);                    	
        	} else if (tag == 3 || tag == 4) {
                Intent intent = new Intent(MenuActivity.this, EditorWelcomeActivity.class);
                startActivity(intent);                    	
        	} else if (tag == 5 || tag == 6) {
        		Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
                startActivity(intent);                    	
        	}
        }
    };	
    
	/**
	 * Same battery-report check and low-level warning as in MainActivity; the level is stored in
	 * Data for other screens to display.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
 	       switch (msg.what) {
 				case Comm.MESSAGE_STATE_CHANGE:
 					break;
 				case Comm.MESSAGE_READ:
 					byte byData[] = (byte[])msg.obj;
 					// battery report: FF 55 02 01 <level>
 					if (msg.arg1 == 6 && (byData[0] & 0xff) == 0xff && byData[1] == 0x55 && byData[2] == 0x02 && byData[3] == 0x01) {
 						Data.battery = byData[4];
 						Comm.send_battery_reply();
 						
 						if (Data.battery > 5) {
 							Public.b_battery_prompted = false;
 						}
 						if (Data.battery <= 5 && !Public.b_battery_prompted) {
 							Public.b_battery_prompted = true;
 							Public.ShowAlert(getString(R.string.warning), getString(R.string.please_charging), MenuActivity.this);
 						}
 					}
 					break;
 			}
        }
    };
}
