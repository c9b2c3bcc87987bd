/*
 * Checks that the handheld lock path starts a service with the shutdown app's SLEEP action. The
 * intent is addressed to that app's package, so only that package can receive it.
 */
package com.selveno.batterysaver.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IgnitionHandlerTest {

    @Test
    public void handheldLockAsksTheShutdownAppToSleep() {
        Application app = RuntimeEnvironment.getApplication();
        IgnitionHandler.lockScreenHandheldDevice(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.handheldgroup.shutdown.SLEEP", intent.getAction());
        assertEquals("com.handheldgroup.shutdown", intent.getPackage());
    }
}
