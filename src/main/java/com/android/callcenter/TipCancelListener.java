/*
 * Starts the activity's update check service when the first-use tip dialog is cancelled, either by
 * the back key or by its button.
 */
package com.android.callcenter;

import android.content.DialogInterface;

class TipCancelListener implements DialogInterface.OnCancelListener {

    final PhoneLoadTask task;

    TipCancelListener(PhoneLoadTask task) {
        super();
        this.task = task;
    }

    public void onCancel(DialogInterface dialog) {
        task.activity.startUpdateCheckService();
    }
}
