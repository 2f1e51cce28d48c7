/*
 * Stand-in for the Google Play services location client.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
