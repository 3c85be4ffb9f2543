package com.jaldanix.vtunnel;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * LAN Link: a VPN interface whose IP packets travel through a UDP relay room to the other peers.
 * State is changed and broadcast on the main thread only; network calls run on the worker.
 */
public class LanVpnService extends VpnService {
    private static final String TAG = "LanVpnService";
    static final String ACTION_START = "com.jaldanix.vtunnel.LAN_VPN_START";
    static final String ACTION_STOP = "com.jaldanix.vtunnel.LAN_VPN_STOP";
    static final String ACTION_QUERY = "com.jaldanix.vtunnel.LAN_VPN_QUERY";
    static final String ACTION_SET_PUBLIC = "com.jaldanix.vtunnel.LAN_VPN_SET_PUBLIC";
    static final String ACTION_STATUS = "com.jaldanix.vtunnel.LAN_VPN_STATUS";
    private static final String CHANNEL_ID = "lan_link";
    private static final int NOTIFICATION_ID = 2;

    private static final int TYPE_HELLO = 1, TYPE_STATUS = 2, TYPE_DATA = 3, TYPE_BYE = 4,
            TYPE_KICK = 5, TYPE_PING = 10, TYPE_PONG = 11;
    private static final int HEADER = 42;
    private static final long PING_INTERVAL_MS = 3_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // Touched on the main thread only. session grows on every start and teardown, so results of
    // an older start or link are recognised and dropped.
    private int session;
    private boolean running, starting, relayReady, hostPresent, isPublic, publicUpdating;
    private String role = "", roomCode = "", virtualIp = "", error = "", nodeId = "", token = "";
    private int latencyMs = -1, peerCount;
    private Link link;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_QUERY : intent.getAction();
        if (ACTION_START.equals(action)) {
            start(intent);
        } else if (ACTION_STOP.equals(action)) {
            teardown("");
        } else if (ACTION_SET_PUBLIC.equals(action)) {
            setPublic(intent.getBooleanExtra("lan_public", false));
        } else {
            broadcast();
        }
        // A query or a refused request must not keep an idle service alive.
        if (!running && !starting) stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        teardown("");
    }

    @Override
    public void onDestroy() {
        if (running || starting) teardown("");
        worker.shutdown();
        super.onDestroy();
    }

    private void start(Intent intent) {
        if (running || starting) {
            broadcast();
            return;
        }
        role = "join".equals(intent.getStringExtra("lan_role")) ? "join" : "host";
        String code = intent.getStringExtra("lan_room_code");
        roomCode = "host".equals(role) || code == null ? "" : code.trim();
        token = valueOrEmpty(intent.getStringExtra("lan_auth_token"));
        nodeId = valueOrEmpty(intent.getStringExtra("lan_node_id"));
        virtualIp = ""; error = "";
        latencyMs = -1; peerCount = 0;
        relayReady = false; hostPresent = false; isPublic = false; publicUpdating = false;
        starting = true;
        int current = ++session;
        startForeground(NOTIFICATION_ID, notification());
        broadcast();
        String startRole = role, startRoom = roomCode, startToken = token, startNode = nodeId;
        background(() -> connect(current, startRole, startRoom, startToken, startNode));
    }

    /** Worker: asks the backend for a room, builds the interface and says hello to the relay. */
    private void connect(int current, String role, String code, String token, String node) {
        String joined = null;
        ParcelFileDescriptor tun = null;
        DatagramSocket socket = null;
        try {
            JSONObject room = "host".equals(role) ? ApiClient.createLanRoom(token, node)
                    : ApiClient.joinLanRoom(token, code);
            joined = room.getString("roomCode");
            String ip = room.getString("virtualIp");
            byte[] ticket = parseTicket(room.getString("ticket"));
            InetSocketAddress relay = new InetSocketAddress(room.getString("relayHost"), room.getInt("relayPort"));
            // Blocking, so that the interface reader can wait in read() for the next packet.
            tun = new Builder().setSession(getString(R.string.app_name))
                    .addAddress(ip, 24).addRoute(network(ip), 24).setMtu(1400).setBlocking(true)
                    .establish();
            if (tun == null) throw new IOException("VPN interface not established");
            socket = new DatagramSocket();
            // Keeps the relay traffic itself outside the VPN.
            if (!protect(socket)) throw new IOException("relay socket not protected");
            socket.connect(relay);
            Link next = new Link(current, token, joined, ticket, tun, socket);
            next.send(TYPE_HELLO, role.getBytes(StandardCharsets.US_ASCII));
            String nodeAnswer = room.optString("nodeId", node);
            boolean publicAnswer = room.optBoolean("public", false);
            main.post(() -> connected(next, ip, nodeAnswer, publicAnswer));
        } catch (Exception e) {
            Log.w(TAG, "LAN link start failed.", e);
            if (socket != null) socket.close();
            closeQuietly(tun);
            if (joined != null) leaveQuietly(token, joined);
            String reason = startError(e);
            main.post(() -> {
                if (current == session) finish(reason);
            });
        }
    }

    private void connected(Link next, String ip, String answeredNode, boolean answeredPublic) {
        if (next.session != session) {
            // Stopped while starting: the room that was just joined is left again.
            release(next);
            return;
        }
        link = next;
        starting = false;
        running = true;
        roomCode = next.code;
        virtualIp = ip;
        nodeId = answeredNode;
        isPublic = answeredPublic;
        broadcast();
        thread(() -> readRelay(next), "lan-relay");
        thread(() -> readInterface(next), "lan-interface");
        thread(() -> ping(next), "lan-ping");
    }

    private void setPublic(boolean wanted) {
        if (!running || !"host".equals(role) || publicUpdating) {
            broadcast();
            return;
        }
        publicUpdating = true;
        broadcast();
        int current = session;
        String updateToken = token, code = roomCode;
        background(() -> {
            boolean answered = wanted;
            boolean ok = true;
            try {
                answered = ApiClient.setLanRoomPublic(updateToken, code, wanted).optBoolean("public", wanted);
            } catch (Exception e) {
                Log.w(TAG, "Room visibility update failed.", e);
                ok = false;
            }
            boolean success = ok, value = answered;
            main.post(() -> {
                if (current != session || !running) return;
                if (success) {
                    isPublic = value;
                    if ("lobby_update_failed".equals(error)) error = "";
                } else {
                    error = "lobby_update_failed";
                }
                publicUpdating = false;
                broadcast();
            });
        });
    }

    /** Ends any link or start in progress and goes idle with the given error ("" for none). */
    private void teardown(String reason) {
        session++;
        Link old = link;
        link = null;
        if (old != null) release(old);
        finish(reason);
    }

    /** Idle state: only the last role, node and the error stay. */
    private void finish(String reason) {
        running = false;
        starting = false;
        relayReady = false;
        hostPresent = false;
        isPublic = false;
        publicUpdating = false;
        roomCode = "";
        virtualIp = "";
        latencyMs = -1;
        peerCount = 0;
        error = reason;
        broadcast();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Says bye, closes the socket and interface, and leaves the room, off the main thread. */
    private void release(Link old) {
        old.closed = true;
        background(() -> {
            old.close();
            leaveQuietly(old.token, old.code);
        });
    }

    private void readRelay(Link l) {
        byte[] buffer = new byte[65_535];
        while (!l.closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                l.socket.receive(packet);
            } catch (PortUnreachableException e) {
                continue; // The relay may not be listening yet; pings go on.
            } catch (IOException e) {
                if (!l.closed) {
                    Log.w(TAG, "Relay socket failed.", e);
                    onLink(l, () -> teardown("room_unavailable"));
                }
                return;
            }
            int length = packet.getLength();
            if (length < HEADER || buffer[0] != 'V' || buffer[1] != 'H' || buffer[2] != 'L'
                    || buffer[3] != 'N' || buffer[4] != 1) continue;
            int size = (buffer[40] & 0xff) << 8 | buffer[41] & 0xff;
            if (HEADER + size > length) continue;
            switch (buffer[5]) {
                case TYPE_STATUS:
                    if (size < 2) break;
                    int peers = buffer[HEADER] & 0xff;
                    boolean host = buffer[HEADER + 1] != 0;
                    onLink(l, () -> {
                        relayReady = true;
                        peerCount = peers;
                        hostPresent = host;
                        broadcast();
                    });
                    break;
                case TYPE_DATA:
                    try {
                        l.out.write(buffer, HEADER, size);
                    } catch (IOException e) {
                        if (!l.closed) Log.w(TAG, "Writing to the interface failed.", e);
                    }
                    break;
                case TYPE_KICK:
                    String kick = new String(buffer, HEADER, size, StandardCharsets.US_ASCII).trim();
                    String reason = "traffic_quota_exceeded".equals(kick) || "disconnected_by_admin".equals(kick)
                            ? kick : "room_unavailable";
                    Log.i(TAG, "Removed from the room: " + kick);
                    onLink(l, () -> teardown(reason));
                    return;
                case TYPE_PONG:
                    if (size != 8 || readLong(buffer, HEADER) != l.pingNonce) break;
                    // At least 1 ms, so an answered ping never reads as "unknown".
                    int latency = (int) Math.max(1, (System.nanoTime() - l.pingSentAt) / 1_000_000);
                    onLink(l, () -> {
                        latencyMs = latency;
                        broadcast();
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /** Each read of the interface is one IP packet, sent on to the room as a data packet. */
    private void readInterface(Link l) {
        byte[] buffer = new byte[32_767];
        try {
            for (int n; !l.closed && (n = l.in.read(buffer)) >= 0; ) {
                if (n > 0) l.send(TYPE_DATA, buffer, n);
            }
        } catch (IOException e) {
            if (!l.closed) Log.w(TAG, "Reading the interface failed.", e);
        }
    }

    private void ping(Link l) {
        byte[] payload = new byte[8];
        try {
            while (!l.closed) {
                long nonce = ThreadLocalRandom.current().nextLong();
                for (int index = 0; index < 8; index++) payload[index] = (byte) (nonce >>> (56 - index * 8));
                l.pingNonce = nonce;
                l.pingSentAt = System.nanoTime();
                try {
                    l.send(TYPE_PING, payload);
                } catch (IOException e) {
                    if (!l.closed) Log.w(TAG, "Relay ping failed.", e);
                }
                Thread.sleep(PING_INTERVAL_MS);
            }
        } catch (InterruptedException ignored) {
            // Ends the ping loop.
        }
    }

    /** Runs the change on the main thread if the link is still the current one. */
    private void onLink(Link l, Runnable change) {
        main.post(() -> {
            if (link == l && !l.closed) change.run();
        });
    }

    private void broadcast() {
        Intent status = new Intent(ACTION_STATUS).setPackage(getPackageName());
        status.putExtra("lan_running", running);
        status.putExtra("lan_starting", starting);
        status.putExtra("lan_relay_ready", relayReady);
        status.putExtra("lan_role", role);
        status.putExtra("lan_room_code", roomCode);
        status.putExtra("lan_virtual_ip", virtualIp);
        status.putExtra("lan_error", error);
        status.putExtra("lan_latency_ms", latencyMs);
        status.putExtra("lan_peer_count", peerCount);
        status.putExtra("lan_host_present", hostPresent);
        status.putExtra("lan_public", isPublic);
        status.putExtra("lan_public_updating", publicUpdating);
        status.putExtra("lan_node_id", nodeId);
        sendBroadcast(status);
    }

    private android.app.Notification notification() {
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.lan_link_title)).build());
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.lan_link_title))
                .setContentText(getString(R.string.lan_vpn_running))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    private static String startError(Exception e) {
        if (!(e instanceof ApiClient.ApiException)) return "create_failed";
        ApiClient.ApiException api = (ApiClient.ApiException) e;
        if (api.status == 404) return "room_unavailable";
        String code = api.getMessage();
        if ("traffic_quota_exceeded".equals(code) || "disconnected_by_admin".equals(code)) return code;
        return "create_failed";
    }

    /** The /24 network of an address, for example 10.77.0.2 gives 10.77.0.0. */
    private static String network(String ip) throws IOException {
        int dot = ip.lastIndexOf('.');
        if (dot < 0) throw new IOException("not an IPv4 address: " + ip);
        return ip.substring(0, dot) + ".0";
    }

    private static byte[] parseTicket(String hex) throws IOException {
        if (hex.length() != 32) throw new IOException("ticket must be 32 hex characters");
        byte[] ticket = new byte[16];
        for (int index = 0; index < 16; index++) {
            int high = Character.digit(hex.charAt(index * 2), 16), low = Character.digit(hex.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IOException("ticket is not hex");
            ticket[index] = (byte) (high << 4 | low);
        }
        return ticket;
    }

    private static long readLong(byte[] data, int offset) {
        long value = 0;
        for (int index = 0; index < 8; index++) value = value << 8 | (data[offset + index] & 0xff);
        return value;
    }

    private static void leaveQuietly(String token, String code) {
        if (code == null || code.isEmpty()) return;
        try {
            ApiClient.leaveLanRoom(token, code);
        } catch (Exception e) {
            Log.w(TAG, "Leaving room " + code + " failed.", e);
        }
    }

    private static void closeQuietly(ParcelFileDescriptor descriptor) {
        if (descriptor == null) return;
        try {
            descriptor.close();
        } catch (Exception e) {
            Log.w(TAG, "Closing the VPN interface failed.", e);
        }
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    private void background(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            // After onDestroy the worker takes no more tasks; cleanup still has to run.
            thread(task, "lan-cleanup");
        }
    }

    private static void thread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** One relay session: its socket, its interface, and the header every packet carries. */
    private static final class Link {
        final int session;
        final String token, code;
        final DatagramSocket socket;
        final ParcelFileDescriptor tun;
        final FileInputStream in;
        final FileOutputStream out;
        private final byte[] header = new byte[HEADER];
        volatile boolean closed;
        volatile long pingNonce, pingSentAt;

        Link(int session, String token, String code, byte[] ticket, ParcelFileDescriptor tun, DatagramSocket socket) {
            this.session = session;
            this.token = token;
            this.code = code;
            this.tun = tun;
            this.socket = socket;
            in = new FileInputStream(tun.getFileDescriptor());
            out = new FileOutputStream(tun.getFileDescriptor());
            header[0] = 'V'; header[1] = 'H'; header[2] = 'L'; header[3] = 'N'; header[4] = 1;
            byte[] ascii = code.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(ascii, 0, header, 6, Math.min(6, ascii.length));
            System.arraycopy(ticket, 0, header, 12, 16);
        }

        void send(int type, byte[] payload) throws IOException {
            send(type, payload, payload.length);
        }

        void send(int type, byte[] payload, int length) throws IOException {
            byte[] packet = new byte[HEADER + length];
            System.arraycopy(header, 0, packet, 0, HEADER);
            packet[5] = (byte) type;
            packet[40] = (byte) (length >> 8);
            packet[41] = (byte) length;
            System.arraycopy(payload, 0, packet, HEADER, length);
            socket.send(new DatagramPacket(packet, packet.length));
        }

        void close() {
            closed = true;
            try {
                send(TYPE_BYE, new byte[0]);
            } catch (IOException ignored) {
                // The relay drops the peer on its own when bye is lost.
            }
            socket.close();
            closeQuietly(tun);
        }
    }
}
