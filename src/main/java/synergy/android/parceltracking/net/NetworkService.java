/*
 * Tracks tracking-record downloads for parcels, runs them on the App.background() executor through
 * a TrackingInfoLoader, and reports progress on the App event bus. Each parcel number gets an
 * entry in enqueuedTasks from the moment its enqueued event is posted until its end event is
 * posted, and all of this state is guarded by tasksLock. A single parcel gets its own task, while
 * requestDownloadAll sends every undelivered, unqueued parcel through one shared batch task. When
 * the enqueued numbers equal the undelivered ones, a DownloadAll counter starts, and it posts
 * DownloadAllEnded once all of those futures have completed.
 */
package synergy.android.parceltracking.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.events.DownloadAllEnded;
import synergy.android.parceltracking.events.DownloadAllStarted;
import synergy.android.parceltracking.events.DownloadTrackingEnded;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCollection;
import synergy.android.parceltracking.model.TrackingRecord;

public class NetworkService {

    public static final String TAG = "Network";

    /**
     * Must be set through setInfoLoader before any download runs, because both task bodies call it
     * without a null check.
     */
    private TrackingInfoLoader infoLoader;
    private final Object tasksLock = new Object();
    /**
     * Keyed by tracking number, and several keys may share one batch future.
     */
    private HashMap<String, ListenableFuture<?>> enqueuedTasks = new HashMap<>();
    /**
     * Holds the counter behind the current "download all" round, or null when no round is active.
     */
    private DownloadAll downloadedAll;

    public void setInfoLoader(TrackingInfoLoader infoLoader) {
        if (infoLoader == null) throw new NullPointerException();
        this.infoLoader = infoLoader;
    }

    public boolean isInternetAvailable(){
        ConnectivityManager manager = (ConnectivityManager) App.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only an active network that is connected counts.
        return info != null && info.isConnected();
    }

    /**
     * Enqueue request to download tracking information
     * for a parcel if it is not already enqueued.
     *
     * Otherwise return existing Future instance.
     */
    public ListenableFuture<?> requestDownload(String parcelNumber) {
        // The lock is held while the task is submitted. A task that finishes at once still blocks
        // in fireParcelDownloaded until the entry below is put, so its end event is not dropped.
        synchronized (tasksLock) {
            Log.d(TAG, "request download " + parcelNumber);
            ListenableFuture<?> task = enqueuedTasks.get(parcelNumber);
            if (task == null) {
                task = submitForDownload(parcelNumber);
                fireParcelDownloadStarted(parcelNumber, task);
            }
            return task;
        }
    }

    /**
     * Uses one loader call for the whole collection. Every parcel maps to the same future, and any
     * failure ends every parcel with that exception.
     */
    private ListenableFuture<?> requestBatchDownload(final Collection<Parcel> parcels) {
        final CountDownLatch isEnqueueTasksDone = new CountDownLatch(1);
        ListenableFuture<?> task = App.background().submit(() -> {
            try {
                // The task waits until every started event has been fired. Otherwise an end event
                // could arrive before its entry exists, find nothing to remove and be dropped,
                // leaving a stale entry behind.
                isEnqueueTasksDone.await();
                Map<String, Collection<TrackingRecord>> result = infoLoader.getTrackingInfo(parcels);
                for (Parcel p : parcels) {
                    String number = p.getNumber();
                    // A number missing from the result map passes null records on to updateParcel.
                    updateParcel(number, result.get(number));
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "batch download thread interrupted", e);
                fireBatchDownloadFailed(parcels, e);
                // Restores the interrupt flag that was cleared when the InterruptedException was
                // thrown.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Log.e(TAG, "batch download failed", e);
                fireBatchDownloadFailed(parcels, e);
            }
        });
        // avoid firing events about tasks to start within task
        // because task may already finish before starting enqueued tasks' iterations
        for (Parcel p : parcels) {
            fireParcelDownloadStarted(p.getNumber(), task);
        }
        // now allow batch download to work
        isEnqueueTasksDone.countDown();
        return task;
    }

    /**
     * Ensure there is a single active 'downloadAll' task running.
     */
    public void requestDownloadAll() {
        synchronized (tasksLock) {
            if (!isDownloadAllRunning()) {
                Log.d(TAG, "request download all");
                Collection<Parcel> toDownload = App
                        .parcels()
                        .getValues(parcel -> !parcel.isDelivered() && !isDownloadQueued(parcel.getNumber()));
                requestBatchDownload(toDownload);
            }
        }
    }

    /**
     * Check whether downloading all parcels is running.
     */
    public boolean isDownloadAllRunning() {
        synchronized (tasksLock) {
            return downloadedAll != null && !downloadedAll.isFinished();
        }
    }

    /**
     * Check whether parcel with given tracking number
     * has a download request that has not yet ended.
     */
    public boolean isDownloadQueued(String parcelNumber) {
        synchronized (tasksLock) {
            return enqueuedTasks.containsKey(parcelNumber);
        }
    }

    @Subscribe
    public void on(ParcelCollection.ParcelAdded event) {
        requestDownload(event.getParcelNumber());
    }

    @Subscribe
    public void on(ParcelCollection.ParcelRemoved event) {
        Parcel parcel = event.getParcel();
        // a parcel that is deleted while
        // download request for that parcel
        // is pending should be excluded from processing
        fireParcelDownloaded(DownloadTrackingEnded.cancelled(parcel.getNumber()));
    }

