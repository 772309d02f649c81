/*
 * Keeps activity results that arrive before a fragment can take them, keyed by request code, and
 * hands them over later. readFrom must run first, because it is the only place the array is
 * created or restored. put stores a result, and get replays it into the fragment's
 * onActivityResult. saveTo writes the pending entries into the outgoing Bundle under the same key,
 * so they survive the activity being recreated.
 */
package synergy.android.parceltracking.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

public class ActivityResults {

    private SparseArray<Entry> preservedResults;

    public ActivityResults() {}

    public void readFrom(String key, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            preservedResults = savedInstanceState.getSparseParcelableArray(key);
        } else {
            preservedResults = new SparseArray<>();
        }
    }

    public void saveTo(String key, Bundle outState) {
        outState.putSparseParcelableArray(key, preservedResults);
    }

    public void get(Fragment fragment, int requestCode) {
        int index = preservedResults.indexOfKey(requestCode);
        if (index >= 0) {
            Entry storedResult = preservedResults.valueAt(index);
            fragment.onActivityResult(requestCode, storedResult.code, storedResult.intent);
            // Removed after delivery, so each result is replayed once and a second get for the
            // same code does nothing.
            preservedResults.remove(requestCode);
        }
    }

    /**
     * A later put with the same request code replaces the earlier entry, since SparseArray.put
     * overwrites by key.
     */
    public void put(int requestCode, int resultCode, Intent data) {
        preservedResults.put(requestCode, new Entry() {{
            code = resultCode;
            intent = data;
        }});
    }

    /**
     * Pairs a result code with its result Intent, and is Parcelable so it can be stored in the
     * saved Bundle.
     */
    private static class Entry implements Parcelable {

        public int code;
        public Intent intent;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (int, then Intent) must match the read order in createFromParcel.
            dest.writeInt(code);
            dest.writeParcelable(intent, flags);
        }

        /**
         * Parcelable requires this creator to rebuild entries when the sparse array is read back
         * from the Bundle.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Entry createFromParcel(Parcel in) {
                return new Entry() {{
                    code = in.readInt();
                    intent = in.readParcelable(Intent.class.getClassLoader());
                }};
            }

            @Override
            public Entry[] newArray(int size) {
                return new Entry[size];
            }
        };
    }

}
