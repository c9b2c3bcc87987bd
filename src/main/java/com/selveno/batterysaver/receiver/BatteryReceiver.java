/*
 * Turns battery-status broadcasts into actions: a charger connection turns airplane mode off, and
 * unplugging schedules a screen lock and airplane mode. State survives between broadcasts in the
 * "app" preferences as an armed flag, the last status, a cancel flag and an unplug counter. The
 * first charging or discharging status only arms the receiver. After that, each change of status
 * acts. The discharging callbacks are posted with delays from the default preferences and check
 * the cancel flag and counter before they act.
 */
package com.selveno.batterysaver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.selveno.batterysaver.MainActivity;
import com.selveno.batterysaver.SettingsActivity;
import com.selveno.batterysaver.helper.IgnitionHandler;

public class BatteryReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryReceiver";
    private static final String PREF_APP = "app";
    private static final String KEY_LAST_STATUS = "battery_last_status";
    private static final String KEY_ARMED = "battery_armed";
    /**
     * Set true on charging; pending discharging callbacks read it and then skip their action.
     */
    private static final String KEY_CANCEL_LOCK = "cancel_lock";
    /**
     * Rises by one on each unplug and is captured by that unplug's callbacks as a generation
     * token.
     */
    private static final String KEY_UNPLUG_COUNT = "unplug_count";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                return;

            // Using app-specific SharedPreferences (NOT PreferenceManager)
            SharedPreferences appPrefs =
                    context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);

            // Get battery status
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // A value of -1 means that no status has been stored yet; the status extra also falls
            // back to -1 when it is missing.
            int lastStatus = appPrefs.getInt(KEY_LAST_STATUS, -1);
            boolean armed = appPrefs.getBoolean(KEY_ARMED, false);

            Log.d(TAG, "status=" + status + " last=" + lastStatus + " armed=" + armed);

            // Arm only once a charging or discharging status has been seen
            if (!armed) {
                // Other statuses, such as full, leave the receiver unarmed and unrecorded. The
                // arming status triggers no action, so unplugging just after arming while charging
                // is the first event that acts.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_DISCHARGING) {

                    appPrefs.edit()
                            .putBoolean(KEY_ARMED, true)
                            .putInt(KEY_LAST_STATUS, status)
                            .apply();

                    Log.d(TAG, "Battery system armed");
                }
                return;
            }

            // Prevent duplicate status triggers
            if (status == lastStatus) {
                Log.d(TAG, "Duplicate status ignored");
                return;
            }

            // The status is stored before acting, so repeated broadcasts with the same status are
            // dropped. A pass through another status, as in charging→full→discharging, still
            // counts as a change.
            appPrefs.edit().putInt(KEY_LAST_STATUS, status).apply();

            // Delays in seconds from the settings
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);

            // Values are seconds; the second argument is passed to parseOrDefault as its default,
            // and the delays are multiplied by 1000 when posted.
            int delayAirplane =
                    SettingsActivity.parseOrDefault(prefs.getString("delay_airplane_mode", ""), 0);
            int delayLock =
                    SettingsActivity.parseOrDefault(prefs.getString("delay_lock_screen", ""), 2);

            Handler handler = new Handler(Looper.getMainLooper());

            switch (status) {

                // User starts charging-------------------------------------------------------------------
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    Log.d(TAG, "Charging → disable airplane mode");

                    // Airplane mode is turned off at once, with no delay.
                    appPrefs.edit().putBoolean(KEY_CANCEL_LOCK, true).apply();
                    // Chooses between the external-service intent and the Device provider call.
                    if (MainActivity.isHandheldDevice()){
                        IgnitionHandler.disableAirplaneModeHandheldDevice(context);
                    } else {
                        IgnitionHandler.disableAirplaneMode(context);
                    }
                    break;

                // User pulls out the charger-------------------------------------------------------------
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    Log.d(TAG, "Discharging → schedule actions");

                    // Cleared so the callbacks posted below run unless charging resumes first.
                    // Callbacks still pending from an earlier unplug see a newer count and return.
                    int unplug = appPrefs.getInt(KEY_UNPLUG_COUNT, 0) + 1;
                    appPrefs.edit().putBoolean(KEY_CANCEL_LOCK, false)
                            .putInt(KEY_UNPLUG_COUNT, unplug).apply();

                    // Example with delayLock 2: an unplug at t=0 makes the count 5, a replug at
                    // t=1 sets cancel, and an unplug at t=1.5 makes the count 6 and clears cancel.
                    // The first callback at t=2 sees 6≠5 and returns; the second locks at t=3.5.
                    handler.postDelayed(() -> {
                        if (appPrefs.getBoolean(KEY_CANCEL_LOCK, false)
                                || appPrefs.getInt(KEY_UNPLUG_COUNT, 0) != unplug) {
                            Log.d(TAG, "Lock cancelled (plugged in)");
                            return;
                        }
                        IgnitionHandler.lockScreen(context);
                    }, delayLock * 1000L);

                    // With the defaults of 0 and 2 seconds, this callback runs on the next looper
                    // turn, before the lock.
                    handler.postDelayed(() -> {
                        if (appPrefs.getBoolean(KEY_CANCEL_LOCK, false)
                                || appPrefs.getInt(KEY_UNPLUG_COUNT, 0) != unplug) {
                            Log.d(TAG, "Airplane cancelled (plugged in)");
                            return;
                        }
                        if (MainActivity.isHandheldDevice()){
                            IgnitionHandler.enableAirplaneModeHandheldDevice(context);
                        } else {
                            IgnitionHandler.enableAirplaneMode(context);
                        }
                    }, delayAirplane * 1000L);

                    break;
                //---------------------------------------------------------------------------------------

                default:
                    // Statuses such as full or not charging only update the stored last status.
                    Log.d(TAG, "Unhandled status: " + status);
            }
        } catch (Throwable t) {
            // Catching Throwable stops a fault from leaving onReceive; the new last status may
            // already have been saved.
            Log.e(TAG, "CRASH in BatteryReceiver", t);
        }
    }
}
