/*
 * Keeps, per parcel number, the last time it was checked, in a private SharedPreferences file
 * keyed by the upper-cased number, so "ab1" and "AB1" share one entry; getLast returns UNKNOWN (0)
 * when nothing was stored.
 */
package synergy.android.parceltracking.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

import synergy.android.parceltracking.app.App;

public class ParcelCheckTime {

    public static long UNKNOWN = 0;

    public void setLast(String number, long time) {
        setLast(Collections.singleton(number), time);
    }

    /**
     * All numbers are written through one editor and applied together; apply writes to disk
     * asynchronously.
     */
    public void setLast(Iterable<String> numbers, long time) {
        SharedPreferences.Editor e = getPreferences().edit();
        for (String number : numbers) {
            e.putLong(prepare(number), time);
        }
        e.apply();
    }

    public long getLast(String number) {
        return getPreferences().getLong(prepare(number), UNKNOWN);
    }

    private static String prepare(String number) {
        return number.toUpperCase();
    }

    private static SharedPreferences getPreferences() {
        return App.application().getSharedPreferences(
                "parceltarcking.ParcelCheckTime",
                Context.MODE_PRIVATE);
    }
}
