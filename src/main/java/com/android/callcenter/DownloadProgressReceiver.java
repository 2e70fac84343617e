/*
 * Broadcast receiver that shows the state of a background download on the main screen's download
 * row. Three custom actions drive it: start, stop and progress. Start and progress replace the
 * download button with a progress bar and percentage text, and stop puts the button back.
 */
package com.android.callcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

class DownloadProgressReceiver extends BroadcastReceiver {
	final CallCenterActivity activity;

	DownloadProgressReceiver(final CallCenterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("CallCenterActivity", "mReceiver onReceive() " + action);
		if (action.equals("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADSTART")) {
			Log.i("CallCenterActivity", "点滴代驾手机客户端有新版本!");
			// The views are looked up inside the row on every broadcast, so the receiver keeps no
			// view references of its own.
			LinearLayout ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
			Button bt = (Button) ld.findViewById(R.id.btn_downloaddiandi);
			// INVISIBLE keeps a hidden view's space in the layout, while GONE removes it.
			bt.setVisibility(View.INVISIBLE);
			ProgressBar pb = (ProgressBar) ld.findViewById(R.id.pb_downloading);
			pb.setVisibility(View.VISIBLE);
			TextView tv = (TextView) ld.findViewById(R.id.tv_downloadingphase);
			tv.setVisibility(View.VISIBLE);
			tv.setText(0 + "%");
		} else if (action.equals("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADSTOP")) {
			LinearLayout ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
			Button bt = (Button) ld.findViewById(R.id.btn_downloaddiandi);
			bt.setVisibility(View.VISIBLE);
			bt.setText(R.string.s_download);
			bt.setTextColor(activity.getResources().getColor(R.color.download_color));
			// Restores the button's default text, color and stored background, which undoes the
			// update styling that UpdateHandler may have applied.
			bt.setBackgroundDrawable(activity.defaultButtonBackground);
			ProgressBar pb = (ProgressBar) ld.findViewById(R.id.pb_downloading);
			pb.setVisibility(View.INVISIBLE);
			TextView tv = (TextView) ld.findViewById(R.id.tv_downloadingphase);
			tv.setVisibility(View.INVISIBLE);
		} else if (action.equals("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADINGPHASE")) {
			// A missing phase extra shows as 0%, and a phase of 42 becomes the text 42%. The value
			// is not clamped.
			int phase = intent.getIntExtra("phase", 0);
			LinearLayout ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
			Button bt = (Button) ld.findViewById(R.id.btn_downloaddiandi);
			bt.setVisibility(View.INVISIBLE);
			ProgressBar pb = (ProgressBar) ld.findViewById(R.id.pb_downloading);
			pb.setVisibility(View.VISIBLE);
			TextView tv = (TextView) ld.findViewById(R.id.tv_downloadingphase);
			tv.setVisibility(View.VISIBLE);
			tv.setText(phase + "%");
		}
	}
}
