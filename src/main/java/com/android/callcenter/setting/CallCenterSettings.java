/*
 * Keeps the call-center settings: the first-use flags, the auto-dial switch and count, and the
 * database version code and name. The single instance is built on the first getInstance call, and
 * later calls only swap its context. Every read and every write goes through one PrefsState cache.
 */
package com.android.callcenter.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton. Getters read the in-memory PrefsState, which is loaded from
 * "callcenterpref" when the instance is created. Setters update that state and also write to
 * "callcenterpref".
 */
public class CallCenterSettings {
    /**
     * Created on first use and shared by all callers; getInstance is synchronized so two threads
     * cannot build two copies.
     */
    private static CallCenterSettings instance = null;

    private Context context = null;

    private PrefsState state = null;

    private CallCenterSettings(Context context) {
        this.context = context;
        // Each stored value overrides the PrefsState default only when its key exists in the file.
        state = new PrefsState(this);
        SharedPreferences pref = context.getSharedPreferences("callcenterpref",
                Context.MODE_PRIVATE);
        state.firstTimeUse = pref.getBoolean("firsttimeuse", state.firstTimeUse);
        state.firstTimeDialToCallCenter = pref.getBoolean("firsttimedialtocallcenter",
                state.firstTimeDialToCallCenter);
        state.autoDialNum = pref.getInt("autodialnum", state.autoDialNum);
        state.dbVersionCode = pref.getInt("dbvercode", state.dbVersionCode);
        state.dbVersion = pref.getString("dbversion", state.dbVersion);
        // The key is spelled "atuodial" here and in setAutoDial; both must stay the same, or the
        // stored switch is not found.
        state.autoDial = pref.getBoolean("atuodial", state.autoDial);
    }

    /**
     * Keeps the application context of the caller, so the process-wide instance holds no screen
     * that has ended.
     */
    public static synchronized CallCenterSettings getInstance(Context context) {
        // A null context throws NullPointerException here.
        context = context.getApplicationContext();
        if (null == instance) {
            instance = new CallCenterSettings(context);
        } else {
            // Later calls only swap the context and do not reload the cache, so the getters do not
            // see writes made to the file from outside this class after creation.
            instance.context = context;
        }

        return instance;
    }

    /**
     * Like every setter here, commit writes synchronously on the calling thread. Its result is not
     * checked, so the cache keeps the new value even if the write fails.
     */
    public void setAutoDialNum(int num) {
        SharedPreferences pref = context.getSharedPreferences("callcenterpref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        state.autoDialNum = num;
        editor.putInt("autodialnum", num);
        editor.commit();
    }

    /**
     * Code and name go into one commit, so the file gets both or neither.
     */
    public void setDbVersion(int code, String name) {
        SharedPreferences pref = context.getSharedPreferences("callcenterpref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        state.dbVersionCode = code;
        editor.putInt("dbvercode", code);

        state.dbVersion = name;
        editor.putString("dbversion", name);

        editor.commit();
    }

    public void setFirstTimeUse(boolean firstTimeUse) {
        SharedPreferences pref = context.getSharedPreferences("callcenterpref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        state.firstTimeUse = firstTimeUse;
        editor.putBoolean("firsttimeuse", firstTimeUse);

        editor.commit();
    }

    public boolean isFirstTimeUse() {
        return state.firstTimeUse;
    }

    public void setFirstTimeDialToCallCenter(boolean firstTimeDialToCallCenter) {
        SharedPreferences pref = context.getSharedPreferences("callcenterpref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        state.firstTimeDialToCallCenter = firstTimeDialToCallCenter;
        editor.putBoolean("firsttimedialtocallcenter", firstTimeDialToCallCenter);

        editor.commit();
    }

    public boolean isFirstTimeDialToCallCenter() {
        return state.firstTimeDialToCallCenter;
    }

    public void setAutoDial(boolean autoDial) {
        SharedPreferences pref = context.getSharedPreferences("callcenterpref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        
        this.state.autoDial = autoDial;
        editor.putBoolean("atuodial", autoDial);
        editor.commit();
    }

    public boolean isAutoDial() {
        return state.autoDial;
    }

    public int getAutoDialNum() {
        return state.autoDialNum;
    }

    public int getDbVersionCode() {
        return state.dbVersionCode;
    }
}
