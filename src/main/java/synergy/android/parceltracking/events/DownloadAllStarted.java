package synergy.android.parceltracking.events;

/**
 * Fired when asynchronous downloading of all tracking information has started.
 * It carries no information.
 */
public class DownloadAllStarted {}
