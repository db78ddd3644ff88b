/*
 * Computes the upcoming adhan alert times for today and tomorrow in the given time zone, with no
 * Android dependencies. For each day it takes PrayerCalc's times, keeps the prayer indices in
 * PRAYERS that are switched on and more than two seconds after now, and returns them sorted by
 * time. The master switch off gives an empty list.
 */
package com.ixvifen.adhan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Pure, Android-free planner for the NEXT set of genuine adhan alerts.
 *
 * The moments come straight out of {@link PrayerCalc#timesMillis} unchanged, so the planned
 * alerts always match the computed timetable.
 */
public final class AlertPlan {

    /** The prayer indices we may raise an adhan for; sunrise (index 1) is never alerted. */
    public static final int[] PRAYERS = {PrayerCalc.FAJR, PrayerCalc.DHUHR, PrayerCalc.ASR,
            PrayerCalc.MAGHRIB, PrayerCalc.ISHA};

    /** One future, genuine alert. */
    public static final class Item {
        /** A prayer index, in {@link #PRAYERS}. */
        public final int idx;
        /** The trigger time (epoch millis). Always {@code > now + 2s}. */
        public final long at;

        Item(int idx, long at) {
            this.idx = idx;
            this.at = at;
        }
    }

    private AlertPlan() {}

    /**
     * Plans the next genuine adhan alerts for two calendar days (today + tomorrow), in
     * chronological order. Returns an EMPTY list when {@code alerts} is false — the master switch.
     */
    public static List<Item> plan(long now, double lat, double lng,
                                  double fajrAngle, double ishaAngle,
                                  int ishaMinutesAfterMaghrib, int asrFactor,
                                  TimeZone tz,
                                  boolean alerts, boolean[] enabled) {
        List<Item> list = new ArrayList<>();
        if (!alerts) return list; // master switch kills everything

        // For example, with now at T, a prayer at T+1500 ms is dropped and one at T+2001 ms is
        // kept.
        final long guard = 2000L; // a moment not meaningfully in the future is not planned
        for (int dayOffset = 0; dayOffset < 2; dayOffset++) {
            // Each day uses a fresh calendar at the same local clock time. DAY_OF_YEAR addition
            // rolls over month and year boundaries.
            Calendar cal = Calendar.getInstance(tz);
            cal.setTimeInMillis(now);
            cal.add(Calendar.DAY_OF_YEAR, dayOffset);
            long[] times = PrayerCalc.timesMillis(cal.getTimeInMillis(), lat, lng,
                    fajrAngle, ishaAngle, ishaMinutesAfterMaghrib, asrFactor, tz);
            for (int idx : PRAYERS) {
                // A prayer switched off by the user gets no alert; missing toggles count as on.
                if (enabled != null && idx < enabled.length && !enabled[idx]) continue;
                long at = times[idx];
                if (at > now + guard) list.add(new Item(idx, at));
            }
        }

        // Simple in-place sort by time; the list holds at most 10 items.
        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(j).at < list.get(i).at) {
                    Item t = list.get(i); list.set(i, list.get(j)); list.set(j, t);
                }
            }
        }
        return list;
    }
}
