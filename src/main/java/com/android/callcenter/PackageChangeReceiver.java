/*
 * Broadcast receiver that keeps the main screen's download row in step with installs and removals
 * of one watched package. On an install it compares the installed version code with the activity's
 * newVersionCode and either hides the row or offers an update. On a removal it offers the download
 * again.
 */
package com.android.callcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

class PackageChangeReceiver extends BroadcastReceiver {
	final CallCenterActivity activity;

	PackageChangeReceiver(final CallCenterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			String packageName = intent.getDataString();
			// The data string has the form package:<name>, and removing that prefix leaves the
			// bare package name.
			packageName = packageName.substring("package:".length());
			Log.i("CallCenterActivity", "ACTION_PACKAGE_ADDED " + packageName);
			if (packageName.equals("com.android.e_life")) {
				int vercode = activity.getDriveForYouVersionCode();
				Log.i("CallCenterActivity", "cur vercode " + vercode + " driveforyounewvercode "
						+ activity.newVersionCode);
				// Example: with newVersionCode 5, an installed 5 hides the row and an installed 4
				// shows it with the update label. An installed 6 changes nothing.
				if (activity.newVersionCode == vercode) {
					LinearLayout ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
					Button b = (Button) ld.findViewById(R.id.btn_downloaddiandi);
					b.setText(R.string.s_download);
					ld.setVisibility(View.GONE);
				} else if (activity.newVersionCode > vercode) {
					LinearLayout ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
					Button b = (Button) ld.findViewById(R.id.btn_downloaddiandi);
					b.setText(R.string.s_update);
					ld.setVisibility(View.VISIBLE);
				}
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getDataString();
			packageName = packageName.substring("package:".length());
			Log.i("CallCenterActivity", "ACTION_PACKAGE_REMOVED " + packageName);
			// Any removal of the watched package shows the row with the download label, whatever
			// the version.
			if (packageName.equals("com.android.e_life")) {
				LinearLayout ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
				Button b = (Button) ld.findViewById(R.id.btn_downloaddiandi);
				b.setText(R.string.s_download);
				ld.setVisibility(View.VISIBLE);
			}
		}
	}
}
