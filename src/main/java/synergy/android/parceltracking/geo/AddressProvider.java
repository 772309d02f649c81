/*
 * Resolves a tracking record to a single geocoded place by trying its location fields in order of
 * detail and preferring certain place types. For each non-empty text it queries the geocoder,
 * which takes the record's postal code and the locale. A result of a preferred type is returned at
 * once; otherwise the first result of the first lookup that returned any places is kept as a
 * fallback. The result is null when every lookup comes back empty.
 */
package synergy.android.parceltracking.geo;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import synergy.android.parceltracking.model.TrackingRecord;

/**
 * Tries many options for some non-empty locations of tracking record.
 */
public class AddressProvider implements PlaceProvider {
    private static final String TAG = "AddressProvider";
    private final Geocoder geocoder = new Geocoder();

    /**
     * {@inheritDoc}
     */
    @Override
    public Place getPlace(TrackingRecord record, Locale locale) throws IOException {
        Log.d(TAG, "record=" + record.date + ";location=" + record.location +
                ";detailedLocation=" + record.detailedLocation + ";zip=" + record.zip);
        // The detailed location is passed first, so it is geocoded before the general one.
        Place place = getPlace(record.zip, locale, record.detailedLocation, record.location);
        Log.d(TAG, "found=" + place);
        return place;
    }

    private Place getPlace(String postalCode, Locale locale, String... locations) {
        Place firstGoodGuess = null;

        for (int i = 0; i < locations.length; i++) {
            // Null or empty entries are skipped and cost no request.
            if (Strings.isNullOrEmpty(locations[i])) continue;

            List<Place> places = geocoder.getPlaces(locations[i], postalCode, locale);
            if (!places.isEmpty()) {
                Place goodGuess = findGoodPlace(places);
                if (goodGuess != null) return goodGuess;
                // Only the first non-empty result list supplies the fallback; later lists cannot
                // replace it.
                if (firstGoodGuess == null) firstGoodGuess = places.get(0);
            }
        }
        return firstGoodGuess;
    }

    private Place findGoodPlace(List<Place> places) {
        // Tried in priority order: a post office, then a political sublocality, then a political
        // locality. Within each tier the first match in list order wins, and null is returned if
        // no tier matches.
        Place result = Iterables.find(places, withTypesAll(EnumSet.of(Place.Type.POST_OFFICE)), null);
        if (result == null) {
            result = Iterables.find(places,
                    withTypesAll(EnumSet.of(Place.Type.SUBLOCALITY, Place.Type.POLITICAL)), null);
            if (result == null) {
                result = Iterables.find(places,
                        withTypesAll(EnumSet.of(Place.Type.LOCALITY, Place.Type.POLITICAL)), null);
            }
        }
        return result;
    }

    private static Predicate<Place> withTypesAll(final Collection<Place.Type> placeTypes) {
        return new Predicate<Place>() {
            @Override
            public boolean apply(Place input) {
                // A place must carry every requested type: one typed only LOCALITY fails the
                // LOCALITY plus POLITICAL test. A null place or a null type set never matches.
                if (input == null) return false;
                Set<Place.Type> types = input.getTypes();
                return types != null && types.containsAll(placeTypes);
            }
        };
    }
}
