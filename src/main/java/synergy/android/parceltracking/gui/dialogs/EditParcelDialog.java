/*
 * Shows a dialog for adding a new tracked parcel, or for editing a stored one's tracking number,
 * description and destination country. onCreateDialog builds the view, picks which tracking-number
 * field is shown, and takes the country from the stored parcel, the saved state, the last-used
 * preference or a ready country lookup. Each edit of the number goes through a TextWatcher that
 * reformats it by the best-matching NumberRules result. The positive button checks the description
 * and country, then the length, duplicates and strict rules, asking for confirmation when the
 * rules report an error. applyChangesAndDismiss then writes the parcel to App.parcels(), remembers
 * the country and closes; child dialogs are found again by tag in onStart so their listeners
 * survive recreation.
 */
package synergy.android.parceltracking.gui.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.countrypicker.Country;
import com.countrypicker.PickCountryDialog;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.activities.MainActivity;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.numberCheck.NumberPattern;
import synergy.android.parceltracking.model.numberCheck.NumberRules;
import synergy.android.parceltracking.model.numberCheck.PostServices;
import synergy.android.parceltracking.util.Intents;
import synergy.android.parceltracking.util.Plural;
import synergy.android.parceltracking.util.Toasts;

/**
 * A null parcelNumber means add mode; a non-null one means the dialog edits the parcel stored
 * under that number.
 */
public class EditParcelDialog extends DialogFragment
{
    private static final String TAG = "EditParcelDialog";

    /**
     * Tags under which child dialogs are shown, so onStart can find them again after the fragment
     * is recreated.
     */
    private static final String CONFIRM_TAG = "confirm incorrect number";
    private static final String PICK_COUNTRY_TAG = "pick country for parcel";
    private static final String NUMBER = "number";
    /**
     * Keys the instance-state Bundle; PREFERENCE_COUNTRY keys the important preferences, a
     * separate store, so the equal strings do not collide.
     */
    private static final String SAVED_COUNTRY = "country code";
    private static final String PREFERENCE_COUNTRY = "country code";

    /**
     * Request code for speech recognition, matched in onActivityResult after MainActivity forwards
     * the result.
     */
    private static final int REQUEST_DESCRIPTION = 1310;
    /**
     * Checked only when the positive button is pressed, not while typing; exactly 120 characters
     * still passes.
     */
    private static final int MAX_PARCEL_DESCRIPTION_LENGTH = 120;

    /**
     * Original number from the arguments; it stays the lookup and removal key for the stored
     * parcel even after the user types a different number.
     */
    private String parcelNumber;
    /**
     * Null until a country is known or picked; saving is blocked while it is null.
     */
    private String countryCode;

    private TextView textError;
    private EditText editTrackingNumber;
    private EditText editDescription;
    private Button buttonPickCountry;
    /**
     * Created lazily once and reused, so hideError removes the same span instance that reportError
     * set.
     */
    private ForegroundColorSpan errorSpan;

    /**
     * No arguments are set, so onCreate leaves parcelNumber null and the dialog opens in add mode.
     */
    public static EditParcelDialog show(Fragment parent)
    {
        final EditParcelDialog dialog = new EditParcelDialog();
        dialog.show(parent.getChildFragmentManager(), TAG);
        return dialog;
    }

    public static EditParcelDialog show(FragmentActivity activity, String number)
    {
        return showDialog(activity.getSupportFragmentManager(), number);
    }

    public static EditParcelDialog show(Fragment parent, String number)
    {
        return showDialog(parent.getChildFragmentManager(), number);
    }

    /**
     * The number goes into the arguments rather than a field so it survives recreation; onCreate
     * reads it back.
     */
    private static EditParcelDialog showDialog(FragmentManager fm, String number)
    {
        final EditParcelDialog dialog = new EditParcelDialog();

        final Bundle args = new Bundle();
        args.putString(NUMBER, number);
        dialog.setArguments(args);

        dialog.show(fm, TAG);

        return dialog;
    }

