package com.beldevik.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: 0 at the bottom, max at the top.
 */
public class MyVerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener listener;

	public MyVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) { listener.onStartTrackingTouch(this); }
			track(event);
			break;
		case MotionEvent.ACTION_MOVE:
			track(event);
			break;
		case MotionEvent.ACTION_UP:
			track(event);
			// falls through: the drag ends either way
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) { listener.onStopTrackingTouch(this); }
			break;
		}
		return true;
	}

	// The progress follows the touch's height; the thumb is placed again for the rotated drawing.
	private void track(MotionEvent event) {
		setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
