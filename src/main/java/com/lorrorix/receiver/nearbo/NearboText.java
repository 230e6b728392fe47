package com.lorrorix.receiver.nearbo;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/** Inline UI text in the three languages the app speaks, picked by the context's locale. */
public final class NearboText {

    private NearboText() {}

    /**
     * Chinese picks by script; with no script, only TW, HK and MO select traditional. Any other
     * language gets English.
     */
    public static String t(Context context, String en, String zhHans, String zhHant) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? config.getLocales().get(0) : config.locale;
        if (locale == null || !"zh".equalsIgnoreCase(locale.getLanguage())) return en;
        String script = locale.getScript();
        if (!script.isEmpty()) return "Hant".equalsIgnoreCase(script) ? zhHant : zhHans;
        String country = locale.getCountry();
        boolean hant = "TW".equalsIgnoreCase(country)
                || "HK".equalsIgnoreCase(country)
                || "MO".equalsIgnoreCase(country);
        return hant ? zhHant : zhHans;
    }
}
