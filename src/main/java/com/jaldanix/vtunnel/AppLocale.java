package com.jaldanix.vtunnel;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import java.util.Locale;

/** The language picked on the login or main screen, applied to each screen's context. */
final class AppLocale {
    private AppLocale() {}

    /** The saved language tag, "en" when none is saved. */
    @NonNull
    static String language(@NonNull Context context) {
        return context.getSharedPreferences(LoginActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(LoginActivity.PREF_LANGUAGE, "en");
    }

    @NonNull
    static Context wrap(@NonNull Context base) {
        Locale locale = Locale.forLanguageTag(language(base));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(locale));
        return base.createConfigurationContext(configuration);
    }
}
