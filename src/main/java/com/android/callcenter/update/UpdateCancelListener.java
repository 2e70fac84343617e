/*
 * Negative button of the update dialog: it only closes the dialog, so no download starts and the
 * tool's state is left as it was.
 */
package com.android.callcenter.update;

import android.content.DialogInterface;

class UpdateCancelListener implements DialogInterface.OnClickListener {

    final UpdateTool updateTool;

    UpdateCancelListener(UpdateTool updateTool) {
        super();
        this.updateTool = updateTool;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
