/*
 * Lists the parcels that are not yet delivered, ordered by Parcel.compareByLastEvent, and lets the
 * user add parcels or refresh all tracking. onViewCreated wires up the add button, recycler, empty
 * view and pull-to-refresh. onStart registers on the app event bus and starts a BillingChecker,
 * and onStop undoes both. Event handlers either rebuild the list from App.parcels() or only rebind
 * rows, and list or download changes also resync the refresh spinner. A
 * ParcelListVisibilityListener is told about resume, pause, hint and data changes, and reads the
 * visible rows back through getVisibleParcels.
 */
package synergy.android.parceltracking.gui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.data.PlacesCache;
import synergy.android.parceltracking.events.DownloadAllEnded;
import synergy.android.parceltracking.events.DownloadAllStarted;
import synergy.android.parceltracking.events.DownloadTrackingEnded;
import synergy.android.parceltracking.gui.BillingChecker;
import synergy.android.parceltracking.gui.ParcelListVisibilityListener;
import synergy.android.parceltracking.gui.adapters.ParcelAdapter;
import synergy.android.parceltracking.gui.dialogs.ConfigureInternetDialog;
import synergy.android.parceltracking.gui.dialogs.EditParcelDialog;
import synergy.android.parceltracking.gui.dialogs.SubscriptionDialog;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCollection;
import synergy.android.parceltracking.net.NetworkService;
import synergy.android.parceltracking.util.Toasts;
import synergy.android.parceltracking.util.ViewUtils;

public class ParcelsListFragment extends Fragment
{
    public static final String TAG = "ParcelsListFragment";
    private ParcelAdapter adapter;

    private LinearLayoutManager layoutManager;

    private View emptyView;
    private SwipeRefreshLayout swipeRefreshView;
    /**
     * Created in onViewCreated, which runs before onStart calls start(). The add button queries
     * its state at click time.
     */
    private BillingChecker billingChecker;

    /**
     * Its supplier reads layoutManager, so it can only yield parcels after onViewCreated has set
     * up the recycler.
     */
    private ParcelListVisibilityListener visibilityListener = new ParcelListVisibilityListener(TAG, () -> getVisibleParcels());

    public static ParcelsListFragment create()
    {
        return new ParcelsListFragment();
    }

    //region [ Lifecycle ]
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_parcels,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        billingChecker = new BillingChecker();

        view.findViewById(R.id.buttonAdd).setOnClickListener(v->{
            Collection<Parcel> parcels = App.parcels().getValues(p -> !p.isDelivered());
            // Only undelivered parcels are counted. With two of them and a state other than PAID,
            // 2 >= 2 opens SubscriptionDialog. With one undelivered parcel, or with PAID, the edit
            // dialog opens instead.
            if (billingChecker.getState()!=BillingChecker.State.PAID && parcels.size()>=2)
                new SubscriptionDialog().show(getChildFragmentManager(), "cant add parcel");
            else {
                EditParcelDialog.show(this);
                GA.event(TAG,"Add parcel");
            }
        });

        //region [ Recycler view ]
        RecyclerView recycler = view.findViewById(R.id.parcel_list);

        adapter = new ParcelAdapter(this);
        recycler.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);

        recycler.addOnScrollListener(visibilityListener);

        //endregion

        emptyView = view.findViewById(android.R.id.empty);

        //region [ Refresher ]
        swipeRefreshView = view.findViewById(R.id.parcels_refresh);
        swipeRefreshView.setOnRefreshListener(() -> onRefreshRequested());
        //endregion
    }
    //endregion

    //region [ Menu ]
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.all_parcels, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result=false;
        switch (item.getItemId())
        {
            // The refresh item is reported as consumed; other items fall through to the default
            // handling.
            case R.id.menu_refresh:
                GA.event(TAG,"Refresh","From button");
                onRefreshRequested();
                result=true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    //endregion

    //region [ refresh ]

    final void onRefreshRequested()
    {
        if (App.network().isInternetAvailable())
            onRefreshHappened();
        else
            ConfigureInternetDialog.show(this);
        // Runs on both branches so the spinner started by the pull gesture matches
        // isDownloadAllRunning, even when no download was requested.
        updateRefreshViews();
    }

    protected void onRefreshHappened()
    {
        App.network().requestDownloadAll();
        Toasts.showToast(this, R.string.action_refresh_all, Toast.LENGTH_SHORT);
    }

    //endregion

    //region [ Events ]
    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with unregister in onStop, so the handlers below only fire between start and
        // stop; onResume rebuilds the list to pick up changes missed while stopped.
        App.eventBus().register(this);
        billingChecker.start();
        getActivity().setTitle(R.string.main_parcels);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateParcelList();
        updateRefreshViews();
        visibilityListener.notifyIsResumedChanged(this, isResumed());
        if (App.network().isInternetAvailable())
            App.placesCache().requestUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();

        visibilityListener.notifyIsResumedChanged(this, false);
    }

    @Override
    public void onStop() {
        billingChecker.stop();
        App.eventBus().unregister(this);
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Passes isResumed() and the fragment, not the hint argument, so the listener re-evaluates
        // on every hint change; before onResume this reports false.
        visibilityListener.notifyIsResumedChanged(this, isResumed());
    }

    /**
     * A change to the collection needs the list re-read, sorted and rebound, and may flip whether
     * pull-to-refresh is enabled.
     */
    @Subscribe
    public void on(ParcelCollection.Changed e)
    {
        updateParcelList();
        updateRefreshViews();
    }

    @Subscribe
    public void on(DownloadAllStarted notification)
    {
        updateRefreshViews();
    }

    @Subscribe
    public void on(DownloadAllEnded notification)
    {
        updateRefreshViews();
    }

    /**
     * Download and place state only affect how rows look, so these handlers rebind existing rows
     * without re-reading the collection.
     */
    @Subscribe
    public void on(NetworkService.DownloadTrackingEnqueued notification)
    {
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void on(DownloadTrackingEnded notification)
    {
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void on(PlacesCache.Changed notification)
    {
        adapter.notifyDataSetChanged();
    }

    //endregion

    private void updateParcelList()
    {
        List<Parcel> parcels = App.parcels().getValues((p) -> !p.isDelivered());
        // Sorted in place, so getValues must return a modifiable list.
        Collections.sort(parcels, (l,r) -> Parcel.compareByLastEvent(l, r));
        adapter.setData(parcels);
        // INVISIBLE keeps the empty view's layout space while the list has items.
        emptyView.setVisibility(parcels.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        visibilityListener.notifyVisibleParcelsChanged();
        // Reports the parcel count on every rebuild, which includes each resume.
        GA.event(TAG,"View tracking parcels",parcels.size());
    }

    final Collection<Parcel> getVisibleParcels()
    {
        // With no laid-out rows both positions are RecyclerView.NO_POSITION (-1); the range is
        // passed to the adapter unchanged.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        return adapter.getVisibleParcels(first,last);
    }

    private void updateRefreshViews()
    {
        // The refreshing flag is applied only once the view is measured, through
        // ViewUtils.doWhenMeasured.
        ViewUtils.doWhenMeasured(swipeRefreshView, () -> swipeRefreshView.setRefreshing(App.network().isDownloadAllRunning()));
        // With zero items pull-to-refresh is disabled, leaving the menu item as the only way to
        // start a refresh.
        swipeRefreshView.setEnabled(adapter.getItemCount() > 0);
    }
}
