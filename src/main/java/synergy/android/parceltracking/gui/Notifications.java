package synergy.android.parceltracking.gui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.common.eventbus.Subscribe;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.gui.activities.MainActivity;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCollection;
import synergy.android.parceltracking.model.TrackingRecord;
import synergy.android.parceltracking.util.TimeRange;

/**
 * Tells of new tracking records of parcels that are not on screen. The sound and the hours in
 * which it may play are kept in preferences.
 */
public class Notifications {

    private static final String PREFERENCES = "notifications";
    private static final String RINGTONE = "ringtone";
    private static final String START_HOUR = "alarm start hour";
    private static final String END_HOUR = "alarm end hour";
    private static final String CHANNEL = "parcel events";
    /**
     * Notifications are tagged with the parcel number, so this id is the same for all of them.
     */
    private static final int ID = 1;

    private final Context context;
    private final ParcelFormatter formatter;
    private final Set<String> showing = new HashSet<>();

    public Notifications(Context context) {
        this.context = context;
        this.formatter = new ParcelFormatter(context.getResources());
    }

    /**
     * Null means silent, which is also the choice until the user picks a sound.
     */
    public Uri getRingtone() {
        String uri = getPreferences().getString(RINGTONE, null);
        return uri == null ? null : Uri.parse(uri);
    }

    public void setRingtone(Uri uri) {
        // Putting null removes the key.
        getPreferences().edit().putString(RINGTONE, uri == null ? null : uri.toString()).apply();
    }

    /**
     * Hours 0..24 as TimeRange reads them; sound plays from 6:00 to 22:00 unless chosen otherwise.
     */
    public int getAlarmSoundStartHour() {
        return getPreferences().getInt(START_HOUR, 6);
    }

    public int getAlarmSoundEndHour() {
        return getPreferences().getInt(END_HOUR, 22);
    }

    public void setAlarmEnabledRange(int startHour, int endHour) {
        getPreferences().edit().putInt(START_HOUR, startHour).putInt(END_HOUR, endHour).apply();
    }

    /**
     * The parcels on screen now, null for none. Their notifications are cleared and they get no
     * new ones while shown.
     */
    public void notifyShowing(Collection<Parcel> parcels) {
        showing.clear();
        if (parcels != null) {
            for (Parcel parcel : parcels) {
                showing.add(parcel.getNumber());
            }
            notifyShown(showing);
        }
    }

    /**
     * The numbers of parcels the user has seen; their notifications are cleared.
     */
    public void notifyShown(Collection<String> parcelNumbers) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        for (String number : parcelNumbers) {
            manager.cancel(number, ID);
        }
    }

    @Subscribe
    public void on(ParcelCollection.ParcelChanged event) {
        Parcel parcel = event.getCurrent();
        if (parcel != null && !showing.contains(parcel.getNumber())
                && !event.getPrevious().getRecords().containsAll(parcel.getRecords())) {
            show(parcel);
        }
    }

    private void show(Parcel parcel) {
        Uri sound = getRingtone();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (!TimeRange.isTimeBetween(hour, getAlarmSoundStartHour(), getAlarmSoundEndHour())) {
            sound = null;
        }
        // From Android 8 the sound belongs to the channel, so each sound gets its own channel.
        String channel = sound == null ? CHANNEL : CHANNEL + " " + sound;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel c = new NotificationChannel(channel,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            c.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            context.getSystemService(NotificationManager.class).createNotificationChannel(c);
        }
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                MainActivity.getShowParcelsIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        TrackingRecord record = parcel.getNewestRecord();
        Notification notification = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(formatter.formatHeader(parcel))
                .setContentText(record.getLocalizedMessage(context))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setSound(sound)
                .build();
        NotificationManagerCompat.from(context).notify(parcel.getNumber(), ID, notification);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
