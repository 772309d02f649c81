/*
 * The application class keeps itself in a static field, then builds the app's services through
 * App.init in onCreate. It also serves the two API keys, the device's Android id and this
 * package's PackageInfo.
 */
package synergy.android.parceltracking.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class ParcelsApplication extends Application {

    public static final String MYPARCELS_API_KEY = "YOUR_MYPARCELS_API_KEY";
    public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

    private static ParcelsApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static ParcelsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before App.init, so code that runs during init can already reach
        // getInstance().
        instance = this;
        App.init(this);
    }

    public String getMyparcelsApiKey() {
        return MYPARCELS_API_KEY;
    }

    public String getGoogleApiKey() {
        return GOOGLE_API_KEY;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // This package is always installed while it runs.
            throw new IllegalStateException(e);
        }
    }
}
