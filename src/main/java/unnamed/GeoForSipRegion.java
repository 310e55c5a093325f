package unnamed;

/**
 * Where the user stands for SIP registration: in the US, outside it, not yet known, or a place
 * where registration is not available.
 */
public enum GeoForSipRegion {
    GeoForSipRegUS,
    GeoForSipRegNonUS,
    GeoForSipRegUnknown,
    GeoForSipRegUnavailable
}
