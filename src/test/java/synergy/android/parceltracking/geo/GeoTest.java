/*
 * Tests the geo layer against served JSON: which place AddressProvider picks from search results,
 * and the request URLs that Geocoder and PlaceSearcher build. The URLs are read back from
 * Robolectric's captured log, so these tests depend on each class logging its request under its
 * class name with a fixed prefix. lastLog returns the newest such line.
 */
package synergy.android.parceltracking.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.model.TrackingRecord;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    /** AddressProvider prefers a post office, then a sublocality, then a locality, else the first result. */
    @Test
    public void addressProviderChoosesPlace() throws Exception {
        // The places are listed from least to most preferred, so removing the last entry each
        // round takes away the current best match.
        List<String> places = new ArrayList<>(Arrays.asList(
                "{'place_id':'other','name':'Kazan Arena','types':['stadium']}",
                "{'place_id':'locality','name':'Kazan','types':['locality','political']}",
                "{'place_id':'sublocality','name':'Kazan Vakhitovsky','types':['sublocality','political']}",
                "{'place_id':'office','name':'Kazan Post Office','types':['post_office']}"));
        TrackingRecord record = new TrackingRecord("AB1");
        record.detailedLocation = "Kremlin";
        record.location = "Kazan";
        // With the office present the office wins. After each removal the next choice is
        // sublocality, then locality, and finally only the stadium is left, which wins as the
        // first result.
        for (String expected : new String[] {"office", "sublocality", "locality", "other"}) {
            // Each place literal has exactly one closing brace, so replace appends the coordinates
            // to every place.
            Backend.serve("{'places':[" + String.join(",", places).replace("}", ",'lat':55.8,'lng':49.1}") + "]}");
            assertEquals(expected, new AddressProvider().getPlace(record, Locale.US).getId());
            places.remove(places.size() - 1);
        }
    }

    /** Geocoder asks with the postal code component and the language only when they are given. */
    @Test
    public void geocoderUrl() throws Exception {
        Backend.serve("{'places':[{'name':'Saint Petersburg','postal_code':'190000','lat':59.9,'lng':30.3},"
                + "{'name':'Saint Petersburg, FL','postal_code':'33701','lat':27.7,'lng':-82.6}]}");
        Geocoder geocoder = new Geocoder();
        // With postal code 190000, only the matching place of the two served comes back.
        assertEquals(1, geocoder.getPlaces("Saint Petersburg", "190000", new Locale("ru")).size());
        assertEquals("request: " + System.getProperty("geocoder.url") + "/maps/api/geocode/json?components=postal_code%3A190000&address=Saint+Petersburg&language=ru&sensor=true",
                lastLog("Geocoder", "request: "));
        // An empty postal code and a null locale leave out both the components and language
        // parameters, and both places come back.
        assertEquals(2, geocoder.getPlaces("Saint Petersburg", "", null).size());
        assertEquals("request: " + System.getProperty("geocoder.url") + "/maps/api/geocode/json?address=Saint+Petersburg&sensor=true",
                lastLog("Geocoder", "request: "));
    }

    /** PlaceSearcher hides the key, adds language and '|'-joined types, and formats the location with dots. */
    @Test
    public void placeSearcherUrl() throws Exception {
        Backend.serve("{}");
        PlaceSearcher searcher = new PlaceSearcher();
        // The types are joined by '|', which URL encoding turns into %7C. The key appears masked
        // in the log.
        searcher.getPlaces("Kazan PO", new Locale("ru"), Place.Type.POST_OFFICE, Place.Type.LOCALITY);
        assertEquals("url=" + System.getProperty("places.url") + "/maps/api/place/textsearch/json"
                + "?key=<hidden>&sensor=true&language=ru&query=Kazan+PO&types=post_office%7Clocality",
                lastLog("PlaceSearcher", "url="));
        Place place = new Place();
        place.setLatitude(59.93863);
        place.setLongitude(30.31413);
        Locale initial = Locale.getDefault();
        // A German default locale writes decimals with a comma. The expected URL checks that
        // coordinates still print with dots and six places, with the comma between them encoded as
        // %2C.
        Locale.setDefault(Locale.GERMANY);
        try {
            searcher.getPlaces(place, null);
        } finally {
            // Restored in finally so a failure cannot leave later tests with a German default.
            Locale.setDefault(initial);
        }
        assertEquals("url=" + System.getProperty("places.url") + "/maps/api/place/nearbysearch/json"
                + "?key=<hidden>&sensor=true&radius=10000&location=59.938630%2C30.314130",
                lastLog("PlaceSearcher", "url="));
    }

    /**
     * Returns the most recent message for the tag that starts with the prefix, or null when none
     * does.
     */
    private static String lastLog(String tag, String prefix) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) last = item.msg;
        }
        return last;
    }
}
