/*
 * Click handler that first stops the activity's call monitor and then ends the current call.
 */
package com.android.callcenter;

import android.view.View;

class ActionClickListener implements View.OnClickListener {

	final CallCenterActivity activity;

	ActionClickListener(CallCenterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.unregisterCallMonitor();
		activity.endCurrentCall();
	}
}
