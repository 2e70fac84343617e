package com.android.callcenter;

import android.content.DialogInterface;

import com.android.callcenter.setting.CallCenterSettings;

class NoMoreTipListener implements android.content.DialogInterface.OnClickListener {

    final PhoneLoadTask outer;
    private final CallCenterSettings dialogSetting;

    NoMoreTipListener(PhoneLoadTask phoneloadtask, CallCenterSettings callcentersettings) {
        super();
        outer = phoneloadtask;
        dialogSetting = callcentersettings;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
        dialogSetting.setFirstTimeUse(false);
    }
}
