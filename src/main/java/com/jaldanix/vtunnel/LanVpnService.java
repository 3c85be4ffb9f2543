/*
 * Runs a LAN link as a foreground VPN. On start, the worker creates or joins a room through the
 * backend, builds a /24 tun interface, opens a protected UDP socket to the relay and sends a
 * hello. The main thread then installs the Link and starts three daemon threads. readInterface
 * wraps each outgoing IP packet in the Link's header. readRelay unwraps DATA into the interface
 * and turns STATUS, KICK and PONG into state. ping sends a nonce every 3 s. The service's state
 * fields are written on the main thread, and the session counter discards results from starts or
 * links that were already replaced. Each change ends in a STATUS broadcast of the full state.
 */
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
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * LAN Link: a VPN interface whose IP packets travel through a room on a UDP relay. State changes
 * and broadcasts happen on the main thread; network calls run on the worker or the link threads.
 */
public class LanVpnService extends VpnService {
    private static final String TAG = "LanVpnService";
    /**
     * Prefix of the START, STOP, SET_PUBLIC and STATUS actions.
     */
    private static final String ACTION = "com.jaldanix.vtunnel.LAN_VPN_";
    /**
     * Packet types travel in byte 5 of each relay packet. HEADER is the header length; the payload
     * length sits in bytes 40 and 41.
     */
    private static final int HELLO = 1, STATUS = 2, DATA = 3, BYE = 4, KICK = 5, PING = 10, PONG = 11, HEADER = 42;

