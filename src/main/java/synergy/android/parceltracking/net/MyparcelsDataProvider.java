/*
 * Fetches tracking records from the MyParcels web API in two round trips. A "track" command sends
 * the parcels as a JSON array and receives a wait time and a request id. The thread then sleeps
 * for that wait, and a "status" command with the id returns the events for every parcel. Each
 * command URL carries the API key and device id, plus a purchase token and package name when the
 * billing inventory holds the subscription purchase. The response is turned into a map from
 * upper-cased tracking number to that parcel's records, with "parcel added to site" events
 * dropped.
 */
package synergy.android.parceltracking.net;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import synergy.android.billing.v3.util.Inventory;
import synergy.android.billing.v3.util.Purchase;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.app.ParcelsApplication;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;
import synergy.android.parceltracking.util.MillisecondsIn;
import synergy.android.parceltracking.util.Threads;

public class MyparcelsDataProvider implements TrackingInfoLoader {
    /**
     * Default base address, used unless the "myparcels.url" system property supplies another.
     */
    private static final String SERVER_URL = "https://myparcels.ru/api/v1.1/freeapp.php";

    @Override
    public Collection<TrackingRecord> getTrackingInfo(final Parcel parcel) throws Exception {
        // Response keys are upper-cased, so the result is null when the map has no entry under
        // exactly this parcel's number string.
        return getTrackingInfo(Collections.singletonList(parcel)).get(parcel.getNumber());
    }

    @Override
    public Map<String, Collection<TrackingRecord>> getTrackingInfo(final Collection<Parcel> parcels) throws Exception {
        String url = buildPendingRequestUrl(parcels);
        String json = WebDataUtils.readUrl(url);

        JSONObject jsonObj = new JSONObject(json);
        // getLong throws JSONException if the server omits "timeout" or "requestId", ending the
        // request before any wait.
        long timeoutSec = jsonObj.getLong("timeout");
        long requestId = jsonObj.getLong("requestId");
        // Reports the server-requested wait, in seconds, to analytics.
        GA.event("MyParcels", "Wait for response", timeoutSec);

        // the server asks to wait before the results can be fetched
        Threads.sleep(timeoutSec * MillisecondsIn.SECOND);

        // The second request reuses only the request id; the parcel list is not sent again.
        json = WebDataUtils.readUrl(buildRequestUrl(requestId));

        return parseParcelsData(json);
    }

    private String buildPendingRequestUrl(final Collection<Parcel> parcels) throws JSONException, IOException
    {
        StringBuilder sb = buildRequestCommandUrl("track");
        sb.append("&parcels=");
        // The JSON array is URL-encoded as UTF-8 so its brackets, quotes and commas survive as a
        // query parameter, for example "[" becomes "%5B".
        String params = URLEncoder.encode(buildJsonArray(parcels), "UTF-8");
        sb.append(params);

        return sb.toString();
    }

    /**
     * Constructs URL of command to fetch tracking records of specified request.
     *
     * @param requestId Identifier of request to fetch record of.
     * @return Constructed URL.
     * @throws IOException
     */
    private String buildRequestUrl(final long requestId) throws IOException
    {
        StringBuilder sb = buildRequestCommandUrl("status");
        sb.append("&requestId=").append(requestId);

        return sb.toString();
    }

    /**
     * Creates URL for specified command of MyParcels API.
     */
    private StringBuilder buildRequestCommandUrl(final String command) throws IOException
    {
        ParcelsApplication app = App.application();
        StringBuilder sb = new StringBuilder(System.getProperty("myparcels.url", SERVER_URL));
        sb.append("?cmd=").append(command);
        sb.append("&apiKey=").append(app.getMyparcelsApiKey());


        sb.append("&deviceId=").append(app.getAndroidId());


        // Subscription parameters are added only for a non-empty token; otherwise the request
        // carries just the API key and device id.
        String subsToken = getPaidAppToken();
        if(!Strings.isNullOrEmpty(subsToken))
        {
            sb.append("&subsToken=").append(subsToken);
            sb.append("&appId=").append(app.getPackageName());
        }

        return sb;
    }

