/*
 * Draws five points from the shared Data holder as dots joined by lines, once the view has a size.
 * A background thread started from the constructor polls getHeight and getWidth into the height
 * and width fields. When both are non-zero it posts MESSAGE_UPDATE_BOARD to a Handler that calls
 * invalidate(), so onDraw runs again with a size. Until then onDraw stops after its transparent
 * fill. Each point's y is multiplied by Data.display_scale, while x is used as stored.
 */
package com.beldevik.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.beldevik.blemotor.R;

/**
 * Describe: 画图自定义控件
 */
public class DrawBoardView extends View {
    public ThreadGetSize thread;
    /**
     * Written by the poll thread and read by onDraw; zero means no size has been seen yet.
     */
    public int height;
    public int width;
    public float col;
    public float row;
    public Rect draw_rect;
    public final int MESSAGE_UPDATE_BOARD =1001;
    public float v1, v2, v3, v4, v5;

    /**
     * Bound to the looper of the thread that constructs the view, so invalidate() runs there and
     * not on the poll thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_BOARD:
                    invalidate();
                    break;
            }
        }
    };


    public DrawBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        col = 0;
        row = 0;
        thread = new ThreadGetSize();
        thread.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);

        Rect r = new Rect(0, 0, width, height);
        canvas.drawRect(r, paint);

        // Before the poll thread has seen a layout size, nothing else is drawn.
        if (height == 0 || width == 0) {
            return;
        }

        paint.setColor(Color.rgb(71, 152, 198));
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);

        // The text-size dimension sets the scale: each dot's radius is half of it and each line is
        // a third of it wide.
        float stroke_width = getResources().getDimension(R.dimen.draw_text_size);

        paint.setStrokeWidth(stroke_width / 3);
        canvas.drawCircle(Data.p1.x, Data.p1.y * Data.display_scale, stroke_width / 2, paint);
        canvas.drawCircle(Data.p2.x, Data.p2.y * Data.display_scale, stroke_width / 2, paint);
        canvas.drawCircle(Data.p3.x, Data.p3.y * Data.display_scale, stroke_width / 2, paint);
        canvas.drawCircle(Data.p4.x, Data.p4.y * Data.display_scale, stroke_width / 2, paint);
        canvas.drawCircle(Data.p5.x, Data.p5.y * Data.display_scale, stroke_width / 2, paint);
        // Four segments join the points in order from p1 to p5, with no segment back to p1.
        canvas.drawLine(Data.p1.x, Data.p1.y * Data.display_scale, Data.p2.x, Data.p2.y * Data.display_scale, paint);
        canvas.drawLine(Data.p2.x, Data.p2.y * Data.display_scale, Data.p3.x, Data.p3.y * Data.display_scale, paint);
        canvas.drawLine(Data.p3.x, Data.p3.y * Data.display_scale, Data.p4.x, Data.p4.y * Data.display_scale, paint);
        canvas.drawLine(Data.p4.x, Data.p4.y * Data.display_scale, Data.p5.x, Data.p5.y * Data.display_scale, paint);

    }

    // The view is gone: a poll that never saw a size stops here.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        thread.interrupt();
    }

    // 绘图时候确定长乘宽
    class ThreadGetSize extends Thread {
        @Override
        public void run() {
            // Polls every 10 ms until layout gives the view a non-zero size, or until an
            // interrupt from onDetachedFromWindow ends it.
            while (true) {
                height = getHeight();
                width = getWidth();
                if (height > 0 && width > 0) {
                    // Handing the redraw to mHandler keeps invalidate() off this background
                    // thread.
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
}
