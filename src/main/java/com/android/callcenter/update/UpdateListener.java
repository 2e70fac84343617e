package com.android.callcenter.update;

public interface UpdateListener {

	public abstract void onUpdateResult(boolean flag);

	public abstract void onDownloadResult(boolean flag);

	public abstract void onDownloadStart();

	public abstract void onDownloadCancel();

	public abstract void onProgress(int i);

	public abstract void onDownloadError();
}
