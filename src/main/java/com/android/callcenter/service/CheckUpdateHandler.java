/*
 * Handler for the check-update service: a message with what 0 makes the service stop itself, and
 * any other code goes to the default Handler handling.
 */
package com.android.callcenter.service;

import android.os.Handler;
import android.os.Message;

class CheckUpdateHandler extends Handler {
    final CallCenterCheckUpdateService service;

    CheckUpdateHandler(CallCenterCheckUpdateService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                service.stopSelf();
                break;
            }
            default:
                super.handleMessage(msg);
        }
    }

}
