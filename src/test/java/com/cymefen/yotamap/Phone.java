/*
 * Test helpers for a Robolectric phone. They put the two activity classes' static fields back to a
 * fresh-process state, post the sticky battery broadcast and route http URLs through okhttp. They
 * also register an app that opens geo: views, and reach a WebView's shadow and its javaObject
 * bridge. Calling boot() before building an activity clears static values that a test run in the
 * same JVM could otherwise keep.
 */
package com.cymefen.yotamap;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.URL;

/** The phone's part for the tests: a fresh process, its battery broadcast and its HTTP stack. */
final class Phone {
    static void boot() {
        // Both activity classes get the same reset. ReflectionHelpers finds each field by name at
        // run time, so renaming one of these statics in the app makes boot() fail here.
        for (Class<?> c : new Class<?>[] {Main3Activity.class, MainBSActivity.class}) {
            for (String field : new String[] {"Self", "jsObject", "mng", "webview"})
                ReflectionHelpers.setStaticField(c, field, null);
            ReflectionHelpers.setStaticField(c, "OnlyFromCache", false);
            ReflectionHelpers.setStaticField(c, "LoadedBytesFromNet", 0L);
        }
        // A level of 45 on a scale of 50 gives a starting charge of 90 percent. Because the
        // broadcast is sticky, a receiver registered later still gets it.
        battery(45, 50);
        try {
            // The JVM accepts only one URL stream handler factory and throws an Error on the next
            // call, so later boots keep the first one. Only http gets the okhttp handler; the null
            // for other schemes leaves their default handlers in place.
            URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) { }
    }

    static void battery(int level, int scale) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    /** The Google Maps app, which takes geo: views. */
    static void installMapsApp() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // An implicit VIEW intent with a geo: URI resolves to this activity only because the
        // filter has both the default category and the geo scheme.
        view.addDataScheme("geo");
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(maps);
        pm.addIntentFilterForActivity(maps, view);
    }

    static ScriptsShadowWebView page(WebView webView) {
        // The cast to this type holds only when ScriptsShadowWebView is the configured WebView
        // shadow; otherwise it throws ClassCastException.
        return Shadow.extract(webView);
    }

    /** Calls a method of the page's javaObject bridge, as the page's script does. */
    static Object call(WebView webView, String name, Object... args) throws Exception {
        Object bridge = page(webView).getJavascriptInterface("javaObject");
        // The first declared method with a matching name and argument count wins. Overloads with
        // the same count are not told apart, and inherited methods are not searched.
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        throw new NoSuchMethodException(name);
    }
}
