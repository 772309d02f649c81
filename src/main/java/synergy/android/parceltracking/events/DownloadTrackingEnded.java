package synergy.android.parceltracking.events;

/**
 * Fired when asynchronous downloading of tracking information of a parcel has ended,
 * normally, with an exception or by cancellation.
 */
public class DownloadTrackingEnded {
    private String trackingNumber;
    private Exception exception;
    private boolean isCancelled;

    /**
     * The cancelled flag is set and the exception stays null.
     */
    public static DownloadTrackingEnded cancelled(String parcelNumber) {
        DownloadTrackingEnded result = new DownloadTrackingEnded();
        result.trackingNumber = parcelNumber;
        result.isCancelled = true;
        return result;
    }

    /**
     * The cancelled flag stays false; the exception passed in is stored as given.
     */
    public static DownloadTrackingEnded withException(String parcelNumber, Exception e) {
        DownloadTrackingEnded result = new DownloadTrackingEnded();
        result.trackingNumber = parcelNumber;
        result.exception = e;
        return result;
    }

    /**
     * No exception and no cancelled flag marks a normal end.
     */
    public static DownloadTrackingEnded normally(String parcelNumber) {
        DownloadTrackingEnded result = new DownloadTrackingEnded();
        result.trackingNumber = parcelNumber;
        return result;
    }

    /**
     * Get exception, if encountered during loading.
     *
     * @return thrown exception.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * @return whether the download was cancelled, as by removal of the parcel.
     */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Private so that instances come only from the three factories above, each setting its own
     * state.
     */
    private DownloadTrackingEnded() {
    }

    /**
     * Get parcel number that was used to initiate asynchronous downloading.
     *
     * @return parcel number.
     */
    public String getParcelNumber() {
        return trackingNumber;
    }
}
