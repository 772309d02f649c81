/*
 * Feeds a RecyclerView with a list of parcels, placed after one "last checked" header row whenever
 * at least one parcel is not delivered. setData replaces the list and recomputes the header count,
 * and every position-based method (count, type, id, binding) shifts positions by that count to
 * reach a parcel index. Parcel rows show formatted fields, open a detail screen on click and offer
 * a popup of actions. The header row shows the oldest last-check time across all parcels. The
 * fragment given to the constructor supplies resources, the host activity and the starting point
 * for each action.
 */
package synergy.android.parceltracking.gui.adapters;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.LastCheckedFormatter;
import synergy.android.parceltracking.gui.ParcelActions;
import synergy.android.parceltracking.gui.ParcelFormatter;
import synergy.android.parceltracking.gui.activities.ViewParcelActivity;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCheckTime;

public class ParcelAdapter extends RecyclerView.Adapter {
    private static final String TAG = "ParcelAdapter";

    /**
     * setData stores the caller's list itself, not a copy, and getVisibleParcels returns views
     * into it.
     */
    private List<Parcel> parcels = new ArrayList<>();
    private final Fragment fragment;
    private final ParcelFormatter parcelFormat;

    /**
     * Either 0 or 1: positions below it are the header, and positions at or above it map to
     * parcels.get(position - numHeaders).
     */
    private int numHeaders;

    /**
     * Ordinals are used as RecyclerView view type ints, and onCreateViewHolder turns them back
     * with values()[viewType], so both sides stay in step whatever the constant order.
     */
    private enum ViewType {
        LastCheckedView,
        ParcelCard,
    }

    public ParcelAdapter(Fragment fragment) {
        this.fragment = fragment;
        this.parcelFormat = new ParcelFormatter(fragment.getResources());

        // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId supplies
        // them.
        setHasStableIds(true);
    }

    public void setData(List<Parcel> data) {
        this.parcels = data;

        // The header appears only if some parcel is not delivered; an empty list gives no header
        // and zero rows.
        boolean hasNonDelivered = Iterables.tryFind(data, Predicates.not(Parcel::isDelivered)).isPresent();
        numHeaders = hasNonDelivered ? 1 : 0;

        // A full refresh is used because both the list and the header count may have changed.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The header row gets the fixed id 1, and parcel rows use the parcel's hashCode. Example:
        // with one header, position 3 gives parcels.get(2).hashCode().
        switch (getItemType(position)) {
            case LastCheckedView:
                return 1L;

            case ParcelCard:
                return parcels.get(position - numHeaders).hashCode();

            default:
                throw new IllegalArgumentException("Unsupported item type");
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position).ordinal();
    }

