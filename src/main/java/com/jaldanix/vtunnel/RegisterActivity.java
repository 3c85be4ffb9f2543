/*
 * Runs a two-step sign-up. The first submit checks the address and password locally and calls
 * register, which makes the backend mail a code. Later submits verify the six-digit code, store
 * the returned token in SecureSession and open MainActivity as a new task. Google sign-in is a
 * second path that trades an ID token for a session token the same way. Network calls run on one
 * background thread, and runOnActiveUi drops their results once the screen is finishing or
 * destroyed. codeEmail marks the current step and survives recreation through the saved state.
 */
package com.jaldanix.vtunnel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jaldanix.vtunnel.databinding.ActivityRegisterBinding;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Creates an account: the backend mails a code to the address, and the code creates the account. */
public class RegisterActivity extends AppCompatActivity {
    /**
     * One thread runs the calls in submit order; onDestroy shuts it down, which interrupts a call
     * in progress.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ActivityRegisterBinding binding;
    /**
     * The pending Google request, cancelled when a new one starts or the screen is destroyed.
     */
    private CancellationSignal googleCancellation;
    /** The address the code went to; null until a code was sent. */
    private String codeEmail;
    /**
     * Set in onDestroy so results still in flight are dropped.
     */
    private boolean destroyed;

    @Override
    protected void attachBaseContext(@NonNull Context base) {
        super.attachBaseContext(AppLocale.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(AppLocale.language(this)));
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        binding = ActivityRegisterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.registerNetworkNote.setText(R.string.register_network_limit);
        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnLoginInstead.setOnClickListener(v -> finish());
        binding.btnGoogleSignIn.setOnClickListener(v -> signInWithGoogle());
        binding.btnRegisterSubmit.setOnClickListener(v -> submit());
        // A screen rebuilt while the code is on its way (a rotation) stays at the code step.
        codeEmail = savedInstanceState == null ? null : savedInstanceState.getString("code_email");
        if (codeEmail != null) showCodeStep();
    }

    /** Locks the address and password and shows the code field. */
    private void showCodeStep() {
        binding.inputEmail.setEnabled(false);
        binding.inputPassword.setEnabled(false);
        binding.inputPasswordConfirm.setEnabled(false);
        binding.registerCodeContainer.setVisibility(View.VISIBLE);
        binding.btnRegisterSubmit.setText(R.string.verify_and_create);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("code_email", codeEmail);
    }

