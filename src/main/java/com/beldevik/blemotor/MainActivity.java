/*
 * Remote-control screen that lets the user choose a vibration mode and a speed and sends them
 * through Comm to the connected controller. List taps, the plus and minus buttons, power-on and
 * onResume all go through change_mode. change_mode updates the labels and the list highlight,
 * switches between the slider panel and the five-value custom panel, and sends mode1 or mode2
 * while power is on. Slider moves map progress to a command value, are throttled to one send per
 * 100 ms, and share old_value and old_time with onResume, which resets them. Dragging a pull bar
 * moves the mode list's top margin, and releasing it animates the list to the top or bottom in
 * 30-pixel steps. mHandler reads battery reports from the controller, replies to them, warns once
 * when the level is at 5 or below, and refreshes the battery icon.
 */
package com.beldevik.blemotor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldevik.common.Comm;
import com.beldevik.common.Data;
import com.beldevik.common.DrawBoardView;
import com.beldevik.common.MyVerticalSeekBar;
import com.beldevik.common.Public;
import com.beldevik.common.VibrationData;

public class MainActivity extends Activity {
	public Typeface fontface;
	public Typeface fontface_logo;
	public Typeface fontface_title;
	
    public TextView lbl_mode_name;
    public MyVerticalSeekBar slider_speed;
    public Button btn_minus;
    public Button btn_plus;
    public ImageView img_pull_bar;
    public RelativeLayout view_control_bar;
    
    public ListView table_modes;
    public RelativeLayout view_bottom;
    public RelativeLayout view_select_mode;
    public TextView lbl_quick_select_mode;
    public ImageView img_pull_bar2;
    
    public RelativeLayout view_content;
    public Button btn_switch_power;
    public TextView lbl_info;
    public ImageView img_product;
    public TextView lbl_speed;
    public TextView lbl_product_name;
    public ImageView img_battery;
    
    public DrawBoardView draw_board;
    public Button btn_back;
    
    public RelativeLayout layout_vibration;
    public RelativeLayout layout_custom;
    public RelativeLayout layout_unauthorised;
    
    public ModeListAdapter adapter;
    
    /**
     * Screen y of the last ACTION_DOWN; on release it is compared with the current y to decide
     * whether the list slides down or up.
     */
    public float old_point;
    /**
     * True only while a touch that began on a pull bar or its label is in progress; it gates both
     * ACTION_MOVE dragging and the release animation.
     */
    public boolean b_pulling;
    /**
     * While false, neither the slider listener nor change_mode sends anything; the power button is
     * the only thing that toggles it.
     */
    public boolean b_power_on;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        b_pulling = false;
        b_power_on = true;
        
        Data.display_scale = 0.75f;
        
        slider_speed = (MyVerticalSeekBar)this.findViewById(R.id.slider_speed);
        btn_minus = (Button)this.findViewById(R.id.btn_minus);
        btn_plus = (Button)this.findViewById(R.id.btn_plus);
        lbl_mode_name = (TextView)this.findViewById(R.id.lbl_mode_name);
        view_control_bar = (RelativeLayout)this.findViewById(R.id.layout_title);
        img_pull_bar = (ImageView)this.findViewById(R.id.img_pull_bar);
        
        view_select_mode = (RelativeLayout)this.findViewById(R.id.layout_mode_list);
        table_modes = (ListView)this.findViewById(R.id.table_mode);
        view_bottom = (RelativeLayout)this.findViewById(R.id.layout_bottom);
        lbl_quick_select_mode = (TextView)this.findViewById(R.id.lbl_quick_select_mode);
        img_pull_bar2 = (ImageView)this.findViewById(R.id.img_pull_bar2);        
        
        view_content = (RelativeLayout)this.findViewById(R.id.layout_content);
        btn_switch_power = (Button)this.findViewById(R.id.btn_power);
        lbl_info = (TextView)this.findViewById(R.id.description);
        img_product = (ImageView)this.findViewById(R.id.img_product_image);
        lbl_speed = (TextView)this.findViewById(R.id.lbl_speed);
        lbl_product_name = (TextView)this.findViewById(R.id.lbl_product_name);
        img_battery = (ImageView)this.findViewById(R.id.img_battery);
        
        draw_board = (DrawBoardView)this.findViewById(R.id.draw_board);
        btn_back = (Button)this.findViewById(R.id.btn_back);
        layout_vibration = (RelativeLayout)this.findViewById(R.id.layout_content_vibration);
        layout_custom = (RelativeLayout)this.findViewById(R.id.layout_content_custom);
        layout_unauthorised = (RelativeLayout)this.findViewById(R.id.layout_unauthorised);
        
