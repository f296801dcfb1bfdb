package com.beldevik.blemotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import com.beldevik.common.Comm;
import com.beldevik.common.Data;
import com.beldevik.common.DrawBoard;
import com.beldevik.common.Public;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays Android's part for the tests: a fresh process, the launcher, each screen that a screen
 * starts, and the way back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	@Before
	public void freshProcess() {
		Comm.mChatService = null;
		Public.b_force_quit = false;
		Public.b_unauthorised = false;
		Public.b_battery_prompted = false;
		Data.draw_data = null;
		Data.battery = 0;
		Data.speed = 0;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void dropLink() throws Exception {
		if (Comm.mChatService != null) {
			Comm.mChatService.stop();
		}
		Controller.close();
	}

	MenuActivity launch() {
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
		stack.push(menu);
		return menu.get();
	}

	// The menu in front, or a new start of the app.
	MenuActivity menu() {
		return top() == null ? launch() : (MenuActivity) top();
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	// The next screen that a screen started; a permission request is not one.
	static Intent started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		return intent;
	}

	<T extends Activity> T next(Class<T> screen) {
		idle();
		Intent intent = started(top());
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		stack.peek().pause();
		ActivityController<T> next = Robolectric.buildActivity(screen, intent);
		stack.push(next);
		next.setup();
		return next.get();
	}

	// Closes the finished screens from the top, resuming each one below, as Android does.
	Activity back() {
		while (top() != null && top().isFinishing()) {
			stack.pop().pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.peek().resume();
			}
		}
		return top();
	}

	// Heights of the five points of a stroke as parts of the board's height, from the top.
	static final float[] HEIGHTS = {0.9f, 0.7f, 0.5f, 0.3f, 0.1f};

	// Waits for the board's size, then draws it as the renderer would, which sets its touch rectangles.
	static void ready(EditorDrawActivity draw) throws InterruptedException {
		DrawBoard board = draw.board;
		waitFor(() -> board.width > 0);
		board.draw(new Canvas(Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)));
	}

	EditorDrawActivity openBoard() throws Exception {
		menu().btn_editor.performClick();
		next(EditorWelcomeActivity.class).btn_start.performClick();
		EditorDrawActivity draw = next(EditorDrawActivity.class);
		ready(draw);
		return draw;
	}

	EditorSaveActivity drawAndSave() throws Exception {
		EditorDrawActivity draw = openBoard();
		stroke(draw, false);
		later(2000);
		return next(EditorSaveActivity.class);
	}

	// One point at the centre of each column, at HEIGHTS, from column 1 or from column 5.
	static void stroke(EditorDrawActivity draw, boolean backwards) {
		DrawBoard board = draw.board;
		Rect[] columns = {board.rect1, board.rect2, board.rect3, board.rect4, board.rect5};
		for (int i = 0; i < 5; i++) {
			int c = backwards ? 4 - i : i;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch(draw, action, columns[c].exactCenterX(), columns[c].height() * HEIGHTS[c]);
		}
	}

	static void touch(EditorDrawActivity draw, int action, float x, float y) {
		int[] at = new int[2];
		draw.board.getLocationOnScreen(at);
		draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Waits for what worker threads hand to the main thread.
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String alertText() {
		return shadowOf(alert()).getMessage().toString();
	}
}
