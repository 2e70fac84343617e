/*
 * Background task that opens one TCP connection, sends one request and reads replies until the
 * stream ends, the task is cancelled or the activity sets networkError. Every outcome reaches the
 * activity as a uiHandler message: 1 to 4 for connect or I/O failures, 0 for each batch of parsed
 * responses, and 5 once the socket is closed. Only one batch is in flight at a time, because the
 * reader blocks on the activity's lock until finished becomes true.
 */
package com.android.callcenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.android.protocol.ProtocolSplitter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class SocketTask extends AsyncTask<Void, Object, Void> {
	final BaseAsyncNetworkTaskActivity activity;
	private Context context = null;
	private Socket socket = null;
	private String host = null;
	private int port = 0;

	public SocketTask(final BaseAsyncNetworkTaskActivity activity,
			final Context context, final String host, final int port) {
		super();
		this.activity = activity;
		this.context = context;
		this.host = host;
		this.port = port;
	}

	private boolean connect() {
		if (null == socket) {
			socket = new Socket();
		}
		SocketAddress socketAddress = new InetSocketAddress(host, port);

		boolean result = true;
		try {
			// The same 15-second limit applies to the connect attempt and, through setSoTimeout,
			// to every later read.
			socket.setSoTimeout(15000);
			socket.connect(socketAddress, 15000);
		} catch (UnknownHostException e) {
			result = false;
			Log.d("SocketAsyncTask", "ConnectTaskSocket ====== UnknownHostException" + e.toString()
					+ "=======");
			Message m = activity.uiHandler.obtainMessage();
			m.what = 2;
			m.obj = e;
			activity.uiHandler.sendMessage(m);
		} catch (IllegalArgumentException e) {
			result = false;
			Log.d("SocketAsyncTask", "ConnectTaskSocket ====== UnknownHostException" + e.toString()
					+ "=======");
			Message m = activity.uiHandler.obtainMessage();
			m.what = 3;
			m.obj = e;
			activity.uiHandler.sendMessage(m);
		} catch (SocketTimeoutException e) {
			// This catch must stay ahead of the IOException catch, because SocketTimeoutException
			// is a subclass of IOException and would otherwise be reported as code 4.
			result = false;
			Log.d("SocketAsyncTask", "ConnectTaskSocket ====== SocketTimeoutException"
					+ e.toString() + "=======");
			Message m = activity.uiHandler.obtainMessage();
			m.what = 1;
			m.obj = e;
			activity.uiHandler.sendMessage(m);
		} catch (IOException e) {
			result = false;
			Log.d("SocketAsyncTask", "ConnectTaskSocket ====== IOException " + e.toString()
					+ "=======");
			Message m = activity.uiHandler.obtainMessage();
			m.what = 4;
			m.obj = e;
			activity.uiHandler.sendMessage(m);
		}
		// On failure the socket is closed here, which posts code 5 after the error message.
		if (!result) {
			closeSocket();
		}
		return result;
	}

	/**
	 * The method is synchronized and null-guarded, so repeated calls close the socket and post
	 * code 5 only once. Errors on close are only logged.
	 */
	public synchronized void closeSocket() {
		if (null == socket) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			Log.i("SocketAsyncTask", "CloseSocket " + e.getMessage());
		} finally {
			socket = null;
			notifyFinished();
		}
	}

	private void notifyFinished() {
		Message m = activity.uiHandler.obtainMessage();
		m.what = 5;
		activity.uiHandler.sendMessage(m);
	}

	@Override
	protected Void doInBackground(Void... params) {
		boolean go = connect();
		if (!go) {
			return null;
		}
		String request = activity.getRequestData();
		if (null == request) {
			closeSocket();
			return null;
		}

		try {
			OutputStream os = socket.getOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.write(request.getBytes("GBK"));
			dos.flush();

			InputStream is = socket.getInputStream();
			DataInputStream dis = new DataInputStream(is);
			byte[] b = new byte[4096];
			Arrays.fill(b, (byte) 0);
			// the next read goes behind the bytes kept from the last one
			int kept = 0;
			int count = 0;
			// isCancelled is checked only after a read returns. A cancelled task can therefore
			// still block in read until data arrives or the read timeout fires.
			while (-1 != (count = dis.read(b, kept, b.length - kept)) && !isCancelled()) {
				ArrayList<String> responses = new ArrayList<String>();
				// Splits the first kept + count bytes into complete messages, adds them to
				// responses, and returns the number of trailing bytes left over.
				int remains = ProtocolSplitter.split(b, kept + count, responses);

				if (responses.size() > 0) {
					activity.lock.lock();
					try {
						// finished is reset before the message is posted, so the wait below cannot
						// pass on a value left from an earlier batch.
						activity.finished = false;
						Message m = activity.uiHandler.obtainMessage();
						m.what = 0;
						m.obj = responses;
						activity.uiHandler.sendMessage(m);
						// wait until the UI thread has processed the responses
						while (!activity.finished) {
							activity.finishedCondition.await();
						}
					} finally {
						activity.lock.unlock();
					}
					if (activity.networkError) {
						break;
					}
				}

				if (0 < remains) {
					String data = new String(b, "GBK");
					Log.i("SocketAsyncTask", "=============read ==" + data.trim() + "============");
					// move the incomplete tail to the start of the buffer
					byte[] remainbytes = new byte[4096];
					System.arraycopy(b, data.trim().getBytes("GBK").length - remains, remainbytes, 0, remains);
					Arrays.fill(b, (byte) 0);
					System.arraycopy(remainbytes, 0, b, 0, remainbytes.length);
					// Example: if split reports 20 left-over bytes, kept becomes 20 and the next
					// read fills b from index 20 with at most 4076 bytes.
					kept = remains;
				} else {
					Arrays.fill(b, (byte) 0);
					kept = 0;
				}
			}
			dos.close();
			is.close();
		} catch (InterruptedException e) {
			// This is reached when the thread is interrupted while waiting for the UI thread. No
			// error code is sent, but the finally block still closes the socket and posts code 5.
			Log.i("SocketAsyncTask", "doInBackground InterruptedException " + e.getMessage());
		} catch (IOException e) {
			Log.i("SocketAsyncTask", "doInBackground IOException " + e.getMessage());
			Message m = activity.uiHandler.obtainMessage();
			m.what = 4;
			m.obj = e;
			activity.uiHandler.sendMessage(m);
		} finally {
			closeSocket();
		}
		return null;
	}
}
