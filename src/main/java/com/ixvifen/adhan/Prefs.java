/*
 * Wraps the app's private SharedPreferences file with typed getters and setters for location,
 * calculation method, sound, per-prayer toggles and scheduling status. Each getter reads the store
 * again, and every setter writes through apply(), which saves in the background. The method is one
 * stored int from which fajrAngle, ishaAngle and ishaMinutes are derived. setCity and setLocation
 * replace location and method together.
 */
package com.ixvifen.adhan;

import android.content.Context;
import android.content.SharedPreferences;

/** Everything the user can choose, in one place. */
public final class Prefs {
    private static final String FILE = "adhan_prefs";

    private final SharedPreferences p;

    private Prefs(SharedPreferences p) { this.p = p; }

    public static Prefs get(Context c) {
        // A new wrapper is made on each call; all state lives in the named preferences file, so
        // instances can be discarded.
        return new Prefs(c.getSharedPreferences(FILE, Context.MODE_PRIVATE));
    }

    // ---- location (default Cairo) ----
    public String cityName() { return p.getString("city", "القاهرة"); }
    /**
     * Doubles are stored as raw long bits because SharedPreferences has no double type. The
     * default is encoded the same way, so decoding is uniform.
     */
    public double lat() { return Double.longBitsToDouble(p.getLong("lat", Double.doubleToLongBits(30.0444))); }
    public double lng() { return Double.longBitsToDouble(p.getLong("lng", Double.doubleToLongBits(31.2357))); }
    public String tzId() { return p.getString("tz", "Africa/Cairo"); }

    // ---- calculation (0 = default: Fajr 19.5° / Isha 17.5°; 1: Fajr 18.5° / Isha 90 min after
    //  Maghrib; 2: Fajr 18° / Isha 17°) ----
    public int method() { return p.getInt("method", 0); }
    /**
     * Fixed at 1 whatever is stored; PrayerCalc uses it as the Asr shadow factor.
     */
    public int asrFactor() { return 1; } // Shafi'i
    public boolean alerts() { return p.getBoolean("alerts", true); }
    /**
     * Method 1 gives 18.5 and 2 gives 18.0; any other stored value, including 0, gives 19.5.
     */
    public double fajrAngle() { int m = method(); return m == 1 ? 18.5 : (m == 2 ? 18.0 : 19.5); }
    /**
     * Method 1 also returns 17.5 here, but ishaMinutes gives 90 for it, so PrayerCalc uses the
     * minutes instead.
     */
    public double ishaAngle() { return method() == 2 ? 17.0 : 17.5; }
    /** > 0 : Isha = Maghrib + N minutes; 0 : Isha by sun angle. */
    public int ishaMinutes() { return method() == 1 ? 90 : 0; }

    public void setCity(City c) {
        // All five keys go through one editor, so a city's name, coordinates, zone and method
        // change together.
        p.edit().putString("city", c.name)
                .putLong("lat", Double.doubleToLongBits(c.lat))
                .putLong("lng", Double.doubleToLongBits(c.lng))
                .putString("tz", c.tz)
                .putInt("method", c.method)
                .apply();
    }

    /**
     * Use the device's current location instead of a fixed city. Switching to a location
     * always resets the calculation method to the default (0).
     */
    public void setLocation(double lat, double lng, String tzId, String cityName) {
        // Writes the same keys as setCity, with method forced to 0.
        p.edit().putString("city", cityName)
                .putLong("lat", Double.doubleToLongBits(lat))
                .putLong("lng", Double.doubleToLongBits(lng))
                .putString("tz", tzId)
                .putInt("method", 0) // default method, see above
                .apply();
    }

    public void setMethod(int method) { p.edit().putInt("method", method).apply(); }

    public void setAlerts(boolean value) { p.edit().putBoolean("alerts", value).apply(); }

    // ---- alert sound ----
    public String soundId() { return p.getString("soundId", "nabawi"); }
    public void setSoundId(String id) { p.edit().putString("soundId", id).apply(); }

    // ---- the previous sound choice ----
    public String prevSoundId() { return p.getString("prevSoundId", "nabawi"); }
    public void setPrevSoundId(String id) { p.edit().putString("prevSoundId", id).apply(); }

    /** Optional note about a sound fallback; null removes it. */
    public String fallbackNote() { return p.getString("fallbackNote", null); }
    public void setFallbackNote(String note) {
        // Removing the key rather than storing null makes fallbackNote return its null default
        // again.
        if (note == null) p.edit().remove("fallbackNote").apply();
        else p.edit().putString("fallbackNote", note).apply();
    }

    // ---- per-prayer toggles (index order matches names) ----
    private static final String[] KEYS = {"on_fajr", "on_sunrise", "on_dhuhr", "on_asr", "on_maghrib", "on_isha"};
    /**
     * Toggles default to true. An index outside 0..5 reads as false, and setEnabled ignores it.
     */
    public boolean enabled(int i) { return (i >= 0 && i < KEYS.length) ? p.getBoolean(KEYS[i], true) : false; }
    public void setEnabled(int i, boolean v) {
        if (i >= 0 && i < KEYS.length) p.edit().putBoolean(KEYS[i], v).apply();
    }

    // ---- record of what actually fired ----
    public String alertLog() { return p.getString("alertLog", ""); }
    /**
     * The whole log is one string, replaced on each write.
     */
    public void setAlertLog(String s) { p.edit().putString("alertLog", s).apply(); }

    /** Short Arabic status of the most recent scheduling failure; null clears it. */
    public void setLastError(String msg) {
        if (msg == null) p.edit().remove("lastError").apply();
        else p.edit().putString("lastError", msg).apply();
    }

    public String lastError() { return p.getString("lastError", null); }

    /** Epoch millis and prayer index of the next scheduled alarm; idx == -1 means nothing upcoming. */
    public void setNextAlarm(long atMillis, int idx) {
        // Time and index are written in one edit, so they change together.
        p.edit().putLong("nextAlarmAt", atMillis).putInt("nextAlarmIdx", idx).apply();
    }

    /**
     * 0 is the unset default, the same value Scheduler writes when nothing is upcoming.
     */
    public long nextAlarmAt() { return p.getLong("nextAlarmAt", 0); }

    public int nextAlarmIdx() { return p.getInt("nextAlarmIdx", -1); }

    /** Number of planned alarms from the last reschedule; 0 means nothing scheduled. */
    public void setScheduledCount(int n) { p.edit().putInt("scheduledCount", n).apply(); }

    public int scheduledCount() { return p.getInt("scheduledCount", 0); }
}
