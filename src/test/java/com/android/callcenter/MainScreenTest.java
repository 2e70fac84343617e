/*
 * Tests the main screen from launch through location, geocoding, the nearby-place panel and the
 * hotline list. Each test resets singletons, launches with a launcher intent, then feeds fixes
 * that the local server resolves to known places. Results arrive on background threads, so tests
 * idle until the list or a toast appears. Some tests call onPoi or LocationService.distance
 * directly.
 */
package com.android.callcenter;

import static com.android.callcenter.AppTestSupport.deliverFix;
import static com.android.callcenter.AppTestSupport.idleUntil;
import static com.android.callcenter.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.callcenter.location.LocationService;
import com.android.callcenter.service.CallCenterCheckUpdateService;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiResult;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private CallCenterActivity activity;

    @Before
    public void launch() throws Exception {
        AppTestSupport.resetSingletons();
        // Launched as from the home screen, so first-use behaviour applies.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<CallCenterActivity> controller =
                Robolectric.buildActivity(CallCenterActivity.class, launcher).setup();
        activity = controller.get();
    }

    private int listed() {
        ListView list = activity.findViewById(R.id.lv_callcenter);
        // A hidden list counts as zero rows whatever its adapter holds.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() : 0;
    }

    private String number(int row) {
        // Reads the activity's callCenters field directly rather than the list views.
        return ((com.android.callcenter.data.CallCenterInfo) activity.callCenters.get(row)).getCallCenterName();
    }

    @Test
    public void fixNearPlacesListsAddressCityPlaceAndNumbers() throws Exception {
        deliverFix(activity, 39.9088, 116.4170);
        // Three hotlines are expected for this fix.
        assertTrue(idleUntil(() -> listed() == 3));
        assertEquals("北京市东城区东长安街33号附近", text(activity, R.id.tv_locationsurroud));
        assertEquals("北京市", text(activity, R.id.tv_curcity));
        assertEquals("北京国际酒店", text(activity, R.id.tv_curlocation));
        assertEquals("96106", number(0));
        assertEquals("010-68373399", number(2));

        // first use: the tip, and after it the background update check
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        tip.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallCenterCheckUpdateService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void relocateLocatesAgainAndListsTheNewCity() throws Exception {
        deliverFix(activity, 39.9088, 116.4170);
        assertTrue(idleUntil(() -> listed() == 3));
        activity.findViewById(R.id.btn_relocate).performClick();
        // The earlier list already has three rows, so the wait also checks the city has changed.
        deliverFix(activity, 31.2368, 121.4790);
        assertTrue(idleUntil(() -> listed() == 3 && "上海市".equals(text(activity, R.id.tv_curcity))));
        assertEquals("第一百货商场", text(activity, R.id.tv_curlocation));
        assertEquals("96965", number(0));
    }

    @Test
    public void noFixWithinTheTimeOutOffersRelocate() {
        // With no fix, 31 s of looper time passes the location timeout, which shows a failure
        // toast and the relocate button with no list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_relocate).getVisibility());
        assertEquals(0, listed());
    }

    @Test
    public void fixNearNoPlaceFailsGeocodingWithoutList() throws Exception {
        // No place lies near this fix, so geocoding fails with a toast and no list.
        deliverFix(activity, 10.0, 10.0);
        assertTrue(idleUntil(() -> "获取当前位置失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_relocate).getVisibility());
        assertEquals(0, listed());
    }

    @Test
    public void nothingOfTheEightKindsNearbyStillListsTheCity() throws Exception {
        // None of the eight nearby kinds is close to this point: the nearby panel hides but the
        // city's list still loads.
        deliverFix(activity, 39.9055, 116.3975);
        assertTrue(idleUntil(() -> listed() == 3));
        assertEquals("北京市东城区天安门广场附近", text(activity, R.id.tv_locationsurroud));
        assertEquals(View.GONE, activity.findViewById(R.id.rt_nearbypoi).getVisibility());
    }

    @Test
    public void nearbyAnswerWithoutPlacesKeepsTheCityList() throws Exception {
        deliverFix(activity, 39.9088, 116.4170);
        assertTrue(idleUntil(() -> listed() == 3));
        // One keyword result holding only a null place, passed straight to onPoi with code 0.
        MKPoiResult answer = new MKPoiResult();
        MKPoiResult keyword = new MKPoiResult();
        keyword.getAllPoi().add(null);
        answer.getMultiPoiResult().add(keyword);
        activity.onPoi(answer, 0);
        // Such an answer hides the panel, shows relocate and keeps the three listed rows.
        assertEquals(View.GONE, activity.findViewById(R.id.rt_nearbypoi).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_relocate).getVisibility());
        assertEquals(3, listed());
    }

    @Test
    public void aPointIsNoDistanceFromAnEqualPoint() {
        // Two equal points must give exactly zero, with no rounding error.
        assertEquals(0f, LocationService.distance(new GeoPoint(39908500, 116417500), new GeoPoint(39908500, 116417500)), 0f);
    }
}
