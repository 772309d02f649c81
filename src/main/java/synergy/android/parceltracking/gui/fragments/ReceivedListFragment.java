/*
 * Lists delivered parcels ordered by Parcel.compareByLastEvent, and shows an empty view in place
 * of the list when there are none. It subscribes to the app event bus only between onResume and
 * onPause. Because onResume also rebuilds the list, changes made while paused appear on return. A
 * ParcelListVisibilityListener is given the resumed state and reads the visible rows through
 * getVisibleParcels.
 */
package synergy.android.parceltracking.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.data.PlacesCache;
import synergy.android.parceltracking.gui.ParcelListVisibilityListener;
import synergy.android.parceltracking.gui.adapters.ParcelAdapter;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCollection;

public class ReceivedListFragment extends Fragment {

    private static final String TAG = "ReceivedListFragment";
    private ParcelAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View emptyView;

    /**
     * Its supplier reads layoutManager, so it yields rows only after onViewCreated.
     */
    private ParcelListVisibilityListener visibilityListener = new ParcelListVisibilityListener(TAG, () -> getVisibleParcels());

    public static ReceivedListFragment create()
    {
        return new ReceivedListFragment();
    }

    //region [ Lifecycle ]
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parcels_received,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.history_list);
        adapter = new ParcelAdapter(this);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(visibilityListener);

        emptyView = view.findViewById(R.id.history_empty);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.main_delivered_parcels);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is tied to onResume/onPause here, not onStart/onStop, so events stop as
        // soon as the fragment pauses.
        App.eventBus().register(this);
        updateParcelList();

        visibilityListener.notifyIsResumedChanged(this, isResumed());
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause(); the listener is told the fragment is no longer
        // resumed only after it.
        App.eventBus().unregister(this);
        super.onPause();
        visibilityListener.notifyIsResumedChanged(this, false);
    }
    //endregion

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passes isResumed() rather than the hint argument, so the listener re-evaluates on each
        // hint change.
        visibilityListener.notifyIsResumedChanged(this, isResumed());
    }

    @Subscribe
    public void on(ParcelCollection.Changed e)
    {
        updateParcelList();
    }

    /**
     * Place changes only rebind rows; the collection is not re-read.
     */
    @Subscribe
    public void on(PlacesCache.Changed notification)
    {
        adapter.notifyDataSetChanged();
    }

    private void updateParcelList()
    {
        List<Parcel> parcels = App.parcels().getValues(p -> p.isDelivered());
        // Sorted in place, so getValues must return a modifiable list.
        Collections.sort(parcels, (l,r) -> Parcel.compareByLastEvent(l, r));
        adapter.setData(parcels);
        visibilityListener.notifyVisibleParcelsChanged();

        // Both views switch together: an empty list hides the recycler and shows history_empty,
        // otherwise the reverse. INVISIBLE keeps their layout space.
        recyclerView.setVisibility(parcels.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        emptyView.setVisibility(parcels.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    final Collection<Parcel> getVisibleParcels()
    {
        // With no laid-out rows both positions are RecyclerView.NO_POSITION (-1), passed to the
        // adapter unchanged.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        return adapter.getVisibleParcels(first,last);
    }
}
