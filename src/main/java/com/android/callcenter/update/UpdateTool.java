/*
 * Drives a single update download, of either the application package or the database, through one
 * shared instance. getInstance must be called first to set the context, the target file and the
 * request URL. showUpdateDialog then asks the user, and its confirm button calls startUpdate,
 * while startUpdateWithNotification starts the same download with notifications. Both start
 * methods can register a storage receiver that aborts the download when storage goes away, and
 * install unregisters it and applies the downloaded file. The package-private fields are read and
 * cleared directly by the receivers in this package.
 */
package com.android.callcenter.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.android.callcenter.data.CallCenterDataSource;

import java.io.File;

public class UpdateTool {

    private static String TAG = "UpdateTool";
    private static UpdateTool instance = null;
    Context context;
    DownloadTask task;
    String filePath;
    String fileName;
    boolean receiverEnabled;
    String appName;
    /**
     * The storage receiver currently registered, or null. The receivers null it when they
     * unregister themselves, so install only unregisters a receiver that is still registered.
     */
    BroadcastReceiver mediaReceiver;
    /**
     * Records which start path ran: 1 for startUpdate, 2 for startUpdateWithNotification, 0 before
     * either.
     */
    int state;
    int updateType;
    private String requestUrl;
    private int dataVersion;
    private String dataName;
    UpdateListener updateListener;
    ProgressDialog progressDialog;
    int iconRes;
    NotificationManager notificationManager;
    Notification notification;
    Class targetClass;
    int lastProgress;

    private UpdateTool() {
        context = null;
        task = null;
        filePath = null;
        fileName = null;
        receiverEnabled = true;
        appName = null;
        mediaReceiver = null;
        state = 0;
        updateType = 0;
        requestUrl = null;
        dataVersion = 0;
        dataName = null;
        updateListener = null;
        progressDialog = null;
        iconRes = 0;
        notificationManager = null;
        notification = null;
        targetClass = null;
        lastProgress = 0;
    }

    // Type 0 updates the application package, type 1 the database; any other type yields null
    public static synchronized UpdateTool getInstance(Context context, String appName, String baseUrl, int dataVersion,
            String dataName, String fileDir, String fileName, int type, boolean receiverEnabled) {

        // Each call overwrites the shared instance's settings, so a later call for another type
        // redirects any tool obtained earlier.
        if (instance == null) {
            instance = new UpdateTool();
        }
        instance.context = context;
        instance.appName = appName;
        instance.dataVersion = dataVersion;
        instance.dataName = dataName;
        // For example, fileDir "/x/dl" and fileName "a.apk" give a filePath of "/x/dl/a.apk".
        instance.filePath = fileDir + File.separator + fileName;
        instance.fileName = fileName;
        instance.updateType = type;
        // For example, baseUrl B with type 0 gives B?type=apk, and type 1 gives B?type=db.
        StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        if (type == 0) {
            url.append("?type=apk");
        } else if (type == 1) {
            url.append("?type=db");
        } else {
            // The fields assigned above stay changed on this early return, while requestUrl and
            // receiverEnabled keep their earlier values.
            return null;
        }
        instance.requestUrl = url.toString();
        instance.receiverEnabled = receiverEnabled;

        return instance;
    }

    public void startUpdate() {
        if (receiverEnabled) {
            mediaReceiver = new MediaUnmountReceiver(this);
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: URI for the mount point, so a filter without this
            // scheme would never match them.
            intentFilter.addDataScheme("file");
            context.registerReceiver(mediaReceiver, intentFilter);
        }
        state = 1; 
        // A fresh task is made each time because an AsyncTask runs only once; the receivers reach
        // it through this field to cancel it.
        task = new DownloadTask(this);
        task.execute(requestUrl);
    }

    public void startUpdateWithNotification(int iconId, Class targetClass) {
        if (receiverEnabled) {
            mediaReceiver = new MediaUnmountNotifyReceiver(this);
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            intentFilter.addDataScheme("file");
            context.registerReceiver(mediaReceiver, intentFilter);
        }
        iconRes = iconId;
        // The manager is fetched once and reused by later downloads and by
        // MediaUnmountNotifyReceiver.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        this.targetClass = targetClass;
        state = 2; 
        task = new DownloadTask(this);
        task.execute(requestUrl);
    }

    public void showUpdateDialog(int versionCode, String versionName) {
        StringBuilder msg = new StringBuilder();

        // The dialog text is the type's prefix, then versionName, then a fixed question; an
        // unknown type shows no dialog.
        if (updateType == 0) {
            msg.append("有新版本");
        } else if (updateType == 1) {
            msg.append("有新版数据");
        } else {
            return;
        }

        msg.append(versionName);
        msg.append("可以提供下载，是否需要更新?");
        AlertDialog.Builder tBuilder = new AlertDialog.Builder(context);
        // The positive button starts the plain download through UpdateConfirmListener, and the
        // negative one only closes the dialog.
        tBuilder.setTitle("更新提示").setMessage(msg.toString())
                .setPositiveButton("是", new UpdateConfirmListener(this))
                .setNegativeButton("否", new UpdateCancelListener(this));
        AlertDialog dialog = tBuilder.create();
        dialog.show();
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void install() {
        // A receiver already removed by a storage broadcast has left the field null and is skipped
        // here.
        if (receiverEnabled && mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        if (updateType == 0) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_VIEW with the package-archive MIME type hands the downloaded file to the
            // system installer. The new-task flag is needed because context may not be an
            // activity.
            i.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
            context.startActivity(i);
        } else if (updateType == 1) {
            // updateDatabase receives the data version and name given to getInstance along with
            // the downloaded file's path, and its boolean picks which toast is shown.
            if (CallCenterDataSource.getInstance(context).updateDatabase(dataVersion, dataName, filePath)) {
                ToastUtil.showToast("数据更新成功", context.getApplicationContext());
            } else {
                ToastUtil.showToast("数据更新失败", context.getApplicationContext());
            }
        }
    }
}
