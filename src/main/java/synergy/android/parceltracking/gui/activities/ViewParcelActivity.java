/*
 * Shows one parcel's tracking records in a TrackingListFragment, with the parcel chosen by the
 * number passed in the intent built by getIntent.
 */
package synergy.android.parceltracking.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.gui.fragments.TrackingListFragment;

public class ViewParcelActivity extends AppCompatActivity {

    private static final String TAG = "ViewParcelActivity";

    private static final String NUMBER = "trackingNumber";

    public static Intent getIntent(Context context, String trackingNumber) {
        final Intent i = new Intent(context, ViewParcelActivity.class);
        i.putExtra(NUMBER, trackingNumber);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_view_parcel);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final String number = getIntent().getStringExtra(NUMBER);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, TrackingListFragment.create(number)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled like Back, returning to whatever screen started this one rather
                // than always to the main list.
                onBackPressed();
                GA.event(TAG, "Navigate up");
                done = true;
                break;
            default:
                done = super.onOptionsItemSelected(item);
        }
        return done;
    }
}
