/*
 * Robolectric tests of the dashboard activity against the test backend. Tunnels are often made
 * straight through ApiClient before the screen opens; the test then clicks tabs, buttons and
 * dialogs. It checks both the cards on screen and the backend's state, read back through
 * ApiClient. The tests cover the account, traffic and slot summary with its periodic refresh, a
 * rejected session, and tunnel creation in beginner and expert mode with its validation errors.
 * They also cover the backend's slot and ownership rules, deleting a tunnel and logging out.
 */
package com.jaldanix.vtunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void dashboardShowsAccountTrafficSlotsAndTunnels() throws Exception {
        String token = account("ana@example.com", "password1");
        ApiClient.createTunnel(token, "tcp", "127.0.0.1", 25565, "", "asia");
        MainActivity main = dashboard(token);
        click(main, R.id.tab_tunnels);
        // The backend numbers tcp and udp tunnels from port 20000, so the first tunnel is at
        // :20000 and the later udp one at :20001.
        waitFor("tunnel card", () -> shows(main, "asia.vtunnel.localhost:20000"));
        assertTrue(shows(main, "ana@example.com"));
        // 5.00 GB is the backend's default limit of 5 << 30 bytes, shown with two decimals.
        assertTrue(shows(main, "5.00 GB"));
        // One tunnel uses one of the backend's three slots: the detail reads 1 of 3, two slots are
        // left, and the bar is at 33 percent (1 / 3).
        assertTrue(shows(main, main.getString(R.string.tunnel_capacity_detail, 1, 3)));
        assertEquals("2", ((android.widget.TextView) main.findViewById(R.id.tunnel_capacity_available)).getText());
        assertEquals(33, ((ProgressBar) main.findViewById(R.id.tunnel_capacity_progress)).getProgress());
        // The 5 s refresh picks up a tunnel made elsewhere.
        ApiClient.createTunnel(token, "udp", "127.0.0.1", 19132, "", "americas");
        // Moving the paused main looper's clock on by 5 seconds runs the pending refresh without
        // any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("second card", () -> shows(main, "americas.vtunnel.localhost:20001"));
    }

    @Test
    public void rejectedSessionReturnsToLogin() {
        // The backend knows no such token and answers 401; that must clear the stored session and
        // finish the dashboard in favour of the login screen.
        MainActivity main = dashboard("expired-token");
        waitFor("login", main::isFinishing);
        assertEquals("", new SecureSession(app).get());
        next(main, LoginActivity.class);
    }

    @Test
    public void createsBeginnerAndExpertTunnels() throws Exception {
        String token = account("ana@example.com", "password1");
        MainActivity main = dashboard(token);
        click(main, R.id.tab_create);
        click(main, R.id.preset_java);
        click(main, R.id.btn_create);
        waitFor("java card", () -> shows(main, "127.0.0.1:25565"));
        assertTrue(main.findViewById(R.id.screen_tunnels).isShown());

        click(main, R.id.tab_create);
        click(main, R.id.mode_expert);
        click(main, R.id.protocol_http);
        // A host containing a space fails the tunnel-field check; the backend's host pattern
        // allows only letters, digits, dots and hyphens.
        type(main, R.id.input_host, "bad host");
        click(main, R.id.btn_create);
        waitFor("field error", () -> shows(main, R.string.invalid_tunnel_fields));
        type(main, R.id.input_host, "192.168.1.20");
        type(main, R.id.input_port, "8080");
        // "ab" has two characters, but the subdomain pattern accepts one character or three to 32,
        // so it is refused.
        type(main, R.id.input_subdomain, "ab");
        click(main, R.id.btn_create);
        waitFor("subdomain error", () -> shows(main, R.string.invalid_subdomain));
        type(main, R.id.input_subdomain, "my-site");
        click(main, R.id.btn_create);
        // An http tunnel's address begins with its subdomain followed by a dot.
        waitFor("http card", () -> shows(main, "my-site."));
        // The backend lists a user's tunnels in creation order, so index 0 is the Java preset and
        // index 1 is the http tunnel.
        JSONArray tunnels = ApiClient.dashboard(token).getJSONArray("tunnels");
        assertEquals("tcp", tunnels.getJSONObject(0).getString("protocol"));
        assertEquals("http", tunnels.getJSONObject(1).getString("protocol"));
        assertEquals(8080, tunnels.getJSONObject(1).getInt("targetPort"));
    }

    @Test
    public void backendRulesFailAsTheAppExpects() throws Exception {
        String token = account("ana@example.com", "password1");
        // All three slots are filled through the API before the screen opens.
        for (int port = 1; port <= 3; port++) ApiClient.createTunnel(token, "tcp", "127.0.0.1", port, "", "asia");
        MainActivity main = dashboard(token);
        click(main, R.id.tab_create);
        // With no free slot the backend answers 403 tunnel_limit_reached, and the app shows that
        // code as it is.
        click(main, R.id.btn_create);
        waitFor("slot limit", () -> shows(main, "tunnel_limit_reached"));
        String id = ApiClient.dashboard(token).getJSONArray("tunnels").getJSONObject(0).getString("id");
        String other = account("bo@example.com", "password1");
        // Deleting another user's tunnel and deleting an unknown id must both fail with the same
        // 404, so neither call reveals whether the id exists.
        for (String[] call : new String[][] {{other, id}, {token, "unknown"}}) {
            try {
                ApiClient.deleteTunnel(call[0], call[1]);
                // Reaching this line means the delete succeeded; the AssertionError is not an
                // ApiException, so it escapes the catch and fails the test.
                throw new AssertionError("deleted " + call[1]);
            } catch (ApiClient.ApiException e) {
                assertEquals(404, e.status);
            }
        }
        // Neither failed delete removed anything, so all three tunnels remain.
        assertEquals(3, ApiClient.dashboard(token).getJSONArray("tunnels").length());
    }

    @Test
    public void deletesATunnelAfterConfirming() throws Exception {
        String token = account("ana@example.com", "password1");
        ApiClient.createTunnel(token, "udp", "127.0.0.1", 19132, "", "asia");
        MainActivity main = dashboard(token);
        click(main, R.id.tab_tunnels);
        waitFor("card", () -> shows(main, "127.0.0.1:19132"));
        clickText(main, R.id.tunnel_list, main.getString(R.string.delete));
        // The delete runs only after the confirmation dialog is accepted.
        confirm();
        waitFor("card removed", () -> !shows(main, "127.0.0.1:19132"));
        assertEquals(0, ApiClient.dashboard(token).getJSONArray("tunnels").length());
    }

    @Test
    public void logOutClearsTheSessionAfterConfirming() throws Exception {
        MainActivity main = dashboard(account("ana@example.com", "password1"));
        click(main, R.id.btn_logout);
        // Logging out also waits for confirmation; afterwards the session reads empty and the next
        // activity is the login screen.
        confirm();
        assertEquals("", new SecureSession(app).get());
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
    }
}