    /**
     * Example: with numHeaders 1, position 0 is LastCheckedView and 1 onward is ParcelCard; with
     * numHeaders 0, every position is a card.
     */
    private ViewType getItemType(int position) {
        return position >= numHeaders
                ? ViewType.ParcelCard
                : ViewType.LastCheckedView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // viewType is the ordinal produced by getItemViewType for the same position.
        ViewType type = ViewType.values()[viewType];
        switch (type) {
            case LastCheckedView:
                return LastCheckedViewHolder.create(parent);

            case ParcelCard:
                View root = inflater.inflate(R.layout.fragment_parcels_item, parent, false);
                return new ParcelViewHolder(root);

            default:
                throw new IllegalArgumentException("Unsupported view type: " + type);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItemType yields only these two types, and each cast matches the holder that
        // onCreateViewHolder built for that type.
        switch (getItemType(position)) {
            case LastCheckedView:
                ((LastCheckedViewHolder)holder).bindView(parcels);
                break;

            case ParcelCard:
                Parcel parcel = parcels.get(position - numHeaders);
                ((ParcelViewHolder)holder).bindView(parcel);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 4 parcels with at least one not delivered gives 5 rows; 4 delivered parcels
        // gives 4.
        return parcels.size() + numHeaders;
    }

    /**
     * Takes adapter positions and subtracts numHeaders, then clamps both bounds: with one header,
     * first 0 and last 10 with 4 parcels give subList(0, 4), and -1 (no position) gives an empty
     * list. The result is a view of the list, not a copy.
     */
    public Collection<Parcel> getVisibleParcels(int firstVisible, int lastVisible) {
        int start = Math.max(0, firstVisible - numHeaders);
        int end = Math.max(start, Math.min(lastVisible + 1 - numHeaders, parcels.size()));

        return parcels.subList(start, end);
    }

    /**
     * A non-static inner class, so binding can reach the adapter's fragment and formatter.
     */
    class ParcelViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private final View content;
        private final TextView name;
        private final TextView lastEvent;
        private final TextView weight;
        private final TextView weightUnits;
        private final TextView parcelStatus;
        private final TextView daysInTransit;
        private final View buttonMenu;

        ParcelViewHolder(View root) {
            super(root);
            this.root = root;

            content        = root.findViewById(R.id.content);
            name           = root.findViewById(R.id.textParcelHeader);
            lastEvent      = root.findViewById(R.id.textLastEvent);
            weight         = root.findViewById(R.id.textWeight);
            weightUnits    = root.findViewById(R.id.textWeightUnits);
            parcelStatus   = root.findViewById(R.id.textParcelStatus);
            daysInTransit  = root.findViewById(R.id.textDays);
            buttonMenu     = root.findViewById(R.id.buttonMenu);

            // The tag lets code holding only the row view get back to this holder.
            root.setTag(this);
        }

        /**
         * Runs again whenever a recycled holder is rebound, so each branch resets what the other
         * sets (background and typeface), and both click listeners are replaced with ones that
         * capture the current parcel.
         */
        void bindView(Parcel parcel) {
            // Show background
            if (parcel.hasUnreadRecords()) {
                content.setBackgroundResource(R.drawable.parcel_list_item_unread);
                name.setTypeface(null, Typeface.BOLD);
            } else {
                content.setBackgroundResource(R.drawable.parcel_list_item);
                name.setTypeface(null, Typeface.NORMAL);
            }

            // Show number or name
            name.setText(parcelFormat.formatHeader(parcel));

            // Show last event
            parcelFormat.formatLastEventOrHide(fragment.getActivity(), lastEvent, parcel);

            // Show weight
            double weight = parcel.getWeight();
            this.weight.setText(parcelFormat.formatWeight(weight));
            this.weightUnits.setText(parcelFormat.formatWeightUnits(weight));

            // Show status text
            parcelFormat.formatParcelStatus(parcelStatus, parcel);
            parcelFormat.formatDaysInTransit(daysInTransit, parcel);

            // The entire item itself may be clicked
            root.setOnClickListener(view -> {

                // Open the parcel view
                String number = parcel.getNumber();

                // The row view is the shared element for the transition, with the parcel number as
                // its transition name; the detail screen gets the number through its intent.
                FragmentActivity activity = fragment.getActivity();
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, number)
                        .toBundle();
                fragment.startActivity(ViewParcelActivity.getIntent(activity, number), bundle);

                GA.event(TAG, "List item click");
            });

            // The menu button
            buttonMenu.setOnClickListener(view -> {

                // The menu is built on each click from the parcel captured at bind time.
                PopupMenu popup = createPopupMenu(buttonMenu, parcel);
                popup.setOnMenuItemClickListener(createPopupListener(parcel, root));
                popup.show();
            });
        }

        private PopupMenu createPopupMenu(View anchorView, Parcel parcel) {
            FragmentActivity activity = fragment.getActivity();

            PopupMenu popup = new PopupMenu(activity, anchorView);
            popup.inflate(R.menu.parcel_popup);

            Menu menu = popup.getMenu();

            // There is no point in showing "delivered" in the menu for already delivered parcels
            // and vice versa
            final boolean delivered = parcel.getStatus() == Parcel.Status.DELIVERED;
            // Example: a DELIVERED parcel loses the "delivered" item, keeps "not delivered" and
            // gets a disabled refresh; any other status loses "not delivered" and keeps refresh
            // enabled.
            final int itemToRemove = delivered ? R.id.menu_delivered : R.id.menu_not_delivered;
            menu.removeItem(itemToRemove);

            MenuItem item = menu.findItem(R.id.menu_refresh);
            item.setEnabled(!delivered);

            return popup;
        }

        PopupMenu.OnMenuItemClickListener createPopupListener(Parcel parcel, View itemView) {
            return menuItem -> {
                // True marks the click as handled; an unknown item id returns false.
                boolean result = true;

                switch (menuItem.getItemId()) {
                    case R.id.menu_refresh:
                        ParcelActions.refresh(fragment, parcel.getNumber());
                        GA.event(TAG, ParcelActions.EVENT_REFRESH, "From popup menu");
                        break;

                    case R.id.menu_map:
                        ParcelActions.showOnMap(fragment.getActivity(), parcel.getNumber());
                        GA.event(TAG, ParcelActions.EVENT_SHOW_ON_MAP, "From popup menu");
                        break;

                    case R.id.menu_edit:
                        ParcelActions.edit(fragment, parcel.getNumber());
                        GA.event(TAG, ParcelActions.EVENT_EDIT, "From popup menu");
                        break;

                    case R.id.menu_delete:
                        ParcelActions.remove(fragment, parcel.getNumber());
                        GA.event(TAG, ParcelActions.EVENT_REMOVE, "From popup menu");
                        break;

                    case R.id.menu_delivered:
                        // The status change is stored by putting the result of
                        // parcel.edit()...commit() into App.parcels(); no analytics event is sent
                        // for it.
                        App.parcels().put(parcel.edit().setStatus(Parcel.Status.DELIVERED).commit());
                        break;

                    case R.id.menu_not_delivered:
                        // Returning to in-transit is allowed only when
                        // ParcelActions.checkCanTrackingMoreParcels passes; otherwise nothing is
                        // stored.
                        if (ParcelActions.checkCanTrackingMoreParcels(fragment.getActivity())) {
                            App.parcels().put(parcel.edit().setStatus(Parcel.Status.IN_TRANSIT).commit());
                        }
                        break;

                    default:
                        result = false;
                        break;
                }

                return result;
            };
        }
    }

