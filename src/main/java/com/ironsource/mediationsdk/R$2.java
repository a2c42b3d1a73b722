/*
 * Implements o.b as a two-outcome callback: a() tears down banner state held on the given R, and
 * a(String) only logs the failure message.
 */
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.logger.IronLog;

final class R$2 implements o.b {
    private R manager;
    private IronSourceBannerLayout layout;

    R$2(R manager, IronSourceBannerLayout layout) {
        this.manager = manager;
        this.layout = layout;
    }

    @Override
    public final void a() {
        IronLog.INTERNAL.verbose("destroying banner");
        manager.e.d();
        // The id is taken before h_3 is cleared below, from h_3.m() when set, else i_2.
        int sessionId = (manager.h_3 != null) ? manager.h_3.m() : manager.i_2;
        manager.a(3100, null, sessionId);
        if (manager.h_3 != null) {
            IronLog.INTERNAL.verbose("mActiveSmash = " + manager.h_3.p());
            manager.h_3.a();
            // Nulling h_3 after a() stops later steps from reaching it again.
            manager.h_3 = null;
        }
        layout.b();
        manager.f_3 = null;
        manager.g = null;
        // The state is reset last, after h_3, f_3 and g are cleared.
        manager.a(R.a_2.READY_TO_LOAD);
    }

    @Override
    public final void a(String errorMessage) {
        IronLog.API.error("destroy banner failed - errorMessage = " + errorMessage);
    }
}
