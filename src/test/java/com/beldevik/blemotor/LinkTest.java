package com.beldevik.blemotor;

import static com.beldevik.blemotor.Controller.frame;
import static com.beldevik.blemotor.Controller.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevik.common.Comm;
import com.beldevik.common.Data;
import com.beldevik.common.MyPoint;
import com.beldevik.common.Public;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that run over the Bluetooth link, with the motor controller played by Controller. */
@Config(shadows = Controller.class)
public class LinkTest extends Screens {

	@Test
	public void theRemoteFindsTheDeviceAndConnects() throws Exception {
		ConnectActivity connect = openConnect();
		assertEquals(connect.getString(R.string.searching_device), connect.lbl_status.getText().toString());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		shadowOf(Controller.socket()).blockConnect();
		Controller.announce(Controller.device("zeki"));
		idle();
		assertEquals(connect.getString(R.string.device_found), connect.lbl_result.getText().toString());
		assertEquals(R.drawable.device_2, resId(connect.img_device.getDrawable()));

		shadowOf(Controller.socket()).unblockConnect();
		waitFor(() -> connect.getString(R.string.device_connected_successfully).equals(connect.lbl_result.getText().toString()));
		assertEquals(View.VISIBLE, connect.img_check_white.getVisibility());
		assertEquals(1, Data.product_type);

		// a later find of another device leaves the link alone
		Controller.announce(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
		idle();
		assertTrue(Comm.is_connected());
	}

	@Test
	public void noDeviceIn10SecondsOffersRetryOrCancel() {
		ConnectActivity connect = openConnect();
		Controller.announce(Controller.device("phone"));
		later(10000);
		assertEquals(connect.getString(R.string.no_device_found_retry), alertText());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		later(10000);
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(connect.isFinishing());
	}

	@Test
	public void aFailedConnectionWarnsAndClosesTheScreen() throws Exception {
		ConnectActivity connect = openConnect();
		BluetoothSocket socket = Controller.socket();
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		Controller.announce(Controller.device("Dull-SPP"));
		waitFor(() -> alert() != null);
		assertEquals(connect.getString(R.string.device_connected_failed), alertText());
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(connect.isFinishing());
		assertFalse(Comm.is_connected());
	}

	@Test
	public void refusingToTurnBluetoothOnClosesTheSearch() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ConnectActivity connect = openConnect();
		ShadowActivity.IntentForResult asked = shadowOf(connect).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
		shadowOf(connect).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertTrue(connect.isFinishing());
	}

	@Test
	public void aHandshakeWithoutTheAnswerLeavesTheDeviceUnauthorised() throws Exception {
		ConnectActivity connect = openConnect();
		Controller.announce(Controller.device("NEA"));
		waitFor(() -> Comm.is_connected());
		idle();
		String handshake = received();
		String[] sent = handshake.split(" ");
		int b1 = Integer.parseInt(sent[4], 16);
		int b2 = Integer.parseInt(sent[5], 16);
		assertEquals(frame(0x03, b1, b2), handshake);

		later(1100);
		assertNull(started(connect));
		later(100);
		assertTrue(Public.b_unauthorised);
		assertEquals(View.VISIBLE, connect.layout_unauthorised.getVisibility());
		assertEquals(View.VISIBLE, next(MainActivity.class).layout_unauthorised.getVisibility());
	}

	@Test
	public void plusMinusAndTheCustomModeSendTheirFrames() throws Exception {
		launch();
		MyPoint p = new MyPoint(50, 60);
		Data.UpdateCustomData(top(), 10, 100, 120, 140, 160, 180, p, p, p, p, p);
		MainActivity main = remote();
		// the slider starts at 0, which is sent as speed 0
		assertEquals(frame(0x01, 1, 0), received());
		assertEquals("vibration mode: 01", main.lbl_mode_name.getText().toString());

		main.btn_plus.performClick();
		assertEquals(frame(0x01, 2, 0), received());
		main.btn_minus.performClick();
		main.btn_minus.performClick();
		assertEquals(frame(0x01, 1, 0) + " " + frame(0x01, 1, 0), received());

		for (int i = 0; i < 10; i++) {
			main.btn_plus.performClick();
		}
		assertTrue(received().endsWith(frame(0x02, 100, 120, 140, 160, 180)));
		assertEquals(View.VISIBLE, main.layout_custom.getVisibility());
		assertEquals(60, Data.p5.y, 0.001f);
	}

