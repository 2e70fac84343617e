/*
 * Runs the whole app once under Robolectric and prints what a user would see, with no assertions.
 * It starts the local backend process, launches the main activity with a launcher intent, feeds a
 * location fix and idles the main looper until one of the possible outcomes is on screen. Then it
 * prints the location texts, any toast, each listed hotline and the companion download section.
 * The server is destroyed in the finally block whatever happens.
 */
package com.android.callcenter;

import static com.android.callcenter.AppTestSupport.idleUntil;
import static com.android.callcenter.AppTestSupport.text;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part under Robolectric. It starts the backend stand-in, launches
 * CallCenterActivity as the launcher does, delivers a fix at -Dlat/-Dlon, runs the main looper
 * until the screen settles and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Without -Dlat or -Dlon these defaults apply; a value that is not a number throws
        // NumberFormatException before the server starts.
        double latitude = Double.parseDouble(System.getProperty("lat", "39.9088"));
        double longitude = Double.parseDouble(System.getProperty("lon", "116.4170"));
        // The feedback file goes under target so it does not touch the stub releases directory.
        Process server = AppTestSupport.startServer(new File("stubs/server/releases"), new File("target/feedback.txt"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() drives the activity through create, start and resume, so location requests
            // are registered before the fix below is delivered.
            CallCenterActivity activity = Robolectric.buildActivity(CallCenterActivity.class, launcher).setup().get();
            AppTestSupport.deliverFix(activity, latitude, longitude);
            ListView list = activity.findViewById(R.id.lv_callcenter);
            // Waits for any of three outcomes: a filled list, the error layout, or a toast with
            // the list hidden and relocate shown. idleUntil's false after ten seconds is ignored,
            // so printing goes ahead either way.
            idleUntil(() -> (list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0)
                    || activity.findViewById(R.id.lt_errorstatus).getVisibility() == View.VISIBLE
                    || (ShadowToast.getLatestToast() != null && list.getVisibility() != View.VISIBLE
                        && activity.findViewById(R.id.btn_relocate).getVisibility() == View.VISIBLE));
            // Also unchecked: if the section never appears, its line is simply skipped below.
            idleUntil(() -> activity.findViewById(R.id.lt_diandidownload).getVisibility() == View.VISIBLE);
            System.out.println("位置: " + text(activity, R.id.tv_locationsurroud));
            System.out.println("城市: " + text(activity, R.id.tv_curcity));
            System.out.println("附近: " + text(activity, R.id.tv_curlocation));
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("叫车热线:");
            // The visibility test in the loop condition means a hidden list prints no rows even if
            // its adapter has items.
            for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + ((com.android.callcenter.data.CallCenterInfo) list.getAdapter().getItem(i)).getCallCenterName());
            }
            if (activity.findViewById(R.id.lt_diandidownload).getVisibility() == View.VISIBLE) {
                System.out.println("点滴代驾: " + text(activity, R.id.tv_elifeversion) + " " + text(activity, R.id.btn_downloaddiandi));
            }
        } finally {
            // Always destroyed, so the server port is free for the next run even after an
            // exception.
            server.destroy();
        }
    }
}
