/*
 * Positive button of the update dialog: it closes the dialog and then starts the plain download
 * with startUpdate, which registers the storage receiver if that is enabled.
 */
package com.android.callcenter.update;

import android.content.DialogInterface;

class UpdateConfirmListener implements DialogInterface.OnClickListener {

    final UpdateTool updateTool;

    UpdateConfirmListener(UpdateTool updateTool) {
        super();
        this.updateTool = updateTool;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        updateTool.startUpdate();
    }

}
