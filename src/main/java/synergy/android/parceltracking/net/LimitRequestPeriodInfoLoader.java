/*
 * Wraps another TrackingInfoLoader and lets a request through to it only when the tracked numbers
 * were last fetched at least 15 minutes ago. The last fetch time is kept per upper-cased number in
 * SharedPreferences. Requests that come too soon go to a SimulatingDelayInfoLoader instead. The
 * stored time is written only after the wrapped loader returns, so an exception leaves the old
 * time in place and the next call tries for real again.
 */
package synergy.android.parceltracking.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

/**
 * This class limits tracking info requests on a schedule.
 */
public class LimitRequestPeriodInfoLoader implements TrackingInfoLoader
{
	/**
	 * 900000 ms is 15 minutes.
	 */
	private static final long MIN_UPDATE_PERIOD = 900000L; // millis
	/**
	 * Name of the preferences file. Its keys are the prepared parcel numbers and its values are
	 * millisecond timestamps.
	 */
	private static final String SETTINGS = "LimitRequestPeriodInfoLoader";
	private static final String TAG = "LimitRequestQuantity";
	
	private final TrackingInfoLoader loader;
	private final SimulatingDelayInfoLoader delayOnly = new SimulatingDelayInfoLoader();
	
	public LimitRequestPeriodInfoLoader(TrackingInfoLoader delegate)
	{
		this.loader = delegate;
	}
	
	@Override
	public Collection<TrackingRecord> getTrackingInfo(Parcel parcel) throws Exception
	{
		// Upper-casing makes "ab123" and "AB123" share one stored timestamp.
		String number = prepare(parcel.getNumber());
		long now = System.currentTimeMillis();
		// A number that was never fetched reads as 0, so now - 0 exceeds the period and the first
		// request always goes to the wrapped loader.
		long last = getLastUpdateTime(number);
		
		if(now - last >= MIN_UPDATE_PERIOD) {
			Log.d(TAG, "getTrackingInfo parcel for real");
			
			Collection<TrackingRecord> r = loader.getTrackingInfo(parcel);
			setLastUpdateTime(number, now);
			
			return r;
		} else {
			Log.d(TAG, "getTrackingInfo parcel delay");
			return delayOnly.getTrackingInfo(parcel);
		}
	}

	@Override
	public Map<String, Collection<TrackingRecord>> getTrackingInfo(Collection<Parcel> parcels) throws Exception
	{
		// An empty batch returns an empty map without calling either loader or touching
		// preferences.
		if(parcels.size() == 0)
			return Collections.emptyMap();
		
		long now = System.currentTimeMillis();
		// The batch is judged by its stalest parcel. For example, with parcels last fetched 20 and
		// 5 minutes ago, the minimum is 20 minutes old, which is at least 15, so the whole batch
		// is fetched and every timestamp is reset to now.
		long last = getOldestUpdateTime(parcels);
		
		if(now - last >= MIN_UPDATE_PERIOD) {
			Log.d(TAG, "getTrackingInfo for parcels for real");
			
			Map<String, Collection<TrackingRecord>> r = loader.getTrackingInfo(parcels);
			setLastUpdateTime(parcels, now);
			
			return r;
		} else {
			Log.d(TAG, "getTrackingInfo for parcels delay");
			return delayOnly.getTrackingInfo(parcels);
		}
	}
	
	private long getLastUpdateTime(final String number)
	{
		return getPreferences().getLong(number, 0);
	}
	
	private void setLastUpdateTime(final String number, long time)
	{
		// commit() writes synchronously before returning.
		getPreferences().edit().putLong(number, time).commit();
	}
	
	private void setLastUpdateTime(final Iterable<Parcel> parcels, long time)
	{
		// One editor and a single commit store the new time for every parcel in the batch
		// together.
		SharedPreferences.Editor edit = getPreferences().edit();
		
		for(Parcel p : parcels)
			edit.putLong(prepare(p.getNumber()), time);
		
		edit.commit();
	}
	
	private long getOldestUpdateTime(final Collection<Parcel> parcels)
	{
		if(parcels.size() == 0)
			return 0;
		
		// Starting from Long.MAX_VALUE lets the first parcel's time become the minimum. A parcel
		// never fetched contributes 0 and forces a real request.
		long m = Long.MAX_VALUE;
		
		for(Parcel p : parcels)
			m = Math.min(m, getLastUpdateTime(prepare(p.getNumber())));
		
		return m;
	}
	
	private SharedPreferences getPreferences()
	{
		return App.application().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}
	
	private static String prepare(final String number)
	{
		// Uses the device's default locale for upper-casing.
		return number.toUpperCase();
	}
}
