/*
 * Builds implicit intents for sending an email or starting speech recognition, and checks whether
 * any installed activity can handle an intent before it is started.
 */
package synergy.android.parceltracking.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import java.util.List;

public class Intents {
  public static Intent sendEmail(String recipient, String subject, String text) {
    // The message/rfc822 type marks the content as an email message, and the recipient goes in a
    // one-element array because EXTRA_EMAIL takes a String[].
    return new Intent(Intent.ACTION_SEND)
        .setType("message/rfc822")
        .putExtra(Intent.EXTRA_EMAIL, new String[] {recipient})
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, text);
  }

  public static Intent recognizeSpeech(int maxResults) {
    return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
  }

  public static boolean hasActivityFor(Context context, Intent intent) {
    PackageManager pm = context.getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
    // An empty list means no activity matches, so starting this intent would throw
    // ActivityNotFoundException.
    return activities.size() > 0;
  }

  private Intents() {}
}
