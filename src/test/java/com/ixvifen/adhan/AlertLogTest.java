/*
 * Unit tests for AlertLog's text format. They cover newest-first trimming to MAX entries, skipping
 * of malformed lines, and the 30-second lateness rule applied both early and late.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class AlertLogTest {
    /**
     * Builds an entry scheduled at a fixed instant and fired lateMillis after it, flagged as not a
     * test and with exact alarms granted.
     */
    private static AlertLog.Entry fired(int idx, long lateMillis) {
        return new AlertLog.Entry(idx, 1_000_000L, 1_000_000L + lateMillis, false, true);
    }

    @Test
    public void appendKeepsNewestFirstUpToMax() {
        String log = "";
        // After MAX + 3 appends only MAX entries survive. The newest, index MAX + 2, comes first
        // and is also what last returns.
        for (int i = 0; i < AlertLog.MAX + 3; i++) log = AlertLog.append(log, fired(i, 0));
        List<AlertLog.Entry> all = AlertLog.parse(log);
        assertEquals(AlertLog.MAX, all.size());
        assertEquals(AlertLog.MAX + 2, all.get(0).prayerIdx);
        assertEquals(AlertLog.MAX + 2, AlertLog.last(log).prayerIdx);
        assertNull(AlertLog.last(""));
    }

    @Test
    public void malformedLinesAreSkipped() {
        // Of five lines only the first and last parse. A bare word, a non-numeric field and an
        // empty line are dropped. The fourth and fifth fields map to test and exactGranted.
        String log = "2,100,200,0,1\nbroken\n3,x,5,0,1\n\n4,100,300,1,0";
        List<AlertLog.Entry> all = AlertLog.parse(log);
        assertEquals(2, all.size());
        assertEquals(4, all.get(1).prayerIdx);
        assertTrue(all.get(1).test);
        assertFalse(all.get(1).exactGranted);
    }

    @Test
    public void lateMeansMoreThanThirtySecondsEitherWay() {
        // Exactly 30 s off is on time, while 31 s either early or late counts as late.
        assertFalse(fired(0, 30_000).isLate());
        assertTrue(fired(0, 31_000).isLate());
        assertTrue(fired(0, -31_000).isLate());
        String log = AlertLog.append(AlertLog.append("", fired(0, 30_000)), fired(2, -45_000));
        assertTrue(AlertLog.hasLate(log));
        // The worst delta is the absolute value: 45 from an entry fired 45 s early.
        assertEquals(45, AlertLog.worstDeltaSeconds(log));
        assertFalse(AlertLog.hasLate(AlertLog.append("", fired(0, 30_000))));
    }
}
