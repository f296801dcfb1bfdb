/*
 * Turns a curve drawn across DrawBoard into five values, from 90 at the bottom up to 255 at the
 * top. dispatchTouchEvent maps touches to board coordinates and gathers them in the shared
 * Data.draw_data list. On release, CheckValid accepts a stroke running from rect1 to rect5 or
 * back; otherwise invalid_proc flashes the line and clears it. ValidProc samples one point per
 * column into Data.p1..p5 and Data.value_1..value_5. One second later the result is shown, and
 * after another second goto_save spaces the points evenly and opens EditorSaveActivity.
 */
package com.beldevik.blemotor;

import android.app.Activity;
import android.content.Intent;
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
import com.beldevik.common.DrawBoard;
import com.beldevik.common.MyPoint;
import com.beldevik.common.Public;

import java.util.ArrayList;

public class EditorDrawActivity extends Activity 
{
	public Handler handler;
	public TextView lbl_title;
	public TextView lbl_high;
	public TextView lbl_low;
	public DrawBoard board;
	public Typeface fontface;
	public RelativeLayout layout_unauthorised;

	/**
	 * Moves add points only while this is true. It clears once the finger leaves draw_rect, so
	 * coming back into the area does not resume the stroke.
	 */
	public boolean b_drawing;
	/**
	 * True when the stroke started in rect5. ValidProc then reverses the points so they run from
	 * rect1 to rect5.
	 */
	public boolean b_inverted;

