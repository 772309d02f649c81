/*
 * Opens the settings page of MainActivity from the drawer and checks three things: billing shows
 * unpaid, and a purchase attempt leaves it unpaid; a tap on the range bar sets the notification
 * hours; a picked ringtone is kept. It then destroys the activity and opens settings again, to
 * check that the hours and the sound survive.
 */
package synergy.android.parceltracking.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.HourOfDayFormatter;
import synergy.android.parceltracking.gui.RangeSeekBar;
import synergy.android.parceltracking.gui.activities.MainActivity;
import synergy.android.parceltracking.util.TimeRange;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** Settings shows UNPAID, a purchase fails, and the hours and the picked sound are kept. */
    @Test
    public void showsBillingAndKeepsHoursAndSound() throws Exception {
        // The controller is kept so this activity can be fully torn down before the second one
        // starts.
        ActivityController<MainActivity> controller = openSettings();
        MainActivity activity = controller.get();
        View unpaid = activity.findViewById(R.id.viewNotSubscribed);
        // The unpaid view appears only once the billing state has arrived.
        Backend.await(() -> unpaid.getVisibility() == View.VISIBLE);
        // The purchase attempt fails, so the unpaid view stays and the subscribed one stays
        // hidden.
        unpaid.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, unpaid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewSubscribed).getVisibility());

        RangeSeekBar bar = activity.findViewById(R.id.rangeTimeNotify);
        // The bar's track runs from radius to width minus radius, so hour 8 lies 8/24 of the way
        // along it. For example, at density 1 with width 264: radius 12, track 240, x = 12 + 8 ×
        // 240 / 24 = 92.
        float radius = 12 * activity.getResources().getDisplayMetrics().density;
        float x = radius + 8 * (bar.getWidth() - 2 * radius) / 24;
        // A tap down and up at the same point moves the near thumb to 8, and the range becomes 8
        // to 22.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
        }
        String range = TimeRange.format(new HourOfDayFormatter(activity), 8, 22);
        assertEquals(range, text(activity, R.id.textNotifyWithSoundPeriod));

        // Registering media info for this source lets the media player shadow accept it when the
        // sound is played or read.
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound),
                new ShadowMediaPlayer.MediaInfo());
        activity.findViewById(R.id.viewPickSound).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Hands the picked Uri back as the picker's result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound, App.notifications().getRingtone());
        String title = RingtoneManager.getRingtone(activity, sound).getTitle(activity);
        assertEquals(title, text(activity, R.id.textCurrentSound));
        // A full teardown means the second activity can only show what was saved.
        controller.pause().stop().destroy();

        MainActivity again = openSettings().get();
        assertEquals(8, ((RangeSeekBar) again.findViewById(R.id.rangeTimeNotify)).getSelectedMinValue());
        assertEquals(range, text(again, R.id.textNotifyWithSoundPeriod));
        assertEquals(title, text(again, R.id.textCurrentSound));
    }

    /**
     * The menu action commits a fragment transaction, so the looper idles before the page is used.
     */
    private static ActivityController<MainActivity> openSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView navigation = controller.get().findViewById(R.id.navigation);
        navigation.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
