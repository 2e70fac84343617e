/*
 * Base activity that runs at most one socket network task at a time and passes each server
 * response string through ProtocolParser to subclass hooks. Subclasses override getRequestData,
 * onTaskResponse and onTaskError. startTask creates the task with this activity as its callback.
 * processResponses or cancelTask later set finished and signal finishedCondition under the lock,
 * so a waiting thread can resume.
 */
package com.android.callcenter;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.protocol.ParsedProtocol;
import com.android.protocol.ProtocolParser;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 该类用来处理异步网络任务
 *
 */
public class BaseAsyncNetworkTaskActivity extends Activity
{
	/**
	 * Non-null while a task exists, and startTask does nothing until it is back to null.
	 */
	protected SocketTask networkTask = null;	// 每次最多只会有一个网络任务在执行

	protected boolean networkError = false;						// 网络是否出错
			
	// 同步变量
	protected Lock lock = null;
	protected Condition finishedCondition = null;
	protected boolean finished = false;

	// UI的处理
	protected Handler uiHandler = new CallbackHandler(this);

	
	/**
	 * The lock and condition are created here so they exist before any task can signal them.
	 */
	public BaseAsyncNetworkTaskActivity()
	{
		lock = new ReentrantLock();
		finishedCondition = lock.newCondition();
		finished = false;
	}

	/**
	 * 选择request数据内容
	 */
	public String getRequestData()
	{
		// Returns null by default, and subclasses supply the request body.
		return null;
	}

	public void onTaskError(int errorCode)
	{
		
	}
	
	public void onTaskResponse(int iProtocolType, String strJSONContent)
	{

	}
	
	/**
	 * 启动一个网络线程
	 * @param host			服务器地址
	 * @param serverPort	服务器端口
	 */
	protected void startTask(String host, int serverPort)
	{
		// 如果当前没有socket任务则新建一个
		if(networkTask == null)
		{
			networkError = false;
			// Reset for each task so that a waiter sees false until this task completes or is
			// cancelled.
			finished = false;
			networkTask = new SocketTask(this, this, host, serverPort);
			networkTask.execute((Void[])null);
		}
	}

	/**
	 * 从服务器接收到的内容进行处理，截取“无格式”的JSON字符串，并且选择不同的方式进行处理，进行相应的UI显示
	 * @param responses 服务器返回的协议字符串列表
	 */
	public void processResponses(ArrayList responses)
	{
		int iListSize = responses.size();
		
		for(int i = 0; i < iListSize; ++i)
		{
			ParsedProtocol parsedProtocol = ProtocolParser.parse((String)responses.get(i));
			onTaskResponse(parsedProtocol.type, parsedProtocol.jsonString);
		}
		
		// 通知等待者处理已完成
		lock.lock();
		// Set under the lock so that waiters see the flag change together with signalAll.
		finished = true;
		finishedCondition.signalAll();
		lock.unlock();
	}


	/**
	 * 取消网络任务
	 */
	protected void cancelTask()
	{
		Log.i("BaseAsyncTaskActivity","1");
		if(networkTask != null)
		{
			// 先把socket关闭
			networkTask.closeSocket();
			
			Log.i("BaseAsyncTaskActivity","2");
			if(networkTask != null)
			{
				networkTask.cancel(true);
				networkTask = null;
			}
			
			Log.i("BaseAsyncTaskActivity","3");
			lock.lock();
			finished = true;
			finishedCondition.signalAll();
			lock.unlock();
			Log.i("BaseAsyncTaskActivity","4");
		}
		Log.i("BaseAsyncTaskActivity","5");
	}

	public void onConnectionException(int errorCode)
	{
		onTaskError(errorCode);
		Log.i("BaseAsyncTaskActivity", "网络连接异常");
	}
	
	public void onConnectionFailure(int errorCode)
	{
		onTaskError(errorCode);
		Log.i("BaseAsyncTaskActivity", "网络连接异常");
	}
}
