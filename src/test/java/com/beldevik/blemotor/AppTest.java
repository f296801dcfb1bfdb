package com.beldevik.blemotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.beldevik.common.Comm;
import com.beldevik.common.Data;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The jobs that run without a link: menu, editor, saved pattern, settings. */
public class AppTest extends Screens {
	@Test
	public void startShowsTheMenuAndAsksForLocation() {
		MenuActivity menu = launch();
		assertEquals(menu.getString(R.string.menu_remote), menu.btn_remote.getText().toString());
		assertEquals(11, Data.vibration_datas.size());
		assertSame(BluetoothAdapter.getDefaultAdapter(), Comm.mBluetoothAdapter);

		ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
		menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(menu.getString(R.string.bluetooth_not_available), alertText());
	}

	@Test
	public void theReasonComesBeforeTheRequestWhereAndroidAsksForIt() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
		MenuActivity menu = launch();
		assertEquals(menu.getString(R.string.permission_reason), alertText());
		assertNull(shadowOf(menu).getLastRequestedPermission());

		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNotNull(shadowOf(menu).getLastRequestedPermission());
	}

	@Test
	public void eachMenuPairOpensItsScreenAndGreysWhilePressed() {
		MenuActivity menu = launch();
		menu.btn_editor_2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(Color.GRAY, menu.btn_editor.getCurrentTextColor());
		assertEquals(Color.WHITE, menu.btn_remote.getCurrentTextColor());
		menu.btn_editor_2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(Color.WHITE, menu.btn_editor.getCurrentTextColor());

		menu.btn_remote_2.performClick();
		assertEquals(ConnectActivity.class.getName(), started(menu).getComponent().getClassName());
		menu.btn_editor_2.performClick();
		assertEquals(EditorWelcomeActivity.class.getName(), started(menu).getComponent().getClassName());
		menu.btn_settings.performClick();
		assertEquals(SettingsActivity.class.getName(), started(menu).getComponent().getClassName());
	}

	@Test
	public void aStrokeFromColumnOneToFiveOpensTheSaveScreen() throws Exception {
		EditorDrawActivity draw = openBoard();
		stroke(draw, false);
		later(1000);
		assertTrue(draw.board.show_result);
		later(1000);
		next(EditorSaveActivity.class);

		int[] values = values();
		for (int i = 0; i < 5; i++) {
			assertTrue(values[i] >= 90 && values[i] <= 255);
			// the higher the point, the stronger the vibration
			assertTrue(i == 0 || values[i] > values[i - 1]);
		}
	}

	@Test
	public void otherStrokesFlashRedAndAreCleared() throws Exception {
		EditorDrawActivity draw = openBoard();
		Rect r1 = draw.board.rect1;
		touch(draw, MotionEvent.ACTION_DOWN, r1.centerX(), r1.centerY());
		touch(draw, MotionEvent.ACTION_MOVE, r1.centerX() + 5, r1.centerY());
		touch(draw, MotionEvent.ACTION_UP, draw.board.rect5.centerX(), r1.centerY());
		assertEquals(3, Data.draw_data.size());
		later(150);
		assertFalse(draw.board.valid_line);
		later(1500);
		assertEquals(0, Data.draw_data.size());

		// five points that end in column 4
		float[] xs = {r1.centerX(), draw.board.rect2.centerX(), draw.board.rect3.centerX(),
				draw.board.rect4.centerX(), draw.board.rect4.centerX() + 2};
		for (int i = 0; i < 5; i++) {
			touch(draw, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], r1.centerY());
		}
		later(2000);
		assertEquals(0, Data.draw_data.size());
		assertNull(started(draw));
	}

	@Test
	public void aStrokeDrawnBackwardsGivesTheSameValues() throws Exception {
		EditorDrawActivity draw = openBoard();
		stroke(draw, false);
		int[] forwards = values();
		stroke(draw, true);
		assertArrayEquals(forwards, values());
	}

	@Test
	public void withoutALinkTestWarnsAndSaveKeepsThePatternInSlot10() throws Exception {
		EditorSaveActivity save = drawAndSave();
		save.btn_test.performClick();
		assertEquals(save.getString(R.string.not_connected), alertText());

		int[] values = values();
		save.btn_save.performClick();
		assertEquals(save.getString(R.string.saved_succeeded), alertText());
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		next(ConnectActivity.class);
		assertEquals(10, Data.current_index);
		assertArrayEquals(values, Data.get_vibration_data(10).value);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(save).getBoolean("saved_10", false));
	}

	@Test
	public void theSavedPatternComesBackAtTheNextStart() throws Exception {
		EditorSaveActivity save = drawAndSave();
		int[] values = values();
		float p5y = Data.p5.y;
		save.btn_save.performClick();

		Data.vibration_datas = null;
		launch();
		assertArrayEquals(values, Data.get_vibration_data(10).value);
		assertEquals(p5y, Data.get_vibration_data(10).p5.y, 0.001f);
	}

	@Test
	public void settingsShowTheVersionAndTheBatteryBars() {
		MenuActivity menu = launch();
		menu.btn_settings_2.performClick();
		SettingsActivity settings = next(SettingsActivity.class);
		assertEquals("Version 1.0", settings.lbl_version.getText().toString());

		settings.btn_battery.performClick();
		SettingsBatteryActivity battery = next(SettingsBatteryActivity.class);
		assertEquals("0 %", battery.lbl_battery_percent.getText().toString());
		Data.battery = 35;
		later(2000);
		assertEquals("35 %", battery.lbl_battery_percent.getText().toString());
		assertEquals(View.VISIBLE, battery.lbl_4.getVisibility());
		assertEquals(View.INVISIBLE, battery.lbl_5.getVisibility());

		battery.btn_back.performClick();
		back();
		assertFalse(battery.handler.hasCallbacks(battery.run_battery));
	}

	static int[] values() {
		return new int[] {Data.value_1, Data.value_2, Data.value_3, Data.value_4, Data.value_5};
	}
}
