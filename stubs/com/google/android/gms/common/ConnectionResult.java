/*
 * Stand-in for the Google Play services location client (com.google.android.gms.common). The client
 * hands its work to the platform's LocationManager, so a connection never fails.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final String mErrorMessage;

    public ConnectionResult(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
