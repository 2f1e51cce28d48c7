/*
 * Reads the packaged YotaMap.html asset. It checks for the Time and Battery elements, the doPollMe
 * and doCompasMe hooks, and the compasMe and bUpdateRoute variables that the Java side uses. It
 * also checks that every @JavascriptInterface method of both JsObject bridges is called in the
 * page as javaObject.name(.
 */
package com.cymefen.yotamap;

import static org.junit.Assert.*;

import android.webkit.JavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MapPageTest {
    @Test public void thePackedPageHasTheStatusElementsTheHooksAndACallForEachBridgeMethod() throws Exception {
        String html;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("YotaMap.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String part : new String[] {"id=\"Time\"", "id=\"Battery\"", "function doPollMe()", "function doCompasMe()",
                "var compasMe", "var bUpdateRoute = javaObject.getUpdateRoute()", "tile.openstreetmap.org/"})
            assertTrue(part, html.contains(part));
        // The bridges are loaded by name. getDeclaredMethods leaves out inherited methods, so only
        // the methods declared in each bridge class must appear in the page.
        for (Class<?> bridge : new Class<?>[] {Class.forName("com.cymefen.yotamap.Main3Activity$JsObject"),
                Class.forName("com.cymefen.yotamap.MainBSActivity$JsObject")})
            for (Method m : bridge.getDeclaredMethods())
                if (m.isAnnotationPresent(JavascriptInterface.class))
                    assertTrue(m.getName(), html.contains("javaObject." + m.getName() + "("));
    }
}
