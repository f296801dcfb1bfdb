/*
 * Draws a graph board as an Android View: a grid of ten rows and five columns with number labels,
 * then either the free line in Data.draw_data or the five points Data.p1 to Data.p5 joined in
 * order. Each onDraw also rebuilds draw_rect and rect1 to rect5, the areas of the plot and of each
 * column, for hit testing. getWidth and getHeight are zero before layout. For that reason init
 * starts a ThreadGetSize, which polls until a size appears and then asks mHandler to call
 * invalidate.
 */
package com.beldevik.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.beldevik.blemotor.R;

public class DrawBoard extends View {
	public Rect draw_rect;
	public Rect rect1;
	public Rect rect2;
	public Rect rect3;
	public Rect rect4;
	public Rect rect5;
	
	/**
	 * onDraw recomputes all of these: row is height/11, col is the column width and first_col is
	 * the width of the label column.
	 */
	public float col;
	public float row;
	public float first_col;
	public int width;
	public int height;
	public boolean b_show_grid;
	
	/**
	 * valid_line chooses white or red for the line; show_result switches from draw_data to the
	 * five points.
	 */
	public boolean valid_line;
	public boolean show_result;
	public float v1;
	public float v2;
	public float v3;
	public float v4;
	public float v5;
	
	public DrawBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public void init()
	{
		col = 0; 
		row = 0;
		first_col = 0;
		b_show_grid = true;
		valid_line = false;
		show_result = false;
		
		// mHandler is set by a field initializer, which runs before this constructor body, so the
		// thread can post to it at once.
		thread = new ThreadGetSize();
		thread.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The size is read again on every draw, so a new layout size is followed.
		width = getWidth();
		height = getHeight();
		Rect all = new Rect(0, 0, width, height);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(10);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(104, 97, 94));
		
		Rect r = new Rect(0,0,width,height);
		canvas.drawRect(r, paint);

		MyPoint p = new MyPoint();
		// The height holds eleven rows: ten grid rows plus a label row at the bottom. The label
		// column is 0.7 of a sixth of the width, so 600x1100 gives row 100, col 100 and first_col
		// 70.
		row = height / 11.0f;
		col = width / 6.0f;
		first_col = col*0.7f;

		// With no size yet, the touch rects keep their earlier values, which are null before the
		// first sized draw.
		if (height == 0 || width == 0) { return; }
		if (b_show_grid) {
			paint.setColor(Color.rgb(250, 254, 249));
			paint.setStrokeWidth(1);
			int i = 0;
			p.x = 0;
			// A solid line sits above the bottom label row, with nine dashed lines above it, one
			// row apart.
			p.y = height - row;
			canvas.drawLine(p.x, p.y, p.x + width, p.y, paint);
			p.y -= row;
			
			paint.setStyle(Paint.Style.STROKE);
			PathEffect effects = new DashPathEffect(new float[] { 40, 40 }, 1);
			paint.setPathEffect(effects);	
			for (i = 0; i < 9; i++) {
				canvas.drawLine(p.x, p.y, p.x + width, p.y, paint);
				p.y -= row;
			}

			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(getResources().getDimension(R.dimen.draw_text_size));
			p.x = first_col/2-10;
			p.y = height - row - row / 2 + 8;
			for (i = 0; i < 10; i++) { 
				// The two-digit label 10 is moved 10 px further left than the single digits.
				if (i == 9) { p.x -= 10; }
				canvas.drawText(String.format("%d", i + 1), p.x, p.y, paint);
				p.y -= row;
			}
			
			p.x = first_col;
			// The five columns share the width left by the label column: 600 wide gives (600-70)/5
			// = 106. Without the grid, col stays width/6, and the rects below use that value.
			col = (width - first_col) / 5;
			p.y = 0;
			canvas.drawLine(p.x, p.y, p.x, p.y + height, paint);
			p.x += col;
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(effects);	
			for (i = 0; i < 4; i++) {
				canvas.drawLine(p.x, p.y, p.x, p.y + height, paint);
				p.x += col;
			}
			
			paint.setStyle(Paint.Style.FILL);
			p.x = first_col + col / 2 - 8;
			p.y = height - row / 2 + 8;
			for (i = 0; i < 5; i++) { 
				canvas.drawText(String.format("%d", i + 1), p.x, p.y, paint);
				p.x += col;
			}
		}
		
