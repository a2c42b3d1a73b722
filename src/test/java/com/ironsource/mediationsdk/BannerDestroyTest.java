/*
 * Drives R$2.a() on a hand-built R and checks what it leaves behind: the first recorded event
 * pair, which objects are destroyed, which fields are cleared and the final state. The two tests
 * differ only in whether h_3 holds a BannerSmash, and that decides the second number of the event
 * pair.
 */
package com.ironsource.mediationsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerDestroyTest {

    @Test
    public void destroyResetsManagerAndUsesSessionIdOfActiveSmash() {
        // i_2 is 7 and the smash is built with 42, so the expected event {3100, 42} shows which of
        // the two numbers a() takes when h_3 is set.
        R manager = new R();
        manager.i_2 = 7;
        BannerSmash smash = new BannerSmash("smash", 42);
        manager.h_3 = smash;
        IronSourceBannerLayout layout = new IronSourceBannerLayout();
        manager.f_3 = layout;
        manager.g = "placement";

        new R$2(manager, layout).a();

        assertFalse(manager.e.running);
        assertArrayEquals(new int[] {3100, 42}, manager.events.get(0));
        assertTrue(smash.destroyed);
        assertNull(manager.h_3);
        assertTrue(layout.destroyed);
        assertNull(manager.f_3);
        assertNull(manager.g);
        assertEquals(R.a_2.READY_TO_LOAD, manager.state);
    }

    @Test
    public void destroyWithoutSmashUsesManagerSessionIdAndFailureIsLogged() {
        R manager = new R();
        manager.i_2 = 7;
        // h_3 is left unset here, so the expected event carries 7 from i_2 instead of a smash's
        // number.
        R$2 listener = new R$2(manager, new IronSourceBannerLayout());

        listener.a();
        // The one-argument a is expected to log under the tag checked below, with the message
        // ending in the text passed here.
        listener.a("no banner");

        assertArrayEquals(new int[] {3100, 7}, manager.events.get(0));
        assertEquals(R.a_2.READY_TO_LOAD, manager.state);
        assertTrue(ShadowLog.getLogsForTag("IronSource API").get(0).msg.endsWith("errorMessage = no banner"));
    }
}
