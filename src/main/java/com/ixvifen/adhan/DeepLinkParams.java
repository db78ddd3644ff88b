/*
 * Turns a link's query map into an immutable Result. The city is resolved through City's id lookup
 * and then its name lookup, coordinates are read and range-checked, tz and label are passed
 * through trimmed, and the method becomes 0, 1, 2 or -1. Each field is parsed independently, so
 * one bad value never discards the others, and a null map gives a Result with every field absent.
 * Two derived flags summarize the link: whether it carries anything actionable, and whether it
 * only named a city that was not recognized.
 */
package com.ixvifen.adhan;

import java.util.Map;

/** Deep-link parsing, dependency-free + unit testable. A link may carry any of:
 *    city   -> predefined city id (see City.ALL) or Arabic name
 *    lat,lng-> explicit coordinates
 *    tz     -> IANA timezone id
 *    label  -> display label
 *    method -> "0|egyptian", "1|umm_al_qura", "2|mwl"
 *  Any field is optional. */
public final class DeepLinkParams {
    /** The fields present in a deep link (any may be absent). */
    public static final class Result {
        public final City city;       // null if absent/not a known id
        /**
         * True only when both coordinates parsed and fell in range; lat and lng are meaningful
         * only when this is true.
         */
        public final boolean hasLocation;
        public final double lat, lng;
        public final String tz;       // null if absent
        public final String label;    // null if absent
        public final int method;      // -1 if absent/invalid
        /** True when a city was specified but not recognized and no valid coordinates were given. */
        public final boolean cityUnknown;
        /** True when a city, valid coordinates or a method was present (the link does something). */
        public final boolean anything;
        Result(City city, boolean hasLocation, double lat, double lng, String tz, String label,
               int method, boolean cityUnknown, boolean anything) {
            this.city = city; this.hasLocation = hasLocation; this.lat = lat; this.lng = lng;
            this.tz = tz; this.label = label; this.method = method;
            this.cityUnknown = cityUnknown; this.anything = anything;
        }
    }

    private DeepLinkParams() { }

    /** @param q  query parameters from the link; may be null. */
    public static Result parse(Map<String, String> q) {
        // The map may be null, so every read here and below is guarded.
        String cityParam = q == null ? null : trim(q.get("city"));
        City city = null;
        boolean cityUnknown = false;
        // An empty or whitespace-only city counts as absent, not as unknown.
        if (cityParam != null && cityParam.length() > 0) {
            city = City.findById(cityParam);
            // Id lookup comes first and exact name lookup second, so both "cairo" and its Arabic
            // name resolve to the same entry.
            if (city == null) city = City.findByName(cityParam);
            cityUnknown = city == null;
        }

        Double lat = num(q, "lat"), lng = num(q, "lng");
        // Both coordinates must be present and in range. A lone lat, or lat=91, leaves hasLoc
        // false, yet Result still carries whatever number was parsed.
        boolean hasLoc = lat != null && lng != null && validLat(lat) && validLng(lng);

        String tz = trim(q == null ? null : q.get("tz"));
        String label = trim(q == null ? null : q.get("label"));
        int method = parseMethod(q == null ? null : q.get("method"));

        // tz and label alone never make a link actionable; only a resolved city, valid coordinates
        // or a recognized method do.
        boolean anything = city != null || hasLoc || method >= 0;
        // An unknown city only counts when no valid coordinates replace it.
        boolean unknownOnly = cityUnknown && !hasLoc;

        // Absent coordinates are stored as 0. The cityUnknown slot receives unknownOnly, so
        // city=xyz&lat=30&lng=31 reports cityUnknown as false.
        return new Result(city, hasLoc, lat == null ? 0 : lat, lng == null ? 0 : lng, tz, label,
                method, unknownOnly, anything);
    }

    /** Map a calc-method value (number or name) to the internal 0 Egyptian / 1 Ummalqura / 2 MWL. */
    static int parseMethod(String v) {
        // Normalizes the same way City.findById does, so "Umm-Al-Qura" becomes "umm_al_qura" and
        // maps to 1; null, blank or unrecognized values give -1.
        if (v == null) return -1;
        String k = v.trim().toLowerCase().replace('-', '_').replace(' ', '_');
        if (k.length() == 0) return -1;
        if (k.equals("0") || k.equals("egyptian") || k.equals("egypt")) return 0;
        if (k.equals("1") || k.equals("umm_al_qura") || k.equals("ummalqura") || k.equals("umm_alqurra")) return 1;
        if (k.equals("2") || k.equals("mwl") || k.equals("muslim_world_league")) return 2;
        return -1;
    }

    private static Double num(Map<String, String> q, String key) {
        if (q == null) return null;
        String s = trim(q.get(key));
        if (s == null || s.length() == 0) return null;
        // A malformed number becomes null and is treated like a missing key. Double.valueOf also
        // accepts forms such as "NaN", and NaN fails both range checks.
        try { return Double.valueOf(s); } catch (NumberFormatException e) { return null; }
    }
    private static String trim(String s) { return s == null ? null : s.trim(); }
    /**
     * Bounds are inclusive, so 90 and -180 are accepted.
     */
    private static boolean validLat(double lat) { return lat >= -90 && lat <= 90; }
    private static boolean validLng(double lng) { return lng >= -180 && lng <= 180; }
}
