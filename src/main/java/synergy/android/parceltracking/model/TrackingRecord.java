/*
 * Models one tracking event for a parcel number: when it happened, its delivery state, a raw
 * message, where it took place, and optional weight, service and postal code fields. The nested
 * State enum maps numeric status ids to localized string resources. byId turns an id into a
 * constant, falling back to UNKNOWN. getLocalizedMessage shows that constant's resource or, for
 * UNKNOWN, the raw message. Records compare by every field and can be ordered newest first with
 * newFirst.
 */
package synergy.android.parceltracking.model;

import android.content.Context;
import android.util.SparseArray;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.Locale;

import synergy.android.parceltracking.R;

public class TrackingRecord implements Cloneable {
	public final String number;
	/**
	 * Only this field is used by newFirst for ordering.
	 */
	public long date;
	/**
	 * Defaults to UNKNOWN, which makes getLocalizedMessage return message instead of a resource
	 * string.
	 */
	public State state = State.UNKNOWN;
	public String message, countryCode, location, detailedLocation, service;
	public float weight;
	public String zip;

	public String getPlaceName() {
		// An empty or null detailedLocation falls back to location, which may itself be null.
		return Strings.isNullOrEmpty(detailedLocation) ? location : detailedLocation;
	}

	public String getLocalizedMessage(Context ctx) {
		// ctx is only used in the known-state branch; the UNKNOWN branch never touches it.
		return state == State.UNKNOWN ? message : state.getLocalizedMessage(ctx);
	}

	public TrackingRecord(String number) {
		// Locale.US keeps the uppercasing independent of the device locale, so "ab123" and "AB123"
		// give the same number; a null argument throws NullPointerException here.
		this.number = number.toUpperCase(Locale.US);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TrackingRecord that = (TrackingRecord) o;
        // date and weight are autoboxed, so weight compares through Float.equals, where NaN equals
        // NaN but 0.0f and -0.0f differ. hashCode uses the same ten fields, so equal records get
        // equal hashes.
        return Objects.equal(date, that.date) &&
                Objects.equal(weight, that.weight) &&
                Objects.equal(number, that.number) &&
                Objects.equal(state, that.state) &&
                Objects.equal(message, that.message) &&
                Objects.equal(countryCode, that.countryCode) &&
                Objects.equal(location, that.location) &&
                Objects.equal(detailedLocation, that.detailedLocation) &&
                Objects.equal(service, that.service) &&
                Objects.equal(zip, that.zip);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(number, date, state, message, countryCode, location, detailedLocation, service, weight, zip);
	}

	public static int newFirst(TrackingRecord r, TrackingRecord r2) {
		// Comparator for newest-first sorting: with r.date 100 and r2.date 200 the signum is 1, so
		// r goes after r2; equal dates give 0.
		return Long.signum(r2.date - r.date);
	}

