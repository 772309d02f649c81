package synergy.android.parceltracking.geo;

/**
 * Status values of the Google Geocoding and Places APIs.
 */
public enum Status {
    OK,
    ZERO_RESULTS,
    OVER_QUERY_LIMIT,
    REQUEST_DENIED,
    INVALID_REQUEST,
    UNKNOWN_ERROR;

    /**
     * A value this enum doesn't know gives UNKNOWN_ERROR, never null, since callers log it.
     */
    public static Status parse(String value) {
        for (Status status : values()) {
            if (status.name().equals(value)) return status;
        }
        return UNKNOWN_ERROR;
    }
}
