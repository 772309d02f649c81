// Stand-in for Country of the country picker library (com.countrypicker), an outside library not
// served here: names a country code in the language of the context.
package com.countrypicker;

import android.content.Context;

import java.util.Locale;

public final class Country {

    private Country() {
    }

    /**
     * Null when there is no code.
     */
    public static String getDisplayName(String code, Context context) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        Locale locale = context.getResources().getConfiguration().locale;
        return new Locale("", code).getDisplayCountry(locale);
    }
}
