/*
 * Computes the six daily prayer and sun times from the sun's position. timesInMinutes turns a
 * civil date into a Julian day shifted by longitude and solves each event once from a fixed first
 * guess with sunAngleTime, midDay or asrTime. It then shifts the results by the zone offset and
 * wraps them into 0–24 hours. timesMillis derives the date and that day's offset from a timestamp
 * and turns each minute-of-day back into epoch millis. sunPosition feeds declination and equation
 * of time to every solver, and all trigonometry stays in degrees.
 */
package com.ixvifen.adhan;

/** Astronomical prayer times. Returns epoch millis for fajr/sunrise/dhuhr/asr/maghrib/isha. */
public final class PrayerCalc {
    private PrayerCalc() {}

    /**
     * Indices into both returned arrays; Prefs toggle keys and Scheduler.nameOf use the same
     * order.
     */
    public static final int FAJR = 0, SUNRISE = 1, DHUHR = 2, ASR = 3, MAGHRIB = 4, ISHA = 5;

    /**
     * @param dayMillis epoch millis of any moment on the target day.
     * @param asrFactor shadow factor: 1 = Shafi (shadow + 1), 2 = Hanafi.
     * @param ishaMinutesAfterMaghrib &gt; 0 : Isha = Maghrib + this many minutes;
     *        &le; 0 : Isha by sun angle.
     */
    public static long[] timesMillis(long dayMillis, double lat, double lng,
                                     double fajrAngle, double ishaAngle, int ishaMinutesAfterMaghrib,
                                     int asrFactor, java.util.TimeZone tz) {
        java.util.Calendar cal = java.util.Calendar.getInstance(tz);
        cal.setTimeInMillis(dayMillis);
        // Only year, month and day are kept from dayMillis, so any moment of the day gives
        // the same result.
        int y = cal.get(java.util.Calendar.YEAR);
        int m = cal.get(java.util.Calendar.MONTH) + 1;
        int d = cal.get(java.util.Calendar.DAY_OF_MONTH);

        java.util.Calendar ref = java.util.Calendar.getInstance(tz);
        ref.clear();
        ref.set(y, m - 1, d, 12, 0, 0);
        // The offset is taken once at local noon, so all six times share it even on a day with a
        // transition.
        double tzHours = tz.getOffset(ref.getTimeInMillis()) / 3600000.0; // DST-aware for this date

        double[] mins = timesInMinutes(y, m, d, lat, lng, fajrAngle, ishaAngle, ishaMinutesAfterMaghrib, asrFactor, tzHours);
        long[] out = new long[6];
        for (int i = 0; i < 6; i++) {
            // Times are rounded to whole minutes, e.g. 312.6 becomes 313 and is set as 05:13 on
            // the same date. clear() leaves seconds and millis at zero.
            int mm = (int) Math.round(mins[i]);
            java.util.Calendar c = java.util.Calendar.getInstance(tz);
            c.clear();
            c.set(y, m - 1, d, mm / 60, mm % 60, 0);
            out[i] = c.getTimeInMillis();
        }
        return out;
    }

    /** Prayer times in local minutes-of-day for the given civil date. */
    public static double[] timesInMinutes(int year, int month, int day, double lat, double lng,
                                          double fajrAngle, double ishaAngle, int ishaMinutesAfterMaghrib,
                                          int asrFactor, double tzHours) {
        // Julian day of the date minus the longitude as a fraction of a day, e.g. lng 30 subtracts
        // 30/360 ≈ 0.083 day.
        double jd = julian(year, month, day) - lng / (15.0 * 24.0);
        // initial guesses as fractions of a day: 5h, 6h, 12h, 13h, 18h, 18h
        double[] time = {5.0 / 24.0, 6.0 / 24.0, 0.5,
                13.0 / 24.0, 18.0 / 24.0, 18.0 / 24.0};

        // Each guess only picks the moment at which the sun's position is sampled. There is a
        // single pass with no iteration.
        double fajr = sunAngleTime(jd, fajrAngle, time[0], true, lat);
        double sunrise = sunAngleTime(jd, 0.833, time[1], true, lat);
        double dhuhr = midDay(jd, time[2]);
        double asr = asrTime(jd, asrFactor, time[3], lat);
        double sunset = sunAngleTime(jd, 0.833, time[4], false, lat);
        // A positive minute count overrides the angle, e.g. 90 adds 1.5 hours to sunset.
        double isha = ishaMinutesAfterMaghrib > 0
                ? sunset + ishaMinutesAfterMaghrib / 60.0
                : sunAngleTime(jd, ishaAngle, time[5], false, lat);
        // The zone offset is added and the longitude in hours subtracted to give clock hours, e.g.
        // tz 2 and lng 31.2357 add about -0.08 h.
        fajr += tzHours - lng / 15.0;
        sunrise += tzHours - lng / 15.0;
        dhuhr += tzHours - lng / 15.0;
        asr += tzHours - lng / 15.0;
        sunset += tzHours - lng / 15.0;
        isha += tzHours - lng / 15.0;
        return new double[]{fixHour(fajr) * 60, fixHour(sunrise) * 60, fixHour(dhuhr) * 60,
                fixHour(asr) * 60, fixHour(sunset) * 60, fixHour(isha) * 60};
    }

