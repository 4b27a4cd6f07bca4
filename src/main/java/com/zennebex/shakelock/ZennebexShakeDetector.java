package com.zennebex.shakelock;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer readings into a running shake count. It reports each accepted shake to the
 * listener, which must be set or readings are ignored.
 */
public class ZennebexShakeDetector implements SensorEventListener {

    /*
     * Acceleration (in g) above which a movement counts as a shake
     */
    private  float shakeThresholdGravity;

    // Assume shake doesn't continue for more than 1 sec.
    private static final int SHAKE_SLOP_TIME_IN_MS = 1000;
    private static final int SHAKE_COUNT_RESET_TIME_IN_MS = 3000;

    private OnShakeListener myListener;
    private long myShakeTimestamp;
    private int myShakeCount;

    Context context;
    public void setOnShakeListener(final OnShakeListener onShakeListener) {
        this.myListener = onShakeListener;
    }

    public ZennebexShakeDetector(Context context) {
        this.context=context;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (myListener != null) {
            // get the change of the x,y,z values of the accelerometer
            final float x = sensorEvent.values[0];
            final float y = sensorEvent.values[1];
            final float z = sensorEvent.values[2];

            // normalize to standard gravity
            final float gsX = x / SensorManager.GRAVITY_EARTH;
            final float gsY = y / SensorManager.GRAVITY_EARTH;
            final float gsZ = z / SensorManager.GRAVITY_EARTH;
            // Sensitivity is re-read from prefs on every reading. The default 4 gives 0.15*4 =
            // 0.6, so the threshold is 1.8+0.6 = 2.4 g. Each step adds 0.15 g, so higher values
            // need harder shakes.
            shakeThresholdGravity=1.8f+0.15f*new MyPrefs(context).getSensitivityValue();
            // compute the magnitude of the acceleration in g
            float gForce =  (float) Math.sqrt(gsX * gsX + gsY * gsY + gsZ * gsZ);

            if (gForce > shakeThresholdGravity) {
                final long now = System.currentTimeMillis();
                // ignore shake events too close to each other (1000ms)
                if (myShakeTimestamp + SHAKE_SLOP_TIME_IN_MS > now) {
                    return;
                }

                // reset the shake count after 3 seconds of no shakes
                if (myShakeTimestamp + SHAKE_COUNT_RESET_TIME_IN_MS < now) {
                    myShakeCount = 0;
                }

                myShakeTimestamp = now;
                myShakeCount ++;
                myListener.onShake(myShakeCount);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    public interface OnShakeListener {
        public void onShake(int count);
    }
}
