/*
 * Follows the same abort path as the notification variant, but for downloads started with
 * startUpdate: it unregisters itself, shows a toast and cancels the download task. The unregister
 * and the toast happen only once, because the shared receiver field is cleared; the task cancel
 * has its own null check.
 */
package com.android.callcenter.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MediaUnmountReceiver extends BroadcastReceiver {

    final UpdateTool updateTool;

    MediaUnmountReceiver(UpdateTool updateTool) {
        super();
        this.updateTool = updateTool;
    }

    // Any storage change other than a mount aborts the running download
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            if (updateTool.mediaReceiver != null) {
                updateTool.context.unregisterReceiver(updateTool.mediaReceiver);
                updateTool.mediaReceiver = null;
                ToastUtil.showToast("下载更新失败", updateTool.context.getApplicationContext());
            }
            if (updateTool.task != null) {
                updateTool.task.cancel(true);
                updateTool.task = null;
            }
        }
    }
}
