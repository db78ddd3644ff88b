/*
 * Holds a fixed table of cities, each pairing a lowercase underscore id and an Arabic display name
 * with latitude, longitude, a time-zone id and a method code, and offers two linear lookups into
 * that table. findById normalizes its input before matching ids, while findByName matches names
 * exactly after trimming, so callers that accept either form should try the id first and fall back
 * to the name.
 */
package com.ixvifen.adhan;

/** Built-in city list: id, Arabic name, coordinates, IANA time zone and the default
 *  calculation method (0 Egyptian, 1 Umm al-Qura, 2 MWL). */
final class City {
    /**
     * id is the lookup key and is always stored lowercase with underscores, the form findById
     * normalizes to; name is matched only by exact equality.
     */
    final String id, name, tz;
    /**
     * Degrees, with north and east positive; western cities such as casablanca carry a negative
     * longitude.
     */
    final double lat, lng;
    /**
     * Method code as listed in the class comment; every entry uses 0, 1 or 2.
     */
    final int method;
    City(String id, String name, double lat, double lng, String tz, int method) {
        this.id = id; this.name = name; this.lat = lat; this.lng = lng; this.tz = tz; this.method = method;
    }

    /**
     * Both finders return the first match, so ids and names must stay unique for lookups to be
     * deterministic. A new entry needs an id already in normalized form (lowercase, underscores),
     * or findById can never reach it.
     */
    static final City[] ALL = {
        // ── Egypt ──
        new City("cairo","القاهرة",30.0444,31.2357,"Africa/Cairo",0),
        new City("alexandria","الإسكندرية",31.2001,29.9187,"Africa/Cairo",0),
        new City("giza","الجيزة",30.0131,31.2089,"Africa/Cairo",0),
        new City("port_said","بورسعيد",31.2653,32.3019,"Africa/Cairo",0),
        new City("suez","السويس",29.9668,32.5498,"Africa/Cairo",0),
        new City("mansoura","المنصورة",31.0409,31.3785,"Africa/Cairo",0),
        new City("tanta","طنطا",30.7865,31.0004,"Africa/Cairo",0),
        new City("zagazig","الزقازيق",30.5877,31.5020,"Africa/Cairo",0),
        new City("damietta","دمياط",31.4165,31.8133,"Africa/Cairo",0),
        new City("ismailia","الإسماعيلية",30.5965,32.2715,"Africa/Cairo",0),
        new City("beni_suef","بني سويف",29.0661,31.0994,"Africa/Cairo",0),
        new City("minya","المنيا",28.1099,30.7503,"Africa/Cairo",0),
        new City("asyut","أسيوط",27.1809,31.1837,"Africa/Cairo",0),
        new City("sohag","سوهاج",26.5591,31.6957,"Africa/Cairo",0),
        new City("qena","قنا",26.1551,32.7160,"Africa/Cairo",0),
        new City("luxor","الأقصر",25.6872,32.6396,"Africa/Cairo",0),
        new City("aswan","أسوان",24.0889,32.8998,"Africa/Cairo",0),
        new City("hurghada","الغردقة",27.2579,33.8116,"Africa/Cairo",0),
        new City("sharm_el_sheikh","شرم الشيخ",27.9158,34.3300,"Africa/Cairo",0),
        new City("marsa_matrouh","مرسى مطروح",31.3543,27.2373,"Africa/Cairo",0),
        // ── Arabian Peninsula (Umm al-Qura) ──
        new City("mecca","مكة المكرمة",21.3891,39.8579,"Asia/Riyadh",1),
        new City("medina","المدينة المنورة",24.5247,39.5692,"Asia/Riyadh",1),
        new City("riyadh","الرياض",24.7136,46.6753,"Asia/Riyadh",1),
        new City("jeddah","جدة",21.4858,39.1925,"Asia/Riyadh",1),
        // ── Levant / Gulf / Iraq ──
        new City("dubai","دبي",25.2048,55.2708,"Asia/Dubai",2),
        new City("abu_dhabi","أبوظبي",24.4539,54.3773,"Asia/Dubai",2),
        new City("doha","الدوحة",25.2854,51.5310,"Asia/Qatar",2),
        new City("kuwait","الكويت",29.3759,47.9774,"Asia/Kuwait",2),
        new City("manama","المنامة",26.2285,50.5860,"Asia/Bahrain",2),
        new City("muscat","مسقط",23.5880,58.3829,"Asia/Muscat",2),
        new City("amman","عمّان",31.9454,35.9284,"Asia/Amman",2),
        new City("beirut","بيروت",33.8938,35.5018,"Asia/Beirut",2),
        new City("damascus","دمشق",33.5138,36.2765,"Asia/Damascus",2),
        new City("baghdad","بغداد",33.3152,44.3661,"Asia/Baghdad",2),
        // ── North Africa ──
        new City("khartoum","الخرطوم",15.5007,32.5599,"Africa/Khartoum",0),
        new City("tripoli","طرابلس",32.8872,13.1913,"Africa/Tripoli",2),
        new City("tunis","تونس",36.8065,10.1815,"Africa/Tunis",2),
        new City("algiers","الجزائر",36.7538,3.0588,"Africa/Algiers",2),
        new City("casablanca","الدار البيضاء",33.5731,-7.5898,"Africa/Casablanca",2),
        // ── International ──
        new City("istanbul","إستانبول",41.0082,28.9784,"Europe/Istanbul",2),
        new City("london","لندن",51.5074,-0.1278,"Europe/London",2),
        new City("berlin","برلين",52.5200,13.4050,"Europe/Berlin",2),
        new City("new_york","نيويورك",40.7128,-74.0060,"America/New_York",2),
    };

    /**
     * Returns null for null input or when no id matches.
     */
    static City findById(String id) {
        if (id == null) return null;
        // Example: " Port-Said " is trimmed, lowercased and has its hyphen replaced, giving
        // "port_said", which matches the stored id.
        String key = id.trim().toLowerCase().replace('-', '_').replace(' ', '_');
        for (City c : ALL) if (c.id.equals(key)) return c;
        return null;
    }
    /**
     * Name lookup does no case folding or separator rewriting, so only the exact stored spelling
     * matches once surrounding whitespace is trimmed; anything else returns null.
     */
    static City findByName(String name) {
        if (name == null) return null;
        String want = name.trim();
        for (City c : ALL) if (c.name.equals(want)) return c;
        return null;
    }
}
