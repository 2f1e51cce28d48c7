/*
 * Shows a map page bundled in the app's assets in a full-screen WebView and exposes a JsObject to
 * its scripts as "javaObject" for location, heading, settings and cache control. Resources the
 * page requests, except URLs containing "/js/", are fetched through HttpURLConnection so the
 * installed HttpResponseCache serves or stores them, and their byte counts feed a status line.
 * That line (time, megabytes loaded, location state, battery) is rewritten in the page on clock
 * ticks, power events, page loads, large downloads and location changes. The WebView, JsObject and
 * OrientManagerGS live in static fields shared with the JS callbacks and are rebuilt after
 * onDestroy clears them.
 */
package com.cymefen.yotamap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yotadevices.sdk.Epd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Main3Activity extends Activity implements  OrientManagerGS.OnChangedListener
{
    /**
     * Holds the live instance from onCreate until onDestroy; the JS methods and KeepService test
     * it for null before using the activity.
     */
    public static Main3Activity      Self             = null;
    /**
     * Sums the content lengths of responses not served from the cache; the status line shows it in
     * megabytes.
     */
    static long                      LoadedBytesFromNet=0;
    /**
     * Sums the content lengths of every intercepted response, cached or not.
     */
    static long                      LoadedBytes      =0;
    /**
     * When true, intercepted requests ask the cache only and the status line shows "from cache"
     * instead of megabytes.
     */
    static boolean                   OnlyFromCache    =false;
    /**
     * Time ticks arrive once a minute and keep the status clock current; plugging or unplugging
     * power refreshes the battery figure.
     */
    private static final IntentFilter intentFilter;
    static
    {
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK); intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED); intentFilter.addAction(Intent.ACTION_TIME_CHANGED); intentFilter.addAction(Intent.ACTION_POWER_CONNECTED); intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }
    /**
     * Its methods run when the page calls javaObject.name(...), on a WebView background thread,
     * which is why the ones that touch views hop to the UI thread.
     */
    private class JsObject {
        /**
         * Saves each fix as strings under LL_Lat and LL_Lng so onCreate can seed the manager next
         * time, and returns "lat,lng,accuracy", e.g. "55.1,37.2,12.0"; with no fix it returns a
         * fixed string of the same shape.
         */
        @JavascriptInterface public String  GetLocation() {
            Location loc = null;
            if (Self != null && mng!=null) loc = mng.getLocation();
            String s;
            if (loc != null) {
                SharedPreferences settings; SharedPreferences.Editor editor;
                settings = getSharedPreferences("MAIN", MODE_PRIVATE);
                editor = settings.edit();
                editor.putString("LL_Lat",Double.toString(loc.getLatitude()));
                editor.putString("LL_Lng",Double.toString(loc.getLongitude()));
                editor.commit();
                s = loc.getLatitude() + "," + loc.getLongitude() + "," + loc.getAccuracy();
            } else s="55.8360036,37.4493292,50";
            return s;
        }
        @JavascriptInterface public float   GetHeading()  { return mng != null ? mng.getHeading() : 0; }
        /**
         * onReceive ignores its arguments, so calling it with nulls just schedules UpdateStatus to
         * repaint the status text.
         */
        @JavascriptInterface public void    SetOnlyCache(boolean b) { OnlyFromCache = b; clockChangedReceiver.onReceive(null,null); }
        @JavascriptInterface public boolean GetOnlyCache() { return OnlyFromCache; }
        @JavascriptInterface public void    close() {
            if (Self!=null) Self.runOnUiThread(new Runnable() { public void run() { Log.d("MainBSActivity","Call finish Self="+Self); Self.finishAndRemoveTask(); }});
        }
        /**
         * Reads the flag that onDestroy saves from the page's bUpdateRoute variable, so the page
         * can restore it after a restart.
         */
        @JavascriptInterface public boolean getUpdateRoute() { return Self!=null && Self.getSharedPreferences("MAIN", MODE_PRIVATE).getBoolean("bUpdateRoute",false); }
        @JavascriptInterface public void    updateLocation()
        {
            // Restarting makes the manager request a fresh fix; nothing happens while tracking is
            // off.
            if (Self!=null && mng!=null && mng.isTracking()) {
               mng.stop();
               mng.start();
            }
        }
        @JavascriptInterface public void    OpenMap(String loc) 
        {
            // The intent is restricted to the package set below and is sent only if some activity
            // resolves it, so an unhandled URI is silently ignored.
            Uri     gmmIntentUri = Uri.parse(loc);
            Intent  mapIntent    = new Intent(Intent.ACTION_VIEW,gmmIntentUri);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null && Self!=null) {
                try { PendingIntent.getActivity(getApplicationContext(), 0, mapIntent, 0).send(); } catch (PendingIntent.CanceledException e) { }
            }
        }
        @JavascriptInterface public void    infopage() 
        {
          if (Self!=null)
          {
            boolean marketFound = false;
            Context context = Self.getApplicationContext();
            final String packageName = context.getPackageName();  

            final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
            // open the store page in the web browser
            if (!marketFound) {
                // The store page is opened through an https URL by whatever handles ACTION_VIEW
                // for it.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { PendingIntent.getActivity(getApplicationContext(), 0, webIntent, 0).send(); } catch (PendingIntent.CanceledException e) { }
            }
        }
        } 
        @JavascriptInterface public void    setinterval(int updateInterval)
        {
            if (Self!=null) {
                // The page passes seconds, so 30 becomes 30000 ms; a tracking manager is restarted
                // so the new interval takes effect, and a stopped one picks it up on its next
                // start.
                mng.MILLIS_BETWEEN_LOCATIONS = updateInterval * 1000;
                if (mng.isTracking()) {
                    mng.stop();
                    mng.start();
                }
            }
        }
        /**
         * Converts the interval back to seconds, so 30000 ms gives 30.
         */
        @JavascriptInterface public int     getinterval()  { return Self==null ? 0 : ((int) mng.MILLIS_BETWEEN_LOCATIONS / 1000); }
        /**
         * Size in megabytes, 20 when never set.
         */
        @JavascriptInterface public int     getcachesize() { return getSharedPreferences("MAIN", MODE_PRIVATE).getInt("MaxCacheSize", 20); }
        @JavascriptInterface public boolean getkeepinmem() { return getSharedPreferences("MAIN", MODE_PRIVATE).getBoolean("KeepInMem",true); }
        @JavascriptInterface public void    setkeepinmem(boolean b) {
            SharedPreferences.Editor edit = getSharedPreferences("MAIN",Context.MODE_PRIVATE).edit();
            edit.putBoolean("KeepInMem",b);
            edit.commit();
        }
        @JavascriptInterface public void    reload() { if (Self!=null) Self.runOnUiThread(new Runnable() { public void run() { webview.reload(); }}); }
        @JavascriptInterface public int     getusedcache()
        {
            // Current cache size in bytes, or 0 when no cache is installed.
            return HttpResponseCache.getInstalled() == null ? 0 : (int) HttpResponseCache.getInstalled().size();
        }
        @JavascriptInterface public void clearcache() { 
            try {
                // delete() removes the installed cache and its stored files, so a new one must be
                // installed afterwards before responses are cached again.
                if (HttpResponseCache.getInstalled() != null) HttpResponseCache.getInstalled().delete();
                File httpCacheDir = new File("mnt/sdcard/Android/data/" + getPackageName() + "/http_cache");
                // Clamped to 1..1024 MB and then converted to bytes: the default 20 gives
                // 20971520, and 0 gives 1048576.
                long httpCacheSize = Math.min(1024,Math.max(1,getSharedPreferences("MAIN", MODE_PRIVATE).getInt("MaxCacheSize", 20))) * 1024 * 1024;
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
                // With the cache emptied, cache-only mode would find nothing, so it is switched
                // off and the status is refreshed.
                OnlyFromCache = false;
                clockChangedReceiver.onReceive(null,null);
            } catch (Exception e) { }
        }
        @JavascriptInterface public void    setcachesize(int  t) { 
            if(Self!=null) {
                try {
                    Log.d("MainBSActivity","Set Cache: "+t);
                    // Same clamp as elsewhere: 0 becomes 1 and 5000 becomes 1024; the largest
                    // product, 1024*1024*1024, still fits in an int.
                    int httpCacheSize = Math.min(1024,Math.max(1,t));
                    SharedPreferences.Editor editor = getSharedPreferences("MAIN", MODE_PRIVATE).edit();
                    editor.putInt("MaxCacheSize", httpCacheSize); editor.commit();
                    File httpCacheDir = new File("mnt/sdcard/Android/data/" + getPackageName() + "/http_cache");
                    // Installs a cache with the new maximum size over the same directory.
                    HttpResponseCache.install(httpCacheDir, httpCacheSize * 1024 * 1024);
                } catch (IOException e) {Log.d("MainBSActivity", "HTTP response cache installation failed:" + e); }
            } 
        }
    }
    
    private SensorManager         mSensorManager  = null;

    public static OrientManagerGS mng             = null;
    public static MapWebView      webview         = null;

    private static JsObject       jsObject        = null;

    /**
     * Rewrites the page's Time and Battery elements through evaluateJavascript, so it must run on
     * the UI thread; callers reach it through clockChangedReceiver or runOnUiThread.
     */
    void UpdateStatus() {
        // Are we charging / charged?
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery broadcast.
        Intent batteryStatus  = Main3Activity.this.registerReceiver(null, ifilter); // ищем перый Item Sticky
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level  = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,  -1);
        int scale  = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,  -1);
        // Level as a percentage of scale, e.g. level 45 of scale 100 gives 45.
        int batteryPercent = (int) (100.0 * level / scale);
        if (webview!=null) {
            String locationState="";
            if (mng!=null) mng.getLocation();
            // Location text: no manager gives " ERR LOC"; when not tracking, the API client state
            // gives " LOC. FAIL", " CON..." or " NO CON."; tracking without a location gives " NO
            // DATA"; otherwise it stays empty.
            if (mng==null) locationState=" ERR LOC"; else
            if (!mng.isTracking()) 
                if (mng.mGoogleApiClient.isConnected()) locationState=" LOC. FAIL";
                else
                if (mng.mGoogleApiClient.isConnecting()) locationState=" CON..."; else locationState=" NO CON.";
            else if (mng.mLocation==null) locationState=" NO DATA";
            // Megabytes are rounded to one decimal: 1572864 bytes gives round(15)/10 = 1.5, shown
            // as "1.5Mb".
            webview.evaluateJavascript("document.getElementById('Time').innerHTML='"+
                new SimpleDateFormat("HH:mm").format(new Date())+" &nbsp;&nbsp;&nbsp; "+
                (OnlyFromCache ? "from cache " : (Math.round(1.0 * LoadedBytesFromNet / 1024.0 / 1024.0 * 10.0)/10.0)+"Mb")+
                locationState                +"'",null);
            // The guard lets a page without a Battery element skip this update without a script
            // error.
            webview.evaluateJavascript("if (document.getElementById('Battery')) document.getElementById('Battery').innerHTML='"+batteryPercent+"%'",null);
        }
    }
    /**
     * Serves both as the receiver for intentFilter and as a plain refresh call; it only posts
     * UpdateStatus to the UI thread, so it can be called from any thread with null arguments.
     */
    private final BroadcastReceiver clockChangedReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            Main3Activity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Main3Activity.this.UpdateStatus();
                }
            });
        }
    };
    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        Self = this;
        SharedPreferences settings;

        // jsObject, mng and webview are static; onDestroy clears them, so a recreated activity
        // builds new ones.
        if (jsObject==null) {
            jsObject = new JsObject();
            Log.d("MainBSActivity","Create jsObject: " + jsObject);
        }

        if (BuildConfig.FLAVOR.equals("Demo")) {
        }
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        if (mng == null) {
            Log.d("ORIENTATION","Create new manager");
            mng = new OrientManagerGS(getApplicationContext(), mSensorManager, pm);
            settings = getSharedPreferences("MAIN", MODE_PRIVATE);
            // Stored in seconds; when the key is absent the current default is read back
            // unchanged, and a stored 10 gives 10000 ms.
            mng.MILLIS_BETWEEN_LOCATIONS = settings.getLong("UpdateTime",  mng.MILLIS_BETWEEN_LOCATIONS / 1000) * 1000;
            // An empty LL_Lat means GetLocation never saved a fix; otherwise the saved position
            // seeds the manager so the page has a location before the first live fix.
            if (settings.getString("LL_Lat","").length()>0) {
                mng.mLocation = new Location(LocationManager.GPS_PROVIDER);
                mng.mLocation.setLatitude (Double.parseDouble(settings.getString("LL_Lat","0")));
                mng.mLocation.setLongitude(Double.parseDouble(settings.getString("LL_Lng","0")));
            }
        }
        // Added on every creation and removed in onDestroy, so the callbacks reach only the
        // current instance.
        if (mng!=null) mng.addOnChangedListener(this);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(clockChangedReceiver, intentFilter);
        // A WebView still held in the static field is reused together with its loaded page and
        // cache setup.
        if (webview == null)
        {
            webview = new MapWebView(this);

            webview.getSettings().setUseWideViewPort(false);
            webview.getSettings().setLoadWithOverviewMode(false);
            webview.setInitialScale( 250);
            try {
                PackageInfo pI = getPackageManager().getPackageInfo("com.google.android.webview", 0);
                // The major number is the digits before the first non-digit, so "55.0.2883.91"
                // gives 55, for which the scale drops to 125; any failure keeps 250.
                int major = Integer.parseInt(pI.versionName.split("\\D")[0]);
                Log.d("WebView","Found "+major+" com.google.android.webview version");
                if (major == 55) webview.setInitialScale(125);
            } catch (Exception e1) { Log.i("WebView","Not found version info"); }
            webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webview.getSettings().setJavaScriptEnabled(true);
            if (getIntent().hasExtra(Intent.EXTRA_TEXT)) 
            {
               try {
                   // The shared text becomes the query part of the asset URL, quoted by URI, so
                   // the page can read it; if building the URL fails, nothing is loaded.
                   webview.loadUrl(new URI("file", "", "/android_asset/YotaMap.html", getIntent().getStringExtra(Intent.EXTRA_TEXT), null).toURL().toString());
               } catch (Exception e1) { }
            } else  webview.loadUrl("file:///android_asset/YotaMap.html");
            webview.addJavascriptInterface(jsObject, "javaObject");
            // The directory is created before the cache is installed so the cache has somewhere to
            // write.
            File httpCacheDir = new File("mnt/sdcard/Android/data/" + getPackageName() + "/http_cache");
            httpCacheDir.mkdirs();
            Log.d("MainBSActivity", "AddJsObject " + jsObject);
            try {
                long httpCacheSize = Math.min(1024,Math.max(1,getSharedPreferences("MAIN", MODE_PRIVATE).getInt("MaxCacheSize", 20))) * 1024 * 1024;
                Log.d("MainBSActivity", "Cache size: " + httpCacheSize);
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            } catch (IOException e1) {
                Log.d("MainBSActivity", "HTTP response cache installation failed:" + e1);
            }
        }
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
               super.onPageFinished(view,url);
                // Refreshes the status once the page's elements exist.
                if (clockChangedReceiver!=null) clockChangedReceiver.onReceive(Main3Activity.this,null); // Update status string
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("WEBVIEW","Sholud Ovv"+url);
                // Returning true cancels every navigation, so the WebView stays on the map page.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                WebResourceResponse response;
                // Returning null for URLs containing "/js/" leaves them to the WebView's own
                // loader.
                if (request.getUrl().toString().contains("/js/")) {
                    response=null;
                    Log.d("WEBMAP","Not Parsing: "+request.getUrl().toString());
                } else
                try {
                    Log.d("WEBMAP","Parsing: "+request.getUrl().toString());
                    URL url = new URL(request.getUrl().toString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // With only-if-cached the cache answers without the network, so a response
                    // that is not cached comes back as an error status.
                    if (OnlyFromCache) connection.addRequestProperty("Cache-Control", "only-if-cached");
                    // The page's headers are copied so the server sees the same request the
                    // WebView would have sent.
                    for (String key : request.getRequestHeaders().keySet())
                        connection.setRequestProperty(key, request.getRequestHeaders().get(key));
                    connection.addRequestProperty("Accept-language", Locale.getDefault().toString());
                    connection.setUseCaches(true);
                    connection.connect();

                    //mime_type, String encoding,	InputStream
                    String content_type = connection.getContentType();
                    String encoding     = null;
                    // Content-Type is split at "; charset=": "text/css; charset=utf-8" gives mime
                    // "text/css" and encoding "utf-8", "image/png" gives encoding "UTF-8", and a
                    // missing header is treated as UTF-8 HTML.
                    if (content_type==null) content_type="text/html; charset=utf-8";
                    int pos = content_type.indexOf("; charset=");
                    String mime_type = pos >= 0 ? content_type.substring(0, pos) : content_type;
                    encoding     = pos >= 0 ? content_type.substring("; charset=".length()+pos) : "UTF-8";
                    InputStream in;
                    // Status 400 and above read from the error stream, or from an empty stream
                    // when there is none; up to 1024 bytes are read from it for the log before it
                    // is returned as the body.
                    if (connection.getResponseCode()>=400)
                    {
                        in = connection.getErrorStream();
                        if (in == null) in = new ByteArrayInputStream(new byte[0]);
                        byte[] buff = new byte[1024];
                        in.read(buff);
                        Log.d("WEBMAP","Error: "+connection.getResponseCode()+" "+new String(buff));
                    } else
                        in = connection.getInputStream();
                    // A response served from HttpResponseCache is recognised by its stream's
                    // toString naming that class; only other responses count as network bytes.
                    if (in.toString().contains("HttpResponseCache"))
                    {
                        Log.d("WEBMAP","From cache");
                    } else {
                        // shouldInterceptRequest runs on background threads, so the counters are
                        // updated under a lock on the class.
                        synchronized (Main3Activity.class) { LoadedBytesFromNet+=connection.getContentLength(); }
                        // Only downloads over 10000 bytes trigger a status refresh, so small
                        // requests do not cause one.
                        if (connection.getContentLength()>10000 && Self!=null && Self.clockChangedReceiver!=null )
                            Self.clockChangedReceiver.onReceive(Main3Activity.this,null); // Update status string
                    }
                    synchronized (Main3Activity.class) { LoadedBytes+=connection.getContentLength(); }
                    response=new WebResourceResponse(mime_type,encoding,in);
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    response=null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    response=null;
                } 
                return response;
            }
        });
        setContentView(webview);

        // Sets Epd mode 1 and a full update on creation; onPause switches back to mode 0 with a
        // forced full image.
        Epd.setUpdateMode(webview, 1);
        Epd.fullUpdate(webview, false);
   }

    /**
     * Called by OrientManagerGS; the work is posted to the UI thread because it touches the
     * WebView.
     */
    public void onLocationChanged(OrientManagerGS orientationManager) {
        runOnUiThread(new Runnable() {
            public void run() {
                UpdateStatus();
                // FLAVOR is "Full" in BuildConfig, so doPollMe() runs on every location change.
                if (!BuildConfig.FLAVOR.equals("Demo") && webview != null) {
                  webview.evaluateJavascript("doPollMe()", null);
                }
            }
        });
    }

    @Override
    public void onAccuracyChanged(OrientManagerGS orientationManager) {
    }

    public void onOrientationChanged(OrientManagerGS orientationManager) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!BuildConfig.FLAVOR.equals("Demo") && webview != null) {
                    // Calls the page's compass redraw only while its compasMe flag is set.
                    webview.evaluateJavascript("if (compasMe) doCompasMe()", null);
                }
            }
        });
    }
    @Override protected void onResume()
    {
        super.onResume();
        if (clockChangedReceiver!=null) clockChangedReceiver.onReceive(this,null);
        // Location and sensor tracking runs only between onResume and onPause.
        if (mng!=null) mng.start();
    }
    @Override protected void onStop()
    {
        super.onStop();
    }
    @Override protected void onPause()
    {
        Epd.setUpdateMode(webview, 0);
        // turn off EPD auto update
        Epd.fullUpdate(webview, true);
         // force to draw full image
        super.onPause();
        if (mng!=null ) mng.stop();
    }
    @Override protected void onDestroy()
    {
        Self = null;
        // The page's bUpdateRoute value arrives later as JSON text, so "true" is stored as true
        // and anything else as false; getUpdateRoute reads it back after a restart.
        webview.evaluateJavascript("bUpdateRoute", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
               SharedPreferences settings; SharedPreferences.Editor editor;
               settings = getSharedPreferences("MAIN", MODE_PRIVATE);
               editor = settings.edit();
               editor.putBoolean("bUpdateRoute",value.equals("true"));
               editor.commit();
            }
        });
        // Clearing the statics makes the next onCreate build a new WebView, JsObject and manager.
        webview=null;
        jsObject=null;
        unregisterReceiver(clockChangedReceiver);
        if (mng!=null) {
            SharedPreferences settings; SharedPreferences.Editor editor;
            settings = getSharedPreferences("MAIN", MODE_PRIVATE);
            editor = settings.edit();
            // Saved in seconds, the unit in which onCreate reads UpdateTime back.
            editor.putLong("UpdateTime",mng.MILLIS_BETWEEN_LOCATIONS / 1000);
            editor.commit();
        }
        if (mng!=null) mng.removeOnChangedListener(this);
        mng = null;
        super.onDestroy();
    }
}
