/*
 * Turns the codes that SocketTask posts into calls on the network activity. Code 0 delivers a
 * batch of parsed responses, 1 a connect timeout, 2 to 4 other connection failures, and 5 marks
 * the task finished.
 */
package com.android.callcenter;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

class CallbackHandler extends Handler {
	final BaseAsyncNetworkTaskActivity activity;

	CallbackHandler(final BaseAsyncNetworkTaskActivity activity) {
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			ArrayList<String> responses = (ArrayList<String>) msg.obj;
			activity.processResponses(responses);
			// The list is emptied only after processResponses returns, so the responses must be
			// used inside that call.
			responses.clear();
			break;
		case 1:
			activity.onConnectionException(0);
			break;
		case 2:
		case 3:
		case 4:
			activity.onConnectionFailure(1);
			break;
		case 5:
			Log.i("BaseAsyncTaskActivity", "MSG_ASNCTASK_FINISHED");
			activity.networkTask = null;
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
