/*
 * Locks the screen and switches airplane mode, each in two variants. One variant uses platform
 * calls: the device-admin lockNow, or the Device provider's setAirplaneMode. The other sends an
 * explicit service intent to an external shutdown package, and the action string picks the
 * operation. The intent variants catch and log every failure, so callers never see an exception.
 * The platform variants catch nothing and let exceptions reach the caller.
 */
package com.selveno.batterysaver.helper;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selveno.batterysaver.receiver.MyDeviceAdminReceiver;
import com.selveno.devtools.device.Device;

public class IgnitionHandler {

    private static final String TAG_LOCK_SCREEN = "LockScreenPolicy";
    private static final String TAG_AIRPLANE_MODE = "EnableAirplaneMode";

    public static void lockScreen(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        ComponentName admin =
                new ComponentName(context, MyDeviceAdminReceiver.class);

        // lockNow needs this app to be an active device admin through MyDeviceAdminReceiver; when
        // it is not, the method does nothing and logs nothing.
        if (dpm.isAdminActive(admin)) {
            dpm.lockNow();
        }
    }

    public static void lockScreenHandheldDevice(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.handheldgroup.shutdown.SLEEP");
            intent.setPackage("com.handheldgroup.shutdown");

            Log.d(TAG_LOCK_SCREEN, "Starting SLEEP service...");
            // startService returns null instead of throwing when no matching service exists, so
            // the SUCCESS log below only means that no exception was raised.
            context.startService(intent);
            Log.d(TAG_LOCK_SCREEN, "SLEEP service call SUCCESS");

        } catch (SecurityException se) {
            Log.e(TAG_LOCK_SCREEN, "SecurityException: no permission for SLEEP service", se);
        } catch (IllegalStateException ise) {
            Log.e(TAG_LOCK_SCREEN, "IllegalStateException (background start blocked)", ise);
        } catch (Exception e) {
            // The specific catches must come before this one, because a later, narrower catch
            // would be unreachable and would not compile.
            Log.e(TAG_LOCK_SCREEN, "Unexpected error in lockScreen()", e);
        }
    }

    public static void enableAirplaneMode(Context context) {
        // Each call builds a new Device, which resolves its provider authority again in its
        // constructor.
        Device device = new Device(context);
        device.setAirplaneMode(true);
    }

    public static void disableAirplaneMode(Context context) {
        Device device = new Device(context);
        device.setAirplaneMode(false);
    }

    public static void enableAirplaneModeHandheldDevice(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.handheldgroup.shutdown.AIRPLANE_MODE");
            intent.setPackage("com.handheldgroup.shutdown");
            // The boolean extra "enable" chooses on or off; the disable variant sends the same
            // action with false.
            intent.putExtra("enable", true);

            Log.d(TAG_AIRPLANE_MODE, "Enabling airplane mode...");
            context.startService(intent);

        } catch (Throwable t) {
            Log.e(TAG_AIRPLANE_MODE, "Error in enableAirplaneMode()", t);
        }
    }

    public static void disableAirplaneModeHandheldDevice(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.handheldgroup.shutdown.AIRPLANE_MODE");
            intent.setPackage("com.handheldgroup.shutdown");
            intent.putExtra("enable", false);

            Log.d(TAG_AIRPLANE_MODE, "Disabling airplane mode...");
            context.startService(intent);

        } catch (Throwable t) {
            Log.e(TAG_AIRPLANE_MODE, "Error in disableAirplaneMode()", t);
        }
    }
}
