/*
 * Starts MainActivity from view links, through drawer items, over repeated launches and with
 * billing swapped, and checks which screen, dialog, toast or ad visibility results. open() builds
 * a fully set-up activity from a link. pick() fires a drawer item, idles the main looper so the
 * fragment transaction runs, and returns what sits in the fragments container. Backend.await polls
 * for state that changes on other threads.
 */
package synergy.android.parceltracking.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import synergy.android.billing.v3.util.IabHelper;
import synergy.android.billing.v3.util.Inventory;
import synergy.android.billing.v3.util.Purchase;
import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.fragments.ParcelsListFragment;
import synergy.android.parceltracking.gui.fragments.ReceivedListFragment;
import synergy.android.parceltracking.gui.fragments.SettingsFragment;
import synergy.android.parceltracking.model.Billing;
import synergy.android.parceltracking.model.Parcel;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The link is delivered as an ACTION_VIEW intent, the way a browser would hand it over.
     */
    private static MainActivity open(String link) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** A parcel link opens a known parcel, offers to add a valid unknown number, and refuses others. */
    @Test
    public void parcelLinks() throws Exception {
        // The reply is empty, so the download for the stored parcel finds nothing.
        Backend.serve("{\"parcels\":[],\"places\":[]}");
        App.parcels().put(new Parcel.Editor("LZ987654326DE").commit());
        // Waits until the stored parcel's queued download is done, so it does not overlap the link
        // checks.
        Backend.await(() -> !App.network().isDownloadQueued("LZ987654326DE"));
        // The link carries the number in lower case, yet it matches the stored parcel, so
        // ViewParcelActivity opens with the number as an extra.
        Intent view = shadowOf(open("https://myparcels.ru/lz987654326de")).getNextStartedActivity();
        assertEquals(ViewParcelActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("LZ987654326DE", view.getStringExtra("trackingNumber"));
        // A valid number that is not stored opens the add dialog on the activity's own fragment
        // manager, with the number upper-cased in the read-only field.
        MainActivity add = open("https://myparcels.ru/ra123456785cn");
        DialogFragment dialog = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("EditParcelDialog");
        assertEquals("RA123456785CN",
                ((TextView) dialog.getDialog().findViewById(R.id.readonlyTrackingNumber)).getText().toString());
        // A number the app refuses gives only a toast; no dialog is created.
        MainActivity refused = open("https://myparcels.ru/12345");
        assertEquals("This tracking number is not supported", ShadowToast.getTextOfLatestToast());
        assertNull(refused.getSupportFragmentManager().findFragmentByTag("EditParcelDialog"));
    }

    /**
     * Flags 0 fire the item's plain action. An id that matches no item, such as 0, fires nothing,
     * so pick then just returns the page already on show.
     */
    private static Fragment pick(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments);
    }

    /** The drawer shows Tracking, History and Settings (Back returns from Settings) and opens the site. */
    @Test
    public void drawerPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(pick(activity, 0) instanceof ParcelsListFragment);
        assertEquals("Tracking", activity.getTitle().toString());
        assertTrue(pick(activity, R.id.menu_history) instanceof ReceivedListFragment);
        assertTrue(pick(activity, R.id.menu_settings) instanceof SettingsFragment);
        assertEquals("Settings", activity.getTitle().toString());
        // Back from Settings returns to History, the page shown before it.
        activity.onBackPressed();
        assertTrue(pick(activity, 0) instanceof ReceivedListFragment);
        assertTrue(pick(activity, R.id.menu_tracking) instanceof ParcelsListFragment);
        // The site item does not change the page; it starts an ACTION_VIEW intent instead.
        pick(activity, R.id.menu_visit_myparcels);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://myparcels.ru/", site.getDataString());
    }

    /** While unpaid the ad is shown and loaded once the inventory arrives; a paid inventory hides it. */
    @Test
    public void adsShownWhileUnpaid() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdView ad = activity.findViewById(R.id.adView);
        // The ad shows only once the inventory has arrived and lacks the subscription, so the test
        // polls for it.
        Backend.await(() -> ad.getVisibility() == View.VISIBLE);
        assertEquals("Ad", ad.getText().toString());
        // Replaces the private billingHelper with one whose inventory holds the pro subscription.
        // The next requestInventory then finds the app paid, and the ad has to go to GONE.
        ReflectionHelpers.setField(App.billing(), "billingHelper", new IabHelper(activity, Billing.BASE64_KEY) {
            @Override
            public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
                return new Inventory() {
                    @Override
                    public Purchase getPurchase(String sku) {
                        // Only the pro subscription has a purchase; every other sku gets null.
                        return Billing.PRO_SUBSCRIPTION.equals(sku) ? new Purchase("token", "") : null;
                    }
                };
            }
        });
        App.billing().requestInventory();
        Backend.await(() -> ad.getVisibility() == View.GONE);
    }

    /** The rate-this-app dialog appears on the 15th launch and not before. */
    @Test
    public void rateDialogOnFifteenthLaunch() {
        // Launches 1 to 14 each run the full lifecycle down to destroy, and none shows a dialog.
        // The launch count therefore has to outlive each activity.
        for (int launch = 1; launch < 15; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // The 15th launch is left running, so its rate dialog is still showing for the checks.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate Parcel Tracking", shadowOf(rate).getTitle().toString());
    }
}
