/*
 * Holds the Bluetooth link in static fields and builds the command frames written over it.
 * mBluetoothAdapter and mChatService must be assigned before connectDevice is called. Every send
 * path writes only while mChatService reports state 3. The framed senders wrap a command byte and
 * its payload as ff 55, a length byte, the bytes and a checksum, then hand the frame to
 * sendBinary. mHandler answers one kind of received frame with the battery reply.
 */
package com.beldevik.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

public class Comm {

	
    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 1;
    
    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECT_FAILED = 6;


    public static final String BROADCAST_DISCONNECTED = "BROADCAST_DISCONNECTED";

    // Name of the connected device
    public static String mConnectedDeviceName = null;
  
    // Local Bluetooth adapter
    public static BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    public static BluetoothChatService mChatService = null;
    
	public static final int TOAST_MAX = -1;
	public static final int TOAST_S = 0;
	public static final int TOAST_L = 1;
	// state 3 is the connected state of the chat service
	public static boolean is_connected(){
		if (mChatService != null && mChatService.getState() == 3) { return true; }
		else { return false; }
	}
	/**
	 * Both static fields must be set first; getRemoteDevice throws IllegalArgumentException for an
	 * address that is not a valid Bluetooth hardware address, so connect is not reached then.
	 */
	public static void connectDevice(String address, boolean secure) {
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device, secure);
    }
	/**
	 * An empty string is dropped; text goes out unframed, as bytes in the platform default
	 * charset.
	 */
	public static void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService == null || mChatService.getState() != 3) {
			return;
		}
		
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            mChatService.write(send);
        }
    }
	
	/**
	 * Writes the bytes as given, with no header or checksum, and drops an empty array.
	 */
	public static void sendBinary(byte[] buf)
	{
		if (mChatService == null || mChatService.getState() != 3) {
					return;
		}

        if (buf.length > 0) {
            mChatService.write(buf);
        }

	}
	
	/**
	 * Byte 2 counts the command byte plus the payload, and the last byte is the low 8 bits of the
	 * sum from byte 2 on. Null gives command 00, so the frame is ff 55 01 00 01. Two bytes give
	 * command 01: {10, 20} becomes ff 55 03 01 10 20 34, because 3+1+0x10+0x20 = 0x34. Five bytes
	 * give command 02 with length 06.
	 */
	public static void send(byte[] buffer)
	{
		byte[] buf = null;
		if (buffer == null) {
			buf = new byte[5]; 
			buf[0] = (byte)0xff; buf[1] = (byte)0x55; buf[2] = (byte)0x01; 
			buf[3] = (byte)0x00; buf[4] = (byte)((buf[2]+buf[3])&0x00ff);
		}
		else if (buffer.length == 2)
		{
			buf = new byte[7]; 
			buf[0] = (byte)0xff; buf[1] = (byte)0x55; buf[2] = (byte)0x03; 
			buf[3] = (byte)0x01; buf[4] = buffer[0]; buf[5] = buffer[1];
			buf[6] = (byte)((buf[2]+buf[3]+buf[4]+buf[5])&0x00ff);
		}
		else if (buffer.length == 5)
		{
			buf = new byte[10]; 
			buf[0] = (byte)0xff; buf[1] = (byte)0x55; buf[2] = (byte)0x06; 
			buf[3] = (byte)0x02; buf[4] = buffer[0]; buf[5] = buffer[1];
			buf[6] = buffer[2]; buf[7] = buffer[3]; buf[8] = buffer[4];
			// Bytes are sign-extended when added, but the mask keeps the same low 8 bits as an
			// unsigned sum: 0x80 plus 0x90 still gives 0x10.
			buf[9] = (byte)((buf[2]+buf[3]+buf[4]+buf[5]+buf[6]+buf[7]+buf[8])&0x00ff);
		}
		sendBinary(buf);
	}
	public static void send_mode0()
	{
		send(null);
	}
	/**
	 * send_mode1 and send_mode2 both only call send, so the command byte follows the buffer
	 * length, not the method used.
	 */
	public static void send_mode1(byte[] buffer)
	{
		send(buffer);
	}
	public static void send_mode2(byte[] buffer)
	{
		send(buffer);
	}
	/*
	 * send handshake packet
	 * */
	public static void send_handshake(byte[] buffer)
	{
		// Same layout as send, with command 03. Only buffer[0] and buffer[1] are read, so at least
		// two bytes are needed.
		byte[] buf = new byte[7]; 
		buf[0] = (byte)0xff; buf[1] = (byte)0x55; buf[2] = (byte)0x03; 
		buf[3] = (byte)0x03; buf[4] = buffer[0]; buf[5] = buffer[1];
		buf[6] = (byte)((buf[2]+buf[3]+buf[4]+buf[5])&0x00ff);
		sendBinary(buf);
	}
	/*
	 * reply battery request packet
	 * */
	public static void send_battery_reply()
	{
		// Fixed frame ff 55 01 04 05, whose checksum is 0x01+0x04.
		byte[] buf = new byte[5]; 
		buf[0] = (byte)0xff; buf[1] = (byte)0x55; buf[2] = (byte)0x01; 
		buf[3] = (byte)0x04; buf[4] = (byte)((buf[2]+buf[3])&0x00ff);
		sendBinary(buf);
	}
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
            	// Acts only when arg1 is 0x06 and the buffer starts ff 55 02 01. Byte 4 is then
            	// stored in Data.battery and answered at once.
            	if (msg.arg1 == 0x06) {
            		if (readBuf[0] == (byte)0xff && readBuf[1] == (byte)0x55 &&
            			readBuf[2] == (byte)0x02 && readBuf[3] == (byte)0x01) {
            			// readBuf[4] = battery level
            			 Data.battery = readBuf[4];
            			 send_battery_reply();
            		}
            	}
                
                break;
            default:
                break;
            }
        }
    };
	
}
