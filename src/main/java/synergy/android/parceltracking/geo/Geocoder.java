/*
 * Resolves a free-text address, with an optional postal code and language, into places through the
 * Google Geocoding JSON endpoint. getPlaces encodes the query with buildArguments, adds the base
 * URL, and calls getFromUrl, which reads the response, checks its status and turns each result
 * into a Place. I/O and JSON errors are caught in getPlaces and logged, and it returns an empty
 * list in their place.
 */
package synergy.android.parceltracking.geo;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import synergy.android.parceltracking.net.WebDataUtils;

/**
 * Allows point of interests resolution through the Google Geocoding API.
 */
public class Geocoder {
    private static final String TAG = "Geocoder";

    /**
     * Retrieve List of Place instances, guessed by parameters.
     *
     * @param locationName location name.
     * @param postalCode   postal code (zip), can be empty.
     * @param locale       user locale, can be {@code null}; its language is requested for results.
     * @return List of geo points, empty on error.
     */
    public List<Place> getPlaces(String locationName, String postalCode,
                                 Locale locale) {
        try {
            // Null values drop their parameter, so with no postal code or locale the query is just
            // address and sensor.
            String address = buildArguments(
                    "components", Strings.isNullOrEmpty(postalCode) ? null : "postal_code:" + postalCode,
                    "address", locationName,
                    "language", locale != null ? locale.getLanguage() : null,
                    "sensor", "true");

            if (!Strings.isNullOrEmpty(address)) {
                // The base URL can be overridden through the geocoder.url system property;
                // otherwise the public Google host is used.
                address = System.getProperty("geocoder.url", "https://maps.googleapis.com") + "/maps/api/geocode/json?" + address;
                return getFromUrl(address);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "error: " + e);
        }
        return Collections.emptyList();
    }

    /**
     * Takes alternating keys and values; an odd count fails with an index error when the last key
     * has no value. For example ("a", null, "b", "x y") yields "b=x+y": pairs with null or empty
     * values are left out, and '&' goes only between pairs that are kept.
     */
    public static String buildArguments(String... keysAndValues) throws UnsupportedEncodingException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            if (!Strings.isNullOrEmpty(value)) {
                if (b.length() != 0) b.append('&');
                b.append(keysAndValues[i]).
                        append('=').
                        append(URLEncoder.encode(value, Charsets.UTF_8.name()));
            }
        }
        return b.toString();
    }

    private List<Place> getFromUrl(String url) throws IOException, JSONException {
        Log.i(TAG, "request: " + url);

        String data = WebDataUtils.readUrl(url);
        Log.d(TAG, "response: " + data);

        JSONObject json = new JSONObject(data);
        // A status other than OK, including an empty result, gives an empty list instead of an
        // exception.
        Status status = Status.parse(json.getString("status"));
        if (status == Status.OK) {
            return parseResults(json.getJSONArray("results"));
        } else {
            Log.w(TAG, "status=" + status.toString());
            return Collections.emptyList();
        }
    }

    /**
     * Keeps the service's result order, which AddressProvider relies on when it picks the first
     * match or the first fallback.
     */
    private List<Place> parseResults(JSONArray results) throws JSONException {
        List<Place> locations = new ArrayList<>(results.length());
        for (int i = 0; i < results.length(); i++) {
            locations.add(Place.parse(results.getJSONObject(i)));
        }
        return locations;
    }
}
