package synergy.android.parceltracking.gui;

import java.text.DateFormat;
import java.util.Date;

import synergy.android.parceltracking.model.TrackingRecord;

public class TrackingRecordFormatter {

    /**
     * Medium date and short time in the default locale. A new DateFormat each call, since it is
     * not thread-safe.
     */
    public static String formatDate(TrackingRecord record) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(record.date));
    }

    private TrackingRecordFormatter() {}
}
