/*
 * Starts BatteryService as a foreground service for any broadcast it receives, since the intent's
 * action is never checked.
 */
package com.selveno.batterysaver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selveno.batterysaver.service.BatteryService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BatteryService.class);
        context.startForegroundService(service);
    }
}
