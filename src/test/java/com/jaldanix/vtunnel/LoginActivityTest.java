/*
 * Robolectric tests of the sign-in screen. Most tests build LoginActivity, drive its views through
 * the AppTest helpers, and then check the screen, the stored session or the activity that follows.
 * They cover the launch state, email and Google sign-in, and the error messages, including one for
 * a stopped backend. They also cover skipping login with a saved token, and the language picker,
 * whose choice must survive into newly built login activities through shared preferences.
 */
package com.jaldanix.vtunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Backend;

public class LoginActivityTest extends AppTest {
    @Test
    public void launcherOpensTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shows(login, R.string.login));
        assertTrue(login.findViewById(R.id.input_email).isShown());
    }

    @Test
    public void emailSignInSavesTheTokenAndOpensTheDashboard() throws Exception {
        String token = account("ana@example.com", "password1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The address is typed with spaces around it; sign-in must still succeed, and the
        // dashboard must show the plain address.
        type(login, R.id.input_email, " ana@example.com ");
        type(login, R.id.input_password, "password1");
        click(login, R.id.btn_login);
        // Sign-in ends by finishing the login screen, so waiting on isFinishing waits for the
        // whole request to come back.
        waitFor("dashboard", login::isFinishing);
        assertEquals(token, new SecureSession(app).get());
        // The password field must be emptied once sign-in has succeeded.
        assertEquals("", ((TextView) login.findViewById(R.id.input_password)).getText().toString());
        MainActivity main = next(login, MainActivity.class);
        waitFor("account email", () -> shows(main, "ana@example.com"));
    }

    @Test
    public void signInErrorsShowTheirMessages() throws Exception {
        account("ana@example.com", "password1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Submitting with both fields empty must be refused with the required-fields message.
        click(login, R.id.btn_login);
        waitFor("fields required", () -> shows(login, R.string.login_fields_required));
        type(login, R.id.input_email, "ana@example.com");
        type(login, R.id.input_password, "wrong-password");
        click(login, R.id.btn_login);
        // The backend answers a wrong password with 401 invalid_credentials, which the screen must
        // show as the invalid-login message.
        waitFor("invalid", () -> shows(login, R.string.login_invalid));
        // Once the backend is stopped, the next request cannot connect; that must show the network
        // error and leave the button enabled for a retry.
        backend.stop();
        click(login, R.id.btn_login);
        waitFor("network error", () -> shows(login, R.string.network_error));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // A new backend is started and stored in the shared field, because the stopped one no
        // longer answers.
        backend = Backend.start();
    }

    @Test
    public void googleSignInOpensTheAccountsDashboard() {
        // No account is created first, because the backend's Google endpoint makes an account for
        // an unknown address on first sign-in.
        System.setProperty("vtunnel.google.email", "gina@gmail.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_google_sign_in);
        waitFor("dashboard", login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        waitFor("account email", () -> shows(main, "gina@gmail.com"));
    }

    @Test
    public void refusedGoogleTokenShowsTheFailure() {
        // An empty email must lead to a refusal; the backend's Google endpoint answers 401
        // invalid_token when the token's payload email does not match its address pattern.
        System.setProperty("vtunnel.google.email", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_google_sign_in);
        waitFor("failure", () -> shows(login, R.string.google_sign_in_failed));
        assertTrue(login.findViewById(R.id.btn_google_sign_in).isEnabled());
        // The screen stays open and the button is enabled again, so the user can retry.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void savedTokenSkipsTheLoginScreen() throws Exception {
        // No login screen is built here; given a saved token, the dashboard must load that account
        // directly.
        MainActivity main = dashboard(account("ana@example.com", "password1"));
        waitFor("account email", () -> shows(main, "ana@example.com"));
    }

    @Test
    public void pickedLanguageIsSavedAndShown() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String english = login.getString(R.string.login_title);
        click(login, R.id.btn_language);
        // Picking Japanese must store the language code under the login screen's own preference
        // file and key.
        pick("日本語");
        assertEquals("ja", app.getSharedPreferences(LoginActivity.PREFS_NAME, 0).getString(LoginActivity.PREF_LANGUAGE, ""));
        LoginActivity japanese = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String title = japanese.getString(R.string.login_title);
        // A newly built activity reads the saved language, so its title must differ from the
        // English title captured earlier and must be the one on screen.
        assertTrue(title, !title.equals(english) && shows(japanese, title));
        click(japanese, R.id.btn_language);
        pick("English");
        // Switching back must restore the English title on the next build.
        assertTrue(shows(Robolectric.buildActivity(LoginActivity.class).setup().get(), english));
    }
}
