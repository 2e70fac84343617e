/*
 * Tests dialing from the hotline list, the auto-redial loop and the settings behind it. Each test
 * resets singletons; listed() launches the activity, feeds a fix and waits for three rows. Taps go
 * through freshly built row views, dial intents are read from the application's started-activity
 * queue, and the floating stop panel and phone receiver are read from the window manager and
 * registered receivers. Phone-state broadcasts are sent by hand to advance the redial count. A
 * custom telecom shadow lets the stop button end a call.
 */
package com.android.callcenter;

import static com.android.callcenter.AppTestSupport.deliverFix;
import static com.android.callcenter.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.ListView;

import com.android.callcenter.setting.CallCenterSettingActivity;
import com.android.callcenter.setting.CallCenterSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialingTest.CallEndingTelecom.class)
public class DialingTest {
    /** Robolectric's telecom manager does not end calls; this one ends the call it was told of. */
    @Implements(TelecomManager.class)
    public static class CallEndingTelecom extends ShadowTelecomManager {
        @Implementation
        @Override
        public boolean endCall() {
            // Read before clearing so the result tells whether a call was actually ended.
            boolean wasInCall = isInCall();
            setIsInCall(false);
            return wasInCall;
        }
    }

    private Application app;

    @Before
    public void reset() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private CallCenterActivity listed() throws Exception {
        CallCenterActivity activity = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
        // The server is expected to return three hotlines for this fix.
        deliverFix(activity, 39.9088, 116.4170);
        ListView list = activity.findViewById(R.id.lv_callcenter);
        assertTrue(idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3));
        // Pops the service start queued at launch, so later checks see only new starts.
        shadowOf(activity).getNextStartedService();
        return activity;
    }

    private void tapRow(CallCenterActivity activity, int row) {
        ListView list = activity.findViewById(R.id.lv_callcenter);
        // A null convertView makes the adapter build a new row; clicking its call button runs the
        // same handler a real row would, and idling delivers anything it posted.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_callcenter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialed(Context context) {
        // Pops the next activity start from the application's queue, so each call consumes one
        // dial.
        Intent call = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    private List<View> floating() {
        // Views added through the window manager that contain the stop button are the floating
        // auto-dial panel.
        ShadowWindowManagerImpl manager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return manager.getViews().stream().filter(v -> v.findViewById(R.id.btn_stopautodial) != null)
                .collect(Collectors.toList());
    }

    private int floatingViews() {
        return floating().size();
    }

    private boolean monitoring() {
        // Monitoring is active while a PhoneCallReceiver is registered on the application.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof PhoneCallReceiver);
    }

    @Test
    public void firstTapPromptsAndSkipDialsThenLaterTapsDialAtOnce() throws Exception {
        CallCenterActivity activity = listed();
        // On first use the tap shows the auto-redial prompt instead of dialing at once.
        tapRow(activity, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("自动重拨设置提示", shadowOf(prompt).getTitle().toString());
        // The negative button dials anyway and shows the toast that points to the settings menu.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:96103", dialed(activity));
        assertEquals("您可以在\"设置\"菜单中设置自动重拨功能", ShadowToast.getTextOfLatestToast());

        // Cleared so any second prompt would show up as the latest dialog.
        ShadowAlertDialog.reset();
        tapRow(activity, 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("tel:010-68373399", dialed(activity));
        // Auto-dial is off by default, so dialing does not start phone monitoring.
        assertFalse(monitoring());
    }

    @Test
    public void promptSettingsOpensTheSettingsScreen() throws Exception {
        CallCenterActivity activity = listed();
        tapRow(activity, 0);
        // The positive button opens the settings screen instead of dialing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallCenterSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void phoneGoes(String action) {
        Intent intent = new Intent(action).putExtra(Intent.EXTRA_PHONE_NUMBER, "96106");
        // The broadcast is queued and reaches receivers only when the main looper idles.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoDialRedialsUntilTheCountThenStops() throws Exception {
        // Settings are stored before the activity launches so the tap reads them.
        CallCenterSettings.getInstance(app).setAutoDial(true);
        CallCenterSettings.getInstance(app).setAutoDialNum(2);
        CallCenterActivity activity = listed();
        tapRow(activity, 0);
        assertEquals("tel:96106", dialed(activity));
        assertTrue(monitoring());
        // Starting auto-dial adds exactly one floating panel.
        assertEquals(1, floatingViews());

        // Each outgoing-call and phone-state pair makes the app treat one call as finished. With
        // the count at 2 the test sees two dials in all, the tap's and one redial; after the
        // second pair no third dial follows, the receiver is unregistered and the panel removed.
        phoneGoes(Intent.ACTION_NEW_OUTGOING_CALL);
        phoneGoes("android.intent.action.PHONE_STATE");
        assertEquals("tel:96106", dialed(activity));
        phoneGoes(Intent.ACTION_NEW_OUTGOING_CALL);
        phoneGoes("android.intent.action.PHONE_STATE");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(monitoring());
        assertEquals(0, floatingViews());
    }

    @Test
    public void stopButtonEndsTheCallAndRedialing() throws Exception {
        CallCenterSettings.getInstance(app).setAutoDial(true);
        CallCenterActivity activity = listed();
        tapRow(activity, 0);
        TelecomManager telecom = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        // Marks a call in progress so the stop button's endCall has one to end.
        shadowOf(telecom).setIsInCall(true);
        floating().get(0).findViewById(R.id.btn_stopautodial).performClick();
        // False here proves the custom shadow's endCall ran.
        assertFalse(telecom.isInCall());
        assertFalse(monitoring());
        assertEquals(0, floatingViews());
    }

    @Test
    public void hotlineDials4000000000() throws Exception {
        CallCenterActivity activity = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
        // The hotline button dials directly, with no list or prompt involved.
        activity.findViewById(R.id.btn_calldiandi).performClick();
        assertEquals("tel:4000000000", dialed(activity));
    }

    @Test
    public void settingsScreenKeepsTheCountAboveZeroAndResetsItWhenOff() throws Exception {
        CallCenterSettingActivity screen = Robolectric.buildActivity(CallCenterSettingActivity.class).setup().get();
        CheckBoxPreference autoDial = (CheckBoxPreference) screen.findPreference("auto_dial");
        EditTextPreference count = (EditTextPreference) screen.findPreference("auto_dial_num");
        // The count is disabled while auto-dial is unchecked.
        assertFalse(count.isEnabled());
        autoDial.performClick(screen.getPreferenceScreen());
        assertTrue(count.isEnabled());

        // The change listener accepts a value of 1 or more and shows it in the summary.
        assertTrue(count.getOnPreferenceChangeListener().onPreferenceChange(count, "5"));
        assertEquals("当前次数:5", count.getSummary().toString());
        // Zero is refused with a toast, and the stored count stays unchanged.
        assertFalse(count.getOnPreferenceChangeListener().onPreferenceChange(count, "0"));
        assertEquals("自动重复拨打次数不应小于1次", ShadowToast.getTextOfLatestToast());
        // Cleared so the next toast can only come from the empty-input check.
        ShadowToast.reset();
        // Empty input is refused with the same toast instead of failing to parse.
        assertFalse(count.getOnPreferenceChangeListener().onPreferenceChange(count, ""));
        assertEquals("自动重复拨打次数不应小于1次", ShadowToast.getTextOfLatestToast());
        assertEquals(5, CallCenterSettings.getInstance(app).getAutoDialNum());

        // Unchecking auto-dial disables the count and resets it to 3.
        autoDial.performClick(screen.getPreferenceScreen());
        assertFalse(count.isEnabled());
        assertEquals(3, CallCenterSettings.getInstance(app).getAutoDialNum());
    }

    @Test
    public void storedSettingsAreReadBackAfterARestart() throws Exception {
        CallCenterSettings settings = CallCenterSettings.getInstance(app);
        settings.setAutoDial(true);
        settings.setAutoDialNum(7);
        settings.setFirstTimeUse(false);
        settings.setFirstTimeDialToCallCenter(false);
        settings.setDbVersion(4, "4.0");
        // Dropping the cached singleton forces getInstance to read the stored values again.
        AppTestSupport.resetSingletons();
        CallCenterSettings restarted = CallCenterSettings.getInstance(app);
        assertTrue(restarted.isAutoDial());
        assertEquals(7, restarted.getAutoDialNum());
        assertFalse(restarted.isFirstTimeUse());
        assertFalse(restarted.isFirstTimeDialToCallCenter());
        assertEquals(4, restarted.getDbVersionCode());
    }
}
