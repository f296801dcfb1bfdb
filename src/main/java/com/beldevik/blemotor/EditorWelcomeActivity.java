/*
 * Entry screen of the editor: Start opens EditorDrawActivity and Back closes the screen. It is
 * meant to be seen only once per launch. The first onResume attaches the handler, sets the
 * unauthorised overlay and clears b_first, so any later resume finishes the activity. Its handler
 * logs every read as text and answers battery report frames with the same one-time low-battery
 * alert rule used elsewhere.
 */
package com.beldevik.blemotor;

import android.app.Activity;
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
import com.beldevik.common.Public;

public class EditorWelcomeActivity extends Activity
{

	public Button btn_back;
	public Button btn_start;
	public TextView lbl_title, lbl_welcome;
	public RelativeLayout layout_unauthorised;

	public Typeface fontface;

	/**
	 * True only until the first onResume runs. After that, coming back to this screen finishes it.
	 */
	public boolean b_first;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor_welcome);

		b_first = true;

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_start = (Button) findViewById(R.id.btn_start);

		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_welcome = (TextView) findViewById(R.id.lbl_welcome);

		layout_unauthorised = (RelativeLayout) findViewById(R.id.layout_unauthorised);

		btn_back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		btn_start.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(EditorWelcomeActivity.this, EditorDrawActivity.class);
				startActivity(intent);
			}
		});

		fontface = Typeface.createFromAsset(getAssets(), "fonts/KlavikaRegular-TF.otf");
		lbl_title.setTypeface(fontface);
		lbl_welcome.setTypeface(fontface);
		btn_start.setTypeface(fontface);

		// Returning false keeps the click listener working after the gray-on-press colour change.
		btn_start.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					btn_start.setTextColor(Color.GRAY);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					btn_start.setTextColor(Color.WHITE);
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (Public.b_force_quit)
		{
			finish();
		} else
		{
			// Any resume after the first, such as returning from EditorDrawActivity, closes this
			// screen instead of showing it again.
			if (!b_first)
			{
				finish();
			} else
			{
				if (Comm.mChatService != null)
				{
					// Pointing the shared service at mHandler routes its messages here while this
					// screen is in front.
					Comm.mChatService.SetHandler(mHandler);
				}

				if (Public.b_unauthorised)
				{
					layout_unauthorised.setVisibility(View.VISIBLE);
				} else
				{
					layout_unauthorised.setVisibility(View.INVISIBLE);
				}

				b_first = false;
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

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

					// No link-state value triggers any action here.
					switch (msg.arg1)
					{
						case 3:
							break;
						case 2:
							break;
						case 1:
						case 0:
							break;
					}
					break;
				// 收到数据
				case Comm.MESSAGE_READ:
					byte[] buf = (byte[]) msg.obj;
					// 构建接收到的字符串
					int bytes = msg.arg1;
					String readMessage = new String(buf, 0, bytes);
					Log.e("", "READ=" + readMessage);

					// 电量上报帧: FF 55 02 01 <电量>
					if (bytes == 6 && (buf[0] & 0XFF) == 0XFF && buf[1] == 0X55 && buf[2] == 0X02
							&& buf[3] == 0X01)
					{
						Data.battery = buf[4];

						// A reply is sent for every battery frame, whatever the level.
						Comm.send_battery_reply();

						if (Data.battery > 5)
						{
							Public.b_battery_prompted = false;
						}

						// The alert shows once per drop to 5 or less and re-arms only after a
						// report above 5.
						if (Data.battery <= 5 && !Public.b_battery_prompted)
						{
							Public.b_battery_prompted = true;
							Public.ShowAlert(getString(R.string.warning), getString(R.string.please_charging), EditorWelcomeActivity.this);
						}
					}
					break;
			}
		}
	};

}
