/*
 * Turns the time a parcel was last checked into a relative phrase. ParcelCheckTime.UNKNOWN gives
 * the unknown text, anything within three minutes gives the "just" text, and otherwise a count of
 * minutes, hours or days is placed into the time-ago message. The Builder fills one instance with
 * the three message resources and returns it from build.
 */
package synergy.android.parceltracking.gui;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.model.ParcelCheckTime;
import synergy.android.parceltracking.util.Plural;

public class LastCheckedFormatter {
    private Resources res;
    private Plural plural;
    private int unknownResId;
    private int timeAgoResId;
    private int justResId;

    public String format(long time) {
        String s;
        if (time == ParcelCheckTime.UNKNOWN) {
            s = res.getString(unknownResId);
        } else {
            long ago = System.currentTimeMillis() - time;
            // Thresholds are strict and counts round down. For example, 90 minutes ago gives 1
            // hour, exactly 24 hours gives 24 hours, and 25 hours gives 1 day. A future time gives
            // a negative ago and falls through to the "just" text.
            if (ago > DateUtils.DAY_IN_MILLIS) {
                int days = (int) (ago / DateUtils.DAY_IN_MILLIS);
                s = format(timeAgoResId, R.plurals.day_count, days);
            } else if (ago > DateUtils.HOUR_IN_MILLIS) {
                int hours = (int) (ago / DateUtils.HOUR_IN_MILLIS);
                s = format(timeAgoResId, R.plurals.hour_count, hours);
            } else if (ago > 3 * DateUtils.MINUTE_IN_MILLIS) {
                int minutes = (int) (ago / DateUtils.MINUTE_IN_MILLIS);
                s = format(timeAgoResId, R.plurals.minute_count, minutes);
            } else {
                s = res.getString(justResId);
            }
        }
        return s;
    }

    /**
     * value is passed twice: once to pick the plural form and once as its argument. The resulting
     * phrase fills the message's single placeholder.
     */
    private String format(int messageId, int units, int value) {
        String time = plural.format(units, value, value);
        String format = res.getString(messageId);
        return String.format(format, time);
    }

    private LastCheckedFormatter() {}

    /**
     * build returns the same instance every time, so setters called after build still change it;
     * any id left unset stays 0.
     */
    public static class Builder {
        private final LastCheckedFormatter result = new LastCheckedFormatter();

        public Builder(Context context) {
            result.res = context.getResources();
            result.plural = new Plural(result.res);
        }

        public Builder setJustResId(int justResId) {
            result.justResId = justResId;
            return this;
        }

        public Builder setTimeAgoResId(int timeAgoResId) {
            result.timeAgoResId = timeAgoResId;
            return this;
        }

        public Builder setUnknownResId(int unknownResId) {
            result.unknownResId = unknownResId;
            return this;
        }

        public LastCheckedFormatter build() {
            return result;
        }
    }
}
