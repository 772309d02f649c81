// Stand-in for the outside servers the app talks to, which can't be reached here: the MyParcels
// tracking API (cmd=track, then cmd=status) and Google's Geocoding and Places (text and nearby
// search) APIs. Answers from a JSON data file that is read again on every request:
// {"parcels": [{"trackingNumber", "events": [{"eventId", "date" (seconds), "event", "country",
// "location", "detailedLocation", "postalService", "weight", "zip"}]}],
//  "places": [{"place_id", "name", "formatted_address", "postal_code", "lat", "lng", "types"}]}
package synergy.android.parceltracking.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP server on 127.0.0.1 and a free port. The MyParcels API is at {@link #MYPARCELS_PATH}, the
 * Google APIs at their own paths, so the app's system properties are "myparcels.url" =
 * getUrl() + MYPARCELS_PATH, and "geocoder.url" = "places.url" = getUrl().
 */
public class ApiServer {
    public static final String MYPARCELS_PATH = "/api/v1.1/freeapp.php";
    private static final String[] TEXT_FIELDS =
            {"event", "country", "location", "detailedLocation", "postalService", "zip"};

    private final File data;
    private final HttpServer server;
    private final AtomicLong lastRequestId = new AtomicLong();
    /**
     * The parcels each track request named, by request id.
     */
    private final Map<Long, JSONArray> requests = new ConcurrentHashMap<>();

    public static ApiServer start(File data) throws IOException {
        return new ApiServer(data);
    }

    private ApiServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(MYPARCELS_PATH, exchange -> answer(exchange, this::myparcels));
        server.createContext("/maps/api/geocode/json",
                exchange -> answer(exchange, query -> places(query, query.get("address"))));
        server.createContext("/maps/api/place/textsearch/json",
                exchange -> answer(exchange, query -> places(query, query.get("query"))));
        server.createContext("/maps/api/place/nearbysearch/json",
                exchange -> answer(exchange, query -> places(query, null)));
        server.start();
    }

    /**
     * @return "http://127.0.0.1:port", without a trailing slash.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Api {
        /**
         * @return the reply, or null for an HTTP 404.
         */
        JSONObject answer(Map<String, String> query) throws Exception;
    }

    private void answer(HttpExchange exchange, Api api) throws IOException {
        int code = 200;
        String body;
        try {
            JSONObject reply = api.answer(parseQuery(exchange.getRequestURI().getRawQuery()));
            if (reply == null) code = 404;
            body = reply == null ? "not found" : reply.toString();
        } catch (Exception e) {
            code = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * track remembers the named parcels under a new request id; status answers that request's
     * parcels with their events from the data file, an unknown id gets null.
     */
    private JSONObject myparcels(Map<String, String> query) throws Exception {
        String cmd = query.get("cmd");
        if ("track".equals(cmd)) {
            long id = lastRequestId.incrementAndGet();
            requests.put(id, new JSONArray(query.get("parcels")));
            return new JSONObject().put("timeout", 0).put("requestId", id);
        }
        JSONArray asked = "status".equals(cmd) && query.containsKey("requestId")
                ? requests.get(Long.valueOf(query.get("requestId"))) : null;
        if (asked == null) return null;

        JSONArray known = readData().optJSONArray("parcels");
        JSONArray parcels = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String number = asked.getJSONObject(i).getString("trackingNumber");
            JSONArray events = new JSONArray();
            for (int j = 0; known != null && j < known.length(); j++) {
                JSONObject parcel = known.getJSONObject(j);
                if (!number.equalsIgnoreCase(parcel.getString("trackingNumber"))) continue;
                JSONArray given = parcel.optJSONArray("events");
                for (int k = 0; given != null && k < given.length(); k++) {
                    events.put(toEvent(given.getJSONObject(k)));
                }
            }
            parcels.put(new JSONObject().put("trackingNumber", number).put("events", events));
        }
        return new JSONObject().put("parcels", parcels);
    }

    /**
     * Every field the app reads, empty or 0 where the data file leaves one out.
     */
    private static JSONObject toEvent(JSONObject given) throws Exception {
        JSONObject event = new JSONObject()
                .put("eventId", given.optInt("eventId"))
                .put("date", given.optLong("date"))
                .put("weight", given.optDouble("weight", 0));
        for (String field : TEXT_FIELDS) {
            event.put(field, given.optString(field));
        }
        return event;
    }

    /**
     * Places whose name or address contains text (if given, ignoring case), with the postal code
     * of "components=postal_code:..." (if given), within radius metres of location (if given),
     * having any of the '|'-separated types (if given).
     */
    private JSONObject places(Map<String, String> query, String text) throws Exception {
        String postalCode = null;
        if (query.containsKey("components")) {
            for (String component : query.get("components").split("\\|")) {
                if (component.startsWith("postal_code:")) postalCode = component.substring(12);
            }
        }
        String location = query.get("location"), radius = query.get("radius"), types = query.get("types");
        String[] latLng = location == null ? null : location.split(",");
        String[] wantedTypes = types == null ? null : types.split("\\|");

        JSONArray all = readData().optJSONArray("places");
        JSONArray results = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject place = all.getJSONObject(i);
            String name = place.optString("name"), address = place.optString("formatted_address");
            double lat = place.getDouble("lat"), lng = place.getDouble("lng");
            JSONArray placeTypes = place.has("types") ? place.getJSONArray("types") : new JSONArray();

            if (text != null && !contains(name, text) && !contains(address, text)) continue;
            if (postalCode != null && !postalCode.equals(place.optString("postal_code"))) continue;
            if (latLng != null && radius != null) {
                if (distance(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), lat, lng)
                        > Double.parseDouble(radius)) continue;
            }
            if (wantedTypes != null && !hasAnyType(placeTypes, wantedTypes)) continue;

            String id = place.optString("place_id", "place" + i);
            results.put(new JSONObject()
                    .put("place_id", id)
                    .put("reference", id)
                    .put("name", name)
                    .put("formatted_address", address)
                    .put("vicinity", place.optString("vicinity", address))
                    .put("geometry", new JSONObject().put("location",
                            new JSONObject().put("lat", lat).put("lng", lng)))
                    .put("types", placeTypes));
        }
        return new JSONObject()
                .put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS")
                .put("results", results);
    }

    private static boolean contains(String s, String part) {
        return s.toLowerCase().contains(part.toLowerCase());
    }

    private static boolean hasAnyType(JSONArray placeTypes, String[] wanted) {
        for (int i = 0; i < placeTypes.length(); i++) {
            for (String type : wanted) {
                if (type.equals(placeTypes.optString(i))) return true;
            }
        }
        return false;
    }

    /**
     * Haversine distance in metres.
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