	    if (Data.draw_data != null && Data.draw_data.size() > 0)
	    {
	    	if (valid_line) {paint.setColor(Color.rgb(250, 254, 249));}
	    	else { paint.setColor(Color.rgb(255, 0, 0)); }
	    	paint.setPathEffect(null);
	    	paint.setStyle(Paint.Style.FILL);
	    	
	    	// The text-size dimension also sets the line width and the dot size.
	    	float stroke_width = getResources().getDimension(R.dimen.draw_text_size);
	    	if (!show_result) {
	    		paint.setStrokeWidth(stroke_width);
	    		MyPoint point = Data.draw_data.get(0);
	    		canvas.drawCircle(point.x, point.y, stroke_width/2, paint);
	    		// The first pass joins point 0 to itself and so draws only its dot. Each later
	    		// pass draws a segment and a dot at its start, and the last point gets the
	    		// two-tone end marker below.
	    		for (int i = 0; i < Data.draw_data.size(); i++)
		        {
		            MyPoint ptTmp = Data.draw_data.get(i);
		            canvas.drawLine(point.x, point.y, ptTmp.x, ptTmp.y, paint);
		            canvas.drawCircle(point.x, point.y, stroke_width/2, paint);
		            
		            point = ptTmp;
		        }
		    	
		    	paint.setColor(Color.argb(0x66, 0x38, 0x38, 0x38));
		    	canvas.drawCircle(point.x, point.y, stroke_width, paint);
		    	paint.setColor(Color.argb(0xf2, 0xff, 0xff, 0xff));
		    	canvas.drawCircle(point.x, point.y, stroke_width/2, paint);
	    	}
	    	else {
	    		// Needs Data.p1 to Data.p5 set; this branch runs only when draw_data also has
	    		// points.
	    		paint.setStrokeWidth(stroke_width/3);
	    		canvas.drawCircle(Data.p1.x, Data.p1.y, stroke_width/2, paint);
	    		canvas.drawCircle(Data.p2.x, Data.p2.y, stroke_width/2, paint);
	    		canvas.drawCircle(Data.p3.x, Data.p3.y, stroke_width/2, paint);
	    		canvas.drawCircle(Data.p4.x, Data.p4.y, stroke_width/2, paint);
	    		canvas.drawCircle(Data.p5.x, Data.p5.y, stroke_width/2, paint);
	    		
	    		canvas.drawLine(Data.p1.x, Data.p1.y, Data.p2.x, Data.p2.y, paint);
	    		canvas.drawLine(Data.p2.x, Data.p2.y, Data.p3.x, Data.p3.y, paint);
	    		canvas.drawLine(Data.p3.x, Data.p3.y, Data.p4.x, Data.p4.y, paint);
	    		canvas.drawLine(Data.p4.x, Data.p4.y, Data.p5.x, Data.p5.y, paint);
	    	}
	      }
		
	    // touch areas of the drawing region and its five columns
	    draw_rect = new Rect((int)(first_col), 0,
	    						width, (int)(height-row));
	    // Every rect stops above the label row, at height-row. Each column rect is col wide and
	    // shifted by col, so with the numbers above rect1 spans 70 to 176 and rect2 spans 176 to
	    // 282.
	    rect1 = new Rect((int)(first_col), 0,
	    		(int)(first_col+col), (int)(height-row));
	    rect2 = new Rect((int)(rect1.left+col), 0,
	    		(int)(rect1.right+col), (int)(height-row));
	    rect3 = new Rect((int)(rect2.left+col), 0,
	    		(int)(rect2.right+col), (int)(height-row));
	    rect4 = new Rect((int)(rect3.left+col), 0,
	    		(int)(rect3.right+col), (int)(height-row));
	    rect5 = new Rect((int)(rect4.left+col), 0,
	    		(int)(rect4.right+col), (int)(height-row));
		
	}
	
	
	public final int MESSAGE_UPDATE_BOARD = 1001;
	public ThreadGetSize thread;

	// The view is gone: a poll that never saw a size stops here.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thread.interrupt();
	}

	// waits until the view has been laid out, then asks for a redraw
	class ThreadGetSize extends Thread {

		@Override
		public void run() {
			// getWidth()/getHeight() are zero until layout, so this polls every 10 ms and then
			// exits after one redraw request, or at an interrupt from onDetachedFromWindow.
			while (true) {
				height = getHeight();
				width = getWidth();
				if (height > 0 && width > 0) {
					// invalidate goes through mHandler, so it runs on the thread that created the
					// view rather than on this poller.
					Message msg = mHandler.obtainMessage(MESSAGE_UPDATE_BOARD);
					mHandler.sendMessage(msg);
					break;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Handler() with no argument binds to the Looper of the thread that constructs the view.
	 */
	private final Handler mHandler = new Handler() {
  	@Override
      public void handleMessage(Message msg) {
	  	switch (msg.what) 
	    {
	        case MESSAGE_UPDATE_BOARD:
	        	invalidate();
	        	break;
	        default:
	        	break;
	    }
      }
  	};  

}
