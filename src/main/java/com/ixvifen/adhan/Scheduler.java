/*
 * Turns the computed alert plan into AlarmManager alarms. reschedule first cancels every slot an
 * earlier run could have used, plus the top-up alarm. It then asks planFor for fresh items built
 * from Prefs and gives each its own slot up to MAX_ALARMS. Finally it arms a top-up for 00:10
 * tomorrow and records the first item and the count in Prefs. Slots differ by data URI and request
 * code, so each holds at most one pending broadcast. setAlarm picks the alarm kind and turns
 * failures into a stored message instead of an exception.
 */
package com.ixvifen.adhan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Owns every AlarmManager call. For each upcoming alert it schedules an exact alarm when
 * allowed, falling back to an inexact one, and records a visible error when a call fails.
 * A daily top-up alarm keeps the plan rolling past midnight.
 */
public final class Scheduler {
    private Scheduler() {}

    /** Canonical alert-plan order. */
    public static final int[] ALERT_IDX = AlertPlan.PRAYERS;

    /**
     * The cancel loop and the arming loop both use this bound, so they cover the same slots 0..15.
     */
    private static final int MAX_ALARMS = 16;
    /**
     * Request code for the top-up broadcast, distinct from slot codes 0..15 and the test code 777.
     */
    private static final int RC_TOPUP = 99;

    public static String nameOf(Context c, int idx) {
        switch (idx) {
            case PrayerCalc.FAJR: return c.getString(R.string.fajr);
            case PrayerCalc.DHUHR: return c.getString(R.string.dhuhr);
            case PrayerCalc.ASR: return c.getString(R.string.asr);
            case PrayerCalc.MAGHRIB: return c.getString(R.string.maghrib);
            case PrayerCalc.ISHA: return c.getString(R.string.isha);
            // Any index not listed, including out-of-range values, yields the sunrise name.
            default: return c.getString(R.string.sunrise);
        }
    }

    public static boolean[] enabledFlags(Prefs prefs) {
        boolean[] e = new boolean[6];
        // Indices 0..5 follow the PrayerCalc constants.
        for (int i = 0; i < 6; i++) e[i] = prefs.enabled(i);
        return e;
    }

    /** Upcoming plan, no scheduling side effects. */
    public static List<AlertPlan.Item> planFor(Context c) {
        Prefs prefs = Prefs.get(c);
        // Uses the current time and the stored zone id; AlertPlan decides which items are
        // included.
        return AlertPlan.plan(System.currentTimeMillis(), prefs.lat(), prefs.lng(),
                prefs.fajrAngle(), prefs.ishaAngle(), prefs.ishaMinutes(), prefs.asrFactor(),
                TimeZone.getTimeZone(prefs.tzId()), prefs.alerts(), enabledFlags(prefs));
    }

    /** Cancel all prayer and top-up alarms and rebuild from current prefs. */
    public static List<AlertPlan.Item> reschedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Prefs prefs = Prefs.get(c);
        if (am == null) {
            // record why nothing could be scheduled
            prefs.setLastError("خدمة المنبهات مش متاحة على الجهاز");
            return Collections.emptyList();
        }

        // Cancel everything generously: any slot a previous plan could have used.
        for (int i = 0; i < MAX_ALARMS; i++) {
            // FLAG_NO_CREATE returns an existing intent or null without creating one. Intent
            // matching ignores extras, so idx -1 and time 0 still find a slot that was armed with
            // real values.
            PendingIntent stale = prayerIntent(c, i, -1, 0, false);
            if (stale != null) am.cancel(stale);
        }
        PendingIntent staleTop = topUpIntent(c, false);
        if (staleTop != null) am.cancel(staleTop);

        List<AlertPlan.Item> plan = planFor(c);
        int slot = 0;
        for (AlertPlan.Item item : plan) {
            // Plan items beyond the sixteenth get no alarm.
            if (slot >= MAX_ALARMS) break;
            setAlarm(c, am, item.at, prayerIntent(c, slot, item.idx, item.at, true), true);
            slot++;
        }

