/*
 * Robolectric tests of the two-step sign-up. The first submit asks the backend to mail a code and
 * reveals the code field; the second submit, with that code, creates the account and opens the
 * dashboard. Two helpers open the screen through the login button, then fill and submit the form.
 * The tests also cover keeping the code step across a rebuilt activity, the messages for
 * mismatched passwords, a taken address and a wrong code, and the static mapping from server
 * errors to messages.
 */
package com.jaldanix.vtunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {
    /**
     * Opens sign-up the way a user does, through the login screen's register button, and returns
     * the activity started from it.
     */
    private RegisterActivity openRegister() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_register);
        return next(login, RegisterActivity.class);
    }

    /**
     * Types all three fields and presses submit; on the first step this requests the code.
     */
    private void fill(RegisterActivity register, String email, String password, String confirm) {
        type(register, R.id.input_email, email);
        type(register, R.id.input_password, password);
        type(register, R.id.input_password_confirm, confirm);
        click(register, R.id.btn_register_submit);
    }

    @Test
    public void createsAnAccountWithTheMailedCode() throws Exception {
        RegisterActivity register = openRegister();
        fill(register, "new@example.com", "password1", "password1");
        waitFor("code sent", () -> shows(register, R.string.register_code_sent));
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_code_container).getVisibility());
        // mailedCode gives the code sent to this address, and the same submit button now verifies
        // it.
        type(register, R.id.input_verification_code, mailedCode("new@example.com"));
        click(register, R.id.btn_register_submit);
        waitFor("dashboard", register::isFinishing);
        // The backend gives free traffic only to the first account verified from a given client
        // address; this test verifies just one account, so the free-traffic toast is expected.
        assertEquals(register.getString(R.string.register_verified_free), ShadowToast.getTextOfLatestToast());
        assertTrue(!new SecureSession(app).get().isEmpty());
        next(register, MainActivity.class);
        // The new password must then work for a normal login.
        assertTrue(ApiClient.login("new@example.com", "password1").has("token"));
    }

    @Test
    public void aRebuiltScreenKeepsTheCodeStep() throws Exception {
        // The screen is built directly, without the login screen, so its controller can recreate
        // it.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        fill(controller.get(), "turn@example.com", "password1", "password1");
        waitFor("code sent", () -> shows(controller.get(), R.string.register_code_sent));
        // Recreating the activity, as happens on a configuration change, must keep the code step;
        // otherwise the code could not be entered.
        RegisterActivity register = controller.recreate().get();
        type(register, R.id.input_verification_code, mailedCode("turn@example.com"));
        click(register, R.id.btn_register_submit);
        waitFor("dashboard", register::isFinishing);
    }

    @Test
    public void mismatchTakenEmailAndWrongCodeShowTheirMessages() throws Exception {
        account("taken@example.com", "password1");
        RegisterActivity register = openRegister();
        // Passwords that differ must be caught before any code is sent.
        fill(register, "taken@example.com", "password1", "password2");
        waitFor("mismatch", () -> shows(register, R.string.register_password_mismatch));
        fill(register, "taken@example.com", "password1", "password1");
        // The backend rejects an address that already has an account with 409 email_taken, which
        // maps to the conflict message.
        waitFor("conflict", () -> shows(register, R.string.register_conflict));
        fill(register, "other@example.com", "password1", "password1");
        waitFor("code sent", () -> shows(register, R.string.register_code_sent));
        String code = mailedCode("other@example.com");
        // Builds a six-digit code that cannot be the mailed one: 111111 when the mailed code is
        // 000000, otherwise 000000.
        type(register, R.id.input_verification_code, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.btn_register_submit);
        waitFor("wrong code", () -> shows(register, R.string.register_code_invalid));
    }

    @Test
    public void serverErrorsMapToMessages() {
        // Each pair of status and error code must pick its own message.
        assertEquals(R.string.register_conflict, RegisterActivity.errorMessage(new ApiClient.ApiException(409, "email_taken")));
        assertEquals(R.string.register_rate_limited, RegisterActivity.errorMessage(new ApiClient.ApiException(429, "rate_limited")));
        assertEquals(R.string.register_code_expired, RegisterActivity.errorMessage(new ApiClient.ApiException(410, "code_expired")));
        assertEquals(R.string.register_email_unavailable, RegisterActivity.errorMessage(new ApiClient.ApiException(400, "email_unavailable")));
        assertEquals(R.string.register_human_check, RegisterActivity.errorMessage(new ApiClient.ApiException(403, "human_check")));
        // A 500 and a plain IOException that is not an API error both fall back to the generic
        // failure message.
        assertEquals(R.string.register_failed, RegisterActivity.errorMessage(new ApiClient.ApiException(500, "server_error")));
        assertEquals(R.string.register_failed, RegisterActivity.errorMessage(new java.io.IOException("offline")));
    }
}
