/*
 * Robolectric tests of the tunnel service. The first test drives it from the dashboard: it
 * connects a tunnel card, goes through the notification permission step, checks the latency and
 * state on the card and in the service notification, and then disconnects. The second test starts
 * the service directly with the backend's config pointed at a closed port. It expects the failure
 * notification and a card that still offers Connect. The notification helper reads the text of the
 * first notification the shadow manager holds.
 */
package com.jaldanix.vtunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class TunnelServiceTest extends AppTest {
    @Test
    public void connectsAndDisconnectsATunnel() throws Exception {
        String token = account("ana@example.com", "password1");
        ApiClient.createTunnel(token, "tcp", "127.0.0.1", 25565, "", "asia");
        MainActivity main = dashboard(token);
        click(main, R.id.tab_tunnels);
        waitFor("card", () -> shows(main, main.getString(R.string.connect)));
        // With notifications off, the permission is asked for first and the grant connects.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationsEnabled(false);
        clickText(main, R.id.tunnel_list, main.getString(R.string.connect));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(manager).setNotificationsEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric only records a permission request, so the test grants the permission itself
        // and passes the result to the activity by hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Formatting the latency text with 1 and then removing the 1 leaves only its fixed part,
        // so any measured latency matches.
        waitFor("latency", () -> shows(main, main.getString(R.string.latency_value, 1).replace("1", "")));
        // The backend counts each TCP connection made to its frps port, so a count of at least one
        // shows the client reached it.
        assertTrue(backend.frpsConnections() >= 1);
        assertTrue(shows(main, R.string.disconnect));
        // Only the text before the latency number is compared, because the measured value varies.
        assertTrue(notification().startsWith(main.getString(R.string.notification_running_latency, 1).split("1")[0]));

        clickText(main, R.id.tunnel_list, main.getString(R.string.disconnect));
        // Both conditions are required: the card must offer Connect and must no longer offer
        // Disconnect.
        waitFor("connect again", () -> shows(main, R.string.connect) && !shows(main, R.string.disconnect));
        assertEquals(main.getString(R.string.notification_stopped), notification());
    }

    @Test
    public void unreachableServerFails() throws Exception {
        String token = account("ana@example.com", "password1");
        String id = ApiClient.createTunnel(token, "tcp", "127.0.0.1", 25565, "", "asia").getString("id");
        MainActivity main = dashboard(token);
        click(main, R.id.tab_tunnels);
        waitFor("card", () -> shows(main, R.string.connect));
        // The config as the backend gives it, with a server port where nothing listens.
        String config = ApiClient.tunnelConfig(token, id).getString("config")
                .replace("serverPort = " + backend.frpsPort(), "serverPort = 1");
        // The START intent carries what the service needs: the edited config, the tunnel id, and
        // the server host and port.
        main.startService(new Intent(main, TunnelService.class).setAction("com.jaldanix.vtunnel.START")
                .putExtra("config", config).putExtra("tunnel_id", id)
                .putExtra("server_host", "127.0.0.1").putExtra("server_port", 1));
        // The failed connection must end in the failure notification and leave the card in its
        // disconnected state.
        waitFor("failure", () -> main.getString(R.string.notification_failed).equals(notification()));
        assertTrue(shows(main, R.string.connect));
        assertTrue(!shows(main, R.string.disconnect));
    }

    /**
     * Returns the text of the first posted notification, or an empty string if there is none; a
     * notification without text gives "null".
     */
    private String notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return "";
    }
}
