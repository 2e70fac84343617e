/*
 * Hides the popup when tapped and clears the overlay focus with selectItem(-1), which skips onTap
 * for a negative index.
 */
package com.android.callcenter.map;

import android.view.View;

/**
 * popup listener used by call center map activity
 */
class PopupClickListener implements View.OnClickListener {
	
	final CallCenterMapActivity activity;
	
	PopupClickListener(CallCenterMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		
		activity.popupView.setVisibility(View.GONE);
		activity.poiOverlay.selectItem(-1);
	}

}