    /**
     * @return Token of paid version purchase if it is available or null otherwise.
     */
    private String getPaidAppToken()
    {
        // Stays null when there is no inventory or the inventory has no purchase for the
        // subscription SKU.
        String subsToken = null;
        Inventory inv = getInventory();
        if(inv != null)
        {
            Purchase subs = inv.getPurchase("synergy.android.parcelle.unlimited_tracking_subscription_v2");
            if (subs != null) {
                subsToken = subs.getToken();
            }
        }

        return subsToken;
    }
    
    private Inventory getInventory()
    {
    	// The cached inventory is used first. Only when none is cached and billing is initialised
    	// does this block on the asynchronous query.
    	Inventory inv = App.billing().getCachedInventory();
    	if(inv == null && App.billing().isInitialized())
    	{
    		try
    		{
    			inv = (Inventory) App.billing().getInventoryAsync().get();
    		}
    		catch (InterruptedException e)
    		{
    			// Restore the interrupted status
    			Thread.currentThread().interrupt();
    		}
    		catch (ExecutionException ignored){}
    	}
    	
    	return inv;
    }

    private Map<String, Collection<TrackingRecord>> parseParcelsData(final String json) throws JSONException {
        Map<String, Collection<TrackingRecord>> res = new HashMap<>();
        JSONObject obj = new JSONObject(json);
        JSONArray parcels = obj.getJSONArray("parcels");

        for (int i = 0; i < parcels.length(); i++) {
            JSONObject parcel = parcels.getJSONObject(i);
            // Numbers are upper-cased with Locale.US. If the array repeats a number, the later
            // entry replaces the earlier one in the map.
            String number = parcel.getString("trackingNumber").toUpperCase(Locale.US);

            res.put(number, parseEvents(number, parcel.getJSONArray("events")));
        }

        return res;
    }

    private String buildJsonArray(final Collection<Parcel> parcels) throws JSONException {
        JSONArray arr = new JSONArray();

        for (Parcel arg : parcels)
            arr.put(buildJsonObject(arg));

        return arr.toString();
    }

    private JSONObject buildJsonObject(final Parcel parcel) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("trackingNumber", parcel.getNumber());
        obj.put("dstCountry", parcel.getCountryCode());

        return obj;
    }

    private Collection<TrackingRecord> parseEvents(final String parcelNumber, final JSONArray arr) throws JSONException {
        Collection<TrackingRecord> coll = new ArrayList<>(arr.length());
        Set<Long> dates = new HashSet<>(); // used to provide sequence of unique timestamps for ordering

        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);

            TrackingRecord rec = new TrackingRecord(parcelNumber);
            // eventId is read before any other field, so skipped events need no other fields to be
            // present.
            int eventId = obj.getInt("eventId");
            // skip the "parcel added to site" status
            if (eventId == TrackingRecord.State.PARCEL_ADDED_TO_SITE.getId()) {
                continue;
            }
            // Server dates are in seconds and are converted to milliseconds. Two events both at
            // second 1000 become 1000000 and 1000001.
            rec.date = getUniqueDate(dates, MillisecondsIn.SECOND * obj.getLong("date"));
            rec.message = obj.getString("event");
            rec.state = TrackingRecord.State.byId(eventId);
            // getString throws on a missing key, so one incomplete event makes the whole response
            // fail to parse.
            rec.countryCode = obj.getString("country");
            rec.location = obj.getString("location");
            rec.detailedLocation = obj.getString("detailedLocation");
            rec.service = obj.getString("postalService");
            // The weight is read as a double and narrowed to float.
            rec.weight = (float) obj.getDouble("weight");
            rec.zip = obj.getString("zip");

            coll.add(rec);
        }

        return coll;
    }

    /**
     * Increments the candidate until it is unused, then reserves it. The set is created per parcel
     * in parseEvents, so timestamps are unique only within one parcel's records.
     */
    private long getUniqueDate(final Set<Long> dates, long newDate) {
        while (dates.contains(newDate))
            newDate++;

        dates.add(newDate);

        return newDate;
    }
}
