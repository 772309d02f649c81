/*
 * Hosts the app's main screen, with a navigation drawer that swaps one fragment in the
 * R.id.fragments container between the parcel list, the received list and settings, and a banner
 * ad. onCreate wires the toolbar, drawer and menu and may open a parcel from the launch link, then
 * onPostCreate picks the page to show, so the drawer and menu listeners are ready before the first
 * switch. The fragment on screen is the only record of the current page: getCurrentPage reads it
 * and show compares against it. Results of started activities are kept in activityResults, saved
 * with the instance state, so fragments can fetch them after the activity is recreated.
 */
package synergy.android.parceltracking.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.common.eventbus.Subscribe;
import com.vvs.androidcommons.dialog.RateThisAppDialog;

import java.util.Locale;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.ActivityResults;
import synergy.android.parceltracking.gui.dialogs.EditParcelDialog;
import synergy.android.parceltracking.gui.fragments.ParcelsListFragment;
import synergy.android.parceltracking.gui.fragments.ReceivedListFragment;
import synergy.android.parceltracking.gui.fragments.SettingsFragment;
import synergy.android.parceltracking.model.Billing;
import synergy.android.parceltracking.model.numberCheck.NumberRules;
import synergy.android.parceltracking.util.Toasts;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Bundle and intent keys: CURRENT_PAGE and PRESERVED_RESULTS live in the saved state, and
     * ARGUMENT_PAGE is an intent extra that holds a Pages value.
     */
    private static final String CURRENT_PAGE = "current page";
    private static final String PRESERVED_RESULTS = "preserved activity results";
    private static final String ARGUMENT_PAGE = "page";

    private static final int ASK_RATE_APP_EVERY_TIMES = 15;

    private static final Pages DEFAULT_PAGE = Pages.Tracking;

    /**
     * Pages are stored in bundles and intents as Serializable values, and each one maps to the
     * drawer menu item used to highlight it.
     */
    private enum Pages {
        Tracking(R.id.menu_tracking),
        History(R.id.menu_history),
        Settings(R.id.menu_settings);

        final int menuId;

        Pages(int menuId) {
            this.menuId = menuId;
        }
    }

    private DrawerLayout navigationDrawer;
    private NavigationView navigation;
    private AdView adView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Holds results from onActivityResult until a fragment asks for them, and survives recreation
     * through onSaveInstanceState and onCreate.
     */
    private final ActivityResults activityResults = new ActivityResults();

    /**
     * This intend shows activity with list of parcels in top of activity stack.
     * @param context any context
     * @return intent
     */
    public static Intent getShowParcelsIntent(Context context) {
        return new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * This intent is good to clear all activity stack and show this activity in top.
     * @param context any context
     * @return intent
     */
    public static Intent getShowClearTopIntent(Context context) {
        return new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigation = findViewById(R.id.navigation);

        navigationDrawer = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, navigationDrawer, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // recreate options menu to update menu items
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                // While the drawer settles, the checked item is set back to the fragment actually
                // on screen, for example after Back has returned from Settings to Tracking. If no
                // known fragment is showing, the highlight is left as it is.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    // restore active page
                    Pages page = getCurrentPage();
                    MenuItem item = page != null ? navigation.getMenu().findItem(page.menuId) : null;
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // recreate options menu to update menu items
                supportInvalidateOptionsMenu();
            }
        };
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_white_36dp);
        drawerToggle.setDrawerIndicatorEnabled(true);
        navigationDrawer.addDrawerListener(drawerToggle);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        adView = findViewById(R.id.adView);

        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Page items switch fragments through show, which also closes the drawer. The link
                // item only opens a browser and closes the drawer itself. Returning false for
                // unknown ids tells the NavigationView that the selection was not handled.
                boolean done = true;
                switch (menuItem.getItemId()) {
                    case R.id.menu_tracking :
                        show(Pages.Tracking);
                        break;
                    case R.id.menu_history:
                        show(Pages.History);
                        break;
                    case R.id.menu_settings:
                        show(Pages.Settings);
                        break;
                    case R.id.menu_visit_myparcels: {
                        // open url as link
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.powered_by_url)));
                        startActivity(intent);
                        GA.event(TAG, "Visit MyParcels site");

                        // close navigation drawer
                        navigationDrawer.closeDrawers();
                        break;
                    }
                    default:
                        done = false;
                }

                return done;
            }
        });

        // Restores results that were stored before recreation, so a result that arrived for a
        // fragment is not lost on rotation.
        activityResults.readFrom(PRESERVED_RESULTS, savedInstanceState);

        // process external view parcel intent
        final Uri data = getIntent().getData();
        // Only links whose host matches this site are treated as parcel links. Other data in the
        // intent is ignored.
        if (data != null && data.getHost().equals("myparcels.ru")) {
            openParcelFrom(data);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedState) {
        super.onPostCreate(savedState);

        // The rate dialog and its analytics event only run on a fresh start, not on every
        // rotation.
        final boolean didNotRecreate = savedState == null;

        if (didNotRecreate) {
            // show dialog only if activity is not recreating
            RateThisAppDialog.showIfNeeded(this, ASK_RATE_APP_EVERY_TIMES);
            GA.event(TAG, "Show rate dialog");
        }

        // After recreation the saved page wins over the intent extra. If the saved page is null
        // because no known fragment was showing, this falls through to DEFAULT_PAGE. Because the
        // fragment manager has already restored the fragment by this point, show sees the same
        // page and performs no transaction.
        final Pages page;
        if (savedState != null) {
            page = (Pages) savedState.getSerializable(CURRENT_PAGE);
        } else {
            // page requested by intent
            page = (Pages) getIntent().getSerializableExtra(ARGUMENT_PAGE);
        }

        show(page != null ? page : DEFAULT_PAGE);

        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value may be null when the container holds no known fragment. onPostCreate then
        // falls back to Tracking.
        final Pages page = getCurrentPage();
        outState.putSerializable(CURRENT_PAGE, page);
        activityResults.saveTo(PRESERVED_RESULTS, outState);
    }

    /**
     * Fragments call this to have their stored result for requestCode looked up in
     * activityResults.
     */
    public void getActivityResult(Fragment f, int requestCode) {
        activityResults.get(f, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billing results are passed to the billing helper
        if (requestCode == 10001) {
            // A result with this request code goes only to billing. It is not stored, so no
            // fragment receives it.
            App.billing().handleActivityResult(requestCode, resultCode, data);
        } else {
            // save result to dispatch it later
            activityResults.put(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes before requestInventory so that a Billing.GotInventory event posted
        // in response can reach on(). onStop undoes it, keeping the two calls paired across each
        // start and stop.
        App.eventBus().register(this);
        App.billing().requestInventory();
        GA.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        App.eventBus().unregister(this);
        GA.onActivityStop(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first, which opens or closes the drawer. Other
        // items fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // One press closes an open drawer; otherwise it performs the normal back action.
        if (navigationDrawer.isDrawerOpen(GravityCompat.START)) {
            navigationDrawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void on(Billing.GotInventory event) {
        // Each inventory event decides the banner again: it is shown and a new ad is loaded, or it
        // is hidden when billing says no ads.
        if (App.billing().shouldShowAds()) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * The page is derived from the type of the fragment in the container, not from a field, so it
     * stays correct after fragment manager restores or back-stack pops. It returns null when the
     * container is empty or holds another fragment.
     */
    private Pages getCurrentPage() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragments);
        return fragment instanceof ParcelsListFragment ? Pages.Tracking
                : fragment instanceof ReceivedListFragment ? Pages.History
                : fragment instanceof SettingsFragment ? Pages.Settings
                // page unknown
                : null;
    }

    private void show(Pages page) {
        final Pages currentPage = getCurrentPage();
        // Choosing the page that is already showing does nothing, which keeps a restored fragment
        // and leaves the drawer state untouched.
        if (currentPage != page) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction transaction = fm.beginTransaction();
            switch (page) {
                case Tracking :
                    // Tracking and History are top-level pages, so the whole back stack is popped
                    // at once before the replace. Back then leaves the activity instead of
                    // returning to Settings.
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.replace(R.id.fragments, ParcelsListFragment.create(), "tracking");
                    break;
                case History :
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.replace(R.id.fragments, ReceivedListFragment.create(), "history");
                    break;
                case Settings : {
                    transaction.replace(R.id.fragments, new SettingsFragment(), "settings");
                    // Settings goes on the back stack only when it replaces a known page, so Back
                    // returns to that page. When Settings is the first page shown, there is
                    // nothing to go back to and Back leaves the activity.
                    if (currentPage != null) {
                        transaction.addToBackStack(null);
                    }
                    break;
                }
                default:
                    throw new RuntimeException("Unsupported page: " + page);
            }
            transaction.commit();

            navigationDrawer.closeDrawers();
        }
    }

    private void openParcelFrom(Uri data) {
        final String path = data.getPath();
        // A path of "/" or none at all is ignored. For "/ab12cd" the number becomes "AB12CD": the
        // leading slash is dropped and the rest is upper-cased with a fixed locale, so the result
        // does not depend on the device language.
        if (path != null && path.length() > 1) {
            final String number = path.substring(1).toUpperCase(Locale.US);
            if (App.parcels().contains(number)) {
                startActivity(ViewParcelActivity.getIntent(this, number));
            } else {
                // try to add parcel
                final NumberRules.ApplyResult result = NumberRules.validate(NumberRules.Mode.STRICT, number).get(0);
                if (result.foundError == null) {
                    // check passed
                    EditParcelDialog.show(this, number);
                } else {
                    // check failed
                    Toasts.showToast(this, R.string.view_unsupported_tracking_number, Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
