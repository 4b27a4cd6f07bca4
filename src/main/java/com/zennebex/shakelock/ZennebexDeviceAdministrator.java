package com.zennebex.shakelock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that the user enables in the phone's settings. Its force-lock policy lets the
 * shake service call lockNow; the base class does all the rest.
 */
public class ZennebexDeviceAdministrator extends DeviceAdminReceiver {
}
