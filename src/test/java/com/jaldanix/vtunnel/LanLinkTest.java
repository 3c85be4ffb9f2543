/*
 * Drives the LAN link screen end to end against the stub backend and its UDP relay. Each test
 * signs in a first account and waits until the relay node latencies are shown. A second account,
 * set up through ApiClient, plays the other device through Peer, which speaks the relay's packet
 * format over a DatagramSocket. Packets pass between that peer and the fake VPN device from
 * ShadowVpnBuilder, so traffic is checked in both directions. Tests wait on status texts, because
 * room setup, relay messages and kicks arrive on other threads.
 */
package com.jaldanix.vtunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ShadowVpnBuilder;

public class LanLinkTest extends AppTest {
    private MainActivity main;

    @Before
    public void openLanLink() throws Exception {
        // A null prepare result lets the app bring up the VPN without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        main = dashboard(account("ana@example.com", "password1"));
        waitFor("node latency", () -> text(R.id.lan_node_menu).endsWith(" ms"));
    }

    @Test
    public void nodeMenuShowsBothLatenciesAndKeepsAHandPick() {
        click(main, R.id.lan_node_menu);
        // The popup's content holds a list of rows; each row's second child is the latency text,
        // which must read like "42 ms".
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        String americas = main.getString(R.string.tunnel_node_americas);
        assertEquals(2, items.getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView latency = (TextView) ((ViewGroup) items.getChildAt(i)).getChildAt(1);
            assertTrue(latency.getText().toString(), latency.getText().toString().matches("\\d+ ms"));
        }
        ((View) find(items, americas, false).getParent()).performClick();
        assertTrue(text(R.id.lan_node_menu).startsWith(americas));
        assertEquals("americas", app.getSharedPreferences(LoginActivity.PREFS_NAME, 0).getString("relay_node", ""));
    }

