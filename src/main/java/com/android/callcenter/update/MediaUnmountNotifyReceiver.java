/*
 * Watches storage broadcasts during a download started with notifications. On any action other
 * than a mount, it unregisters itself through the tool's shared field, swaps notifications 0 and 3
 * for one under id 5 and cancels the running download task. Clearing the field first keeps a
 * second broadcast from unregistering or notifying again.
 */
package com.android.callcenter.update;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MediaUnmountNotifyReceiver extends BroadcastReceiver {

    final UpdateTool updateTool;

    MediaUnmountNotifyReceiver(UpdateTool updateTool) {
        super();
        this.updateTool = updateTool;
    }

    // Any storage change other than a mount aborts the download and replaces its notifications with a failure notice
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            if (updateTool.mediaReceiver != null) {
                updateTool.context.unregisterReceiver(updateTool.mediaReceiver);
                updateTool.mediaReceiver = null;
                updateTool.notificationManager.cancel(0);
                updateTool.notificationManager.cancel(3);
                Notification n = new Notification(updateTool.iconRes, "下载失败",
                        System.currentTimeMillis());
                updateTool.notificationManager.notify(5, n);
            }
            if (updateTool.task != null) {
                // cancel(true) may interrupt the task's background thread. The field is then
                // nulled so that later checks see no download.
                updateTool.task.cancel(true);
                updateTool.task = null;
            }
        }
    }
}
