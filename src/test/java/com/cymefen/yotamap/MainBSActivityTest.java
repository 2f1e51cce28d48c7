/*
 * Exercises MainBSActivity, the back-screen map that runs as a service on a second display, and
 * its exchange with KeepService. A display with id 1 is added before each test. start() creates
 * the service, delivers one start command and idles the main looper so that posted work runs.
 * Tests read the static webview and mng fields to check that the MapWebView outlives a destroy.
 * They also follow which action KeepService was last started with.
 */
package com.cymefen.yotamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainBSActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void boot() {
        Phone.boot();
        // addDisplay returns the new display's id, and the back-screen map is expected on display
        // 1.
        assertEquals(1, ShadowDisplayManager.addDisplay(""));
    }

    private ServiceController<MainBSActivity> start(Intent intent) {
        ServiceController<MainBSActivity> bs = Robolectric.buildService(MainBSActivity.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return bs;
    }

    /**
     * Drains the queue of started services and returns the most recent one, or null when nothing
     * was started.
     */
    private Intent lastStartedService() {
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        return last;
    }

    @Test public void backScreenMapRunsOnDisplay1AndIsKeptInMemoryAcrossRestarts() throws Exception {
        ServiceController<MainBSActivity> bs = start(new Intent().putExtra(Intent.EXTRA_TEXT, "55.7539,37.6208"));
        MapWebView webview = MainBSActivity.webview;
        assertEquals("file:/android_asset/YotaMap.html?55.7539,37.6208", Phone.page(webview).getLastLoadedUrl());
        assertEquals(1, webview.getContext().getDisplay().getDisplayId());
        assertEquals("BACKGROUND", lastStartedService().getAction());
        assertTrue(MainBSActivity.mng.isTracking());
        assertNotNull(webview.getParent());
        // A destroy with keep-in-memory on moves KeepService to FOREGROUND, detaches the webview
        // and clears mng. The next start reattaches the same webview instance.
        bs.destroy();
        assertEquals("FOREGROUND", lastStartedService().getAction());
        assertNull(webview.getParent());
        assertNull(MainBSActivity.mng);
        start(new Intent());
        assertSame(webview, MainBSActivity.webview);
        assertNotNull(webview.getParent());
    }

    @Test public void withKeepInMemOffDestroyLeavesKeepServiceInTheBackground() throws Exception {
        ServiceController<MainBSActivity> bs = start(new Intent());
        // With keep-in-memory off, a destroy leaves KeepService at BACKGROUND, and the next start
        // still attaches a webview.
        Phone.call(MainBSActivity.webview, "setkeepinmem", false);
        assertEquals(false, Phone.call(MainBSActivity.webview, "getkeepinmem"));
        bs.destroy();
        assertEquals("BACKGROUND", lastStartedService().getAction());
        start(new Intent());
        assertNotNull(MainBSActivity.webview.getParent());
    }

    @Test public void closeFromThePageAndRemoveBelowApi23StopTheBackScreenMap() throws Exception {
        ServiceController<MainBSActivity> bs = start(new Intent());
        Phone.call(MainBSActivity.webview, "close");
        assertTrue(shadowOf(bs.get()).isStoppedBySelf());
        bs.destroy();
        bs = start(new Intent());
        int sdk = Build.VERSION.SDK_INT;
        // Below API 23, REMOVE sent to KeepService also stops the running back-screen map.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            Robolectric.buildService(KeepService.class).create().get().onStartCommand(new Intent("REMOVE"), 0, 1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(shadowOf(bs.get()).isStoppedBySelf());
    }

    @Test public void openMapAndInfoPageAreSentOnceThePhoneIsTurnedToTheFront() throws Exception {
        start(new Intent());
        Phone.installMapsApp();
        // Even from the back screen, OpenMap and infopage each start one activity, aimed at the
        // maps package and at the store page.
        Phone.call(MainBSActivity.webview, "OpenMap", "geo:55.75,37.62");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", started.getPackage());
        assertEquals("geo:55.75,37.62", started.getDataString());
        Phone.call(MainBSActivity.webview, "infopage");
        assertEquals("https://play.google.com/store/apps/details?id=com.cymefen.yotamap",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