        // The adapter reads Data.vibration_datas directly, so its rows follow the shared mode
        // list.
        adapter = new ModeListAdapter();
        table_modes.setAdapter(adapter);
        table_modes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap selects the mode and applies it, then slides the list down from top margin
				// 0 to the bottom edge of view_bottom, which hides it.
				Data.set_current_index(position);
				change_mode();
				
				int[] loc = new int[2];
				view_bottom.getLocationOnScreen(loc);
				float end_point = loc[1] + view_bottom.getHeight();
				AnimationViewDown(view_select_mode, 0, end_point);
			}
        	
        });
        
        btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
        });
        
        // With the +90 offset applied below, sent values are 0 or 91..255, all of which fit one
        // unsigned byte: progress 1 gives 91, and progress 165 gives 255, sent as 0xFF.
        int max_value = 165;
        slider_speed.setMax(max_value);
        slider_speed.setOnSeekBarChangeListener(new MyVerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so programmatic setProgress calls, such as the one in
				// onResume, also pass through here.
				if (b_power_on) {
					int slider_value = progress;
					if (progress != 0) {
						slider_value = slider_value + 90;
					}
					
					VibrationData vd = Data.get_current_vibration_data();
					long now = Public.get_time_ms();
					// Throttle: events closer than 100 ms to the last handled one are dropped. For
					// moves at 0, 40 and 120 ms, only the ones at 0 and 120 are handled.
					// onStopTrackingTouch covers the final position.
					if (now - old_time >= 100) {
						old_time = now;
						
						// A command is sent only when the mapped value differs from the last one;
						// old_value is a float compared against an int.
						if (old_value != slider_value) {
							//-- send mode1 command to controller
							byte[] data = {
								(byte)vd.index,
								(byte)slider_value
							};
							Comm.send_mode1(data);
						}
						
						old_value = slider_value;
						// Data.speed keeps the mapped value (0 or 91..255); onResume subtracts 90
						// to turn it back into slider progress.
						Data.speed = slider_value;
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Release sends without the 100 ms throttle, so a final position skipped by
				// onProgressChanged still reaches the controller if it changed.
				if (b_power_on) {
					int slider_value = seekBar.getProgress();
					if (seekBar.getProgress() != 0) {
						slider_value = slider_value + 90;
					}
					
					VibrationData vd = Data.get_current_vibration_data();
					if (old_value != slider_value) {
						//-- send mode1 command to controller
						byte[] data = {
							(byte)vd.index,
							(byte)slider_value
						};
						Comm.send_mode1(data);
					}
					
					old_value = slider_value;
					Data.speed = slider_value;
				}
			}
		});
        
        btn_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Data.current_index_decrease();
				change_mode();
			}
        });
        
        btn_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Data.current_index_increase();
				change_mode();
			}
        });
        
        btn_switch_power.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning power on resends the current mode through change_mode; turning it off
				// sends mode0 instead.
				b_power_on = !b_power_on;
				if (b_power_on) {
					btn_switch_power.setBackgroundResource(R.drawable.btn_power_on);
					change_mode();					
				} else {
					btn_switch_power.setBackgroundResource(R.drawable.btn_power_off);
					Comm.send_mode0();
				}
			}
        });

        view_select_mode.setVisibility(View.INVISIBLE);
        
        fontface = Typeface.createFromAsset(getAssets(), "fonts/KlavikaRegular-TF.otf");
        fontface_title = Typeface.createFromAsset(getAssets(), "fonts/342.ttf");

        lbl_info.setTypeface(fontface);
        lbl_mode_name.setTypeface(fontface);
        lbl_speed.setTypeface(fontface);
        lbl_quick_select_mode.setTypeface(fontface);
        lbl_product_name.setTypeface(fontface_title);
        
        // A top margin of 3000 places the list well below the visible content, and moveView makes
        // it visible again after the INVISIBLE set above.
        moveView(view_select_mode, 3000);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// The flag is set after the superclass handling; MenuActivity clears it in its onResume.
		Public.b_force_quit = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (Public.b_unauthorised) {
			layout_unauthorised.setVisibility(View.VISIBLE);
		} else {
			layout_unauthorised.setVisibility(View.INVISIBLE);
		}
		
		// Controller messages are routed to this screen's handler while it is in front;
		// MenuActivity does the same in its own onResume.
		if (Comm.mChatService != null) {
			Comm.mChatService.SetHandler(mHandler);	
		}
		
		// Only product types 0 and 1 set an image and a name; any other value leaves the layout's
		// defaults.
		if (Data.product_type == 0) {
			img_product.setImageResource(R.drawable.device_1_small);
			lbl_product_name.setText("NEA");
		} else if (Data.product_type == 1) {
			img_product.setImageResource(R.drawable.device_2_small);
			lbl_product_name.setText("ZEKI");
		}
		// Inverse of the slider mapping: a speed of 200 gives progress 110. A speed of 0, or any
		// speed up to 90, gives a negative result that is clamped to 0.
		int progress = Data.speed - 90;
		if (progress < 0) {
			progress = 0;
		}
		slider_speed.setProgress(progress);
		
		// No int slider value equals this sentinel, so the first slider event after resuming
		// always counts as a change and is sent.
		old_value = 123456.12f;
		old_time = Public.get_time_ms();
		
		// On resume this also resends the current mode to the controller when power is on.
		change_mode();
		update_battery();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	//--update controller's status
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
 						
 						// Any level above 5 re-arms the warning, so the alert appears once per
 						// drop into the low range, not on every report.
 						if (Data.battery > 5) {
 							Public.b_battery_prompted = false;
 						}
 						if (Data.battery <= 5 && !Public.b_battery_prompted) {
 							Public.b_battery_prompted = true;
 							Public.ShowAlert(getString(R.string.warning), getString(R.string.please_charging), MainActivity.this);
 						}
 					}
 					// The icon refresh runs for every READ message, battery report or not.
 					update_battery();
 					break;
 			}
        }
    };
	
	/**
	 * List rows for every entry in Data.vibration_datas; the row at Data.current_index is drawn
	 * green, and the others are white.
	 */
	public class ModeListAdapter extends BaseAdapter {  
        private LayoutInflater mInflater;  
  
        public ModeListAdapter() {  
         mInflater = LayoutInflater.from(MainActivity.this);  
        }    
  
        public final class ItemHolder {    
         public TextView name = null;
        }    
  
        public int getCount() {
        	return Data.vibration_datas.size();
        } 
        
        public Object getItem(int position) {
        	return Data.vibration_datas.get(position);
        }    
        
        public long getItemId(int position) {
        	return 0;
        }
		
        /**
         * Reuses recycled rows: a new row is inflated, given the font and tagged with its holder,
         * while a recycled row gets its holder back from the tag.
         */
        public View getView(int position, View convertView, ViewGroup viewGroup) {   
        	ItemHolder holder = null;
   
            if (convertView == null) {    
            	holder = new ItemHolder();     
                    
             convertView = mInflater.inflate(R.layout.item_mode_list, null);
             
             holder.name = (TextView)convertView.findViewById(R.id.lbl_name);
             holder.name.setTypeface(fontface);
   
             
             convertView.setTag(holder);
            } else {     
            	holder = (ItemHolder)convertView.getTag();     
            }
            
            VibrationData entry = Data.vibration_datas.get(position);
            if (entry.name != null) {
            	holder.name.setText(entry.name);
            }
            
            // Color is set on every call because recycled rows may still carry the previous
            // highlight.
            if (position == Data.current_index) {
            	holder.name.setTextColor(Color.argb(255, 80, 200, 80));
            } else {
            	holder.name.setTextColor(Color.WHITE);
            }
   
	        return convertView;     
        }

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new touch clears b_pulling, so a drag has to start on one of the two pull bars
			// or their labels.
			old_point = y;
			b_pulling = false;
			if (Public.on_control(img_pull_bar, (int)x, (int)y) || Public.on_control(lbl_mode_name, (int)x, (int)y)) {
				b_pulling = true;
			}
			if (Public.on_control(img_pull_bar2, (int)x, (int)y) || Public.on_control(lbl_quick_select_mode, (int)x, (int)y)) {
				b_pulling = true;
			}
			break;
		case  MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (b_pulling) {
				// Released below the start point, the list slides down to the bottom edge of
				// view_bottom; otherwise it slides up to top margin 1. Either slide starts where
				// ACTION_MOVE put the list, measured from the top of view_content.
				int[] content_loc = new int[2];
				view_content.getLocationOnScreen(content_loc);
				float offset = y - content_loc[1];
				// The y values come from the same event stream, so a larger y means the finger
				// ended below where it started.
				if (y > old_point) {
					//--show bottom
					int[] loc = new int[2];
					view_bottom.getLocationOnScreen(loc);
					float end_point = loc[1] + view_bottom.getHeight();
					AnimationViewDown(view_select_mode, offset, end_point);
				} else {
					//--show top
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view_select_mode.getLayoutParams();
					// A list already at the top margin 1 is left as is.
					if (layoutParams.topMargin != 1) {						
						AnimationViewUp(view_select_mode, offset, 1);
					}
				}
			}
			b_pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// While dragging, the list's top follows the finger, measured from the top of
			// view_content.
			if (b_pulling) {
				int[] loc = new int[2];
				view_content.getLocationOnScreen(loc);
				float offset = y - loc[1];
				moveView(view_select_mode, offset);
			}
			break;
		}
		// The superclass result is returned, so this method only watches touches and does not
		// claim them.
		return super.onTouchEvent(event);
	}
	
	/**
	 * Sets the top margin to y, clamped to at least 1 and truncated to an int: y = -20 gives 1,
	 * and y = 240.7 gives 240. The visibility check uses view_select_mode, and every caller passes
	 * that view.
	 */
	private void moveView(View view, float y) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();

        if (y < 1) {
        	layoutParams.topMargin = 1;
        } else {
        	layoutParams.topMargin = (int)y;
        }
        view.setLayoutParams(layoutParams);
        if (!view_select_mode.isShown()) {
        	view_select_mode.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Moves the view up 30 px every 5 ms by re-posting itself until the clamped offset reaches y2.
	 * From 100 toward 1 it steps 70, 40, 10, 1. Equality ends the loop because the last step
	 * assigns y2 exactly.
	 */
	public void AnimationViewUp(final View view, final float y1, final float y2) {
        new Handler().postDelayed(new Runnable() {
			public void run() {
				float offset = y1 - 30;
				if (offset < y2) {
					offset = y2;
				}
				moveView(view, offset);
				if (offset != y2) {
					AnimationViewUp(view, offset, y2);
				}
			}}, 5);
	}
	
	/**
	 * Mirror of AnimationViewUp, moving down 30 px per 5 ms tick. From 0 toward 500 it steps 30,
	 * 60 ... 480, then clamps to 500 and stops.
	 */
	public void AnimationViewDown(final View view, final float y1, final float y2) {
        new Handler().postDelayed(new Runnable() {
			public void run() {
				float offset = y1 + 30;
				if (offset > y2) {
					offset = y2;
				}
				moveView(view, offset);
				if (offset != y2) {
					AnimationViewDown(view, offset, y2);
				}
			}}, 5);
	}	
	
    /**
     * Last handled slider event time and sent value, shared by both slider callbacks and reset in
     * onResume.
     */
    public long old_time;
    public float old_value;
	
	/**
	 * Maps the level to one of six icons by thresholds of 90, 70, 50, 30 and 10. For example, 45
	 * falls in the at-least-30 band and shows small_battery04, while anything below 10, including
	 * negative values, shows small_battery06.
	 */
	public void update_battery() {
		if (Data.battery >= 90) {
			img_battery.setImageResource(R.drawable.small_battery01);
		} else if (Data.battery >= 70) {
			img_battery.setImageResource(R.drawable.small_battery02);
		} else if (Data.battery >= 50) {
			img_battery.setImageResource(R.drawable.small_battery03);
		} else if (Data.battery >= 30) {
			img_battery.setImageResource(R.drawable.small_battery04);
		} else if (Data.battery >= 10) {
			img_battery.setImageResource(R.drawable.small_battery05);
		} else {
			img_battery.setImageResource(R.drawable.small_battery06);
		}
	}
	
	public void change_mode() {
		VibrationData vd = Data.get_current_vibration_data();
		lbl_mode_name.setText(vd.name);
		// The list's rows redraw, so the green highlight follows the current mode.
		adapter.notifyDataSetChanged();
		
		// A one-value mode uses the speed slider and sends its index with the mapped speed. A
		// five-value mode shows the custom panel and sends its five values. Any other length only
		// updates the name and the list.
		if (vd.value.length == 1) {
			layout_vibration.setVisibility(View.VISIBLE);
			layout_custom.setVisibility(View.INVISIBLE);
			
			// The slider's mapping: progress 0 is sent as 0, any other as progress + 90.
			byte[] data = {
				(byte)vd.index,
				(byte)(slider_speed.getProgress() == 0 ? 0 : slider_speed.getProgress() + 90)
			};
			if (b_power_on) {
				Comm.send_mode1(data);
			}
		} else if (vd.value.length == 5) {
			layout_vibration.setVisibility(View.INVISIBLE);
			layout_custom.setVisibility(View.VISIBLE);
			
			byte[] data = new byte[5];
			for (int i = 0; i < 5; i++) {
				data[i] = (byte)vd.value[i];
			}
			// The mode's points are stored in Data before the redraw is requested.
			Data.p1 = vd.p1;
			Data.p2 = vd.p2;
			Data.p3 = vd.p3;
			Data.p4 = vd.p4;
			Data.p5 = vd.p5;
			draw_board.invalidate();
			
			if (b_power_on) {
				Comm.send_mode2(data);
			}
		}
	}
	
}
