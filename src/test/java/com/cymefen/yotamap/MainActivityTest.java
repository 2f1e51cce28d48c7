/*
 * Checks how MainActivity routes a launch at two API levels. From API 23 up it starts
 * Main3Activity with EPD flag 1. Below 23 it starts KeepService and then MainBSActivity as
 * services, with no activity. It finishes itself in both cases.
 */
package com.cymefen.yotamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.yotadevices.sdk.EpdIntentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void fromApi23ItStartsTheFrontMapWithEpdFlag1AndFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(EpdIntentCompat.EXTRA_EPD_FLAGS, 0));
        assertTrue(main.isFinishing());
    }

    @Test public void belowApi23ItStartsKeepServiceAndTheBackScreenMapAndFinishes() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection and restored in finally, so later tests in the same
        // process see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(KeepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // Started services are dequeued in start order, so KeepService has to be started
            // before MainBSActivity.
            assertEquals(MainBSActivity.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertNull(shadowOf(main).getNextStartedActivity());
            assertTrue(main.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
