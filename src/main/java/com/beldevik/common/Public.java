package com.beldevik.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;

/**
 * Flags shared by the screens and small helpers they all call.
 */
public class Public {
	// Set by MainActivity on its way back, so the screens above the menu close.
	public static boolean b_force_quit = false;
	// Set when the connected device fails the handshake.
	public static boolean b_unauthorised = false;
	// Set once the low-battery warning has been shown for the current drop.
	public static boolean b_battery_prompted = false;

	public static void ShowAlert(String title, String message, Context context) {
		new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	public static long get_time_ms() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Whether a touch at x, y in the activity's window lies on the view.
	 */
	public static boolean on_control(View view, int x, int y) {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		return x >= loc[0] && x < loc[0] + view.getWidth() && y >= loc[1] && y < loc[1] + view.getHeight();
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The answer the app expects to its handshake challenge b1, b2. The motor controller's own
	 * formula is not to be had, so this is a fixed formula of the two bytes in its place: only a
	 * device that computes the same gets past the check.
	 */
	public static byte F_GetRandom7(byte b1, byte b2) {
		int a = b1 & 0xff;
		int b = b2 & 0xff;
		return (byte)(((a * 7) ^ (b * 13) ^ 0x5a) + (a >> 3) + (b << 1));
	}
}
