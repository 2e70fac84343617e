/*
 * Callbacks for the update result, download start, cancel, error and progress, registered on the
 * update tool through setUpdateListener.
 */
package com.android.callcenter.update;

public interface UpdateListener {

	public abstract void onUpdateResult(boolean isSuccess);

	public abstract void onDownloadResult(boolean isSuccess);

	public abstract void onDownloadStart();

	public abstract void onDownloadCancel();

	public abstract void onProgress(int percentage);

	public abstract void onDownloadError();
}
