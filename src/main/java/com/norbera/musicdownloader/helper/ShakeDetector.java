/*
 * Turns accelerometer readings into numbered shake events. Each reading is divided by gravity to
 * get g per axis, and the length of that vector is compared with shakeThreshold. Shakes less than
 * 500 ms after the last counted one are dropped, and a gap of more than 3 s restarts the count. A
 * quick series therefore reaches the listener as 1, 2, 3. Nothing is reported until a listener is
 * set.
 */
package com.norbera.musicdownloader.helper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    // acceleration in g above which a movement counts as a shake
    public static float shakeThreshold = 3.0f;
    private ShakeListener listener;
    private int shakeCount;
    private long lastShakeTime;


    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && this.listener != null) {
            float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
            float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
            // At rest the magnitude is about 1 g, so the default of 3 needs roughly three times
            // gravity. The threshold is static and shared by every instance.
            if (((float) Math.sqrt(
                    ((gX * gX) + ((event.values[1] / SensorManager.GRAVITY_EARTH) * (event.values[1] / SensorManager.GRAVITY_EARTH)) + (gZ * gZ)))) > shakeThreshold) {
                long currentTimeMillis = System.currentTimeMillis();
                // ignore shakes closer than 500 ms, restart counting after 3 s
                if (this.lastShakeTime + 500 <= currentTimeMillis) {
                    if (this.lastShakeTime + 3000 < currentTimeMillis) {
                        this.shakeCount = 0;
                    }
                    this.lastShakeTime = currentTimeMillis;
                    this.shakeCount++;
                    // The count passed is the number of shakes in the current series, not a
                    // running total.
                    this.listener.onShake(this.shakeCount);
                }
            }
        }
    }

    public interface ShakeListener {
        void onShake(int count);
    }
}
