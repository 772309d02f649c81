package synergy.android.parceltracking.geo;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of interest found by the Google Geocoding or Places API.
 */
public class Place {
    private String id;
    private String reference;
    private String name;
    private double latitude;
    private double longitude;
    private String vicinity;
    private String formattedAddress;
    private Set<Type> types;

    /**
     * Parses one entry of the "results" array. Missing text fields stay null; a result without
     * "geometry" throws JSONException.
     */
    public static Place parse(JSONObject json) throws JSONException {
        Place place = new Place();
        // The Geocoding API and newer Places answers give "place_id", older ones only "id".
        place.id = json.has("place_id") ? json.getString("place_id") : json.optString("id", null);
        place.reference = json.optString("reference", null);
        place.name = json.optString("name", null);
        JSONObject location = json.getJSONObject("geometry").getJSONObject("location");
        place.latitude = location.getDouble("lat");
        place.longitude = location.getDouble("lng");
        place.vicinity = json.optString("vicinity", null);
        place.formattedAddress = json.optString("formatted_address", null);
        JSONArray types = json.optJSONArray("types");
        if (types != null) {
            String[] names = new String[types.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = types.getString(i);
            }
            place.types = Type.parseAll(Arrays.asList(names));
        }
        return place;
    }

    /**
     * Name if there is one, else the formatted address, else the vicinity.
     */
    public String getDisplayName() {
        if (!Strings.isNullOrEmpty(name)) return name;
        if (!Strings.isNullOrEmpty(formattedAddress)) return formattedAddress;
        return vicinity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public Set<Type> getTypes() {
        return types;
    }

    public void setTypes(Set<Type> types) {
        this.types = types;
    }

    /**
     * Place types as the APIs name them; toString gives that name, e.g. "post_office".
     */
    public enum Type {
        POST_OFFICE,
        SUBLOCALITY,
        POLITICAL,
        LOCALITY;

        private final String apiName = name().toLowerCase(Locale.US);

        @Override
        public String toString() {
            return apiName;
        }

        /**
         * Names this enum doesn't know, and empty ones, are skipped.
         */
        public static Set<Type> parseAll(Iterable<String> names) {
            Set<Type> result = EnumSet.noneOf(Type.class);
            for (String name : names) {
                for (Type type : values()) {
                    if (type.apiName.equals(name)) result.add(type);
                }
            }
            return result;
        }
    }
}
