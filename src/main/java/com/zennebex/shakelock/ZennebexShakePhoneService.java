/*
 * Runs a started service that locks the device when the accelerometer reports a shake.
 * onStartCommand builds the chain: a ZennebexShakeDetector listens to the accelerometer, its
 * listener applies the during-call preference, and each accepted shake goes through
 * handleShakeEvent to lockMobScreen. A screen on/off receiver registered at the same time removes
 * the sensor listener while the screen is off and adds it back when the screen turns on. onDestroy
 * undoes both registrations.
 */
package com.zennebex.shakelock;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

public class ZennebexShakePhoneService extends Service {

    private DevicePolicyManager myDevicePolicyManager;
    private ComponentName myComponentName;
    private SensorManager mySensorManager;
    private Sensor myAccelerometer;
    private ZennebexShakeDetector myShakeDetector;
    DisplayScreenOnOffReceiver screenOnOffReceiver;
    Vibrator vibrator = null;
    MyPrefs myPrefs;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service runs only through startService, as
        // DeviceBootReceiver starts it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All setup happens here rather than in onCreate, so every startService call rebuilds the
        // prefs, detector and receiver, after undoing the registrations of the previous call.
        if (myShakeDetector != null) {
            mySensorManager.unregisterListener(myShakeDetector);
            unregisterReceiver(screenOnOffReceiver);
        }
        myPrefs=new MyPrefs(getApplicationContext());
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        myDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        myComponentName = new ComponentName(getApplicationContext(), ZennebexDeviceAdministrator.class);

        // ShakeDetector initialization
        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        myAccelerometer = mySensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        myShakeDetector = new ZennebexShakeDetector(getApplicationContext());

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        myShakeDetector
                .setOnShakeListener(new ZennebexShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake(int count) {
                        // A shake locks the device when the during-call option is off. When the
                        // option is on, a shake locks only while CALL_STATE_IDLE holds, so ringing
                        // and active calls block it.
                        if(!myPrefs.isLockDisableDuringCall()||telephonyManager.getCallState()==TelephonyManager.CALL_STATE_IDLE) {
                            handleShakeEvent(count);
                        }
                    }
                });
        mySensorManager.registerListener(myShakeDetector, myAccelerometer, SensorManager.SENSOR_DELAY_UI);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOffReceiver = new DisplayScreenOnOffReceiver();
        registerReceiver(screenOnOffReceiver, intentFilter);

        // return start sticky so if it is killed by android, it will be restarted with Intent null
        return START_STICKY;
    }

    private void handleShakeEvent(int count) {

        // The detector counts from 1 after each reset, so this test passes for every shake it
        // reports, and a single shake locks.
        if (count >= 1) {
            lockMobScreen();
        }
    }


    private void lockMobScreen() {
        // lockNow needs this component to be an active device admin, so the lock is skipped if
        // admin rights were revoked after the service started.
        boolean active = myDevicePolicyManager.isAdminActive(myComponentName);
        if (active) {
            myDevicePolicyManager.lockNow();
              if(myPrefs.isVibratorActive()){
                  vibrator.vibrate(100);
              }
        }
    }

    @Override
    public void onDestroy() {
        // This undoes the registrations made by the last onStartCommand.
        mySensorManager.unregisterListener(myShakeDetector);
        unregisterReceiver(screenOnOffReceiver);
        super.onDestroy();
    }

    public class DisplayScreenOnOffReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenUnLocked();
            }
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                screenLocked();
            }

        }

    }

    public void screenUnLocked(){

        // This runs when the display turns on, not when the keyguard is dismissed, so shakes are
        // detected again even on the lock screen.
        mySensorManager.registerListener(myShakeDetector, myAccelerometer, SensorManager.SENSOR_DELAY_UI);


    }
    public void screenLocked(){


        // No shakes are seen while the screen is off. The detector keeps its last shake time, so
        // its one-second gap and three-second reset still count from that time.
        mySensorManager.unregisterListener(myShakeDetector);
    }

}
