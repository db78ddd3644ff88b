/*
 * Rebuilds the adhan alarm chain whenever its broadcast arrives, whatever the action, by
 * delegating entirely to Scheduler.reschedule.
 */
package com.ixvifen.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the adhan alarms when the broadcast arrives (e.g. after a reboot). */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Scheduler.reschedule(context);
    }
}
