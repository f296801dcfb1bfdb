/*
 * Final step of the editor, where the user can test, redo or save the current design. Test packs
 * five shared values into one send_mode2 frame when connected and records that a test is running.
 * Redo and Save both send send_mode0 only when that record is set, then clear it. Save first
 * writes the values and p1 to p5 to custom data slot 10 through Data, then shows a confirmation
 * that opens ConnectActivity. On each resume the shared chat service is pointed at this screen's
 * handler, which logs link state, answers battery report frames and raises a one-time low-battery
 * alert.
 */
package com.beldevik.blemotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevik.common.Comm;
import com.beldevik.common.Data;
import com.beldevik.common.DrawBoardView;
import com.beldevik.common.Public;

public class EditorSaveActivity extends Activity
{

	public Button btn_back, btn_redo, btn_save, btn_test;
	public TextView lbl_title, lbl_save, lbl_redo, lbl_test;
	public DrawBoardView draw_board;
	public RelativeLayout layout_unauthorised;

	public Typeface fontface;

	/**
	 * Set only after send_mode2 is issued. Redo and Save read it to decide whether send_mode0 must
	 * go out, then clear it.
	 */
	public boolean b_test_started;

	// 按钮按下变灰效果
	View.OnTouchListener touch = new View.OnTouchListener()
	{
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			Button btn = (Button) v;
			// Text turns gray while the button is held and back to white on release or cancel, so
			// sliding off the button does not leave it gray.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				btn.setTextColor(Color.GRAY);
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				btn.setTextColor(Color.WHITE);
			}
			// Returning false leaves the event unconsumed, so the button still gets its normal
			// press and click handling.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor_save);

		b_test_started = false;

		Data.display_scale = 0.7f;

		btn_back = (Button) findViewById(R.id.btn_back);

		lbl_title = (TextView) findViewById(R.id.lbl_title);

		btn_test = (Button) findViewById(R.id.btn_test);
		btn_redo = (Button) findViewById(R.id.btn_redo);
		btn_save = (Button) findViewById(R.id.btn_save);

		lbl_test = (TextView) findViewById(R.id.lbl_test);
		lbl_redo = (TextView) findViewById(R.id.lbl_redo);
		lbl_save = (TextView) findViewById(R.id.lbl_save);

		draw_board = (DrawBoardView) findViewById(R.id.draw_board);
		layout_unauthorised = (RelativeLayout) findViewById(R.id.layout_unauthorised);

		btn_back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		btn_test.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only runs with a live connection. Each value is packed into one byte, and the
				// cast keeps the low eight bits, so an int 300 would be sent as 44.
				if (Comm.is_connected())
				{
					byte[] buf = new byte[5];
					buf[0] = (byte) Data.value_1;
					buf[1] = (byte) Data.value_2;
					buf[2] = (byte) Data.value_3;
					buf[3] = (byte) Data.value_4;
					buf[4] = (byte) Data.value_5;
					Comm.send_mode2(buf);
					b_test_started = true;
				} else
				{
					Public.ShowAlert(getString(R.string.warning),
							getString(R.string.not_connected), EditorSaveActivity.this);
				}

			}
		});

		btn_redo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// send_mode0 goes out only if this screen started a test, so leaving without
				// testing sends nothing.
				if (b_test_started)
				{
					Comm.send_mode0();
					b_test_started = false;
				}

				finish();
			}
		});

		btn_save.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The index must be set first because the update call reads Data.current_index.
				// The five values and p1 to p5 are then stored together under that index.
				Data.set_current_index(10);
				Data.UpdateCustomData(EditorSaveActivity.this, Data.current_index, Data.value_1,
						Data.value_2, Data.value_3, Data.value_4, Data.value_5, Data.p1, Data.p2,
						Data.p3, Data.p4, Data.p5);

				if (b_test_started)
				{
					Comm.send_mode0();
					b_test_started = false;
				}

				// Back presses and outside taps can't close this dialog. Its single button cancels
				// it and opens ConnectActivity, and this activity is not finished, so it stays on
				// the back stack.
				new AlertDialog.Builder(EditorSaveActivity.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(getString(R.string.ok))
						.setMessage(getString(R.string.saved_succeeded))
						.setCancelable(false)
						.setNegativeButton(getString(R.string.ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();

										Intent intent = new Intent(EditorSaveActivity.this,
												ConnectActivity.class);
										startActivity(intent);
									}
								}).show();
			}
		});

		btn_test.setOnTouchListener(touch);
		btn_redo.setOnTouchListener(touch);
		btn_save.setOnTouchListener(touch);

		fontface = Typeface.createFromAsset(getAssets(), "fonts/KlavikaRegular-TF.otf");
		lbl_title.setTypeface(fontface);
		btn_test.setTypeface(fontface);
		btn_redo.setTypeface(fontface);
		btn_save.setTypeface(fontface);

		lbl_test.setTypeface(fontface);
		lbl_redo.setTypeface(fontface);
		lbl_save.setTypeface(fontface);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A set Public.b_force_quit closes this screen as soon as it returns to the front.
		if (Public.b_force_quit)
		{
			finish();
		} else
		{
			// Handing mHandler to the shared service sends its state and read messages here while
			// this screen is in front.
			if (Comm.mChatService != null)
			{
				Comm.mChatService.SetHandler(mHandler);
			}

			// INVISIBLE hides the overlay but keeps its space in the layout.
			if (Public.b_unauthorised)
			{
				layout_unauthorised.setVisibility(View.VISIBLE);
			} else
			{
				layout_unauthorised.setVisibility(View.INVISIBLE);
			}

			if (Comm.mChatService != null)
			{
				Comm.mChatService.SetHandler(mHandler);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	// Handler类
	private final Handler mHandler = new Handler()
	{
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// 连接状态变化
				case Comm.MESSAGE_STATE_CHANGE:

					// arg1 values 3, 2, and 1 or 0 only choose the log line. Any other value is
					// ignored.
					switch (msg.arg1)
					{
						case 3:
							Log.e("", "Connected-----OK");
							break;
						case 2:
							Log.e("", "Connecting-----");
							break;
						case 1:
						case 0:
							Log.e("", "Disconnected..");
							break;
					}
					break;
				// 收到数据
				case Comm.MESSAGE_READ:
					// arg1 is taken as the frame length. Because && short-circuits, the buffer is
					// indexed only when arg1 is 6 and each earlier header byte matches.
					byte[] readBuf = (byte[]) msg.obj;
					// 电量上报帧: FF 55 02 01 <电量>
					if (msg.arg1 == 6 && (readBuf[0] & 0XFF) == 0XFF && readBuf[1] == 0X55 && readBuf[2] == 0X02
							&& readBuf[3] == 0X01)
					{
						Data.battery = readBuf[4];

						Comm.send_battery_reply();

						// The prompt flag re-arms above 5 and is set when the alert shows. A fall
						// through 6, 5, 4 alerts once at 5, and a rise to 7 followed by 3 alerts
						// again.
						if (Data.battery > 5)
						{
							Public.b_battery_prompted = false;
						}

						if (Data.battery <= 5 && !Public.b_battery_prompted)
						{
							Public.b_battery_prompted = true;
							Public.ShowAlert(getString(R.string.warning), getString(R.string.please_charging), EditorSaveActivity.this);
						}
					}
					break;
			}
		}
	};

}
