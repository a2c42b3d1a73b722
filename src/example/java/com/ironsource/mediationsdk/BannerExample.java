/*
 * Under Robolectric, runs the same steps on a new R twice, once with a BannerSmash in h_3 and once
 * with null. It prints state, both entries of the first events element, h_3, layout.destroyed and
 * e.running, and finally calls a(String) on a fresh R$2.
 */
package com.ironsource.mediationsdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plays the ad SDK's part: destroys a banner with an active smash and one without. */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    @Test
    public void run() {
        // Sends Android log output to stdout, so log lines appear next to the prints.
        ShadowLog.stream = System.out;
        // Everything is rebuilt on each pass, so the null pass does not see state left by the
        // first.
        for (BannerSmash smash : new BannerSmash[] {new BannerSmash("demo-smash", 42), null}) {
            R manager = new R();
            manager.i_2 = 7;
            manager.h_3 = smash;
            IronSourceBannerLayout layout = new IronSourceBannerLayout();
            manager.f_3 = layout;
            R$2 listener = new R$2(manager, layout);
            listener.a();
            System.out.println("D1 banner destroyed: state=" + manager.state + " event=" + manager.events.get(0)[0]
                    + " session=" + manager.events.get(0)[1] + " smash=" + manager.h_3 + " layoutDestroyed=" + layout.destroyed
                    + " timerRunning=" + manager.e.running);
        }
        new R$2(new R(), new IronSourceBannerLayout()).a("banner not found");
    }
}
