/*
 * Lists a parcel's tracking records in a RecyclerView and adds one footer row after them that lets
 * the user report a problem by email. setContent copies the parcel's records into the adapter's
 * own list and refreshes the view. getItemType decides by position whether a row is a record or
 * the footer, and getItemId, getItemViewType and onBindViewHolder all rely on it. The footer binds
 * against the parcel stored by setContent, so setContent must run before the footer is bound.
 */
package synergy.android.parceltracking.gui.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.geo.Place;
import synergy.android.parceltracking.gui.TrackingRecordFormatter;
import synergy.android.parceltracking.gui.fragments.TrackingListFragment;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;
import synergy.android.parceltracking.util.Intents;
import synergy.android.parceltracking.util.Toasts;

public class TrackingRecordsAdapter extends RecyclerView.Adapter {

	/**
	 * Four days in milliseconds (4 × 86,400,000 = 345,600,000). When a parcel has no records, the
	 * report button appears only once the parcel is older than this.
	 */
	private static final long WAIT_INFO_TO_APPEAR = TimeUnit.DAYS.toMillis(4);

	private final Fragment fragment;

	private final List<TrackingRecord> records = new ArrayList<>();

	private final Locale currentLocale;

	/**
	 * Set by setContent and read only when the footer row is bound.
	 */
	private Parcel parcel;

	public TrackingRecordsAdapter(Fragment fragment) {

		this.fragment = fragment;
		this.currentLocale = App.getCurrentLocale();
		// Stable ids let the RecyclerView match rows across notifyDataSetChanged; the ids come
		// from getItemId.
		setHasStableIds(true);
	}