	public final int MESSAGE_INVALID_PROC = 1193046;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor_draw);

		handler = new Handler();
		lbl_title = (TextView)findViewById(R.id.lbl_title);
		lbl_high = (TextView)findViewById(R.id.lbl_high);
		lbl_low = (TextView)findViewById(R.id.lbl_low);
		layout_unauthorised = (RelativeLayout)findViewById(R.id.layout_unauthorised);
		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		board = (DrawBoard)findViewById(R.id.board);
		
		fontface = Typeface.createFromAsset(getAssets(), "fonts/KlavikaRegular-TF.otf");
		lbl_title.setTypeface(fontface);
		lbl_high.setTypeface(fontface);
		lbl_low.setTypeface(fontface);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (Public.b_force_quit)
		{
			finish();
			return;
		}

		if (Comm.mChatService != null)
    		Comm.mChatService.SetHandler(mHandler);

		if (Public.b_unauthorised)
			layout_unauthorised.setVisibility(View.VISIBLE);
		else
			layout_unauthorised.setVisibility(View.INVISIBLE);
		
		// The points are cleared on every resume, so returning from the save screen shows an empty
		// board.
		ResetData();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	public void ResetData()
	{
		// The static list is reused and cleared rather than replaced.
		if (Data.draw_data == null)
		{
			Data.draw_data = new ArrayList<MyPoint>();
		}
		else
		{
			Data.draw_data.clear();
		}
		board.b_show_grid = true;
		board.invalidate();
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		int x = (int)ev.getX();
		int y = (int)ev.getY();
		int[] position = new int[2];
		board.getLocationOnScreen(position);

		// Subtracting the board's on-screen position puts x and y in the board's own coordinates,
		// which the rect checks use.
		x -= position[0];
		y -= position[1];
		
	    switch (ev.getAction()) 
	    {
		    case MotionEvent.ACTION_DOWN:
			{
				// A new press cancels any flashing left from a rejected stroke.
				handler.removeCallbacks(invalid_proc);
				if (board.draw_rect.contains(x, y))
				{
					ResetData();
					
					if (board.rect5.contains(x, y))
						b_inverted = true;
					else
						b_inverted = false;
					
					b_drawing = true;
					board.valid_line = true;
					board.show_result = false;
					board.invalidate();
					AddPoint(x, y);
				}
				else
				{
					// A press outside the area still sets b_drawing. A drag that then enters the
					// area adds points to the list left from before, with no reset.
					b_drawing = true;
				}
		    	break;
		    }
		    case MotionEvent.ACTION_MOVE:
			{
				if (board.draw_rect.contains(x, y))
				{
					if (b_drawing)
						AddPoint(x, y);
				}
				else
				{
					b_drawing = false;
				}
		    	break;
		    }
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL:
			{
				if (board.draw_rect.contains(x, y))
				{
					if (b_drawing)
						AddPoint(x, y);
				}
				// Runs on every release, including one with no points, which counts as invalid and
				// flashes.
				CheckValid();
				b_drawing = false;
		    	break;
		    }
	    }		
		// The event is still passed on, so views such as the back button receive it.
		return super.dispatchTouchEvent(ev); 
	}
	
	public void AddPoint(int x, int y)
	{
		if (Data.draw_data == null)
		{
			Data.draw_data = new ArrayList<MyPoint>();
		}
		MyPoint point = new MyPoint(x, y);
		Data.draw_data.add(point);
		board.invalidate();
	}
	
	public void CheckValid()
	{
		boolean b_valid = true;
		// A stroke needs at least 5 points.
		if (Data.draw_data.size() <= 4)
		{
			b_valid = false;
		}
		else
		{
			MyPoint p = Data.draw_data.get(0);
			if (b_inverted)
			{
				if (!board.rect5.contains((int)(p.x), (int)(p.y)))
				{
					b_valid = false;
				}
			}
			else
			{
				if (!board.rect1.contains((int)(p.x), (int)(p.y)))
				{
					b_valid = false;
				}
			}
			// The last point must lie in the rect opposite the start.
			p = Data.draw_data.get(Data.draw_data.size() - 1);
			if (b_inverted)
			{
				if (!board.rect1.contains((int)(p.x), (int)(p.y)))
				{
					b_valid = false;
				}
			}
			else
			{
				if (!board.rect5.contains((int)(p.x), (int)(p.y)))
				{
					b_valid = false;
				}
			}
		}
		if (b_valid)
		{
			ValidProc();
		}
		else
		{
			// Resetting the counter makes each rejection flash for the full cycle.
			flash_count = 0;
			handler.removeCallbacks(invalid_proc);
			handler.postDelayed(invalid_proc, 150);
		}
	}

	public void ValidProc()
	{
		if ((Data.draw_data == null) || (Data.draw_data.size() < 4))
			return;
		
		// A forward stroke reuses the same list, while an inverted one is copied in reverse.
		// Either way the samples run from rect1 to rect5.
		ArrayList<MyPoint> new_data = new ArrayList<MyPoint>();
		if (b_inverted)
		{
			for (int i = Data.draw_data.size() - 1; i >= 0; i --)
			{
				MyPoint p = Data.draw_data.get(i);
				new_data.add(p);
			}
		}
		else
		{
			new_data = Data.draw_data;
		}
		
		float x1 = board.rect1.left + board.rect1.width() / 2;
		float x2 = board.rect2.left + board.rect2.width() / 2;
		float x3 = board.rect3.left + board.rect3.width() / 2;
		float x4 = board.rect4.left + board.rect4.width() / 2;
		float x5 = board.rect5.left + board.rect5.width() / 2;
		// A y of 5000 marks a slot that is still empty.
		Data.p1 = new MyPoint(0f, 5000f);
		Data.p2 = new MyPoint(0f, 5000f);
		Data.p3 = new MyPoint(0f, 5000f);
		Data.p4 = new MyPoint(0f, 5000f);
		Data.p5 = new MyPoint(0f, 5000f);
		// Pass a uses half-width s = 5(a+1), so from 5 to 250 px. Each slot takes the first point,
		// in list order, inside the narrowest window that reaches any point. Example: with centre
		// 100 and points at 93 and 104, pass 0 takes 104. If only 93 existed, pass 1 would take
		// it. The else-if chain lets one point fill at most one slot per visit.
		for (int a = 0; a < 50; a ++)
		{
			int s = (a+1) * 5;
	
			for (int i = 0; i < new_data.size(); i ++)
			{
				MyPoint p = new_data.get(i);
				if ((p.x > x1 - s) && (p.x < x1 + s) && (Data.p1.y == 5000))
				{
					Data.p1 = new MyPoint(p.x, p.y);
				}
				else
				if ((p.x > x2 - s) && (p.x < x2 + s) && (Data.p2.y == 5000))
				{
					Data.p2 = new MyPoint(p.x, p.y);
				}
				else
				if ((p.x > x3 - s) && (p.x < x3 + s) && (Data.p3.y == 5000))
				{
					Data.p3 = new MyPoint(p.x, p.y);
				}
				else
				if ((p.x > x4 - s) && (p.x < x4 + s) && (Data.p4.y == 5000))
				{
					Data.p4 = new MyPoint(p.x, p.y);
				}
				else
				if ((p.x > x5 - s) && (p.x < x5 + s) && (Data.p5.y == 5000))
				{
					Data.p5 = new MyPoint(p.x, p.y);
				}
			}
		}
		// The end slots fall back to the first and last points. Middle slots keep 5000 when no
		// point lies within 250 px.
		if (Data.p1.y == 5000)
		{
			MyPoint p = new_data.get(0);
			Data.p1 = new MyPoint(p.x, p.y);
		}
		if (Data.p5.y == 5000)
		{
			MyPoint p = new_data.get(new_data.size() - 1);
			Data.p5 = new MyPoint(p.x, p.y);
		}

		float height = board.rect1.height();
		// value = (height − y)·165/height + 90, truncated to an int. Example with height 330: y=0
		// gives 255, y=330 gives 90, and y=110 gives 220·0.5+90 = 200.
		float per = (255-90) / height;
		
		Data.value_1 = (int)((height - Data.p1.y) * per + 90);
		Data.value_2 = (int)((height - Data.p2.y) * per + 90);
		Data.value_3 = (int)((height - Data.p3.y) * per + 90);
		Data.value_4 = (int)((height - Data.p4.y) * per + 90);
		Data.value_5 = (int)((height - Data.p5.y) * per + 90);

		Log.e("", "height="+height);
		Log.e("", "y=="+Data.p1.y+", "+Data.p2.y+", "+Data.p3.y+", "+Data.p4.y+", "+Data.p5.y);
		Log.e("", "value="+Data.value_1+", "+Data.value_2+", "+Data.value_3+", "+Data.value_4+", "+Data.value_5);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ShowResult();
			}
		}, 1000);
	}

	public int flash_count;
	public Runnable invalid_proc = new Runnable()
    {
    	@Override
    	public void run() 
        {
			// Odd counts hide the line and even counts show it. The runnable reposts itself before
			// the check, so removeCallbacks is what ends the loop. Ten runs at 150 ms take about
			// 1.5 s, ending with the line visible before it is cleared.
			board.valid_line = (++flash_count)%2 == 0;
			board.invalidate();
			handler.postDelayed(invalid_proc, 150);
			if (flash_count >= 10)
			{
				handler.removeCallbacks(invalid_proc);
				ResetData();
			}
        }
    };

	public void ShowResult()
	{
		board.show_result = true;
		board.invalidate();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				goto_save();
			}
		}, 1000);
	}
	public void goto_save()
	{
		// per is width/5.4 cut to an int, and column centres are per/2 + k·per. Example: width 540
		// gives per 100 and x values 50, 150, 250, 350 and 450. The y values are kept.
		int per = (int)(board.width / 5.4f);
		int p = per/2;
		
		Data.p1 = new MyPoint(per*0+p, Data.p1.y);
		Data.p2 = new MyPoint(per*1+p, Data.p2.y);
		Data.p3 = new MyPoint(per*2+p, Data.p3.y);
		Data.p4 = new MyPoint(per*3+p, Data.p4.y);
		Data.p5 = new MyPoint(per*4+p, Data.p5.y);
		
		Intent intent = new Intent(EditorDrawActivity.this, EditorSaveActivity.class);
		startActivity(intent);
	}
	/**
	 * Only battery frames are acted on, the same way as on the connect screen. Each read is logged
	 * as text, and state changes are ignored.
	 */
	private final Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            case Comm.MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                int len = msg.arg1;
                String readMessage = new String(readBuf, 0, msg.arg1);
                Log.e("", "READ=" + readMessage);
                if (len == 6)
                {
                	if (((readBuf[0] & 0xff) == 0xff) && (readBuf[1] == 0x55) && (readBuf[2] == 0x02))
                	{
                		if (readBuf[3] == 0x01)	// battery response
                		{
                			Data.battery = readBuf[4];
                			Comm.send_battery_reply();
                			if (Data.battery > 5)
                				Public.b_battery_prompted = false;
                			if ((Data.battery <= 5) && !Public.b_battery_prompted)
                			{
                				Public.b_battery_prompted = true;
                				Public.ShowAlert(getString(R.string.warning), getString(R.string.please_charging), EditorDrawActivity.this);
                			}
                		}
                	}
                }
                break;
            case Comm.MESSAGE_STATE_CHANGE:
            {
            	break;
            }
            }
        }
    };
}
