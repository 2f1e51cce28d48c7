/*
 * Unit tests for OrientManager, built on the Robolectric sensor and location managers with null as
 * the third argument. They check the GPS request schedule, the heading from rotation-vector events
 * and the interference flag set by sensor accuracy. They also check the dead-reckoning fields,
 * which linear acceleration moves and a fix resets, and the weighting in CalcLocation. Fixes go
 * through simulateLocation plus an idle of the main looper. Sensor events either go to all
 * listeners or straight to the first registered one.
 */
package com.cymefen.yotamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * New for each test, so no fix history or tracking state carries over between tests.
     */
    private final OrientManager om = new OrientManager(sm, lm, null);

    private static Location fix(double lat, double lng, float accuracy, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(accuracy); l.setTime(time);
        return l;
    }

    private void send(Location l) {
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void tracksAtFullRateUntilAFixUnder50mThenAtTheInterval() {
        om.start();
        assertTrue(om.isTracking());
        List<android.location.LocationRequest> gps = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        // An interval of 0 asks for updates as fast as the provider gives them. An 80 m fix keeps
        // that; a 20 m fix, under 50, switches the same single listener to 10000 ms.
        assertEquals(0, gps.get(gps.size() - 1).getIntervalMillis());
        send(fix(55.75, 37.62, 80, System.currentTimeMillis()));
        assertEquals(80f, om.getLocation().getAccuracy(), 0);
        gps = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(0, gps.get(gps.size() - 1).getIntervalMillis());
        send(fix(55.75, 37.62, 20, System.currentTimeMillis()));
        gps = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(10000, gps.get(gps.size() - 1).getIntervalMillis());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        om.stop();
        assertFalse(om.isTracking());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test public void headingInterferenceAndDeadReckoning() throws Exception {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The acceleration sensor is never added to the manager, so its events are passed straight
        // to the listener.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(rotation);
        shadowOf(sm).addSensor(magnet);
        om.start();
        float h = (float) Math.sqrt(0.5);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0, 0, h, h}).setTimestamp(1).build());
        assertEquals(270f, om.getHeading(), 0.01f);
        SensorEventListener listener = shadowOf(sm).getListeners().get(0);
        // Medium accuracy on the magnetic sensor sets the flag. High accuracy on the rotation
        // sensor leaves it set; only high accuracy on the magnetic sensor clears it.
        listener.onAccuracyChanged(magnet, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertTrue(om.hasInterference());
        listener.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertTrue(om.hasInterference());
        listener.onAccuracyChanged(magnet, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertFalse(om.hasInterference());

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0, 0, 0, 1}).setTimestamp(2).build());
        Location moving = fix(55.75, 37.62, 20, System.currentTimeMillis());
        moving.setSpeed(10);
        moving.setBearing(90);
        send(moving);
        // A fix at 10 m/s with bearing 90 gives x speed 10 and y speed 0, so x points east here.
        assertEquals(10, om.mSpeedX, 1e-6);
        assertEquals(0, om.mSpeedY, 1e-6);
        // The sleeps give each acceleration event real elapsed time. A 1 m/s² push along x then
        // moves the position delta and raises the x speed above 10.
        Thread.sleep(20);
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {1, 0, 0}).setTimestamp(3).build());
        assertTrue(om.mDeltaX > 0.1);
        assertTrue(om.mSpeedX > 10);
        Thread.sleep(20);
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {6, 0, 0}).setTimestamp(4).build());
        // After a 6 m/s² event, the x speed stops changing, even for the following 1 m/s² event.
        double frozen = om.mSpeedX;
        Thread.sleep(20);
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {1, 0, 0}).setTimestamp(5).build());
        assertEquals(frozen, om.mSpeedX, 0);
        send(moving);
        // A new fix resets the accumulated delta to 0.
        assertEquals(0, om.mDeltaX, 0);
    }

    @Test public void calcLocationWeighsByAccuracyAndAgeWithAHarmonicAccuracy() {
        long t = 1_000_000;
        // The expected values use weights of exp(−accuracy/20) × exp(−age in seconds/5). The lone
        // first fix returns itself. Accuracies 10 and 40 weigh 0.6065 and 0.1353, giving latitude
        // about 10.365 and a weighted harmonic accuracy of about 11.585.
        Location a = om.CalcLocation(fix(10, 20, 10, t));
        assertEquals(10, a.getLatitude(), 1e-9);
        assertEquals(10, a.getAccuracy(), 1e-4);
        Location b = om.CalcLocation(fix(12, 22, 40, t));
        double r1 = Math.exp(-0.5), r2 = Math.exp(-2);
        assertEquals((10 * r1 + 12 * r2) / (r1 + r2), b.getLatitude(), 1e-9);
        assertEquals((r1 + r2) / (r1 / 10 + r2 / 40), b.getAccuracy(), 1e-3);
        // Ten seconds later the older weights shrink by exp(−2). The 0.5 m fix is weighed as
        // exp(−1/20), as if its accuracy were 1 m.
        Location c = om.CalcLocation(fix(14, 24, 0.5f, t + 10000));
        double r3 = Math.exp(-1 / 20.0);
        r1 *= Math.exp(-2); r2 *= Math.exp(-2);
        assertEquals((10 * r1 + 12 * r2 + 14 * r3) / (r1 + r2 + r3), c.getLatitude(), 1e-9);
        // After ten more fixes at one point, the result is that point within 1e-9, so the earlier
        // fixes no longer count at all rather than merely counting less.
        for (int i = 0; i < 10; i++) c = om.CalcLocation(fix(50, 60, 10, t + 10000));
        assertEquals(50, c.getLatitude(), 1e-9);
    }
}
