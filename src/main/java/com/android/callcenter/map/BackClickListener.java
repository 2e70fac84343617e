/*
 * Closes the map activity when the return button is tapped, by calling finish on the activity
 * given at construction.
 */
package com.android.callcenter.map;

import android.view.View;

/**
 * back listener for return button in call_center_map activity
 * 
 */
class BackClickListener implements View.OnClickListener {

	final CallCenterMapActivity activity;
	
	BackClickListener(CallCenterMapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}

}
