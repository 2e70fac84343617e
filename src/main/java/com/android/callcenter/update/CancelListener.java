/*
 * Cancels the download with interruption when its progress dialog is cancelled, so onCancelled
 * runs instead of onPostExecute.
 */
package com.android.callcenter.update;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    final DownloadTask task;
    
    CancelListener(DownloadTask task) {
        this.task = task;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
    
}
