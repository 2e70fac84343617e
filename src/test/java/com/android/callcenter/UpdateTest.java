/*
 * Exercises the update check and download paths against one backend that AppTestSupport.Backend
 * serves for the whole class. serverOffers writes a releases file into the backend's releases
 * folder. The check-update menu item or CallCenterCheckUpdateService then checks for updates, and
 * the answer is a dialog, a toast or a notification whose intent starts a download. Helpers wait
 * with idleUntil because the answers arrive after background work. PausedExecutorService holds
 * AsyncTask work back, so a test can act before a download runs. The server address comes from the
 * callcenter.server system property; tests that change it always put it back.
 */
package com.android.callcenter;

import static com.android.callcenter.AppTestSupport.deliverFix;
import static com.android.callcenter.AppTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.callcenter.data.CallCenterDataSource;
import com.android.callcenter.service.CallCenterCheckUpdateService;
import com.android.callcenter.service.DriveForYouDownloadService;
import com.android.callcenter.setting.CallCenterSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A class rule, so one backend serves every test; each test rewrites the releases file instead
     * of restarting it.
     */
    @ClassRule
    public static final AppTestSupport.Backend SERVER = new AppTestSupport.Backend();
    private Application app;

    @Before
    public void reset() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // First use is switched off before each test, so every activity built below starts with it
        // off.
        CallCenterSettings.getInstance(app).setFirstTimeUse(false);
    }

    @After
    public void restoreExecutor() {
        // Undoes any overrideExecutor a test set, so later tests get the normal AsyncTask executor
        // again.
        ShadowPausedAsyncTask.reset();
    }

    private static void serverOffers(int appVersion, int dbVersion) throws Exception {
        // Writes key=value lines in ISO-8859-1, the encoding Properties.load assumes for a stream.
        // For serverOffers(2, 1) the app version name is 1.(2−1) = 1.1 and the database version is
        // 1.0. The elife entries are always vercode 3 and version 1.2.
        Files.write(SERVER.releases().resolve("releases.properties"), ("callcenter.vercode=" + appVersion
                + "\ncallcenter.version=1." + (appVersion - 1) + "\ndb.vercode=" + dbVersion
                + "\ndb.version=" + dbVersion + ".0\nelife.vercode=3\nelife.version=1.2\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    private CallCenterActivity launch() {
        return Robolectric.buildActivity(CallCenterActivity.class).setup().get();
    }

    private AlertDialog checkUpdateAndAsk(CallCenterActivity activity, String message) throws Exception {
        // Cleared first so that getLatestAlertDialog cannot return a dialog left by an earlier
        // check.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_checkupdate);
        // ProgressDialog is itself an AlertDialog, so the wait skips it and ends only on the
        // question dialog that follows the check.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private String checkUpdateToast(CallCenterActivity activity) throws Exception {
        // Cleared first so that the wait below cannot end on a toast left by an earlier step.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_checkupdate);
        assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    private void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the caller looks at the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertApkInstallOffered() throws Exception {
        // Looked for on the application's shadow, where this test expects the install to be
        // started; peek leaves the intent there for getNextStartedActivity below.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK must be saved as CallCenter.apk in the app's files directory, offered by a file
        // URI, and match the backend's copy byte for byte.
        File apk = new File(app.getFilesDir(), "CallCenter.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertArrayEquals(Files.readAllBytes(SERVER.releases().resolve("CallCenter.apk")), Files.readAllBytes(apk.toPath()));
    }

    private int listedFor(CallCenterActivity activity) throws Exception {
        // Feeds a fix and returns the row count of the call-centre list once the list shows with
        // at least one row; the database tests compare this count before and after an update.
        deliverFix(activity, 39.9088, 116.4170);
        ListView list = activity.findViewById(R.id.lv_callcenter);
        assertTrue(idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0));
        return list.getAdapter().getCount();
    }

    @Test
    public void newerAppIsDownloadedAndOfferedForInstall() throws Exception {
        serverOffers(2, 1);
        CallCenterActivity activity = launch();
        // serverOffers(2, 1) names the app 1.1, which the question must quote.
        yes(checkUpdateAndAsk(activity, "有新版本1.1可以提供下载，是否需要更新?"));
        assertApkInstallOffered();
    }

    @Test
    public void newerDatabaseReplacesTheNumbersAndIsNotOfferedAgain() throws Exception {
        serverOffers(1, 2);
        CallCenterActivity activity = launch();
        // With database version 1 the list holds 3 numbers; after the update a fresh activity
        // shows 4.
        assertEquals(3, listedFor(activity));
        yes(checkUpdateAndAsk(activity, "有新版数据2.0可以提供下载，是否需要更新?"));
        assertTrue(idleUntil(() -> "数据更新成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, CallCenterSettings.getInstance(app).getDbVersionCode());

        assertEquals(4, listedFor(launch()));
        // The stored database code is now 2, equal to what the backend offers, so a second check
        // reports nothing new.
        assertEquals("未发现新版本", checkUpdateToast(activity));
    }

    @Test
    public void nothingNewerSaysSo() throws Exception {
        serverOffers(1, 1);
        assertEquals("未发现新版本", checkUpdateToast(launch()));
    }

    @Test
    public void serverDownSaysNetworkError() throws Exception {
        String address = System.getProperty("callcenter.server");
        System.setProperty("callcenter.server", "127.0.0.2");
        try {
            assertEquals("网络连接异常", checkUpdateToast(launch()));
        } finally {
            System.setProperty("callcenter.server", address);
        }
    }

    private Intent backgroundCheckNotification() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<CallCenterCheckUpdateService> service =
                Robolectric.buildService(CallCenterCheckUpdateService.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test reads notification id 100 and also waits until the service has stopped itself
        // after posting.
        assertTrue(idleUntil(() -> shadowOf(manager).getNotification(100) != null));
        assertTrue(idleUntil(() -> shadowOf(service.get()).isStoppedBySelf()));
        Notification notification = shadowOf(manager).getNotification(100);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("点滴召车提示:有新版"));
        assertEquals("点击下载更新，体验更优质的服务", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what tapping the notification would start; callers check its
        // component and extras.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void backgroundCheckNotifiesAndANewInstanceStartsTheAppDownload() throws Exception {
        serverOffers(2, 1);
        Intent open = backgroundCheckNotification();
        assertEquals(CallCenterActivity.class.getName(), open.getComponent().getClassName());
        // After the install is offered, listedFor shows that the activity still goes on to list
        // the numbers for the fix.
        assertTrue(open.getBooleanExtra("newapk", false));
        CallCenterActivity activity = Robolectric.buildActivity(CallCenterActivity.class, open).setup().get();
        assertApkInstallOffered();
        assertEquals(3, listedFor(activity));
    }

    @Test
    public void cancellingTheDownloadOfAnUpdateLaunchLocatesAfterAll() throws Exception {
        // AsyncTasks queue here without running, so the download stays held and cancelling its
        // dialog is what ends it.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // Builds by hand the intent that a notification tap carries: update and newapk set, code
        // 2, version 1.1.
        Intent open = new Intent(app, CallCenterActivity.class).putExtra("update", true)
                .putExtra("newapk", true).putExtra("vercode", 2).putExtra("version", "1.1");
        CallCenterActivity activity = Robolectric.buildActivity(CallCenterActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancels the dialog shown at launch while its task is still held; the activity must still
        // go on to locate.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Restores the normal AsyncTask executor before locating, so nothing after this waits on
        // the paused one.
        ShadowPausedAsyncTask.reset();
        assertEquals(3, listedFor(activity));
    }

    @Test
    public void aMissingUpdateFileKeepsTheDatabase() {
        CallCenterDataSource data = CallCenterDataSource.getInstance(app);
        // updateDatabase reports false for a file that does not exist, and the query below still
        // finds the 3 numbers for the city.
        assertFalse(data.updateDatabase(2, "2.0", new File(app.getFilesDir(), "missing.db").getPath()));
        ArrayList<Object> numbers = new ArrayList<Object>();
        assertTrue(data.queryCallCenters("北京市", numbers));
        assertEquals(3, numbers.size());
    }

    /** Runs the check against a one-off server on 127.0.0.3, which the backend stand-in leaves free. */
    private <T> T answeredBy(Callable<T> check, String... answer) throws Exception {
        // The address is saved and restored the same way as above; the server thread is joined in
        // finally, so it has ended before the next test.
        String address = System.getProperty("callcenter.server");
        System.setProperty("callcenter.server", "127.0.0.3");
        // Each answer string is passed on its own, which lets a test split one reply into pieces.
        Thread server = AppTestSupport.answerOnce("127.0.0.3", 6000, answer);
        try {
            return check.call();
        } finally {
            System.setProperty("callcenter.server", address);
            server.join();
        }
    }

    @Test
    public void answerThatIsNotJsonSaysNetworkError() throws Exception {
        // frame(1, ...) carries a body that is not JSON, and the check must report the same
        // network error as when there is no server.
        assertEquals("网络连接异常", answeredBy(() -> checkUpdateToast(launch()), AppTestSupport.frame(1, "not json")));
    }

    @Test
    public void backgroundCheckPutsTogetherAnAnswerSplitAcrossReads() throws Exception {
        String answer = AppTestSupport.frame(1, "{\"newvercode\":2,\"newversion\":\"1.1测试版\",\"dbnewvercode\":1,\"dbnewversion\":\"1.0\"}");
        // The cut falls just before ,"db, so the first piece ends after the version name and the
        // second holds the database fields; the version extra comes out whole only if the service
        // joins both pieces before parsing.
        int cut = answer.indexOf(",\"db");
        Intent open = answeredBy(this::backgroundCheckNotification, answer.substring(0, cut), answer.substring(cut));
        assertEquals("1.1测试版", open.getStringExtra("version"));
    }

    @Test
    public void backgroundCheckNotifiesAndTheRunningInstanceStartsTheDatabaseDownload() throws Exception {
        serverOffers(1, 2);
        // The activity stays running, so the notification intent reaches it through newIntent
        // rather than a new instance.
        ActivityController<CallCenterActivity> running = Robolectric.buildActivity(CallCenterActivity.class).setup();
        Intent open = backgroundCheckNotification();
        assertTrue(open.getBooleanExtra("newdb", false));
        running.newIntent(open);
        assertTrue(idleUntil(() -> "数据更新成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, CallCenterSettings.getInstance(app).getDbVersionCode());
    }

    @Test
    public void storageRemovedDuringTheDialogDownloadAbortsIt() throws Exception {
        // Storage is mounted at the start, so the unmount broadcast below is a real change while
        // the download is held.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serverOffers(2, 1);
        CallCenterActivity activity = launch();
        AlertDialog ask = checkUpdateAndAsk(activity, "有新版本1.1可以提供下载，是否需要更新?");
        PausedExecutorService downloads = new PausedExecutorService();
        // Installed only after the question has appeared, so the check itself ran normally and
        // only the download is held.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        yes(ask);
        // Broadcast before the held download runs, so when runAll releases it the storage is
        // already gone.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        downloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Both failure toasts are shown, 下载失败 being the last, and no install is started.
        assertTrue(ShadowToast.showedToast("下载更新失败"));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storageRemovedDuringTheNotificationDownloadAbortsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        Intent start = new Intent(app, DriveForYouDownloadService.class).putExtra("driveforyoudownload", true);
        ServiceController<DriveForYouDownloadService> service =
                Robolectric.buildService(DriveForYouDownloadService.class, start).create().startCommand(0, 1);
        // While its download is held, the service must still be running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        downloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the aborted download, notification id 5 is posted, id 3 is not, nothing is
        // started, and the service has stopped itself.
        assertNotNull(shadowOf(manager).getNotification(5));
        assertNull(shadowOf(manager).getNotification(3));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
