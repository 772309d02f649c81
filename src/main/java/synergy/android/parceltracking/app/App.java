/*
 * Builds every shared service once, from ParcelsApplication.onCreate, and hands them out through
 * static getters. init creates a cached background pool and an event bus whose subscribers run on
 * the main thread. It then loads the stored parcels and registers the storage, network, places
 * cache and notification objects as bus subscribers. Last, it registers a connectivity receiver
 * that posts InternetConnectionChanged. Every getter returns null until init has run.
 */
package synergy.android.parceltracking.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Locale;
import java.util.concurrent.Executors;

import synergy.android.parceltracking.data.DatabaseHelper;
import synergy.android.parceltracking.data.DatabaseStorage;
import synergy.android.parceltracking.data.PlacesCache;
import synergy.android.parceltracking.events.InternetConnectionChanged;
import synergy.android.parceltracking.geo.AddressProvider;
import synergy.android.parceltracking.gui.Notifications;
import synergy.android.parceltracking.model.Billing;
import synergy.android.parceltracking.model.CountryCode;
import synergy.android.parceltracking.model.ParcelCheckTime;
import synergy.android.parceltracking.model.ParcelCollection;
import synergy.android.parceltracking.net.LimitRequestPeriodInfoLoader;
import synergy.android.parceltracking.net.LoggingTimeInfoLoader;
import synergy.android.parceltracking.net.MyparcelsDataProvider;
import synergy.android.parceltracking.net.NetworkService;
import synergy.android.parceltracking.net.ReportingGAInfoLoader;

/**
 * Creates the app's services once, at application start, and joins them through the event bus.
 */
public class App {

    /**
     * Each of these fields is assigned only in init and is only read after that, through the
     * getters below.
     */
    private static ParcelsApplication application;
    private static ListeningExecutorService background;
    private static EventBus eventBus;
    private static DatabaseHelper databaseHelper;
    private static ParcelCollection parcels;
    private static ParcelCheckTime parcelCheckedTime;
    private static CountryCode countryCode;
    private static Billing billing;
    private static NetworkService network;
    private static PlacesCache placesCache;
    private static Notifications notifications;

    private App() { /* Empty */ }

    /**
     * Package-private, so only this package can call it; ParcelsApplication.onCreate does. A
     * second call would build a fresh set of services and register another connectivity receiver.
     */
    static void init(ParcelsApplication app) {
        application = app;
        // Cached threads never run out: PlacesCache waits inside its tasks for tasks it submits.
        background = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        // Subscribers touch views, so they run on the main thread; posts made there run at once.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        eventBus = new AsyncEventBus(command -> {
            // From a background thread the subscriber is queued on the main looper, so post
            // returns before any handler has run.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                mainHandler.post(command);
            }
        });
        // The check time and country code are built before the network chain and subscribers that
        // come later in init.
        parcelCheckedTime = new ParcelCheckTime();
        countryCode = new CountryCode();
        // Asked once now, so the first add dialog finds the default country ready.
        countryCode.requestCurrent();

        // databaseHelper is assigned before DatabaseStorage is built and loads, so it is already
        // set during the load.
        databaseHelper = new DatabaseHelper(app);
        parcels = new ParcelCollection();
        DatabaseStorage storage = new DatabaseStorage();
        parcels.setContent(storage.loadAllParcels());
        // The storage is registered after the load, so it receives only events posted from here
        // on, not the loading itself.
        eventBus.register(storage);

        billing = new Billing(app, Billing.BASE64_KEY);

        // A throttled call must not count as a check, so the limit is outermost.
        network = new NetworkService();
        // A request passes through the period limit, then the time logging, then the analytics
        // reporting, and only then reaches the MyParcels provider.
        network.setInfoLoader(new LimitRequestPeriodInfoLoader(new LoggingTimeInfoLoader(
                new ReportingGAInfoLoader(new MyparcelsDataProvider()))));
        eventBus.register(network);

        placesCache = new PlacesCache(new AddressProvider());
        eventBus.register(placesCache);

        notifications = new Notifications(app);
        eventBus.register(notifications);

        // The receiver is registered last, so every service it reaches already exists. It is never
        // unregistered and lives as long as the process. Each connectivity broadcast posts the
        // availability that network reports at that moment.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                eventBus.post(new InternetConnectionChanged(network.isInternetAvailable()));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static ParcelsApplication application() {
        return application;
    }

    public static ListeningExecutorService background() {
        return background;
    }

    public static EventBus eventBus() {
        return eventBus;
    }

    public static ParcelCollection parcels() {
        return parcels;
    }

    public static NetworkService network() {
        return network;
    }

    public static Billing billing() {
        return billing;
    }

    public static PlacesCache placesCache() {
        return placesCache;
    }

    public static DatabaseHelper databaseHelper() {
        return databaseHelper;
    }

    public static ParcelCheckTime parcelCheckedTime() {
        return parcelCheckedTime;
    }

    public static Notifications notifications() {
        return notifications;
    }

    public static CountryCode getCountryCode() {
        return countryCode;
    }

    /**
     * The preferences file is named "important" and is private to the app; it is looked up again
     * on every call.
     */
    public static SharedPreferences importantPreferences() {
        return application.getSharedPreferences("important", Context.MODE_PRIVATE);
    }

    /**
     * The locale is read from the current configuration on each call, so it follows configuration
     * changes.
     */
    public static Locale getCurrentLocale() {
        return application.getResources().getConfiguration().locale;
    }
}
