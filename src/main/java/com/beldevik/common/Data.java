/*
 * Keeps the app's shared state in static fields: a list of vibration modes with a cursor into it,
 * the points and values of a drawn curve, and a few device readings. init must run before the
 * index and lookup methods, since they all read vibration_datas. init builds ten preset modes
 * followed by one custom mode, whose five values and five points are reloaded from the default
 * SharedPreferences. UpdateCustomData changes an entry in memory and writes the same keys back, so
 * a later init restores the entry at position 10.
 */
package com.beldevik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Data {

	/**
	 * init fills this with the ten presets at positions 0 to 9 and the custom mode at position 10.
	 */
	public static ArrayList<VibrationData> vibration_datas = null;
	/**
	 * Position in vibration_datas of the selected mode; the three index methods below clamp it
	 * into range.
	 */
	public static int current_index = 0;
	/**
	 * DrawBoard draws these points as a polyline whenever the list is non-null and non-empty.
	 */
	public static ArrayList<MyPoint> draw_data = null;
	/**
	 * DrawBoard joins these five points with four segments when its show_result is set.
	 */
	public static MyPoint p1;
	public static MyPoint p2;
	public static MyPoint p3;
	public static MyPoint p4;
	public static MyPoint p5;
	public static int value_1;
	public static int value_2;
	public static int value_3;
	public static int value_4;
	public static int value_5;
	public static float display_scale;
	public static int product_type;
	public static int speed;
	/**
	 * Comm's handler sets this from byte 4 of a received battery frame.
	 */
	public static int battery;
	
	/**
	 * Each prefix is stored as prefix_position_1, for example SETTING_V1_10_1 for the first value
	 * of the entry at position 10.
	 */
	private static String SETTING_V1 = "SETTING_V1";
	private static String SETTING_V2 = "SETTING_V2";
	private static String SETTING_V3 = "SETTING_V3";
	private static String SETTING_V4 = "SETTING_V4";
	private static String SETTING_V5 = "SETTING_V5";
	
	private static String SETTING_P1_X = "SETTING_P1_X";
	private static String SETTING_P2_X = "SETTING_P2_X";
	private static String SETTING_P3_X = "SETTING_P3_X";
	private static String SETTING_P4_X = "SETTING_P4_X";
	private static String SETTING_P5_X = "SETTING_P5_X";
	
	private static String SETTING_P1_Y = "SETTING_P1_Y";
	private static String SETTING_P2_Y = "SETTING_P2_Y";
	private static String SETTING_P3_Y = "SETTING_P3_Y";
	private static String SETTING_P4_Y = "SETTING_P4_Y";
	private static String SETTING_P5_Y = "SETTING_P5_Y";

    public static void init(Context context)
    {
    	vibration_datas = new ArrayList<VibrationData>();
    	current_index = 0;
    	product_type = 0;
    	// Each preset holds a single value, 90, and is named vibration mode: 01 to 10 with index 1
    	// to 10.
    	for (int i = 0; i < 10; i++) {
    		VibrationData vd = new VibrationData();
    		vd.name = String.format("vibration mode: %02d", i+1);
    		vd.index = i+1;
    		vd.value = new int[1];
    		vd.value[0] = 90;
    		vibration_datas.add(vd);
    	}
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	// One custom mode. Its keys use 10+i, which matches its list position because the ten
    	// presets come first. Its index field is 1, the same number as the first preset.
    	for (int i = 0; i < 1; i++) 
    	{
    		VibrationData vd = new VibrationData();
    		vd.name = String.format("custom mode: %02d", i+1);
    		vd.index = i+1;
    		vd.value = new int[5];    		
    		// Unless UpdateCustomData has stored the saved_10 flag, all values and points start at
    		// zero; a single missing key also reads as 0.
    		boolean saved = settings.getBoolean(String.format("saved_%d", 10+i), false); 
    		if (saved) {
    			vd.value[0] = settings.getInt(String.format("%s_%d_1", SETTING_V1, 10+i),0);
    			vd.value[1] = settings.getInt(String.format("%s_%d_1", SETTING_V2, 10+i),0);
    			vd.value[2] = settings.getInt(String.format("%s_%d_1", SETTING_V3, 10+i),0);
    			vd.value[3] = settings.getInt(String.format("%s_%d_1", SETTING_V4, 10+i),0);
    			vd.value[4] = settings.getInt(String.format("%s_%d_1", SETTING_V5, 10+i),0);
    			vd.p1 = new MyPoint(settings.getFloat(String.format("%s_%d_1", SETTING_P1_X, 10+i),0),
    							settings.getFloat(String.format("%s_%d_1", SETTING_P1_Y, 10+i),0));
    			vd.p2 = new MyPoint(settings.getFloat(String.format("%s_%d_1", SETTING_P2_X, 10+i),0),
    							settings.getFloat(String.format("%s_%d_1", SETTING_P2_Y, 10+i),0));
    			vd.p3 = new MyPoint(settings.getFloat(String.format("%s_%d_1", SETTING_P3_X, 10+i),0),
    							settings.getFloat(String.format("%s_%d_1", SETTING_P3_Y, 10+i),0));
    			vd.p4 = new MyPoint(settings.getFloat(String.format("%s_%d_1", SETTING_P4_X, 10+i),0),
    							settings.getFloat(String.format("%s_%d_1", SETTING_P4_Y, 10+i),0));
    			vd.p5 = new MyPoint(settings.getFloat(String.format("%s_%d_1", SETTING_P5_X, 10+i),0),
    							settings.getFloat(String.format("%s_%d_1", SETTING_P5_Y, 10+i),0));
    		}
    		else {
    			vd.value[0] = 0;
    			vd.value[1] = 0;
    			vd.value[2] = 0;
    			vd.value[3] = 0;
    			vd.value[4] = 0;
    			vd.p1 = new MyPoint(0, 0);
    			vd.p2 = new MyPoint(0, 0);
    			vd.p3 = new MyPoint(0, 0);
    			vd.p4 = new MyPoint(0, 0);
    			vd.p5 = new MyPoint(0, 0);
    		}
    		vibration_datas.add(vd);
    	}
    }

	/**
	 * Stops at the last entry: with 11 entries, an index of 10 stays 10.
	 */
	public static void current_index_increase(){
		current_index++;
		if (current_index >= vibration_datas.size()) { current_index = vibration_datas.size() - 1; }
	}
	public static void current_index_decrease(){
		current_index--;
		if (current_index <= 0) { current_index = 0; }
	}
	/**
	 * Clamps both ways: with 11 entries, -3 becomes 0 and 20 becomes 10.
	 */
	public static void set_current_index(int index){
		current_index = index;
		if (current_index < 0) { current_index = 0; }
		if (current_index >= vibration_datas.size() ) { current_index = vibration_datas.size() - 1; }
	}
	public static VibrationData get_current_vibration_data(){
		return vibration_datas.get(current_index);
	}
	/**
	 * No clamping: an index outside the list throws IndexOutOfBoundsException.
	 */
	public static VibrationData get_vibration_data(int index){
		return vibration_datas.get(index);
	}

	/**
	 * value must have five slots, so only position 10 of the list built by init fits. A preset has
	 * one slot, and the write to value[1] throws ArrayIndexOutOfBoundsException before anything is
	 * saved. The points are kept by reference, not copied, and all five must be non-null for the
	 * saves below.
	 */
	public static void UpdateCustomData(Context context, int index, int v1, int v2, int v3, int v4, int v5, 
											MyPoint p1, MyPoint p2, MyPoint p3, MyPoint p4, MyPoint p5) {
		VibrationData v = vibration_datas.get(index);
		v.value[0] = v1; 
		v.value[1] = v2; 
		v.value[2] = v3; 
		v.value[3] = v4; 
		v.value[4] = v5; 
		v.p1 = p1; 
		v.p2 = p2; 
		v.p3 = p3; 
		v.p4 = p4; 
		v.p5 = p5; 
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// The flag lets init tell stored zeros from keys that were never saved. It and every key
		// use index, so init reads back only index 10.
		editor.putBoolean(String.format("saved_%d", index), true);
		editor.putInt(String.format("%s_%d_1", SETTING_V1, index), v1);
		editor.putInt(String.format("%s_%d_1", SETTING_V2, index), v2);
		editor.putInt(String.format("%s_%d_1", SETTING_V3, index), v3);
		editor.putInt(String.format("%s_%d_1", SETTING_V4, index), v4);
		editor.putInt(String.format("%s_%d_1", SETTING_V5, index), v5);
		
		editor.putFloat(String.format("%s_%d_1", SETTING_P1_X, index), p1.x);
		editor.putFloat(String.format("%s_%d_1", SETTING_P2_X, index), p2.x);
		editor.putFloat(String.format("%s_%d_1", SETTING_P3_X, index), p3.x);
		editor.putFloat(String.format("%s_%d_1", SETTING_P4_X, index), p4.x);
		editor.putFloat(String.format("%s_%d_1", SETTING_P5_X, index), p5.x);
		
		editor.putFloat(String.format("%s_%d_1", SETTING_P1_Y, index), p1.y);
		editor.putFloat(String.format("%s_%d_1", SETTING_P2_Y, index), p2.y);
		editor.putFloat(String.format("%s_%d_1", SETTING_P3_Y, index), p3.y);
		editor.putFloat(String.format("%s_%d_1", SETTING_P4_Y, index), p4.y);
		editor.putFloat(String.format("%s_%d_1", SETTING_P5_Y, index), p5.y);
		// commit writes synchronously, on the calling thread.
		editor.commit();
	}
}