    /**
     * Submit task to download parcel tracking records.
     */
    private ListenableFuture<?> submitForDownload(String trackingNumber) {
        return App.background().submit(() -> {
            try {
                Parcel parcel = App.parcels().get(trackingNumber);
                Collection<TrackingRecord> records = infoLoader.getTrackingInfo(parcel);
                updateParcel(trackingNumber, records);
            } catch (Exception e) {
                // Any loader or update failure becomes an end event carrying the exception, so the
                // entry is still removed.
                Log.e(TAG, "Error while downloading parcel", e);
                fireParcelDownloaded(DownloadTrackingEnded.withException(trackingNumber, e));
            }
        });
    }

    private void updateParcel(String trackingNumber, Collection<TrackingRecord> records) {
        Parcel parcel = App.parcels().get(trackingNumber);
        // A parcel removed in the meantime gets no update and no event, since its entry was
        // already cleared by the cancellation.
        if (parcel != null) {
            parcel = parcel.edit()
                    .putRecords(records)
                    .commit();
            App.parcels().put(parcel);
            fireParcelDownloaded(DownloadTrackingEnded.normally(trackingNumber));
        }
    }

    private void fireBatchDownloadFailed(Iterable<Parcel> parcels, Exception e) {
        for (Parcel p : parcels) {
            fireParcelDownloaded(DownloadTrackingEnded.withException(p.getNumber(), e));
        }
    }

    private void fireParcelDownloadStarted(String parcelNumber, ListenableFuture<?> task) {
        synchronized (tasksLock) {
            enqueuedTasks.put(parcelNumber, task);
            Log.v(TAG, "fire download started " + parcelNumber);
            // The event is an anonymous implementation that only exposes the number.
            App.eventBus().post((DownloadTrackingEnqueued)() -> parcelNumber);
            // Fire DownloadAllStarted after DownloadTrackingEnqueued
            List<Parcel> parcelsToTrack = App.parcels().getValues(p -> !p.isDelivered());
            List<String> numbers = Lists.transform(parcelsToTrack, p -> p.getNumber());
            // Example: undelivered parcels are A and B. After A is put, the keys are {A} and
            // nothing fires. After B is put, the keys are {A, B} and DownloadAllStarted fires. A
            // lone requestDownload also triggers it when its parcel is the only undelivered one.
            if (areSetsEqual(enqueuedTasks.keySet(), Sets.newHashSet(numbers))) {
                fireDownloadAllStarted(enqueuedTasks.values());
            }
        }
    }

    private void fireParcelDownloaded(DownloadTrackingEnded event){
        synchronized (tasksLock) {
            String parcelNumber = event.getParcelNumber();
            // Only the first end event for a number is posted, and duplicates or late ones are
            // ignored.
            Future<?> f = enqueuedTasks.remove(parcelNumber);
            if (f != null) {
                Log.v(TAG, "fire download ended " + parcelNumber);
                App.eventBus().post(event);
            }
        }
    }

    private void fireDownloadAllStarted(Collection<ListenableFuture<?>> tasks) {
        synchronized (tasksLock) {
            // A new round replaces any earlier counter, and the values view is read by the
            // constructor while the lock is still held.
            downloadedAll = new DownloadAll(tasks);
            Log.v(TAG, "DownloadAll: fire started for " + tasks.size() + " tasks");
            App.eventBus().post(new DownloadAllStarted());
        }
    }

    private void fireDownloadAllEnded() {
        synchronized (tasksLock) {
            // A counter replaced by a newer one that is still running ends silently.
            if (downloadedAll != null && !downloadedAll.isFinished()) return;
            // Clearing the field makes isDownloadAllRunning return false.
            downloadedAll = null;
            Log.v(TAG, "fire download all ended");
            App.eventBus().post(new DownloadAllEnded());
        }
    }

    private static <T> boolean areSetsEqual(Set<T> s1, Set<T> s2) {
        // Mutual containment means equal contents, whatever the Set implementations are.
        return s1.containsAll(s2) && s2.containsAll(s1);
    }

    public interface DownloadTrackingEnqueued {
        String getParcelNumber();
    }

    /**
     * Counts down one registration per map entry, so a batch future shared by three parcels counts
     * three, and each of its callbacks decrements once.
     */
    private class DownloadAll implements FutureCallback<Object> {

        private final AtomicInteger countLeft;

        public DownloadAll(Collection<ListenableFuture<?>> tasks) {
            countLeft = new AtomicInteger(tasks.size());
            for (ListenableFuture<?> f : tasks) {
                // The direct executor runs the callback on whichever thread completes the future,
                // or at once if the future is already done.
                Futures.addCallback(f, this, MoreExecutors.directExecutor());
            }
        }

        public boolean isFinished() {
            return countLeft.get() == 0;
        }

        @Override
        public void onSuccess(Object result) {
            onFinish();
        }

        @Override
        public void onFailure(Throwable t) {
            // Failures count the same as successes, so the round still ends.
            onFinish();
        }

        private void onFinish() {
            int tasksLeft = countLeft.decrementAndGet();
            Log.d(TAG, "DownloadAll: task finished. " + tasksLeft + " left");
            if (tasksLeft == 0) {
                fireDownloadAllEnded();
            }
        }

    }

}
