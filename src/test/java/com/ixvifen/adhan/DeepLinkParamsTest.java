/*
 * Tests DeepLinkParams.parse on query maps for cities, coordinate ranges, method names and which
 * fields count as a change.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DeepLinkParamsTest {
    /**
     * Takes alternating key and value strings and turns them into the query map that MainActivity
     * builds from a link.
     */
    private static DeepLinkParams.Result parse(String... kv) {
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        return DeepLinkParams.parse(q);
    }

    @Test
    public void cityIsFoundByIdThenByName() {
        // The city value is matched by id after trimming and case folding, and also by its exact
        // name; both return the same City instance.
        assertSame(City.findById("giza"), parse("city", " Giza ").city);
        assertSame(City.findById("giza"), parse("city", "الجيزة").city);
        assertTrue(parse("city", "giza").anything);
    }

    @Test
    public void coordinatesMustBothBeInRange() {
        // The bounds are inclusive and both coordinates are needed. A latitude of 91 or a missing
        // longitude gives no location, and a NaN latitude changes nothing at all.
        DeepLinkParams.Result r = parse("lat", "90", "lng", "-180");
        assertTrue(r.hasLocation);
        assertEquals(-180, r.lng, 0);
        assertFalse(parse("lat", "91", "lng", "31").hasLocation);
        assertFalse(parse("lat", "30").hasLocation);
        assertFalse(parse("lat", "NaN", "lng", "31").anything);
    }

    @Test
    public void methodAcceptsNumbersAndNames() {
        // Method names ignore case and hyphens and map to 0, 1 and 2. An out-of-range number gives
        // -1, meaning no method was given.
        assertEquals(0, parse("method", "Egyptian").method);
        assertEquals(1, parse("method", "Umm-Al-Qura").method);
        assertEquals(2, parse("method", "mwl").method);
        assertEquals(-1, parse("method", "3").method);
    }

    @Test
    public void unknownCityCountsOnlyWithoutCoordinates() {
        // An unknown city is flagged only when no coordinates came with it. A time zone or label
        // alone is not a change, though the time zone is still trimmed.
        DeepLinkParams.Result r = parse("city", "atlantis");
        assertTrue(r.cityUnknown);
        assertFalse(r.anything);
        assertFalse(parse("city", "atlantis", "lat", "30", "lng", "31").cityUnknown);
        DeepLinkParams.Result only = parse("tz", " Asia/Dubai ", "label", "x");
        assertFalse(only.anything);
        assertEquals("Asia/Dubai", only.tz);
        assertNull(DeepLinkParams.parse(null).city);
    }
}
