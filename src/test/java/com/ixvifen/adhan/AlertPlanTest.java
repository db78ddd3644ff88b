/*
 * Tests AlertPlan.plan at a fixed Cairo moment just after midnight, with fixed coordinates and
 * calculation inputs. They cover two days of alerted prayers in order, the master switch, a single
 * disabled prayer, and the roughly two-second cut-off before a prayer.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class AlertPlanTest {
    private static final TimeZone CAIRO = TimeZone.getTimeZone("Africa/Cairo");
    /**
     * One flag per computed time, indexed like the PrayerCalc constants.
     */
    private static final boolean[] ALL_ON = {true, true, true, true, true, true};

    /**
     * 00:00:30 on a fixed date, so the whole day's prayers still lie ahead.
     */
    private static long justAfterMidnight() {
        Calendar c = Calendar.getInstance(CAIRO);
        c.clear();
        c.set(2026, Calendar.DECEMBER, 16, 0, 0, 30);
        return c.getTimeInMillis();
    }

    /**
     * Only the current time, the master switch and the per-prayer flags vary between cases.
     */
    private static List<AlertPlan.Item> plan(long now, boolean alerts, boolean[] enabled) {
        return AlertPlan.plan(now, 30.0444, 31.2357, 19.5, 17.5, 0, 1, CAIRO, alerts, enabled);
    }

    @Test
    public void plansTwoDaysOfPrayersInTimeOrder() {
        List<AlertPlan.Item> items = plan(justAfterMidnight(), true, ALL_ON);
        // Ten items: five alerted prayers each day for two days, repeating the PRAYERS order.
        assertEquals(10, items.size());
        for (int i = 0; i < 10; i++) assertEquals(AlertPlan.PRAYERS[i % 5], items.get(i).idx);
        for (int i = 1; i < 10; i++) assertTrue(items.get(i).at > items.get(i - 1).at);
    }

    @Test
    public void masterSwitchOffPlansNothing() {
        assertTrue(plan(justAfterMidnight(), false, ALL_ON).isEmpty());
    }

    @Test
    public void disabledPrayerIsLeftOut() {
        boolean[] noAsr = ALL_ON.clone();
        noAsr[PrayerCalc.ASR] = false;
        List<AlertPlan.Item> items = plan(justAfterMidnight(), true, noAsr);
        // Asr is dropped on both days, so 10 − 2 = 8.
        assertEquals(8, items.size());
        for (AlertPlan.Item i : items) assertTrue(i.idx != PrayerCalc.ASR);
    }

    @Test
    public void aPrayerWithinTwoSecondsIsNotPlanned() {
        // Item 1 is the first day's Dhuhr. At 1.5 s before it, Dhuhr is skipped and Asr comes
        // first. At 2.001 s before it, Dhuhr is still planned.
        long dhuhr = plan(justAfterMidnight(), true, ALL_ON).get(1).at;
        assertEquals(PrayerCalc.ASR, plan(dhuhr - 1500, true, ALL_ON).get(0).idx);
        assertEquals(PrayerCalc.DHUHR, plan(dhuhr - 2001, true, ALL_ON).get(0).idx);
    }
}
