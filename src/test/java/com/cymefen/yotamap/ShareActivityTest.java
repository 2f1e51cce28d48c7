/*
 * Robolectric tests of ShareActivity driven by text/plain ACTION_SEND intents. A share with a
 * subject starts MainBSActivity as a service, with the subject as its EXTRA_TEXT, and shows a
 * toast and vibrates. A share without a subject starts nothing and shows no toast. Both cases
 * leave the activity finishing.
 */
package com.cymefen.yotamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void aSharedSubjectStartsTheBackScreenMapWithItAsTheQuery() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "55.7539,37.6208");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // MainBSActivity runs as a service, so the intent is read from the application's queue of
        // started services, not its started activities.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainBSActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("55.7539,37.6208", started.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(activity.isFinishing());
    }

    @Test public void aShareWithoutSubjectStartsNothingAndFinishes() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "text only");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        // Robolectric resets toast state between tests, so a null here means this share showed no
        // toast.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());
    }
}
