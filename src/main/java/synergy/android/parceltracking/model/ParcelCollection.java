/*
 * Holds parcels in memory keyed by number, with every public method guarded by the instance lock.
 * It posts an event on the app event bus for each change: a plain Changed after a bulk replace,
 * and ParcelAdded, ParcelChanged or ParcelRemoved for single edits. put posts nothing when the new
 * parcel equals the stored one.
 */
package synergy.android.parceltracking.model;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.CheckForNull;

import synergy.android.parceltracking.app.App;

public class ParcelCollection {

    public interface Changed {}
    public interface ParcelChanged extends Changed {
        Parcel getCurrent();
        Parcel getPrevious();
    }
    public interface ParcelAdded extends Changed {
        String getParcelNumber();
    }
    public interface ParcelRemoved extends Changed {
        Parcel getParcel();
    }

    private final HashMap<String, Parcel> parcels = new HashMap<>();

    /**
     * Replaces everything and posts one generic Changed instead of per-parcel events; a later
     * parcel with the same number overwrites an earlier one.
     */
    public synchronized void setContent(Iterable<Parcel> pNewContent) {
        parcels.clear();
        for (Parcel parcel : pNewContent) {
            parcels.put(parcel.getNumber(), parcel);
        }
        App.eventBus().post(new Changed() {});
    }

    public synchronized void put(Parcel parcel) {
        Parcel old = parcels.put(parcel.getNumber(), parcel);
        if (old == null) {
            App.eventBus().post(new ParcelAdded() {
                @Override
                public String getParcelNumber() {
                    return parcel.getNumber();
                }
            });
        } else if (!old.equals(parcel)) {
            postParcelChanged(old);
        }
    }

    public synchronized boolean remove(String pNumber) {
        Parcel deleted = parcels.remove(pNumber);
        if (deleted != null) {
            App.eventBus().post(new ParcelRemoved() {
                @Override
                public Parcel getParcel() {
                    return deleted;
                }
            });
            return true;
        } else {
            return false;
        }
    }

    @CheckForNull
    public synchronized Parcel get(String pNumber) {
        return parcels.get(pNumber);
    }

    /**
     * Returns a new list, so changes to it do not affect the collection; a null filter returns all
     * parcels.
     */
    public synchronized List<Parcel> getValues(Predicate<Parcel> pFilter) {
        return pFilter != null
                ? Lists.newArrayList(Iterables.filter(parcels.values(), pFilter))
                : new ArrayList<>(parcels.values());
    }

    public synchronized boolean contains(String pNumber) {
        return parcels.containsKey(pNumber);
    }

    private void postParcelChanged(Parcel previous) {
        App.eventBus().post(new ParcelChanged() {
            @CheckForNull
            @Override
            public Parcel getCurrent() {
                // Looked up when read rather than when posted, so it reflects later puts and is
                // null if the parcel was removed in the meantime.
                return ParcelCollection.this.get(previous.getNumber());
            }

            @Override
            public Parcel getPrevious() {
                return previous;
            }
        });
    }
}
