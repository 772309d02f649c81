/*
 * Exercises public helpers from several packages under Robolectric's simulated Android.
 * PlaceSearcher runs against a canned backend reply, FakeTrackingInfoLoader plays out its script,
 * and RemoveItemAnimation runs on a view in a real activity. The last test calls the Timer,
 * Listeners and Intents utilities. Each test builds what it needs itself, and the two that set the
 * thread's interrupt flag clear it again in a finally block.
 */
package synergy.android.parceltracking.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.R;
import synergy.android.parceltracking.fake.FakeTrackingInfoLoader;
import synergy.android.parceltracking.geo.Place;
import synergy.android.parceltracking.geo.PlaceSearcher;
import synergy.android.parceltracking.gui.adapters.RemoveItemAnimation;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

@RunWith(RobolectricTestRunner.class)
public class UnusedPublicCallsTest {

    /** Text search filters by text and type, and keeps an '&' in the text; nearby search keeps places within 10 km. */
    @Test
    public void placeSearcherFindsPlaces() throws Exception {
        // Four places: a post office and a locality in Kazan, a post office far away in Moscow,
        // and a hub with no types at 10,10. The JSON uses single quotes.
        Backend.serve("{'places':[{'name':'Kazan Post Office','lat':55.79,'lng':49.11,'types':['post_office']},"
                + "{'name':'Kazan','lat':55.8,'lng':49.1,'types':['locality','political']},"
                + "{'name':'Moscow Post Office','lat':55.76,'lng':37.63,'types':['post_office']},"
                + "{'name':'Post & Parcel Hub','lat':10,'lng':10}]}");
        PlaceSearcher searcher = new PlaceSearcher();
        // Searching "kazan" for post offices keeps only the first place. The locality has the
        // wrong type, and the other names do not contain the text.
        List<Place> found = searcher.getPlaces("kazan", Locale.US, Place.Type.POST_OFFICE);
        assertEquals(1, found.size());
        assertEquals("Kazan Post Office", found.get(0).getName());
        // A nearby search around the found office with no type filter. It finds the office itself
        // and the locality about 1 km away, while Moscow and the hub at 10,10 lie far outside 10
        // km.
        found = searcher.getPlaces(found.get(0), null);
        assertEquals(2, found.size());
        assertEquals("Kazan", found.get(1).getName());
        // The ampersand has to stay part of the query text for the hub to be found.
        assertEquals("Post & Parcel Hub", searcher.getPlaces("post & parcel", null).get(0).getName());
    }

    /** The fake loader adds the next scripted record per request, stops after 11, and gives none offline. */
    @Test
    public void fakeLoaderSimulatesHistory() throws Exception {
        FakeTrackingInfoLoader loader = new FakeTrackingInfoLoader();
        Parcel parcel = new Parcel.Editor("AB1").commit();
        // Eleven records dated 0 to 10, to present a parcel whose script is used up.
        List<TrackingRecord> eleven = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            TrackingRecord r = new TrackingRecord("AB1");
            r.date = i;
            eleven.add(r);
        }
        // The loader calls run with the interrupt flag set, and the finally block clears it again.
        Thread.currentThread().interrupt();
        try {
            Collection<TrackingRecord> first = loader.getTrackingInfo(Collections.singletonList(parcel)).get("AB1");
            // A parcel with no records gets the first scripted record.
            assertEquals(1, first.size());
            assertEquals("Гонконг", first.iterator().next().location);
            // With that record stored, the next call returns two: the old one plus the next record
            // in the script.
            assertEquals(2, loader.getTrackingInfo(parcel.edit().putRecords(first).commit()).size());
            // At 11 records nothing more is added.
            assertEquals(11, loader.getTrackingInfo(parcel.edit().putRecords(eleven).commit()).size());
            Context context = RuntimeEnvironment.getApplication();
            // With no active network the loader returns no records.
            shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertEquals(0, loader.getTrackingInfo(parcel).size());
        } finally {
            Thread.interrupted();
        }
    }

    /** The animation plays on the item and then runs the callback. */
    @Test
    public void removeItemAnimationRunsCallback() {
        // A set-up activity, so the view is attached and the animation can run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View item = new View(activity);
        activity.setContentView(item);
        // A one-element array, so the lambda can set the flag.
        boolean[] finished = {false};
        new RemoveItemAnimation(item).setAnimation(R.anim.scale_out).onFinish(() -> finished[0] = true).start();
        // start() does not run the callback at once; it fires only after the main looper advances.
        assertFalse(finished[0]);
        // Advancing the main looper by one second plays the scale_out animation through.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(finished[0]);
    }

    /** Timer totals start/stop pairs, Listeners notifies and removes, Intents builds and resolves. */
    @Test
    public void timerListenersAndIntents() {
        Timer.start("unused calls");
        long first = Timer.stop("unused calls");
        Timer.start("unused calls");
        long second = Timer.stop("unused calls");
        // Two start and stop pairs under one key give a count of 2 and a total equal to the sum of
        // the two stop results.
        assertEquals(2, Timer.getCount("unused calls"));
        assertEquals(first + second, Timer.getMillis("unused calls"));

        Listeners<StringBuilder> listeners = new Listeners<>();
        StringBuilder a = new StringBuilder(), b = new StringBuilder();
        listeners.add(a);
        listeners.add(b);
        // remove reports true only while the listener is registered.
        assertTrue(listeners.remove(a));
        assertFalse(listeners.remove(a));
        // Only b, still registered, receives the call.
        listeners.forEachListener(l -> l.append("x"));
        assertEquals("", a.toString());
        assertEquals("x", b.toString());
        assertEquals(1, listeners.size());

        Intent email = Intents.sendEmail("help@example.com", "Subject", "Text");
        // The email intent is ACTION_SEND with an rfc822 type, the recipient as a one-element
        // array and the body as EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"help@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Text", email.getStringExtra(Intent.EXTRA_TEXT));
        Context context = RuntimeEnvironment.getApplication();
        Intent speech = Intents.recognizeSpeech(3);
        assertEquals(3, speech.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        // No activity in the simulated package manager handles speech recognition until one is
        // registered for this intent.
        assertFalse(Intents.hasActivityFor(context, speech));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(speech, new ResolveInfo());
        assertTrue(Intents.hasActivityFor(context, speech));
    }
}
