/*
 * Downloads one file over HTTP in the background and reports progress through either a progress
 * dialog or status-bar notifications, chosen by the shared UpdateTool's state field. onPreExecute
 * builds the UI on the main thread, doInBackground writes the URL's body to a file and publishes
 * whole-percent progress, and updateProgress redraws the dialog or notification. Exactly one of
 * onPostExecute or onCancelled then reports the result to the listener and clears the task,
 * listener, context and progress fields of UpdateTool. Notification ids are 0 for start, 3 for
 * progress, 1 for finish and 4 for cancel.
 */
package com.android.callcenter.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.callcenter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Void> {
	/**
	 * Written on the worker thread and read in onPostExecute, where AsyncTask makes the value
	 * visible.
	 */
	private boolean success = false;
	/**
	 * Content length in megabytes, cut to two decimals and shown in the progress text.
	 */
	private float fileSizeMb = 0;
	final UpdateTool params;
	
	protected DownloadTask(UpdateTool params) {
		this.params = params;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// state 1: progress dialog, state 2: status bar notification
		if (params.state == 1) {
			params.progressDialog = new ProgressDialog(params.context);
			// update type 0: new version, 1: new data
			if (params.updateType == 0) {
				params.progressDialog.setMessage("\u4e0b\u8f7d\u65b0\u7248\u672c");
			} else if (params.updateType == 1) {
				params.progressDialog.setMessage("\u4e0b\u8f7d\u65b0\u7248\u6570\u636e");
			} else {
				// An unknown update type has no message, so the task is cancelled before any
				// download starts and the listener calls below are skipped.
				cancel(true);
				return;
			}
			params.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			params.progressDialog.setProgress(0);
			params.progressDialog.setOnCancelListener(new CancelListener(this));
			params.progressDialog.show();
		} else if (params.state == 2) {
			// Reset so the first published percent counts as progress in updateProgress.
			params.lastProgress = 0;
			String title = params.appName
					+ "\u5f00\u59cb\u4e0b\u8f7d";
			Notification notificationTmp = new Notification(params.iconRes, title, System.currentTimeMillis());
			notificationTmp.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent();
			PendingIntent pi = PendingIntent.getActivity(params.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			notificationTmp.setLatestEventInfo(params.context, title, "", pi);
			// Start notification; updateProgress removes it on the first progress callback.
			params.notificationManager.notify(0, notificationTmp);
			// progress notification
			RemoteViews expandView = new RemoteViews(params.context.getPackageName(),
					R.layout.downloadingnotification_layout);
			expandView.setImageViewResource(R.id.iv_downloadingicon, params.iconRes);
			StringBuilder textBuilder = new StringBuilder();
			textBuilder.append(params.appName).append(":").append("\u5df2\u4e0b\u8f7d")
				.append(0).append("%");
			expandView.setTextViewText(R.id.tv_downloadingtitle, textBuilder.toString());
			expandView.setProgressBar(R.id.pb_downloadingphase, 100, 0,
					false);
			// Drops any progress notification left from before posting a fresh one.
			params.notificationManager.cancel(3);
			title = params.appName
					+ "\u6b63\u5728\u4e0b\u8f7d";
			params.notification = new Notification(params.iconRes, title,
					System.currentTimeMillis());
			params.notification.flags = Notification.FLAG_AUTO_CANCEL;
			params.notification.contentView = expandView;
			pi = PendingIntent.getActivity(params.context,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			params.notification.contentIntent = pi;
			// This Notification object is kept in params, and its content view is replaced on each
			// redraw.
			params.notificationManager.notify(3, params.notification);
		}

		if (params.updateType == 0) {
			if (params.updateListener != null) {
				params.updateListener.onDownloadStart();
			}
		} else if (params.updateType == 1) {
			if (params.updateListener != null) {
				params.updateListener.onDownloadError();
			}
		}
	}

	@SuppressLint("WorldReadableFiles")
	protected Void downloadFile(String... args) {
		HttpURLConnection conn = null;
		InputStream ins = null;
		FileOutputStream fos = null;
		String iurl = args[0];

		try {
			URL url = new URL(iurl);
			try {
				conn = (HttpURLConnection) url.openConnection();
				ins = conn.getInputStream();
				// A cancel during connecting ends the task before any file is opened.
				if (isCancelled()) {
					ins.close();
					return null;
				}
				int nLen = conn.getContentLength();
				Log.i("DownloadAsyncTask", "nLen = " + nLen);
				// A zero or unknown length, such as a response without a Content-Length header,
				// ends with success false, since the percentages divide by it.
				if (nLen <= 0) {
					return null;
				}
				// Bytes to megabytes: 3,000,000 bytes gives 2.8610 MB, which the next step
				// truncates to 2.86.
				fileSizeMb = (float) (nLen / Math.pow(1024, 2));
				Log.i("DownloadAsyncTask", "doInBackground " + fileSizeMb);
				// keep two decimal places
				fileSizeMb = (float) ((int) (fileSizeMb * 100) / 100.0);
				Log.i("DownloadAsyncTask", "doInBackground " + fileSizeMb);
				
				// With receiverEnabled the file goes to an explicit path. Otherwise it lives in
				// app storage under fileName: world-readable for a new app version (type 0) and
				// private for data.
				if (params.receiverEnabled) {
					File file = new File(params.filePath);
					fos = new FileOutputStream(file);
				} else if (params.updateType == 0) {
					fos = params.context.openFileOutput(params.fileName, Context.MODE_WORLD_READABLE);
				} else {
					fos = params.context.openFileOutput(params.fileName, Context.MODE_PRIVATE);
				}

				int downloaded = 0;
				int len = 0;
				byte[] tmp = new byte[1024];
				while (-1 != (len = ins.read(tmp))) {
					// On cancel the loop stops, and AsyncTask then calls onCancelled rather than
					// onPostExecute, so the success set below is never reported.
					if (isCancelled()) {
						break;
					}
					downloaded += len;
					// Whole percent of bytes read so far, truncated: 1,500,000 of 3,000,000
					// publishes 50.
					this.publishProgress((int) ((float) downloaded / nLen * 100));
					fos.write(tmp, 0, len);
				}
				fos.flush();
				fos.close();
				ins.close();

				success = true;
			} catch (IOException e) {
				Log.i("DownloadAsyncTask", " doInBackground  IOException == " + e.getMessage());
				success = false;
			} finally {
				conn.disconnect();
				try {
					// Closes the file on the failure paths. On success it was already closed, and
					// a second close does nothing.
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					// the download has already failed or ended
				}
			}
		} catch (MalformedURLException e) {
			Log.i("DownloadAsyncTask", " doInBackground  MalformedURLException == " + e.getMessage());
			success = false;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (params.state == 1) {
			if (params.progressDialog != null) {
				params.progressDialog.dismiss();
				params.progressDialog = null;
			}
			if (! success) {
				ToastUtil.showToast("\u4e0b\u8f7d\u5931\u8d25",
						params.context.getApplicationContext());
			}
		} else if (params.state == 2) {
			// Notification mode: clear the start and progress notifications and post a finished or
			// failed one.
			params.notificationManager.cancel(3);
			params.notificationManager.cancel(0);
			String title = null;
			//finish
			if (success) {
				title = params.appName
						+ "\u4e0b\u8f7d\u5df2\u7ecf\u5b8c\u6210";
			} else {
				title = params.appName
						+ "\u4e0b\u8f7d\u5931\u8d25";
			}
			Notification notificationTmp = new Notification(params.iconRes, title,
					System.currentTimeMillis());
			notificationTmp.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent();
			PendingIntent pi = PendingIntent.getActivity(params.context, 0, intent,
					PendingIntent.FLAG_ONE_SHOT);
			notificationTmp.setLatestEventInfo(params.context, title, "", pi);
			params.notificationManager.notify(1, notificationTmp);
		}
		// Cleared before install and the listeners, so UpdateTool no longer sees a running task.
		// install still runs while params.context is set.
		params.task = null;
		if (success) {
			params.install();
		}
		//update download listener
		if (params.updateType == 0) {
			if (params.updateListener != null) {
				params.updateListener.onUpdateResult(success);
			}
		} else if (params.updateType == 1) {
			if (params.updateListener != null) {
				params.updateListener.onDownloadResult(success);
			}
		}
		// The fields cleared here and below must be set again on UpdateTool before another task is
		// started.
		if (params.state == 2) {
			params.notification = null;
			params.notificationManager = null;
		}
		if (params.receiverEnabled && params.mediaReceiver != null) {
			params.context.unregisterReceiver(params.mediaReceiver);
			params.mediaReceiver = null;
		}
		params.updateListener = null;
		params.context = null;
		params.lastProgress = 0;
	}

    protected void  updateProgress(Integer... values) {
		super.onProgressUpdate(values);
		if (params.state == 1) {
			if (params.progressDialog != null) {
				params.progressDialog.setProgress(values[0]);
			}
			if (params.updateListener != null) {
				params.updateListener.onProgress(values[0]);
			}
		} else if (params.state == 2) {
			// remove the download-start notification
			params.notificationManager.cancel(0);
			// Redraws only when the percent has risen by at least one point since the last redraw,
			// so repeated values from many 1024-byte chunks post a single update.
			if (values[0].intValue() - params.lastProgress >= 1) {
				params.lastProgress = values[0];
				// Megabytes done, truncated to two decimals: 50 percent of 2.86 MB gives 143, then
				// 1.43.
				float f = (float) ((int) (values[0].intValue() / 100.0 * fileSizeMb * 100) / 100.0);
				RemoteViews expandView = new RemoteViews(params.context.getPackageName(),
						R.layout.downloadingnotification_layout);
				expandView.setImageViewResource(R.id.iv_downloadingicon, params.iconRes);
				StringBuilder textBuilder = new StringBuilder();
				textBuilder.append(params.appName).append("\u5df2\u4e0b\u8f7d")
					.append(values[0]).append("%").append(",").append(f)
					.append("MB/").append(fileSizeMb).append("MB");
				expandView.setTextViewText(R.id.tv_downloadingtitle, textBuilder.toString());
				expandView.setProgressBar(R.id.pb_downloadingphase, 100, values[0],
						false);
				String title = params.appName
						+ "\u6b63\u5728\u4e0b\u8f7d";
				params.notification.contentView = expandView;
				Intent intent = null;
				// Tapping the progress notification opens targetClass when one is set, and
				// otherwise fires an empty intent.
				if (params.targetClass != null) {
					intent = new Intent(params.context, params.targetClass);
				} else {
					intent = new Intent();
				}
				PendingIntent pi = PendingIntent.getActivity(params.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				params.notification.contentIntent = pi;
				params.notificationManager.notify(3, params.notification);
				if (params.updateListener != null) {
					params.updateListener.onProgress(values[0]);
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancel is reported to the user as a failure: a toast in dialog mode, a notification in
		// notification mode.
		if (params.state == 1) {
			if (params.progressDialog != null) {
				params.progressDialog.dismiss();
				params.progressDialog = null;
			}
			ToastUtil.showToast("\u4e0b\u8f7d\u5931\u8d25",
					params.context.getApplicationContext());
		} else if (params.state == 2) {
			params.notificationManager.cancel(3);
			params.notificationManager.cancel(0);
			String title = params.appName + "\u4e0b\u8f7d\u5931\u8d25";
			Notification notification = new Notification(params.iconRes, title, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent();
			PendingIntent pi = PendingIntent.getActivity(params.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			notification.setLatestEventInfo(params.context, title, "", pi);
			params.notificationManager.notify(4, notification);
		}
		if (params.receiverEnabled && params.mediaReceiver != null) {
			params.context.unregisterReceiver(params.mediaReceiver);
			params.mediaReceiver = null;
		}
		// Same cleanup as onPostExecute, except that the listener gets onDownloadCancel and
		// nothing is installed.
		params.task = null;
		if (params.updateListener != null) {
			params.updateListener.onDownloadCancel();
		}	
		if (params.state == 2) {
			params.notification = null;
			params.notificationManager = null;
		}
		params.updateListener = null;
		params.context = null;
		params.lastProgress = 0;
	}

    @Override
    protected Void doInBackground(String... args) {
        // Delegates to downloadFile. The result is always null, and the outcome is carried in
        // success.
        return downloadFile(args);
    }

    @Override
	protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
