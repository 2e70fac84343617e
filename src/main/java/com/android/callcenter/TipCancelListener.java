package com.android.callcenter;

import android.content.DialogInterface;

class TipCancelListener implements android.content.DialogInterface.OnCancelListener {

    final PhoneLoadTask outer;

    TipCancelListener(PhoneLoadTask phoneloadtask) {
        super();
        outer = phoneloadtask;
    }

    public void onCancel(DialogInterface dialoginterface) {
        outer.activity.startUpdateCheckService();
    }
}
