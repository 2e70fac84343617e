/*
 * Counts outgoing calls and redials the last dialed number each time the phone returns to idle,
 * until the count reaches maxCount. The new-outgoing-call broadcast raises the count and records
 * the number, and the phone-state broadcast reads the current call state from TelephonyManager.
 * When the limit is hit, the receiver asks the activity to unregister it, which ends the cycle.
 */
package com.android.callcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

class PhoneCallReceiver extends BroadcastReceiver {
    final CallCenterActivity activity;
    private int maxCount = 0;
    /**
     * Counts every outgoing-call broadcast, including the ones the redials started here produce,
     * which is what bounds the loop.
     */
    private int callCount = 0;
    private String pendingNumber = null;

    public PhoneCallReceiver(CallCenterActivity callCenterActivity, int maxCount)
    {
        this.activity = callCenterActivity;
        this.maxCount = maxCount;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.i("CallCenterPhoneReceiveListener", "ord: " + this.isOrderedBroadcast() + "act: " + action);
        if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            Log.i("CallCenterPhoneReceiveListener", "ACTION_NEW_OUTGOING_CALL");
            ++this.callCount;
            this.pendingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.i("CallCenterPhoneReceiveListener", "ACTION_NEW_OUTGOING_CALL  " + this.pendingNumber);
        }
        else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            // The state comes from the telephony service when the broadcast arrives, not from the
            // intent's extras.
            switch(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState())
            {
                // For example, with maxCount 3 the first call makes the count 1 and idle redials.
                // The redial makes it 2 and idle redials again. The third call makes it 3, and the
                // next idle unregisters the receiver.
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i("CallCenterPhoneReceiveListener", "CALL_STATE_IDLE nCurCount = " + this.callCount);
                    // Redial the last number until the allowed number of calls is reached
                    if(this.callCount < this.maxCount) {
                        Intent redial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pendingNumber));
                        redial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(redial);
                    } else {
                        Log.i("CallCenterPhoneReceiveListener", "CALL end!");
                        activity.unregisterCallMonitor();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i("CallCenterPhoneReceiveListener", "CALL_STATE_RINGING");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i("CallCenterPhoneReceiveListener", "CALL_STATE_OFFHOOK");
                    break;
            }
        }
    }
}
