/*
 * Drives the main activity, the map screen, the about screen and the options menu under
 * Robolectric. Each test starts from cleared singletons and a freshly set-up CallCenterActivity.
 * The map tests first feed a location fix and wait for the current-location button, and the map
 * screen is then checked against what LocationInfo holds. Robolectric records the intents an
 * activity starts instead of launching them, so a test picks up such an intent and builds the next
 * activity from it by hand.
 */
package com.android.callcenter;

import static com.android.callcenter.AppTestSupport.deliverFix;
import static com.android.callcenter.AppTestSupport.idleUntil;
import static com.android.callcenter.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.android.callcenter.data.LocationInfo;
import com.android.callcenter.map.CallCenterMapActivity;
import com.android.callcenter.map.PoiOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapAndMenuTest {
    private CallCenterActivity activity;

    @Before
    public void launch() throws Exception {
        // Cleared first so that state an earlier test left in the app's singletons cannot reach
        // this one.
        AppTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
    }

    private static void back(Activity activity) {
        // Only a key-down is sent, so these tests expect the activities to act on back while
        // handling key-down; the platform's default back handling waits for the key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void mapCentresOnTheFixAndMarksTheNearestPlace() throws Exception {
        // The fix is 39.9088, 116.4170 in degrees; the map assertions below expect the same
        // position in microdegrees.
        deliverFix(activity, 39.9088, 116.4170);
        // The click below needs a visible button, so the test first waits for the fix to make it
        // show, and asserts that the wait succeeded.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.btn_curlocation).getVisibility() == View.VISIBLE));
        activity.findViewById(R.id.btn_curlocation).performClick();
        // The map is not started for real, so it is built from this recorded intent to keep
        // whatever extras the click put in it.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallCenterMapActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<CallCenterMapActivity> controller = Robolectric.buildActivity(CallCenterMapActivity.class, open).setup();
        CallCenterMapActivity map = controller.get();
        // Runs work posted to the main looper during setup, so the labels are read only after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("北京市东城区东长安街33号附近", text(map, R.id.tv_mapnearbypoi));
        MapView mapView = map.findViewById(R.id.mapView);
        // The centre is compared with a tolerance of 1: 39.9088 × 1e6 is 39908800, but converting
        // through a double can truncate to one below.
        assertEquals(15, mapView.getZoomLevel());
        assertEquals(39908800, mapView.getMapCenter().getLatitudeE6(), 1);
        assertEquals(116417000, mapView.getMapCenter().getLongitudeE6(), 1);
        // Overlay order is part of what is tested: index 0 must be the my-location layer and index
        // 1 the place markers, or these casts fail.
        MyLocationOverlay myLocation = (MyLocationOverlay) mapView.getOverlays().get(0);
        PoiOverlay pois = (PoiOverlay) mapView.getOverlays().get(1);
        // The focused marker must sit on the point of the place that LocationInfo holds for the
        // fix.
        assertEquals(LocationInfo.getInstance().getPoiInfo().pt, pois.getFocus().getPoint());

        View popup = map.findViewById(R.id.tv_nearbypoi);
        assertEquals("北京国际酒店", ((android.widget.TextView) popup).getText().toString());
        // The name label sits inside the popup, so its parent is the view whose visibility and
        // click are tested.
        View popupView = (View) popup.getParent();
        assertEquals(View.VISIBLE, popupView.getVisibility());
        // One click on the popup must both hide it and clear the overlay's focus.
        popupView.performClick();
        assertEquals(View.GONE, popupView.getVisibility());
        assertNull(pois.getFocus());

        // Pausing must turn the my-location layer off, and resuming must turn it back on.
        controller.pause();
        assertFalse(myLocation.isMyLocationEnabled());
        controller.resume();
        assertTrue(myLocation.isMyLocationEnabled());
        map.findViewById(R.id.btn_return).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void backLeavesTheMap() throws Exception {
        deliverFix(activity, 39.9088, 116.4170);
        assertTrue(idleUntil(() -> activity.findViewById(R.id.btn_curlocation).getVisibility() == View.VISIBLE));
        // Built without the intent the button would send, so the map has to open from the state
        // the fix left behind.
        CallCenterMapActivity map = Robolectric.buildActivity(CallCenterMapActivity.class).setup().get();
        back(map);
        assertTrue(map.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOkCloses() {
        CallCenterAboutActivity about = Robolectric.buildActivity(CallCenterAboutActivity.class).setup().get();
        assertEquals("V 1.0", text(about, R.id.tv_version));
        about.findViewById(R.id.btn_ok).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void recommendOpensTheShareChooser() {
        // clickMenuItem hands the item straight to the activity's menu handling, without showing a
        // menu.
        shadowOf(activity).clickMenuItem(R.id.menu_recommended);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("推荐给好友", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the opening of the message body is checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("推荐您使用点滴召车"));
    }

    @Test
    public void menuExitFinishes() {
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondBackInARowFinishesAndAClickInBetweenStartsOver() {
        // The first back only shows the toast.
        back(activity);
        assertEquals("再按一次退出点滴召车", ShadowToast.getTextOfLatestToast());
        // A click in between starts the count over, so the next back only warns again, and a back
        // straight after that finishes.
        activity.findViewById(R.id.btn_relocate).performClick();
        back(activity);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
