/*
 * Shows a map page in a WebView on the BS screen and keeps its status line current through
 * evaluateJavascript. The view, its page bridge and the OrientManagerGS live in static fields, so
 * a later instance can reuse them. onBSCreate builds what is missing, loads the asset page,
 * installs the HTTP response cache and sends page requests through HttpURLConnection so loaded
 * bytes can be counted. Broadcasts, location and orientation changes reach the page on the UI
 * thread. The page calls JsObject to read position and heading and to change settings kept in the
 * MAIN preferences.
 */
package com.cymefen.yotamap;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yotadevices.sdk.BSActivity;
import com.yotadevices.sdk.utils.RotationAlgorithm;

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

public class MainBSActivity extends BSActivity implements OrientManagerGS.OnChangedListener
{
	/**
	 * Set in onBSCreate and cleared at the start of onBSDestroy; JsObject methods check it before
	 * they use the activity or the manager.
	 */
	public static MainBSActivity Self= null;
	
    /**
     * Byte counters updated from WebView request threads under a lock on the class;
     * LoadedBytesFromNet feeds the megabyte figure in the status line, and an unknown length,
     * which getContentLength reports as -1, is added as it stands.
     */
    static long LoadedBytesFromNet = 0, LoadedBytes = 0;
    /**
     * When true, each intercepted request asks for cached responses only, and the status line
     * shows 'from cache' in place of the megabyte count; the page sets it through SetOnlyCache.
     */
    static boolean OnlyFromCache = false;
    private SensorManager mSensorManager = null;
	/**
	 * Built once here and registered on each create; ACTION_TIME_TICK arrives every minute, which
	 * keeps the page's HH:mm clock current.
	 */
	private static final IntentFilter intentFilter = new IntentFilter();

	/**
	 * Static, so the manager, the view and the bridge can outlive one activity instance;
	 * onBSCreate creates only those that are still null.
	 */
	public static OrientManagerGS mng= null;
	public static MapWebView webview = null;
	private static JsObject jsObject=null;

	static
	{
	    intentFilter.addAction(Intent.ACTION_TIME_TICK);
	    intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	    intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
	    intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
	    intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	}

