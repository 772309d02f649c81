/*
 * Drives the main list, the history, the parcel view, its menu and the edit dialog through
 * Robolectric activities. Two tracking numbers have served events and a third has none. Each test
 * first adds parcels with add(), which waits until their download is done and, for A, until its
 * newest event's place is cached. Times are in seconds relative to NOW. row() waits for a
 * RecyclerView holder to exist before its views are read, and the tall-screen qualifier lets
 * several rows be laid out at once.
 */
package synergy.android.parceltracking.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.activities.MainActivity;
import synergy.android.parceltracking.gui.activities.MapActivity;
import synergy.android.parceltracking.gui.activities.ViewParcelActivity;
import synergy.android.parceltracking.model.Parcel;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-h1200dp")
public class ParcelScreensTest {
    /**
     * C has no served events.
     */
    private static final String A = "RA123456785CN", B = "LZ987654326DE", C = "10100012345674";
    /**
     * Values are in seconds, not milliseconds; add() multiplies by 1000 for the creation time.
     */
    private static final long NOW = System.currentTimeMillis() / 1000, DAY = 86400, HOUR = 3600;

    /**
     * Locale.ROOT keeps the weight's decimal point a dot whatever the default locale is.
     */
    private static String event(int id, long date, String text, String location, String zip, double weight) {
        return String.format(Locale.ROOT, "{\"eventId\":%d,\"date\":%d,\"event\":\"%s\",\"location\":\"%s\","
                + "\"zip\":\"%s\",\"weight\":%s}", id, date, text, location, zip, weight);
    }

    /**
     * moreEvents goes before A's events, so a caller must end it with a comma. A's events run from
     * accepted (5 days 1 hour ago) through customs (3 days ago) to arrived at the office (2 days 1
     * hour ago, 0.5 kg). B was accepted 9 days 1 hour ago and delivered 6 days 1 hour ago. The
     * only served place matches A's zip, 420111.
     */
    private static void serve(String moreEvents) throws Exception {
        Backend.serve("{\"parcels\":[{\"trackingNumber\":\"" + A + "\",\"events\":[" + moreEvents
                + event(100, NOW - 5 * DAY - HOUR, "Accepted", "Shenzhen", "", 0) + ","
                + event(3, NOW - 3 * DAY, "Customs inspection", "", "", 0) + ","
                + event(110, NOW - 2 * DAY - HOUR, "Arrived at delivery office", "Kazan 420111", "420111", 0.5)
                + "]},{\"trackingNumber\":\"" + B + "\",\"events\":["
                + event(100, NOW - 9 * DAY - HOUR, "Accepted", "Frankfurt", "", 0) + ","
                + event(200, NOW - 6 * DAY - HOUR, "Delivered", "Moscow", "", 0)
                + "]}],\"places\":[{\"place_id\":\"kazan-po\",\"name\":\"Kazan Post Office\","
                + "\"formatted_address\":\"Kazan 420111, Russia\",\"postal_code\":\"420111\",\"lat\":55.79,"
                + "\"lng\":49.11,\"types\":[\"post_office\"]}]}");
    }

    /**
     * This is the default response for every test; parcelMenuActions replaces it with one that has
     * an extra event.
     */
    @Before
    public void serve() throws Exception {
        serve("");
    }

    /**
     * The creation time is set 30 days back, yet the day counts checked below follow the events,
     * for example 5 days for A.
     */
    private static void add(String number, String description, Parcel.Status status) throws Exception {
        App.parcels().put(new Parcel.Editor(number).setDescription(description).setStatus(status)
                .setCountryCode("RU").setTimeCreated((NOW - 30 * DAY) * 1000).commit());
        // For A it also waits until its newest event's place is cached, so the screens can name
        // Kazan Post Office.
        Backend.await(() -> !App.network().isDownloadQueued(number) && (!number.equals(A) || App.placesCache()
                .getPlace(App.parcels().get(A).getNewestRecord(), App.getCurrentLocale()) != null));
    }

    /**
     * Builds and fully starts the parcel screen from its own intent for the number.
     */
    private static ViewParcelActivity view(String number) {
        return Robolectric.buildActivity(ViewParcelActivity.class,
                ViewParcelActivity.getIntent(App.application(), number)).setup().get();
    }

