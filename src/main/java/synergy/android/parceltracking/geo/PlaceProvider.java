package synergy.android.parceltracking.geo;

import java.io.IOException;
import java.util.Locale;

import synergy.android.parceltracking.model.TrackingRecord;

/**
 * Allows point of interest, corresponding to tracking record, retrieval.
 */
public interface PlaceProvider {

    /**
     * If unable to find position, result can also be {@code null}
     *
     * @param trackingRecord record to search for point of interest.
     * @param locale         user locale.
     * @return point of interest information.
     * @throws IOException on I/O errors.
     */
    Place getPlace(TrackingRecord trackingRecord, Locale locale) throws IOException;
}
