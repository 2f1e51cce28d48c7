package com.cymefen.yotamap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the phone does: the battery's sticky broadcast, MainActivity from the home
 * screen, then the activity that it asked for, and a clock tick; prints the page loaded and its
 * status line.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Phone.boot();
        Activity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // MainActivity only forwards. The activity it started is built next with that same intent,
        // so its extras arrive as on a phone.
        Intent next = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
        // The clock tick makes the map rewrite its status line; idle then runs the queued page
        // writes before they are read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        ScriptsShadowWebView page = Phone.page(Main3Activity.webview);
        System.out.println("Page:   " + page.getLastLoadedUrl());
        System.out.println("Status: " + page.lastWritten("Time") + " | battery " + page.lastWritten("Battery"));
    }
}