	public void setContent(Parcel parcel) {

		this.parcel = parcel;

		// Clearing and then copying gives the adapter its own list, so positions stay consistent
		// with getItemCount until the next setContent.
		records.clear();
		records.addAll(parcel.getRecords());
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {

		long id;

		switch (getItemType(position)) {

		case ReportProblemView:
			// There is only one footer, so it can use a constant id.
			id = 1;
			break;

		case TrackingRecord:
			// A record's id is its hashCode, so records that hash the same get the same id.
			id = records.get(position).hashCode();
			break;

		default:
			throw new IllegalArgumentException("Unsupported item type");
		}

		return id;
	}

	@Override
	public int getItemViewType(int position) {
		// The enum ordinal is the int handed to RecyclerView; onCreateViewHolder turns it back
		// into the enum with values()[viewType].
		return getItemType(position).ordinal();
	}

	@NonNull
	private ViewType getItemType(int position) {

		final ViewType type;

		// The position just past the last record is the footer. For example, with 3 records,
		// positions 0–2 are records and position 3 is the footer.
		if (position == records.size()) {
			type = ViewType.ReportProblemView;
		} else {
			type = ViewType.TrackingRecord;
		}

		return type;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final RecyclerView.ViewHolder holder;

		final ViewType type = ViewType.values()[viewType];
		switch (type) {

		case TrackingRecord: {
			final View root = inflater.inflate(R.layout.tracking_history_item, parent, false);
			holder = new TrackingViewHolder(root);
			break;
		}

		case ReportProblemView: {
			final View view = inflater.inflate(R.layout.tracking_history_footer, parent, false);
			holder = new ReportProblemViewHolder(view);
			break;
		}

		default:
			throw new IllegalArgumentException("Unsupported view type: " + type);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		switch (getItemType(position)) {

		case TrackingRecord: {
			final TrackingRecord record = records.get(position);
			((TrackingViewHolder)holder).bindView(record);
			break;
		}

		case ReportProblemView: {
			((ReportProblemViewHolder)holder).bindView(this.parcel);
			break;
		}
		default:
			break;
		}

	}

	@Override
	public int getItemCount() {
		// One extra row for the footer, so an empty record list still yields a count of 1.
		return records.size() + 1;
	}

	private class TrackingViewHolder extends RecyclerView.ViewHolder {

		public final View root;

		public final TextView textMessage;

		public final TextView textLocation;

		public final TextView textDate;

		public TrackingViewHolder(View root) {
			super(root);
			this.root = root;
			this.textMessage = root.findViewById(R.id.textMessage);
			this.textLocation = root.findViewById(R.id.textLocation);
			this.textDate = root.findViewById(R.id.textDate);

			// Stores the holder on its root view so code that only has the view can get the holder
			// back.
			root.setTag(this);
		}

		public void bindView(TrackingRecord record) {

			Context context = textMessage.getContext();
			textMessage.setText(record.getLocalizedMessage(context));

			final String location;
			{
				// Uses the cached place's display name for the current locale when there is one,
				// and otherwise falls back to the name stored in the record.
				final Place place = App.placesCache().getPlace(record, currentLocale);
				if (place != null) {
					location = place.getDisplayName();
				} else {
					location = record.getPlaceName();
				}
			}
			textLocation.setText(location);
			// Hides the location line when there is no usable name, instead of leaving an empty
			// row.
			textLocation.setVisibility(Strings.isNullOrEmpty(location) ? View.GONE : View.VISIBLE);

			textDate.setText(TrackingRecordFormatter.formatDate(record));
		}

	}

	class ReportProblemViewHolder extends RecyclerView.ViewHolder {

		private View reportProblem;

		private TextView textInfoToAppearWarning;

		ReportProblemViewHolder(View itemView) {
			super(itemView);

			this.reportProblem = itemView.findViewById(R.id.buttonReportProblem);
			this.textInfoToAppearWarning = itemView.findViewById(R.id.textInfoToAppearWarning);
		}

		void bindView(Parcel parcel) {

			// Checks the adapter's copied list, not the parcel, so this matches the rows actually
			// shown.
			final boolean hasRecords = TrackingRecordsAdapter.this.records.size() > 0;

			textInfoToAppearWarning.setVisibility(hasRecords ? View.GONE : View.VISIBLE);

			// The button is shown if there are records, or if the parcel was created more than
			// four days ago. For example, a parcel with no records created 5 days ago shows both
			// the button and the warning, while one created 1 day ago shows only the warning.
			final boolean showButton = hasRecords || System.currentTimeMillis() - parcel.getTimeCreated() > WAIT_INFO_TO_APPEAR;

			reportProblem.setVisibility(showButton ? View.VISIBLE : View.GONE);
			// The listener is replaced on every bind so that it captures the current parcel's
			// number.
			reportProblem.setOnClickListener(getOnClickListener(parcel.getNumber()));
		}

		@NonNull
		private View.OnClickListener getOnClickListener(String number) {
			return view -> {

                // These app and device details are filled into the email body format string.
                final String appVersion = App.application().getPackageInfo().versionName;
                final String manufacturer = Build.MANUFACTURER;
                final String model = Build.MODEL;
                final String androidVersion = Build.VERSION.RELEASE;
                final int sdk = Build.VERSION.SDK_INT;

                final Intent intent = Intents.sendEmail("support@parcels.example",
                        fragment.getString(R.string.report_problem_email_subject, number),
                        fragment.getString(R.string.report_problem_email_body, appVersion, manufacturer, model, androidVersion, sdk));

                final String chooserHeader = fragment.getString(R.string.action_report_a_problem);

                // The analytics event is logged only if the chooser started. If no activity can
                // handle the intent, a toast is shown instead.
                try {
                    fragment.startActivity(Intent.createChooser(intent, chooserHeader));

                    // Log this event to Google Analytics
                    GA.event(TrackingListFragment.TAG, "Report a problem");

                } catch (ActivityNotFoundException e) {
                    Toasts.showToast(fragment, R.string.toast_no_email_client, Toast.LENGTH_LONG);
                }
            };
		}

	}

	private enum ViewType {

		TrackingRecord,

		ReportProblemView
	}

}