    @Test
    public void hostsARoomThatAPeerJoins() throws Exception {
        click(main, R.id.lan_role_host);
        waitFor("room", () -> text(R.id.lan_status).contains(code()) && code().length() == 6);
        assertEquals("10.77.0.1", ShadowVpnBuilder.address());
        assertTrue(text(R.id.lan_virtual_address).contains("10.77.0.1"));
        Peer peer = new Peer(ApiClient.joinLanRoom(otherAccount(), code()), "join");
        waitFor("two peers", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_room_reachable, code(), 2)));

        // Marks 1 and 2 make the outgoing and incoming packets differ, so a packet echoed back
        // would fail the comparison.
        byte[] outgoing = ipPacket(1);
        ShadowVpnBuilder.device().write(ByteBuffer.wrap(outgoing));
        // What the app writes to its VPN device must reach the peer as a type 3 payload, byte for
        // byte.
        assertArrayEquals(outgoing, peer.receive(3));
        byte[] incoming = ipPacket(2);
        peer.send(3, incoming);
        ByteBuffer read = ByteBuffer.allocate(2048);
        ShadowVpnBuilder.device().read(read);
        // read advances position by the bytes read, so position is the length of the packet.
        assertArrayEquals(incoming, Arrays.copyOf(read.array(), read.position()));

        // Clicking the room code field must make the room public, and the lobby must then list it
        // as its first room.
        click(main, R.id.input_lan_room);
        waitFor("public", () -> text(R.id.lan_room_visibility).equals(main.getString(R.string.lan_room_public)));
        assertEquals(code(), ApiClient.lanLobby(new SecureSession(app).get()).getJSONArray("rooms").getJSONObject(0).getString("roomCode"));
        click(main, R.id.lan_role_host);
        waitFor("idle", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_status_idle)));
    }

    @Test
    public void logOutEndsTheLanLink() {
        click(main, R.id.lan_role_host);
        waitFor("room", () -> code().length() == 6 && text(R.id.lan_status).contains(code()));
        click(main, R.id.btn_logout);
        confirm();
        waitFor("idle", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_status_idle)));
    }

    @Test
    public void joinsByCodeAndRejectsBadOrUnknownCodes() throws Exception {
        click(main, R.id.lan_role_join);
        waitFor("invalid room", () -> shows(main, R.string.lan_invalid_room));
        type(main, R.id.input_lan_room, "999999");
        click(main, R.id.lan_role_join);
        // 999999 has the six-digit form but no room behind it, so the app must report it
        // unavailable rather than invalid.
        waitFor("unavailable", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_room_unavailable)));

        String hostToken = otherAccount();
        Peer host = new Peer(ApiClient.createLanRoom(hostToken, "americas"), "host");
        type(main, R.id.input_lan_room, host.room);
        click(main, R.id.lan_role_join);
        waitFor("joined", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_room_reachable, host.room, 2)));
        assertEquals("10.77.0.2", ShadowVpnBuilder.address());
    }

    @Test
    public void lobbyListsPublicRoomsAndJoinsFromACard() throws Exception {
        String hostToken = otherAccount();
        Peer host = new Peer(ApiClient.createLanRoom(hostToken, "asia"), "host");
        ApiClient.setLanRoomPublic(hostToken, host.room, true);
        click(main, R.id.tab_lobby);
        waitFor("lobby card", () -> shows(main, host.room));
        assertTrue(shows(main, main.getString(R.string.lan_lobby_players, 1)));
        clickText(main, R.id.lobby_list, main.getString(R.string.lan_lobby_join));
        waitFor("joined", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_room_reachable, host.room, 2)));
        assertTrue(main.findViewById(R.id.screen_lan_link).isShown());
    }

    @Test
    public void relayKicksEndTheLinkWithTheirReason() throws Exception {
        click(main, R.id.lan_role_host);
        waitFor("room", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_waiting_peer, code())));
        // The stub ends the room with this reason, and the app must show the matching text.
        backend.kick(code(), "disconnected_by_admin");
        waitFor("admin", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_disconnected_by_admin)));

        click(main, R.id.lan_role_host);
        waitFor("room", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_waiting_peer, code())));
        // The 10-byte limit is smaller than one 28-byte test packet, so the first packet the peer
        // relays puts the host over quota.
        backend.setTrafficLimit("ana@example.com", 10);
        Peer peer = new Peer(ApiClient.joinLanRoom(otherAccount(), code()), "join");
        peer.send(3, ipPacket(3));
        waitFor("quota", () -> text(R.id.lan_status).equals(main.getString(R.string.lan_traffic_quota_exceeded)));
    }

    /** A second account; from the same address it gets no free traffic, so it is given some. */
    private String otherAccount() throws Exception {
        String token = account("bo@example.com", "password1");
        backend.setTrafficLimit("bo@example.com", 1L << 30);
        return token;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String code() {
        return text(R.id.input_lan_room);
    }

    private static byte[] ipPacket(int mark) {
        // The same 28 bytes every time except the last, which holds the mark.
        byte[] packet = new byte[28];
        packet[0] = 0x45;
        packet[3] = 28;
        packet[9] = 17;
        packet[27] = (byte) mark;
        return packet;
    }

    /** A second device in the room, speaking to the relay as the app does. */
    private class Peer {
        final DatagramSocket socket = new DatagramSocket();
        final String room;
        final byte[] ticket = new byte[16];

        Peer(JSONObject answer, String role) throws Exception {
            room = answer.getString("roomCode");
            String hex = answer.getString("ticket");
            // The ticket arrives as 32 hex digits, and each pair becomes one of its 16 bytes.
            for (int i = 0; i < 16; i++) ticket[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            socket.connect(InetAddress.getByName(answer.getString("relayHost")), answer.getInt("relayPort"));
            socket.setSoTimeout(5_000);
            // The first packet is type 1 and carries the role, join or host, as ASCII.
            send(1, role.getBytes(StandardCharsets.US_ASCII));
        }

        void send(int type, byte[] payload) throws Exception {
            // The 42-byte header is 4 magic, 1 version, 1 type, 6 room code, 16 ticket, 12 zero
            // bytes and a 2-byte big-endian payload length. A longer room code would overflow the
            // buffer.
            ByteBuffer packet = ByteBuffer.allocate(42 + payload.length);
            packet.put("VHLN".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) type)
                    .put(room.getBytes(StandardCharsets.US_ASCII)).put(ticket).put(new byte[12])
                    .putShort((short) payload.length).put(payload);
            socket.send(new DatagramPacket(packet.array(), packet.capacity()));
        }

        /** The payload of the next packet of the given type. */
        byte[] receive(int type) throws Exception {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                socket.receive(packet);
                byte[] data = packet.getData();
                // Skips packets of other types. Byte 5 is the type and bytes 40 and 41 are the
                // big-endian payload length, so 0x00 0x1c gives 28 bytes after the header.
                if (data[5] == type) return Arrays.copyOfRange(data, 42, 42 + ((data[40] & 0xff) << 8 | data[41] & 0xff));
            }
        }
    }
}
