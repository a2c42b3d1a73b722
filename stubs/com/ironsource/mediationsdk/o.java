/* Stand-in for the ad SDK's banner destroy listener type (the ad SDK is not rebuilt here). */
package com.ironsource.mediationsdk;

public class o {
    public interface b {
        void a();

        void a(String errorMessage);
    }
}
