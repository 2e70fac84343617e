/*
 * Dialog button handler that cancels the dialog and then opens the settings screen. It ignores
 * which button was pressed.
 */
package com.android.callcenter;

import android.content.DialogInterface;
import android.content.Intent;

import com.android.callcenter.setting.CallCenterSettingActivity;

class SettingsDialogListener implements DialogInterface.OnClickListener {
	final CallCenterActivity activity;

	SettingsDialogListener(final CallCenterActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();
		Intent callCenterSettingActivity = new Intent(activity, CallCenterSettingActivity.class);
		activity.startActivity(callCenterSettingActivity);
	}
}
