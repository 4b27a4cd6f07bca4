/*
 * Starts ZennebexShakePhoneService when any broadcast reaches this receiver, but only if the app's
 * device admin component is active. The action of the incoming intent is never checked.
 */
package com.zennebex.shakelock;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DeviceBootReceiver extends BroadcastReceiver {
    DevicePolicyManager mDevicePolicyManager;
    ComponentName mComponentName;

    @Override
    public void onReceive(Context context, Intent intent) {
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mComponentName = new ComponentName(context, ZennebexDeviceAdministrator.class);
        // Without active admin the service could not lock the screen, so it is not started.
        boolean active = mDevicePolicyManager.isAdminActive(mComponentName);
        if (active) {
            Intent iService = new Intent(context, ZennebexShakePhoneService.class);
            context.startService(iService);
        }
    }
}
