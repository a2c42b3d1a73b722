/* Stand-in for the ad SDK's logger (the ad SDK is not rebuilt here): writes to android.util.Log. */
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public enum IronLog {
    INTERNAL, API;

    public void verbose(String message) {
        Log.v("IronSource " + name(), message);
    }

    public void error(String message) {
        Log.e("IronSource " + name(), message);
    }
}
