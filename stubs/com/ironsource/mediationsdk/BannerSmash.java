/* Stand-in for the ad SDK's active banner smash (the ad SDK is not rebuilt here). */
package com.ironsource.mediationsdk;

public class BannerSmash {
    private final String name;
    private final int sessionId;
    public boolean destroyed;

    public BannerSmash(String name, int sessionId) {
        this.name = name;
        this.sessionId = sessionId;
    }

    /** Session id of the smash. */
    public int m() {
        return sessionId;
    }

    /** Instance name of the smash. */
    public String p() {
        return name;
    }

    /** Destroys the smash's banner. */
    public void a() {
        destroyed = true;
    }
}
