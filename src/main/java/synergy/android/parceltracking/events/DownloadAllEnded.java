package synergy.android.parceltracking.events;

/**
 * Fired when asynchronous downloading of tracking information has ended.
 */
public class DownloadAllEnded {}
