/*
 * Persists the user's language choice as a tag in private SharedPreferences and builds a Context
 * whose resources use it. setLanguage writes the tag, getLanguage reads it, and updateLocale
 * returns a context with that locale. Callers must wrap their context through updateLocale and be
 * recreated for a change to show.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app's language, chosen by the user, or the system's when none is chosen.
 */
public final class LanguageUtils {
    private static final String PREFERENCES_NAME = "nw_commons__language";
    private static final String KEY_LANGUAGE = "language";

    private LanguageUtils() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the chosen language tag, or {@code null} for the system's language.
     */
    public static String getLanguage(Context context) {
        return getPreferences(context).getString(KEY_LANGUAGE, null);
    }

    /**
     * @param languageTag a language tag, or {@code null} for the system's language.
     */
    public static void setLanguage(Context context, String languageTag) {
        // commit writes synchronously before returning, so a recreate right after sees the new
        // tag. Putting null removes the key, which getLanguage then reads as null.
        getPreferences(context).edit().putString(KEY_LANGUAGE, languageTag).commit();
    }

    /**
     * @return a context in the chosen language, or the given one when none is chosen.
     */
    public static Context updateLocale(Context context) {
        final String languageTag = getLanguage(context);
        if (languageTag == null) return context;

        // The configuration is copied so that the one held by the current resources is left
        // unchanged.
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(languageTag));
        return context.createConfigurationContext(configuration);
    }
}
