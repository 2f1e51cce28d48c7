/*
 * Stand-in for the Google Play services location client: how often and how
 * precisely fixes are wanted.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval;
    private int mPriority;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** The platform's updates come no faster than the interval, so nothing more is kept. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public int getPriority() {
        return mPriority;
    }
}
