/*
 * Robolectric tests for how the app reacts to battery status. Before each test the platform
 * provider is registered and BatteryService is created and started; the service is expected to
 * register the receiver. Each test then sends ACTION_BATTERY_CHANGED broadcasts and moves the main
 * looper's fake clock. It then checks airplane mode, the lock state or the stored armed flag.
 * battery runs only the tasks that are due now, while after advances the clock so that delayed
 * tasks run once their time comes.
 */
package com.selveno.batterysaver.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.selveno.batterysaver.service.BatteryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

import platform.DevicePlatformProvider;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {

    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startService() {
        // The provider's setAirplaneMode writes Settings.Global.AIRPLANE_MODE_ON, which
        // airplaneMode reads back.
        Robolectric.setupContentProvider(DevicePlatformProvider.class, "com.selveno.devtools.device");
        // startCommand passes 0 as flags and 1 as startId.
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
    }

    private void battery(int status) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void after(int millis) {
        // idleFor moves the paused looper's clock forward and runs the tasks whose time has come,
        // so delays can be checked to the millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int airplaneMode() {
        return Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    private boolean locked() {
        return app.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    private void activateAdmin() {
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
    }

    @Test
    public void firstStatusOnlyArmsAndARepeatIsIgnored() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        battery(CHARGING);
        assertTrue(app.getSharedPreferences("app", 0).getBoolean("battery_armed", false));
        assertEquals(1, airplaneMode());

        battery(CHARGING);
        assertEquals(1, airplaneMode());
    }

    @Test
    public void unplugTurnsAirplaneModeOnThenLocksAfterTheSetDelays() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("delay_airplane_mode", "1").putString("delay_lock_screen", "3").commit();
        activateAdmin();
        battery(CHARGING);
        battery(DISCHARGING);

        after(999);
        assertEquals(0, airplaneMode());
        after(1);
        assertEquals(1, airplaneMode());
        assertFalse(locked());
        after(2000);
        assertTrue(locked());
    }

    @Test
    public void unplugWithoutAdminTurnsAirplaneModeOnButDoesNotLock() {
        battery(CHARGING);
        battery(DISCHARGING);
        after(2000);
        assertEquals(1, airplaneMode());
        assertFalse(locked());
    }

    @Test
    public void plugInBeforeTheDelaysCancelsBoth() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("delay_airplane_mode", "5").commit();
        activateAdmin();
        battery(DISCHARGING);
        battery(CHARGING);
        battery(DISCHARGING);
        after(1000);
        battery(CHARGING);

        after(10000);
        assertEquals(0, airplaneMode());
        assertFalse(locked());
    }

    @Test
    public void handheldModelsSwitchAirplaneModeThroughTheShutdownApp() {
        ShadowBuild.setModel("ALGIZ_RT8");
        battery(CHARGING);
        battery(DISCHARGING);
        Intent enable = shadowOf(app).getNextStartedService();
        assertEquals("com.handheldgroup.shutdown.AIRPLANE_MODE", enable.getAction());
        assertTrue(enable.getBooleanExtra("enable", false));

        battery(CHARGING);
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("enable", true));
    }
}
