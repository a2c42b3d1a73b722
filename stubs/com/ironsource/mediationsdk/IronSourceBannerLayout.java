/* Stand-in for the ad SDK's banner layout (the ad SDK is not rebuilt here). */
package com.ironsource.mediationsdk;

public class IronSourceBannerLayout {
    public boolean destroyed;

    /** Marks the layout destroyed. */
    public void b() {
        destroyed = true;
    }
}