    /**
     * Polls until the list has laid out a holder for the position, then returns that holder's
     * view.
     */
    private static View row(View root, int listId, int position) throws Exception {
        RecyclerView list = root.findViewById(listId);
        Backend.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * True when the header's typeface has the bold bit set, which is how unread parcels are shown.
     */
    private static boolean bold(View root) {
        TextView header = root.findViewById(R.id.textParcelHeader);
        return header.getTypeface() != null && (header.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** Tracking cards, newest activity first, with the cached place, lb, status, days and unread in bold. */
    @Test
    public void cardsShowParcelsNewestFirst() throws Exception {
        // B is added first and marked read after its download, so only A stays unread.
        add(B, null, Parcel.Status.UNKNOWN);
        App.parcels().put(App.parcels().get(B).edit().setHasUnreadRecords(false).commit());
        add(A, "Shoes", Parcel.Status.UNKNOWN);
        View main = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // The cards are read from positions 1 and 2. A comes first because its last event, 2 days
        // 1 hour ago, is newer than B's, 6 days 1 hour ago.
        View first = row(main, R.id.parcel_list, 1), second = row(main, R.id.parcel_list, 2);
        assertEquals("Shoes", text(first, R.id.textParcelHeader));
        // Event 110 shows as Arrived at the post office, with the cached place name instead of the
        // served location text.
        assertEquals("Arrived at the post office, Kazan Post Office, 2 days ago", text(first, R.id.textLastEvent));
        // 0.5 kg in the US locale: 0.5 × 2.20462 ≈ 1.102 lb, shown with three decimals.
        assertEquals("1.102 lb", text(first, R.id.textWeight) + " " + text(first, R.id.textWeightUnits));
        assertEquals("In transit", text(first, R.id.textParcelStatus));
        // Counted from the first event, 5 days 1 hour ago, and floored to 5 days.
        assertEquals("In transit for 5 days", text(first, R.id.textDays));
        assertTrue(bold(first));
        assertEquals(B, text(second, R.id.textParcelHeader));
        assertEquals("Delivered to the recipient, Moscow, 6 days ago", text(second, R.id.textLastEvent));
        // Zero weights display as a dash with an empty unit.
        assertEquals("—", text(second, R.id.textWeight) + text(second, R.id.textWeightUnits));
        assertFalse(bold(second));
    }

    /** History, opened from the drawer, lists only delivered parcels with their time in transit. */
    @Test
    public void historyShowsDeliveredParcels() throws Exception {
        add(A, "Shoes", Parcel.Status.UNKNOWN);
        add(B, "Books", Parcel.Status.DELIVERED);
        // The drawer action switches the main screen to the history; idling the looper lets the
        // fragment change finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.menu_history, 0);
        ShadowLooper.idleMainLooper();
        View card = row(activity.getWindow().getDecorView(), R.id.history_list, 0);
        assertEquals("History", activity.getTitle().toString());
        // A is still in transit, so B is the only history entry.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.history_list)).getAdapter().getItemCount());
        assertEquals("Books", text(card, R.id.textParcelHeader));
        assertEquals("Delivered to the recipient, Moscow", text(card, R.id.textLastEvent));
        assertEquals("Delivered", text(card, R.id.textParcelStatus));
        // Accepted 9 days 1 hour ago and delivered 6 days 1 hour ago, which gives 3 days.
        assertEquals("Delivered in 3 days", text(card, R.id.textDays));
    }

    /** The parcel view shows header, localized events with places and dates, last check, footer; marks read. */
    @Test
    @Config(qualifiers = "en-rGB-h1200dp")
    public void parcelViewShowsHistory() throws Exception {
        add(A, "Shoes", Parcel.Status.UNKNOWN);
        ViewParcelActivity activity = view(A);
        View root = activity.getWindow().getDecorView();
        // Opening the view has already cleared the unread flag.
        assertFalse(App.parcels().get(A).hasUnreadRecords());
        assertEquals("Shoes " + A, text(root, R.id.textParcelHeader) + " " + text(root, R.id.textNumber));
        // Under the British qualifier the weight stays in kilograms.
        assertEquals("0.500 kg", text(root, R.id.textWeight) + " " + text(root, R.id.textWeightUnits));
        // The download that add() waited for has just set the check time.
        assertEquals("Checked just now", text(root, R.id.textLastChecked));
        View newest = row(root, R.id.tracking_history_list, 0);
        assertEquals("Arrived at the post office", text(newest, R.id.textMessage));
        assertEquals("Kazan Post Office", text(newest, R.id.textLocation));
        // The date of event 110 in the default locale's medium-date, short-time format.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date((NOW - 2 * DAY - HOUR) * 1000)), text(newest, R.id.textDate));
        // Event 3 keeps its served text.
        assertEquals("Customs inspection", text(row(root, R.id.tracking_history_list, 1), R.id.textMessage));
        View oldest = row(root, R.id.tracking_history_list, 2);
        // Event 100 shows the standard wording, not the served Accepted, with its location next to
        // it.
        assertEquals("Electronic information received Shenzhen",
                text(oldest, R.id.textMessage) + " " + text(oldest, R.id.textLocation));
        // The footer follows the three events, at position 3.
        View footer = row(root, R.id.tracking_history_list, 3);
        assertEquals(View.GONE, footer.findViewById(R.id.textInfoToAppearWarning).getVisibility());
        // Report problem opens a chooser whose wrapped intent has a subject naming the number.
        footer.findViewById(R.id.buttonReportProblem).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Problem with parcel " + A, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The parcel menu refreshes the parcel, opens the map, swaps delivered / continue, and deletes. */
    @Test
    public void parcelMenuActions() throws Exception {
        add(A, "Shoes", Parcel.Status.UNKNOWN);
        ViewParcelActivity activity = view(A);
        ShadowActivity shadow = shadowOf(activity);
        // Adds event 104 an hour ago, the newest for A, so the refresh brings a new last event.
        serve(event(104, NOW - HOUR, "Awaiting pickup", "Kazan 420111", "420111", 0.5) + ",");
        App.application().getSharedPreferences("LimitRequestPeriodInfoLoader", 0).edit().clear().commit();
        // Refresh shows a toast and downloads again; the wait below sees the screen pick up the
        // new event.
        shadow.clickMenuItem(R.id.menu_refresh);
        assertEquals("Refresh", ShadowToast.getTextOfLatestToast());
        View root = activity.getWindow().getDecorView();
        // Event 104 is shown as Ready for pickup.
        Backend.await(() -> text(root, R.id.textLastEvent).startsWith("Ready for pickup"));
        shadow.clickMenuItem(R.id.menu_map);
        Intent map = shadow.getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map screen receives the number in this extra.
        assertEquals(A, map.getStringExtra("synergy.android.parceltracking.intent.extra.NUMBER"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_not_delivered).isVisible());
        // Marks A delivered. The menu is rebuilt and the looper idled before item visibility is
        // read.
        shadow.clickMenuItem(R.id.menu_delivered);
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertEquals(Parcel.Status.DELIVERED, App.parcels().get(A).getStatus());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_not_delivered).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_delivered).isVisible());
        // Delete first asks in a dialog tagged delete parcel in the content fragment's child
        // manager. Confirming removes the parcel and finishes the activity.
        shadow.clickMenuItem(R.id.menu_delete);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("delete parcel");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(App.parcels().contains(A));
        assertTrue(activity.isFinishing());
    }

    /** Editing from the parcel menu changes description and country; the number stays read-only. */
    @Test
    public void editChangesDescriptionAndCountry() throws Exception {
        add(A, "Shoes", Parcel.Status.UNKNOWN);
        ViewParcelActivity activity = view(A);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        ShadowLooper.idleMainLooper();
        // The edit dialog lives in the content fragment's child fragment manager under this tag.
        Fragment edit = activity.getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentByTag("EditParcelDialog");
        AlertDialog dialog = (AlertDialog) ((DialogFragment) edit).getDialog();
        TextView number = dialog.findViewById(R.id.readonlyTrackingNumber);
        assertEquals(A, number.getText().toString());
        // The number is shown read-only, and the editable number field is hidden.
        assertFalse(number.isFocusable());
        assertEquals(View.GONE, dialog.findViewById(R.id.editTrackingNumber).getVisibility());
        assertEquals("Shoes", text(dialog.getWindow().getDecorView(), R.id.editDescription));
        ((TextView) dialog.findViewById(R.id.editDescription)).setText("Winter shoes");
        TextView country = dialog.findViewById(R.id.buttonPickCountry);
        // Country code RU is shown by its English name.
        assertEquals("Russia", country.getText().toString());
        country.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ((DialogFragment) edit.getChildFragmentManager()
                .findFragmentByTag("pick country for parcel")).getDialog();
        ListAdapter countries = picker.getListView().getAdapter();
        // Finds Germany's row by its label and clicks it; the button then reads Germany and the
        // saved code becomes DE.
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItem(i).equals("Germany")) {
                picker.getListView().performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals("Germany", country.getText().toString());
        // Saving keeps the three downloaded records and closes the dialog, and the header shows
        // the new description.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Parcel parcel = App.parcels().get(A);
        assertEquals("Winter shoes DE", parcel.getDescription() + " " + parcel.getCountryCode());
        assertEquals(3, parcel.getRecords().size());
        assertFalse(dialog.isShowing());
        assertEquals("Winter shoes", text(activity.getWindow().getDecorView(), R.id.textParcelHeader));
    }

    /** From the menu, continuing a delivered parcel is refused at the unpaid limit of two, allowed below it. */
    @Test
    public void continueTrackingRespectsUnpaidLimit() throws Exception {
        // A and B stay active with status UNKNOWN; C is added as delivered.
        add(A, null, Parcel.Status.UNKNOWN);
        add(B, null, Parcel.Status.UNKNOWN);
        add(C, null, Parcel.Status.DELIVERED);
        ViewParcelActivity delivered = view(C);
        shadowOf(delivered).clickMenuItem(R.id.menu_not_delivered);
        // Two active parcels reach the unpaid limit, so continuing C is refused with a toast and
        // its status is unchanged.
        assertEquals("Subscribe to track any number of parcels at once.", ShadowToast.getTextOfLatestToast());
        assertEquals(Parcel.Status.DELIVERED, App.parcels().get(C).getStatus());
        // Delivering B leaves one active parcel, so C may then continue and becomes IN_TRANSIT.
        shadowOf(view(B)).clickMenuItem(R.id.menu_delivered);
        assertEquals(Parcel.Status.DELIVERED, App.parcels().get(B).getStatus());
        shadowOf(delivered).clickMenuItem(R.id.menu_not_delivered);
        assertEquals(Parcel.Status.IN_TRANSIT, App.parcels().get(C).getStatus());
    }
}
