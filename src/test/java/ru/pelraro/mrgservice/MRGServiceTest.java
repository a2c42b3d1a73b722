/*
 * Checks that MRGService tracks the activity in front: after start, each activity that is set up
 * becomes the current one, and destroying the front activity clears the current one to null.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    @Test
    public void followsTheActivityInFront() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Await.start(server);
            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
            assertSame(first.get(), MRGService.instance().getCurrentActivity());
            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
            assertSame(second.get(), MRGService.instance().getCurrentActivity());
            // first is still alive but paused, yet the current activity becomes null, so the
            // service does not fall back to an earlier activity.
            second.pause().stop().destroy();
            assertNull(MRGService.instance().getCurrentActivity());
        }
    }
}
