/*
 * Stand-in for the Google Play services location client: a status code with the
 * PendingIntent that resolves it, if any.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public class Status {
    private final int mStatusCode;
    private final PendingIntent mResolution;

    public Status(int statusCode, PendingIntent resolution) {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }
}