    private final Handler main = new Handler(Looper.getMainLooper());
    // One task at a time, in order; its thread ends when idle, so no shutdown is needed.
    private final Executor worker = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    // session grows on every start and teardown, so results of an older one are dropped.
    private int session;
    private boolean running, starting, relayReady, hostPresent, isPublic, publicUpdating;
    private String role = "", roomCode = "", virtualIp = "", error = "", nodeId = "";
    /**
     * -1 means not measured yet; an answered ping always reports at least 1.
     */
    private int latencyMs = -1, peerCount;
    /**
     * The installed link; null while idle or still starting.
     */
    private Link link;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf turns a missing action into "null", which falls through to a plain status
        // broadcast.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(ACTION + "START")) start(intent);
        else if (action.equals(ACTION + "STOP")) teardown("");
        else if (action.equals(ACTION + "SET_PUBLIC")) setPublic(intent.getBooleanExtra("lan_public", false));
        else broadcast();
        // A query must not keep an idle service alive.
        if (!running && !starting) stopSelf(startId);
        // The system does not restart the service after its process is killed; a new start intent
        // is needed, and it carries the token.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        teardown("");
    }

    @Override
    public void onDestroy() {
        // Only when busy, so destroying an idle service sends no extra broadcast.
        if (running || starting) teardown("");
        super.onDestroy();
    }

    private void start(Intent intent) {
        // A second start only reports the current state; it does not switch rooms.
        if (running || starting) {
            broadcast();
            return;
        }
        String code = intent.getStringExtra("lan_room_code"), token = intent.getStringExtra("lan_auth_token");
        // Any role other than join counts as host. A host's code comes from the backend, so a room
        // code is kept only for a join.
        role = "join".equals(intent.getStringExtra("lan_role")) ? "join" : "host";
        roomCode = "join".equals(role) && code != null ? code.trim() : "";
        nodeId = Objects.toString(intent.getStringExtra("lan_node_id"), "");
        error = "";
        starting = true;
        // The worker's result is later compared with this value, so a stop or newer start in
        // between makes it stale.
        int current = ++session;
        startForeground(2, notification());
        broadcast();
        // Copies taken on the main thread, so the worker never reads fields that a later start may
        // overwrite.
        String startRole = role, room = roomCode, node = nodeId;
        worker.execute(() -> connect(current, startRole, room, token, node));
    }

    /** Worker: gets a room from the backend, builds the interface and says hello to the relay. */
    private void connect(int current, String role, String code, String token, String node) {
        String joined = null;
        ParcelFileDescriptor tun = null;
        DatagramSocket socket = null;
        try {
            JSONObject room = "host".equals(role) ? ApiClient.createLanRoom(token, node) : ApiClient.joinLanRoom(token, code);
            // Set as soon as the backend answers, so the catch block leaves the room if any later
            // step fails.
            joined = room.getString("roomCode");
            String ip = room.getString("virtualIp"), ticket = room.getString("ticket");
            // Exactly 32 hex digits, which Link's constructor packs into 16 header bytes.
            if (!ticket.matches("[0-9a-fA-F]{32}")) throw new IOException("bad ticket");
            InetSocketAddress relay = new InetSocketAddress(room.getString("relayHost"), room.getInt("relayPort"));
            // Blocking, so that the interface reader waits in read() for the next packet.
            tun = new Builder().setSession(getString(R.string.app_name)).addAddress(ip, 24)
                    .addRoute(ip.substring(0, ip.lastIndexOf('.') + 1) + "0", 24).setMtu(1400).setBlocking(true).establish();
            if (tun == null) throw new IOException("VPN interface not established");
            socket = new DatagramSocket();
            // The relay traffic itself has to stay outside the VPN.
            if (!protect(socket)) throw new IOException("relay socket not protected");
            // A connected socket sends without an address and receives only the relay's datagrams.
            socket.connect(relay);
            Link next = new Link(current, token, joined, ticket, tun, socket);
            // The hello payload is the role text, host or join.
            next.send(HELLO, role.getBytes(StandardCharsets.US_ASCII), role.length());
            // A missing nodeId in the answer keeps the requested one; a missing public flag reads
            // as false.
            main.post(() -> connected(next, ip, room.optString("nodeId", node), room.optBoolean("public")));
        } catch (Exception e) {
            Log.w(TAG, "LAN link start failed.", e);
            if (socket != null) socket.close();
            closeQuietly(tun);
            // joined is still null if the room call itself failed, so there is nothing to leave.
            leaveQuietly(token, joined);
            String reason = startError(e);
            main.post(() -> {
                // A stop during the start already advanced session and reported idle, so this
                // error is dropped.
                if (current == session) finish(reason);
            });
        }
    }

    private void connected(Link next, String ip, String answeredNode, boolean answeredPublic) {
        // The worker finished after a stop or a newer start, so the new link is released instead
        // of installed.
        if (next.session != session) {
            release(next); // Stopped while starting.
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
        // The three threads share the Link and stop on its closed flag or on its socket closing.
        thread(() -> readRelay(next));
        thread(() -> readInterface(next));
        thread(() -> ping(next));
    }

    private void setPublic(boolean wanted) {
        // Only a running host may change visibility, one update at a time; any other call just
        // reports the state again.
        if (!running || !"host".equals(role) || publicUpdating) {
            broadcast();
            return;
        }
        publicUpdating = true;
        broadcast();
        Link current = link;
        worker.execute(() -> {
            Boolean answer = null;
            try {
                // A reply without public falls back to the requested value; a null answer marks a
                // failure.
                answer = ApiClient.setLanRoomPublic(current.token, current.code, wanted).optBoolean("public", wanted);
            } catch (Exception e) {
                Log.w(TAG, "Room visibility update failed.", e);
            }
            Boolean result = answer;
            onLink(current, () -> {
                // The link keeps running after a failure; the next success clears it.
                if (result != null) isPublic = result;
                if (result == null) error = "lobby_update_failed";
                else if ("lobby_update_failed".equals(error)) error = "";
                publicUpdating = false;
                broadcast();
            });
        });
    }

    /** Ends the link or the start in progress and goes idle with the given error ("" for none). */
    private void teardown(String reason) {
        // Bumped first, so a start still on the worker is discarded when it reports back.
        session++;
        if (link != null) release(link);
        link = null;
        finish(reason);
    }

    private void finish(String reason) {
        running = starting = relayReady = hostPresent = isPublic = publicUpdating = false;
        roomCode = virtualIp = "";
        latencyMs = -1;
        peerCount = 0;
        error = reason;
        broadcast();
        // Removes the notification along with the foreground state before the service stops
        // itself.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Says bye, closes the socket and the interface, and leaves the room, on the worker. */
    private void release(Link old) {
        // Set at once so onLink drops this link's queued changes and its threads see the stop; the
        // blocking close and the HTTP leave go to the worker.
        old.closed = true;
        worker.execute(() -> {
            old.close();
            leaveQuietly(old.token, old.code);
        });
    }

    private void readRelay(Link l) {
        // Large enough for any UDP payload; the array is reused for every packet.
        byte[] data = new byte[65_535];
        while (!l.closed) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                l.socket.receive(packet);
            } catch (PortUnreachableException e) {
                // On a connected socket an ICMP port-unreachable can surface here; the loop keeps
                // listening.
                continue; // The next ping tries again.
            } catch (IOException e) {
                // Any other receive error ends the link, unless it comes from the socket closing
                // in release.
                if (!l.closed) onLink(l, () -> teardown("room_unavailable"));
                return;
            }
            // Example: bytes 40 and 41 of 1 and 44 give size 300. The fields are read before the
            // length check, but the next line discards a short packet before any of them is used.
            int length = packet.getLength(), size = (data[40] & 0xff) << 8 | data[41] & 0xff, type = data[5];
            // Drops packets shorter than the header, with the wrong magic or version, or declaring
            // more payload than arrived.
            if (length < HEADER || data[0] != 'V' || data[1] != 'H' || data[2] != 'L' || data[3] != 'N'
                    || data[4] != 1 || HEADER + size > length) continue;
            if (type == DATA) {
                try {
                    // The payload is one IP packet, written whole to the interface.
                    l.out.write(data, HEADER, size);
                } catch (IOException e) {
                    if (!l.closed) Log.w(TAG, "Writing to the interface failed.", e);
                }
            } else if (type == STATUS && size >= 2) {
                // Stops ping from resending the hello.
                l.ready = true;
                // STATUS payload: byte 0 is the peer count (0 to 255); byte 1 is non-zero when the
                // host is in the room.
                int peers = data[HEADER] & 0xff;
                boolean host = data[HEADER + 1] != 0;
                onLink(l, () -> {
                    relayReady = true;
                    peerCount = peers;
                    hostPresent = host;
                    broadcast();
                });
            } else if (type == KICK) {
                String kick = new String(data, HEADER, size, StandardCharsets.US_ASCII).trim();
                // Only these two reasons pass through as they are; any other kick reads as
                // room_unavailable.
                onLink(l, () -> teardown(kick.equals("traffic_quota_exceeded") || kick.equals("disconnected_by_admin")
                        ? kick : "room_unavailable"));
                // The reader stops here instead of waiting for teardown to close the socket.
                return;
            } else if (type == PONG && size == 8 && readLong(data) == l.pingNonce) {
                // At least 1 ms, so an answered ping never reads as unknown.
                int latency = (int) Math.max(1, (System.nanoTime() - l.pingSentAt) / 1_000_000);
                // Only a pong echoing the latest nonce counts, so a late answer to an earlier ping
                // is ignored. Example: an answer after 42.7 ms records 42.
                onLink(l, () -> {
                    latencyMs = latency;
                    broadcast();
                });
            }
        }
    }

    /** Each read of the interface is one IP packet. */
    private void readInterface(Link l) {
        // Far larger than the 1400-byte MTU, so one read holds any packet the interface delivers.
        byte[] buffer = new byte[32_767];
        try {
            // A read of -1 ends the loop; zero-length reads are skipped, not sent.
            for (int n; !l.closed && (n = l.in.read(buffer)) >= 0; ) if (n > 0) l.send(DATA, buffer, n);
        } catch (IOException e) {
            if (!l.closed) Log.w(TAG, "Reading the interface failed.", e);
        }
    }

    private void ping(Link l) {
        // The hello uses the role as it is when this thread starts.
        byte[] payload = new byte[8], hello = role.getBytes(StandardCharsets.US_ASCII);
        while (!l.closed) {
            long nonce = ThreadLocalRandom.current().nextLong();
            // Big-endian, most significant byte first, matching readLong.
            for (int index = 0; index < 8; index++) payload[index] = (byte) (nonce >>> (56 - index * 8));
            // Recorded before sending, so even a fast pong finds the matching nonce and send time.
            l.pingNonce = nonce;
            l.pingSentAt = System.nanoTime();
            try {
                // Until the relay's first status the hello goes again, as a lost one would leave the link waiting.
                if (!l.ready) l.send(HELLO, hello, hello.length);
                l.send(PING, payload, 8);
            } catch (IOException e) {
                if (!l.closed) Log.w(TAG, "Relay ping failed.", e);
            }
            try {
                // A closed link's ping thread therefore ends within about 3 s.
                Thread.sleep(3_000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Applies the change on the main thread while the link is still the current one. */
    private void onLink(Link l, Runnable change) {
        main.post(() -> {
            // Checked on the main thread, where link changes, so changes from a released or
            // replaced link never apply.
            if (link == l && !l.closed) change.run();
        });
    }

    private void broadcast() {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(ACTION + "STATUS").setPackage(getPackageName())
                .putExtra("lan_running", running).putExtra("lan_starting", starting)
                .putExtra("lan_relay_ready", relayReady).putExtra("lan_role", role)
                .putExtra("lan_room_code", roomCode).putExtra("lan_virtual_ip", virtualIp)
                .putExtra("lan_error", error).putExtra("lan_latency_ms", latencyMs)
                .putExtra("lan_peer_count", peerCount).putExtra("lan_host_present", hostPresent)
                .putExtra("lan_public", isPublic).putExtra("lan_public_updating", publicUpdating)
                .putExtra("lan_node_id", nodeId));
    }

    private android.app.Notification notification() {
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "lan_link", NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.lan_link_title)).build());
        // Tapping the notification opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "lan_link").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.lan_link_title)).setContentText(getString(R.string.lan_vpn_running))
                .setContentIntent(open).setOngoing(true).build();
    }

    private static String startError(Exception e) {
        // Non-API failures map to create_failed and a 404 to room_unavailable; of the server's
        // messages, only the two kick reasons pass through.
        if (!(e instanceof ApiClient.ApiException)) return "create_failed";
        if (((ApiClient.ApiException) e).status == 404) return "room_unavailable";
        String code = e.getMessage();
        return "traffic_quota_exceeded".equals(code) || "disconnected_by_admin".equals(code) ? code : "create_failed";
    }

    private static long readLong(byte[] data) {
        long value = 0;
        // Reads the 8 bytes after the header big-endian, the inverse of ping's encoding.
        for (int index = 0; index < 8; index++) value = value << 8 | (data[HEADER + index] & 0xff);
        return value;
    }

    private static void leaveQuietly(String token, String code) {
        try {
            // A null code means no room was joined.
            if (code != null) ApiClient.leaveLanRoom(token, code);
        } catch (Exception e) {
            Log.w(TAG, "Leaving room " + code + " failed.", e);
        }
    }

    private static void closeQuietly(ParcelFileDescriptor descriptor) {
        try {
            if (descriptor != null) descriptor.close();
        } catch (IOException e) {
            Log.w(TAG, "Closing the VPN interface failed.", e);
        }
    }

    private static void thread(Runnable task) {
        // Daemon threads, so they never keep the process alive on their own.
        Thread thread = new Thread(task, "lan-link");
        thread.setDaemon(true);
        thread.start();
    }

    /** One relay session: its socket, its interface, and the header each of its packets carries. */
    private static final class Link {
        /**
         * Compared with the service's session in connected.
         */
        final int session;
        final String token, code;
        final DatagramSocket socket;
        final ParcelFileDescriptor tun;
        final FileInputStream in;
        final FileOutputStream out;
        final byte[] header = new byte[HEADER];
        /**
         * Shared by the main, worker and link threads.
         */
        volatile boolean closed, ready;
        volatile long pingNonce, pingSentAt;

        Link(int session, String token, String code, String ticket, ParcelFileDescriptor tun, DatagramSocket socket) {
            this.session = session;
            this.token = token;
            this.code = code;
            this.tun = tun;
            this.socket = socket;
            in = new FileInputStream(tun.getFileDescriptor());
            out = new FileOutputStream(tun.getFileDescriptor());
            // Header layout: bytes 0 to 4 are magic and version, 5 the type, 6 to 11 the room
            // code, 12 to 27 the ticket, and 40 to 41 the payload length. The rest stays zero.
            // Each ticket digit pair becomes one byte; for example "0a" becomes 10.
            System.arraycopy(new byte[] {'V', 'H', 'L', 'N', 1}, 0, header, 0, 5);
            byte[] ascii = code.getBytes(StandardCharsets.US_ASCII);
            // At most 6 ASCII bytes are copied; a shorter code leaves the rest zero.
            System.arraycopy(ascii, 0, header, 6, Math.min(6, ascii.length));
            // The ticket's 32 hex characters are its 16 bytes.
            for (int index = 0; index < 16; index++) header[12 + index] = (byte) Integer.parseInt(ticket.substring(index * 2, index * 2 + 2), 16);
        }

        void send(int type, byte[] payload, int length) throws IOException {
            // A new array for each packet, so the interface reader and ping never share a buffer;
            // header is only read.
            byte[] packet = new byte[HEADER + length];
            System.arraycopy(header, 0, packet, 0, HEADER);
            packet[5] = (byte) type;
            // Example: length 300 stores 1 and 44, which readRelay puts back together as 300.
            packet[40] = (byte) (length >> 8);
            packet[41] = (byte) length;
            System.arraycopy(payload, 0, packet, HEADER, length);
            socket.send(new DatagramPacket(packet, packet.length));
        }

        void close() {
            // Marked closed before the bye, so the reader threads treat the socket errors that
            // follow as expected.
            closed = true;
            try {
                send(BYE, new byte[0], 0);
            } catch (IOException ignored) {
                // release() leaves the room over HTTP as well.
            }
            socket.close();
            closeQuietly(tun);
        }
    }
}
