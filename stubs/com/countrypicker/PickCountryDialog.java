// Stand-in for PickCountryDialog of the country picker library (com.countrypicker), an outside
// library not served here: lists the countries Java's Locale knows by name, sorted, and tells the
// listener which one was picked.
package com.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PickCountryDialog extends DialogFragment {

    public interface Listener {
        void onSelectCountry(PickCountryDialog dialog, String name, String code);
    }

    private static final String TITLE = "title";

    private Listener listener;

    public static PickCountryDialog newInstance(String title) {
        PickCountryDialog dialog = new PickCountryDialog();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, title);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * The listener is not kept across recreation; the owner sets it again.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Locale locale = getResources().getConfiguration().locale;
        final List<String[]> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[] {new Locale("", code).getDisplayCountry(locale), code});
        }
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(countries, (a, b) -> collator.compare(a[0], b[0]));
        final String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i)[0];
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(TITLE))
                .setItems(names, (dialog, which) -> listener.onSelectCountry(
                        this, countries.get(which)[0], countries.get(which)[1]))
                .create();
    }
}
