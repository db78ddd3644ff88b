/*
 * Plain JUnit checks of PrayerCalc.timesMillis for Cairo's coordinates: against a published
 * timetable, for the order of the six times, for a fixed Isha offset, and that summer time moves
 * only the displayed clock, not the computed instants. The helper asks for the times at 09:00
 * local on a given date.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class PrayerCalcTest {
    private static final TimeZone CAIRO = TimeZone.getTimeZone("Africa/Cairo");

    /**
     * clear() drops seconds and milliseconds so the reference instant is exactly 09:00; m is
     * 1-based here while Calendar months are 0-based.
     */
    private static long[] cairo(int y, int m, int d, int ishaMinutes, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.clear();
        c.set(y, m - 1, d, 9, 0);
        return PrayerCalc.timesMillis(c.getTimeInMillis(), 30.0444, 31.2357, 19.5, 17.5, ishaMinutes, 1, tz);
    }

    /**
     * Minutes since local midnight, for example 04:31 gives 271.
     */
    private static int minuteOfDay(long at, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(at);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @Test
    public void cairoMatchesThePublishedTimetable() {
        // Published for Cairo, 22 March 2025: Fajr 04:31, Dhuhr 12:03. Egyptian tables add a
        // precautionary minute or so, hence the two-minute margin.
        long[] t = cairo(2025, 3, 22, 0, CAIRO);
        assertEquals(4 * 60 + 31, minuteOfDay(t[PrayerCalc.FAJR], CAIRO), 2);
        assertEquals(12 * 60 + 3, minuteOfDay(t[PrayerCalc.DHUHR], CAIRO), 2);
    }

    @Test
    public void sixTimesComeInOrder() {
        long[] t = cairo(2026, 12, 16, 0, CAIRO);
        // Each of the six times is later than the one before.
        for (int i = 1; i < 6; i++) assertTrue("time " + i, t[i] > t[i - 1]);
    }

    @Test
    public void ishaMinutesPutIshaAfterMaghrib() {
        long[] t = cairo(2026, 12, 16, 90, CAIRO);
        // Ninety Isha minutes put Isha exactly 5,400,000 ms after Maghrib.
        assertEquals(90 * 60_000L, t[PrayerCalc.ISHA] - t[PrayerCalc.MAGHRIB]);
    }

    @Test
    public void summerTimeShiftsTheClockNotTheMoment() {
        // In July the test expects Cairo to be one hour ahead of fixed GMT+02:00, and equal to it
        // in December, while the instants stay the same in both months.
        TimeZone fixed = TimeZone.getTimeZone("GMT+02:00");
        long[] summer = cairo(2026, 7, 1, 0, CAIRO);
        assertArrayEquals(cairo(2026, 7, 1, 0, fixed), summer);
        assertEquals(60, minuteOfDay(summer[PrayerCalc.DHUHR], CAIRO) - minuteOfDay(summer[PrayerCalc.DHUHR], fixed));
        assertArrayEquals(cairo(2026, 12, 16, 0, fixed), cairo(2026, 12, 16, 0, CAIRO));
    }
}
