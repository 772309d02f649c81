package synergy.android.parceltracking.net;

import java.util.Collection;
import java.util.Map;

import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

/**
 * Loader of tracking info for a parcel or multiple parcels.
 */
public interface TrackingInfoLoader {

    /**
     * Loads tracking info for a parcel.
     */
    Collection<TrackingRecord> getTrackingInfo(Parcel parcel) throws Exception;

    /**
     * Loads tracking info for multiple parcels.
     * The returned info should be mapped to tracking number.
     */
    Map<String, Collection<TrackingRecord>> getTrackingInfo(Collection<Parcel> parcels) throws Exception;

}
