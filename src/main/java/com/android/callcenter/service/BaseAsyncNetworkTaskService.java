/*
 * Base service that runs one SocketConnectTask at a time and hands server replies to callbacks
 * that subclasses override. startTask launches the task. ServiceHandler delivers the task's
 * message batches to runRequests, which parses each one into a type and JSON text for onResponse.
 * Message 5 clears networkTask when the task ends. requestsDone is guarded by lock and signalled
 * on condition, and it turns true after a batch is handled or the task is cancelled. lock and
 * condition exist only after onCreate.
 */
package com.android.callcenter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.protocol.ParsedProtocol;
import com.android.protocol.ProtocolParser;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * base service that runs network requests through a socket connect task<br>
 * 
 *
 */

public class BaseAsyncNetworkTaskService extends Service {

	/**
	 * network request task
	 */
	protected SocketConnectTask networkTask = null;
	
	/**
	 * flag showing whether the server response received
	 */
	protected boolean responseReceived = false;
	
	protected Lock lock = null;
	
	protected Condition condition = null;
	
	protected boolean requestsDone = false;
	
	/**
	 * message handler
	 */
	protected Handler handler = new ServiceHandler(this);
	
	
	/**
	 * Closes the task's socket, cancels the task with interruption and drops the reference so that
	 * startTask can start a new one. It then marks the requests done under the lock.
	 */
	protected void cancelTask() {
		
		Log.i("BaseAsyncNetworkTaskService", "1");
		if (networkTask != null) {
			networkTask.closeSocket();
			
			Log.i("BaseAsyncNetworkTaskService", "2");
			if (networkTask != null)
				networkTask.cancel(true);
			
			networkTask = null;
			Log.i("BaseAsyncNetworkTaskService", "3");
			lock.lock();
			requestsDone = true;
			condition.signalAll();
			lock.unlock();
			Log.i("BaseAsyncNetworkTaskService", "4");
		}
		
		Log.i("BaseAsyncNetworkTaskService", "5");
	}
	
	/**
     * called when the task status changes
     * @param status new status
     */
	public void onStatusChanged(int status) {

	}
	
	/**
	 * display request progress change
	 * @param percentage percentage of the completion
	 */
	public void onProgressChanged(int percentage) {
		
	}
	
	/**
	 * handle the server response
	 * @param type message type, -1 on failure
	 * @param data server response
	 */
	public void onResponse(int type, String data) {
		
	}
	
	/**
	 * Does nothing while a task is running. Otherwise it resets both flags and starts a new task,
	 * passing this service as both arguments.
	 */
	protected void startTask(String host, int port) {
		
		if (networkTask == null) {
			
			responseReceived = false;
			requestsDone = false;
			
			networkTask = new SocketConnectTask(this, this, host, port);
			networkTask.execute((Void[])null);
		}
	}

	/**
	 * Parses each raw request string and passes it in order to onResponse. Only then is
	 * requestsDone set and every thread waiting on condition signalled.
	 */
	public void runRequests(ArrayList requests) {
		
		int count = requests.size();
		
		for (int i=0; i<count; ++i) {
			ParsedProtocol protocol = ProtocolParser.parse((String)requests.get(i));
			onResponse(protocol.type, protocol.jsonString);
		}
		
		lock.lock();
		requestsDone = true;
		condition.signalAll();
		lock.unlock();
	}
	
	/**
	 * build the request to be send to the server
	 */
	public String buildRequest() {
		
		return null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// lock and condition are created here, so cancelTask and runRequests need onCreate to have
		// run.
		lock = new ReentrantLock();
		condition = lock.newCondition();
		requestsDone = false;
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		cancelTask();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("BaseAsyncNetworkTaskService", "onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.i("BaseAsyncNetworkTaskService", "onStartCommand()");
		
		// The service is not restarted with a null intent if the system kills it.
		return START_NOT_STICKY;
	}

}
