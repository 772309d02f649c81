/*
 * Models a tracked parcel: its number, creation time, description, status, country code and a set
 * of tracking records kept newest first. Changes go through Editor, which edits a clone and whose
 * commit returns the untouched original when nothing changed, so callers can tell by reference
 * whether an edit had any effect. The records, unread flag and weight are transient; equals
 * compares them but equalsForBackup does not.
 */
package synergy.android.parceltracking.model;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeSet;

public class Parcel implements Cloneable {

    /**
     * Orders newer parcels first; Long.signum keeps the long difference from being truncated to an
     * int. Example: l at 100 and r at 200 give 1, so l sorts after r.
     */
    public static int compareByLastEvent(Parcel l, Parcel r) {
        long lTime = l.getStatusChangeTime();
        long rTime = r.getStatusChangeTime();
        return Long.signum(rTime - lTime);
    }

    private String number;
    private long timeCreated;
    private String description;
    private Status status = Status.UNKNOWN;
    /**
     * Ordered by TrackingRecord.newFirst; records that compare as equal under it count as
     * duplicates and are not added twice.
     */
    private transient TreeSet<TrackingRecord> records =
            new TreeSet<>((lhs, rhs) -> TrackingRecord.newFirst(lhs, rhs));
    private transient boolean hasUnreadRecords;
    private transient float weight;
    private String countryCode;

    /**
     * Leaves the number empty rather than null.
     */
    public Parcel() {
        number = "";
    }

    private Parcel(String number) {
        // Numbers are stored upper case in Locale.US, so "ab12" becomes "AB12", and
        // ParcelCollection files the parcel under that key.
        this.number = number.toUpperCase(Locale.US);
    }

    public Editor edit() {
        return new Editor(this);
    }

    public String getNumber() {
        return number;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public String getDescription() {
        return description;
    }

    public Status getStatus() {
        return status;
    }

    public double getWeight() {
        return weight;
    }

    public boolean hasUnreadRecords() {
        return hasUnreadRecords;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Collection<TrackingRecord> getRecords() {
        return Collections.unmodifiableCollection(records);
    }

    /**
     * Returns the first element of the newest-first set, or null when there are no records;
     * getOldestRecord does the same from the other end.
     */
    public TrackingRecord getNewestRecord() {
        return Iterables.getFirst(records, null);
    }

    public TrackingRecord getOldestRecord() {
        return Iterables.getLast(records, null);
    }

    public boolean isDelivered() {
        return status == Status.DELIVERED;
    }

    /**
     * Returns the later of the newest record's date and the creation time, or the creation time
     * when there are no records. Example: created at 500 with the newest record at 300 gives 500.
     */
    public long getStatusChangeTime() {
        TrackingRecord record = getNewestRecord();
        return record == null
                ? getTimeCreated()
                : Math.max(record.date, getTimeCreated());
    }

    /**
     * Compares only the non-transient fields, ignoring records, the unread flag and weight.
     */
    public boolean equalsForBackup(Parcel o) {
        return this == o || o != null &&
                Objects.equal(timeCreated, o.timeCreated) &&
                Objects.equal(number, o.number) &&
                Objects.equal(description, o.description) &&
                status == o.status &&
                Objects.equal(countryCode, o.countryCode);
    }

    /**
     * Includes the transient fields, so adding a record or changing the unread flag makes parcels
     * unequal; Editor.commit and ParcelCollection.put rely on this to detect changes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Parcel parcel = (Parcel) o;
        return Objects.equal(hasUnreadRecords, parcel.hasUnreadRecords) &&
                Objects.equal(weight, parcel.weight) &&
                Objects.equal(timeCreated, parcel.timeCreated) &&
                Objects.equal(records, parcel.records) &&
                Objects.equal(number, parcel.number) &&
                Objects.equal(description, parcel.description) &&
                status == parcel.status &&
                Objects.equal(countryCode, parcel.countryCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(records, number, description, status,
                hasUnreadRecords, weight, countryCode, timeCreated);
    }

    @Override
    protected Parcel clone() throws CloneNotSupportedException {
        Parcel parcel = (Parcel) super.clone();
        // The set is copied so an Editor adding records does not alter the original's set; the
        // records inside it are shared.
        parcel.records = (TreeSet<TrackingRecord>) records.clone();
        return parcel;
    }

    public static class Editor {

        Parcel parcel;
        Parcel original;

        /**
         * With no original, commit always returns the new parcel.
         */
        public Editor(String number) {
            this.parcel = new Parcel(number);
        }

        private Editor(Parcel parcel) {
            this.original = parcel;
            try {
                this.parcel = parcel.clone();
            } catch (CloneNotSupportedException e) {
                // Parcel implements Cloneable, so this is not expected; the exception is wrapped
                // to keep the constructor free of checked exceptions.
                throw new RuntimeException(e);
            }
        }

        public Editor setTimeCreated(long pValue) {
            parcel.timeCreated = pValue;
            return this;
        }

        public Editor setDescription(String pValue) {
            parcel.description = pValue;
            return this;
        }

        public Editor setStatus(Status pValue) {
            if (pValue == null) {
                throw new IllegalArgumentException();
            }
            parcel.status = pValue;
            return this;
        }

        public Editor setHasUnreadRecords(boolean pValue) {
            parcel.hasUnreadRecords = pValue;
            return this;
        }

        public Editor setCountryCode(String pCountryCode) {
            parcel.countryCode = pCountryCode;
            return this;
        }

        public Editor putRecords(Collection<TrackingRecord> pValue) {
            if (pValue != null) {
                // addAll is true only if at least one record was new, so re-sending known records
                // leaves the status, unread flag and weight untouched.
                boolean changed = parcel.records.addAll(pValue);
                if (changed) {
                    // Only UNKNOWN is promoted; a DELIVERED parcel keeps its status.
                    if (parcel.status == Status.UNKNOWN) {
                        parcel.status = Status.IN_TRANSIT;
                    }
                    parcel.hasUnreadRecords = true;
                    // Take the weight from the newest record that has one.
                    for (TrackingRecord record : parcel.records) {
                        // If no record carries a weight, the previous weight stays.
                        if (record.weight != 0) {
                            parcel.weight = record.weight;
                            break;
                        }
                    }
                }
            }
            return this;
        }

        public Parcel commit() {
            // Returns the original instance when the edit made no difference, otherwise the edited
            // copy; callers must use the returned parcel.
            return Objects.equal(original, parcel) ?
                    original :
                    parcel;
        }
    }

    /**
     * byId maps these ids back to values: byId(2) gives IN_TRANSIT, and any id outside 1 to 3
     * throws IllegalArgumentException.
     */
    public enum Status {
        DELIVERED(1),
        IN_TRANSIT(2),
        UNKNOWN(3);

        public static Status byId(int id) throws IllegalArgumentException {
            for (Status value : values()) {
                if (value.getId() == id) return value;
            }
            throw new IllegalArgumentException();
        }

        private final int id;

        Status(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
