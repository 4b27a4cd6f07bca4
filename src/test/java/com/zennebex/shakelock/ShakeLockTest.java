/*
 * Checks shake-to-lock under Robolectric. Every test gets an active admin and an accelerometer,
 * boots the app with a broadcast, builds the service from the intent the boot receiver started,
 * and feeds synthetic accelerometer events. A lock shows up as the keyguard's locked flag and
 * vibration as the shadow vibrator's recorded milliseconds, and both are reset around each
 * reading. The tests cover boot, the admin's policy, the lock threshold and vibration, shake
 * counting and sensitivity, the call guard, and cleanup on screen and destroy events.
 */
package com.zennebex.shakelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ShakeLockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPrefs myPrefs = new MyPrefs(app);
    private final DevicePolicyManager devicePolicyManager =
            (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = new ComponentName(app, ZennebexDeviceAdministrator.class);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

    {
        // Runs for every test instance, so each test starts with the admin active and an
        // accelerometer the service can find; tests that need no admin remove it themselves.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    /**
     * Idling the main looper after sending delivers the broadcast at once, so receivers have acted
     * before the caller checks.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone boots; gives the service that the boot receiver started, if any. */
    private Intent boot() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Null when the boot receiver started nothing; otherwise the recorded intent is taken off
        // the queue, so each call sees only its own boot.
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<ZennebexShakePhoneService> startService() {
        return Robolectric.buildService(ZennebexShakePhoneService.class, boot()).create().startCommand(0, 1);
    }

    private SensorEvent reading(float g) {
        return SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, g * SensorManager.GRAVITY_EARTH})
                .build();
    }

    private long vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** Sends one reading to the accelerometer's listeners, tells whether it locked, then unlocks. */
    private boolean shakeLocks(float g) {
        ShadowVibrator.reset();
        shadowOf(sensorManager).sendSensorEventToListeners(reading(g));
        boolean locked = keyguard.isKeyguardLocked();
        // Clearing the flag after reading it lets the next call see a fresh lock.
        shadowOf(keyguard).setKeyguardLocked(false);
        return locked;
    }

    /** Boots with a new service, sends one reading, stops the service. */
    private boolean shakeLocksFromBoot(float g) {
        ServiceController<ZennebexShakePhoneService> service = startService();
        boolean locked = shakeLocks(g);
        // Destroying the service removes its sensor listener, so a later reading reaches only the
        // next service's detector.
        service.destroy();
        return locked;
    }

    @Test
    public void bootStartsServiceOnlyWithActiveAdmin() {
        assertEquals(new ComponentName(app, ZennebexShakePhoneService.class), boot().getComponent());
        devicePolicyManager.removeActiveAdmin(admin);
        assertNull(boot());
    }

    @Test
    public void deviceAdminUsesForceLock() throws Exception {
        // Finds this package's receiver for the admin-enabled action, with its metadata, which
        // DeviceAdminInfo parses to learn the declared policies.
        DeviceAdminInfo info = new DeviceAdminInfo(app, app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0));
        assertEquals(admin, info.getComponent());
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }

    @Test
    public void shakeLocksAndVibrates() {
        // At the default sensitivity 2.5 g must lock with a 100 ms vibration, and 2.3 g must
        // neither lock nor vibrate.
        assertTrue(shakeLocksFromBoot(2.5f));
        assertEquals(100, vibrated());
        assertFalse(shakeLocksFromBoot(2.3f));
        assertEquals(0, vibrated());

        myPrefs.setVibratorActive(false);
        assertTrue(shakeLocksFromBoot(2.5f));
        assertEquals(0, vibrated());

        myPrefs.setVibratorActive(true);
        startService();
        // The admin is removed while the service is already running, so the shake itself must find
        // no admin and neither lock nor vibrate.
        devicePolicyManager.removeActiveAdmin(admin);
        assertFalse(shakeLocks(2.5f));
        assertEquals(0, vibrated());
    }

    @Test
    public void detectorCountsShakes() throws Exception {
        List<Integer> counts = new ArrayList<>();
        ZennebexShakeDetector detector = new ZennebexShakeDetector(app);
        // This reading comes before any listener is set; together with the pauses of 1.1 s and 3.1
        // s, the five readings must yield the callbacks 1, 2, 1.
        detector.onSensorChanged(reading(3));
        detector.setOnShakeListener(counts::add);
        detector.onSensorChanged(reading(3));
        detector.onSensorChanged(reading(3));
        Thread.sleep(1100);
        detector.onSensorChanged(reading(3));
        Thread.sleep(3100);
        detector.onSensorChanged(reading(3));
        assertEquals(List.of(1, 2, 1), counts);

        // 1.8 g + 0.15 g a step of sensitivity; a new detector has no recent shake to ignore.
        for (int sensitivity : new int[] {0, 10}) {
            myPrefs.setSensitivityValue(sensitivity);
            for (float above : new float[] {-0.05f, 0.05f}) {
                // At sensitivity 0 the readings 1.75 g and 1.85 g straddle 1.8 g, and at 10 the
                // readings 3.25 g and 3.35 g straddle 3.3 g; only the upper one of each pair
                // reports, each with a count of 1.
                detector = new ZennebexShakeDetector(app);
                detector.setOnShakeListener(counts::add);
                detector.onSensorChanged(reading(1.8f + 0.15f * sensitivity + above));
            }
        }
        assertEquals(List.of(1, 2, 1, 1, 1), counts);
    }

    @Test
    public void callGuardBlocksLockDuringCall() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the call-guard preference still off, an off-hook call does not stop the lock.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(shakeLocksFromBoot(3));

        myPrefs.setLockDisableDuringCall(true);
        assertFalse(shakeLocksFromBoot(3));
        // With the guard on, ringing blocks like off-hook, and only idle lets the shake lock.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(shakeLocksFromBoot(3));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(shakeLocksFromBoot(3));
    }

    @Test
    public void screenOffPausesDetectionAndDestroyUnregisters() {
        ServiceController<ZennebexShakePhoneService> service = startService();
        // While the screen is off a 3 g shake must not lock; the screen-on broadcast resumes
        // detection.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(shakeLocks(3));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(shakeLocks(3));

        service.startCommand(0, 2); // started again, e.g. at boot while already running
        // One destroy after two starts must leave no sensor listener and no screen receiver, so a
        // repeated start must not register a second time.
        service.destroy();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(
                wrapper -> wrapper.broadcastReceiver instanceof ZennebexShakePhoneService.DisplayScreenOnOffReceiver));
    }
}
