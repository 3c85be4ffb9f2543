// Stand-in for the VTunnel backend (HTTP JSON API), its UDP relay nodes and the frps tunnel server; runs in-process for tests and the start command.
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    static final String[] NODES = {"asia", "americas"}, NAMES = {"Asia", "Americas"};
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", SUB = "[a-z0-9](?:[a-z0-9-]{1,30}[a-z0-9])?";
    static final int CAPACITY = 16, SLOTS = 3;
    static final SecureRandom R = new SecureRandom();

    static class User { String email, pass, token; long limit = 5L << 30, used; }
    static class Pending { String pass, code; long at; }
    static class Tunnel { String id, proto, host, sub, node, url; int port, remote; User user; }
    static class Member { User user; String ticket; int ip; }
    static class Room {
        String code, node; User host; boolean pub;
        final List<Member> members = new ArrayList<>();
        final Map<SocketAddress, Member> peers = new LinkedHashMap<>();
    }
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    final Map<String, Pending> pending = new HashMap<>();
    final Set<String> freeIps = new HashSet<>();
    final Map<String, Tunnel> tunnels = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, DatagramSocket> relays = new LinkedHashMap<>();
    final List<String> lines = new ArrayList<>();
    final List<Socket> conns = new ArrayList<>();
    HttpServer http; ExecutorService pool; ServerSocket frps;
    int frpsCount, nextRemote = 20000;

    public static Backend start() {
        Backend b = new Backend();
        try { b.open(); } catch (IOException e) { throw new UncheckedIOException(e); }
        return b;
    }

    void open() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        for (String n : NODES) {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(lo, 0));
            relays.put(n, s);
            daemon(() -> relay(n, s));
        }
        frps = new ServerSocket(0, 50, lo);
        daemon(this::acceptFrps);
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        try { daemon(http::start).join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        log("backend at " + url() + ", frps port " + frpsPort() + ", relays asia " + relayPort("asia") + " americas " + relayPort("americas"));
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        relays.values().forEach(DatagramSocket::close);
        try { frps.close(); } catch (IOException ignored) { }
        synchronized (this) { for (Socket c : conns) try { c.close(); } catch (IOException ignored) { } }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public int frpsPort() { return frps.getLocalPort(); }
    public synchronized int frpsConnections() { return frpsCount; }
    public int relayPort(String nodeId) { DatagramSocket s = relays.get(nodeId); return s == null ? -1 : s.getLocalPort(); }
    public List<String> log() { synchronized (lines) { return new ArrayList<>(lines); } }

    public synchronized void setTrafficLimit(String email, long bytes) {
        User u = users.get(email.trim().toLowerCase(Locale.ROOT));
        if (u == null) throw new IllegalArgumentException("no account " + email);
        u.limit = bytes;
    }

    public synchronized void kick(String roomCode, String reason) {
        Room r = rooms.get(roomCode);
        if (r == null) return;
        log("admin kick " + roomCode + ": " + reason);
        for (SocketAddress a : r.peers.keySet()) send(r.node, a, 5, r.code, reason);
        r.peers.clear();
    }

    void log(String line) {
        synchronized (lines) { lines.add(line); }
        System.out.println("[stub] " + line);
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static long now() { return System.currentTimeMillis(); }
    static String hex(int n) { byte[] b = new byte[n]; R.nextBytes(b); return HexFormat.of().formatHex(b); }
    static String digits() { return String.format("%06d", R.nextInt(1_000_000)); }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]); } catch (JSONException e) { throw new RuntimeException(e); }
        return j;
    }

    // HTTP

    void handle(HttpExchange x) throws IOException {
        int status = 200;
        String type = "application/json", out;
        try {
            String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            if (p.equals("/forgot-password")) {
                type = "text/html";
                if (m.equals("GET")) out = page("<form method=\"post\" action=\"/forgot-password\"><input type=\"email\" name=\"email\" placeholder=\"Email\" required> <button type=\"submit\">Send reset link</button></form>");
                else if (!m.equals("POST")) { status = 405; out = page("Method not allowed."); }
                else {
                    String e = "";
                    for (String kv : body.split("&")) if (kv.startsWith("email=")) e = URLDecoder.decode(kv.substring(6), UTF_8).trim().toLowerCase(Locale.ROOT);
                    boolean known;
                    synchronized (this) { known = users.containsKey(e); }
                    if (known) { log("mail to " + e + ": password reset link"); out = page("Reset link sent to " + esc(e) + "."); }
                    else { status = 404; out = page("No account uses " + esc(e) + "."); }
                }
            } else {
                JSONObject q = body.isBlank() ? new JSONObject() : new JSONObject(body);
                synchronized (this) { out = route(m, p, q, x).toString(); }
            }
        } catch (Fail f) {
            status = f.status; out = o("error", f.getMessage()).toString();
        } catch (JSONException e) {
            status = 400; out = o("error", "bad_request").toString();
        } catch (Exception e) {
            log("http error: " + e);
            status = 500; out = o("error", "server_error").toString();
        }
        byte[] b = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    static String page(String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Reset password</title></head><body><h1>Reset password</h1><div>" + body + "</div></body></html>";
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    Object route(String m, String p, JSONObject q, HttpExchange x) {
        String e = q.optString("email").trim().toLowerCase(Locale.ROOT);
        switch (m + " " + p) {
            case "POST /api/auth/login": {
                User u = users.get(e);
                if (u == null || u.pass == null || !u.pass.equals(q.optString("password"))) throw new Fail(401, "invalid_credentials");
                return o("token", u.token);
            }
            case "POST /api/auth/google": {
                String g = null;
                try {
                    String[] t = q.optString("idToken").split("\\.", -1);
                    if (t.length == 3) g = new JSONObject(new String(Base64.getUrlDecoder().decode(t[1]), UTF_8)).optString("email").trim().toLowerCase(Locale.ROOT);
                } catch (Exception ignored) { }
                if (g == null || !g.matches(EMAIL)) throw new Fail(401, "invalid_token");
                User u = users.get(g);
                return o("token", (u == null ? newUser(g, null) : u).token);
            }
            case "POST /api/auth/register": {
                String pw = q.optString("password");
                if (!e.matches(EMAIL)) throw new Fail(400, "email_invalid");
                if (pw.length() < 8) throw new Fail(400, "password_short");
                if (users.containsKey(e)) throw new Fail(409, "email_taken");
                Pending old = pending.get(e);
                if (old != null && now() - old.at < 60_000) throw new Fail(429, "rate_limited");
                Pending n = new Pending();
                n.pass = pw; n.code = digits(); n.at = now();
                pending.put(e, n);
                log("mail to " + e + ": code " + n.code);
                return new JSONObject();
            }
            case "POST /api/auth/register/verify": {
                Pending pd = pending.get(e);
                if (pd == null) throw new Fail(400, "code_invalid");
                if (now() - pd.at > 600_000) throw new Fail(410, "code_expired");
                if (!pd.code.equals(q.optString("code").trim())) throw new Fail(400, "code_invalid");
                if (users.containsKey(e)) throw new Fail(409, "email_taken");
                pending.remove(e);
                User u = newUser(e, pd.pass);
                boolean free = freeIps.add(x.getRemoteAddress().getAddress().getHostAddress());
                if (!free) u.limit = 0;
                return o("token", u.token, "freeTraffic", free);
            }
        }
        String h = x.getRequestHeaders().getFirst("Authorization");
        User u = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
        if (u == null) throw new Fail(401, "unauthorized");
        String[] s = p.split("/");
        switch (m + " " + p) {
            case "GET /api/dashboard": return dashboard(u);
            case "POST /api/tunnels": return createTunnel(u, q);
            case "GET /api/lan/nodes": {
                JSONArray a = new JSONArray();
                for (int i = 0; i < NODES.length; i++) a.put(o("id", NODES[i], "name", NAMES[i], "host", "127.0.0.1", "port", relayPort(NODES[i])));
                return o("nodes", a);
            }
            case "POST /api/lan/rooms": {
                String nd = q.optString("nodeId");
                if (!relays.containsKey(nd)) throw new Fail(400, "invalid_node");
                quota(u);
                String code;
                do code = digits(); while (rooms.containsKey(code));
                Room r = new Room();
                r.code = code; r.node = nd; r.host = u;
                rooms.put(code, r);
                log("room " + code + " on " + nd + " by " + u.email);
                return roomJson(r, member(r, u));
            }
            case "GET /api/lan/lobby": {
                JSONArray a = new JSONArray();
                for (Room r : rooms.values()) if (r.pub) a.put(o("roomCode", r.code, "peerCount", r.peers.size(), "capacity", CAPACITY, "nodeName", NAMES[Arrays.asList(NODES).indexOf(r.node)]));
                return o("rooms", a);
            }
        }
        if (p.matches("/api/tunnels/[^/]+(/config)?")) {
            Tunnel t = tunnels.get(s[3]);
            if (t == null || t.user != u) throw new Fail(404, "tunnel_not_found");
            if (m.equals("DELETE") && s.length == 4) { tunnels.remove(t.id); return new JSONObject(); }
            if (m.equals("GET") && s.length == 5) return o("config", config(t));
        }
        if (p.matches("/api/lan/rooms/[^/]+(/join|/public)?")) {
            Room r = rooms.get(s[4]);
            if (m.equals("DELETE") && s.length == 5) { if (r != null) leave(r, u); return new JSONObject(); }
            if (r == null) throw new Fail(404, "room_unavailable");
            if (m.equals("POST") && p.endsWith("/join")) {
                Member me = find(r, u);
                if (me == null && r.members.size() >= CAPACITY) throw new Fail(409, "room_full");
                quota(u);
                return roomJson(r, me == null ? member(r, u) : me);
            }
            if (m.equals("POST") && p.endsWith("/public")) {
                if (r.host != u) throw new Fail(403, "not_host");
                r.pub = q.optBoolean("public");
                return o("public", r.pub);
            }
        }
        throw new Fail(404, "not_found");
    }

    User newUser(String email, String pass) {
        User u = new User();
        u.email = email; u.pass = pass; u.token = hex(24);
        users.put(email, u);
        tokens.put(u.token, u);
        log("account " + email);
        return u;
    }

    static void quota(User u) { if (u.used >= u.limit) throw new Fail(403, "traffic_quota_exceeded"); }

    JSONObject dashboard(User u) {
        JSONArray ts = new JSONArray(), ns = new JSONArray();
        for (Tunnel t : tunnels.values()) if (t.user == u) ts.put(o("id", t.id, "publicUrl", t.url, "protocol", t.proto, "nodeId", t.node, "targetHost", t.host, "targetPort", t.port));
        for (String n : NODES) ns.put(o("id", n));
        int used = ts.length();
        return o("user", o("email", u.email),
                "usage", o("totalBytes", u.used, "limitBytes", u.limit, "remainingBytes", Math.max(0, u.limit - u.used), "exceeded", u.used >= u.limit),
                "tunnels", ts, "tunnelNodes", ns,
                "tunnelCapacity", o("used", used, "limit", SLOTS, "available", Math.max(0, SLOTS - used)));
    }

    JSONObject createTunnel(User u, JSONObject q) {
        String pr = q.optString("protocol"), h = q.optString("targetHost"), sub = q.optString("subdomain").trim(), nd = q.optString("nodeId");
        int port = q.optInt("targetPort");
        if (!pr.matches("http|tcp|udp") || !h.matches("[a-zA-Z0-9.-]+") || port < 1 || port > 65535 || !relays.containsKey(nd)) throw new Fail(400, "invalid_tunnel_fields");
        if (!sub.isEmpty() && !sub.matches(SUB)) throw new Fail(400, "invalid_subdomain");
        if (!sub.isEmpty() && taken(sub)) throw new Fail(409, "subdomain_taken");
        if (tunnels.values().stream().filter(t -> t.user == u).count() >= SLOTS) throw new Fail(403, "tunnel_limit_reached");
        Tunnel t = new Tunnel();
        t.id = UUID.randomUUID().toString(); t.user = u; t.proto = pr; t.host = h; t.port = port; t.node = nd;
        if (pr.equals("http")) {
            while (sub.isEmpty() || taken(sub)) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 8; i++) b.append((char) ('a' + R.nextInt(26)));
                sub = b.toString();
            }
            t.sub = sub;
            t.url = "https://" + sub + "." + nd + ".vtunnel.localhost";
        } else {
            t.remote = nextRemote++;
            t.url = pr + "://" + nd + ".vtunnel.localhost:" + t.remote;
        }
        tunnels.put(t.id, t);
        log("tunnel " + t.url + " -> " + h + ":" + port + " for " + u.email);
        return o("id", t.id, "publicUrl", t.url, "protocol", pr, "nodeId", nd, "targetHost", h, "targetPort", port);
    }

    boolean taken(String sub) { return tunnels.values().stream().anyMatch(t -> sub.equals(t.sub)); }

    String config(Tunnel t) {
        return "serverAddr = \"127.0.0.1\"\nserverPort = " + frpsPort() + "\nauth.token = \"" + t.user.token + "\"\n\n[[proxies]]\nname = \"" + t.id
                + "\"\ntype = \"" + t.proto + "\"\nlocalIP = \"" + t.host + "\"\nlocalPort = " + t.port + "\n"
                + (t.sub != null ? "subdomain = \"" + t.sub + "\"\n" : "remotePort = " + t.remote + "\n");
    }

    static Member find(Room r, User u) { return r.members.stream().filter(m -> m.user == u).findFirst().orElse(null); }

    Member member(Room r, User u) {
        Member m = new Member();
        m.user = u; m.ticket = hex(16); m.ip = 1;
        while (true) { int ip = m.ip; if (r.members.stream().noneMatch(o -> o.ip == ip)) break; m.ip++; }
        r.members.add(m);
        return m;
    }

    JSONObject roomJson(Room r, Member m) {
        return o("roomCode", r.code, "virtualIp", "10.77.0." + m.ip, "relayHost", "127.0.0.1", "relayPort", relayPort(r.node), "ticket", m.ticket, "nodeId", r.node, "public", r.pub);
    }

    void leave(Room r, User u) {
        if (r.host == u) {
            for (SocketAddress a : r.peers.keySet()) send(r.node, a, 5, r.code, "room_closed");
            rooms.remove(r.code);
            log("room " + r.code + " closed");
            return;
        }
        Member m = find(r, u);
        if (m == null) return;
        r.members.remove(m);
        if (r.peers.values().removeIf(v -> v == m)) status(r);
    }

    // Relay

    void relay(String node, DatagramSocket s) {
        byte[] buf = new byte[65535];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { s.receive(p); } catch (IOException e) { continue; }
            try { synchronized (this) { packet(node, s, Arrays.copyOf(buf, p.getLength()), p.getSocketAddress()); } }
            catch (Exception e) { log("relay " + node + ": " + e); }
        }
    }

    void packet(String node, DatagramSocket s, byte[] d, SocketAddress from) throws IOException {
        int n = d.length;
        if (n < 42 || d[0] != 'V' || d[1] != 'H' || d[2] != 'L' || d[3] != 'N' || d[4] != 1) return;
        int len = (d[40] & 255) << 8 | d[41] & 255;
        if (42 + len > n) return;
        if (d[5] == 10) { d[5] = 11; s.send(new DatagramPacket(d, n, from)); return; }
        String code = new String(d, 6, 6, ISO_8859_1);
        Room r = rooms.get(code);
        if (r != null && !r.node.equals(node)) r = null;
        if (d[5] == 1) {
            String tk = HexFormat.of().formatHex(d, 12, 28);
            Member m = r == null ? null : r.members.stream().filter(v -> v.ticket.equals(tk)).findFirst().orElse(null);
            if (m == null) { send(node, from, 5, code, "room_unavailable"); return; }
            r.peers.values().removeIf(v -> v == m);
            r.peers.put(from, m);
            status(r);
        } else if (r == null) {
            return;
        } else if (d[5] == 3) {
            Member m = r.peers.get(from);
            if (m == null) return;
            byte[] out = pkt(3, null, Arrays.copyOfRange(d, 42, 42 + len));
            m.user.used += len;
            for (Map.Entry<SocketAddress, Member> e : r.peers.entrySet()) {
                if (e.getKey().equals(from)) continue;
                s.send(new DatagramPacket(out, out.length, e.getKey()));
                e.getValue().user.used += len;
            }
            boolean dropped = false;
            for (Iterator<Map.Entry<SocketAddress, Member>> it = r.peers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketAddress, Member> e = it.next();
                User u = e.getValue().user;
                if (u.used < u.limit) continue;
                send(node, e.getKey(), 5, r.code, "traffic_quota_exceeded");
                it.remove();
                dropped = true;
                log("traffic quota exceeded: " + u.email);
            }
            if (dropped) status(r);
        } else if (d[5] == 4) {
            if (r.peers.remove(from) != null) status(r);
        }
    }

    void status(Room r) {
        boolean host = r.peers.values().stream().anyMatch(m -> m.user == r.host);
        byte[] b = pkt(2, r.code, new byte[] {(byte) r.peers.size(), (byte) (host ? 1 : 0)});
        for (SocketAddress a : r.peers.keySet()) send(r.node, a, b);
    }

    void send(String node, SocketAddress to, int type, String code, String text) { send(node, to, pkt(type, code, text.getBytes(ISO_8859_1))); }

    void send(String node, SocketAddress to, byte[] b) {
        try { relays.get(node).send(new DatagramPacket(b, b.length, to)); } catch (IOException e) { log("relay send failed: " + e); }
    }

    static byte[] pkt(int type, String code, byte[] pay) {
        byte[] b = new byte[42 + pay.length];
        System.arraycopy("VHLN".getBytes(ISO_8859_1), 0, b, 0, 4);
        b[4] = 1; b[5] = (byte) type;
        if (code != null) System.arraycopy(code.getBytes(ISO_8859_1), 0, b, 6, 6);
        b[40] = (byte) (pay.length >> 8); b[41] = (byte) pay.length;
        System.arraycopy(pay, 0, b, 42, pay.length);
        return b;
    }

    // frps

    void acceptFrps() {
        while (!frps.isClosed()) {
            try {
                Socket c = frps.accept();
                synchronized (this) { frpsCount++; conns.add(c); }
                log("frps: connection from " + c.getRemoteSocketAddress());
                // Each connection is counted, then its bytes are read and thrown away, and nothing
                // is ever sent back. A real frp server answers the client's login, checks the
                // token and opens the proxies, so here a client gets no reply after connecting.
                daemon(() -> {
                    try (c; InputStream in = c.getInputStream()) { in.transferTo(OutputStream.nullOutputStream()); } catch (IOException ignored) { }
                });
            } catch (IOException ignored) { }
        }
    }
}
