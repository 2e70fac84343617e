package com.android.callcenter.setting;

/**
 * In-memory copy of the settings; these starting values are the defaults for what
 * "callcenterpref" does not hold.
 */
class PrefsState {

    final CallCenterSettings owner;
    
    public boolean firstTimeUse = true;
    public boolean firstTimeDialToCallCenter = true;
    
    public int autoDialNum = 3;

    public boolean updateEnabled = true;

    public int dbVersionCode = 1;
    public String dbVersion = null;

    public boolean autoDial = false;
    
    PrefsState(CallCenterSettings settings) {
        this.owner = settings;
    }
}