    private static double midDay(double jd, double t) {
        double eq = sunPosition(jd + t)[1];
        // 12 minus the equation of time gives solar noon in hours, wrapped to [0,24).
        return fixHour(12 - eq);
    }

    private static double sunAngleTime(double jd, double angle, double t, boolean ccw, double lat) {
        double d = sunPosition(jd + t)[0];
        double z = midDay(jd, t);
        // Cosine of the hour angle at which the sun is angle degrees below the horizon. It is
        // clamped because at high latitudes it can leave [-1,1], which acos cannot take; the clamp
        // gives 0 or 12 hours from noon.
        double v = (-dsin(angle) - dsin(d) * dsin(lat)) / (dcos(d) * dcos(lat));
        if (v > 1) v = 1;
        if (v < -1) v = -1;
        // The hour angle in degrees divided by 15 gives hours from noon; ccw subtracts them for
        // morning events, otherwise they are added.
        double time = darccos(v) / 15.0;
        return z + (ccw ? -time : time);
    }

    private static double asrTime(double jd, int factor, double t, double lat) {
        double d = sunPosition(jd + t)[0];
        // The shadow ratio, factor plus the noon shadow, is turned into an altitude and negated,
        // because sunAngleTime takes angle as depth below the horizon; false places the result
        // after noon.
        double g = -darccot(factor + dtan(Math.abs(lat - d)));
        return sunAngleTime(jd, g, t, false, lat);
    }

    /** @return {declination, equationOfTime} */
    private static double[] sunPosition(double jd) {
        double d = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);
        double q = fixAngle(280.459 + 0.98564736 * d);
        double L = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));
        double e = 23.439 - 0.00000036 * d;
        double ra = darctan2(dcos(e) * dsin(L), dcos(L)) / 15.0;
        // Equation of time in hours: mean longitude minus right ascension, both in hours.
        double eq = q / 15.0 - fixHour(ra);
        double decl = darcsin(dsin(e) * dsin(L));
        return new double[]{decl, eq};
    }

    private static double julian(int y, int m, int day) {
        // January and February count as months 13 and 14 of the prior year, e.g. 2024-02-10 is
        // computed as 2023 month 14.
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + b - 1524.5;
    }

    private static double fixAngle(double a) { a = a - 360 * Math.floor(a / 360.0); return a < 0 ? a + 360 : a; }
    /**
     * Wraps into [0,24), e.g. -1.5 becomes 22.5 and 25 becomes 1.
     */
    private static double fixHour(double a) { a = a - 24 * Math.floor(a / 24.0); return a < 0 ? a + 24 : a; }
    private static double dsin(double d) { return Math.sin(Math.toRadians(d)); }
    private static double dcos(double d) { return Math.cos(Math.toRadians(d)); }
    private static double dtan(double d) { return Math.tan(Math.toRadians(d)); }
    private static double darcsin(double x) { return Math.toDegrees(Math.asin(x)); }
    private static double darccos(double x) { return Math.toDegrees(Math.acos(x)); }
    private static double darctan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }
    private static double darccot(double x) { return Math.toDegrees(Math.atan(1.0 / x)); }
}
