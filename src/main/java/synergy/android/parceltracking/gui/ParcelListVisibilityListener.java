/*
 * Tells the app's notifications which parcels a list fragment is showing to the user. The fragment
 * has attention only when it is resumed and its user-visible hint is set. Gaining attention
 * reports the visible parcels and logs the screen to GA, and losing it reports null. While
 * scrolling, each onScrolled adds the visible parcel numbers to an ordered set. When scrolling
 * goes idle, that set is reported as shown, cleared, and the currently visible parcels are
 * reported again.
 */
package synergy.android.parceltracking.gui;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.model.Parcel;

public class ParcelListVisibilityListener extends RecyclerView.OnScrollListener {

    public interface Function0<T> {
        T apply();
    }

    /**
     * Used to defer visible-parcel reports to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String tag;
    /**
     * A linked set keeps first-seen order and drops numbers repeated across scroll events.
     */
    private final Set<String> parcelNumbersSeen = Sets.newLinkedHashSet();
    private Function0<Collection<Parcel>> visibleParcels;
    private boolean hasUserAttention;

    public ParcelListVisibilityListener(String tag, Function0<Collection<Parcel>> visibleParcels) {
        this.tag = tag;
        this.visibleParcels = visibleParcels;
    }

    /**
     * Only a change in attention triggers a callback; repeated calls with the same outcome do
     * nothing.
     */
    public void notifyIsResumedChanged(Fragment fragment, boolean isResumed) {
        boolean visible = isResumed && fragment.getUserVisibleHint();
        if (visible != hasUserAttention) {
            hasUserAttention = visible;
            if (hasUserAttention) {
                onGotAttention();
            } else {
                onLostAttention();
            }
        }
    }

    /**
     * Runs later on the main thread, so the visible parcels are read then, not when this is
     * called, and only if the fragment still has attention then.
     */
    public void notifyVisibleParcelsChanged() {
        if (hasUserAttention) {
            handler.post(() -> {
                if (hasUserAttention) App.notifications().notifyShowing(visibleParcels.apply());
            });
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            notifyScrollFinished();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        onScrollChanged();
    }

    public void notifyScrollFinished() {
        App.notifications().notifyShown(parcelNumbersSeen);
        Log.d(tag, "scroll ended, seen: " + Joiner.on(", ").join(parcelNumbersSeen));
        // Cleared after reporting, so each scroll reports only the parcels seen during it.
        parcelNumbersSeen.clear();
        notifyVisibleParcelsChanged();
    }

    /**
     * Calls the visibleParcels function on every scroll event, so that supplier should be cheap.
     */
    public void onScrollChanged() {
        parcelNumbersSeen.addAll(Collections2.transform(visibleParcels.apply(), parcel -> parcel.getNumber()));
    }

    private void onGotAttention() {
        Log.d(tag, "got attention");
        notifyVisibleParcelsChanged();
        GA.onFragmentShown(tag);
    }

    private void onLostAttention() {
        Log.d(tag, "lost attention");
        App.notifications().notifyShowing(null);
    }
}
