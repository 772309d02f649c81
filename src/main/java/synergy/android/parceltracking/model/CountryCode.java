/*
 * Works out the device's country code once, on the App.background() executor. It tries the SIM
 * country, then the network country, then a geocoded last known location, moving on whenever a
 * source yields null or an empty string. The Future is kept, so every later call returns the same
 * result, including a null one when all three sources fail.
 */
package synergy.android.parceltracking.model;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

import synergy.android.parceltracking.app.App;

public class CountryCode {

    private static final String TAG = "CountryCode";

    private Future<String> currentCodeFuture;

    /**
     * Synchronized so that concurrent first calls submit only one lookup.
     */
    public synchronized Future<String> requestCurrent() {
        if (currentCodeFuture == null) {
            currentCodeFuture = App.background().submit(() -> {
                String code = getFromSim();
                if (Strings.isNullOrEmpty(code)) {
                    code = getFromNetwork();
                    if (Strings.isNullOrEmpty(code)) {
                        code = getFromLocation();
                    }
                }
                return code;
            });
        }
        return currentCodeFuture;
    }

    private String getFromSim() {
        TelephonyManager tm = (TelephonyManager) App.application()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    private String getFromNetwork() {
        TelephonyManager tm = (TelephonyManager) App.application()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    private String getFromLocation() {
        LocationManager lm = (LocationManager) App.application()
                .getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // enabledOnly is false, so the chosen provider may be disabled; its last known location
        // can then be null, and the method returns null.
        String bestProvider = lm.getBestProvider(criteria, false);
        Location lastKnown = lm.getLastKnownLocation(bestProvider);
        if (lastKnown != null) {
            Geocoder geocoder = new Geocoder(App.application(),
                    App.application().getResources().getConfiguration().locale);
            try {
                // Asks for up to 100 addresses near the point and takes the first one that has a
                // country code; a geocoding IOException is logged and the method returns null.
                List<Address> addresses = geocoder.getFromLocation(
                        lastKnown.getLatitude(),
                        lastKnown.getLongitude(),
                        100);
                if (addresses != null) {
                    for (Address address : addresses) {
                        String code = address.getCountryCode();
                        if (code != null) {
                            return code;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Error while doing geocoding: " + e.getMessage());
            }
        }
        return null;
    }
}
