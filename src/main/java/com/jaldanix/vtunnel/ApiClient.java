/*
 * Wraps each backend endpoint in a static method that names its HTTP method, path, bearer token
 * and JSON body, then hands them to one shared request routine. request opens a new connection for
 * each call and sends any body as UTF-8 JSON. A 2xx reply becomes a JSONObject, and any other
 * status becomes an ApiException. read drains whichever stream the status selects. Calls share no
 * state except the base address, which is read from the system property on every request.
 */
package com.jaldanix.vtunnel;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's HTTP JSON API. The base address is the system property vtunnel.api, so tests and
 * the start can point it at another server.
 */
public final class ApiClient {
    private static final String DEFAULT_BASE_URL = "https://vtunnel.jaldanix.com";

    private ApiClient() {}

    /** A non-2xx answer: its HTTP status, and the server's "error" text as the message. */
    public static class ApiException extends IOException {
        /**
         * The HTTP status as received, for example 404 or 429; callers in LanVpnService and
         * RegisterActivity check it before the message.
         */
        public final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Read on every call, so a changed property applies to the next request.
     */
    static String baseUrl() {
        return System.getProperty("vtunnel.api", DEFAULT_BASE_URL);
    }

    /**
     * The four auth calls pass a null token, so they send no Authorization header.
     */
    static JSONObject login(String email, String password) throws IOException, JSONException {
        return request("POST", "/api/auth/login", null, new JSONObject().put("email", email).put("password", password));
    }

    static JSONObject googleSignIn(String idToken) throws IOException, JSONException {
        return request("POST", "/api/auth/google", null, new JSONObject().put("idToken", idToken));
    }

    static JSONObject register(String email, String password) throws IOException, JSONException {
        return request("POST", "/api/auth/register", null, new JSONObject().put("email", email).put("password", password));
    }

    static JSONObject verifyRegistration(String email, String code) throws IOException, JSONException {
        return request("POST", "/api/auth/register/verify", null, new JSONObject().put("email", email).put("code", code));
    }

    static JSONObject dashboard(String token) throws IOException, JSONException {
        return request("GET", "/api/dashboard", token, null);
    }

    /**
     * org.json's put with a null value removes the key, so a null subdomain or nodeId is left out
     * of the body.
     */
    static JSONObject createTunnel(String token, String protocol, String targetHost, int targetPort,
                                   String subdomain, String nodeId) throws IOException, JSONException {
        return request("POST", "/api/tunnels", token, new JSONObject().put("protocol", protocol)
                .put("targetHost", targetHost).put("targetPort", targetPort)
                .put("subdomain", subdomain).put("nodeId", nodeId));
    }

    static JSONObject deleteTunnel(String token, String tunnelId) throws IOException, JSONException {
        return request("DELETE", "/api/tunnels/" + tunnelId, token, null);
    }

    static JSONObject tunnelConfig(String token, String tunnelId) throws IOException, JSONException {
        return request("GET", "/api/tunnels/" + tunnelId + "/config", token, null);
    }

    static JSONObject lanNodes(String token) throws IOException, JSONException {
        return request("GET", "/api/lan/nodes", token, null);
    }

    static JSONObject lanLobby(String token) throws IOException, JSONException {
        return request("GET", "/api/lan/lobby", token, null);
    }

    static JSONObject createLanRoom(String token, String nodeId) throws IOException, JSONException {
        return request("POST", "/api/lan/rooms", token, new JSONObject().put("nodeId", nodeId));
    }

    static JSONObject joinLanRoom(String token, String roomCode) throws IOException, JSONException {
        // An empty object rather than null, so this POST still sends a JSON body and a
        // Content-Type header.
        return request("POST", "/api/lan/rooms/" + roomCode + "/join", token, new JSONObject());
    }

    static JSONObject setLanRoomPublic(String token, String roomCode, boolean isPublic) throws IOException, JSONException {
        return request("POST", "/api/lan/rooms/" + roomCode + "/public", token, new JSONObject().put("public", isPublic));
    }

    static JSONObject leaveLanRoom(String token, String roomCode) throws IOException, JSONException {
        return request("DELETE", "/api/lan/rooms/" + roomCode, token, null);
    }

    /**
     * Performs one round trip: header setup, an optional body, then the status decides which
     * stream is read and whether the result is returned or thrown.
     */
    @NonNull
    private static JSONObject request(String method, String path, String token, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            // Only calls with a body turn on output; the GET and DELETE calls here pass null.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request and waits for the status line, limited by the 10 s connect and 15
            // s read timeouts; a timeout surfaces as an IOException.
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // A non-2xx body is on the error stream, which can be null when there is none; read
            // then returns an empty string.
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            // Example: a 204 with no body yields an empty object, while a 2xx body that is not
            // JSON throws JSONException.
            if (ok) return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            String error = "HTTP " + status;
            try {
                // Example: a 409 with an error key of email_unavailable throws with that message;
                // a JSON body without the key keeps "HTTP 409".
                error = new JSONObject(text).optString("error", error);
            } catch (JSONException ignored) {
                // An error page that is not JSON keeps the status as its message.
            }
            throw new ApiException(status, error);
        } finally {
            // Runs after the return and after every exception, so each call lets go of its
            // connection.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // Lets a missing error stream read as an empty body.
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Decodes all bytes in one pass, so a multibyte character split across two chunks
            // stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
