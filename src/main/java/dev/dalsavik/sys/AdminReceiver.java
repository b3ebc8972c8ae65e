package dev.dalsavik.sys;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin receiver. Being an active admin lets the app lock the screen now
 * (DevicePolicyManager.lockNow) when the side button asks the device to sleep.
 */
public final class AdminReceiver extends DeviceAdminReceiver {
}
