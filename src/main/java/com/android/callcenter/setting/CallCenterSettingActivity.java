/*
 * Preference screen for the auto-dial switch and its repeat count, both stored through
 * CallCenterSettings. onCreate fills the two preferences from the stored values.
 * onPreferenceChange saves each accepted change at once and keeps the count's summary and enabled
 * state in step. The back key finishes the screen and returns RESULT_OK with extra "ok" only when
 * confirmed is true.
 */
package com.android.callcenter.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.android.callcenter.R;
import com.android.callcenter.update.ToastUtil;

public class CallCenterSettingActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    private CheckBoxPreference autoDialPref = null;
    private EditTextPreference dialNumPref = null;
    private boolean confirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.callcenter_setting_layout);

        // The keys must match the preference XML; a missing key would leave these null and fail on
        // the next call.
        autoDialPref = (CheckBoxPreference)findPreference("auto_dial");
        autoDialPref.setOnPreferenceChangeListener(this);

        dialNumPref = (EditTextPreference)findPreference("auto_dial_num");
        dialNumPref.setOnPreferenceChangeListener(this);

        CallCenterSettings setting = CallCenterSettings.getInstance(this);
        boolean autoDial = setting.isAutoDial();
        autoDialPref.setChecked(autoDial);
        int autoDialNum = setting.getAutoDialNum();
        dialNumPref.setSummary("当前次数:" + autoDialNum);
        // The count can only be edited while auto-dial is on.
        dialNumPref.setEnabled(autoDial);
        dialNumPref.setDefaultValue(autoDialNum);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("CallCenterSettingActivity", "onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (confirmed) {
                // The launching intent is reused as the result, with the "ok" flag added to its
                // extras.
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("ok", true);
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);
            }
            this.finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        CallCenterSettings setting = CallCenterSettings.getInstance(this);
        if (autoDialPref == preference) {
            // The value arrives as an Object, so it is read through its text; anything but "true",
            // ignoring case, counts as off.
            boolean autoDial = Boolean.parseBoolean(newValue.toString());
            setting.setAutoDial(autoDial);
            // Turning auto-dial off resets the stored count to 3, so turning it back on starts
            // from 3 whatever was set before.
            int configCount = 3;
            if (false == autoDial) {
                dialNumPref.setEnabled(false);
                setting.setAutoDialNum(configCount);
                dialNumPref.setDefaultValue(configCount);
                dialNumPref.setSummary("当前次数:" + configCount);
            } else {
                dialNumPref.setEnabled(true);
            }
        } else if (dialNumPref == preference) {
            int autoDialNum = 0;
            try {
                autoDialNum = Integer.parseInt(newValue.toString());
            } catch (NumberFormatException e) {
                // Text that is no count stays 0 and is rejected below.
            }
            // Input such as "0", "-2" or "abc" lands here below 1; returning false rejects the
            // change, so nothing is saved.
            if (autoDialNum < 1) {
                ToastUtil.showToast("自动重复拨打次数不应小于1次", CallCenterSettingActivity.this);
                return false;
            }
            setting.setAutoDialNum(autoDialNum);
            dialNumPref.setSummary("当前次数:" + autoDialNum);
        }

        // Returning true lets the preference accept the new value.
        return true;
    }
}