    /**
     * Any matching broadcast refreshes the status line on the UI thread. Other code calls
     * onReceive directly with null arguments, which works because neither the context nor the
     * intent is read.
     */
    private final BroadcastReceiver clockChangedReceiver= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	MainBSActivity.this.runOnUiThread(new Runnable() {
                public void run() {
        			UpdateStatus();
                }
            });
        }
    };

    private Bundle webViewBundle = null;

    /**
     * Reads the sticky battery broadcast by registering a null receiver, then writes time, data
     * use, location state and battery percent into the page elements Time and Battery. Example:
     * level 45 of scale 100 gives 45%, and 3,355,443 net bytes give 3355443/1024/1024 = 3.2, times
     * 10 = 32, rounded and divided by 10 = 3.2Mb.
     */
    void UpdateStatus()
    {
    	
    	   IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	   Intent batteryStatus = registerReceiver(null, ifilter);
    	   int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    	   int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    	   int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    	   int batteryPercent=(int) (100.0*level/scale);
    	   
		if (webview != null)
		{										
			if (MainBSActivity.mng != null )
				MainBSActivity.mng.getLocation();
			// Picks one suffix: ERR LOC without a manager; when not tracking, LOC. FAIL, CON... or
			// NO CON. by the Google API client state; when tracking, NO DATA if no location is
			// held yet; otherwise empty.
			String locationState = "";
			if (MainBSActivity.mng == null)
				locationState = " ERR LOC";
			else
				if (!MainBSActivity.mng.isTracking())			
					if (MainBSActivity.mng.mGoogleApiClient.isConnected())
						locationState = " LOC. FAIL";
					else
					if (MainBSActivity.mng.mGoogleApiClient.isConnecting())
						locationState = " CON...";
					else
						locationState = " NO CON.";
				else	
					if (MainBSActivity.mng.mLocation==null)
						locationState = " NO DATA";
			
			// The values are spliced into a single-quoted JavaScript string that is set as
			// innerHTML, so the separator uses &nbsp; entities to keep its spacing.
			webview.evaluateJavascript
			(
				"document.getElementById('Time').innerHTML='" 	+ 
					(new SimpleDateFormat("HH:mm")) 
						.format(new Date())
				+ " &nbsp;&nbsp;&nbsp; " 
				+ (OnlyFromCache ? 
					"from cache "
					:
					Math.round(1.0* LoadedBytesFromNet/1024/1024*10.0)/10.0 + "Mb") + locationState
				+ "'", 
				null
			);
			// The check sits inside the script, so a page without a Battery element does not
			// throw.
			webview.evaluateJavascript
			(
				"if (document.getElementById('Battery')) " +
				"document.getElementById('Battery').innerHTML='" + batteryPercent + "%'", 
					null 
			);
		}
    }

    @Override
    protected void onBSCreate()
    {
        super.onBSCreate();
        // The keep-alive service gets the BACKGROUND action on every create; onBSDestroy sends
        // FOREGROUND when the view is kept.
        this.getApplicationContext().startService(new Intent(this.getApplicationContext(), KeepService.class).setAction("BACKGROUND"));

		Self= this;
        
        // The bridge is reused across instances; as an inner class, a reused one still refers to
        // the activity that created it.
        if (jsObject == null)
        {
	        jsObject =  new JsObject();
	        Log.d(getClass().getSimpleName(), "Create jsObject: " + jsObject);
        }
        
        if ("Demo".equals(BuildConfig.FLAVOR))
        {        	
        }

        mSensorManager = (SensorManager) this.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        PowerManager pm = (PowerManager)  this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// First create only: build the manager and restore the update interval, stored in seconds,
		// and the last known position. Example: a saved UpdateTime of 30 gives 30000 ms; with
		// nothing saved, the default is divided and multiplied by 1000, dropping any part below
		// one second.
		if (mng == null)
		{
			Log.d("ORIENTATION", "Create new manager");
			mng = new OrientManagerGS(this.getApplicationContext(), mSensorManager, pm);
			SharedPreferences settings = getSharedPreferences("MAIN", MODE_PRIVATE);
			mng.MILLIS_BETWEEN_LOCATIONS = settings.getLong("UpdateTime", mng.MILLIS_BETWEEN_LOCATIONS / 1000) * 1000;
			// GetLocation writes LL_Lat and LL_Lng together, so a non-empty latitude comes with a
			// stored longitude.
			if (settings.getString("LL_Lat", "").length() > 0)
			{
				mng.mLocation = new Location(LocationManager.GPS_PROVIDER);
				mng.mLocation.setLatitude(Double.parseDouble(settings.getString("LL_Lat", "0")));
				mng.mLocation.setLongitude(Double.parseDouble(settings.getString("LL_Lng", "0")));
			}

		}
		
		// Paired with removeOnChangedListener in onBSDestroy, so each instance adds itself once.
		mng.addOnChangedListener(this);
		// Paired with unregisterReceiver in onBSDestroy of the same instance.
		registerReceiver(clockChangedReceiver, intentFilter);
		
		// The view is built, loaded and given a cache once; a kept view is reused with its page as
		// it stands.
		if (webview == null)
		{
	        DisplayManager mDisplayManager = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
	        // The view is created from a context bound to the display with id 1, so it takes that
	        // display's metrics.
	        Display EPD = mDisplayManager.getDisplay(1);

	        webview = new MapWebView(this.getApplicationContext().createDisplayContext(EPD));
          
	        webview.getSettings().setUseWideViewPort(false);
	        webview.getSettings().setLoadWithOverviewMode(false);	        
	        // Scale 250 by default, and 125 when the system WebView package reports major version
	        // 55. Example: a versionName starting '55.' splits at the first non-digit to '55'. Any
	        // failure, such as a missing package, keeps 250.
	        webview.setInitialScale(250);
	        try {  
	            PackageInfo pI = this.getPackageManager().getPackageInfo("com.google.android.webview", 0);  
	            int major = Integer.parseInt(pI.versionName.split("\\D")[0]);	              
	            Log.d("WebView", "Found " + major + " com.google.android.webview version");	              
	            if (major == 55)	              
	            	webview.setInitialScale(125);	              
	        }  
	        catch (Exception E) {  
	            Log.i("WebView", "Not found version info");
	        }
	        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	        webview.getSettings().setJavaScriptEnabled(true);
	        // If building the query URI fails, the error is swallowed and the view gets no page.
	        if (getIntent().hasExtra(Intent.EXTRA_TEXT))
	        {
	        	try {
	        	// Any EXTRA_TEXT is passed to the page as its query string, with the characters a
	        	// URI can't hold quoted.
	        	webview.loadUrl(new URI("file", "", "/android_asset/YotaMap.html", getIntent().getStringExtra(Intent.EXTRA_TEXT), null).toURL().toString());
	        	}
	        	catch (Exception E)
	        	{	        		
	        	}
	        }
	        else        
	        	webview.loadUrl("file:///android_asset/YotaMap.html");
	        // Page scripts reach JsObject under the name javaObject.
	        webview.addJavascriptInterface(jsObject, "javaObject");
    		// clearcache and setcachesize rebuild this same path and reinstall the cache there.
    		File f= new File("mnt/sdcard/Android/data/" + getPackageName() + "/http_cache");
    		f.mkdirs();
    		Log.d(MainBSActivity.class.getSimpleName(), "AddJsObject " + jsObject);
    		try {    			
    		    // MaxCacheSize is in megabytes, clamped to 1..1024. Example: the default 20 gives
    		    // 20*1024*1024 = 20,971,520 bytes, and a stored 0 becomes 1 MB.
    		    long httpCacheSize = Math.min(1024 ,Math.max(1, getSharedPreferences("MAIN", MODE_PRIVATE).getInt("MaxCacheSize", 20 ))) * 1024 * 1024;
    			Log.d(MainBSActivity.class.getSimpleName(), "Cache size: " + httpCacheSize);
    		    HttpResponseCache.install(f, httpCacheSize);
    		} catch (IOException e) {
    			Log.d(MainBSActivity.class.getSimpleName(), "HTTP response cache installation failed:" + e);
    		}
		}
		
		// A new client is set on every create, even on a reused view, so its callbacks use the
		// current instance.
		webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
            	// Fills the status line as soon as a page loads, rather than at the next minute
            	// tick.
            	super.onPageFinished(view, url);
    		   	if (clockChangedReceiver != null)
    		   		clockChangedReceiver.onReceive(MainBSActivity.this, null);
            }  
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	Log.d("WEBVIEW", "Sholud Ovv" + url);

            	// Returning true blocks each navigation the page starts; the URL is only logged.
            	return true;
            }
            
	        @Override
	        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
	        {
	        	// Script files under /js/ are left to the WebView; other requests are fetched
	        	// here, on a WebView background thread, so their bytes can be counted and the
	        	// cache mode applied.
	        	if (request.getUrl().toString().contains("/js/"))
	        	{
	        		Log.d("WEBMAP", "Not Parsing: " + request.getUrl().toString());
        			return null;
	        	}
	        	else
	        		Log.d("WEBMAP", "Parsing: " + request.getUrl().toString());
	        	
	        	try
        		{
        			URL url= new URL(request.getUrl().toString());
        			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        		// only-if-cached makes the response cache answer without the network; a miss
	        		// comes back as a 504 and takes the error branch below.
	        		if (OnlyFromCache)
	        			connection.addRequestProperty("Cache-Control","only-if-cached");
        			// Headers from the WebView are copied first; Accept-language then gets the
        			// default locale, such as en_US.
        			for (String key: request.getRequestHeaders().keySet())
        				connection.setRequestProperty(key,request.getRequestHeaders().get(key));
        			connection.addRequestProperty("Accept-language", Locale.getDefault().toString());
	        		connection.setUseCaches(true);
        			connection.connect();

        			// Splits the content type at '; charset='. Example: 'text/css;
        			// charset=ISO-8859-1' gives 'text/css' and 'ISO-8859-1'; 'image/png' gives
        			// 'image/png' and UTF-8; a missing type is treated as UTF-8 HTML.
        			String content_type = connection.getContentType();
        			if (content_type == null)
        				content_type = "text/html; charset=utf-8";
        			int pos = content_type.indexOf("; charset=");
        			String mime_type = pos >= 0 ? content_type.substring(0, pos) : content_type;
        			String encoding=pos >= 0 ? content_type.substring(pos+"; charset=".length()) : "UTF-8";
        	        InputStream in;
					// For status 400 and above, the error stream, or an empty stream when there is
					// none, is returned, and its start is logged.
					if (connection.getResponseCode() >= 400)
					{
						in=connection.getErrorStream();
						if (in == null)
							in = new ByteArrayInputStream(new byte[0]);
						byte[] buff = new byte[1024];
						in.read(buff);
						Log.d("WEBMAP", "Error: " + connection.getResponseCode() + " " + new String(buff));
					}
					else
						in=connection.getInputStream();

					// Streams served by the response cache are its own classes
					if (in.toString().contains("HttpResponseCache"))
        				Log.d("WEBMAP", "From cache");
					else
					{
            			// Only network responses add to the net count; one over 10000 bytes also
            			// refreshes the status line at once, from this request thread through the
            			// receiver's runOnUiThread.
            			synchronized (MainBSActivity.class) { LoadedBytesFromNet+=connection.getContentLength(); }
						if (connection.getContentLength() > 10000 && Self != null && Self.clockChangedReceiver != null)	
	        				Self.clockChangedReceiver.onReceive(MainBSActivity.this, null);	

					}

					// Cached and network responses both add to LoadedBytes.
					synchronized (MainBSActivity.class) { LoadedBytes+=connection.getContentLength(); }
					// The WebView reads the body from this stream.
					return new WebResourceResponse(mime_type, encoding, in);							
        		}
        		catch (MalformedURLException e1)
        		{
        			// Returning null lets the WebView load the request itself.
        			e1.printStackTrace();
        			return null;
        		}
        		catch (IOException e)
        		{
        			e.printStackTrace();
        			return null;
        		}
	        }	                
        });
		// A kept view was removed from its old parent in onBSDestroy, which lets it be attached
		// again here.
		setBSContentView(webview);
		
    }

	@Override
	public void onOrientationChanged(OrientManagerGS orientationManager)
	{
	        MainBSActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
					// In the Demo flavor the page gets no compass updates; otherwise doCompasMe
					// runs only while the page's compasMe flag is set.
					if (!"Demo".equals(BuildConfig.FLAVOR))
						if (webview != null)
							webview.evaluateJavascript("if (compasMe) doCompasMe()", null);
		                }
		        });
	}

	@Override
	public void onLocationChanged(OrientManagerGS orientationManager)
	{
        MainBSActivity.this.runOnUiThread(new Runnable() {
            public void run() {
    			// Refreshes the status line, then asks the page to redraw its position through
    			// doPollMe, except in Demo.
    			UpdateStatus();
                if (!"Demo".equals(BuildConfig.FLAVOR))
                    if (webview != null)
                        webview.evaluateJavascript("doPollMe()", null);
            }}
        );
	}

	@Override
	public void onAccuracyChanged(OrientManagerGS orientationManager)
	{
	}

    protected void onBSResume()
    {
    	super.onBSResume();
    	// Refreshes the status line on return, since the clock text may be stale.
    	if (clockChangedReceiver != null)
    		clockChangedReceiver.onReceive(this, null);
    	
    	this.setSystemBSUiVisibility(2);
    	
    	// Tracking starts here and stops in onBSPause; the bridge restarts it only when it is
    	// already running.
    	if (mng != null)
    		mng.start();
    }
    
    protected void onBSStop()
    {
    	super.onBSStop();
    }
    
	@Override
	protected void onBSPause()
	{
		Log.d("BSActivity", "WebView: " + webview);
		super.onBSPause();
    	if (mng != null)
    		mng.stop();
	}

	@Override
	protected void onBSDestroy()
	{
		// Cleared first, so bridge calls that arrive during teardown see no live activity.
		Self = null;
		// When KeepInMem is on, the WebView is kept: the service goes to foreground, the route
		// flag is read back from the page, and the view is detached so the next create can attach
		// it again. Otherwise the WebView and its bridge are dropped, and the next create builds
		// new ones.
		if (getSharedPreferences("MAIN", MODE_PRIVATE).getBoolean("KeepInMem", true))
		{
        	getApplicationContext().startService(new Intent(getApplicationContext(),KeepService.class).setAction("FOREGROUND"));
        	// The callback runs after this method returns; value is the JSON text of the result,
        	// so only the text true sets the saved flag.
        	webview.evaluateJavascript("bUpdateRoute", new ValueCallback<String>()
            {
				public void onReceiveValue(String value) {
					SharedPreferences settings = MainBSActivity.this.getSharedPreferences("MAIN", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("bUpdateRoute", value.equals("true"));
					editor.commit();
				}
            });
            ((ViewGroup)webview.getParent()).removeView(webview);		
    	}
		else
		{
			webview = null;
			jsObject = null;
		}

		unregisterReceiver(clockChangedReceiver);

        if (mng != null)
        {
			SharedPreferences settings = getSharedPreferences("MAIN", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Saved in seconds, the unit onBSCreate reads back; e.g. 60000 ms is stored as 60.
			editor.putLong("UpdateTime", mng.MILLIS_BETWEEN_LOCATIONS / 1000);
			editor.commit();
        }
		
       	// The manager is dropped on every destroy, unlike a kept view, so the next create builds
       	// one and restores its interval and position from preferences.
       	mng.removeOnChangedListener(this);
       	mng=null;
		
		super.onBSDestroy();
	}

    /**
     * Page scripts call these methods on a WebView background thread, so UI work is posted through
     * Self.runOnUiThread.
     */
    private class JsObject
    {
        @JavascriptInterface
        public String GetLocation()
        {
        	// Returns 'lat,lng,accuracy'. A real fix is also saved as LL_Lat and LL_Lng for the
        	// next first create; with no fix, a fixed fallback in the same format is returned.
        	Location loc=null;
        	if (Self !=null && mng != null)
        		loc=mng.getLocation();
        	String s;
        	if (loc != null)
        	{
        		SharedPreferences settings = getSharedPreferences("MAIN", MODE_PRIVATE);
        		SharedPreferences.Editor editor = settings.edit();
        		editor.putString("LL_Lat", Double.toString(loc.getLatitude()));
        		editor.putString("LL_Lng", Double.toString(loc.getLongitude()));
        		editor.commit();        		
        		s=loc.getLatitude()+","+loc.getLongitude()+","+loc.getAccuracy();
        	}
        	else
        		s = "55.8360036,37.4493292,50";
        	return s;
        }

        @JavascriptInterface
        public float GetHeading()
        {
            // 0 when no manager exists, as after a destroy.
            return mng != null ? mng.getHeading() : 0.0f;
        }

        @JavascriptInterface
        public void SetOnlyCache(boolean b)
        {
        	OnlyFromCache=b;
        	// Switches the status line between the megabyte count and 'from cache'; the receiver
        	// ignores the null arguments.
        	clockChangedReceiver.onReceive(null, null);
        }
        
        @JavascriptInterface
        public boolean GetOnlyCache()
        {
        	return OnlyFromCache;
        }

        @JavascriptInterface
        public void close()
        {
        	// finish runs on the UI thread.
        	if (Self != null)
    	        Self.runOnUiThread(new Runnable() {
    	        	public void run() {
    	        		Log.d(MainBSActivity.class.getSimpleName(), "Call finish Self="+Self);
    	        		Self.finish();} });
        	
        }

        @JavascriptInterface
        public boolean getUpdateRoute()
        {
        	// Returns the flag onBSDestroy saved from the page's bUpdateRoute, or false when none
        	// was saved or no activity is live.
        	if (Self != null)
        		return Self.getSharedPreferences("MAIN", MODE_PRIVATE).getBoolean("bUpdateRoute", false);
        	else
        		return false;
        }

        @JavascriptInterface
        public void updateLocation()
        {
    	    // Restarting the manager asks for a fresh location; nothing happens when tracking is
    	    // off, as while paused.
    	    if (MainBSActivity.Self != null && MainBSActivity.mng != null && mng.isTracking())
        	{
            	MainBSActivity.mng.stop();
            	MainBSActivity.mng.start();
        	}
        }
	        
        @JavascriptInterface
        public void OpenMap(String loc)
        {
            // The page passes a full URI, which is offered only when the map app resolves it and
            // an activity is live.
            Uri gmmIntentUri = Uri.parse(loc);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(MainBSActivity.this.getPackageManager()) != null && Self != null)
            {
            	PendingIntent pendIntent = PendingIntent.getActivity(MainBSActivity.this.getApplicationContext(), 0, mapIntent, 0);
            	// The intent is not started now: it is sent as a PendingIntent from
            	// onPhoneRotatedToFS, and the other two callbacks do nothing.
            	RotationAlgorithm.getInstance(MainBSActivity.this.getApplicationContext()).turnScreenOffIfRotated(2, new RotationAlgorithm.OnPhoneRotatedListener() {
            	    @Override
            	    public void onPhoneRotatedToFS() {
                    	if (pendIntent != null )
                    	{
                    		try { pendIntent.send(); } catch (PendingIntent.CanceledException e) { }
                    	}
            	    }
            	    @Override
            	    public void onPhoneRotatedToBS() { }
            	    public void onRotataionCancelled() {
            	    }

            	});
            }
        }        

        
        @JavascriptInterface
        public void infopage()
        {
        	if (Self != null)
        	{
		    	Context context = Self.getApplicationContext();
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		    	boolean marketFound = false;

		    	// open the store page in a web browser
		    	if (!marketFound)
		    	{
		    		// Opens the store page in a browser through the same rotation handoff as
		    		// OpenMap, with a new-task flag because it starts from an application context.
		    		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
		            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	final PendingIntent pendIntent = PendingIntent.getActivity(MainBSActivity.this.getApplicationContext(), 0, webIntent, 0);
	       			RotationAlgorithm.getInstance(MainBSActivity.this.getApplicationContext()).turnScreenOffIfRotated(2, new RotationAlgorithm.OnPhoneRotatedListener() {
	       			    @Override
	       			    public void onPhoneRotatedToFS()
	       			    {
	                    	if (pendIntent != null)
	                    		try {
	                    			pendIntent.send();
	                    		} catch (PendingIntent.CanceledException e) {
	                    		}
	       			    }
	       			    @Override
	       			    public void onPhoneRotatedToBS() {
	       			    }
	       			    public void onRotataionCancelled() {
	       			    }
	       			});
		    	}
        	}
	    }

      	@JavascriptInterface
      	public void setinterval(final int updateInterval)
      	{
	        if (MainBSActivity.Self != null)
	        {
	        	// The page gives seconds; e.g. 15 becomes 15000 ms, and a running manager is
	        	// restarted so the new interval applies.
	        	MainBSActivity.mng.MILLIS_BETWEEN_LOCATIONS = updateInterval * 1000;
	        	if (MainBSActivity.mng.isTracking())
	        	{
	            	MainBSActivity.mng.stop();
	            	MainBSActivity.mng.start();
	        	}
	        }
		}

	    @JavascriptInterface
	    public int getinterval()
	    {
	    	// Converts back to seconds for the page; 0 when no activity is live.
	    	return Self == null ? 0 : (int) MainBSActivity.mng.MILLIS_BETWEEN_LOCATIONS / 1000;
	    }

	    @JavascriptInterface
	    public int getcachesize()
	    {
	    	// Megabytes, with the same default of 20 that onBSCreate uses.
	    	return getSharedPreferences("MAIN", MODE_PRIVATE).getInt("MaxCacheSize", 20);
	    }
	    
	    @JavascriptInterface
	    public boolean getkeepinmem()
	    {
	    	// The default of true matches onBSDestroy, so the view is kept unless the page turns
	    	// this off.
	    	return getSharedPreferences("MAIN", MODE_PRIVATE).getBoolean("KeepInMem", true);
	    }

	    @JavascriptInterface
	    public void setkeepinmem(boolean b)
	    {
			// Takes effect at the next onBSDestroy, which reads it then.
			SharedPreferences settings = getSharedPreferences("MAIN", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("KeepInMem", b);
			editor.commit();
	    }

	    @JavascriptInterface
        public void reload()
        {
	        if (MainBSActivity.Self != null)
	        {
				MainBSActivity.Self.runOnUiThread(new Runnable() {
				public void run() {
					// Reloads the shared view on the UI thread.
					webview.reload();
	        	}});
	        }
  
        }

        @JavascriptInterface
        public int getusedcache()
        {
    		// Bytes used by the installed cache, cast to int; 0 when no cache is installed.
    		return HttpResponseCache.getInstalled() == null ? 0 : (int) HttpResponseCache.getInstalled().size();
        }
	    
        @JavascriptInterface
        public void clearcache()
        {
    		try
    		{
    			// delete uninstalls the cache and removes its files. A new cache is then installed
    			// on the same path with the stored size, and cache-only mode is turned off so the
    			// page fetches from the network again; any failure is swallowed.
    			if (HttpResponseCache.getInstalled() != null) HttpResponseCache.getInstalled().delete();
    			File f= new File("mnt/sdcard/Android/data/" + getPackageName() + "/http_cache");		
    		    HttpResponseCache.install(f, Math.min(1024 ,Math.max(1, getSharedPreferences("MAIN", MODE_PRIVATE).getInt("MaxCacheSize", 20 ))) * 1024 * 1024);
    		    OnlyFromCache=false;
    		    clockChangedReceiver.onReceive(null, null);
    		}
    		catch (Exception E) {};
        }
        
        @JavascriptInterface
        public void setcachesize(final int httpCacheSize)
        {
    	    if (MainBSActivity.Self != null)
    	    {
    	    	try
    	    	{
    	    		Log.d(MainBSActivity.class.getSimpleName(), "Set Cache: " + httpCacheSize);
    	    	    // Clamped to 1..1024 MB before saving; e.g. 5000 is stored as 1024 and 0 as 1.
    	    	    // The cache is then installed again on the same directory with the new size.
    	    	    long cacheSize= Math.min(1024, Math.max(1, httpCacheSize));

        			SharedPreferences settings = getSharedPreferences("MAIN", MODE_PRIVATE);
        			SharedPreferences.Editor editor = settings.edit();
        			editor.putInt("MaxCacheSize", (int) cacheSize);
        			editor.commit();

    	    		File f= new File("mnt/sdcard/Android/data/" + getPackageName() + "/http_cache");		
        		    HttpResponseCache.install(f, cacheSize * 1024 * 1024);
    	    	}
    	    	catch (IOException e)
    	    	{
    	    		Log.d(MainBSActivity.class.getSimpleName(), "HTTP response cache installation failed:" + e);
    		    }
    	    }
    	}
	}
}
