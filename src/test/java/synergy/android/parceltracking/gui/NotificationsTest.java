/*
 * Drives App.notifications() with three served parcels and checks what the shadow notification
 * manager holds. Notifications are tagged with the tracking number and id 1, and parcels passed to
 * notifyShowing get none. Whether the channel carries the ringtone depends on the alarm hour range
 * in force when the notification is posted.
 */
package synergy.android.parceltracking.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.model.Parcel;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** New events notify for parcels not on screen, with sound only in the hours; viewing clears. */
    @Test
    public void newEventsNotifyParcelsNotShown() throws Exception {
        // AA1 and CC3 have one event each. BB2 has two, and the newer one has id 110, whose
        // wording is checked below.
        Backend.serve("{'parcels':["
                + "{'trackingNumber':'AA1','events':[{'eventId':100,'date':1000}]},"
                + "{'trackingNumber':'BB2','events':[{'eventId':100,'date':1000},{'eventId':110,'date':2000}]},"
                + "{'trackingNumber':'CC3','events':[{'eventId':100,'date':1000}]}]}");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager system = context.getSystemService(NotificationManager.class);
        ShadowNotificationManager manager = shadowOf(system);
        // Any content URI works here; the test only compares it with the channel's sound.
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        App.notifications().setRingtone(sound);
        // A range of 0 to 24 covers every hour, so sound is on whatever the clock says.
        App.notifications().setAlarmEnabledRange(0, 24);
        Parcel shown = new Parcel.Editor("AA1").commit();
        App.parcels().put(shown);
        App.parcels().put(new Parcel.Editor("BB2").setDescription("Boots").commit());
        // Marks AA1 as on screen, so its new events produce no notification.
        App.notifications().notifyShowing(Collections.singletonList(shown));
        Backend.await(() -> manager.getNotification("BB2", 1) != null
                && !App.network().isDownloadQueued("AA1"));
        // Runs pending main-thread work before the notification is read.
        ShadowLooper.idleMainLooper();

        Notification notification = manager.getNotification("BB2", 1);
        assertEquals("Boots", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text comes from the state string resource; the served events carry no text.
        assertEquals(context.getString(R.string.state_arrived_at_post_office),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(sound, system.getNotificationChannel(notification.getChannelId()).getSound());
        assertNull(manager.getNotification("AA1", 1));

        // The reversed range 24 to 0 is expected to give the next notification no sound.
        App.notifications().setAlarmEnabledRange(24, 0);
        App.parcels().put(new Parcel.Editor("CC3").commit());
        Backend.await(() -> manager.getNotification("CC3", 1) != null);
        assertNull(system.getNotificationChannel(manager.getNotification("CC3", 1).getChannelId()).getSound());

        // Showing BB2 cancels its notification, leaving CC3's as the only one.
        App.notifications().notifyShowing(Collections.singletonList(App.parcels().get("BB2")));
        assertNull(manager.getNotification("BB2", 1));
        assertEquals(1, manager.size());
    }
}
