/*
 * Drives Main3Activity, the front-screen map, through Robolectric: its lifecycle, the status line
 * it writes into the page, location and compass updates, and the settings error path. It also
 * covers the JavaScript bridge methods and the request interception that routes page loads through
 * the HTTP cache. Each test calls Phone.boot first, then builds the activity and reads its page
 * with Phone.page on the static Main3Activity.webview. Bridge methods are called by name through
 * Phone.call. The preferences file MAIN holds the values that tests seed beforehand and read back
 * afterwards.
 */
package com.cymefen.yotamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class Main3ActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Set by start() or by a test that builds its own controller; end() uses the last one set.
     */
    private ActivityController<Main3Activity> front;

    @Before public void boot() { Phone.boot(); }

    @After public void end() {
        // Teardown runs only while the static Main3Activity.Self is non-null.
        if (Main3Activity.Self != null) front.pause().stop().destroy();
    }

    /**
     * setup() creates, starts and resumes the activity with the given intent; the returned shadow
     * page belongs to the static webview that the activity made.
     */
    private ScriptsShadowWebView start(Intent intent) {
        front = Robolectric.buildActivity(Main3Activity.class, intent).setup();
        return Phone.page(Main3Activity.webview);
    }

    /**
     * Invokes a page bridge method by name and returns its result boxed, so tests compare against
     * Integer, Boolean or String values.
     */
    private Object call(String name, Object... args) throws Exception {
        return Phone.call(Main3Activity.webview, name, args);
    }

    /**
     * A GPS fix stamped with the current wall-clock and elapsed-realtime values, so it has no age
     * when it is delivered.
     */
    private static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test public void frontMapLoadsThePageRestoresItsStateAndTracksFromResumeToPause() throws Exception {
        // MaxCacheSize 5000 is above the cap; the later assertion of 1024 * 1024 * 1024 bytes
        // shows that the installed cache is clamped to 1024 MB. LL_Lat and LL_Lng seed the last
        // known place.
        prefs.edit().putInt("MaxCacheSize", 5000).putLong("UpdateTime", 30).putString("LL_Lat", "55.5").putString("LL_Lng", "37.5").commit();
        front = Robolectric.buildActivity(Main3Activity.class, new Intent().putExtra(Intent.EXTRA_TEXT, "55.7539,37.6208")).create();
        // After create() alone, the manager already holds the saved longitude 37.5, before any fix
        // arrives.
        assertEquals(37.5, Main3Activity.mng.getLocation().getLongitude(), 0);
        front.start().resume();
        idle();
        ScriptsShadowWebView page = Phone.page(Main3Activity.webview);
        // The shared text becomes the query of the asset page URL.
        assertEquals("file:/android_asset/YotaMap.html?55.7539,37.6208", page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("javaObject"));
        assertEquals(1024L * 1024 * 1024, HttpResponseCache.getInstalled().maxSize());
        assertEquals(30, call("getinterval"));
        assertTrue(Main3Activity.mng.isTracking());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Tracking follows resume and pause. The second resume/pause pair, followed by idle(),
        // checks that no task queued during resume turns tracking back on after the pause.
        front.pause();
        assertFalse(Main3Activity.mng.isTracking());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        front.resume().pause();
        idle();
        assertFalse(Main3Activity.mng.isTracking());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test public void aSharedPlaceThatIsNoValidUriStillReachesThePage() {
        // Text that is not a valid URI is still passed on, with spaces encoded as %20 and the
        // comma kept.
        assertEquals("file:/android_asset/YotaMap.html?Red%20Square,%20Moscow",
                start(new Intent().putExtra(Intent.EXTRA_TEXT, "Red Square, Moscow")).getLastLoadedUrl());
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The status line is the last value written into the page element with id Time.
     */
    private String status() { return Phone.page(Main3Activity.webview).lastWritten("Time"); }

    @Test public void statusLineShowsTrafficAndEachLocationState() throws Exception {
        front = Robolectric.buildActivity(Main3Activity.class).create().start().resume();
        // Right after resume the line reads HH:MM, three non-breaking spaces, the megabytes loaded
        // so far (0.0Mb) and CON..., because no fix has come yet.
        assertTrue(status().matches("\\d\\d:\\d\\d &nbsp;&nbsp;&nbsp; 0\\.0Mb CON\\.\\.\\."));
        assertEquals("90%", Phone.page(Main3Activity.webview).lastWritten("Battery"));
        idle();
        front.get().UpdateStatus();
        // Once the queue has run without a fix, a fresh UpdateStatus reports NO DATA.
        assertTrue(status().endsWith(" 0.0Mb NO DATA"));
        // 1572864 bytes is 1.5 × 1048576, shown as 1.5Mb; a fresh fix leaves no location suffix on
        // the line.
        Main3Activity.LoadedBytesFromNet = 1572864;
        shadowOf(lm).simulateLocation(fix(55.75, 37.62, 12));
        idle();
        assertTrue(status().endsWith(" 1.5Mb"));
        front.pause();
        // Once paused, with tracking off, the same fix-less update reports LOC. FAIL.
        front.get().UpdateStatus();
        assertTrue(status().endsWith(" 1.5Mb LOC. FAIL"));
        // With the manager freed and cache-only mode on, the line shows "from cache" instead of
        // the traffic figure, followed by NO CON.
        Main3Activity.mng.free();
        call("SetOnlyCache", true);
        idle();
        assertTrue(status().endsWith(" from cache  NO CON."));
    }

    @Test public void statusIsRewrittenOnClockChargerAndPageEvents() throws Exception {
        ScriptsShadowWebView page = start(new Intent());
        // Each clock and charger broadcast, plus a page-finished callback (the null entry), must
        // cause a new write to the Time element. Clearing the script log first keeps each pass
        // from passing on an earlier write.
        for (String action : new String[] {Intent.ACTION_TIME_TICK, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, null}) {
            page.scripts.clear();
            if (action == null) page.getWebViewClient().onPageFinished(Main3Activity.webview, page.getLastLoadedUrl());
            else app.sendBroadcast(new Intent(action));
            idle();
            assertNotNull(action, page.lastWritten("Time"));
        }
    }

    @Test public void eachFixReachesThePageAndGetLocationAnswersAndSavesIt() throws Exception {
        ScriptsShadowWebView page = start(new Intent());
        // Before any fix, GetLocation returns the activity's starting value in lat,lng,accuracy
        // form.
        assertEquals("55.8360036,37.4493292,50", call("GetLocation"));
        shadowOf(lm).simulateLocation(fix(55.75, 37.62, 12));
        idle();
        assertEquals("doPollMe()", page.getLastEvaluatedJavascript());
        // The accuracy comes back as a float (12.0), and the fix is saved to LL_Lat and LL_Lng as
        // strings.
        assertEquals("55.75,37.62,12.0", call("GetLocation"));
        assertEquals("55.75", prefs.getString("LL_Lat", ""));
        assertEquals("37.62", prefs.getString("LL_Lng", ""));
        // updateLocation stops tracking at once and restarts it from a posted task, which runs
        // only on idle().
        call("updateLocation");
        assertFalse(Main3Activity.mng.isTracking());
        idle();
        assertTrue(Main3Activity.mng.isTracking());
    }

    @Test public void disabledLocationStartsErrorActivityWhichOpensTheSettings() {
        // With GPS disabled the activity does not track and starts ErrorActivity. The resolution
        // PendingIntent it carries opens the location source settings. ErrorActivity forwards that
        // intent for a result and finishes only when the result returns.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(new Intent());
        assertFalse(Main3Activity.mng.isTracking());
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        android.app.PendingIntent resolution = error.getParcelableExtra("resolution");
        Intent settings = shadowOf(resolution).getSavedIntent();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertEquals(resolution.getIntentSender(), shadowOf(activity).getLastIntentSenderRequest().intentSender);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(settings, 0, null);
        assertTrue(activity.isFinishing());
    }

    @Test public void locationSettingsWithoutTheProviderStartNothing() {
        // With the GPS provider removed, no settings resolution is offered and no activity is
        // started.
        shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
        start(new Intent());
        assertFalse(Main3Activity.mng.isTracking());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test public void errorActivityFinishesAtOnceWhenTheResolutionCannotBeSent() {
        // An intent with no resolution extra makes ErrorActivity finish inside onCreate.
        ActivityController<ErrorActivity> error = Robolectric.buildActivity(ErrorActivity.class, new Intent());
        assertTrue(error.setup().get().isFinishing());
    }

    @Test public void compassHeadingReachesThePageAndTurnsToTrueNorthAfterAFix() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor is added before the activity starts, so the activity can
        // register a listener for it.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        ScriptsShadowWebView page = start(new Intent());
        // The quaternion (0, 0, √0.5, √0.5) turns 90 degrees about the z axis; the asserted
        // heading for it is 270.
        float h = (float) Math.sqrt(0.5);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0, 0, h, h}).setTimestamp(1).build());
        idle();
        // A sensor event makes the page run doCompasMe() only when its compasMe flag is on.
        assertEquals("if (compasMe) doCompasMe()", page.getLastEvaluatedJavascript());
        assertEquals(270f, (Float) call("GetHeading"), 0.01f);
        Location fix = fix(55.75, 37.62, 12);
        shadowOf(lm).simulateLocation(fix);
        idle();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0, 0, h, h}).setTimestamp(2).build());
        // After a fix, the same rotation reads as 270 plus the geomagnetic declination for that
        // place and time at altitude 0, so the heading becomes relative to true north.
        float declination = new GeomagneticField(55.75f, 37.62f, 0, fix.getTime()).getDeclination();
        assertEquals(270f + declination, (Float) call("GetHeading"), 0.01f);
    }

    @Test public void setIntervalRestartsTrackingAndIsKeptAcrossRestarts() throws Exception {
        start(new Intent());
        // setinterval takes seconds: 30 yields a GPS request of 30000 ms, and the value survives
        // destroying and rebuilding the activity.
        call("setinterval", 30);
        idle();
        assertEquals(30, call("getinterval"));
        java.util.List<android.location.LocationRequest> requests = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(30000, requests.get(requests.size() - 1).getIntervalMillis());
        front.pause().stop().destroy();
        Phone.boot();
        start(new Intent());
        assertEquals(30, call("getinterval"));
    }

    @Test public void cacheSizeIsClampedKeptAndCleared() throws Exception {
        start(new Intent());
        // setcachesize clamps to the range 1..1024 MB: 0 becomes 1 (1 << 20 bytes) and 5000
        // becomes 1024 (1 << 30 bytes), and the installed cache is resized to match.
        call("setcachesize", 0);
        assertEquals(1, call("getcachesize"));
        assertEquals(1L << 20, HttpResponseCache.getInstalled().maxSize());
        call("setcachesize", 5000);
        assertEquals(1024, call("getcachesize"));
        assertEquals(1L << 30, HttpResponseCache.getInstalled().maxSize());
        // getusedcache reports the installed cache's current size in bytes, cast to int.
        assertEquals((int) HttpResponseCache.getInstalled().size(), call("getusedcache"));
        call("SetOnlyCache", true);
        // clearcache empties the cache and also switches cache-only mode off.
        call("clearcache");
        assertEquals(false, call("GetOnlyCache"));
        assertEquals(0, call("getusedcache"));
    }

    @Test public void routeFlagOfThePageIsSavedOnDestroyAndReadBack() throws Exception {
        ScriptsShadowWebView page = start(new Intent());
        assertEquals(false, call("getUpdateRoute"));
        front.pause().stop().destroy();
        // On destroy the activity asks the page for bUpdateRoute. Answering that callback with the
        // string "true" stores the flag, so the next activity's getUpdateRoute returns true.
        assertEquals("bUpdateRoute", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Phone.boot();
        start(new Intent());
        assertEquals(true, call("getUpdateRoute"));
    }

    @Test public void pageActionsCloseReloadOpenTheMapAppAndTheStorePage() throws Exception {
        ScriptsShadowWebView page = start(new Intent());
        call("OpenMap", "geo:55.75,37.62");
        // Without an installed maps app, OpenMap starts nothing; once one is installed, it sends
        // the geo URI to that package.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Phone.installMapsApp();
        call("OpenMap", "geo:55.75,37.62");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", started.getPackage());
        assertEquals("geo:55.75,37.62", started.getDataString());
        call("infopage");
        assertEquals("https://play.google.com/store/apps/details?id=com.cymefen.yotamap",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // reload reloads the webview once, and close finishes the activity.
        call("reload");
        assertEquals(1, page.getReloadInvocations());
        call("close");
        assertTrue(front.get().isFinishing());
    }

    /**
     * A GET request for a subresource (not the main frame) with no headers and no gesture, which
     * is all shouldInterceptRequest reads here.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Passes a URL through the webview client's interception. It then reads the whole body and
     * closes it before returning, the way a webview would consume it. A null return means the
     * request is left to the webview.
     */
    private WebResourceResponse load(String url) throws Exception {
        WebResourceResponse response = Phone.page(Main3Activity.webview).getWebViewClient()
                .shouldInterceptRequest(Main3Activity.webview, request(url));
        if (response != null) {
            response.getData().readAllBytes();
            response.getData().close();
        }
        return response;
    }

    @Test public void pageRequestsGoThroughTheCacheAndOnlyTheCacheWhenOffline() throws Exception {
        final List<String> served = new ArrayList<>();
        // A local server on a free port records each path it serves. Every response allows caching
        // for 600 s; /tile.png is a 20000-byte PNG, /text declares windows-1251 and /missing
        // answers 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            served.add(path);
            if (path.equals("/tile.png")) ex.getResponseHeaders().add("Content-Type", "image/png");
            if (path.equals("/text")) ex.getResponseHeaders().add("Content-Type", "text/plain; charset=windows-1251");
            ex.getResponseHeaders().add("Cache-Control", "max-age=600");
            byte[] body = new byte[path.equals("/tile.png") ? 20000 : 10];
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ScriptsShadowWebView page = start(new Intent());
            page.scripts.clear();
            WebResourceResponse tile = load(base + "/tile.png");
            assertEquals("image/png", tile.getMimeType());
            // A Content-Type without a charset gives UTF-8. A declared charset is kept, and a
            // response with no Content-Type is reported as text/html.
            assertEquals("UTF-8", tile.getEncoding());
            // The 20000 tile bytes fetched from the network are counted in LoadedBytesFromNet, and
            // the status line is rewritten after the load.
            assertEquals(20000, Main3Activity.LoadedBytesFromNet);
            idle();
            assertNotNull(page.lastWritten("Time"));
            WebResourceResponse text = load(base + "/text");
            assertEquals("text/plain", text.getMimeType());
            assertEquals("windows-1251", text.getEncoding());
            assertEquals("text/html", load(base + "/plain").getMimeType());
            // A 404 still produces a response that has a body stream.
            assertNotNull(load(base + "/missing").getData());
            // Paths under /js/ are not intercepted, so the server never sees them.
            assertNull(load(base + "/js/map.js"));
            assertEquals(Arrays.asList("/tile.png", "/text", "/plain", "/missing"), served);
            call("SetOnlyCache", true);
            assertEquals(true, call("GetOnlyCache"));
            // In cache-only mode the cached tile is served again, and the uncached path gets an
            // empty body. The server count stays at four, so neither request reaches the network.
            assertEquals("image/png", load(base + "/tile.png").getMimeType());
            assertEquals(0, load(base + "/uncached").getData().available());
            assertEquals(4, served.size());
        } finally {
            server.stop(0);
        }
    }
}
