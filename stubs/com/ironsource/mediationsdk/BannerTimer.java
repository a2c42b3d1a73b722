/* Stand-in for the ad SDK's banner reload timer (the ad SDK is not rebuilt here). */
package com.ironsource.mediationsdk;

public class BannerTimer {
    public boolean running = true;

    /** Stops the timer. */
    public void d() {
        running = false;
    }
}