    private static Context getDialogThemeAwareContext(Context context)
    {
        // Below API 11 the application context is used for inflating the dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            context = context.getApplicationContext();
        return context;
    }

    /**
     * Requires an AppCompatActivity on API 11 and above, because of the cast below.
     */
    private static Context getContextWithCorrectActionBarTheme(Activity activity)
    {
        // Uses the action bar's themed context with the Holo Light theme when an action bar is available.
        Context context = activity;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            final ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if(actionBar != null)
            {
                context = actionBar.getThemedContext();
                context.setTheme(android.R.style.Theme_Holo_Light);
            }
        }
        return context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are null when the dialog was opened through show(Fragment), which leaves
        // parcelNumber null.
        if(getArguments() != null)
            parcelNumber = getArguments().getString(NUMBER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keeps a country picked but not yet saved across rotation; onCreateDialog reads it back
        // instead of deriving it again.
        outState.putString(SAVED_COUNTRY, countryCode);
    }

    @Override
    @SuppressLint("InflateParams")
    @NonNull
    public Dialog onCreateDialog(Bundle savedState)
    {
        final Context context = getContextWithCorrectActionBarTheme(getActivity());
        final View root = View.inflate(getDialogThemeAwareContext(context), R.layout.dialog_edit_parcel, null);

        editDescription = root.findViewById(R.id.editDescription);
        editDescription.setOnTouchListener(onDescriptionTouchListener);

        // Clears the description's compound drawables when no activity handles speech recognition;
        // the touch listener then finds no right drawable and ignores taps.
        if (!Intents.hasActivityFor(editDescription.getContext(), Intents.recognizeSpeech(1)))
        {
            editDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        buttonPickCountry = root.findViewById(R.id.buttonPickCountry);
        buttonPickCountry.setOnClickListener(onPickCountryClicked);

        // Null in add mode, or when nothing is stored under parcelNumber.
        final Parcel parcel = App.parcels().get(parcelNumber);

        boolean firstTimeLaunched = savedState == null;
        if (firstTimeLaunched)
        {
            // On first launch the stored parcel's country wins; otherwise obtainCountryCode may
            // still return null, leaving the user to pick one.
            if (parcel != null)
                countryCode = parcel.getCountryCode();
            else
                countryCode = obtainCountryCode();
        }
        else
            countryCode = savedState.getString(SAVED_COUNTRY);

        final String displayName = Country.getDisplayName(countryCode, context);
        // With no display name, for example when the code is null, the button shows the
        // pick-country prompt instead.
        buttonPickCountry.setText(Strings.isNullOrEmpty(displayName) ? getString(R.string.add_parcel_pick_destination_country) : displayName);

        textError = root.findViewById(R.id.textError);
        // INVISIBLE keeps the view's space in the layout, so showing an error later does not
        // resize the dialog.
        textError.setVisibility(View.INVISIBLE);

        final EditText editable = root.findViewById(R.id.editTrackingNumber);
        final EditText readonly = root.findViewById(R.id.readonlyTrackingNumber);
        final EditText first, second;
        // Add mode shows the editableTrackingNumber field and edit mode shows
        // readonlyTrackingNumber; the other field is hidden, and all later code works through
        // editTrackingNumber.
        if (parcelNumber == null)
        {
            first = editable;
            second = readonly;
        }
        else
        {
            first = readonly;
            second = editable;
        }
        second.setVisibility(View.GONE);
        editTrackingNumber = first;
        if (parcelNumber != null)
        {
            editTrackingNumber.setText(parcelNumber);
            // Checks the stored number strictly and reformats it only when the closest rule
            // reports an error, so the error is visible on opening. This relies on validate
            // returning a non-empty list with the closest rule first.
            NumberRules.ApplyResult closestRule = NumberRules.validate(NumberRules.Mode.STRICT, parcelNumber).get(0);
            if (closestRule.foundError != null)
                formatNumberAccordingTo(closestRule);
        }

        editTrackingNumber.setVisibility(View.VISIBLE);
        // The listeners are attached after setText, so filling in the stored number does not
        // trigger onNumberChange.
        editTrackingNumber.setOnFocusChangeListener(onEditTrackingNumberHasFocus);
        editTrackingNumber.addTextChangedListener(onNumberChange);

        // The label reads "add" for a new parcel and "save" when a stored parcel is found.
        int positiveButton = R.string.action_add_parcel;

        if (parcel != null)
        {
            editDescription.setText(parcel.getDescription());
            positiveButton = R.string.action_save;
        }

        final AlertDialog dialog = new AlertDialog.Builder(context)
                                            .setView(root)
                                            .setPositiveButton(positiveButton, null)
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .create();
        // Only the buttons close the dialog, so a stray touch cannot discard what was typed.
        dialog.setCanceledOnTouchOutside(false);
        // The scale animation is applied only on first launch, so recreation after rotation does
        // not animate again.
        if (firstTimeLaunched)
            dialog.getWindow().setWindowAnimations(R.style.ScaleDialogAnimation);

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Replacing the button's click listener bypasses AlertDialog's own handler, which would
        // dismiss the dialog after any click. The dialog therefore stays open when validation
        // fails and closes only through dismiss().
        final Button buttonAdd = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        buttonAdd.setOnClickListener(onAddClick);

        // Child dialogs restored by the fragment manager come back without the listeners set when
        // they were first shown, so the listeners are attached again here.
        restoreListenerOnCountryPickerIfShown();
        restoreListenerOnConfirmIncorrectNumberIfShown();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Ask MainActivity to deliver the speech recognition result to this dialog
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).getActivityResult(this, REQUEST_DESCRIPTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_DESCRIPTION:
                if(resultCode == Activity.RESULT_OK)
                {
                    // Uses the top recognition match; a null or empty result list leaves the
                    // description unchanged.
                    final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && matches.size() > 0)
                        editDescription.setText(matches.get(0));
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tries the last-used country first, then a country lookup whose result is taken only if it is
     * already complete; it never waits, and returns null when neither source has a value.
     */
    private String obtainCountryCode()
    {
        String s = loadLastCountryFromPreferences();
        if (s == null)
        {
            final Future<String> future = App.getCountryCode().requestCurrent();
            // The isDone check means get() returns without blocking the UI thread.
            if (future.isDone())
                try
                {
                    s = future.get();
                }
                catch (InterruptedException ie)
                {
                    s = null;
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ee)
                {
                    s = null;
                    // The failure is logged and the code falls back to null, so the user must pick
                    // a country.
                    Log.e(TAG, "Can't determine country code: " + ee.getCause());
                }
        }
        return s;
    }

    private void restoreListenerOnCountryPickerIfShown()
    {
        final PickCountryDialog picker = (PickCountryDialog)
                                    getChildFragmentManager().findFragmentByTag(PICK_COUNTRY_TAG);
        if (picker != null)
            picker.setListener(onCountryPicked);
    }

    private void restoreListenerOnConfirmIncorrectNumberIfShown()
    {
        final ConfirmIncorrectNumberDialog dialog = (ConfirmIncorrectNumberDialog)
                getChildFragmentManager().findFragmentByTag(CONFIRM_TAG);
        if (dialog != null)
            dialog.setListener(confirmIncorrectNumberListener);
    }

    private void saveCountryCodeToPreferences(String code)
    {
        // apply() writes asynchronously; the value is read back by loadLastCountryFromPreferences
        // when the next new parcel is created.
        App.importantPreferences().edit().putString(PREFERENCE_COUNTRY, code).apply();
    }

    private String loadLastCountryFromPreferences()
    {
        return App.importantPreferences().getString(PREFERENCE_COUNTRY, null);
    }

    /**
     * Looks the parcel up by the original number. When the user changed the number of a stored
     * parcel, the old entry is removed and a fresh Editor is built for the new number, while the
     * creation time is kept. A change of case only, "ab123" to "AB123", edits the stored parcel in
     * place.
     */
    private void applyChangesAndDismiss()
    {
        final String number = getNumberString();
        final String description = editDescription.getText().toString();
        final Parcel parcel = App.parcels().get(parcelNumber);
        // A new parcel is stamped now; an edited one keeps its original creation time, even when
        // it is re-keyed.
        final long created = parcel == null ? System.currentTimeMillis() : parcel.getTimeCreated();

        final Parcel.Editor editor;
        if (parcel == null)
            editor = new Parcel.Editor(number);
        else
        {
            if (parcelNumber != null && !parcelNumber.equalsIgnoreCase(number))
            {
                App.parcels().remove(parcelNumber);
                editor = new Parcel.Editor(number);
            }
            else
                editor = parcel.edit();
        }

        // The description and country are set on either editor path, so a re-keyed parcel keeps
        // what the dialog shows.
        editor.setTimeCreated(created).setDescription(description)
              .setCountryCode(countryCode);

        App.parcels().put(editor.commit());
        // Remembers the country for the next new parcel.
        saveCountryCodeToPreferences(countryCode);
        dismiss();
    }

    // Listeners

    private final OnClickListener onAddClick = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Bad description or country values show a toast and stop here. A number equal to the
            // stored one, ignoring case, skips number validation, so an unchanged number that
            // breaks the rules is not questioned again.
            final String number = getNumberString();
            if (isDescriptionValid(editDescription) && isDestinationCountryValid(countryCode))
                if(parcelNumber != null && parcelNumber.equalsIgnoreCase(number))
                    applyChangesAndDismiss();
                else
                    startNumberValidation(number);
        }
    };

