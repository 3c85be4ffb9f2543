// Stands in for the device's Google account and Credential Manager: a Robolectric shadow of
// android.credentials.CredentialManager that answers every request with a Google ID token for the
// account named by the system property vtunnel.google.email. The token is unsigned; the stub
// backend reads the email out of it in place of Google's check.
package stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static final String GOOGLE_ID = "com.google.android.libraries.identity.googleid.";

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String email = System.getProperty("vtunnel.google.email", "stand-in.account@gmail.com");
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"iss\":\"accounts.google.com\",\"email\":\"" + email + "\",\"email_verified\":true}";
        String idToken = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
        Bundle data = new Bundle();
        data.putString(GOOGLE_ID + "BUNDLE_KEY_ID", email);
        data.putString(GOOGLE_ID + "BUNDLE_KEY_ID_TOKEN", idToken);
        Credential credential = new Credential(GOOGLE_ID + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data);
        executor.execute(() -> {
            if (cancellation == null || !cancellation.isCanceled()) callback.onResult(new GetCredentialResponse(credential));
        });
    }
}
