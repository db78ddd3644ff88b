/*
 * Decides what will play from the stored sound id and the previous built-in id. File access comes
 * from the caller through Availability, which keeps this logic free of Android calls. resolve is
 * the entry point, and isCustom and customUri parse the "file:" prefix.
 */
package com.ixvifen.adhan;

/**
 * Turns the stored choice into what will actually play.
 *
 * It has no Android dependency -- file existence is checked through a
 * callback.
 *
 * Stored value grammar:
 *   "nabawi"                 built-in muezzin, key of {@link SoundCatalog}
 *   "file:content://pkg/..." a sound picked from the device
 */
public final class SoundChoice {
    private SoundChoice() {}

    public static final String CUSTOM_PREFIX = "file:";
    /**
     * Used whenever no usable built-in id is available; it must match an id in SoundCatalog.ALL.
     */
    public static final String DEFAULT_ID = "nabawi";

    /** Tells whether a content URI is still readable. Only touched for custom ids. */
    public interface Availability {
        boolean isAvailable(String uriStr);
    }

    /**
     * Outcome of resolution.
     *  - builtinId: the built-in to play; null when the custom sound is used.
     *  - customUri: non-null iff the custom sound is selected AND available.
     *  - fellBack: true iff a custom sound was selected but could not be used.
     */
    public static final class Result {
        public final String builtinId;
        public final String customUri;
        public final boolean fellBack;

        Result(String builtinId, String customUri, boolean fellBack) {
            this.builtinId = builtinId;
            this.customUri = customUri;
            this.fellBack = fellBack;
        }

        public boolean isCustom() { return customUri != null; }
    }

    /**
     * A null id counts as a built-in here, and resolve then maps it to DEFAULT_ID.
     */
    public static boolean isCustom(String soundId) {
        return soundId != null && soundId.startsWith(CUSTOM_PREFIX);
    }

    /** "file:content://..." -> "content://..."; null for built-ins. */
    public static String customUri(String soundId) {
        return isCustom(soundId) ? soundId.substring(CUSTOM_PREFIX.length()) : null;
    }

    /**
     * There are three outcomes. A custom id whose URI is non-empty and reported available gives
     * that URI. A custom id that fails gives prevBuiltinId, or DEFAULT_ID if that is null, empty
     * or itself custom, with fellBack set. Anything else is treated as a built-in, with null or
     * empty mapped to DEFAULT_ID; unknown ids pass through unchecked. For example, ("file:",
     * "sabah", avail) gives builtinId "sabah" and fellBack true, because the URI is empty.
     */
    public static Result resolve(String soundId, String prevBuiltinId, Availability avail) {
        if (isCustom(soundId)) {
            String u = customUri(soundId);
            // A null avail counts as unavailable, so without a checker every custom id falls back.
            if (u != null && u.length() > 0 && avail != null && avail.isAvailable(u)) {
                return new Result(null, u, false);
            }
            String fb = (prevBuiltinId == null || prevBuiltinId.length() == 0
                    || isCustom(prevBuiltinId)) ? DEFAULT_ID : prevBuiltinId;
            return new Result(fb, null, true);
        }
        String id = (soundId == null || soundId.length() == 0) ? DEFAULT_ID : soundId;
        return new Result(id, null, false);
    }
}
