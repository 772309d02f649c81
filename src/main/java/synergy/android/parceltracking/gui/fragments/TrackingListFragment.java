/*
 * Shows the tracking history and header details of one parcel, picked by the tracking number that
 * create stores in the fragment arguments. onViewCreated wires the header views, the list adapter,
 * swipe-to-refresh and, from API 21, slide transitions for the list; onResume then loads the
 * parcel from App.parcels() and fills the views, or finishes the activity if the parcel is gone.
 * Between onStart and onStop the fragment is on the event bus, and its handlers redraw on parcel
 * changes, download start and end, place cache changes and billing inventory. Refreshes from the
 * swipe gesture or the menu both go through onRefreshRequested, and RefreshReaction decides when
 * the swipe gesture is allowed.
 */
package synergy.android.parceltracking.gui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.data.PlacesCache;
import synergy.android.parceltracking.events.DownloadTrackingEnded;
import synergy.android.parceltracking.gui.LastCheckedFormatter;
import synergy.android.parceltracking.gui.ParcelActions;
import synergy.android.parceltracking.gui.ParcelFormatter;
import synergy.android.parceltracking.gui.adapters.TrackingRecordsAdapter;
import synergy.android.parceltracking.gui.dialogs.ConfigureInternetDialog;
import synergy.android.parceltracking.model.Billing;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCollection;
import synergy.android.parceltracking.net.NetworkService;
import synergy.android.parceltracking.util.Toasts;
import synergy.android.parceltracking.util.TransitionUtils;
import synergy.android.parceltracking.util.ViewUtils;

public class TrackingListFragment extends Fragment {

    public static final String TAG = "TrackingListFragment";
    /**
     * Argument key written by create and read back in onViewCreated.
     */
    private static final String NUMBER = "trackingNumber";

    /**
     * Null until onViewCreated runs; every parcel lookup, event filter and network call afterwards
     * is keyed by this value.
     */
    private String trackingNumber;

    private TrackingRecordsAdapter adapter;
    private SwipeRefreshLayout refreshView;
    private RefreshReaction refreshReaction;

    private TextView textParcelHeader;
    private TextView textNumber;
    private TextView textLastEvent;
    private TextView textWeight;
    private TextView textWeightUnits;
    private TextView textDaysInTransit;
    private TextView textParcelStatus;
    private TextView textLastChecked;

    private ParcelFormatter parcelFormatter;
    private LastCheckedFormatter lastCheckedFormatter;
    private AdView adView;

    /**
     * Arguments are used instead of a constructor parameter because the framework keeps the
     * arguments bundle when it recreates the fragment.
     */
    public static TrackingListFragment create(String parcelNumber) {
        TrackingListFragment fragment = new TrackingListFragment();

        Bundle arguments = new Bundle();
        arguments.putString(NUMBER, parcelNumber);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracking_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        // Arguments are read without a null check, so the fragment must be built through create.
        trackingNumber = getArguments().getString(NUMBER);

        parcelFormatter = new ParcelFormatter(getResources());

        View header = view.findViewById(R.id.parcel_header);

        textParcelHeader = header.findViewById(R.id.textParcelHeader);
        textLastChecked = header.findViewById(R.id.textLastChecked);
        textNumber = header.findViewById(R.id.textNumber);
        textLastEvent = header.findViewById(R.id.textLastEvent);
        textWeight = header.findViewById(R.id.textWeight);
        textWeightUnits = header.findViewById(R.id.textWeightUnits);
        textParcelStatus = header.findViewById(R.id.textParcelStatus);
        textDaysInTransit = header.findViewById(R.id.textDays);

        // Giving the header the tracking number as its transition name lets a shared-element
        // transition that uses the same name animate it.
        ViewCompat.setTransitionName(header, trackingNumber);

        adView = view.findViewById(R.id.adView);

        adapter = new TrackingRecordsAdapter(this);

        RecyclerView recycler = view.findViewById(R.id.tracking_history_list);
        recycler.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);

        lastCheckedFormatter = new LastCheckedFormatter.Builder(getActivity())
                .setJustResId(R.string.checked_just)
                .setUnknownResId(R.string.checked_unknown)
                .setTimeAgoResId(R.string.checked_X_ago)
                .build();

