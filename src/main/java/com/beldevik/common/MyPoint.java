package com.beldevik.common;

/**
 * A point on a drawing board, in the board's own pixels.
 */
public class MyPoint {
	public float x;
	public float y;

	public MyPoint() {
	}

	public MyPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
