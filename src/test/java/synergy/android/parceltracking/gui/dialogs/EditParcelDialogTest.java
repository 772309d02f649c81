/*
 * Tests the add-parcel dialog that "+" opens on the "tracking" fragment of MainActivity: typing,
 * picking a country, validation toasts, confirming a suspicious number, and what ends up in
 * App.parcels(), the places cache and the parcels table. serve() gives the backend one event and
 * one matching place before each test. The helpers share the tracking and dialog fields. open()
 * calls start() when needed, clicks "+" and captures the dialog; pickCountry() and add() then act
 * on that dialog, so open() must come first.
 */
package synergy.android.parceltracking.gui.dialogs;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.app.ParcelsApplication;
import synergy.android.parceltracking.gui.activities.MainActivity;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditParcelDialogTest {
    private static final String CN = "RA123456785CN";

    /**
     * Set by start(); open() creates it when it is still null.
     */
    private Fragment tracking;
    /**
     * The dialog captured by the latest open(); pickCountry() and add() work on it.
     */
    private AlertDialog dialog;

    @Before
    public void serve() throws Exception {
        // The place's name equals the event's location, which lets the lookup for that record find
        // it.
        Backend.serve("{\"parcels\":[{\"trackingNumber\":\"" + CN + "\",\"events\":[{\"eventId\":115,"
                + "\"date\":1740200000,\"country\":\"CN\",\"location\":\"Shenzhen\",\"weight\":0.35}]}],"
                + "\"places\":[{\"place_id\":\"sz\",\"name\":\"Shenzhen\",\"formatted_address\":\"Shenzhen, China\","
                + "\"lat\":22.5431,\"lng\":114.0579,\"types\":[\"locality\"]}]}");
    }

    /** The app as Android starts it, on a phone whose SIM is from Germany. */
    public static class GermanSimApplication extends ParcelsApplication {
        /**
         * The SIM country is set before super.onCreate, so the application sees it while starting.
         */
        @Override
        public void onCreate() {
            shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setSimCountryIso("de");
            super.onCreate();
        }
    }

    /** Add through "+": the first dialog offers the SIM's country as read at the start, the number is formatted while typed, the country picked, and the parcel stored, downloaded and its place looked up; the country is the next default. */
    @Test
    @Config(application = GermanSimApplication.class)
    public void addsParcel() throws Exception {
        start();
        // The SIM is read once, at the start: a card swapped after it is not seen.
        shadowOf(App.application().getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        open();
        assertEquals("Germany", ((TextView) dialog.findViewById(R.id.buttonPickCountry)).getText().toString());
        EditText number = dialog.findViewById(R.id.editTrackingNumber);
        // Each character is appended separately so the formatting runs after every key. "ra1234"
        // becomes "RA 123 4": the letters are upper-cased and the digits grouped in threes after
        // the prefix.
        for (char c : "ra1234".toCharArray()) {
            number.getText().append(c);
        }
        assertEquals("RA 123 4", number.getText().toString());
        // The rest, appended in one go, is formatted as well: "RA 123 456 785 CN", with the
        // closing letters as a group of their own.
        number.getText().append("56785cn");
        assertEquals("RA 123 456 785 CN", number.getText().toString());
        ((TextView) dialog.findViewById(R.id.editDescription)).setText("Phone case");
        pickCountry("Russia");
        add();
        // The parcel has to be stored and also hold the one served record.
        Backend.await(() -> App.parcels().contains(CN) && App.parcels().get(CN).getRecords().size() == 1);
        TrackingRecord record = App.parcels().get(CN).getNewestRecord();
        // The place is looked up after the download, so this waits again.
        Backend.await(() -> App.placesCache().getPlace(record, App.getCurrentLocale()) != null);
        assertEquals("Shenzhen", App.placesCache().getPlace(record, App.getCurrentLocale()).getDisplayName());
        // stored() joins the description and the destination country; the picked Russia is kept as
        // "RU".
        Backend.await(() -> stored().equals("Phone case RU"));
        assertFalse(dialog.isShowing());
        // Reopening defaults to the country picked last, not to the SIM's.
        open();
        assertEquals("Russia", ((TextView) dialog.findViewById(R.id.buttonPickCountry)).getText().toString());
    }

    /** Add refuses no country, an over-long description, an empty, too long or known number, and asks before saving one that breaks the strict rules. */
    @Test
    public void refusesBadInput() throws Exception {
        // CN is preloaded as a known parcel for the duplicate check further down.
        App.parcels().setContent(Collections.singletonList(new Parcel.Editor(CN).commit()));
        // Each failed add shows one toast; fixing that input reveals the next check in order:
        // country, description, empty number, long number, duplicate.
        open();
        add();
        assertEquals("Please pick the destination country", ShadowToast.getTextOfLatestToast());
        pickCountry("Russia");
        TextView description = dialog.findViewById(R.id.editDescription);
        // 121 characters are refused and exactly 120 pass, so the limit is inclusive.
        description.setText(Strings.repeat("x", 121));
        add();
        assertEquals("The description may be at most 120 characters long", ShadowToast.getTextOfLatestToast());
        description.setText(Strings.repeat("x", 120));
        add();
        assertEquals("Please enter the tracking number", ShadowToast.getTextOfLatestToast());
        EditText number = dialog.findViewById(R.id.editTrackingNumber);
        // 33 digits are refused; the limit is 32.
        number.setText(Strings.repeat("1", 33));
        add();
        assertEquals("The tracking number may be at most 32 characters long", ShadowToast.getTextOfLatestToast());
        // Case and spaces are ignored when matching, so this equals the stored CN; the list still
        // holds 1 parcel.
        number.setText("ra 123456785cn");
        add();
        assertEquals("This parcel is already in the list", ShadowToast.getTextOfLatestToast());
        assertEquals(1, App.parcels().getValues(null).size());

        // One digit differs from the accepted number. This one breaks the strict rules: the error
        // text shows, and a nested "confirm incorrect number" dialog appears while the add dialog
        // stays open. Confirming saves the parcel and closes the dialog.
        number.setText("RA123456784CN");
        add();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textError).getVisibility());
        DialogFragment confirm = (DialogFragment) tracking.getChildFragmentManager().findFragmentByTag("EditParcelDialog")
                .getChildFragmentManager().findFragmentByTag("confirm incorrect number");
        assertTrue(dialog.isShowing());
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(App.parcels().get("RA123456784CN"));
        assertFalse(dialog.isShowing());
    }

    /**
     * Returns "" until the CN row exists, so await keeps polling; try-with-resources closes the
     * cursor.
     */
    private String stored() {
        try (Cursor c = App.databaseHelper().getReadableDatabase().rawQuery(
                "select description, dest_country from parcels where number = ?", new String[] {CN})) {
            return c.moveToNext() ? c.getString(0) + " " + c.getString(1) : "";
        }
    }

    /**
     * Uses the application the test's Config picks, the German-SIM one in addsParcel.
     */
    private void start() {
        tracking = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentByTag("tracking");
    }

    private void open() {
        if (tracking == null) {
            start();
        }
        tracking.getView().findViewById(R.id.buttonAdd).performClick();
        // The dialog fragment is committed through the looper, so it idles before the lookup.
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ((DialogFragment) tracking.getChildFragmentManager()
                .findFragmentByTag("EditParcelDialog")).getDialog();
    }

    /**
     * The picker is taken as the latest alert dialog. An unknown name gives index -1, and the
     * final check fails.
     */
    private void pickCountry(String name) {
        dialog.findViewById(R.id.buttonPickCountry).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(name));
        ShadowLooper.idleMainLooper();
        assertEquals(name, ((TextView) dialog.findViewById(R.id.buttonPickCountry)).getText().toString());
    }

    /**
     * Clicks add and idles, so the toasts, nested dialogs or dismissal it posts take effect before
     * the checks.
     */
    private void add() {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
