/*
 * Builds display text and view states for a parcel from app resources: the header, number line,
 * latest event, weight and units, status label, days in transit and relative-time phrases. Counts
 * go through format, which picks a plural form and inserts it into a message resource. Views are
 * shown, hidden with GONE, or coloured by status. The locale for the measurement system is fixed
 * when the formatter is created.
 */
package synergy.android.parceltracking.gui;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.Locale;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.geo.Place;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;
import synergy.android.parceltracking.util.MeasureSystem;
import synergy.android.parceltracking.util.Plural;

public class ParcelFormatter {

    private final Resources resources;
    private final Plural plural;
    /**
     * Read once at construction, so a later change of default locale affects weight output only in
     * a new formatter.
     */
    private final Locale locale = Locale.getDefault();

    public ParcelFormatter(Resources resources) {
        this.resources = resources;
        plural = new Plural(resources);
    }

    /**
     * Uses the description, falling back to the tracking number when the description is null or
     * empty.
     */
    public String formatHeader(Parcel parcel) {
        String description = parcel.getDescription();
        if (Strings.isNullOrEmpty(description)) {
            description = parcel.getNumber();
        }
        return description;
    }

    /**
     * The number is shown only when a description exists, because otherwise the header already
     * shows the number; a null view is ignored.
     */
    public void formatNumberOrHide(TextView textParcelNumber, Parcel parcel) {
        if (textParcelNumber != null) {
            String description = parcel.getDescription();
            if (!Strings.isNullOrEmpty(description)) {
                textParcelNumber.setVisibility(View.VISIBLE);
                textParcelNumber.setText(parcel.getNumber());
            } else {
                textParcelNumber.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Produces "message, place, elapsed time". The place name comes from the places cache for the
     * current locale, falling back to the record's own name. An empty place name is left out, and
     * the elapsed time is added only for parcels not yet delivered.
     */
    public void formatLastEventOrHide(Context context, TextView textLastEvent, Parcel parcel) {
        TrackingRecord lastRecord = parcel.getNewestRecord();
        if (lastRecord == null) {
            textLastEvent.setVisibility(View.GONE);
        } else {
            StringBuilder event = new StringBuilder(lastRecord.getLocalizedMessage(context));
            Place place = App.placesCache().getPlace(lastRecord, App.getCurrentLocale());
            String placeName;
            if (place == null) {
                placeName = lastRecord.getPlaceName();
            } else {
                placeName = place.getDisplayName();
            }
            if (!Strings.isNullOrEmpty(placeName)) {
                event.append(", ").append(placeName);
            }
            if (!parcel.isDelivered()) {
                event.append(", ").append(formatTrackingRecordTimeElapsed(lastRecord.date));
            }
            textLastEvent.setVisibility(View.VISIBLE);
            textLastEvent.setText(event.toString());
        }
    }

    /**
     * Zero or negative weight counts as unknown. Otherwise the value is converted to pounds for
     * imperial locales and printed with three decimals: 1.5 kg in a metric locale gives "1.500",
     * with the locale's decimal separator.
     */
    public String formatWeight(double weightKg) {
        String s;
        if (weightKg <= 0) {
            s = getString(R.string.parcel_weight_unknown);
        } else {
            if (MeasureSystem.isImperial(locale)) weightKg = MeasureSystem.kiloToPounds(weightKg);
            s = String.format(locale, "%.3f", weightKg);
        }
        return s;
    }

    /**
     * Returns empty units for an unknown weight, so it pairs with formatWeight's unknown text.
     */
    public String formatWeightUnits(double weightKg) {
        String s;
        if (weightKg <= 0) {
            s = "";
        } else {
            int unitsResId = R.string.parcel_weight_kilo;
            if (MeasureSystem.isImperial(locale)) unitsResId = R.string.parcel_weight_pounds;
            s = getString(unitsResId);
        }
        return s;
    }

    /**
     * Any status other than IN_TRANSIT or DELIVERED gets the unknown text and colour.
     */
    public void formatParcelStatus(TextView textParcelStatus, Parcel parcel) {
        switch (parcel.getStatus()) {
            case IN_TRANSIT:
                formatTextView(textParcelStatus,
                        R.string.parcel_status_in_transit,
                        R.color.parcel_status_in_transit);
                break;
            case DELIVERED:
                formatTextView(textParcelStatus,
                        R.string.parcel_status_delivered,
                        R.color.parcel_status_delivered);
                break;
            default:
                formatTextView(textParcelStatus,
                        R.string.parcel_status_unknown,
                        R.color.parcel_status_unknown);
        }
    }

    /**
     * The view is made visible first and hidden again when there is no oldest record or the status
     * is neither delivered nor in transit.
     */
    public void formatDaysInTransit(TextView textDaysInTransit, Parcel parcel) {
        TrackingRecord firstRecord = parcel.getOldestRecord();
        TrackingRecord lastRecord = parcel.getNewestRecord();
        Parcel.Status status = parcel.getStatus();
        int msgId;
        int day;
        int color;
        textDaysInTransit.setVisibility(View.VISIBLE);
        if (status == Parcel.Status.DELIVERED && firstRecord != null) {
            color = R.color.parcel_status_delivered;
            msgId = R.string.parcel_delivered_in_X;
            // For a delivered parcel this counts whole days from the oldest to the newest record,
            // truncated, so 47 hours gives 1 day.
            day = (int) ((lastRecord.date - firstRecord.date) / DateUtils.DAY_IN_MILLIS);
        } else if (status == Parcel.Status.IN_TRANSIT && firstRecord != null) {
            color = R.color.parcel_status_in_transit;
            msgId = R.string.parcel_in_transit_for_X;
            // For a parcel in transit this counts from the oldest record to now.
            day = (int) ((System.currentTimeMillis() - firstRecord.date) / DateUtils.DAY_IN_MILLIS);
        } else {
            textDaysInTransit.setVisibility(View.GONE);
            return;
        }
        formatTextView(textDaysInTransit, format(msgId, R.plurals.day_count, day), color);
    }

    /**
     * Uses the short scale only when the change is within 24 hours and on today's calendar day:
     * over 12 hours gives "today", over 1 hour gives hours, over 5 minutes gives minutes, and
     * anything less gives "just".
     */
    public String formatTrackingChangedAgo(long time) {
        long now = System.currentTimeMillis();
        long ago = now - time;
        boolean today = DateUtils.isToday(time);
        boolean ok = ago <= DateUtils.DAY_IN_MILLIS && today;
        String s;
        if (ok) {
            if (ago > 12 * DateUtils.HOUR_IN_MILLIS) {
                s = getString(R.string.status_changed_today);
            } else if (ago > DateUtils.HOUR_IN_MILLIS) {
                int hour = (int) (ago / DateUtils.HOUR_IN_MILLIS);
                s = format(R.string.status_changed_X_ago, R.plurals.hour_count, hour);
            } else if (ago > 5 * DateUtils.MINUTE_IN_MILLIS) {
                int minute = (int) (ago / DateUtils.MINUTE_IN_MILLIS);
                s = format(R.string.status_changed_X_ago, R.plurals.minute_count, minute);
            } else {
                s = getString(R.string.status_changed_just);
            }
        } else {
            // Anything else is counted in days, with a minimum of 1. For example, a change at
            // 23:00 yesterday, viewed at 01:00, is 2 hours old but not today, so 0 days is raised
            // to 1.
            int day = (int) (ago / DateUtils.DAY_IN_MILLIS);
            day = Math.max(1, day);
            s = format(R.string.status_changed_X_ago, R.plurals.day_count, day);
        }
        return s;
    }

    /**
     * Uses the same "today" rule as formatTrackingChangedAgo, but has no "today" or "just"
     * wording.
     */
    public String formatTrackingRecordTimeElapsed(long time) {
        long now = System.currentTimeMillis();
        long ago = now - time;
        boolean today = DateUtils.isToday(time);
        boolean ok = ago <= DateUtils.DAY_IN_MILLIS && today;
        String s;
        if (ok) {
            if (ago > DateUtils.HOUR_IN_MILLIS) {
                int hour = (int) (ago / DateUtils.HOUR_IN_MILLIS);
                s = format(R.string.X_ago, R.plurals.hour_count, hour);
            } else {
                int minute = (int) (ago / DateUtils.MINUTE_IN_MILLIS);
                // Anything under a minute is shown as 1 minute, so 30 seconds ago reads as 1
                // minute.
                minute = Math.max(minute, 1);
                s = format(R.string.X_ago, R.plurals.minute_count, minute);
            }
        } else {
            int day = (int) (ago / DateUtils.DAY_IN_MILLIS);
            day = Math.max(1, day);
            s = format(R.string.X_ago, R.plurals.day_count, day);
        }
        return s;
    }

    /**
     * value both selects the plural form and fills it; the phrase is then put into the message's
     * single placeholder.
     */
    public String format(int messageId, int units, int value) {
        String time = plural.format(units, value, value);
        String format = getString(messageId);
        return String.format(format, time);
    }

    public String getString(int id) {
        return resources.getString(id);
    }

    private void formatTextView(TextView textView, int textResource, int colorResource) {
        textView.setText(textResource);
        textView.setTextColor(resources.getColor(colorResource));
    }

    private void formatTextView(TextView textView, String text, int colorResource) {
        textView.setText(text);
        textView.setTextColor(resources.getColor(colorResource));
    }
}
