/*
 * Wraps another TrackingInfoLoader and, once the wrapped call returns, records the current time as
 * the last check time for each requested parcel number through App.parcelCheckedTime(). If the
 * wrapped loader throws, nothing is recorded. Numbers are passed on exactly as Parcel.getNumber()
 * returns them, without case changes.
 */
package synergy.android.parceltracking.net;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

public class LoggingTimeInfoLoader implements TrackingInfoLoader
{
	private final TrackingInfoLoader nestedLoader;

	public LoggingTimeInfoLoader(@Nonnull final TrackingInfoLoader toWrap)
	{
		nestedLoader = toWrap;
	}

	@Override
	public Collection<TrackingRecord> getTrackingInfo(Parcel parcel) throws Exception
	{
		final Collection<TrackingRecord> result = nestedLoader.getTrackingInfo(parcel);
		// The time is taken after the nested call, so it marks when results arrived, not when the
		// request started.
		App.parcelCheckedTime().setLast(parcel.getNumber(), System.currentTimeMillis());

		return result;
	}

	@Override
	public Map<String, Collection<TrackingRecord>> getTrackingInfo(Collection<Parcel> parcels) throws Exception
	{
		final Map<String, Collection<TrackingRecord>> result = nestedLoader.getTrackingInfo(parcels);
		// Iterables.transform returns a lazy view, so each number is read from its parcel only as
		// setLast iterates.
		App.parcelCheckedTime().setLast(Iterables.transform(parcels, new Function<Parcel, String>() {
			@Override
			public String apply(final Parcel parcel)
			{
				return parcel.getNumber();
			}
		}), System.currentTimeMillis());

		return result;
	}
}
