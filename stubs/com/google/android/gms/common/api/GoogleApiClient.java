/*
 * Stand-in for the Google Play services location client. The services it connects
 * to are the platform's own, so connect() reports onConnected on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The API token is ignored in this stub, unlike Play services, where the client connects
         * only to the APIs added here.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** The platform's services are always there, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    /**
     * Unlike Play services, which may report a failure to the failed listener, this stub always
     * reports success on a later turn of the main looper. Calling disconnect() before that turn
     * cancels the callback.
     */
    public void connect() {
        if (mConnected || mConnecting) return;
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!mConnecting) return;
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public Context getContext() {
        return mContext;
    }
}
