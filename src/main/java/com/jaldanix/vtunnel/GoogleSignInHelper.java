/*
 * Builds a Credential Manager request for a Google ID token whose audience is the backend's client
 * ID. It offers every Google account on the device, not only accounts already authorized for the
 * app. The answer arrives on the main thread through the activity's main executor. A Google ID
 * token credential is passed to onCredential, a user dismissal to onCancelled, and an unexpected
 * credential type or a parse failure to onError. The caller's CancellationSignal can abort the
 * request.
 */
package com.jaldanix.vtunnel;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/** Asks Credential Manager for a Google ID token of one of the device's Google accounts. */
final class GoogleSignInHelper {
    /** The backend's OAuth client, the audience of the ID token. */
    static final String SERVER_CLIENT_ID = "vtunnel-backend.apps.googleusercontent.com";

    /**
     * Its methods run on the main thread, because the request uses the activity's main executor.
     */
    interface Callback {
        void onCredential(@NonNull String idToken);

        void onCancelled();

        void onError(@NonNull Exception error);
    }

    private GoogleSignInHelper() {}

    static void launch(@NonNull Activity activity, @NonNull CancellationSignal cancellation, @NonNull Callback callback) {
        // Turning off the authorized-accounts filter lets the picker show accounts that never
        // signed in to this app, so a new user can pick one.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(SERVER_CLIENT_ID)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        CredentialManager.create(activity).getCredentialAsync(activity, request, cancellation,
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // A Google ID token arrives as a CustomCredential identified by its type
                        // string; any other credential is rejected.
                        if (!(credential instanceof CustomCredential)
                                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                            callback.onError(new IllegalStateException("Unexpected credential " + credential.getType()));
                            return;
                        }
                        // createFrom parses the credential's data bundle; a failure there, or an
                        // exception thrown by onCredential itself, goes to onError.
                        try {
                            callback.onCredential(GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken());
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        // A dismissal is reported apart from errors, so callers can stay quiet
                        // about it.
                        if (e instanceof GetCredentialCancellationException) callback.onCancelled();
                        else callback.onError(e);
                    }
                });
    }
}