        // Daily top-up at 00:10 local time, after midnight rolls the prayer day over.
        Calendar next = Calendar.getInstance(TimeZone.getTimeZone(prefs.tzId()));
        next.setTimeInMillis(System.currentTimeMillis());
        // Example: called at 21:00 on the 5th, this yields 00:10 on the 6th in the stored zone.
        // show is false, so it never uses setAlarmClock.
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 10);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        setAlarm(c, am, next.getTimeInMillis(), topUpIntent(c, true), false);

        // Record what's actually next-scheduled; idx == -1 means nothing upcoming.
        if (plan.isEmpty()) {
            // Zero time with -1 matches the Prefs defaults for nothing upcoming.
            prefs.setNextAlarm(0, -1);
        } else {
            prefs.setNextAlarm(plan.get(0).at, plan.get(0).idx);
        }
        // This stores the full plan size, counted before the 16-slot cap.
        prefs.setScheduledCount(plan.size());
        return plan;
    }

    /** One-off test alarm fired after delayMillis, stamped with its scheduled time;
     *  it does not touch the real prayer plan. */
    public static void scheduleTest(Context c, long delayMillis) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long at = System.currentTimeMillis() + delayMillis;
        Intent it = new Intent(c, AdhanReceiver.class);
        it.setAction(AdhanReceiver.ACTION_ADHAN);
        // The data carries the trigger time, so tests at different times do not replace each
        // other, and reschedule's slot URIs never match them.
        it.setData(Uri.parse("adhan://test/" + at));
        it.putExtra(AdhanReceiver.EXTRA_NAME, c.getString(R.string.test_alert));
        it.putExtra(AdhanReceiver.EXTRA_SCHEDULED, at);
        PendingIntent pi = PendingIntent.getBroadcast(c, 777, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setAlarm(c, am, at, pi, true);
    }

    // ------------------------------------------------------------------

    private static PendingIntent prayerIntent(Context c, int slot, int idx, long at, boolean scheduling) {
        Intent it = new Intent(c, AdhanReceiver.class);
        it.setAction(AdhanReceiver.ACTION_ADHAN);
        it.setData(Uri.parse("adhan://prayer/" + slot)); // unique per slot so only one alive
        // Extras are added only for a real prayer index; cancel lookups pass -1.
        if (idx >= 0) {
            it.putExtra(AdhanReceiver.EXTRA_NAME, nameOf(c, idx));
            it.putExtra(AdhanReceiver.EXTRA_INDEX, idx);
        }
        it.putExtra(AdhanReceiver.EXTRA_SCHEDULED, at);
        // Scheduling creates the intent or refreshes the extras of an existing one, while lookups
        // only find existing ones. A mutability flag is required from Android 12.
        int flags = (scheduling ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE)
                | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, slot, it, flags);
    }

    private static PendingIntent topUpIntent(Context c, boolean scheduling) {
        Intent it = new Intent(c, AdhanReceiver.class);
        it.setAction(AdhanReceiver.ACTION_TOPUP);
        it.setData(Uri.parse("adhan://topup"));
        int flags = (scheduling ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE)
                | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, RC_TOPUP, it, flags);
    }

    /**
     * Schedules one alarm. Exactness depends only on whether exact alarms are allowed
     * (Android 12+). Every call is wrapped so a failure never crashes the app; failures
     * leave a short Arabic lastError and fall back to an inexact alarm.
     *
     * @param show true to use setAlarmClock when exact alarms are allowed.
     */
    private static void setAlarm(Context c, AlarmManager am, long at, PendingIntent pi, boolean show) {
        // Nothing is armed when creation or lookup gave null.
        if (pi == null) return;
        // Below Android 12 exact alarms need no permission, so they are treated as allowed.
        final boolean exactOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        try {
            if (exactOk && show) {
                // setAlarmClock: exact, exempt from Doze; its show intent opens the main screen.
                PendingIntent showPi = PendingIntent.getActivity(c, 1000, new Intent(c, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showPi), pi);
            } else if (exactOk) {
                // setExactAndAllowWhileIdle: exact and allowed to fire while idle.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                // Without exact permission the system may defer this alarm.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Throwable t) { // SecurityException, IllegalStateException — never crash at schedule time
            Log.e("Scheduler", "setExact failed", t);
            // Overwrites any earlier error and appends the exception's class name.
            Prefs.get(c).setLastError("تعذّر ضبط المنبه الدقيق: " + t.getClass().getSimpleName());
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); // inexact fallback
            } catch (Throwable t2) {
                // If the fallback also fails, this message replaces the first one and nothing is
                // armed for this time.
                Prefs.get(c).setLastError("تعذّر ضبط المنبه: " + t2.getClass().getSimpleName());
            }
        }
    }
}