	@Test
	public void theSliderIsThrottledAndSendsItsLastValueOnRelease() throws Exception {
		MainActivity main = remote();
		received();
		int h = main.slider_speed.getHeight();
		assertTrue(h > 0);
		slide(main, MotionEvent.ACTION_DOWN, h - 1);
		assertEquals("", received());
		later(100);
		slide(main, MotionEvent.ACTION_MOVE, h / 2);
		int middle = main.slider_speed.getProgress() + 90;
		slide(main, MotionEvent.ACTION_UP, 0);
		assertEquals(frame(0x01, 1, middle) + " " + frame(0x01, 1, 255), received());
		assertEquals(255, Data.speed);
		main.btn_plus.performClick();
		assertEquals(frame(0x01, 2, 255), received());
	}

	@Test
	public void powerOffSendsMode0AndPowerOnResendsTheMode() throws Exception {
		MainActivity main = remote();
		received();
		main.btn_switch_power.performClick();
		assertEquals("ff 55 01 00 01", received());
		assertEquals(R.drawable.btn_power_off, resId(main.btn_switch_power.getBackground()));
		main.btn_plus.performClick();
		assertEquals("", received());

		main.btn_switch_power.performClick();
		assertEquals(frame(0x01, 2, 0), received());
		assertEquals(R.drawable.btn_power_on, resId(main.btn_switch_power.getBackground()));
	}

	@Test
	public void aTappedRowOfTheDraggedUpListBecomesTheMode() throws Exception {
		MainActivity main = remote();
		received();
		RelativeLayout.LayoutParams list = (RelativeLayout.LayoutParams) main.view_select_mode.getLayoutParams();
		assertEquals(3000, list.topMargin);

		int[] at = new int[2];
		main.lbl_mode_name.getLocationInWindow(at);
		float x = at[0] + main.lbl_mode_name.getWidth() / 2f;
		float y = at[1] + main.lbl_mode_name.getHeight() / 2f;
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y - 100, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y - 150, 0));
		later(500);
		assertEquals(1, list.topMargin);

		main.table_modes.performItemClick(null, 3, 0);
		assertEquals(frame(0x01, 4, 0), received());
		assertEquals("vibration mode: 04", main.lbl_mode_name.getText().toString());
		TextView row = (TextView) main.adapter.getView(3, null, main.table_modes).findViewById(R.id.lbl_name);
		assertEquals(Color.argb(255, 80, 200, 80), row.getCurrentTextColor());
		later(500);
		assertTrue(list.topMargin > main.view_content.getHeight());
	}

	@Test
	public void batteryReportsAreAnsweredAndALowLevelWarnsOncePerDrop() throws Exception {
		MainActivity main = remote();
		received();
		Controller.send(0x01, 4);
		waitFor(() -> Data.battery == 4);
		assertEquals("ff 55 01 04 05", received());
		assertEquals(R.drawable.small_battery06, resId(main.img_battery.getDrawable()));
		Controller.send(0x01, 3);
		waitFor(() -> Data.battery == 3);
		assertEquals(1, warnings(main));

		Controller.send(0x01, 95);
		waitFor(() -> Data.battery == 95);
		assertEquals(R.drawable.small_battery01, resId(main.img_battery.getDrawable()));
		Controller.send(0x01, 5);
		waitFor(() -> Data.battery == 5);
		assertEquals(2, warnings(main));
	}

	@Test
	public void testAndRedoPlayAndStopTheDrawnPatternOverTheLink() throws Exception {
		remote().btn_back.performClick();
		assertTrue(back() instanceof MenuActivity);
		EditorSaveActivity save = drawAndSave();
		received();

		save.btn_test.performClick();
		assertEquals(frame(0x02, Data.value_1, Data.value_2, Data.value_3, Data.value_4, Data.value_5), received());
		save.btn_redo.performClick();
		assertEquals(frame(0x00), received());
		assertTrue(save.isFinishing());
	}

	@Test
	public void backFromTheRemoteReturnsToTheMenuAndTheOpenLinkSkipsTheSearch() throws Exception {
		remote().onBackPressed();
		Activity menu = back();
		assertTrue(menu instanceof MenuActivity);
		assertFalse(Public.b_force_quit);

		((MenuActivity) menu).btn_remote.performClick();
		next(ConnectActivity.class);
		assertEquals(MainActivity.class.getName(), started(top()).getComponent().getClassName());

		while (top() != null) {
			top().finish();
			back();
		}
		assertEquals(0, Comm.mChatService.getState());
	}

	ConnectActivity openConnect() {
		menu().btn_remote.performClick();
		return next(ConnectActivity.class);
	}

	// Connects to a device named NEA and lets the handshake time run out.
	MainActivity remote() throws Exception {
		openConnect();
		Controller.announce(Controller.device("NEA"));
		waitFor(() -> Comm.is_connected());
		idle();
		received();
		later(1200);
		return next(MainActivity.class);
	}

	static void slide(MainActivity main, int action, float y) {
		main.slider_speed.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
	}

	static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static int warnings(Activity screen) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (screen.getString(R.string.please_charging).equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				n++;
			}
		}
		return n;
	}
}
