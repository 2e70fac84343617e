/*
 * Runs one request and reply exchange over TCP on a background thread for the owning service. It
 * connects with a 15 second limit, sends the service's request as GBK bytes, then reads replies
 * and splits them into messages with ProtocolSplitter. Each batch is posted to the owner's handler
 * as what 0, and the task blocks on the owner's lock and condition until the service marks it
 * done. Reading stops at end of stream, on cancellation, or once the service reports a response.
 * Errors are posted as codes 1 to 4, and closing an open socket posts 5.
 */
package com.android.callcenter.service;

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
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class SocketConnectTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Supplies the handler, the request text, and the lock, condition and flags this task shares
     * with the service while it waits for each batch to be handled.
     */
    final BaseAsyncNetworkTaskService owner;
    private Context context = null;
    /**
     * Created lazily by connect and reset to null by closeSocket; the null check there keeps the
     * finished notice to one per opened socket.
     */
    private Socket socket = null;
    private String host = null;
    private int port = 0;

    public SocketConnectTask(BaseAsyncNetworkTaskService owner,
            Context context, String host, int port) {
        this.owner = owner;
        this.context = context;
        this.host = host;
        this.port = port;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runExchange(params);
    }

    /**
     * Returns true only when connected. On failure it posts 1 for a timeout, 2 for an unknown
     * host, 3 for an illegal argument or 4 for other I/O errors, with the exception as obj.
     */
    private boolean connect() {
        if (null == socket) {
            socket = new Socket();
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        boolean succeeded = false;
        try {
            // Set before connecting, so the 15 second limit also applies to every later read on
            // this socket.
            socket.setSoTimeout(15000);
            socket.connect(address, 15000);
            succeeded = true;
        } catch (UnknownHostException ue) {
            Log.d("SocketAsyncTask", "ConnectTaskSocket ====== UnknownHostException" + ue.toString()
                    + "=======");
            Message msg = owner.handler.obtainMessage();
            msg.what = 2;
            msg.obj = ue;
            owner.handler.sendMessage(msg);
            succeeded = false;
        } catch (IllegalArgumentException ie) {
            Log.d("SocketAsyncTask", "ConnectTaskSocket ====== UnknownHostException"
                    + ie.toString() + "=======");
            Message msg = owner.handler.obtainMessage();
            msg.what = 3;
            msg.obj = ie;
            owner.handler.sendMessage(msg);
            succeeded = false;
        } catch (SocketTimeoutException e) {
            Log.d("SocketAsyncTask", "ConnectTaskSocket ====== SocketTimeoutException"
                    + e.toString() + "=======");
            Message msg = owner.handler.obtainMessage();
            msg.what = 1;
            msg.obj = e;
            owner.handler.sendMessage(msg);
            succeeded = false;
        } catch (IOException io) {
            Log.d("SocketAsyncTask", "ConnectTaskSocket ====== IOException " + io.toString()
                    + "=======");
            Message msg = owner.handler.obtainMessage();
            msg.what = 4;
            msg.obj = io;
            owner.handler.sendMessage(msg);
            succeeded = false;
        }
        // Closing here also posts 5, so a failed connect reaches the handler as its error code
        // followed by 5.
        if (!succeeded) {
            closeSocket();
        }

        return succeeded;
    }

    private void notifyFinished() {
        Message msg = owner.handler.obtainMessage();
        msg.what = 5;
        owner.handler.sendMessage(msg);
    }

    protected Void runExchange(Void... params) {
        if (connect()) {

            String req = owner.buildRequest();
            // A null request means there is nothing to send; closing the connected socket still
            // posts 5.
            if (null == req) {
                closeSocket();
            } else {
                try {
                    OutputStream outputStream = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(outputStream);

                    dos.write(req.getBytes("GBK"));
                    dos.flush();

                    InputStream inputStream = socket.getInputStream();
                    DataInputStream dis = new DataInputStream(inputStream);

                    byte[] buf = new byte[4096];
                    Arrays.fill(buf, (byte)0);
                    // Each read goes behind the unprocessed tail kept from the last one, and only
                    // the bytes held so far are split. A read timeout reaches the IOException
                    // handler as code 4.
                    int kept = 0;
                    int count = 0;
                    while (-1 != (count = dis.read(buf, kept, buf.length - kept))) {
                        if (isCancelled()) {
                            break;
                        }

                        ArrayList<String> readMessages = new ArrayList<String>();
                        // The return value is used as the number of trailing bytes that did not
                        // form a complete message; the complete messages are added to
                        // readMessages.
                        int remain = ProtocolSplitter.split(buf, kept + count, readMessages);
                        if (0 < readMessages.size()) {
                            // Hand the parsed messages to the service and wait until it has processed them
                            owner.lock.lock();
                            try {
                                // Cleared before posting, while the lock is held, so the wait
                                // below cannot pass on the flag left by the previous batch. The
                                // loop also covers spurious wakeups of await, which releases the
                                // lock while it waits.
                                owner.requestsDone = false;
                                Message msg = owner.handler.obtainMessage();
                                msg.what = 0;
                                msg.obj = readMessages;
                                owner.handler.sendMessage(msg);

                                while (!owner.requestsDone) {
                                    owner.condition.await();
                                }
                            } finally {
                                owner.lock.unlock();
                            }
                            // Read after unlocking; once the service has its response, the task
                            // stops reading and the finally block closes the socket.
                            if (owner.responseReceived) {
                                break;
                            }
                        }

                        if (0 < remain) {
                            // Keep the unprocessed tail at the start of the buffer
                            String str = new String(buf, "GBK").trim();
                            Log.i("SocketAsyncTask", "=============read ==" + str
                                    + "============");

                            // Example: 30 bytes of trimmed text with remain 10 copies bytes 20..29
                            // to index 0, and the rest of the buffer is zero.
                            int unProcessCount = str.getBytes("GBK").length;
                            byte[] unProcessBuffer = new byte[4096];
                            System.arraycopy(buf, unProcessCount - remain, unProcessBuffer, 0,
                                    remain);
                            Arrays.fill(buf, (byte)0);
                            // The whole temporary buffer is copied back, which leaves the tail at
                            // index 0 followed by zeros for the next read.
                            System.arraycopy(unProcessBuffer, 0, buf, 0, unProcessBuffer.length);
                            kept = remain;
                        } else {
                            Arrays.fill(buf, (byte)0);
                            kept = 0;
                        }
                    }
                    dos.close();
                    inputStream.close();
                } catch (InterruptedException e) {
                    Log.i("SocketAsyncTask", "doInBackground InterruptedException "
                            + e.getMessage());
                } catch (IOException e) {
                    Log.i("SocketAsyncTask", "doInBackground IOException " + e.getMessage());
                    Message msg = owner.handler.obtainMessage();
                    msg.what = 4;
                    msg.obj = e;
                    owner.handler.sendMessage(msg);
                } finally {
                    closeSocket();
                }
            }
        }
        return null;
    }

    /**
     * The method is synchronized together with the null check, so of two calls only the first
     * closes the socket and posts 5, even when close throws.
     */
    public synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.i("SocketAsyncTask", "CloseSocket " + e.getMessage());
            } finally {
                socket = null;
                notifyFinished();
            }
        }
    }
}
