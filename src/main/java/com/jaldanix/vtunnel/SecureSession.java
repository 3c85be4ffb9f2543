package com.jaldanix.vtunnel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/** The session token, kept in the app's private storage. */
final class SecureSession {
    private static final String PREFS = "vtunnel_session";
    private static final String KEY_TOKEN = "token";
    private final SharedPreferences prefs;

    SecureSession(@NonNull Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved token, or "" when there is none. */
    @NonNull
    String get() {
        return prefs.getString(KEY_TOKEN, "");
    }

    void save(@NonNull String token) {
        prefs.edit().putString(KEY_TOKEN, token).commit();
    }

    void clear() {
        prefs.edit().remove(KEY_TOKEN).commit();
    }
}
