/*
 * Drives the app end to end under Robolectric, configured by system properties. It writes the
 * chosen preferences, may activate the device admin, sets the call state and installs an
 * accelerometer, then sends a boot broadcast. If the boot receiver started a service, that intent
 * is used to create and start ZennebexShakePhoneService. Each -Dreadings entry is then played as a
 * screen broadcast or as one accelerometer event, printing whether the keyguard locked and how
 * long the vibrator ran.
 */
package com.zennebex.shakelock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The program's start on a phone, played by Robolectric: the user enables the device admin, the
 * phone boots and runs the service that was asked for, and the accelerometer delivers the readings
 * of -Dreadings (g, optionally @ms waited before; off and on turn the screen off and on).
 * Run: mvn -q test -Dtest=ShakeLockExample -Dreadings=3,3@200,1,3@1500
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeLockExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyPrefs myPrefs = new MyPrefs(app);
        // Each preference is written only when its property is given, so absent properties leave
        // MyPrefs as it is; Boolean.getBoolean is true only for the text true, ignoring case.
        if (System.getProperty("sensitivity") != null) {
            myPrefs.setSensitivityValue(Integer.getInteger("sensitivity"));
        }
        if (System.getProperty("vibrate") != null) {
            myPrefs.setVibratorActive(Boolean.getBoolean("vibrate"));
        }
        if (System.getProperty("lockDisableDuringCall") != null) {
            myPrefs.setLockDisableDuringCall(Boolean.getBoolean("lockDisableDuringCall"));
        }
        // Any value but the exact text false, including no property at all, activates the admin;
        // with -Dadmin=false boot starts no service and the run ends.
        if (!"false".equals(System.getProperty("admin"))) {
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setActiveAdmin(new ComponentName(app, ZennebexDeviceAdministrator.class));
        }
        // Unknown values fall through to idle, so only ringing and offhook change the call state.
        String call = System.getProperty("call", "idle");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(
                call.equals("ringing") ? TelephonyManager.CALL_STATE_RINGING
                        : call.equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK
                        : TelephonyManager.CALL_STATE_IDLE);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the queued broadcast, so the boot receiver has run
        // before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("boot: " + (started == null ? "no service started"
                : "started " + started.getComponent().getClassName()));
        if (started == null) {
            return;
        }
        // Robolectric only records the start request, so the service is built from that intent
        // here, and create and startCommand run its lifecycle.
        Robolectric.buildService(ZennebexShakePhoneService.class, started).create().startCommand(0, 1);

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With no -Dreadings a single 3 g reading is played. An entry like 3@200 splits at @ into
        // a value and a pause, so it sleeps 200 ms and then sends 3 g.
        for (String reading : System.getProperty("readings", "3").split(",")) {
            if (reading.equals("off") || reading.equals("on")) {
                screen(app, reading.equals("on"));
                System.out.println(reading + ": screen " + reading);
                continue;
            }
            String[] parts = reading.split("@");
            if (parts.length > 1) {
                Thread.sleep(Long.parseLong(parts[1]));
            }
            // Clears the previous reading's recorded vibration so the printed milliseconds belong
            // to this one.
            ShadowVibrator.reset();
            // The whole reading goes on the z axis, scaled from g to m/s², so 3 becomes about
            // 29.4.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[] {0, 0, Float.parseFloat(parts[0]) * SensorManager.GRAVITY_EARTH}).build());
            boolean locked = keyguard.isKeyguardLocked();
            long vibrated = shadowOf(vibrator).getMilliseconds();
            System.out.println(reading + " g: " + (locked ? "locked" : "not locked") + ", "
                    + (vibrated > 0 ? "vibrated " + vibrated + " ms" : "no vibration"));
            // After a lock the screen is cycled off and on and the flag is cleared, so the next
            // reading starts from an unlocked, lit phone.
            if (locked) {
                screen(app, false);
                screen(app, true);
                shadowOf(keyguard).setKeyguardLocked(false);
            }
        }
    }

    /**
     * Sends a screen broadcast and idles the main looper so its receivers run before the next
     * reading.
     */
    private static void screen(Application app, boolean on) {
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
