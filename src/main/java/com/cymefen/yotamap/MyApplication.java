/*
 * An Application subclass that only logs its own creation and termination, with the instance and
 * its context.
 */
package com.cymefen.yotamap;

import android.app.Application;
import android.util.Log;

public class MyApplication extends Application
{
	public void onCreate()
	{
		super.onCreate();
		Log.d("YOTAMAP", "App is created " + this + " Context: " + getApplicationContext());
	}
	 
	public void onTerminate() {
		Log.d("YOTAMAP", "App terminated " + this + " Context: " + getApplicationContext());
	    super.onTerminate();
	}
}