    private void submit() {
        // Once a code was sent, the same button verifies instead of registering.
        if (codeEmail != null) {
            verify();
            return;
        }
        String email = binding.inputEmail.getText().toString().trim();
        String password = binding.inputPassword.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            TopSnackbar.show(this, R.string.register_email_invalid, Snackbar.LENGTH_SHORT);
            return;
        }
        // Local checks only; the backend can still answer password_short or email_invalid, which
        // errorMessage maps.
        if (password.length() < 8) {
            TopSnackbar.show(this, R.string.register_password_short, Snackbar.LENGTH_SHORT);
            return;
        }
        if (!password.equals(binding.inputPasswordConfirm.getText().toString())) {
            TopSnackbar.show(this, R.string.register_password_mismatch, Snackbar.LENGTH_SHORT);
            return;
        }
        setLoading(true);
        executor.execute(() -> {
            try {
                ApiClient.register(email, password);
                runOnActiveUi(() -> {
                    // Set only after the backend accepts, so a failed register leaves the form
                    // editable.
                    codeEmail = email;
                    setLoading(false);
                    showCodeStep();
                    binding.inputVerificationCode.requestFocus();
                    TopSnackbar.show(this, R.string.register_code_sent, Snackbar.LENGTH_LONG);
                });
            } catch (Exception e) {
                runOnActiveUi(() -> fail(e));
            }
        });
    }

    private void verify() {
        String code = binding.inputVerificationCode.getText().toString().trim();
        // Exactly six ASCII digits, for example 042917, after trimming surrounding spaces.
        if (!code.matches("[0-9]{6}")) {
            TopSnackbar.show(this, R.string.register_code_invalid, Snackbar.LENGTH_SHORT);
            return;
        }
        setLoading(true);
        executor.execute(() -> {
            try {
                // Uses codeEmail, the address the code went to, not the disabled email field.
                JSONObject body = ApiClient.verifyRegistration(codeEmail, code);
                // Saved on the background thread before the UI step, so the session is stored even
                // if the screen closes first.
                new SecureSession(this).save(body.getString("token"));
                boolean freeTraffic = body.optBoolean("freeTraffic");
                runOnActiveUi(() -> {
                    Toast.makeText(getApplicationContext(), freeTraffic ? R.string.register_verified_free
                            : R.string.register_verified_no_free, Toast.LENGTH_LONG).show();
                    openDashboard();
                });
            } catch (Exception e) {
                runOnActiveUi(() -> fail(e));
            }
        });
    }

    private void fail(Exception e) {
        setLoading(false);
        TopSnackbar.show(this, errorMessage(e), Snackbar.LENGTH_LONG);
    }

    /** The message for a failed register or verify call. */
    static int errorMessage(Exception e) {
        // The status is checked first: 409 and 429 map directly. Otherwise the server's error key
        // picks the string; for example, code_expired gives register_code_expired.
        if (!(e instanceof ApiClient.ApiException)) return R.string.register_failed;
        ApiClient.ApiException error = (ApiClient.ApiException) e;
        if (error.status == 409) return R.string.register_conflict;
        if (error.status == 429) return R.string.register_rate_limited;
        // String.valueOf turns a null message into "null", which falls to the default.
        switch (String.valueOf(error.getMessage())) {
            case "email_invalid": return R.string.register_email_invalid;
            case "password_short": return R.string.register_password_short;
            case "code_invalid": return R.string.register_code_invalid;
            case "code_expired": return R.string.register_code_expired;
            case "email_unavailable": return R.string.register_email_unavailable;
            case "human_check": return R.string.register_human_check;
            default: return R.string.register_failed;
        }
    }

    private void signInWithGoogle() {
        // One Google request at a time; an earlier one is cancelled first.
        if (googleCancellation != null) googleCancellation.cancel();
        googleCancellation = new CancellationSignal();
        setLoading(true);
        GoogleSignInHelper.launch(this, googleCancellation, new GoogleSignInHelper.Callback() {
            @Override
            public void onCredential(@NonNull String idToken) {
                // The token exchange is a network call, so it runs on the executor.
                executor.execute(() -> {
                    try {
                        new SecureSession(RegisterActivity.this).save(ApiClient.googleSignIn(idToken).getString("token"));
                        runOnActiveUi(RegisterActivity.this::openDashboard);
                    } catch (Exception ignored) {
                        // Backend failures show the same Google sign-in message as picker
                        // failures.
                        runOnActiveUi(() -> onError(ignored));
                    }
                });
            }

            @Override
            public void onCancelled() {
                setLoading(false);
            }

            @Override
            public void onError(@NonNull Exception ignored) {
                setLoading(false);
                TopSnackbar.show(RegisterActivity.this, R.string.google_sign_in_failed, Snackbar.LENGTH_LONG);
            }
        });
    }

    private void setLoading(boolean loading) {
        // Both buttons are disabled, so no second request starts while one is running.
        binding.btnRegisterSubmit.setEnabled(!loading);
        binding.btnGoogleSignIn.setEnabled(!loading);
        binding.registerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void openDashboard() {
        // Clearing the task means Back from MainActivity does not return to the sign-up or login
        // screens.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void runOnActiveUi(@NonNull Runnable action) {
        // Checked before posting and again when the post runs, because the screen may close in
        // between.
        if (!canUseUi()) return;
        runOnUiThread(() -> {
            if (canUseUi()) action.run();
        });
    }

    private boolean canUseUi() {
        return !destroyed && !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (googleCancellation != null) googleCancellation.cancel();
        // Interrupts a call in progress; any result it still produces is then dropped by canUseUi.
        executor.shutdownNow();
        super.onDestroy();
    }
}
