/*
 * Click handler that closes the about screen it was built with by finishing that activity.
 */
package com.android.callcenter;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final CallCenterAboutActivity activity;

	FinishClickListener(final CallCenterAboutActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		this.activity.finish();
	}
}
