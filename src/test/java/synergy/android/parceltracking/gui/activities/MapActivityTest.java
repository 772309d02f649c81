/*
 * Serves four events for one parcel. Three of them name a place that has coordinates in the served
 * places list: Shenzhen once and Moscow twice. The Atlantis event has none. The test waits until
 * the parcel is downloaded and those places are cached, then opens the map from a
 * ViewParcelActivity and checks the GoogleMap's last polyline, its last two markers and the
 * camera.
 */
package synergy.android.parceltracking.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.model.Parcel;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /** The map shows a marker for each cached place, newest first, and one line through them. */
    @Test
    public void drawsCachedPlacesOfEvents() throws Exception {
        Backend.serve("{'parcels':[{'trackingNumber':'RA123456785CN','events':["
                + "{'eventId':100,'date':1000,'location':'Shenzhen'},"
                + "{'eventId':140,'date':2000,'location':'Moscow'},"
                + "{'eventId':130,'date':3000,'location':'Moscow'},"
                + "{'eventId':110,'date':4000,'location':'Atlantis'}]}],"
                + "'places':[{'name':'Shenzhen','lat':22.5,'lng':114.0,'types':['locality','political']},"
                + "{'name':'Moscow','lat':55.7,'lng':37.6,'types':['locality','political']}]}");
        // Storing the parcel starts its download and the place lookups.
        App.parcels().put(new Parcel.Editor("RA123456785CN").commit());
        // Waits for all 4 records and for 3 of them to have a cached place: both Moscow events and
        // Shenzhen. Atlantis gets no place.
        Backend.await(() -> {
            Parcel p = App.parcels().get("RA123456785CN");
            return p.getRecords().size() == 4 && p.getRecords().stream().filter(r ->
                    App.placesCache().getPlace(r, App.getCurrentLocale()) != null).count() == 3;
        });

        ViewParcelActivity view = Robolectric.buildActivity(ViewParcelActivity.class,
                ViewParcelActivity.getIntent(RuntimeEnvironment.getApplication(), "RA123456785CN")).setup().get();
        // MapActivity.show starts the map through an intent; getNextStartedActivity takes that
        // intent so the map activity can be built from it.
        MapActivity.show(view, "RA123456785CN");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class,
                shadowOf(view).getNextStartedActivity()).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);

        LatLng moscow = new LatLng(55.7, 37.6), shenzhen = new LatLng(22.5, 114.0);
        // Newest first, the line is Moscow (date 3000, with 2000 also in Moscow) and then Shenzhen
        // (date 1000): both Moscow events become a single point, and Atlantis adds none.
        List<LatLng> line = map[0].getPolylines().get(map[0].getPolylines().size() - 1).getPoints();
        assertEquals(Arrays.asList(moscow, shenzhen), line);
        List<MarkerOptions> markers = map[0].getMarkers();
        // The last two markers are read: the newest place, Moscow, with hue 90, then the oldest,
        // Shenzhen, with hue 195.
        MarkerOptions first = markers.get(markers.size() - 2), last = markers.get(markers.size() - 1);
        assertEquals("Moscow", first.getTitle());
        assertEquals(90f, first.getIcon().getHue(), 0);
        assertEquals(shenzhen, last.getPosition());
        assertEquals(195f, last.getIcon().getHue(), 0);
        // The camera points at Shenzhen, the last of these markers.
        assertEquals(shenzhen, map[0].getCameraTarget());
    }
}
