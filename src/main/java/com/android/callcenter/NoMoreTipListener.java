/*
 * Handles the neutral button of the first-use tip dialog by closing it and clearing the first-time
 * flag. Because cancel() fires the dialog's cancel listener, TipCancelListener still starts the
 * update check.
 */
package com.android.callcenter;

import android.content.DialogInterface;

import com.android.callcenter.setting.CallCenterSettings;

class NoMoreTipListener implements DialogInterface.OnClickListener {

    final PhoneLoadTask task;
    private final CallCenterSettings dialogSetting;

    NoMoreTipListener(PhoneLoadTask task, CallCenterSettings settings) {
        super();
        this.task = task;
        dialogSetting = settings;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        dialogSetting.setFirstTimeUse(false);
    }
}
