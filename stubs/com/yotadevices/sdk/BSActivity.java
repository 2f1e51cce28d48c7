/*
 * Stand-in for the Yota SDK's back-screen activity (com.yotadevices.sdk.BSActivity). The e-paper
 * back screen is a device that no host here has: this plain service keeps the start intent, runs
 * the back-screen lifecycle callbacks and holds the content view in a container of its own.
 */
package com.yotadevices.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class BSActivity extends Service {
    private Intent mIntent;
    private FrameLayout mContainer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mIntent == null) {
            mIntent = intent != null ? intent : new Intent();
            onBSCreate();
            onBSResume();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mIntent != null) {
            onBSPause();
            onBSStop();
            onBSDestroy();
        }
        super.onDestroy();
    }

    public Intent getIntent() {
        return mIntent;
    }

    protected void onBSCreate() { }

    protected void onBSResume() { }

    protected void onBSPause() { }

    protected void onBSStop() { }

    protected void onBSDestroy() { }

    /** Puts the view into the back screen's container, in place of what it showed. */
    public void setBSContentView(View view) {
        if (mContainer == null) mContainer = new FrameLayout(this);
        mContainer.removeAllViews();
        mContainer.addView(view);
    }

    /** The device's own UI flag: nothing to show here. */
    public void setSystemBSUiVisibility(int visibility) { }

    public void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else new Handler(Looper.getMainLooper()).post(action);
    }

    public void finish() {
        stopSelf();
    }

    public void finishAndRemoveTask() {
        stopSelf();
    }
}
