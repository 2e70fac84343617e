package com.android.callcenter.update;

import android.content.DialogInterface;

class UpdateCancelListener implements android.content.DialogInterface.OnClickListener {

    final UpdateTool updateTool;

    UpdateCancelListener(UpdateTool updatetool) {
        super();
        updateTool = updatetool;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