	/**
	 * Each constant pairs a numeric status id with the string resource shown to the user; byId
	 * relies on the ids being distinct.
	 */
	public enum State {
		UNKNOWN(0, R.string.state_unknown),
		PARCEL_ADDED_TO_SITE(10, R.string.state_parcel_added_to_site),
		ARRIVED_TO_RUSSIA(99, R.string.state_arrived_to_russia),
		ELECTRONIC_NOTIFICATION_OF_SHIPMENT(100, R.string.state_electronic_info_available),
		CONSIGNMENT_DELIVERED_TO_RECIPIENT(101, R.string.state_parcel_shipped_to_recipient),
		SENDER_CANCELED_PARCEL_REGISTRATION(102, R.string.state_sender_canceled_parcel_registration),
		ARRIVED_TO_AUTOMATED_POSTAL_OFFICE(103, R.string.state_arrived_to_automated_postal_office),
		READY_FOR_PICKUP(104, R.string.state_package_ready_for_shipping),
		IMPORT(105, R.string.state_import),
		ADDITIONAL_TRACKING_NUMBER_ADDED(106, R.string.state_new_tracking_number_added),
		ARRIVED_AT_PARTNERS_SORTING_CENTER(107, R.string.state_arrived_at_partners_sorting_facility),
		ARRIVED_AT_POSTAL_OFFICE(110, R.string.state_arrived_at_post_office),
		ARRIVED_AT_PARTNERS_POSTAL_OFFICE(111, R.string.state_arrived_at_partners_post_office),
		ITEM_ACCEPTED_BY_COURIER(115, R.string.state_item_collected_by_courier),
		LEFT_ORIGIN_POINT(120, R.string.state_left_origin_point),
		INTO_CUSTOMS(125, R.string.state_arrived_to_customs),
		RETAINED_BY_CUSTOMS(127, R.string.state_retained_by_customs),
		CUSTOMS_CLEARANCE_RECEIVED(130, R.string.state_cleared_by_customs),
		ARRIVED_AT_INTERNATIONAL_PLACE_OF_EXCHANGE(135, R.string.state_arrived_at_international_exchange_facility),
		LEFT_INTERNATIONAL_PLACE_OF_EXCHANGE(140, R.string.state_left_international_exchange_facility),
		ARRIVED_AT_TRANSIT_POINT(145, R.string.state_arrived_at_transit_point),
		LEFT_TRANSIT_POINT(150, R.string.state_left_transit_point),
		SENT_TO_SORTING_CENTER(155, R.string.state_sent_to_sorting_facility),
		ARRIVED_SORTING_CENTER(160, R.string.state_arrived_to_sorting_facility),
		SORTING(165, R.string.state_in_sorting),
		LEFT_SORTING_CENTER(170, R.string.state_left_sorting_facility),
		FORWARDED_TO_NEW_ADDRESS(171, R.string.state_delivery_address_change_request_by_sender),
		FORWARDED(174, R.string.state_forwarded),
		GETTING_READY_TO_BE_SENT(175, R.string.state_preparation_for_shipping),
		PARCEL_INFO_SENT_TO_PARTNER(176, R.string.state_parcel_info_sent_to_partner),
		DELAY(177, R.string.state_delayed),
		REQUEST_FOR_SHIPPING_ADDRESS_CHANGE(178, R.string.state_request_for_shipping_address_change),
		LEFT_POST_OFFICE(180, R.string.state_left_post_office),
		LEFT_PARTNERS_POST_OFFICE(181, R.string.state_left_partners_post_office),
		IN_POSTBOX(183, R.string.state_in_postbox),
		UNDELIVERABLE_ITEM(184, R.string.state_item_cannot_be_delivered),
		ARRIVED_AT_DELIVERY_POINT(185, R.string.state_arrived_at_delivery_point),
		SENT_FOR_TEMPORARY_SAVING(186, R.string.state_sent_to_temporary_storage),
		WAITING_FOR_NEXT_PROCESS_STATE(187, R.string.state_awaiting_next_processing_stage),
		RETENTION_SET_STORAGE_LIFE(188, R.string.state_in_storage_default_storage_life),
		RETENTION_PROLONGATION_STORAGE_LIFE(189, R.string.state_in_storage_extended_storage_time_per_recipient_request),
		COURIER_ON_THE_WAY_TO_DELIVERY_POINT(190, R.string.state_courier_en_route_to_delivery_point),
		NOTIFICATION_SENT_TO_RECIPIENT(191, R.string.state_notification_sent_to_recipient),
		NOTIFICATION_RECEIVED_BY_RECIPIENT(192, R.string.state_notification_delivered_to_recipient),
		SENT_TO_POSTOMAT(193, R.string.state_sent_to_postomat),
		UNSUCCESSFUL_DELIVERY_ATTEMPT_RECIPIENT_NOT_AVAILABLE(194, R.string.state_unsuccessful_delivery_attempt_recipient_unavailable),
		UNSUCCESSFUL_DELIVERY_ATTEMPT(195, R.string.state_unsuccessful_delivery_attempt),
		RETURNED_TO_SENDER_ITEM_UNCLAIMED(196, R.string.state_returned_to_sender_item_not_claimed),
		RETURNED_TO_SENDER(197, R.string.state_returned_to_sender),
		RETENTION_GENERAL_DELIVERY(198, R.string.state_in_storage_general_delivery),
		AWAITING_PAYMENT_CUSTOMS_TAXES(199, R.string.state_awaiting_customs_fee_payment),
		DELIVERED_TO_RECIPIENT(200, R.string.state_delivered_to_recipient),
		POSTOMAT_AWAITING_RECEIVING(201, R.string.state_awaiting_recipient_in_postomat),
		AWAITING_RECIPIENT_AT_CUSTOMS(202, R.string.state_awaiting_recipient_at_customs),
		ACCEPTED_SEARCH_CLAIM(205, R.string.state_search_claim_accepted),
		CLAIM_REFUND_FOR_ITEM_LOSS(206, R.string.state_claim_for_tem_loss_refund),
		EMERGENCY(210, R.string.state_exception),
		ITEM_DAMAGED(220, R.string.state_damaged_item),
		PACKAGE_LOST(230, R.string.state_package_lost),
		CANNOT_BE_TRACKED(231, R.string.state_cannot_be_tracked),
		RETURNED(232, R.string.state_delivered_to_sender);

		/**
		 * Built lazily on the first lookup and then reused; SparseArray keys it on the int id.
		 */
		private static SparseArray<State> idToStateCache;

		/**
		 * An unmatched id such as 999 returns UNKNOWN rather than null.
		 */
		public static State byId(int id) {
			State state = getIdToStateCache().get(id);
			return state != null ? state : UNKNOWN;
		}

		/**
		 * synchronized so that concurrent first lookups build the cache only once and see it fully
		 * filled.
		 */
		private static synchronized SparseArray<State> getIdToStateCache() {
			if (idToStateCache == null) {
				buildIdToStateCache();
			}
			return idToStateCache;
		}

		/**
		 * If two constants shared an id, the one declared later would overwrite the earlier one in
		 * the cache.
		 */
		private static void buildIdToStateCache() {
			State[] states = State.values();
			idToStateCache = new SparseArray<>(states.length);
			for (State state : states) {
				idToStateCache.put(state.getId(), state);
			}
		}

		/**
		 * id is the numeric status code that byId looks up; resId is the string resource read by
		 * getLocalizedMessage.
		 */
		private final int id, resId;

		public int getId() {
			return id;
		}

		public String getLocalizedMessage(Context ctx) {
			return ctx.getString(resId);
		}

		private State(int id, int resId) {
			this.id = id;
			this.resId = resId;
		}
	}
}