        refreshView = view.findViewById(R.id.tracking_history_refresh);
        refreshView.setOnRefreshListener(() -> onRefreshRequested());

        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar);
        // One object listens to both the app bar and the list, because the swipe gesture depends
        // on both positions together.
        refreshReaction = new RefreshReaction();
        appBarLayout.addOnOffsetChangedListener(refreshReaction);
        recycler.addOnScrollListener(refreshReaction);

        // Transition APIs exist only from API 21, so older devices get neither the slide-in nor
        // the animated back handling.
        if (Build.VERSION.SDK_INT >= 21) {
            Transition enterTransition = getActivity().getWindow().getEnterTransition();
            // Once the window's enter transition has finished, the list is made visible with a
            // slide from the right; the header is left out of that slide.
            TransitionUtils.whenFinishedDoOnce(enterTransition, o -> {
                Transition transition = createContentTransition();
                TransitionManager.beginDelayedTransition(recycler, transition);
                recycler.setVisibility(View.VISIBLE);
            });

            // back button with pressed key
            recycler.setOnKeyListener((v, keyCode, event) -> {
                // Returning true for the back key consumes it, so the activity goes back only
                // after the list has slid out; other keys return false and keep their normal
                // handling.
                boolean res = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        Transition transition = createContentTransition();

                        // The end callback is attached before the transition starts so that its
                        // end is not missed.
                        TransitionUtils.whenFinishedDoOnce(transition, o -> {
                            getActivity().onBackPressed();
                        });

                        TransitionManager.beginDelayedTransition(recycler, transition);
                        recycler.setVisibility(View.GONE);

                        res = true;
                        break;
                }
                return res;
            });
        }
    }

    @TargetApi(21)
    private Transition createContentTransition() {
        // Uses the platform's short animation time, so the slide matches other short system
        // animations.
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        return new Slide(Gravity.RIGHT)
                .excludeTarget(R.id.parcel_header, true)
                .setDuration(duration);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.parcel_details, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // A missing parcel counts as not delivered.
        final Parcel parcel = App.parcels().get(trackingNumber);

        final boolean isDelivered = parcel != null && parcel.getStatus() == Parcel.Status.DELIVERED;

        // Exactly one of the two items is visible: "delivered" while the parcel is still in
        // transit, "not delivered" once it is delivered.
        menu.findItem(R.id.menu_delivered).setVisible(!isDelivered);
        menu.findItem(R.id.menu_not_delivered).setVisible(isDelivered);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true; anything else is passed to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Only refresh logs its event here with an extra label; the other actions log
                // through analyticsEvent.
                GA.event(TAG, "Refresh", "From button");
                onRefreshRequested();
                break;
            case R.id.menu_map:
                ParcelActions.showOnMap(getActivity(), trackingNumber);
                analyticsEvent(ParcelActions.EVENT_SHOW_ON_MAP);
                break;
            case R.id.menu_edit:
                ParcelActions.edit(this, trackingNumber);
                analyticsEvent(ParcelActions.EVENT_EDIT);
                break;
            case R.id.menu_delete:
                ParcelActions.remove(this, trackingNumber);
                analyticsEvent(ParcelActions.EVENT_REMOVE);
                break;
            case R.id.menu_delivered:
                ParcelActions.markReceived(trackingNumber);
                analyticsEvent(ParcelActions.EVENT_RECEIVED);
                break;
            case R.id.menu_not_delivered:
                ParcelActions.continueTracking(getActivity(), trackingNumber);
                analyticsEvent(ParcelActions.EVENT_NOT_RECEIVED);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Package-private, so code in the same package can start the same refresh path as the swipe
     * and the menu.
     */
    final void onRefreshRequested() {
        if (App.network().isInternetAvailable()) {
            onRefreshHappened();
        } else {
            ConfigureInternetDialog.show(this);
        }
    }

    private void onRefreshHappened() {
        // The spinner is not turned on here; it follows when the DownloadTrackingEnqueued event
        // for this number reaches the handler below.
        App.network().requestDownload(trackingNumber);
        Toasts.showToast(this, R.string.action_refresh, Toast.LENGTH_SHORT);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop means handlers, which touch views, run only
        // while the fragment is started.
        App.eventBus().register(this);
        // The reply arrives as Billing.GotInventory, which decides whether the ad is shown.
        App.billing().requestInventory();

        GA.onFragmentShown(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the parcel was deleted while the screen was away, the activity closes.
        Parcel parcel = App.parcels().get(trackingNumber);
        if (parcel == null) {
            getActivity().finish();
        } else {
            if (App.network().isInternetAvailable()) {
                App.placesCache().requestUpdate();
            }
            updateViewFrom(parcel);
            // Tells notifications that this parcel is on screen; onPause clears it again with
            // null.
            App.notifications().notifyShowing(Collections.singletonList(parcel));

            // Stores a copy with unread records cleared, so opening the details counts as reading
            // them.
            App.parcels().put(parcel.edit().setHasUnreadRecords(false).commit());
        }
    }

    @Override
    public void onPause() {
        // Clearing again on pause also covers records that arrived while the screen was showing.
        App.notifications().notifyShowing(null);

        Parcel parcel = App.parcels().get(trackingNumber);
        if (parcel != null) {
            App.parcels().put(parcel.edit().setHasUnreadRecords(false).commit());
        }

        super.onPause();
    }

    @Override
    public void onStop() {

        App.eventBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void on(Billing.GotInventory event) {
        if (App.billing().shouldShowAds()) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }


    @Subscribe
    public void on(ParcelCollection.ParcelChanged event) {
        Parcel parcel = event.getCurrent();
        // The event can carry a null current parcel, and changes to other parcels are ignored.
        if (parcel != null && parcel.getNumber().equals(trackingNumber)) {
            updateViewFrom(parcel);
        }
    }

    @Subscribe
    public void on(ParcelCollection.ParcelRemoved event) {
        if (event.getParcel().getNumber().equals(trackingNumber)) {
            getActivity().finish();
        }
    }

    @Subscribe
    public void on(NetworkService.DownloadTrackingEnqueued event) {
        if (event.getParcelNumber().equals(trackingNumber)) {
            Log.d(TAG, "on DownloadStarted event: isRefreshing = true");
            // The parcel is looked up again, so a parcel removed in the meantime closes the
            // activity through updateRefreshViews.
            updateRefreshViews(App.parcels().get(trackingNumber));
        }
    }

    @Subscribe
    public void on(DownloadTrackingEnded event) {
        if (event.getParcelNumber().equals(trackingNumber)) {
            // A failed download shows a toast and is logged; in both cases the refresh views are
            // updated so the spinner stops.
            Exception error = event.getException();

            if (error != null) {
                Toasts.showToast(this,
                        R.string.toast_download_tracking_info_error, Toast.LENGTH_SHORT);
                Log.e(TAG, "Error while downloading tracking info: " + error.getMessage());
            }

            updateRefreshViews(App.parcels().get(trackingNumber));
        }
    }

    @Subscribe
    public void on(PlacesCache.Changed e) {
        // Rebinds every row so the rows pick up the changed cache.
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list content, then the header texts, then the refresh state; the parcel must
     * not be null here.
     */
    private void updateViewFrom(Parcel parcel) {
        adapter.setContent(parcel);

        textParcelHeader.setText(parcelFormatter.formatHeader(parcel));
        parcelFormatter.formatNumberOrHide(textNumber, parcel);
        parcelFormatter.formatLastEventOrHide(getActivity(), textLastEvent, parcel);

        // The weight text and its units are both derived from this one value.
        double weight = parcel.getWeight();

        textWeight.setText(parcelFormatter.formatWeight(weight));
        textWeightUnits.setText(parcelFormatter.formatWeightUnits(weight));

        parcelFormatter.formatParcelStatus(textParcelStatus, parcel);
        parcelFormatter.formatDaysInTransit(textDaysInTransit, parcel);

        updateRefreshViews(parcel);
    }

    private void updateRefreshViews(Parcel parcel) {
        // A null parcel means it no longer exists, so the screen closes instead of drawing.
        if (parcel == null) {
            getActivity().finish();
        } else {

            // Deferred until refreshView has been measured; the spinner shows while a download for
            // this number is still queued.
            ViewUtils.doWhenMeasured(refreshView, () -> {
                refreshView.setRefreshing(App.network().isDownloadQueued(trackingNumber));
            });

            // Delivered parcels cannot be refreshed by swiping.
            refreshReaction.setEnabled(!parcel.isDelivered());

            if (parcel.isDelivered()) {
                // Delivered parcels show no last-checked time.
                textLastChecked.setText(null);
            } else {
                long time = App.parcelCheckedTime().getLast(trackingNumber);
                textLastChecked.setText(lastCheckedFormatter.format(time));
            }
        }
    }

    private void analyticsEvent(String action) {
        GA.event(TAG, action);
    }

    // enables swipe-refresh only when both the list and the app bar are at the top
    private class RefreshReaction extends RecyclerView.OnScrollListener
            implements AppBarLayout.OnOffsetChangedListener {

        /**
         * AppBarLayout reports 0 when fully expanded and negative values as it collapses;
         * listOffset is the list's scroll position, 0 at the top.
         */
        int appBarOffset;
        int listOffset;
        /**
         * Starts false, so swiping stays disabled until updateRefreshViews calls setEnabled.
         */
        boolean enabled;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            appBarOffset = verticalOffset;
            updateRefresh();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            listOffset = recyclerView.computeVerticalScrollOffset();
            updateRefresh();
        }

        void setEnabled(boolean isEnabled) {
            enabled = isEnabled;
            updateRefresh();
        }

        void updateRefresh() {
            // Swiping is allowed only when both the list and the app bar are at the top, within 1
            // pixel. Example: expanded bar (0) and list at 0 gives 0 - 0 = 0 < 2, so swiping is
            // on. A bar collapsed by 100 gives 0 - (-100) = 100, so it is off. A list scrolled 1
            // pixel gives 1, so it stays on.
            boolean refresh = enabled && (listOffset - appBarOffset < 2);
            refreshView.setEnabled(refresh);
        }
    }
}
