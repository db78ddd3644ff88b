/*
 * Keeps a small delivery log as a newline-separated text string with five comma fields per entry.
 * The log is rebuilt from the string on every call, so callers pass in the stored text and store
 * whatever append returns. Parsing skips short or non-numeric lines, so a damaged string only
 * loses entries. The query helpers (last, hasLate, worstDeltaSeconds) all reparse the same string,
 * which holds newest entries first.
 */
package com.ixvifen.adhan;

import java.util.ArrayList;
import java.util.List;

/**
 * A compact, local (no network) record of recent adhan deliveries, used to verify that the
 * scheduled alarms are actually firing on time. Stored as one CSV line per entry in prefs.
 *
 * A log is BOUNDED and newest-first. Each entry records the scheduled time, when it actually
 * fired, whether it was a test, and whether alarms were allowed to be exact at that moment.
 */
public final class AlertLog {

    /** Keep only the most recent N entries so the pref stays tiny. */
    public static final int MAX = 20;

    /** A delivery more than this (seconds) off its scheduled time is treated as "late". */
    public static final int LATE_SECONDS = 30;

    /** One recorded delivery. */
    public static final class Entry {
        /**
         * A negative value marks a test delivery, as set by the receiver.
         */
        public final int prayerIdx;
        public final long scheduledAt;   // the trigger time we asked for
        public final long firedAt;       // when it actually ran
        public final boolean test;       // immediate test, not a real scheduled adhan
        public final boolean exactGranted; // canScheduleExactAlarms() at delivery time

        public Entry(int prayerIdx, long scheduledAt, long firedAt, boolean test, boolean exactGranted) {
            this.prayerIdx = prayerIdx;
            this.scheduledAt = scheduledAt;
            this.firedAt = firedAt;
            this.test = test;
            this.exactGranted = exactGranted;
        }

        /** How late it fired, in whole seconds (negative ⇒ early). */
        public long deltaSeconds() {
            // The sum is rounded half up. For example, 1500 ms late gives round(1.5) = 2 and 1500
            // ms early gives round(-1.5) = -1.
            return Math.round((firedAt - scheduledAt) / 1000.0);
        }

        public boolean isLate() {
            // Early and late count alike. For example, 31 s off is late, but exactly 30 s is not.
            return Math.abs(deltaSeconds()) > LATE_SECONDS;
        }
    }

    private AlertLog() {}

    /**
     * Appends {@code e} newest-first and keeps only the {@link #MAX} most recent lines.
     * Malformed lines are dropped rather than crashing.
     */
    public static String append(String log, Entry e) {
        List<Entry> all = parse(log);
        // Inserting at index 0 keeps the list newest-first; parse keeps the stored order.
        all.add(0, e);
        while (all.size() > MAX) all.remove(all.size() - 1);
        return serialize(all);
    }

    /** Parses the log into entries, newest first. Malformed lines are skipped. */
    public static List<Entry> parse(String log) {
        List<Entry> out = new ArrayList<>();
        if (log == null || log.length() == 0) return out;
        // An empty log gives an empty list, so append on a fresh log yields a single-line string.
        String[] lines = log.split("\n");
        for (String line : lines) {
            String l = line.trim();
            if (l.length() == 0) continue;
            // Extra fields beyond five are ignored, while fewer than five drop the line.
            String[] p = l.split(",");          // prayerIdx,scheduledAt,firedAt,test,exact
            if (p.length < 5) continue;
            try {
                out.add(new Entry(
                        Integer.parseInt(p[0].trim()),
                        Long.parseLong(p[1].trim()),
                        Long.parseLong(p[2].trim()),
                        "1".equals(p[3].trim()),
                        "1".equals(p[4].trim())));
            } catch (NumberFormatException ignored) {
                // skip a malformed line — never crash the reader
            }
        }
        return out;
    }

    public static String serialize(List<Entry> entries) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries) {
            // The separator is written only between entries, so the string has no trailing newline
            // and an empty list gives "".
            if (sb.length() > 0) sb.append('\n');
            sb.append(e.prayerIdx).append(',')
              .append(e.scheduledAt).append(',')
              .append(e.firedAt).append(',')
              .append(e.test ? 1 : 0).append(',')
              .append(e.exactGranted ? 1 : 0);
        }
        return sb.toString();
    }

    /** True if ANY recorded entry fired more than {@link #LATE_SECONDS} off its time. */
    public static boolean hasLate(String log) {
        for (Entry e : parse(log)) if (e.isLate()) return true;
        return false;
    }

    /** The most recent entry, or null if the log is empty. */
    public static Entry last(String log) {
        List<Entry> all = parse(log);
        // Returns null rather than throwing, which the receiver's duplicate check depends on.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Largest absolute delay among entries (seconds), or 0 if empty. */
    public static long worstDeltaSeconds(String log) {
        // Starting at 0 makes an empty or wholly unparsable log report 0.
        long worst = 0;
        for (Entry e : parse(log)) {
            long d = Math.abs(e.deltaSeconds());
            if (d > worst) worst = d;
        }
        return worst;
    }
}
