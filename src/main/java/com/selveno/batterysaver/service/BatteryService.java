/*
 * Keeps a battery-change receiver registered for as long as this service runs as a foreground
 * service. onCreate registers the receiver and onDestroy unregisters it, so the two must stay
 * paired. Each start command posts the ongoing notification that keeps the service in the
 * foreground.
 */
package com.selveno.batterysaver.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.selveno.batterysaver.MainActivity;
import com.selveno.batterysaver.MainApplication;
import com.selveno.batterysaver.R;
import com.selveno.batterysaver.receiver.BatteryReceiver;

public class BatteryService extends Service {
    BatteryReceiver batteryReceiver;
    IntentFilter intentFilter;

    @Override
    public void onCreate() {
        super.onCreate();
        intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        // Battery-changed broadcasts reach only receivers registered at runtime, so the receiver
        // is registered here and not in the manifest.
        registerReceiver(batteryReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, MainApplication.CHANNEL_ID)
            .setContentTitle("Service")
            .setContentText("Battery Saver")
            .setSmallIcon(R.drawable.baseline_energy_savings_leaf_24)
            .setContentIntent(pendingIntent)
            .build();

        // The ID must be non-zero. Repeated starts reuse it, so they replace one notification
        // instead of adding more.
        startForeground(1, notification);

        // After the system kills the service, it recreates it and calls this method with a null
        // intent. That is harmless because the intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses all bind requests.
        return null;
    }
}
