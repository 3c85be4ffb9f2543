/*
 * Runs the sign-in screen. If SecureSession already holds a token, it forwards straight to
 * MainActivity. Otherwise it collects an email and password, or a Google ID token, and trades it
 * with ApiClient for a session token. Network calls run on one background executor, and their
 * results come back to the UI thread through runOnActiveUi, which drops them once the activity is
 * finishing or destroyed. Success goes through openDashboard. Failure re-enables the form through
 * setLoading and shows a snackbar.
 */
package com.jaldanix.vtunnel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    static final String PREFS_NAME = "vtunnel";
    static final String PREF_LANGUAGE = "language";

    /**
     * One worker thread, so sign-in requests run one at a time in the order they were submitted.
     * onDestroy stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private EditText email;
    private EditText password;
    private MaterialButton login;
    private MaterialButton googleSignIn;
    private ProgressBar progress;
    /**
     * Signal for the Google attempt in progress. It is cancelled when a new attempt starts or the
     * activity is destroyed.
     */
    private CancellationSignal googleCancellation;
    /**
     * Set first in onDestroy, so canUseUi refuses UI work even before the framework reports the
     * activity as destroyed.
     */
    private boolean destroyed;

    @Override
    protected void attachBaseContext(@NonNull Context base) {
        super.attachBaseContext(AppLocale.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String language = AppLocale.language(this);
        // Applies the stored language tag app-wide before super.onCreate builds the activity.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language));
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);

        SecureSession session = new SecureSession(this);
        // A non-empty stored token counts as signed in. The layout is never inflated on this path,
        // so the view fields stay null and nothing that touches them may run here.
        if (!session.get().isEmpty()) {
            openDashboard();
            return;
        }
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.input_email);
        password = findViewById(R.id.input_password);
        login = findViewById(R.id.btn_login);
        googleSignIn = findViewById(R.id.btn_google_sign_in);
        progress = findViewById(R.id.login_progress);
        MaterialButton languageButton = findViewById(R.id.btn_language);
        updateLanguageButton(languageButton, language);
        login.setOnClickListener(v -> signIn());
        googleSignIn.setOnClickListener(v -> signInWithGoogle());
        findViewById(R.id.btn_forgot_password).setOnClickListener(v -> startActivity(new Intent(this, ForgotPasswordActivity.class)));
        findViewById(R.id.btn_register).setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        // The keyboard's Done action on the password field submits like the login button.
        // Returning false leaves other editor actions to default handling.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                signIn();
                return true;
            }
            return false;
        });
        languageButton.setOnClickListener(v -> showLanguagePicker());
    }

    private void signInWithGoogle() {
        // Cancels any earlier attempt so only the newest callback set stays live.
        if (googleCancellation != null) googleCancellation.cancel();
        googleCancellation = new CancellationSignal();
        setLoading(true);
        // A credential goes on to the server exchange with the form still locked. Cancel or error
        // unlocks it.
        GoogleSignInHelper.launch(this, googleCancellation, new GoogleSignInHelper.Callback() {
            @Override
            public void onCredential(@NonNull String idToken) {
                exchangeGoogleCredential(idToken);
            }

            @Override
            public void onCancelled() {
                setLoading(false);
            }

            @Override
            public void onError(@NonNull Exception ignored) {
                setLoading(false);
                TopSnackbar.show(LoginActivity.this, R.string.google_sign_in_failed, Snackbar.LENGTH_LONG);
            }
        });
    }

    private void exchangeGoogleCredential(@NonNull String idToken) {
        // Any exception here shows the same Google failure message, including a response without a
        // "token" key, which makes getString throw.
        executor.execute(() -> {
            try {
                JSONObject body = ApiClient.googleSignIn(idToken);
                // The token is saved before the UI check. If the activity is already gone, the
                // session still persists, and the next launch skips straight to the dashboard.
                new SecureSession(this).save(body.getString("token"));
                runOnActiveUi(this::openDashboard);
            } catch (Exception ignored) {
                runOnActiveUi(() -> {
                    setLoading(false);
                    TopSnackbar.show(this, R.string.google_sign_in_failed, Snackbar.LENGTH_LONG);
                });
            }
        });
    }

    private void signIn() {
        // The email is trimmed, but the password is used as typed. An email of only spaces counts
        // as empty.
        String userEmail = email.getText().toString().trim();
        String userPassword = password.getText().toString();
        if (userEmail.isEmpty() || userPassword.isEmpty()) {
            TopSnackbar.show(this, R.string.login_fields_required, Snackbar.LENGTH_SHORT);
            return;
        }
        setLoading(true);
        // The worker uses the strings captured above, not the views.
        executor.execute(() -> {
            try {
                JSONObject body = ApiClient.login(userEmail, userPassword);
                new SecureSession(this).save(body.getString("token"));
                runOnActiveUi(() -> {
                    password.getText().clear();
                    openDashboard();
                });
            } catch (Exception e) {
                runOnActiveUi(() -> {
                    setLoading(false);
                    // Only an ApiException with status 401 means bad credentials. Any other
                    // status, an I/O error or a JSON error shows network_error; for example,
                    // status 500 gives network_error.
                    boolean invalid = e instanceof ApiClient.ApiException
                            && ((ApiClient.ApiException) e).status == 401;
                    TopSnackbar.show(this, invalid ? R.string.login_invalid : R.string.network_error, Snackbar.LENGTH_LONG);
                });
            }
        });
    }

    /**
     * Locks both buttons and both fields while a request is in flight, which blocks a second
     * submission. GONE also frees the progress bar's layout space.
     */
    private void setLoading(boolean loading) {
        login.setEnabled(!loading);
        googleSignIn.setEnabled(!loading);
        email.setEnabled(!loading);
        password.setEnabled(!loading);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void openDashboard() {
        // Called both from onCreate and from background results, so it must not start MainActivity
        // from a finishing or destroyed screen.
        if (!canUseUi()) return;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Checks twice: once before posting, and again when the posted runnable runs, because the
     * activity can finish in between.
     */
    private void runOnActiveUi(@NonNull Runnable action) {
        if (!canUseUi()) return;
        runOnUiThread(() -> {
            if (canUseUi()) action.run();
        });
    }

    private boolean canUseUi() {
        return !destroyed && !isFinishing() && !isDestroyed();
    }

    private void updateLanguageButton(MaterialButton button, String language) {
        // Sets only the accessibility description, using the localized language title.
        button.setContentDescription(getString(R.string.language_title));
    }

    private void showLanguagePicker() {
        // values and labels are parallel arrays indexed by the same position, so they must keep
        // the same length and order.
        String[] values = {"en", "zh-CN", "zh-TW", "es", "pt-BR", "id", "ja", "ko"};
        String[] labels = {
                "English", "简体中文", "繁體中文", "Español", "Português (Brasil)", "Bahasa Indonesia", "日本語", "한국어"};
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A stored tag that matches no entry leaves checked at 0. For example, a stored "fr"
        // preselects English.
        String current = prefs.getString(PREF_LANGUAGE, "en");
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                checked = i;
                break;
            }
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.language_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // Saves the choice, applies it app-wide, then recreate rebuilds the screen so
                    // attachBaseContext and onCreate run again with the new language.
                    prefs.edit().putString(PREF_LANGUAGE, values[which]).apply();
                    dialog.dismiss();
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(values[which]));
                    recreate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Set before cancelling and shutting down, so any result that arrives during teardown is
        // dropped by canUseUi.
        destroyed = true;
        if (googleCancellation != null) googleCancellation.cancel();
        executor.shutdownNow();
        super.onDestroy();
    }
}
