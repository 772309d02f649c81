package synergy.android.parceltracking.events;

/**
 * Fired when internet connection is online or offline
 */
public class InternetConnectionChanged {
    /**
     * Immutable; it holds the connection state at the moment the event was created.
     */
    private final boolean isConnectionAvailable;

    public InternetConnectionChanged(boolean hasConnection) {
        isConnectionAvailable = hasConnection;
    }

    public boolean hasConnection() {
        return isConnectionAvailable;
    }
}
