/*
 * Handles network task events on the service's thread. Message 0 hands a request batch to
 * runRequests, 1 reports zero progress, 2 to 4 report status 1, and 5 clears networkTask so that
 * startTask can start a new task.
 */
package com.android.callcenter.service;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * message handler of the base network task service
 * 
 *
 */
class ServiceHandler extends Handler {

	final BaseAsyncNetworkTaskService service;
	
	ServiceHandler(BaseAsyncNetworkTaskService service) {
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
		case 0: // run the queued requests
		{
			ArrayList requests = (ArrayList)msg.obj;
			
			service.runRequests(requests);
			// The batch list is emptied once runRequests has handled it.
			requests.clear();
		}
			break;
			
		case 1:
			service.onProgressChanged(0);
			break;
			
		case 2:
		case 3:
		case 4:
			service.onStatusChanged(1);
			break;
			
		case 5: // network task is finished, set task to null
			service.networkTask = null;
			break;
			
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
