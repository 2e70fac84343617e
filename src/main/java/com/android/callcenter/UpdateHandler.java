/*
 * Applies update-check results to the main screen. It shows or hides the companion app's download
 * row, relabels the row's button, posts a status-bar notice for a newer companion version, and
 * drives UpdateTool for updates to this app and its database file. Each case reads its version
 * code from msg.arg1 and its version name from msg.obj, so those cases need a non-null obj. Locals
 * such as ld, b, app and upt share the single switch scope, and later cases reuse them after
 * assigning them.
 */
package com.android.callcenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.callcenter.update.UpdateTool;
import com.android.callcenter.service.DriveForYouDownloadService;

class UpdateHandler extends Handler {

	final CallCenterActivity activity;

	UpdateHandler(final CallCenterActivity activity) {
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case CallCenterActivity.ACTION_DRIVEFORYOU_EXIST:
			Log.i("CallCenterActivity", "handleMessage MSG_DRIVEFORYOU_SOFTWARE_EXIST");
			// GONE removes the row from the layout entirely, while INVISIBLE would keep its space.
			LinearLayout ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
			ld.setVisibility(View.GONE);
			break;
		case CallCenterActivity.ACTION_DRIVEFORYOU_NOTEXIST:
			Log.i("CallCenterActivity", "handleMessage MSG_DRIVEFORYOU_SOFTWARE_NOTEXIST");
			ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
			ld.setVisibility(View.VISIBLE);
			break;
		case CallCenterActivity.ACTION_FOUNDUPDATE_FORDRIVEFORYOU:
			int vercode = msg.arg1;
			String vername = msg.obj.toString();
			Log.i("CallCenterActivity", "handleMessage MSG_DRIVEFORYOU_SOFTWARE_UPGRADE");
			LinearLayout l = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
			l.setVisibility(View.VISIBLE);
			Button b = (Button) l.findViewById(R.id.btn_downloaddiandi);
			// Gives the button its update label, color and background. The stop broadcast in
			// DownloadProgressReceiver restores the default background that the activity holds.
			b.setText(R.string.s_update);
			b.setTextColor(this.activity.getResources()
					.getColor(R.color.update_color));
			b.setBackgroundDrawable(this.activity.getResources().getDrawable(
					R.drawable.updatedriverforyou_btn));

			StringBuilder sb = new StringBuilder();
			sb.append("点滴代驾有新版客户端v" + vername + "发布啦");
			String message = sb.toString();
			long when = System.currentTimeMillis();
			Notification notification = new Notification(R.drawable.ic_launcher, message, when);
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			String title = "点滴召车提示:" + sb;
			String text = "点击下载更新，以便体验更优质的服务";

			// Tapping the notification starts DriveForYouDownloadService with the version code and
			// name as extras. It does not open an activity.
			Intent notificationIntent = new Intent(this.activity.getApplicationContext(),
					DriveForYouDownloadService.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("driveforyoudownload", true);
			bundle.putInt("vercode", vercode);
			bundle.putString("version", vername);
			notificationIntent.putExtras(bundle);
			// FLAG_UPDATE_CURRENT with request code 0 keeps a single pending intent and replaces
			// its extras, so the newest notice carries the newest version.
			PendingIntent contentIntent = PendingIntent.getService(
					this.activity.getApplicationContext(), 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this.activity.getApplicationContext(), title, text,
					contentIntent);

			NotificationManager mNM = (NotificationManager) this.activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Because the id is fixed at 101, a newer version notice replaces the previous one
			// instead of stacking.
			mNM.notify(101, notification);
			break;
		case CallCenterActivity.ACTION_SHOW_DRIVEFORYOU_VERSION:
			String vername2 = msg.obj.toString();
			ld = (LinearLayout) activity.findViewById(R.id.lt_diandidownload);
			TextView tv = (TextView) ld.findViewById(R.id.tv_elifeversion);
			// The name gets a v prefix, so a name of 2.1 appears as v2.1.
			tv.setText("v" + vername2);
			b = (Button) ld.findViewById(R.id.btn_downloaddiandi);
			b.setText(R.string.s_download);
			break;
		case CallCenterActivity.ACTION_FOUNDUPDATE_FORAPK:
			int newvercode = msg.arg1;
			String newvername = msg.obj.toString();
			CallCenterApplication app = (CallCenterApplication) this.activity.getApplication();
			// Type 0 with the file name CallCenter.apk selects the application package. The update
			// URL is built from the callcenter.server property on port 5050.
			UpdateTool upt = UpdateTool.getInstance(this.activity, "点滴召车",
					"http://" + System.getProperty("callcenter.server", "203.0.113.1") + ":5050/SoftwareUpdator/servlet/CallCenterUpdatorServlet",
					newvercode, newvername, app.getDownloadDirectory(), "CallCenter.apk", 0,
					app.getUpdateOption());
			upt.setUpdateListener(this.activity);
			// This case and the database case ask the user through a dialog. The two cases further
			// down call startUpdate directly without asking.
			upt.showUpdateDialog(newvercode, newvername);
			break;
		case CallCenterActivity.ACTION_FOUNDUPDATE_FORDB:
			int newDbVerCode = msg.arg1;
			String newDbVerName = msg.obj.toString();
			app = (CallCenterApplication) this.activity.getApplication();
			// Works like the APK case, but type 1 with callcenter.db targets the database file.
			upt = UpdateTool.getInstance(this.activity, "点滴召车",
					"http://" + System.getProperty("callcenter.server", "203.0.113.1") + ":5050/SoftwareUpdator/servlet/CallCenterUpdatorServlet",
					newDbVerCode, newDbVerName, app.getDownloadDirectory(), "callcenter.db", 1,
					app.getUpdateOption());
			upt.setUpdateListener(this.activity);
			upt.showUpdateDialog(newDbVerCode, newDbVerName);
			break;
		case CallCenterActivity.ACTION_FOUNDUPDATE_FORCALLCENTER:
			int newvercode2 = msg.arg1;
			String newvername2 = msg.obj.toString();
			app = (CallCenterApplication) this.activity.getApplication();
			upt = UpdateTool.getInstance(this.activity, "点滴召车",
					"http://" + System.getProperty("callcenter.server", "203.0.113.1") + ":5050/SoftwareUpdator/servlet/CallCenterUpdatorServlet",
					newvercode2, newvername2, app.getDownloadDirectory(), "CallCenter.apk", 0,
					app.getUpdateOption());
			upt.setUpdateListener(this.activity);
			// Starts the download at once. The activity is registered as the listener first, so it
			// receives UpdateTool's callbacks.
			upt.startUpdate();
			break;
		case CallCenterActivity.ACTION_FOUNDUPDATE_FORCALLCENTERDB:
			int newDbVerCode2 = msg.arg1;
			String newDbVerName2 = msg.obj.toString();
			app = (CallCenterApplication) this.activity.getApplication();
			upt = UpdateTool.getInstance(this.activity, "点滴召车",
					"http://" + System.getProperty("callcenter.server", "203.0.113.1") + ":5050/SoftwareUpdator/servlet/CallCenterUpdatorServlet",
					newDbVerCode2, newDbVerName2, app.getDownloadDirectory(), "callcenter.db", 1,
					app.getUpdateOption());
			upt.setUpdateListener(this.activity);
			upt.startUpdate();
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
