package synergy.android.parceltracking.geo;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import synergy.android.parceltracking.app.ParcelsApplication;
import synergy.android.parceltracking.net.WebDataUtils;
import synergy.android.parceltracking.util.UrlBuilder;

/**
 * Retrieve positions of objects by text query or near a given place, through the
 * Google Places API.
 */
public class PlaceSearcher {
    private static final String TAG = "PlaceSearcher";

    /**
     * Search places by given query string.
     *
     * @param query  query string.
     * @param locale Can be {@code null}. If set, a language parameter is added to the request.
     * @param types  types to filter the result list.
     * @return places list.
     */
    public List<Place> getPlaces(String query, Locale locale, Place.Type... types) {
        // Any I/O or JSON error yields a new, mutable empty list.
        List<Place> result;
        try {
            // A null query makes the builder throw NullPointerException, which this catch does not
            // handle.
            SearchUrlBuilder urlBuilder = new SearchUrlBuilder(Search.TEXT)
                    .setQuery(query)
                    .setLocale(locale)
                    .setTypes(types);
            result = getFromUrl(urlBuilder.build());
        } catch (IOException | JSONException e) {
            Log.w(TAG, "exception=" + e.getMessage());
            result = createEmptyList();
        }
        return result;
    }

    /**
     * Search for places within a specified area around the given place.
     *
     * @param place  particular position.
     * @param locale Can be {@code null}. If set, a language parameter is added to the request.
     * @param types  types to filter the result list.
     * @return places list.
     */
    public List<Place> getPlaces(Place place, Locale locale, Place.Type... types) {
        List<Place> result;
        try {
            SearchUrlBuilder urlBuilder = new SearchUrlBuilder(Search.NEARBY)
                    .setPlace(place)
                    .setLocale(locale)
                    .setTypes(types);
            result = getFromUrl(urlBuilder.build());
        } catch (IOException | JSONException e) {
            Log.w(TAG, "exception=" + e.getMessage());
            result = createEmptyList();
        }
        return result;
    }

    /**
     * Place Search requires only URL, there are no any content parameters.
     *
     * @param url request url, to which data must be sent.
     * @return places list information.
     */
    private List<Place> getFromUrl(String url)
            throws IOException, JSONException {
        // The API key must not end up in the log
        Log.d(TAG, "url=" + (url != null ? url.replaceFirst("key=[^&]*", "key=<hidden>") : null));

        String content = WebDataUtils.readUrl(url);
        JSONObject json = new JSONObject(content);
        // Any status other than OK is logged and gives an empty list.
        Status status = Status.parse(json.getString("status"));

        List<Place> result;
        if (status == Status.OK) {
            JSONArray results = json.getJSONArray("results");
            result = parseResults(results);
        } else {
            Log.w(TAG, status.toString());
            result = createEmptyList();
        }
        return result;
    }

    private List<Place> createEmptyList() {
        return new ArrayList<>();
    }

    private List<Place> parseResults(JSONArray results) throws JSONException {
        List<Place> result = new ArrayList<>(results.length());
        for (int i = 0; i < results.length(); i++) {
            result.add(Place.parse(results.getJSONObject(i)));
        }
        return result;
    }

    /**
     * RADAR has a URL but no parameter builder.
     */
    @SuppressWarnings("unused")
    private enum Search {
        NEARBY("/maps/api/place/nearbysearch/json"),
        TEXT("/maps/api/place/textsearch/json"),
        RADAR("/maps/api/place/radarsearch/json");

        private final String url;

        Search(String url) {
            this.url = url;
        }

        public String getUrl() {
            return System.getProperty("places.url", "https://maps.googleapis.com") + url;
        }
    }

    /**
     * One instance builds one request; setters return this for chaining, and unset fields stay
     * null.
     */
    private static class SearchUrlBuilder extends UrlBuilder {
        private static final String EMPTY_STRING = "";

