package com.beldevik.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The classic Bluetooth (SPP over RFCOMM) link to the motor controller. The app only calls the
 * device, so nothing listens. Each state change goes to the handler as Comm.MESSAGE_STATE_CHANGE,
 * each read as Comm.MESSAGE_READ, and a failed connection as Comm.MESSAGE_CONNECT_FAILED.
 * States: 0 idle, 1 waiting, 2 connecting, 3 connected.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Handler mHandler;
	private int mState;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
		mState = 0;
	}

	// Later messages go to this handler: each screen takes them over on resume.
	public synchronized void SetHandler(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Comm.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	// Drops any attempt or link and waits.
	public synchronized void start() {
		cancelThreads();
		setState(1);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(2);
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket) throws IOException {
		if (mConnectThread != from) {
			return;
		}
		ConnectedThread link = new ConnectedThread(socket);
		mConnectThread = null;
		mConnectedThread = link;
		link.start();
		setState(3);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(0);
	}

	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != 3) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connectionFailed(ConnectThread from) {
		if (mConnectThread != from) {
			return;
		}
		mHandler.obtainMessage(Comm.MESSAGE_CONNECT_FAILED).sendToTarget();
		start();
	}

	private synchronized void connectionLost(ConnectedThread from) {
		if (mConnectedThread == from) {
			start();
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private final boolean mSecure;
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			mSecure = secure;
		}

		@Override
		public void run() {
			try {
				mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				connected(this, mSocket);
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				close(mSocket);
				connectionFailed(this);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private final InputStream mIn;
		private final OutputStream mOut;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			mSocket = socket;
			mIn = socket.getInputStream();
			mOut = socket.getOutputStream();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				int bytes;
				while ((bytes = mIn.read(buffer)) >= 0) {
					Handler handler;
					synchronized (BluetoothChatService.this) {
						handler = mHandler;
					}
					handler.obtainMessage(Comm.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "link lost", e);
			}
			connectionLost(this);
		}

		void write(byte[] out) {
			try {
				mOut.write(out);
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}
}
