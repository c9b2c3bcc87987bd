/*
 * Robolectric test that BatteryService, once started, runs in the foreground with a notification
 * on MainApplication's channel. It also checks that the service listens for battery changes, shown
 * by the armed flag being set after a CHARGING broadcast.
 */
package com.selveno.batterysaver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.selveno.batterysaver.MainActivity;
import com.selveno.batterysaver.MainApplication;
import com.selveno.batterysaver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {

    @Test
    public void startedServiceIsInTheForegroundAndHearsTheBattery() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryService service = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1).get();

        // The notification is expected to carry the title "Service", the text "Battery Saver", the
        // leaf icon, and a content intent that opens MainActivity. getSavedIntent reads the intent
        // wrapped in the PendingIntent.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainApplication.CHANNEL_ID, notification.getChannelId());
        assertEquals("Service", shadowOf(notification).getContentTitle());
        assertEquals("Battery Saver", shadowOf(notification).getContentText());
        assertEquals(R.drawable.baseline_energy_savings_leaf_24, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Android delivers ACTION_BATTERY_CHANGED only to receivers registered at runtime, so the
        // armed flag proves the service registered one.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("app", 0).getBoolean("battery_armed", false));
    }
}
