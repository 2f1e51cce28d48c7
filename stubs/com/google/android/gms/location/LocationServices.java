/*
 * Stand-in for the Google Play services location client: the fused location and settings APIs,
 * handing their work to the platform's android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The platform provider that a request's priority needs: GPS for high accuracy. */
    private static String provider(LocationRequest request) {
        return request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

        /** The newest last-known fix of the platform's providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location newest = null;
            for (String provider : lm.getAllProviders()) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }
            return newest;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            removeLocationUpdates(client, listener);
            mListeners.put(listener, platformListener);
            // Unlike the fused provider, which combines sources, updates come from the one
            // platform provider chosen by priority. The interval is the minimum time between
            // updates, and no minimum distance is set.
            manager(client).requestLocationUpdates(provider(request), request.getInterval(), 0,
                    platformListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = mListeners.remove(listener);
            if (platformListener != null) manager(client).removeUpdates(platformListener);
        }
    }

    public static class SettingsApi {
        /**
         * SUCCESS when each request's provider is enabled; RESOLUTION_REQUIRED, with a way to the
         * location settings, when one is disabled; SETTINGS_CHANGE_UNAVAILABLE when the device has
         * no such provider.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                          LocationSettingsRequest request) {
            LocationManager lm = manager(client);
            int code = LocationSettingsStatusCodes.SUCCESS;
            // The settings are read from the platform's LocationManager, not from Play services. A
            // provider the device lacks stops the loop at once, while a disabled one still lets
            // later requests be checked.
            for (LocationRequest locationRequest : request.mRequests) {
                String provider = provider(locationRequest);
                if (!lm.getAllProviders().contains(provider)) {
                    code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
                    break;
                }
                if (!lm.isProviderEnabled(provider)) code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            }
            PendingIntent resolution = code != LocationSettingsStatusCodes.RESOLUTION_REQUIRED ? null
                    : PendingIntent.getActivity(client.getContext(), 0,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return new PendingResult<>(new LocationSettingsResult(new Status(code, resolution)));
        }
    }
}
