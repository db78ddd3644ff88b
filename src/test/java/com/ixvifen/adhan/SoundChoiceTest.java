/*
 * SoundChoice.resolve is given the chosen id, the previous id and an availability check, stubbed
 * here as always present or never present. A "file:" choice whose file is present plays with that
 * prefix stripped; a missing one falls back to the previous built-in, or to DEFAULT_ID when the
 * previous id is itself a file or null. A built-in id passes through unchanged, and an empty id
 * means DEFAULT_ID.
 */
package com.ixvifen.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundChoiceTest {
    private static final SoundChoice.Availability PRESENT = new SoundChoice.Availability() {
        @Override public boolean isAvailable(String uriStr) { return true; }
    };
    private static final SoundChoice.Availability GONE = new SoundChoice.Availability() {
        @Override public boolean isAvailable(String uriStr) { return false; }
    };

    @Test
    public void availableFileIsPlayed() {
        SoundChoice.Result r = SoundChoice.resolve("file:content://x/1", "sabah", PRESENT);
        assertTrue(r.isCustom());
        assertEquals("content://x/1", r.customUri);
        assertNull(r.builtinId);
    }

    @Test
    public void missingFileFallsBackToTheBuiltInBeforeIt() {
        SoundChoice.Result r = SoundChoice.resolve("file:content://x/1", "sabah", GONE);
        assertEquals("sabah", r.builtinId);
        assertTrue(r.fellBack);
        // The previous id is a file too, so it cannot serve as the fallback.
        assertEquals(SoundChoice.DEFAULT_ID, SoundChoice.resolve("file:content://x/1", "file:y", GONE).builtinId);
        // Even with a null previous id and a null check, the result is the default.
        assertEquals(SoundChoice.DEFAULT_ID, SoundChoice.resolve("file:content://x/1", null, null).builtinId);
    }

    @Test
    public void builtInPassesThroughAndEmptyMeansDefault() {
        SoundChoice.Result r = SoundChoice.resolve("azan", "sabah", GONE);
        assertEquals("azan", r.builtinId);
        assertFalse(r.fellBack);
        assertEquals(SoundChoice.DEFAULT_ID, SoundChoice.resolve("", "sabah", GONE).builtinId);
    }
}
