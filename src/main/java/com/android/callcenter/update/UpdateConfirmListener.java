package com.android.callcenter.update;

import android.content.DialogInterface;

class UpdateConfirmListener implements android.content.DialogInterface.OnClickListener {

    final UpdateTool updateTool;

    UpdateConfirmListener(UpdateTool updatetool) {
        super();
        updateTool = updatetool;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
        updateTool.startUpdate();
    }

}
