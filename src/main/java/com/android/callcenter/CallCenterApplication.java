/*
 * Picks where downloads are stored from the external storage state. Mounted external storage is
 * used; any other state, including a read-only mount, falls back to the app's internal files
 * directory.
 */
package com.android.callcenter;

import android.app.Application;
import android.os.Environment;

/**
 * The application: tells where downloads go and whether they are watched for storage removal.
 */
public class CallCenterApplication extends Application {

	/**
	 * True when external storage is mounted: downloads then go there and are cancelled when it
	 * is removed.
	 */
	public boolean getUpdateOption() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The external storage directory when mounted, else the files directory that
	 * openFileOutput writes to.
	 */
	public String getDownloadDirectory() {
		if (getUpdateOption()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// Reached for every state but fully mounted, so a read-only card also lands here.
		return getFilesDir().getAbsolutePath();
	}
}