    private final PickCountryDialog.Listener onCountryPicked = new PickCountryDialog.Listener()
    {
        @Override
        public void onSelectCountry(PickCountryDialog sender, String name, String code)
        {
            // Only the field and button change; nothing is stored until the positive button saves.
            countryCode = code;
            buttonPickCountry.setText(name);
            sender.dismiss();
        }
    };

    private final OnClickListener onPickCountryClicked = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final PickCountryDialog d = PickCountryDialog.newInstance(getString(R.string.add_parcel_country_picker_title));
            d.setListener(onCountryPicked);
            // Shown as a child with PICK_COUNTRY_TAG so restoreListenerOnCountryPickerIfShown can
            // find it after recreation.
            d.show(getChildFragmentManager(), PICK_COUNTRY_TAG);
        }
    };

    private final OnFocusChangeListener onEditTrackingNumberHasFocus = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            final Dialog d = getDialog();
            // Applies only in add mode, when a new number is being typed.
            if (hasFocus && d != null && parcelNumber == null)
                // Keep the keyboard visible while a new number is being entered.
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    };

    private TextWatcher onNumberChange = new TextWatcher()
    {
        // Index of a single space removed by the current edit, or -1.
        private int deletedSpacePosition;
        private boolean editingFromCode;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Example: in "AB 12", backspacing the space at index 2 gives start 2 and count 1, so
            // deletedSpacePosition is 2. afterTextChanged then deletes index 1 ('B'), so
            // backspacing over a spacer also removes the character before it, leaving "A12" to be
            // reformatted.
            final boolean isSpaceDeleted = count == 1 && s.charAt(start) == ' ';
            deletedSpacePosition =  isSpaceDeleted ? start : -1;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable number)
        {
            if (!editingFromCode)
            {
                // Set before the edits below because delete and formatting change the Editable and
                // would otherwise re-enter afterTextChanged.
                editingFromCode = true;
                if (deletedSpacePosition > 0)
                    number.delete(deletedSpacePosition - 1, deletedSpacePosition);
                final String cleanNumber = NumberPattern.clearFromIllegalChars(number);
                // PARTIAL mode is used while typing and STRICT mode when saving; the first result
                // is taken as the best match.
                final List<NumberRules.ApplyResult> sortedResults =
                        NumberRules.validate(NumberRules.Mode.PARTIAL, cleanNumber);
                NumberRules.ApplyResult mostSuitable = sortedResults.get(0);
                formatNumberAccordingTo(mostSuitable);
                editingFromCode = false;
            }
        }
    };

    private final ConfirmIncorrectNumberDialog.Listener confirmIncorrectNumberListener =
                                        new ConfirmIncorrectNumberDialog.Listener()
    {
        @Override
        public void onYesClick()
        {
            // Saves the number despite the reported error; onNoClick does nothing, so the dialog
            // stays open for correction.
            applyChangesAndDismiss();
        }

        @Override
        public void onNoClick()
        {
        }
    };

    private final View.OnTouchListener onDescriptionTouchListener = new View.OnTouchListener() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Index 2 of getCompoundDrawables is the right-hand drawable (the order is left, top,
            // right, bottom).
            final Drawable right = editDescription.getCompoundDrawables()[2];
            // Hit test on finger lift. Example: with width 600, right padding 16 and a 48-pixel
            // icon, any x above 536 counts as a tap on the icon.
            if (right != null && event.getAction() == MotionEvent.ACTION_UP &&
                    event.getX() > editDescription.getWidth() -
                            editDescription.getPaddingRight() - right.getIntrinsicWidth())
                onRightDrawableClick();

            // Returning false lets the EditText still handle the touch for focus and cursor
            // placement.
            return false;
        }

        private void onRightDrawableClick()
        {
            // Started through the activity, so the result reaches the activity first; MainActivity
            // forwards it here because of the registration in onResume.
            getActivity().startActivityForResult(Intents.recognizeSpeech(1), REQUEST_DESCRIPTION);
        }
    };

    // Validation

    private boolean isDescriptionValid(EditText editDescription)
    {
        final int length = editDescription.getText().length();
        if (length > MAX_PARCEL_DESCRIPTION_LENGTH)
        {
            final Plural plural = new Plural(editDescription.getResources());
            // The count is passed twice, once to choose the plural form and once as the format
            // argument.
            final String fmt = plural.format(R.plurals.toast_parcel_description_too_long,
                                                MAX_PARCEL_DESCRIPTION_LENGTH, MAX_PARCEL_DESCRIPTION_LENGTH);
            showToastAndFocus(editDescription, fmt);
            return false;
        }
        return true;
    }

    private boolean isDestinationCountryValid(String countryCode)
    {
        // Only null is rejected; any non-null code counts as a selected country.
        final boolean selected = countryCode != null;
        if (!selected)
            Toasts.showToast(this, R.string.add_parcel_error_country_is_empty, Toast.LENGTH_SHORT);
        return selected;
    }

    private void startNumberValidation(String number)
    {
        // The number arrives already cleaned of spacers and illegal characters by getNumberString.
        final int numberLength = number.length();
        if (numberLength == 0)
        {
            showToastAndFocus(editTrackingNumber, R.string.toast_fill_tracking_number);
            return;
        }
        final int maxLength = PostServices.getMaxNumberLength();
        if(numberLength > maxLength)
        {
            final Plural plural = new Plural(editTrackingNumber.getResources());
            final String fmt = plural.format(R.plurals.toast_tracking_number_too_long, maxLength, maxLength);
            showToastAndFocus(editTrackingNumber, fmt);
            return;
        }

        // The duplicate check runs only in add mode.
        if(parcelNumber == null && App.parcels().contains(number))
        {
            showToastAndFocus(editTrackingNumber, R.string.toast_tracking_number_exists);
            return;
        }

        final List<NumberRules.ApplyResult> results = NumberRules.validate(NumberRules.Mode.STRICT, number);
        final NumberRules.ApplyResult closestRule = results.get(0);
        // A strict-rule error shows the highlighted number and asks for confirmation, and saving
        // then waits for onYesClick; a number without errors is saved at once.
        if (closestRule.foundError != null)
        {
            formatNumberAccordingTo(closestRule);
            final ConfirmIncorrectNumberDialog d = new ConfirmIncorrectNumberDialog();
            d.setListener(confirmIncorrectNumberListener);
            d.show(getChildFragmentManager(), CONFIRM_TAG);
        }
        else
            applyChangesAndDismiss();
    }

    private void formatNumberAccordingTo(NumberRules.ApplyResult appliedRule)
    {
        // The watcher is removed so the edits below do not trigger onNumberChange; it is added
        // back at the end.
        editTrackingNumber.removeTextChangedListener(onNumberChange);
        final Editable number = editTrackingNumber.getText();
        // Order matters: the text is stripped and upper-cased first, so the error region indexes
        // the cleaned text. The span is set before format inserts spacers, and because it is
        // inclusive at both ends it stretches to cover spacers inserted inside or at the edges of
        // the region.
        NumberPattern.removeIllegalCharsAndSpacers(number);
        NumberPattern.toUpperCase(number);
        if (appliedRule.foundError != null)
            reportError(number, appliedRule.foundError);
        else
            hideError();
        NumberPattern.format(number, appliedRule.rule.matchPattern);
        editTrackingNumber.addTextChangedListener(onNumberChange);
    }

    @SuppressWarnings("deprecation")
    private void reportError(Editable number, NumberRules.CheckError error)
    {
        if (errorSpan == null)
        {
            // Resolved once, together with the lazily created span.
            final int color = ContextCompat.getColor(getContext(), R.color.parcel_status_unknown);
            errorSpan = new ForegroundColorSpan(color);
        }
        number.setSpan(errorSpan, error.regionStart, error.regionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The message resource is HTML; its links are rewired to open the support email instead of
        // their URL.
        CharSequence text = Html.fromHtml(getString(error.messageResId));
        text = setListenerToUrlSpans(text);
        textError.setText(text);
        // LinkMovementMethod is needed for the URL spans in textError to receive clicks.
        textError.setMovementMethod(LinkMovementMethod.getInstance());
        textError.setVisibility(View.VISIBLE);
    }

    private void hideError()
    {
        editTrackingNumber.getText().removeSpan(errorSpan);
        textError.setVisibility(View.INVISIBLE);
    }

    private static void showToastAndFocus(View view, int messageResId, Object... args)
    {
        final Context context = view.getContext();
        showToastAndFocus(view, context.getString(messageResId), args);
    }

    private static void showToastAndFocus(View view, String format, Object... args)
    {
        // String.format runs even without args, so a literal '%' in a message would be treated as
        // a format specifier.
        final String message = String.format(format, args);
        Toasts.showToast(view.getContext(), message, Toast.LENGTH_SHORT);
        view.requestFocus();
    }

    /**
     * Replaces every URLSpan with one covering the same range and keeping the URL, but whose click
     * calls onUnknownNumberClick instead of opening the link.
     */
    private CharSequence setListenerToUrlSpans(CharSequence text)
    {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] spans = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);

        for (URLSpan span : spans)
        {
            URLSpan spanNew = new URLSpan(span.getURL())
            {
                public void onClick(@NonNull View widget)
                {
                    onUnknownNumberClick();
                }
            };
            int spanStart = strBuilder.getSpanStart(span);
            int spanEnd = strBuilder.getSpanEnd(span);
            strBuilder.removeSpan(span);
            strBuilder.setSpan(spanNew, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return strBuilder;
    }

    /**
     * Opens an email chooser with the current cleaned number placed in the body. The analytics
     * event is sent only when the chooser starts; with no email app, a long toast is shown
     * instead.
     */
    private void onUnknownNumberClick()
    {
        final String number = getNumberString();
        final Intent intent = Intents.sendEmail("support@mail.example",
                getString(R.string.support_new_service_email_subject),
                getString(R.string.support_new_service_email_body, number));

        final String chooserHeader = getString(R.string.action_email);
        try
        {
            startActivity(Intent.createChooser(intent, chooserHeader));
            GA.event(TAG, "Request new service support");
        }
        catch (ActivityNotFoundException e)
        {
            Toasts.showToast(this, R.string.toast_no_email_client, Toast.LENGTH_LONG);
        }
    }

    private String getNumberString()
    {
        // Returns the number without spacers or illegal characters; this is the form that is
        // compared, saved and mailed.
        return NumberPattern.clearFromIllegalChars(editTrackingNumber.getText());
    }
}
