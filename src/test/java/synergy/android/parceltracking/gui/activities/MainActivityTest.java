/*
 * Drives MainActivity against a faked backend. Each test writes rows straight into the SQLite
 * tables, restarts the application so it reloads them, and builds the activity. It then clicks
 * through refresh, add, delete and state saving, and checks the views, App state and database
 * rows. Because serve() runs before every test, Backend already holds one JSON reply with an event
 * for each of the two numbers and no places. Backend.await polls for work that finishes on other
 * threads. start() must run before anything reads the activity field, and dialog() relies on
 * tracking() to reach the child dialog fragments by tag.
 */
package synergy.android.parceltracking.gui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.data.DatabaseHelper.ParcelsTable;
import synergy.android.parceltracking.data.DatabaseHelper.TrackingRecordTable;
import synergy.android.parceltracking.model.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each number serves as a database key in start() and also appears in the served JSON.
     */
    private static final String CN = "RA123456785CN", DE = "LZ987654326DE";

    /**
     * Stays null until start() sets it; the recreation test replaces it with a second activity.
     */
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        // Each parcel gets one served event, so after a refresh it holds that event plus the
        // record seeded by start().
        Backend.serve("{\"parcels\":[{\"trackingNumber\":\"" + CN + "\",\"events\":[{\"eventId\":115,"
                + "\"date\":1740200000,\"country\":\"CN\",\"location\":\"Shenzhen\",\"weight\":0.35}]},"
                + "{\"trackingNumber\":\"" + DE + "\",\"events\":[{\"eventId\":100,\"date\":1735000000,"
                + "\"location\":\"Frankfurt\"}]}],\"places\":[]}");
    }

    /** Start with stored parcels: rows written before ParcelsApplication starts are loaded and shown as cards. */
    @Test
    public void showsStoredParcels() throws Exception {
        // One parcel row and one record row are written, then the app reloads them.
        start(CN);
        RecyclerView list = activity.findViewById(R.id.parcel_list);
        // One parcel gives two items: its card sits at position 1, and position 0 holds the item
        // whose last_checked_text the refresh test reads.
        assertEquals(2, list.getAdapter().getItemCount());
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Parcel " + CN, text(card, R.id.textParcelHeader));
        // The text starts with the app's wording for the seeded record followed by its location;
        // startsWith accepts whatever follows. The actual text is passed as the message, so it
        // shows up when the check fails.
        assertTrue(text(card, R.id.textLastEvent), text(card, R.id.textLastEvent).startsWith("Electronic information received, Kazan"));
        // While the list has parcels, the empty view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    /** Refresh all from the menu: spinner while the batch runs (held at the collection), records and "last checked" after; offline asks for internet. */
    @Test
    public void refreshesAll() throws Exception {
        // Both parcels hold only their seeded record and have never been checked, hence "not
        // checked yet".
        start(CN, DE);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.parcels_refresh);
        RecyclerView list = activity.findViewById(R.id.parcel_list);
        assertEquals("Some parcels not checked yet", text(list.getChildAt(0), R.id.last_checked_text));
        // Holding the monitor of App.parcels() keeps the batch from finishing, since the batch
        // locks the same collection, so the spinner is checked while it must still be on.
        synchronized (App.parcels()) {
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            assertTrue(spinner.isRefreshing());
        }
        // The wait has to run outside the synchronized block; inside it the batch could never get
        // the lock, and the spinner would never stop.
        Backend.await(() -> !spinner.isRefreshing());
        // Two records each: the seeded one plus the one served, 1 + 1 = 2.
        assertEquals(2, App.parcels().get(CN).getRecords().size());
        assertEquals(2, App.parcels().get(DE).getRecords().size());
        assertEquals("All parcels checked just now", text(list.getChildAt(0), R.id.last_checked_text));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Dialog fragments are committed through the main looper, so it has to idle before the tag
        // lookup can find one.
        ShadowLooper.idleMainLooper();
        assertNotNull(tracking().getChildFragmentManager().findFragmentByTag("configure internet"));
        // Offline, the refresh only asks for internet and never starts the spinner.
        assertFalse(spinner.isRefreshing());
    }

    /** Unpaid limit: with two parcels in transit "+" opens SubscriptionDialog, whose buy fails and leaves the limit. */
    @Test
    public void limitsUnpaidToTwoParcels() throws Exception {
        // Two stored parcels reach the unpaid limit, so "+" opens the "cant add parcel" dialog
        // instead of the add dialog.
        start(CN, DE);
        activity.findViewById(R.id.buttonAdd).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = dialog("cant add parcel");
        // The positive button's label is set later, so the test polls until it reads "Buy" rather
        // than checking at once.
        Backend.await(() -> "Buy".contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        assertEquals(activity.getString(R.string.text_buy_paid_version), text(dialog.getWindow().getDecorView(), R.id.text));
        // Buying closes the dialog. The purchase fails, so the cached inventory still lacks the
        // subscription.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(Billing.isBought(App.billing().getCachedInventory(), Billing.PRO_SUBSCRIPTION));
        // The limit still holds: "+" brings back the same refusal, and no add dialog is created.
        activity.findViewById(R.id.buttonAdd).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog("cant add parcel").isShowing());
        assertNull(tracking().getChildFragmentManager().findFragmentByTag("EditParcelDialog"));
    }

    /** Delete through the card's menu and ConfirmDeletionDialog: gone from the list and the database. */
    @Test
    public void deletesParcel() throws Exception {
        start(CN);
        RecyclerView list = activity.findViewById(R.id.parcel_list);
        // Position 1 is the CN card; its menu button opens a popup, whose ListView is taken from
        // the latest popup window.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.buttonMenu).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Finds the item by its label and clicks it; the loop runs on past the match.
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Delete".equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
            }
        }
        ShadowLooper.idleMainLooper();
        dialog("delete parcel").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SQLiteDatabase db = App.databaseHelper().getReadableDatabase();
        // Deletion runs off the main thread. Both counts are non-negative, so a sum of 0 means the
        // parcel row and its record row are both gone.
        Backend.await(() -> DatabaseUtils.queryNumEntries(db, ParcelsTable.NAME)
                + DatabaseUtils.queryNumEntries(db, TrackingRecordTable.NAME) == 0);
        assertFalse(App.parcels().contains(CN));
        // With no parcels the adapter is empty, so the extra item at position 0 goes away as well.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    /** A cancelled speech input for the add dialog (a result with no data) is kept when the screen's state is saved, parceled and restored. */
    @Test
    public void keepsCancelledResultOverRecreation() throws Exception {
        start();
        // Delivers a cancelled result with null data under the request code given here.
        activity.onActivityResult(1310, Activity.RESULT_CANCELED, null);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // Writing the bundle to a Parcel and reading it back makes the saved state survive real
        // parceling, not just an in-memory Bundle; setDataPosition(0) rewinds before the read.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The app's class loader lets custom Parcelable values in the restored bundle resolve to
        // app classes.
        restored.setClassLoader(MainActivity.class.getClassLoader());
        activity = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        activity.findViewById(R.id.buttonAdd).performClick();
        ShadowLooper.idleMainLooper();
        // The description is still empty, because the kept cancelled result fills nothing in.
        assertEquals("", text(dialog("EditParcelDialog").getWindow().getDecorView(), R.id.editDescription));
    }

    /**
     * The fragment MainActivity adds under the tag "tracking"; the app's dialogs are its children.
     */
    private Fragment tracking() {
        return activity.getSupportFragmentManager().findFragmentByTag("tracking");
    }

    /**
     * Assumes the tag names a DialogFragment that is showing an AlertDialog; a missing tag ends in
     * a NullPointerException.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) tracking().getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Seeds one parcel and one Kazan record for each number given; with no numbers the tables stay
     * empty.
     */
    private void start(String... numbers) throws Exception {
        SQLiteDatabase db = App.databaseHelper().getWritableDatabase();
        for (String number : numbers) {
            ContentValues row = new ContentValues();
            row.put(ParcelsTable.NUMBER, number);
            row.put(ParcelsTable.DESCRIPTION, "Parcel " + number);
            // The status and timestamps are fixed values that the assertions depend on.
            row.put(ParcelsTable.STATUS, 2);
            row.put(ParcelsTable.HAS_UNREAD, 0);
            row.put(ParcelsTable.DEST_COUNTRY, "RU");
            row.put(ParcelsTable.TIME_CREATED, 1000L);
            db.insert(ParcelsTable.NAME, null, row);
            // Clearing lets the same ContentValues be reused, so no parcel columns get into the
            // record insert.
            row.clear();
            row.put(TrackingRecordTable.NUMBER, number);
            row.put(TrackingRecordTable.DATE, 1000L);
            row.put(TrackingRecordTable.STATE, 100);
            row.put(TrackingRecordTable.LOCATION, "Kazan");
            db.insert(TrackingRecordTable.NAME, null, row);
        }
        // The helper is closed so the restarted application opens the database again and reads the
        // rows written above.
        App.databaseHelper().close();
        // Running onCreate again on the existing application reloads the parcels from the tables.
        App.application().onCreate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the loading work posted during setup, so the list is filled before the test looks
        // at it.
        ShadowLooper.idleMainLooper();
    }
}
