/*
 * Settings screen that shows the subscription status, lets the user pick a notification sound, and
 * edits the hours during which alerts play with sound. onCreateView builds the views and wires
 * their listeners. onStart and onStop pair the event bus registration with starting and stopping
 * the billing checker. onResume loads the stored hour range into the seek bar and onPause writes
 * it back, so edits are saved whenever the screen leaves the foreground. Purchase and ringtone
 * picker results both return through onActivityResult, told apart by their request codes.
 */
package synergy.android.parceltracking.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.BillingChecker;
import synergy.android.parceltracking.gui.HourOfDayFormatter;
import synergy.android.parceltracking.gui.RangeSeekBar;
import synergy.android.parceltracking.util.TimeRange;

public class SettingsFragment extends Fragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * These two codes route results in onActivityResult, so they must differ from each other.
     */
    private static final int    REQUEST_PURCHASES   = 12;
    private static final int    REQUEST_SOUND       = 13;

    private BillingChecker      mBillingChecker;
    private TextView            mTextSoundPeriod;
    private RangeSeekBar        mSeekBar;
    private HourOfDayFormatter  mHourOfDay;
    private TextView            mTextRingtone;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_settings, container, false);
        Context context = container.getContext();
        mHourOfDay = new HourOfDayFormatter(context);

        // Subscription state views
        ImmutableMap<BillingChecker.State, View> viewMap = new ImmutableMap.Builder<BillingChecker.State, View>()
                .put(BillingChecker.State.PAID,         root.findViewById(R.id.viewSubscribed))
                .put(BillingChecker.State.UNPAID,       root.findViewById(R.id.viewNotSubscribed))
                .put(BillingChecker.State.REFRESHING,   root.findViewById(R.id.viewBillingRefreshing))
                .put(BillingChecker.State.UNAVAILABLE,  root.findViewById(R.id.viewBillingUnavailable))
                .put(BillingChecker.State.ERROR,        root.findViewById(R.id.viewBillingError))
                .build();
        // Each state change makes exactly one status panel visible, the one mapped to the new
        // state.
        mBillingChecker = new BillingChecker() {
            @Override
            protected void onStateChanged(State state) {
                for (Map.Entry<State, View> e : viewMap.entrySet()) {
                    // For example, REFRESHING makes viewBillingRefreshing VISIBLE and sets the
                    // other four panels to GONE; a state with no entry in the map would hide all
                    // five.
                    e.getValue().setVisibility(e.getKey() == state ? View.VISIBLE : View.GONE);
                }
            }
        };

        // Starts the purchase flow; its result comes back with REQUEST_PURCHASES and is forwarded
        // to the billing component.
        viewMap.get(BillingChecker.State.UNPAID).setOnClickListener(view -> {
            mBillingChecker.startPurchasePro(getActivity(), REQUEST_PURCHASES);
            GA.event(TAG, "Purchase");
        });
        viewMap.get(BillingChecker.State.ERROR).setOnClickListener(view -> {
            // Asks for the inventory again after a failure, so the checker can leave the ERROR
            // state.
            App.billing().requestInventory(); // repeat data request
            GA.event(TAG, "Retry request inventory");
        });

        // Ringtone select
        View viewNotificationSound = root.findViewById(R.id.viewPickSound);
        viewNotificationSound.setOnClickListener(view -> {
            // The picker preselects the stored ringtone and offers the system notification sound
            // as its default entry; the choice returns with REQUEST_SOUND.
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_pick_sound));
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, App.notifications().getRingtone());
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
            startActivityForResult(i, REQUEST_SOUND);
        });
        mTextRingtone = viewNotificationSound.findViewById(R.id.textCurrentSound);
        // Fills in the label from the stored setting before the user picks anything.
        showRingtone(App.notifications().getRingtone());

        // Notifications
        mTextSoundPeriod = root.findViewById(R.id.textNotifyWithSoundPeriod);
        mSeekBar = root.findViewById(R.id.rangeTimeNotify);
        // Keeps the period label in step with the thumbs during a drag, not only on release.
        mSeekBar.setNotifyWhileDragging(true);
        mSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> showPlayAlarmRange(minValue, maxValue));

        TextView textBuyInfo = root.findViewById(R.id.textBuyInfo);
        // The value 2 is passed as a format argument into the subscription info text.
        textBuyInfo.setText(getString(R.string.settings_subscribe_info, 2));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.eventBus().register(this);
        mBillingChecker.start();
        GA.onFragmentShown(getTag());
        getActivity().setTitle(R.string.settings_activity_caption);
    }

    @Override
    public void onResume() {
        super.onResume();
        int notifyFromHour = App.notifications().getAlarmSoundStartHour();
        int notifyToHour   = App.notifications().getAlarmSoundEndHour();

        // The stored range is reloaded on every resume, and the label is refreshed directly here
        // from the same values.
        mSeekBar.setSelectedMinValue(notifyFromHour);
        mSeekBar.setSelectedMaxValue(notifyToHour);
        showPlayAlarmRange(notifyFromHour, notifyToHour);
    }

    @Override
    public void onPause() {
        // Read before super.onPause, so the current selection is saved on every pause, even if it
        // was not changed.
        int notifyFromHour = mSeekBar.getSelectedMinValue();
        int notifyToHour   = mSeekBar.getSelectedMaxValue();
        App.notifications().setAlarmEnabledRange(notifyFromHour, notifyToHour);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Tears down in the reverse order of onStart.
        mBillingChecker.stop();
        App.eventBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results are handed to the app's billing object with the original request code.
        if (requestCode == REQUEST_PURCHASES) {
            App.billing().handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_SOUND) {
            // A cancelled picker leaves the stored ringtone and its label unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns a null URI when Silent is chosen; null is stored as is and
                // shown as no ringtone.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                App.notifications().setRingtone(uri);
                showRingtone(uri);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null URI shows the no-ringtone text; otherwise the title comes from the Ringtone that
     * RingtoneManager resolves for the URI.
     */
    private void showRingtone(Uri uri) {
        if (uri == null) {
            mTextRingtone.setText(R.string.settings_no_ringtone);
        } else {
            FragmentActivity activity = getActivity();
            Ringtone r = RingtoneManager.getRingtone(activity, uri);
            mTextRingtone.setText(r.getTitle(activity));
        }
    }

    private void showPlayAlarmRange(int notifyFromHour, int notifyToHour) {
        // Both hours are passed to TimeRange.format together with the fragment's hour-of-day
        // formatter.
        mTextSoundPeriod.setText(TimeRange.format(mHourOfDay, notifyFromHour, notifyToHour));
    }
}
