/*
 * Wraps another TrackingInfoLoader, forwards each call unchanged and passes a "Parcel tracking"
 * event with an outcome label to GA.event. Successful results are returned as they are, and
 * exceptions are rethrown after they are reported.
 */
package synergy.android.parceltracking.net;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

public class ReportingGAInfoLoader implements TrackingInfoLoader {

    private static final String TRACKING = "Parcel tracking";
    private static final String CHECK_PARCEL = "Check parcel";
    private static final String CHECK_PARCELS = "Check parcels";

    private final TrackingInfoLoader nestedLoader;

    public ReportingGAInfoLoader(@Nonnull TrackingInfoLoader toWrap) {
        nestedLoader = toWrap;
    }

    @Override
    public Collection<TrackingRecord> getTrackingInfo(Parcel parcel) throws Exception {
        try {
            Collection<TrackingRecord> result = nestedLoader.getTrackingInfo(parcel);
            GA.event(TRACKING, CHECK_PARCEL, "succeeded");
            return result;
        } catch (Exception e) {
            GA.event(TRACKING, CHECK_PARCEL, "failed " + e);
            // Rethrowing keeps the failure visible to callers such as NetworkService, which turn
            // it into end events.
            throw e;
        }
    }

    @Override
    public Map<String, Collection<TrackingRecord>> getTrackingInfo(Collection<Parcel> parcels) throws Exception {
        try {
            Map<String, Collection<TrackingRecord>> result = nestedLoader.getTrackingInfo(parcels);
            int parcelsSize = parcels.size();
            int resultSize = result.size();
            String message = "succeeded";
            // Example: 5 parcels requested and 3 entries returned give the label "missing (5-3)
            // parcels", while the result is still returned.
            if (parcelsSize != resultSize) {
                message = String.format("missing (%d-%d) parcels", parcelsSize, resultSize);
            }
            GA.event(TRACKING, CHECK_PARCELS, message);
            return result;
        } catch (Exception e) {
            // The label includes the exception's toString.
            GA.event(TRACKING, CHECK_PARCELS, "failed " + e);
            throw e;
        }
    }
}
