/*
 * Tracks the device's heading, pitch and position for registered listeners by combining sensor
 * events with fixes from the platform LocationManager. start() registers one sensor listener for
 * the rotation vector, magnetic field and linear acceleration sensors. It seeds the location from
 * the passive provider's last fix and asks every enabled fine-accuracy provider for updates at the
 * fastest rate. Rotation events set a heading corrected by the declination at the latest fix.
 * Acceleration events, rotated by the latest rotation matrix, integrate speed and offset since
 * that fix, and each new fix resets them. Listeners are notified in the order they were added, and
 * stop() unregisters everything and releases the wake lock.
 */
package com.cymefen.yotamap;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class OrientManager {
    /**
     * Static, so these statistics are shared by every instance; they are reset once more than 50
     * samples have accumulated.
     */
    static int accelSamples = 0;
    static double amax = 0;
    static double amean = 0;
    public long METERS_BETWEEN_LOCATIONS = 5; // in meters
    public long MILLIS_BETWEEN_LOCATIONS = 10000; // in milliseconds
    /**
     * Limit in m/s² checked against the rotated x and y acceleration; crossing it freezes speed
     * integration until the next fix.
     */
    public float MAX_ACCEL = 5;
    public Location mLocation = null;
    /**
     * Velocity in m/s. Each fix seeds it, with x taken from the sine and y from the cosine of the
     * bearing, and rotated linear acceleration then integrates it.
     */
    public double mSpeedY = 0;
    public double mSpeedX = 0;
    /**
     * Metres moved along x and y since the latest fix, built up from the speeds; each fix resets
     * them to zero.
     */
    public double mDeltaX = 0;
    public double mDeltaY = 0;
    /**
     * Wall-clock milliseconds of the last integration step or fix; the gap from it to now is the
     * step length.
     */
    private long lastSpeedTime = 0;
    private PowerManager.WakeLock wl;
    private boolean mStopApproximate = false;
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Only the magnetometer's accuracy drives the interference flag.
            if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
                return;

            // Any status below HIGH (LOW, MEDIUM or UNRELIABLE) counts as interference.
            mHasInterference = (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            notifyAccuracyChanged();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events can still arrive after stop() has cleared mTracking; the listener then
            // removes itself from every sensor.
            if (!mTracking) {
                mSensorManager.unregisterListener(mSensorListener);
            } else {
                if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    // The 16-element array receives the 4x4 form, which the acceleration branch
                    // reuses with Matrix.multiplyMV.
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix,
                            event.values);
                    SensorManager.getOrientation(mRotationMatrix, mOrientation);
                    // getOrientation writes azimuth to index 0 and pitch to index 1, both in
                    // radians.
                    mPitch = (float) Math.toDegrees(mOrientation[1]);
                    final float magneticHeading = (float) Math
                            .toDegrees(mOrientation[0]);
                    // Example: a magnetic heading of 350° with declination +15° gives 365°, which
                    // mod wraps to 5°.
                    mHeading = mod(computeTrueNorth(magneticHeading), 360.0f);
                    notifyOrientationChanged();
                } else if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                    // ACCELERATION
                    if (mLocation == null)
                        return;
                    // Nothing is integrated before the first fix, because the speeds are seeded
                    // from it. delta_t is in ms, and gaps of 0 or 1 ms are skipped without moving
                    // lastSpeedTime, so that time is carried into the next step.
                    long delta_t = System.currentTimeMillis() - lastSpeedTime;
                    if (delta_t > 1) {
                        lastSpeedTime = System.currentTimeMillis();
                        // A fourth component of 0 treats the sample as a direction, so the
                        // matrix's translation column has no effect.
                        float[] values2 = new float[4];
                        values2[0] = event.values[0];
                        values2[1] = event.values[1];
                        values2[2] = event.values[2];
                        values2[3] = 0;
                        Matrix.multiplyMV(mAcceleration, 0, mRotationMatrix,
                                0, values2, 0);
                        // A spike beyond ±MAX_ACCEL on either axis stops speed updates until
                        // onLocationChanged clears the flag.
                        if ((Math.abs(mAcceleration[0]) > MAX_ACCEL)
                                || (Math.abs(mAcceleration[1]) > MAX_ACCEL)) {
                            mStopApproximate = true;
                        }
                        // The offset advances with the speed from before this step: 2 m/s over 500
                        // ms adds 1.0 m.
                        mDeltaX += 1.0f * mSpeedX * delta_t / 1000.0f;
                        mDeltaY += 1.0f * mSpeedY * delta_t / 1000.0f;
                        if (!mStopApproximate) {
                            // While frozen, speed keeps its last value, so the offset keeps
                            // growing linearly.
                            mSpeedX += mAcceleration[0] * delta_t / 1000.0f;
                            mSpeedY += mAcceleration[1] * delta_t / 1000.0f;
                        }
                        // Statistics only; nothing in this class reads amax or amean.
                        accelSamples++;
                        if (Math.abs(mAcceleration[0]) > amax) {
                            amax = Math.abs(mAcceleration[0]);
                        }
                        amean += mAcceleration[0];
                        if (accelSamples > 50) {
                            amean /= accelSamples;
                            accelSamples = 0;
                            amax = 0;
                            amean = 0;
                        }
                    }
                }
            }
        }
    };
    /**
     * Sliding window of fixes averaged by CalcLocation, capped at maxLocations.
     */
    protected ArrayList<Location> locations = new ArrayList<>();
    int maxLocations = 10;
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i("LOCATION:","CHANGED");
            mLocation = location;
            lastSpeedTime = System.currentTimeMillis();
            // Bearing is measured in degrees clockwise from north, so 3 m/s at bearing 90° gives
            // mSpeedX 3 and mSpeedY about 0.
            mSpeedY = 1.0f * mLocation.getSpeed()
                    * Math.cos(Math.toRadians(mLocation.getBearing()));
            mSpeedX = 1.0f * mLocation.getSpeed()
                    * Math.sin(Math.toRadians(mLocation.getBearing()));
            // Each fix restarts dead reckoning: offsets are cleared and any spike freeze is
            // lifted.
            mDeltaX = 0;
            mDeltaY = 0;
            mStopApproximate = false;
            // The first fix better than 50 m ends the zero-interval requests start() made:
            // removeUpdates drops the listener from every provider, then only this fix's provider
            // is asked again at MILLIS_BETWEEN_LOCATIONS. Clearing bMaxRate limits this to once
            // per start().
            if (mLocation.getAccuracy() < 50.0f) {
                if (bMaxRate) {
                    bMaxRate = false;
                    Log.i("LOCATION", mLocation.getProvider() + " milis: "+MILLIS_BETWEEN_LOCATIONS);
                    mLocationManager.removeUpdates(this);
                    mLocationManager.requestLocationUpdates(mLocation.getProvider(),
                            MILLIS_BETWEEN_LOCATIONS, 0, mLocationListener);

                }
            }
            // Declination is refreshed before listeners are told, so the next rotation event uses
            // the new position.
            updateGeomagneticField();
            notifyLocationChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Set by start() when it makes a fastest-rate request; cleared when the first accurate fix
     * switches to the slower one.
     */
    private boolean bMaxRate=false;
    public float[] mRotationMatrix = new float[16];
    public float[] mOrientation = new float[9];
    /**
     * multiplyMV fills only the first four entries.
     */
    public float[] mAcceleration = new float[9];
    public SensorManager mSensorManager;
    private LocationManager mLocationManager;
    private PowerManager mPowerManager;
    private Set<OnChangedListener> mListeners;
    private GeomagneticField mGeomagneticField;
    private boolean mHasInterference;
    private Timer mTimer;
    private float mHeading;
    private float mPitch;
    private boolean mTracking;

    public OrientManager(SensorManager sensorManager,
                         LocationManager locationManager, PowerManager pm) {
        super();
        mSensorManager = sensorManager;
        mPowerManager = pm;
        mLocationManager = locationManager;
        mListeners = new LinkedHashSet<>();
        mTimer = new Timer();
    }

    public boolean isTracking() {
        return mTracking;
    }

    /**
     * Result is non-negative for positive b: mod(-30, 360) = (-30 + 360) % 360 = 330, and mod(370,
     * 360) = 10.
     */
    public static float mod(float a, float b) {
        return (a % b + b) % b;
    }

    /**
     * Rounds to three decimals: 1.23456 gives 1234.56, rounded to 1235, so "1.235".
     */
    public static String logAcc(double d) {
        return "" + Math.round(1000 * d) / 1000.0;
    }

    /**
     * Weighted mean of the newest fixes. Each fix weighs exp(-accuracy/20 -
     * 2*age/MILLIS_BETWEEN_LOCATIONS), with age measured against newLocation's time. A 10 m fix of
     * age 0 weighs exp(-0.5) ≈ 0.61, and the same fix 5000 ms old weighs exp(-1.5) ≈ 0.22.
     */
    protected Location CalcLocation(Location newLocation) {
        locations.add(newLocation);
        // Trims the oldest entries, so at most the maxLocations newest fixes are averaged.
        if (locations.size() > maxLocations) {
            int s = locations.size();
            for (int i = maxLocations; i < s; i++) {
                locations.remove(0);
            }
        }
        Location ret = new Location(newLocation.getProvider());
        double lat = 0;
        double lng = 0;
        double acc = 0;
        double ac;
        double t = newLocation.getTime();
        double A = 20;
        double r;
        double w = 0;
        for (Location location : locations) {
            ac = location.getAccuracy();
            // Clamping to 1 m keeps the r / ac term from dividing by zero.
            if (ac < 1) ac = 1;
            double tv = t - location.getTime();
            r = Math.exp(-ac / A - (2 * tv / MILLIS_BETWEEN_LOCATIONS));
            lat += location.getLatitude() * r;
            lng += location.getLongitude() * r;
            acc += r / ac;
            w += r;
        }
        // Accuracy is the weighted harmonic mean: two equal-weight fixes of 5 m and 20 m give (0.2
        // + 0.05) / 2 = 0.125, so 1 / 0.125 = 8 m.
        acc = acc / w;
        acc = 1 / acc;
        lat = lat / w;
        lng = lng / w;
        ret.setLatitude(lat);
        ret.setLongitude(lng);
        ret.setAccuracy((float) acc);
        return ret;
    }

    public void addOnChangedListener(OnChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeOnChangedListener(OnChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calling start() again while tracking does nothing.
     */
    public void start() {
        if (!mTracking) {
            Log.d("ORIENTATION", "START");

            if (mPowerManager != null) {
                wl = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"YotaMap");
                // A timed acquire, so the lock lets go by itself after 1000 ms.
                wl.acquire(1000);
                Log.d("ORIENTATION", "Wakelock new: " + wl);
            }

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
                mSensorManager.registerListener(
                        mSensorListener,
                        mSensorManager
                                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_UI);

            // The passive last-known fix becomes mLocation whatever its age, but only one under 30
            // minutes old sets the declination field.
            Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (lastKnown != null) {
                mLocation = lastKnown;
                long locationAge = System.currentTimeMillis() - lastKnown.getTime();
                if (locationAge < MAX_LOCATION_AGE_MILLIS) {
                    updateGeomagneticField();
                }
            }
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            // Only enabled providers are returned. Each gets minimum time and distance 0, so fixes
            // come as fast as it can deliver them.
            List<String> providers = mLocationManager.getProviders(criteria, true);
            for (String provider : providers) {
                if (!mLocationManager.isProviderEnabled(provider)) {
                    Log.i("LOCATION","Provider "+provider+" is not ENABLED!!!");
                }
                Log.i("LOCATION", provider + " milis: 0");
                bMaxRate=true;
                mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);

            }
            mTracking = true;
        }
    }

    public void stop() {
        if (mTracking) {
            Log.d("ORIENTATION", "STOP");
                mSensorManager.flush(mSensorListener);
                mSensorManager.unregisterListener(mSensorListener);
                mLocationManager.removeUpdates(mLocationListener);

            mTracking = false;
            if (wl != null) {
                Log.d("ORIENTATION", "Wakelock release: " + wl);
                // The 1000 ms timed lock has usually expired by now, and releasing an unheld lock
                // throws, which the empty catch absorbs.
                try {
                    wl.release();
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean hasInterference() {
        return mHasInterference;
    }

    public boolean hasLocation() {
        return mLocation != null;
    }

    public float getHeading() {
        return mHeading;
    }

    public float getPitch() {
        return mPitch;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void updateLocation() {

    }

    public Location getLocationWithApproximation() {
        return mLocation;
    }

    private static final long MAX_LOCATION_AGE_MILLIS = TimeUnit.MINUTES.toMillis(30);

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

    private void notifyAccuracyChanged() {
        for (OnChangedListener listener : mListeners) {
            listener.onAccuracyChanged(this);
        }
    }

    /**
     * Requires a non-null mLocation; both callers invoke it right after storing a non-null fix.
     */
    private void updateGeomagneticField() {
        mGeomagneticField = new GeomagneticField((float) mLocation.getLatitude(),
                (float) mLocation.getLongitude(),
                (float) mLocation.getAltitude(),
                mLocation.getTime());
    }

    /**
     * Adding the declination turns a magnetic heading into a true one; with no field yet, the
     * heading stays magnetic.
     */
    private float computeTrueNorth(float heading) {
        if (mGeomagneticField != null) {
            return heading + mGeomagneticField.getDeclination();
        } else {
            return heading;
        }
    }

    /**
     * Each callback receives the manager and reads heading, pitch, location or interference from
     * it. onAccuracyChanged fires after hasInterference() has been updated.
     */
    public static interface OnChangedListener {
        public abstract void onLocationChanged(OrientManager om);

        public abstract void onOrientationChanged(OrientManager om);

        public abstract void onAccuracyChanged(OrientManager om);
    }
}
