/*
 * Tests the companion-app section of the main screen against one backend server shared by the
 * whole class. Each test resets singletons, optionally registers a fake installed package at a
 * chosen version code, launches the activity and waits for the server's version text. The
 * assertions then cover the visible section, the button label and notifications, and the download
 * service, which the test starts by hand. The last test drives the section through package-added
 * and package-removed broadcasts.
 */
package com.android.callcenter;

import static com.android.callcenter.AppTestSupport.idleUntil;
import static com.android.callcenter.AppTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.android.callcenter.service.DriveForYouDownloadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanionAppTest {
    /**
     * As a class rule, the server starts once before the first test and stops after the last.
     */
    @ClassRule
    public static final AppTestSupport.Backend SERVER = new AppTestSupport.Backend();
    private Application app;

    @Before
    public void reset() throws Exception {
        // Robolectric keeps statics between tests, so cached singletons are dropped first.
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers only package metadata with the shadow package manager, under the companion's
     * package name; no APK is involved.
     */
    private void install(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.e_life";
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private CallCenterActivity launchAndQuery() throws Exception {
        CallCenterActivity activity = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
        // The section's version text comes from the server, so seeing it proves the version query
        // finished.
        assertTrue(idleUntil(() -> "v1.2".equals(text(activity, R.id.tv_elifeversion))));
        return activity;
    }

    private int section(CallCenterActivity activity) {
        return activity.findViewById(R.id.lt_diandidownload).getVisibility();
    }

    @Test
    public void notInstalledDownloadsTheServersApkAndOffersInstall() throws Exception {
        CallCenterActivity activity = launchAndQuery();
        assertEquals(View.VISIBLE, section(activity));
        assertEquals("下载", text(activity, R.id.btn_downloaddiandi));

        // The click only records the service intent; Robolectric does not run it, so the test
        // builds the service and starts it with flags 0 and start id 1.
        activity.findViewById(R.id.btn_downloaddiandi).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DriveForYouDownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DriveForYouDownloadService.class, service).create().startCommand(0, 1);

        // The install prompt is started on the application context once the download completes.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File apk = new File(app.getFilesDir(), "e_life.apk");
        assertEquals(Uri.fromFile(apk), view.getData());
        // The downloaded file must match the served file byte for byte, compared against the temp
        // copy the class rule serves.
        assertArrayEquals(Files.readAllBytes(SERVER.releases().resolve("e_life.apk")), Files.readAllBytes(apk.toPath()));
        // the section showed the progress, then the download button again
        assertEquals("100%", text(activity, R.id.tv_downloadingphase));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_downloadingphase).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_downloaddiandi).getVisibility());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("点滴代驾下载已经完成",
                shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void olderVersionInstalledOffersUpdateWithNotification() throws Exception {
        // Version 1 is older than the served release, so an update is offered.
        install(1);
        CallCenterActivity activity = launchAndQuery();
        assertTrue(idleUntil(() -> "更新".equals(text(activity, R.id.btn_downloaddiandi))));
        assertEquals(View.VISIBLE, section(activity));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 101 is the one the test expects for an available update.
        assertNotNull(shadowOf(manager).getNotification(101));
    }

    @Test
    public void serversVersionInstalledHidesTheSection() throws Exception {
        // Version 3 matches the served release: the section hides and no update notification is
        // posted.
        install(3);
        CallCenterActivity activity = launchAndQuery();
        assertTrue(idleUntil(() -> section(activity) == View.GONE));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(101));
    }

    @Test
    public void packageAddedAndRemovedUpdateTheSection() throws Exception {
        CallCenterActivity activity = launchAndQuery();
        // Installing after launch changes nothing until the broadcast below reaches the activity.
        install(3);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.e_life")));
        assertTrue(idleUntil(() -> section(activity) == View.GONE));

        // The package stays installed in the shadow package manager, so the section reappearing
        // with the download label shows that the removal broadcast alone drives it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.e_life")));
        assertTrue(idleUntil(() -> section(activity) == View.VISIBLE));
        assertEquals("下载", text(activity, R.id.btn_downloaddiandi));
    }
}