        private static final String KEY = "key=%1$s";
        private static final String QUERY = "query=%1$s";
        private static final String LANGUAGE = "language=%1$s";
        /**
         * With true this yields "sensor=true".
         */
        private static final String SENSOR = "sensor=%1$b";
        private static final String RADIUS = "radius=%1$d";
        /**
         * %f prints six decimals. With Locale.US, 59.93863 and 30.31413 give
         * "location=59.938630,30.314130".
         */
        private static final String LOCATION = "location=%1$f,%2$f";
        private static final String TYPES = "types=%1$s";

        /**
         * Search radius in metres: 10000 is 10 km.
         */
        private static final int DEFAULT_RADIUS = 10000;

        private final Search search;

        private Place place;
        private String query;
        private Locale locale;
        private Place.Type[] types;

        public SearchUrlBuilder(Search search) {
            this.search = search;
        }

        public SearchUrlBuilder setPlace(Place place) {
            this.place = place;
            return this;
        }

        public SearchUrlBuilder setQuery(String query) {
            this.query = query;
            return this;
        }

        public SearchUrlBuilder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public SearchUrlBuilder setTypes(Place.Type... types) {
            this.types = types;
            return this;
        }

        @Override
        public String getHostUrl() {
            return search.getUrl();
        }

        @Override
        public String getParameters() {
            String parameters;
            // Only NEARBY and TEXT are handled; any other search, such as RADAR, throws
            // IllegalArgumentException.
            switch (search) {
                case NEARBY:
                    parameters = getNearbyParameters();
                    break;
                case TEXT:
                    parameters = getTextParameters();
                    break;
                default:
                    throw new IllegalArgumentException("type " + search.toString() +
                            " not implemented");
            }
            return parameters;
        }

        private String getNearbyParameters() {
            throwIfNull(place, "place");
            // The order is key, sensor, optional language, optional radius and location, then
            // optional types. Every optional part carries its own leading '&'.
            return getCommonParameters() +
                    addPlaceParameter() +
                    addTypesParameter();
        }

        private String getTextParameters() {
            // The query is inserted raw; build() URL-encodes it with the other values.
            throwIfNull(query, "query");
            return getCommonParameters() +
                    "&" + String.format(QUERY, query) +
                    addPlaceParameter() +
                    addTypesParameter();
        }

        /**
         * Key and sensor parameter are required.
         *
         * @return key, sensor and optional language parameters string joined by '&'.
         */
        private String getCommonParameters() {
            String key = ParcelsApplication.getInstance().getGoogleApiKey();
            // The key is formatted as is, and getFromUrl masks it before logging. The sensor
            // parameter is always true.
            String parameters = String.format(KEY, key) + "&" + String.format(SENSOR, true);

            if (locale != null) parameters += "&" + String.format(LANGUAGE,
                    locale.getLanguage());

            return parameters;
        }

        private String addPlaceParameter() {
            // Coordinates need a dot as decimal separator whatever the default locale is
            return place != null ?
                    "&" + String.format(RADIUS, DEFAULT_RADIUS) + "&" +
                    String.format(Locale.US, LOCATION, place.getLatitude(), place.getLongitude()) :
                    EMPTY_STRING;
        }

        private String addTypesParameter() {
            // Null or empty types add nothing, so formatTypes is never reached with an empty
            // array, where types[0] would fail.
            return (types != null && (types.length > 0)) ?
                    "&" + String.format(TYPES, formatTypes()) :
                    EMPTY_STRING;
        }

        private String formatTypes() {
            StringBuilder parameter = new StringBuilder(types[0].toString());
            for (int i = 1; i < types.length; i++) {
                // Types are joined with '|' in the order given.
                parameter.append("|").append(types[i].toString());
            }
            return parameter.toString();
        }

        private void throwIfNull(Object o, String name) {
            // The message names the missing parameter.
            if (o == null) throw new NullPointerException("required parameter " +
                    name + " is missing");
        }
    }
}
