/*
 * Runs a TCP client that a background thread polls every 50 ms, queuing each block of available
 * bytes into a shared vector. The expected order is setIPAndPort, then CreatSocket to connect and
 * open the streams, then StartService to launch the polling thread. MainThreadRun signals
 * SysFunc.haveBytes(0) while data is queued, and Recv takes chunks off the front. Read, write and
 * connect failures post handler messages, and the handler calls dealNetError, which signals
 * SysFunc.haveBytes(1). serviceRunning is shared between callers and the thread, and clearing it
 * ends the loop.
 */
package com.bf.sysfunc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * serviceRunning is true while the polling thread should run.
 */
public class BaseThread implements Runnable {
	String IP;
	int PORT;
	Thread thread;
	Context mContext;
	boolean serviceRunning = false;
	byte buffer[];
	byte recvbuffer[];
	private Socket mSocket;
	private DataInputStream dis;
	private DataOutputStream dos;
	/**
	 * Both timestamps are reset on connect and on start.
	 */
	long sendHeart = -1;
	long receiveHeart = -1;
	int length = 0;
	private Vector<byte[]> recvList = new Vector<byte[]>();
	/**
	 * Built without a Looper argument, so messages run on the thread that constructed this object;
	 * what <= 0 also stops polling, while what 1 only reports the error.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what <= 0) {
				serviceRunning = false;
				dealNetError();
			} else if (msg.what == 1) {
				dealNetError();
			}
		}
	};

	public BaseThread(Context context, int num) {
		this.mContext = context;
		initPara();
	}

	/**
	 * Closes and nulls the socket and streams; the first IOException skips any later closes.
	 */
	private void initPara() {
		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
			if (dis != null) {
				dis.close();
				dis = null;
			}
			if (dos != null) {
				dos.close();
				dos = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setIPAndPort(String ip, int port) {
		IP = ip;
		PORT = port;

	}

	/*
	 * 发送
	 */
	public synchronized int SendMsg(byte[] msgSend) {
		if (msgSend == null)
			return 0;

		if (dos == null)
			return 0;

		try {
			if (msgSend != null && msgSend.length > 0) {
				dos.write(msgSend);
				dos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (serviceRunning) {
				mHandler.sendEmptyMessage(-1);
				serviceRunning = false;
			}
		}
		return 1;
	}

	/**
	 * Returns true at once while the service runs, so it never reconnects a live link. It waits at
	 * most 30 s to connect; on failure it posts message 1 after 10 ms and returns false.
	 */
	public boolean CreatSocket() {
		if (serviceRunning)
			return true;

		initPara();

		try {
			Log.v("debug", this.getClass().getName() + "_Connect ,ip = " + IP + ",PORT = " + PORT);
			InetSocketAddress socketAddress = new InetSocketAddress(IP, PORT);
			mSocket = new Socket();
			mSocket.connect(socketAddress, 30000);

			dis = new DataInputStream(mSocket.getInputStream());
			dos = new DataOutputStream(mSocket.getOutputStream());
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			StopService();
			Log.v("debug", e1.toString());
			mHandler.sendEmptyMessageDelayed(1, 10);
			return false;
		} catch (SocketTimeoutException e2) {
			e2.printStackTrace();
			StopService();
			mHandler.sendEmptyMessageDelayed(1, 10);
			return false;
		} catch (IOException e) {
			StopService();
			e.printStackTrace();
			Log.v("debug", e.toString());
			mHandler.sendEmptyMessageDelayed(1, 10);
			return false;
		}

		// 开始初始化心跳
		sendHeart = System.currentTimeMillis();
		receiveHeart = System.currentTimeMillis();
		return true;
	}

	public void StartService() {
		if (!serviceRunning) {
			serviceRunning = true;
			synchronized (recvList) {
				if (recvList != null)
					recvList.clear();
			}
			thread = new Thread(this, "MsgFrameThread");
			thread.start();

			// 开始初始化心跳
			sendHeart = System.currentTimeMillis();
			receiveHeart = System.currentTimeMillis();
		}
	}

	public void StopService() {
		if (!serviceRunning) {
			return;
		}
		serviceRunning = false;

		initPara();

		return;
	}

	/**
	 * available() gives the byte count without blocking, capped at value, so readFully then reads
	 * exactly that many; returns null when nothing is waiting.
	 */
	public synchronized byte[] readData(int value) {
		try {
			if (dis != null) {
				int size = dis.available();
				if (size > 0) {
					if (size > value) {
						size = value;
						Log.v("debug", "readData:!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					}
					recvbuffer = new byte[size];
					dis.readFully(recvbuffer);
					return recvbuffer;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("debug", "1" + e.toString());
			if (serviceRunning) {
				mHandler.sendEmptyMessage(-2);
				serviceRunning = false;
			}
			return null;
		}
		return null;
	}

	public void addToList(byte[] data) {
		synchronized (recvList) {
			if (data != null)
				recvList.addElement(data);
			else
				Log.v("debug", "addToList data = null");
		}
	}

	public void MainThreadRun() {
		if (recvList.size() > 0)
			SysFunc.haveBytes(0);
	}

	/**
	 * Precondition: the list must not be empty, since elementAt(0) throws on an empty vector;
	 * MainThreadRun checks the size first.
	 */
	public synchronized byte[] Recv(int value) {
		byte[] data = recvList.elementAt(0);
		if (data != null)
			recvList.removeElementAt(0);
		else
			Log.v("debug", "data:null");
		return data;
	}

	/**
	 * Reads at most 2048 bytes per poll, so larger bursts arrive as several queued chunks.
	 */
	public synchronized void xRecvNew() throws Exception {

		try {
			if (dis != null)
				length = dis.available();
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("debug", "1" + e.toString());
			if (serviceRunning) {
				mHandler.sendEmptyMessage(-2);
				serviceRunning = false;
			}
			return;
		}

		if (length > 0) {
			byte[] data = readData(2048);
			addToList(data);
		}
	}

	public void dealNetError() {
		Log.v("debug", "dealNetError");
		SysFunc.haveBytes(1);

	}

	@Override
	public void run() {
		// Exceptions are only printed so the loop keeps polling until serviceRunning is cleared.
		while (serviceRunning) {
			try {
				xRecvNew();
				Thread.sleep(50);
				Thread.yield();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
