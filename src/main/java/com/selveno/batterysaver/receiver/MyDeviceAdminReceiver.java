package com.selveno.batterysaver.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Admin component checked by IgnitionHandler.lockScreen; lockNow runs only while it is active.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
    // Required but can be empty
}
