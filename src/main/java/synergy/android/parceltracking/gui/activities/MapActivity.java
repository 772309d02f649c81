/*
 * Shows the tracking history of one parcel on a Google map: a marker for each distinct located
 * record, a polyline joining them, and the camera centred on the last drawn point. The tracking
 * number comes from the intent extra set by show. onResume and every parcel or place-cache change
 * event go through getMapAsync to showOnMap, which redraws from scratch. The activity finishes
 * whenever the parcel is no longer in the collection. MapView lifecycle calls are forwarded from
 * the matching activity callbacks, which the map view requires.
 */
package synergy.android.parceltracking.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.data.PlacesCache;
import synergy.android.parceltracking.geo.Place;
import synergy.android.parceltracking.gui.TrackingRecordFormatter;
import synergy.android.parceltracking.model.Billing;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCollection;
import synergy.android.parceltracking.model.TrackingRecord;

public class MapActivity extends AppCompatActivity {

    private static final String TAG = "MapActivity";

    private static final float ZOOM = 7;

    private static final String EXTRA_NUMBER = "synergy.android.parceltracking.intent.extra.NUMBER";

    /**
     * Marker hues in degrees on the colour wheel, as used by
     * BitmapDescriptorFactory.defaultMarker: MARKER_HUE_LAST is used for the first point drawn,
     * MARKER_HUE for every later one.
     */
    private static final float MARKER_HUE = 195.0F;
    private static final float MARKER_HUE_LAST = 90.0F;

    public static void show(Context context, String trackingNumber) {
        final Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_NUMBER, trackingNumber);
        context.startActivity(intent);
    }

    private MapView mapView;
    private String trackingNumber;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        trackingNumber = getIntent().getStringExtra(EXTRA_NUMBER);

        findViewById(R.id.progressView).setVisibility(View.GONE);

        mapView = findViewById(R.id.map);
        mapView.setVisibility(View.VISIBLE);
        adView = findViewById(R.id.adView);

        // creates the map view
        mapView.onCreate(savedState);

        // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
        MapsInitializer.initialize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.eventBus().register(this);
        App.billing().requestInventory();
        GA.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();

        // A place-cache refresh is requested only when online. When it completes, a
        // PlacesCache.Changed event triggers a redraw with the new coordinates.
        if (App.network().isInternetAvailable()) {
            App.placesCache().requestUpdate();
        }

        final Parcel parcel = App.parcels().get(trackingNumber);
        if (parcel == null) {
            finish();
        } else {
            // clear notifications
            App.notifications().notifyShowing(Collections.singletonList(parcel));
            // mark records as read
            App.parcels().put(parcel.edit().setHasUnreadRecords(false).commit());
            // force initiate map update
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    showOnMap(googleMap, parcel);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        // Ends the showing state set in onResume, so notifications for this parcel are no longer
        // treated as seen.
        App.notifications().notifyShowing(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        App.eventBus().unregister(this);
        GA.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                GA.event(TAG, "Navigate up");
                done = true;
                break;
            default:
                done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    @Subscribe
    public void on(Billing.GotInventory event) {
        if (App.billing().shouldShowAds()) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void on(ParcelCollection.Changed event) {
        updateContents();
    }

    @Subscribe
    public void on(PlacesCache.Changed event) {
        updateContents();
    }

    /**
     * Looks the parcel up again on every event, because the collection may have replaced or
     * removed it. A removed parcel closes the map.
     */
    private void updateContents() {
        final Parcel parcel = App.parcels().get(trackingNumber);
        if (parcel != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    showOnMap(googleMap, parcel);
                }
            });

        } else {
            finish();
        }

    }

    private void showOnMap(GoogleMap googleMap, Parcel parcel) {
        if (googleMap != null) {
            // Each redraw starts from an empty map, so markers and lines are not drawn twice.
            googleMap.clear();
            final PolylineOptions polylineOptions = new PolylineOptions()
                    .color(getResources().getColor(R.color.map_polyline_color));
            LatLng lastPoint = null;

            // Records with no known place are skipped. A point equal to the previous drawn point
            // is also skipped, but only when the two are adjacent: for places A, A, B, A the line
            // is A-B-A with three markers.
            for (TrackingRecord r : parcel.getRecords()) {
                final Place place = App.placesCache().getPlace(r, App.getCurrentLocale());
                if (place != null) {
                    final LatLng point = new LatLng(place.getLatitude(), place.getLongitude());
                    // skip duplicate points
                    if (!point.equals(lastPoint)) {
                        polylineOptions.add(point);

                        final float hue = lastPoint == null ? MARKER_HUE_LAST : MARKER_HUE;
                        googleMap.addMarker(new MarkerOptions().position(point).title(place.getDisplayName()).snippet(TrackingRecordFormatter.formatDate(r)).icon(BitmapDescriptorFactory.defaultMarker(hue)));

                        lastPoint = point;
                    }
                }
            }

            googleMap.addPolyline(polylineOptions);

            if (lastPoint != null) {
                // The camera is moved only when at least one point was drawn. Otherwise the map
                // keeps its current view.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPoint, ZOOM));
            }
        }
    }
}
