/*
 * Dialog button handler that closes the dialog, shows a hint about the auto-redial setting, and
 * places a call to one entry of the activity's callCenters list.
 */
package com.android.callcenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.callcenter.data.CallCenterInfo;
import com.android.callcenter.update.ToastUtil;

class DialClickListener implements DialogInterface.OnClickListener {
	final CallCenterActivity activity;
	private final int index;

	DialClickListener(final CallCenterActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();
		ToastUtil.showToast("您可以在\"设置\"菜单中设置自动重拨功能", activity);
		// The value returned by getCallCenterName is what gets dialled. index must lie within
		// callCenters, or get throws.
		String phoneNumber = ((CallCenterInfo) this.activity.callCenters.get(index))
				.getCallCenterName();
		Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		activity.startActivity(it);
	}
}