    /**
     * Static because it needs nothing from the adapter: bindView receives the list as a parameter.
     */
    private static class LastCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView lastChecked;
        private LastCheckedFormatter lastCheckedFormatter;

        public static LastCheckedViewHolder create(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View lastCheckedItem = inflater.inflate(R.layout.fragment_last_checked_item, parent, false);

            return new LastCheckedViewHolder(lastCheckedItem);
        }

        private LastCheckedViewHolder(View itemView) {
            super(itemView);
            lastChecked = itemView.findViewById(R.id.last_checked_text);
            // Built once per holder, with separate strings for "just checked", "unknown" and
            // "checked X ago".
            lastCheckedFormatter = new LastCheckedFormatter.Builder(itemView.getContext())
                    .setJustResId(R.string.checked_all_just)
                    .setUnknownResId(R.string.checked_all_unknown)
                    .setTimeAgoResId(R.string.checked_all_X_ago)
                    .build();
        }

        void bindView(List<Parcel> parcels) {
            // The minimum is the oldest check, so the label reflects the parcel checked longest
            // ago.
            final long minTime = getMinCheckedTime(parcels);
            final String label = lastCheckedFormatter.format(minTime);

            lastChecked.setText(label);
        }

        private long getMinCheckedTime(List<Parcel> parcels) {
            int count = parcels.size();
            long minTime;

            // An empty list gives ParcelCheckTime.UNKNOWN. setData shows no header for an empty
            // list, so this case arises only if bindView is called some other way.
            if (count == 0) {
                minTime = ParcelCheckTime.UNKNOWN;
            } else {
                minTime = getLastCheckedTime(parcels.get(0));

                // A linear scan seeded with the first parcel's time, so every parcel is compared
                // exactly once.
                for (int i = 1; i < count; i++) {
                    long time = getLastCheckedTime(parcels.get(i));
                    minTime = Math.min(minTime, time);
                }
            }
            return minTime;
        }

        private long getLastCheckedTime(Parcel parcel) {
            return App.parcelCheckedTime().getLast(parcel.getNumber());
        }
    }
}
