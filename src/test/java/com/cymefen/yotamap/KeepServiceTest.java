/*
 * Checks how KeepService handles its start commands under Robolectric: a plain start, the
 * FOREGROUND and BACKGROUND actions, and REMOVE. Each test calls onStartCommand directly on one
 * created service. It then reads the outcome through the Robolectric shadows of the service, the
 * main looper and the notification's pending intents. The REMOVE test opens Main3Activity first so
 * that its closing can be seen.
 */
package com.cymefen.yotamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepServiceTest {
    /**
     * Built and created per test instance; JUnit makes a new instance for each test method, so no
     * service state carries over between tests.
     */
    private final KeepService service = Robolectric.buildService(KeepService.class).create().get();

    @Test public void plainStartKeepsAMessagePendingForTheLifeOfTheProcess() {
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        // Advances the fake clock by five minutes. The next assertion then needs a task still
        // queued on the main looper after that span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test public void foregroundPostsTheNotificationAndBackgroundDropsIt() {
        service.onStartCommand(new Intent("FOREGROUND"), 0, 1);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Map is open", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kept in memory for the back screen", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Terminate", n.actions[0].title);
        assertEquals("Show", n.actions[1].title);
        // The Terminate action and the notification's delete intent are the same PendingIntent,
        // and it sends REMOVE back to this service rather than to an activity.
        assertSame(n.deleteIntent, n.actions[0].actionIntent);
        assertEquals("REMOVE", shadowOf(n.deleteIntent).getSavedIntent().getAction());
        assertTrue(shadowOf(n.deleteIntent).isService());
        assertEquals(MainActivity.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        // BACKGROUND leaves the foreground state but does not stop the service.
        service.onStartCommand(new Intent("BACKGROUND"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test public void removeStopsTheServiceAndClosesTheOpenMap() {
        Phone.boot();
        Main3Activity map = Robolectric.buildActivity(Main3Activity.class).setup().get();
        service.onStartCommand(new Intent("REMOVE"), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(map.isFinishing());
    }
}
