/*
 * Handles the two custom broadcasts that drive the alarm chain. A top-up broadcast only rebuilds
 * the schedule. An adhan broadcast is checked against the master switch, the per-prayer toggle and
 * a one-minute duplicate guard. It is then logged with its timing and exact-alarm state, and the
 * foreground playback service is started, with a notification as the fallback. Every path that
 * handles an adhan ends in Scheduler.reschedule, so the next alarm is armed even when this one is
 * skipped.
 */
package com.ixvifen.adhan;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the scheduled alarm (and the top-up job) and starts the adhan service.
 * After handling an alarm it always schedules the NEXT one, so the chain keeps going.
 */
public class AdhanReceiver extends BroadcastReceiver {

    /**
     * Both action strings must match what the scheduler puts on its PendingIntents; any other
     * action is ignored.
     */
    public static final String ACTION_ADHAN  = "com.ixvifen.adhan.ADHAN";
    public static final String ACTION_TOPUP  = "com.ixvifen.adhan.TOPUP";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_INDEX = "idx";
    public static final String EXTRA_SCHEDULED = "scheduled";

    @Override
    public void onReceive(Context context, Intent intent) {
        // All real work sits in handle so that any Throwable, not just an Exception, ends in a
        // recorded error and a fallback notification rather than a crashed receiver.
        try {
            handle(context, intent);
        } catch (Throwable t) {
            // Never let an unexpected error pass silently: record it and post the
            // best-effort fallback notification.
            Prefs p = Prefs.get(context);
            p.setLastError("خطأ غير متوقع في التنبيه: " + t.getClass().getSimpleName());
            // An empty name is passed because the intent may be what failed; a failure here is
            // swallowed so the catch itself cannot throw.
            try { SoundFallback.post(context, ""); } catch (Throwable ignored) {}
        }
    }

    private void handle(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();

        if (ACTION_TOPUP.equals(action)) {
            // Safety net: just rebuild the chain.
            Scheduler.reschedule(context);
            return;
        }

        if (!ACTION_ADHAN.equals(action)) return;

        // A missing index yields -1, and any negative index marks a test adhan that skips the
        // toggle and duplicate checks.
        int idx = intent.getIntExtra(EXTRA_INDEX, -1);
        long scheduledAt = intent.getLongExtra(EXTRA_SCHEDULED, 0L);
        boolean isTest = idx < 0;
        Prefs p = Prefs.get(context);

        // For scheduled (non-test) adhans: respect the master switch and the per-prayer toggle.
        if (!isTest && (!p.alerts() || !p.enabled(idx))) {
            // A skipped alarm still reschedules; without this, turning one prayer off would end
            // the whole chain.
            Scheduler.reschedule(context);
            return;
        }

        // Guard against a duplicate alarm for the same prayer: at most one adhan per prayer
        // within a one-minute window.
        if (!isTest) {
            AlertLog.Entry last = AlertLog.last(p.alertLog());
            // Only the newest log entry is compared. For example, if prayer 2 fired 40 seconds ago
            // and a second alarm for index 2 arrives, 40000 < 60000 and it is dropped.
            if (last != null && !last.test && last.prayerIdx == idx
                    && System.currentTimeMillis() - last.firedAt < 60_000L) {
                Scheduler.reschedule(context);
                return;
            }
        }
        // Exact alarms need no permission before Android 12, so treat them as allowed there.
        boolean exactGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A null AlarmManager is treated as not granted, so the log never overstates
            // exactness.
            exactGranted = am != null && am.canScheduleExactAlarms();
        } else {
            exactGranted = true;
        }

        // Only intents carrying a positive scheduled time are logged, because deltaSeconds would
        // be meaningless against 0.
        if (scheduledAt > 0) {
            p.setAlertLog(AlertLog.append(p.alertLog(),
                    new AlertLog.Entry(idx, scheduledAt, System.currentTimeMillis(), isTest, exactGranted)));
        }

        String name = intent.getStringExtra(EXTRA_NAME);
        if (name == null) name = "";

        // Start the foreground adhan service. If launching it fails, record the error and
        // fall back to an alert notification instead.
        boolean started = false;
        try {
            Intent svc = new Intent(context, AdhanService.class);
            svc.putExtra(EXTRA_NAME, name);
            // From API 26 a background start must use startForegroundService, which obliges the
            // service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
            started = true;
        } catch (Throwable t) {
            p.setLastError("تعذّر تشغيل خدمة الأذان (" + t.getClass().getSimpleName()
                    + ") — شغّلنا الأذان كإشعار بدالها");
        }
        if (!started) {
            SoundFallback.post(context, name);
        }

        // Runs after both success and fallback so the next adhan is always armed from this point.
        Scheduler.reschedule(context);
    }
}
