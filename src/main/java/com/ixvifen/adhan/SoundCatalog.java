/*
 * Holds the fixed table of built-in recordings with their display and attribution text, plus
 * helpers for stored sound ids and content URIs. find maps an id to its entry and falls back to
 * the first entry, so lookups never return null. uriReadable and displayName query the
 * ContentResolver and turn every failure into an ordinary return value rather than an exception.
 * resolveCurrent links SoundChoice's pure resolution to Prefs: it resolves the stored id using
 * uriReadable and, when a custom file has gone, writes the fallback built-in back to Prefs along
 * with a note for the user.
 */
package com.ixvifen.adhan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Built-in muezzin recordings, each with the source and licence shown to the user.
 *
 * Built-in ids are plain strings. Custom files are stored as a "file:"-prefixed
 * content URI (see {@link SoundChoice}).
 */
public final class SoundCatalog {
    private SoundCatalog() {}

    /**
     * Taken from SoundChoice so that both classes agree; it equals the id of the first entry in
     * ALL.
     */
    public static final String DEFAULT_ID = SoundChoice.DEFAULT_ID;

    /**
     * Immutable record of one built-in recording; id is the value stored in Prefs, and rawRes is
     * the audio used by previews and the fallback notification.
     */
    public static final class Sound {
        public final String id;      // stored id; "s:" + id is its preview key
        public final int rawRes;
        public final String title;
        public final String source;  // source line
        public final String license;
        public final String licenseUrl;
        public final String pageUrl; // direct source page
        public final String length;  // approx m:ss

        Sound(String id, int rawRes, String title, String source,
              String license, String licenseUrl, String pageUrl, String length) {
            this.id = id; this.rawRes = rawRes; this.title = title;
            this.source = source; this.license = license; this.licenseUrl = licenseUrl;
            this.pageUrl = pageUrl; this.length = length;
        }
    }

    /** Ordered list; the first entry is the default. */
    public static final Sound[] ALL = new Sound[] {
            new Sound("nabawi", R.raw.snd_nabawi,
                    "أذان المسجد النبوي",
                    "تسجيل من المسجد النبوي — رافعه uploader01",
                    "CC BY 3.0",
                    "https://creativecommons.org/licenses/by/3.0/",
                    "https://commons.wikimedia.org/wiki/File:33937_uploader01_call-to-prayer-from-the-prophet-s-mo.ogg",
                    "3:06"),
            new Sound("sabah", R.raw.snd_sabah,
                    "أذان صباح فخري",
                    "صباح فخري — تسجيل 1985",
                    "Public domain (ملك عام)",
                    "",
                    "https://commons.wikimedia.org/wiki/File:Call_to_prayer_by_Sabah_Fakhry.mp3",
                    "2:38"),
            new Sound("beautiful", R.raw.snd_beautiful,
                    "أذان هادي",
                    "Beautiful adhan — uploader02",
                    "CC0 (ملك عام)",
                    "https://creativecommons.org/publicdomain/zero/1.0/",
                    "https://commons.wikimedia.org/wiki/File:Beautiful_adhan.ogg",
                    "2:34"),
            new Sound("azan", R.raw.snd_azan,
                    "أذان المسجد",
                    "Azan — uploader03",
                    "CC BY-SA 4.0",
                    "https://creativecommons.org/licenses/by-sa/4.0/",
                    "https://commons.wikimedia.org/wiki/File:Azan.ogg",
                    "3:03"),
            new Sound("aaqib", R.raw.snd_aaqib,
                    "أذان قصير",
                    "The Adhan — Example Reciter",
                    "CC0 (ملك عام)",
                    "https://creativecommons.org/publicdomain/zero/1.0/",
                    "https://commons.wikimedia.org/wiki/File:The_Adhan_-_Muslim_Call_to_Prayer_-_Example_Reciter.mp3",
                    "1:26"),
    };

    /**
     * Linear search over the small table; an unknown or null id returns ALL[0], so find("x") gives
     * the nabawi entry and callers always get a usable rawRes and title.
     */
    public static Sound find(String id) {
        for (Sound s : ALL) if (s.id.equals(id)) return s;
        return ALL[0];
    }

    /**
     * Because it goes through find, an unknown id yields the first entry's title instead of
     * failing.
     */
    public static String titleOf(String id) {
        return find(id).title;
    }

    /** Is this content URI still readable (file still exists, still granted)? */
    public static boolean uriReadable(Context c, String uriStr) {
        // A null or empty string counts as unreadable without touching the resolver.
        if (uriStr == null || uriStr.length() == 0) return false;
        boolean ok = false;
        try {
            Uri u = Uri.parse(uriStr);
            // Opening a read descriptor is the test itself: it fails if the file was deleted or
            // the grant revoked, and the descriptor is closed at once because only success
            // matters.
            AssetFileDescriptor afd = c.getContentResolver().openAssetFileDescriptor(u, "r");
            ok = afd != null;
            if (afd != null) afd.close();
        } catch (Throwable t) {
            // unreadable unless the descriptor was already opened
        }
        return ok;
    }

    /** Human name for a content URI, for the UI. */
    public static String displayName(Context c, String uriStr) {
        // Tries three sources in order: the provider's DISPLAY_NAME, then the URI's last path
        // segment, then a fixed generic label, which is also returned for null input or any query
        // failure.
        if (uriStr == null) return "ملف من التليفون";
        try {
            Uri u = Uri.parse(uriStr);
            Cursor cur = c.getContentResolver().query(u,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        int col = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (col >= 0) {
                            String name = cur.getString(col);
                            if (name != null && name.length() > 0) return name;
                        }
                    }
                } finally {
                    // Closed in finally, which also runs when a name is returned from inside the
                    // try.
                    cur.close();
                }
            }
            String last = u.getLastPathSegment();
            return last != null ? last : "ملف من التليفون";
        } catch (Throwable t) {
            return "ملف من التليفون";
        }
    }

    /**
     * Resolve what will actually play. If the user picked a custom file that is
     * gone, the choice is switched to the sound they had before and a note is
     * stored for the UI.
     */
    public static SoundChoice.Result resolveCurrent(final Context c) {
        // Changes Prefs when it falls back, so a second call afterwards sees the built-in id and
        // reports fellBack false; the stored note stays until a later explicit choice clears it.
        Prefs p = Prefs.get(c);
        SoundChoice.Result r = SoundChoice.resolve(p.soundId(), p.prevSoundId(),
                new SoundChoice.Availability() {
                    @Override public boolean isAvailable(String uriStr) {
                        return uriReadable(c, uriStr);
                    }
                });
        // Writing builtinId back makes the fallback lasting, so later calls no longer test the
        // missing file.
        if (r.fellBack) {
            p.setSoundId(r.builtinId);
            p.setFallbackNote("الملف اللي اخترته مش موجود أو اتمسح، فرجعنا لصوت: "
                    + titleOf(r.builtinId));
        }
        return r;
    }
}
