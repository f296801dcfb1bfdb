/*
 * Plain holder for five points, an int array, an index and a name.
 */
package com.beldevik.common;

public class VibrationData {
    public MyPoint p1;
    public MyPoint p2;
    public MyPoint p3;
    public MyPoint p4;
    public MyPoint p5;
    public int[] value;
    public int index;
    public String name;
}
