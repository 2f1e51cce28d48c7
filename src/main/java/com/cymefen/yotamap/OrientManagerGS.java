/*
 * Tracks heading and pitch from the rotation vector sensor and takes positions from the fused
 * location API of Google Play services. The constructor builds and connects a GoogleApiClient;
 * onConnected caches the last location and reruns start() if it was called while disconnected. On
 * a connected client, start() first checks location settings for a high-accuracy request. Only a
 * successful check that stop() has not cancelled sets mTracking, requests fused updates into this
 * object's onLocationChanged and registers the sensors. Listeners are notified in the order they
 * were added, and free() disconnects the client.
 */
package com.cymefen.yotamap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.LinkedHashSet;
import java.util.Set;

public class OrientManagerGS implements
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    static int accelSamples = 0;
    static double amax = 0;
    static double amean = 0;
    public long METERS_BETWEEN_LOCATIONS = 5; // in meters
    /**
     * Used as both the interval and the fastest interval of the fused request, so fixes come no
     * faster than every 10 s.
     */
    public long MILLIS_BETWEEN_LOCATIONS = 10000; // in milliseconds
    /**
     * The rotation matrix has 16 elements, so it receives the 4x4 form from
     * getRotationMatrixFromVector.
     */
    public float[] mRotationMatrix;
    public float[] mOrientation;
    public float[] mAcceleration;
    public SensorManager mSensorManager;
    public GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until onConnected finds a cached fix or the first fused fix arrives.
     */
    Location mLocation = null;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock wl;
    /**
     * Set when start() finds the client disconnected; onConnected then calls start() again, and
     * stop() clears it.
     */
    private boolean bStartAfterConnect = false;
    /**
     * Set by start() while its settings check is pending; stop() clears it, so a check that
     * answers after stop() starts nothing.
     */
    private boolean bSettingsPending = false;
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events arriving after stop() make the listener unregister itself.
            if (!mTracking) {
                mSensorManager.unregisterListener(mSensorListener);
            } else {
                if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix,
                            event.values);
                    SensorManager.getOrientation(mRotationMatrix, mOrientation);
                    mPitch = (float) Math.toDegrees(mOrientation[1]);
                    final float magneticHeading = (float) Math
                            .toDegrees(mOrientation[0]);
                    // Example: a magnetic heading of -20° with no declination field wraps to 340°.
                    mHeading = mod(computeTrueNorth(magneticHeading), 360.0f);
                    notifyOrientationChanged();
                } else if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                    // ACCELERATION
                    //IGNORE THIS!
                }
            }
        }
    };
    private Set<OnChangedListener> mListeners;
    private GeomagneticField mGeomagneticField;
    private boolean mHasInterference;
    private float mHeading;
    private float mPitch;
    private boolean mTracking;
    private static String TAG = "ORIENT_MANAGER_GS";

    public OrientManagerGS(Context ctx, SensorManager sensorManager,
                           PowerManager pm) {
        super();
        mPowerManager = pm;
        mRotationMatrix = new float[16];
        mOrientation = new float[9];
        mAcceleration = new float[9];
        mSensorManager = sensorManager;
        mListeners = new LinkedHashSet<>();

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int cause) {

                        }

                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Log.i(TAG, "Connected to GS");
                            // getLastLocation can return null when no fix is cached, leaving
                            // mLocation null.
                            mLocation = LocationServices.FusedLocationApi
                                    .getLastLocation(mGoogleApiClient);
                            if (bStartAfterConnect) {
                                start();
                            }
                        }
                    }).addOnConnectionFailedListener(this).build();
        }
        // Connecting is asynchronous; the result arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logs the failure. A later start() calls connect() again, because the client is
        // neither connected nor connecting.
        Log.e(TAG, "Error connect to GS: " + result.getErrorMessage());
    }

    /**
     * After disconnecting, calling start() reconnects and defers the start until onConnected.
     */
    public void free() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public Location getLocation() {
        return mLocation;
    }

    public void addOnChangedListener(OnChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeOnChangedListener(OnChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fused fixes arrive here once start() has registered this object. The declination field
        // is rebuilt before listeners are told.
        mLocation = location;
        updateGeomagneticField();
        notifyLocationChanged();
    }

    public boolean isTracking() {
        return mTracking;
    }

    /**
     * Three outcomes: connected and idle sends a settings check, connected and tracking does
     * nothing, and disconnected connects and defers the start.
     */
    public void start() {
        if (mGoogleApiClient.isConnected()) {

            if (!mTracking) {

                Log.i(TAG, "Trying to start...");

                final LocationRequest mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(MILLIS_BETWEEN_LOCATIONS);
                mLocationRequest.setFastestInterval(MILLIS_BETWEEN_LOCATIONS);
                mLocationRequest
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(mLocationRequest);

                // A second start() before the answer sends another check. The first SUCCESS clears
                // the flag, so the later answer starts nothing.
                bSettingsPending = true;
                final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                        .checkLocationSettings(mGoogleApiClient,
                                builder.build());

                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                    @Override
                    public void onResult(LocationSettingsResult r) {
                        final Status status = r.getStatus();

                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:

                                // mTracking becomes true only here, after settings pass. A
                                // stop() before then cancels the start.
                                if (!bSettingsPending) break;
                                bSettingsPending = false;
                                // Set before the sensors are registered, since onSensorChanged
                                // discards events and unregisters while mTracking is false.
                                mTracking = true;
                                // All location settings are satisfied. The
                                // client can initialize location
                                // requests here.
                                LocationServices.FusedLocationApi
                                        .requestLocationUpdates(
                                                mGoogleApiClient,
                                                mLocationRequest, OrientManagerGS.this);
                                Log.i(TAG, "Started tracking location.");

                                if (mPowerManager != null) {
                                    wl = mPowerManager.newWakeLock(
                                            PowerManager.PARTIAL_WAKE_LOCK,
                                            "YotaMap");
                                    wl.acquire(1000);
                                    Log.d("ORIENTATION", "Wakelock new: " + wl);
                                }

                                // Only the rotation vector and magnetometer are registered here,
                                // so no linear acceleration events arrive.
                                mSensorManager.registerListener(
                                        mSensorListener,
                                        mSensorManager
                                                .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                                        SensorManager.SENSOR_DELAY_UI);

                                mSensorManager
                                        .registerListener(
                                                mSensorListener,
                                                mSensorManager
                                                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                                                SensorManager.SENSOR_DELAY_UI);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied, but this
                                // can be fixed
                                // by showing the user a dialog.
                                final PendingIntent pI = status
                                        .getResolution();
                                // FLAG_ACTIVITY_NEW_TASK is needed because the client's context
                                // need not be an activity. The resolution PendingIntent travels as
                                // the "resolution" extra, and tracking is not started, so
                                // mTracking stays false.
                                mGoogleApiClient.getContext().startActivity(
                                        new Intent(mGoogleApiClient
                                                .getContext(),
                                                ErrorActivity.class).putExtra(
                                                "resolution", pI).addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK));
                                Log.e(TAG, "Settings resolution started");

                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However,
                                // we have no way to fix the
                                // settings so we won't show the dialog.
                                Log.e(TAG, "Error location settings");
                                break;
                        }
                    }
                });
            }
        } else {
            // Skipping connect() while a connection is in progress avoids a second attempt.
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
            bStartAfterConnect = true;
        }
    }

    public void stop() {
        // Clearing both flags first cancels a deferred start or a pending settings check, even
        // when tracking never began.
        bStartAfterConnect = false;
        bSettingsPending = false;
        if (mTracking) {
            mSensorManager.flush(mSensorListener);
            mSensorManager.unregisterListener(mSensorListener);
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                this);
            if (wl != null) {
                Log.d("ORIENTATION", "Wakelock release: " + wl);
                try {
                    // The 1000 ms timed lock has usually expired already, and releasing an unheld
                    // lock throws, which the empty catch absorbs.
                    wl.release();
                } catch (Exception e) {
                }
            }
            Log.i(TAG, "Stopped tracking.");
            // Once this is false, any late sensor event makes the listener unregister itself.
            mTracking = false;
        }
    }

    public float getHeading() {
        return mHeading;
    }

    public static float mod(float a, float b) {
        // Example: mod(-90, 360) = (-90 + 360) % 360 = 270.
        return (a % b + b) % b;
    }

    public static String logAcc(double d) {
        // Example: 0.0004 rounds to 0 thousandths, giving "0.0".
        return "" + Math.round(1000 * d) / 1000.0;
    }

    private void notifyOrientationChanged() {
        for (OnChangedListener listener : mListeners) {
            listener.onOrientationChanged(this);
        }
    }

    private void notifyLocationChanged() {
        for (OnChangedListener listener : mListeners) {
            listener.onLocationChanged(this);
        }
    }

    /**
     * Requires a non-null mLocation; its only caller stores a fix just before.
     */
    private void updateGeomagneticField() {
        mGeomagneticField = new GeomagneticField(
                (float) mLocation.getLatitude(),
                (float) mLocation.getLongitude(),
                (float) mLocation.getAltitude(), mLocation.getTime());
    }

    /**
     * Declination is added to convert magnetic to true north; until a fix has arrived, the heading
     * stays magnetic.
     */
    private float computeTrueNorth(float heading) {
        if (mGeomagneticField != null) {
            return heading + mGeomagneticField.getDeclination();
        } else {
            return heading;
        }
    }

    /**
     * Each callback receives the manager, which exposes heading and location through getHeading()
     * and getLocation().
     */
    public static interface OnChangedListener {
        public abstract void onLocationChanged(OrientManagerGS om);

        public abstract void onOrientationChanged(OrientManagerGS om);

        public abstract void onAccuracyChanged(OrientManagerGS om);
    }
}
