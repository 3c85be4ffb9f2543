/*
 * Runs the signed-in main screen: four tab screens for saved tunnels, a LAN link room, tunnel
 * creation and a public room lobby, all built and updated from this one activity. Server calls go
 * through ApiClient on a single background executor, and results come back through runOnActiveUi,
 * which drops them once the activity is finishing or destroyed. Tunnels and the LAN link are
 * started, stopped and queried through intents to TunnelService and LanVpnService, and their state
 * returns as broadcasts that tunnelReceiver copies into fields before the screens are redrawn.
 * Dashboard, lobby and relay-latency refreshes re-post themselves on the main handler only while
 * the activity is resumed, and onPause and onDestroy cancel all three. The relay node choice is
 * shared by the LAN link and new tunnels, and it is saved in preferences.
 */
package com.jaldanix.vtunnel;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Preference key for the chosen relay node, stored in the LoginActivity preference file;
     * onCreate accepts a stored value only if it is "asia" or "americas", and any other value is
     * ignored.
     */
    private static final String PREF_RELAY_NODE = "relay_node";
    /**
     * Screen ids are compared with currentScreen to decide which screen is visible and which
     * polling loops may keep running.
     */
    private static final int SCREEN_TUNNELS = 0;
    private static final int SCREEN_LAN_LINK = 1;
    private static final int SCREEN_CREATE = 2;
    private static final int SCREEN_LOBBY = 3;

    /**
     * Not final because runBackground swaps in a new executor after a shutdown or a rejected task.
     * With one thread, every dashboard, lobby, relay probe, connect, create and delete job runs in
     * submission order, so a slow relay probe batch delays the next dashboard load.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler for the delayed refresh loops; removeCallbacks matches Runnable
     * instances, so each loop must keep using the same final field.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String sessionToken;
    private SwipeRefreshLayout tunnelRefresh;
    private LinearLayout tunnelList;
    private TextView emptyState;
    private ProgressBar loading;
    private TextView usageRemaining;
    private TextView usageDetail;
    private ProgressBar usageProgress;
    private TextView tunnelCapacityAvailable;
    private TextView tunnelCapacityDetail;
    private ProgressBar tunnelCapacityProgress;
    private EditText hostInput;
    private EditText portInput;
    private EditText subdomainInput;
    private RoomCodeView lanRoomInput;
    private SwipeRefreshLayout lobbyRefresh;
    private LinearLayout lobbyList;
    private TextView lobbyEmpty;
    /**
     * Posted by refreshDashboard's own completion step, so the dashboard keeps reloading every 5
     * seconds while autoRefreshEnabled is true.
     */
    private final Runnable refreshTask = () -> refreshDashboard(true);
    private final Runnable lobbyRefreshTask = () -> refreshLobby(true);
    /**
     * Self-rescheduling relay latency loop. Each run re-probes the nodes and posts itself again 2
     * seconds later; refreshLanNodes skips a run while an earlier probe batch is still in flight.
     */
    private final Runnable nodeLatencyRefreshTask = new Runnable() {
        @Override
        public void run() {
            // Ends the loop for good once the user leaves the LAN screen or a link is starting or
            // running; showScreen, onResume and the receiver post it again when these conditions
            // clear.
            if (currentScreen != SCREEN_LAN_LINK || lanRunning || lanStarting) return;
            refreshLanNodes();
            handler.postDelayed(this, 2_000);
        }
    };

    /**
     * Tunnel state as last broadcast by TunnelService; createTunnelCard uses running and
     * activeTunnelId to pick the card shown as connected.
     */
    private boolean running;
    private boolean autoRefreshEnabled;
    private boolean receiverRegistered;
    private boolean destroyed;
    /**
     * Guard that keeps at most one dashboard request queued or running; it is cleared only on the
     * UI thread in the request's completion step.
     */
    private boolean dashboardRefreshInFlight;
    private String activeTunnelId;
    /**
     * -1 means no latency has been reported yet, and the active card then shows the measuring
     * text.
     */
    private int activeLatencyMs = -1;
    private boolean expertMode;
    /**
     * Defaults for the create screen; onCreate also calls the select methods with the same values
     * so the button styles and the port field match them.
     */
    private String beginnerProtocol = "udp";
    private String expertProtocol = "http";
    /**
     * Last tunnel list from the dashboard, kept so a status broadcast can redraw the cards without
     * another network call.
     */
    private JSONArray currentTunnels = new JSONArray();
    /**
     * Relay node sent with createTunnel. selectLanNode and refreshLanNodes keep it equal to
     * selectedLanNode, and renderTunnelNodeButtons moves it to a node the dashboard lists.
     */
    private String selectedTunnelNode = "asia";
    private JSONArray availableTunnelNodes = new JSONArray();
    /**
     * Tunnel and button waiting for notification access; the two permission launchers read them
     * and clear them before they continue or give up.
     */
    private String pendingTunnelId;
    private MaterialButton pendingConnectButton;
    /**
     * Popup list and popup are non-null only while the node picker is shown; the dismiss listener
     * resets both.
     */
    private LinearLayout nodePickerList;
    private PopupWindow nodePickerPopup;

    /**
     * LAN link state mirrored from the LAN_VPN_STATUS broadcast; string fields are set to ""
     * instead of null so the rendering code can call isEmpty and equals on them.
     */
    private boolean lanRunning;
    private boolean lanStarting;
    private boolean lanHostPresent;
    private boolean activeLanPublic;
    private boolean lanPublicUpdating;
    /**
     * Role the user asked for, sent with the start intent, whereas activeLanRole is the role the
     * service last reported.
     */
    private String lanRole = "host";
    private String activeLanRole = "";
    private String activeLanRoom = "";
    private String activeLanIp = "";
    private String lanError = "";
    /**
     * -1 means no LAN latency yet; renderLanLink then hides both latency labels and shows the
     * connecting status.
     */
    private int lanLatencyMs = -1;
    private int lanPeerCount;
    private boolean lanRelayReady;
    /**
     * Relay node sent with the next LAN start; activeLanNode is what the service reports for the
     * running link.
     */
    private String selectedLanNode = "asia";
    private String activeLanNode = "";
    private JSONArray availableLanNodes = new JSONArray();
    /**
     * Probe results keyed by node id: a missing key means the node has not been probed yet, and -1
     * means the probe failed.
     */
    private final Map<String, Integer> lanNodeLatencies = new HashMap<>();
    /**
     * Set when the user picks a node or a saved choice is loaded; while set, refreshLanNodes keeps
     * that node if the server still lists it instead of switching to the fastest one.
     */
    private boolean lanNodeManuallySelected;
    private boolean lanNodeRefreshInFlight;
    private boolean lobbyRefreshInFlight;
    /**
     * The LAN link screen is the start screen, matching the showScreen call in onCreate.
     */
    private int currentScreen = SCREEN_LAN_LINK;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by AppLocale before any resources are resolved, so string
        // lookups use the app's chosen language.
        super.attachBaseContext(AppLocale.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String language = AppLocale.language(this);
        // The stored language is applied before super.onCreate so the first inflation already uses
        // it.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language));
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        sessionToken = new SecureSession(this).get();
        // With no stored session the activity hands over to login and returns before any view is
        // inflated or request is made.
        if (sessionToken.isEmpty()) { returnToLogin(); return; }
        String savedRelayNode = getSharedPreferences(LoginActivity.PREFS_NAME, MODE_PRIVATE).getString(PREF_RELAY_NODE, "");
        // Only the two known relay ids are restored, and restoring one counts as a manual choice,
        // so the fastest-node pick will not override it while the node is listed.
        if ("asia".equals(savedRelayNode) || "americas".equals(savedRelayNode)) {
            selectedLanNode = savedRelayNode;
            selectedTunnelNode = savedRelayNode;
            lanNodeManuallySelected = true;
        }

        // All view lookups and listeners below depend on this layout, so they must stay after
        // setContentView.
        setContentView(R.layout.activity_main);
        tunnelRefresh = findViewById(R.id.screen_tunnels);
        tunnelList = findViewById(R.id.tunnel_list);
        emptyState = findViewById(R.id.empty_state);
        loading = findViewById(R.id.loading);
        usageRemaining = findViewById(R.id.usage_remaining);
        usageDetail = findViewById(R.id.usage_detail);
        usageProgress = findViewById(R.id.usage_progress);
        tunnelCapacityAvailable = findViewById(R.id.tunnel_capacity_available);
        tunnelCapacityDetail = findViewById(R.id.tunnel_capacity_detail);
        tunnelCapacityProgress = findViewById(R.id.tunnel_capacity_progress);
        lobbyRefresh = findViewById(R.id.screen_lobby);
        lobbyList = findViewById(R.id.lobby_list);
        lobbyEmpty = findViewById(R.id.lobby_empty);
        findViewById(R.id.tab_tunnels).setOnClickListener(v -> showScreen(SCREEN_TUNNELS));
        findViewById(R.id.tab_lan_link).setOnClickListener(v -> showScreen(SCREEN_LAN_LINK));
        findViewById(R.id.tab_lobby).setOnClickListener(v -> showScreen(SCREEN_LOBBY));
        findViewById(R.id.tab_create).setOnClickListener(v -> showScreen(SCREEN_CREATE));
        findViewById(R.id.lan_role_host).setOnClickListener(v -> startLanForRole("host"));
        findViewById(R.id.lan_role_join).setOnClickListener(v -> startLanForRole("join"));
        findViewById(R.id.lan_node_menu).setOnClickListener(v -> showNodePicker());
        findViewById(R.id.btn_create).setOnClickListener(v -> createTunnel());
        findViewById(R.id.btn_logout).setOnClickListener(v -> confirmLogout());
        tunnelRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.foreground));
        tunnelRefresh.setOnRefreshListener(() -> refreshDashboard(true));
        hostInput = findViewById(R.id.input_host);
        portInput = findViewById(R.id.input_port);
        subdomainInput = findViewById(R.id.input_subdomain);
        lanRoomInput = findViewById(R.id.input_lan_room);
        lanRoomInput.setOnClickListener(v -> toggleLanRoomVisibility());
        lobbyRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.foreground));
        lobbyRefresh.setOnRefreshListener(() -> refreshLobby(true));
        findViewById(R.id.mode_beginner).setOnClickListener(v -> selectCreateMode(false));
        findViewById(R.id.mode_expert).setOnClickListener(v -> selectCreateMode(true));
        findViewById(R.id.preset_bedrock).setOnClickListener(v -> selectBeginnerProtocol("udp"));
        findViewById(R.id.preset_java).setOnClickListener(v -> selectBeginnerProtocol("tcp"));
        findViewById(R.id.protocol_http).setOnClickListener(v -> selectExpertProtocol("http"));
        findViewById(R.id.protocol_tcp).setOnClickListener(v -> selectExpertProtocol("tcp"));
        findViewById(R.id.protocol_udp).setOnClickListener(v -> selectExpertProtocol("udp"));
        MaterialButton languageButton = findViewById(R.id.btn_language);
        updateLanguageButton(languageButton, language);
        languageButton.setOnClickListener(v -> showLanguagePicker());
        // Startup order: the LAN screen is shown first, the create-screen segments are styled to
        // their defaults, then the dashboard and relay node list load in the background.
        showScreen(SCREEN_LAN_LINK);
        selectCreateMode(false); selectBeginnerProtocol("udp"); selectExpertProtocol("http");
        selectLanRole("host");
        refreshDashboard(false);
        refreshLanNodes();
    }

    /**
     * Switching screens toggles visibility of the four panels and the tab styles, then restarts
     * whichever polling loop belongs to the new screen.
     */
    private void showScreen(int screen) {
        currentScreen = screen;
        boolean tunnels = screen == SCREEN_TUNNELS; boolean lan = screen == SCREEN_LAN_LINK; boolean create = screen == SCREEN_CREATE; boolean lobby = screen == SCREEN_LOBBY;
        findViewById(R.id.screen_tunnels).setVisibility(tunnels ? View.VISIBLE : View.GONE);
        findViewById(R.id.screen_lan_link).setVisibility(lan ? View.VISIBLE : View.GONE);
        findViewById(R.id.screen_create).setVisibility(create ? View.VISIBLE : View.GONE);
        findViewById(R.id.screen_lobby).setVisibility(lobby ? View.VISIBLE : View.GONE);
        setTabSelected(findViewById(R.id.tab_tunnels), tunnels);
        setTabSelected(findViewById(R.id.tab_lan_link), lan);
        setTabSelected(findViewById(R.id.tab_create), create);
        setTabSelected(findViewById(R.id.tab_lobby), lobby);
        // The latency loop is always cancelled first so it never runs twice, and it is re-posted
        // only when the LAN screen is shown with no link starting or running.
        handler.removeCallbacks(nodeLatencyRefreshTask);
        if (lan) {
            renderLanLink();
            if (!lanRunning && !lanStarting) {
                refreshLanNodes();
                handler.postDelayed(nodeLatencyRefreshTask, 2_000);
            }
        }
        // Opening the lobby loads its rooms with a visible loading text, and that call also starts
        // the lobby's 5 second loop.
        if (lobby) refreshLobby(false);
    }

    /**
     * Selected tabs get the foreground color and soft accent background; others are muted on the
     * panel color.
     */
    private void setTabSelected(MaterialButton button, boolean selected) {
        button.setTextColor(ContextCompat.getColor(this, selected ? R.color.foreground : R.color.muted));
        button.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, selected ? R.color.foreground : R.color.muted)));
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, selected ? R.color.accent_soft : R.color.panel)));
    }

    /**
     * Redraws the whole LAN screen from the mirrored service fields; it is called after every
     * status broadcast, role change and screen switch, so it must work from any state.
     */
    private void renderLanLink() {
        if (lanRoomInput == null) return;
        // With no link yet, activeLanRole is "", so host is false and the idle screen uses the
        // join wording.
        boolean host = "host".equals(activeLanRole);
        boolean linkActive = lanRunning || lanStarting;
        // Host side counts as online when this device hosts or the service reports a host present;
        // join side counts as online when this device joins or more than one peer is present.
        // Example: hosting with lanPeerCount 1 gives hostOnline true and joinOnline false.
        boolean hostOnline = lanRunning && (host || lanHostPresent);
        boolean joinOnline = lanRunning && (!host || lanPeerCount > 1);

        MaterialButton nodeMenu = findViewById(R.id.lan_node_menu);
        nodeMenu.setVisibility(View.VISIBLE);
        renderLanNodeButtons();

        MaterialButton hostButton = findViewById(R.id.lan_role_host);
        MaterialButton joinButton = findViewById(R.id.lan_role_join);
        ConnectionLineView hostLine = findViewById(R.id.lan_host_line);
        ConnectionLineView joinLine = findViewById(R.id.lan_join_line);
        hostLine.setContentDescription(getString(hostOnline ? R.string.lan_host_online : R.string.lan_host_offline_label));
        joinLine.setContentDescription(getString(joinOnline ? R.string.lan_join_online : R.string.lan_join_offline));
        // Only one line waits at a time: while starting it is the user's own role, and while
        // running the host line takes priority over the join line.
        boolean hostWaiting = false;
        boolean joinWaiting = false;
        if (lanStarting) {
            hostWaiting = host;
            joinWaiting = !host;
        } else if (lanRunning && !hostOnline) {
            hostWaiting = true;
        } else if (lanRunning && !joinOnline) {
            joinWaiting = true;
        }
        if (hostWaiting) hostLine.setContentDescription(getString(R.string.lan_host_waiting));
        if (joinWaiting) joinLine.setContentDescription(getString(R.string.lan_join_waiting));
        // Line states: 2 = online, 1 = waiting, 0 = offline.
        hostLine.setLineState(hostOnline ? 2 : hostWaiting ? 1 : 0);
        joinLine.setLineState(joinOnline ? 2 : joinWaiting ? 1 : 0);

        // While a link is active only the button of the current role stays enabled.
        hostButton.setEnabled(!linkActive || host);
        joinButton.setEnabled(!linkActive || !host);
        // The running role's button turns into a red close button, and the other role's button is
        // greyed out while any link is starting or running.
        hostButton.setIcon(ContextCompat.getDrawable(this, lanRunning && host ? R.drawable.ic_close : R.drawable.ic_arrow_down));
        joinButton.setIcon(ContextCompat.getDrawable(this, lanRunning && !host ? R.drawable.ic_close : R.drawable.ic_arrow_up));
        boolean hostBusy = linkActive && !host;
        boolean joinBusy = linkActive && host;
        hostButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                lanRunning && host ? R.color.danger : hostBusy ? R.color.lan_disabled : R.color.accent)));
        joinButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                lanRunning && !host ? R.color.danger : joinBusy ? R.color.lan_disabled : R.color.accent)));
        hostButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(this,
                hostBusy ? R.color.lan_disabled_icon : R.color.on_accent)));
        joinButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(this,
                joinBusy ? R.color.lan_disabled_icon : R.color.on_accent)));
        hostButton.setContentDescription(getString(lanRunning && host ? R.string.lan_stop : R.string.lan_create_room));
        joinButton.setContentDescription(getString(lanRunning && !host ? R.string.lan_stop : R.string.lan_join_room));

        // The room field stays clickable while a hosted room with a code is running, so a tap
        // toggles public or private visibility; it is never focusable then, so the code cannot be
        // edited.
        boolean hostRoomReady = lanRunning && host && !activeLanRoom.isEmpty();
        lanRoomInput.setEnabled(!lanStarting && (!lanRunning || hostRoomReady));
        lanRoomInput.setFocusable(!linkActive);
        lanRoomInput.setFocusableInTouchMode(!linkActive);
        lanRoomInput.setClickable(!linkActive || hostRoomReady);
        lanRoomInput.setPublished(hostRoomReady && activeLanPublic);
        TextView visibility = findViewById(R.id.lan_room_visibility);
        visibility.setVisibility(hostRoomReady ? View.VISIBLE : View.GONE);
        if (hostRoomReady) {
            visibility.setText(lanPublicUpdating ? R.string.lan_room_visibility_updating
                    : activeLanPublic ? R.string.lan_room_public : R.string.lan_room_private);
            visibility.setTextColor(ContextCompat.getColor(this, activeLanPublic ? R.color.success : R.color.muted));
            lanRoomInput.setContentDescription(getString(activeLanPublic ? R.string.lan_room_public : R.string.lan_room_private));
        } else {
            lanRoomInput.setContentDescription(getString(R.string.lan_room_title));
        }
        // The role panel is hidden on every render.
        findViewById(R.id.lan_role_panel).setVisibility(View.GONE);
        TextView hostLatency = findViewById(R.id.lan_host_latency);
        TextView joinLatency = findViewById(R.id.lan_join_latency);
        hostLatency.setVisibility(lanRunning && host && lanLatencyMs >= 0 ? View.VISIBLE : View.GONE);
        joinLatency.setVisibility(lanRunning && !host && lanLatencyMs >= 0 ? View.VISIBLE : View.GONE);
        // Both latency labels get the same text and the visibility checks above decide which one
        // shows.
        if (lanLatencyMs >= 0) {
            String text = getString(R.string.lan_latency, lanLatencyMs);
            hostLatency.setText(text);
            joinLatency.setText(text);
        }
        // The field is rewritten only when it differs from the service's room, which avoids
        // resetting the text on every broadcast.
        if (lanRunning && !activeLanRoom.isEmpty() && !activeLanRoom.equals(lanRoomInput.getText().toString())) {
            lanRoomInput.setText(activeLanRoom);
        }
        ((TextView) findViewById(R.id.lan_role_title)).setText(host ? R.string.lan_host_ready_title : R.string.lan_join_ready_title);
        ((TextView) findViewById(R.id.lan_role_detail)).setText(host ? R.string.lan_host_detail : R.string.lan_join_description);
        TextView address = findViewById(R.id.lan_virtual_address);
        address.setText(host ? R.string.lan_host_address : R.string.lan_join_address);
        TextView status = findViewById(R.id.lan_status);
        // Running status priority: a lobby update failure first, then connecting until the relay
        // is ready and a latency exists, then host offline, then waiting for a peer, then
        // reachable with the peer count.
        if (lanRunning) {
            String mode = getString(host ? R.string.lan_host_mode : R.string.lan_join_mode);
            address.setText(getString(R.string.lan_active_address, mode, activeLanIp));
            if ("lobby_update_failed".equals(lanError)) {
                status.setText(R.string.lan_lobby_update_failed);
                status.setTextColor(ContextCompat.getColor(this, R.color.danger));
            } else if (!lanRelayReady || lanLatencyMs < 0) {
                status.setText(getString(R.string.lan_status_connecting, activeLanRoom, mode));
                status.setTextColor(ContextCompat.getColor(this, R.color.muted));
            } else if (!hostOnline) {
                status.setText(R.string.lan_host_offline);
                status.setTextColor(ContextCompat.getColor(this, R.color.danger));
            } else if (!joinOnline) {
                status.setText(getString(R.string.lan_waiting_peer, activeLanRoom));
                status.setTextColor(ContextCompat.getColor(this, R.color.success));
            } else {
                status.setText(getString(R.string.lan_room_reachable, activeLanRoom, lanPeerCount));
                status.setTextColor(ContextCompat.getColor(this, R.color.success));
            }
        } else if (lanStarting) {
            // A host that is starting without a room code yet shows the creating text, since the
            // code only arrives from the service later.
            if (host && activeLanRoom.isEmpty()) status.setText(R.string.lan_status_creating);
            else status.setText(getString(R.string.lan_status_connecting, activeLanRoom,
                    getString(host ? R.string.lan_host_mode : R.string.lan_join_mode)));
            status.setTextColor(ContextCompat.getColor(this, R.color.muted));
        } else if ("room_unavailable".equals(lanError)) {
            status.setText(R.string.lan_room_unavailable);
            status.setTextColor(ContextCompat.getColor(this, R.color.danger));
        } else if ("disconnected_by_admin".equals(lanError)) {
            status.setText(R.string.lan_disconnected_by_admin);
            status.setTextColor(ContextCompat.getColor(this, R.color.danger));
        } else if ("traffic_quota_exceeded".equals(lanError)) {
            status.setText(R.string.lan_traffic_quota_exceeded);
            status.setTextColor(ContextCompat.getColor(this, R.color.danger));
        } else if ("create_failed".equals(lanError)) {
            status.setText(R.string.lan_create_failed);
            status.setTextColor(ContextCompat.getColor(this, R.color.danger));
        } else {
            status.setText(R.string.lan_status_idle);
            status.setTextColor(ContextCompat.getColor(this, R.color.muted));
        }
    }

    /**
     * Loads public rooms and renders them. silent false replaces the empty text with a loading
     * message first. The call cancels any pending lobby timer, so only one 5 second loop exists.
     */
    private void refreshLobby(boolean silent) {
        handler.removeCallbacks(lobbyRefreshTask);
        // An overlapping call or a dead activity only ends the pull-to-refresh spinner.
        if (!canUseUi() || lobbyRefreshInFlight) {
            if (lobbyRefresh != null) lobbyRefresh.setRefreshing(false);
            return;
        }
        lobbyRefreshInFlight = true;
        if (!silent) lobbyEmpty.setText(R.string.loading);
        runBackground(() -> {
            try {
                // A response with no rooms array is shown as an empty lobby rather than an error.
                JSONArray rooms = ApiClient.lanLobby(sessionToken).optJSONArray("rooms");
                runOnActiveUi(() -> renderLobby(rooms == null ? new JSONArray() : rooms));
            } catch (Exception e) {
                runOnActiveUi(() -> {
                    lobbyList.removeAllViews();
                    lobbyEmpty.setVisibility(View.VISIBLE);
                    lobbyEmpty.setText(R.string.lan_lobby_unavailable);
                    // Other failures only show the unavailable text; a 401 also goes through
                    // handleError, which clears the session and returns to login.
                    if (e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).status == 401) handleError(e);
                });
            } finally {
                // Posted after the render or error post, so the in-flight flag is cleared only
                // after the list is updated; the next poll is scheduled only while resumed and
                // still on the lobby screen.
                runOnActiveUi(() -> {
                    lobbyRefreshInFlight = false;
                    lobbyRefresh.setRefreshing(false);
                    if (autoRefreshEnabled && currentScreen == SCREEN_LOBBY)
                        handler.postDelayed(lobbyRefreshTask, 5_000);
                });
            }
        });
    }

    /**
     * Rebuilds the list from scratch; null entries in the array are skipped, while the empty text
     * depends on the raw array length.
     */
    private void renderLobby(JSONArray rooms) {
        lobbyList.removeAllViews();
        lobbyEmpty.setText(R.string.lan_lobby_empty);
        lobbyEmpty.setVisibility(rooms.length() == 0 ? View.VISIBLE : View.GONE);
        for (int index = 0; index < rooms.length(); index++) {
            JSONObject room = rooms.optJSONObject(index);
            if (room != null) lobbyList.addView(createLobbyCard(room));
        }
    }

    /**
     * Builds one lobby card. Capacity defaults to 16 when absent, so a room reporting 16 peers
     * without a capacity shows as full.
     */
    private View createLobbyCard(JSONObject room) {
        String code = room.optString("roomCode");
        int peers = room.optInt("peerCount");
        int capacity = room.optInt("capacity", 16);
        boolean full = peers >= capacity;
        // A room counts as current only while a link is running and its code equals the active
        // room code; a starting link does not highlight it.
        boolean active = lanRunning && code.equals(activeLanRoom);
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(12);
        card.setLayoutParams(cardParams);
        card.setRadius(dp(9)); card.setCardElevation(dp(2)); card.setStrokeWidth(dp(1));
        card.setStrokeColor(ContextCompat.getColor(this, active ? R.color.success : R.color.line));
        card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.panel));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(14), dp(12), dp(14));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        TextView codeText = text(code, 21, true); codeText.setLetterSpacing(0.16f); body.addView(codeText);
        TextView count = text(getString(R.string.lan_lobby_players, peers), 11, false);
        String serverName = room.optString("nodeName", "");
        // When a node name is present, the players text is wrapped in the region format; otherwise
        // only the players text shows.
        if (!serverName.isEmpty()) {
            count.setText(getString(R.string.lan_lobby_region,
                    getString(R.string.lan_lobby_players, peers), serverName));
        }
        count.setTextColor(ContextCompat.getColor(this, R.color.muted));
        count.setPadding(0, dp(4), 0, 0); body.addView(count);
        row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        MaterialButton join = new MaterialButton(this);
        // Label priority is current room, then full, then join.
        join.setText(active ? R.string.lan_lobby_current : full ? R.string.lan_lobby_full : R.string.lan_lobby_join);
        join.setTextSize(11); join.setAllCaps(false); join.setLetterSpacing(0f);
        join.setCornerRadius(dp(18)); join.setMinWidth(0);
        // Joining is allowed only with no link starting or running and free room capacity, and the
        // colors follow the enabled state.
        join.setEnabled(!lanRunning && !lanStarting && !full);
        join.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                join.isEnabled() ? R.color.accent : R.color.lan_disabled)));
        join.setTextColor(ContextCompat.getColor(this,
                join.isEnabled() ? R.color.on_accent : R.color.lan_disabled_icon));
        join.setOnClickListener(v -> joinLobbyRoom(code));
        row.addView(join, new LinearLayout.LayoutParams(dp(82), dp(40)));
        card.addView(row);
        return card;
    }

    /**
     * Joining from the lobby reuses the LAN start path: the code goes into the room field, the
     * role becomes join, and the LAN screen is shown before the start so its status is visible.
     * Codes that are not exactly six digits are ignored.
     */
    private void joinLobbyRoom(String code) {
        if (lanRunning || lanStarting || !code.matches("[0-9]{6}")) return;
        lanRoomInput.setText(code); lanRole = "join"; showScreen(SCREEN_LAN_LINK); startLanVpn();
    }

    private void toggleLanRoomVisibility() {
        // Only the host of a running room with a code can toggle visibility, and not while a
        // previous change is still pending.
        if (!lanRunning || !"host".equals(activeLanRole) || activeLanRoom.isEmpty() || lanPublicUpdating) return;
        Intent intent = new Intent(this, LanVpnService.class);
        intent.setAction("com.jaldanix.vtunnel.LAN_VPN_SET_PUBLIC");
        // Asks the service for the opposite of the current state; the field and label change only
        // when a later status broadcast reports it.
        intent.putExtra("lan_public", !activeLanPublic);
        startService(intent);
    }

    /**
     * The role change is refused while a link runs, and anything other than "join" falls back to
     * host.
     */
    private void selectLanRole(String role) {
        if (lanRunning) return;
        lanRole = "join".equals(role) ? "join" : "host";
        renderLanLink();
    }

    /**
     * Accepts only ids present in the last fetched node list, then sets both LAN and tunnel
     * selection and stores the choice so onCreate restores it.
     */
    private void selectLanNode(String id) {
        if (lanRunning || lanStarting) return;
        boolean available = false;
        for (int index = 0; index < availableLanNodes.length(); index++) {
            JSONObject node = availableLanNodes.optJSONObject(index);
            if (node != null && id.equals(node.optString("id"))) available = true;
        }
        if (!available) return;
        selectedLanNode = id;
        selectedTunnelNode = id;
        lanNodeManuallySelected = true;
        getSharedPreferences(LoginActivity.PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_RELAY_NODE, id).apply();
        renderLanNodeButtons();
    }

    /**
     * While running, the button shows the node the service reports, if any; otherwise it shows the
     * current selection with its measured latency.
     */
    private void renderLanNodeButtons() {
        MaterialButton menu = findViewById(R.id.lan_node_menu);
        if (menu == null) return;
        String node = lanRunning && !activeLanNode.isEmpty() ? activeLanNode : selectedLanNode;
        menu.setText(nodeButtonLabel(node, lanNodeLatencies));
        menu.setEnabled(!lanRunning && !lanStarting);
    }

    /**
     * Fetches relay nodes, probes each one from the background thread, then picks the selection on
     * the UI thread. It is skipped without a session, while a link is starting or running, or
     * while an earlier batch is running.
     */
    private void refreshLanNodes() {
        if (sessionToken == null || sessionToken.isEmpty() || lanRunning || lanStarting || lanNodeRefreshInFlight) return;
        lanNodeRefreshInFlight = true;
        runBackground(() -> {
            try {
                JSONArray nodes = ApiClient.lanNodes(sessionToken).optJSONArray("nodes");
                if (nodes == null) nodes = new JSONArray();
                Map<String, Integer> latencies = new HashMap<>();
                // Probes run one after another, so with two failing nodes and two 900 ms attempts
                // each, the batch can take about 3.6 seconds before anything is published.
                for (int index = 0; index < nodes.length(); index++) {
                    JSONObject node = nodes.optJSONObject(index);
                    if (node != null) latencies.put(node.optString("id"),
                            probeLanNode(node.optString("host"), node.optInt("port", 31_100)));
                }
                JSONArray finalNodes = nodes;
                runOnActiveUi(() -> {
                    lanNodeRefreshInFlight = false;
                    availableLanNodes = finalNodes;
                    lanNodeLatencies.clear();
                    lanNodeLatencies.putAll(latencies);
                    // Fallback is the first listed node, or "asia" for an empty list; any node
                    // with a lower non-negative latency replaces it. Example: asia 80 ms and
                    // americas 45 ms picks americas.
                    JSONObject first = finalNodes.optJSONObject(0);
                    String best = first == null ? "asia" : first.optString("id", "asia");
                    int bestLatency = Integer.MAX_VALUE;
                    boolean selectedAvailable = false;
                    for (int index = 0; index < finalNodes.length(); index++) {
                        JSONObject node = finalNodes.optJSONObject(index);
                        if (node == null) continue;
                        String id = node.optString("id");
                        if (id.equals(selectedLanNode)) selectedAvailable = true;
                        int latency = latencies.getOrDefault(id, -1);
                        if (latency >= 0 && latency < bestLatency) { bestLatency = latency; best = id; }
                    }
                    // Each listed node gets a map entry even when its probe fails, so a manual
                    // choice is kept while the server lists it; otherwise the selection moves to
                    // the best node.
                    if (!lanNodeManuallySelected || !selectedAvailable || !lanNodeLatencies.containsKey(selectedLanNode)) selectedLanNode = best;
                    selectedTunnelNode = selectedLanNode; renderLanNodeButtons();
                });
            } catch (Exception e) {
                Log.w(TAG, "Unable to refresh LAN relay nodes.", e);
                // On failure the old list and latencies stay in place, and only the in-flight flag
                // is cleared so the next loop run can retry.
                runOnActiveUi(() -> { lanNodeRefreshInFlight = false; renderLanNodeButtons(); });
            }
        });
    }

    /**
     * Measures round-trip time in milliseconds to a relay over UDP, or returns -1. Each attempt
     * uses a fresh socket with a 900 ms receive timeout. A timeout or a reply that fails the check
     * moves on to the second attempt, and any other exception ends the probe.
     */
    private int probeLanNode(String host, int port) {
        if (host == null || host.isEmpty() || port < 1) return -1;
        for (int attempt = 0; attempt < 2; attempt++) {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(900);
                // 50-byte ping with an 8-byte random nonce; a valid reply has the same length and 11 at offset 5.
                byte[] request = new byte[50];
                byte[] magic = {'V', 'H', 'L', 'N', 1, 10};
                System.arraycopy(magic, 0, request, 0, magic.length);
                request[40] = 0; request[41] = 8;
                long nonce = ThreadLocalRandom.current().nextLong();
                // The nonce is written big-endian into bytes 42 to 49, most significant byte
                // first.
                for (int index = 0; index < 8; index++) request[42 + index] = (byte) (nonce >>> (56 - index * 8));
                long started = System.nanoTime();
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
                // The 64-byte buffer is larger than the 50-byte request, so a longer reply still
                // arrives and is rejected by the length check.
                DatagramPacket response = new DatagramPacket(new byte[64], 64);
                socket.receive(response);
                byte[] data = response.getData();
                // Elapsed nanoseconds are turned into whole milliseconds with a floor of 1, so a
                // reply under 1 ms still reads as reachable rather than as -1.
                if (response.getLength() == request.length && data[5] == 11)
                    return (int) Math.max(1, (System.nanoTime() - started) / 1_000_000);
            } catch (SocketTimeoutException ignored) {
                // Try again after a lost UDP probe.
            } catch (Exception e) {
                Log.w(TAG, "LAN relay probe failed for " + host, e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Handles taps on the host and join buttons. When idle, it resets the last error, sets the
     * role and starts. Host start clears the room field, so an empty code is sent. Join needs a
     * six-digit code first.
     */
    private void startLanForRole(String role) {
        if (lanStarting) return;
        if (!lanRunning) {
            lanError = "";
            lanRole = "join".equals(role) ? "join" : "host";
            if ("host".equals(lanRole)) lanRoomInput.setText("");
            else if (normalizedRoomCode().isEmpty()) {
                TopSnackbar.show(this, R.string.lan_invalid_room, Snackbar.LENGTH_SHORT);
                lanRoomInput.requestFocus();
                return;
            }
            startLanVpn();
            return;
        }
        // While a link is active, only the button of the current role does anything, and
        // startLanVpn then stops the link.
        if (role.equals(activeLanRole)) startLanVpn();
    }

    /**
     * Toggles the LAN link. When running it sends the stop action. Otherwise it checks the room
     * code, asks for VPN consent if VpnService.prepare returns an intent, and starts directly when
     * consent already exists.
     */
    private void startLanVpn() {
        if (lanRunning) {
            Intent stop = new Intent(this, LanVpnService.class);
            stop.setAction("com.jaldanix.vtunnel.LAN_VPN_STOP");
            startService(stop);
            return;
        }
        String room = normalizedRoomCode();
        if ("join".equals(lanRole) && room.isEmpty()) {
            TopSnackbar.show(this, R.string.lan_invalid_room, Snackbar.LENGTH_SHORT);
            return;
        }
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            TopSnackbar.show(this, R.string.lan_vpn_permission_required, Snackbar.LENGTH_SHORT);
            // The start continues in the vpnPermission callback only when the consent screen
            // returns RESULT_OK.
            vpnPermission.launch(prepare);
            return;
        }
        startLanVpnService();
    }

    /**
     * The room check is repeated here because this also runs from the consent callback, after the
     * field may have changed.
     */
    private void startLanVpnService() {
        String room = normalizedRoomCode();
        if ("join".equals(lanRole) && room.isEmpty()) {
            TopSnackbar.show(this, R.string.lan_invalid_room, Snackbar.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(this, LanVpnService.class);
        intent.setAction("com.jaldanix.vtunnel.LAN_VPN_START");
        intent.putExtra("lan_role", lanRole);
        intent.putExtra("lan_room_code", room);
        // The session token goes with the start intent, together with role, room code and selected
        // relay node.
        intent.putExtra("lan_auth_token", sessionToken);
        intent.putExtra("lan_node_id", selectedLanNode);
        // From Android O on, a background-capable start must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
        TopSnackbar.show(this, R.string.lan_vpn_started, Snackbar.LENGTH_SHORT);
    }

    /**
     * Returns the trimmed room code if it is exactly six ASCII digits, else "". A valid code is
     * written back trimmed with the caret at the end. Example: " 123456 " returns "123456", while
     * "12345" returns "".
     */
    private String normalizedRoomCode() {
        if (lanRoomInput == null) return "";
        String code = lanRoomInput.getText().toString().trim();
        if (!code.matches("[0-9]{6}")) return "";
        lanRoomInput.setText(code);
        lanRoomInput.setSelection(code.length());
        return code;
    }

    /**
     * Despite its name, this only corrects selectedTunnelNode against the dashboard's node list.
     * Example: "americas" with only asia listed becomes "asia"; "asia" with only americas listed
     * becomes "americas"; with an empty list it ends as "asia".
     */
    private void renderTunnelNodeButtons() {
        boolean hasAsia = false;
        boolean hasAmericas = false;
        for (int index = 0; index < availableTunnelNodes.length(); index++) {
            JSONObject node = availableTunnelNodes.optJSONObject(index);
            if (node == null) continue;
            String id = node.optString("id");
            if ("asia".equals(id)) hasAsia = true;
            if ("americas".equals(id)) hasAmericas = true;
        }
        if (!"asia".equals(selectedTunnelNode) && !hasAmericas) selectedTunnelNode = "asia";
        if ("asia".equals(selectedTunnelNode) && !hasAsia && hasAmericas) selectedTunnelNode = "americas";
    }

    /**
     * Opens the node picker below the node button; any previous popup is dismissed first so only
     * one exists.
     */
    private void showNodePicker() {
        if (lanRunning || lanStarting) return;
        if (nodePickerPopup != null) nodePickerPopup.dismiss();

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundResource(R.drawable.panel_bg);
        nodePickerList = new LinearLayout(this);
        nodePickerList.setOrientation(LinearLayout.VERTICAL);
        content.addView(nodePickerList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int width = dp(176);
        // The popup is focusable, so it takes touches and closes on an outside tap; the
        // transparent background lets panel_bg show through.
        nodePickerPopup = new PopupWindow(content, width,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        nodePickerPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        nodePickerPopup.setOutsideTouchable(true);
        nodePickerPopup.setElevation(dp(10));
        nodePickerPopup.setOnDismissListener(() -> {
            nodePickerPopup = null;
            nodePickerList = null;
        });
        renderNodePickerSnapshot();

        MaterialButton anchor = findViewById(R.id.lan_node_menu);
        // The offset lines up the popup's right edge with the button's. Example: a 400 px button
        // and a 352 px popup give an offset of 48 px.
        int horizontalOffset = anchor.getWidth() - width;
        nodePickerPopup.showAsDropDown(anchor, horizontalOffset, dp(2));
    }

    /**
     * Always lists asia then americas, whether or not the server lists them; unlisted nodes show
     * as unavailable and cannot be tapped.
     */
    private void renderNodePickerSnapshot() {
        if (nodePickerList == null) return;
        nodePickerList.removeAllViews();
        addNodePickerItem("asia");
        addNodePickerItem("americas");
    }

    private void addNodePickerItem(String id) {
        boolean available = nodeAvailable(availableLanNodes, id);
        boolean selected = available && id.equals(selectedLanNode);
        Integer measured = lanNodeLatencies.get(id);
        // Status chain: not listed shows unavailable, no probe entry shows checking, a
        // non-negative value shows milliseconds, and a failed probe (-1) shows unavailable.
        String status = !available ? getString(R.string.region_unavailable)
                : measured == null ? getString(R.string.region_checking)
                : measured >= 0 ? getString(R.string.latency_value, measured)
                : getString(R.string.region_unavailable);

        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(12), 0, dp(12), 0);
        item.setClickable(available);
        item.setFocusable(available);
        item.setEnabled(available);
        item.setAlpha(available ? 1f : 0.48f);
        item.setBackgroundColor(ContextCompat.getColor(this, selected ? R.color.accent_soft : R.color.panel));

        TextView name = text((selected ? "✓  " : "") + nodeName(id), 12, selected);
        name.setTextColor(ContextCompat.getColor(this, R.color.foreground));
        item.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView latency = text(status, 11, false);
        latency.setTextColor(ContextCompat.getColor(this, R.color.muted));
        item.addView(latency);
        // selectLanNode checks availability again, so a stale row cannot select a node missing
        // from the list.
        item.setOnClickListener(v -> {
            selectLanNode(id);
            if (nodePickerPopup != null) nodePickerPopup.dismiss();
        });
        nodePickerList.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    }

    private boolean nodeAvailable(JSONArray nodes, String id) {
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject node = nodes.optJSONObject(index);
            if (node != null && id.equals(node.optString("id"))) return true;
        }
        return false;
    }

    /**
     * The latency suffix appears only for a successful probe; for example, americas at 45 ms shows
     * its name, a dot and the 45 ms text.
     */
    private String nodeButtonLabel(String id, Map<String, Integer> latencies) {
        Integer latency = latencies.get(id);
        return nodeName(id) + (latency != null && latency >= 0
                ? " · " + getString(R.string.latency_value, latency) : "");
    }

    private String nodeName(String id) {
        // Any id other than "americas" gets the asia name.
        return getString("americas".equals(id) ? R.string.tunnel_node_americas : R.string.tunnel_node_asia);
    }

    /**
     * Switches between the preset panel and the free-form panel; createTunnel reads expertMode to
     * decide which inputs apply.
     */
    private void selectCreateMode(boolean expert) {
        expertMode = expert;
        findViewById(R.id.beginner_panel).setVisibility(expert ? View.GONE : View.VISIBLE);
        findViewById(R.id.expert_panel).setVisibility(expert ? View.VISIBLE : View.GONE);
        styleSegment(findViewById(R.id.mode_beginner), !expert);
        styleSegment(findViewById(R.id.mode_expert), expert);
    }

    private void selectBeginnerProtocol(String protocol) {
        beginnerProtocol = protocol;
        boolean bedrock = "udp".equals(protocol);
        stylePreset(findViewById(R.id.preset_bedrock), bedrock);
        stylePreset(findViewById(R.id.preset_java), !bedrock);
        ((TextView) findViewById(R.id.preset_summary)).setText(bedrock ? R.string.bedrock_defaults : R.string.java_defaults);
    }

    private void selectExpertProtocol(String protocol) {
        expertProtocol = protocol;
        styleSegment(findViewById(R.id.protocol_http), "http".equals(protocol));
        styleSegment(findViewById(R.id.protocol_tcp), "tcp".equals(protocol));
        styleSegment(findViewById(R.id.protocol_udp), "udp".equals(protocol));
        findViewById(R.id.subdomain_layout).setVisibility("http".equals(protocol) ? View.VISIBLE : View.GONE);
        // Each protocol change overwrites the port field with its default, so a typed port is lost
        // when the protocol button is pressed.
        if (portInput != null) portInput.setText("http".equals(protocol) ? "80" : "tcp".equals(protocol) ? "25565" : "19132");
    }

    private void styleSegment(MaterialButton button, boolean selected) {
        button.setLetterSpacing(0);
        button.setTextColor(ContextCompat.getColor(this, selected ? R.color.foreground : R.color.muted));
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, selected ? R.color.panel : R.color.panel_soft)));
        button.setElevation(selected ? dp(2) : 0);
        button.setStrokeWidth(0);
    }

    private void stylePreset(MaterialButton button, boolean selected) {
        button.setLetterSpacing(0);
        button.setTextColor(ContextCompat.getColor(this, selected ? R.color.foreground : R.color.muted));
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, selected ? R.color.panel : R.color.panel_soft)));
        button.setStrokeWidth(selected ? dp(2) : 0);
        button.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.foreground)));
        button.setIcon(selected ? ContextCompat.getDrawable(this, R.drawable.ic_check) : null);
        button.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.foreground)));
    }

    /**
     * Loads account, usage, tunnel capacity and tunnels. A call while one is in flight only stops
     * the pull spinner. silent false shows the loading bar unless the pull spinner is already
     * visible.
     */
    private void refreshDashboard(boolean silent) {
        handler.removeCallbacks(refreshTask);
        if (!canUseUi()) return;
        if (dashboardRefreshInFlight) {
            stopPullRefresh();
            return;
        }
        dashboardRefreshInFlight = true;
        if (!silent && (tunnelRefresh == null || !tunnelRefresh.isRefreshing())) loading.setVisibility(View.VISIBLE);
        runBackground(() -> {
            try {
                JSONObject dashboard = ApiClient.dashboard(sessionToken);
                runOnActiveUi(() -> renderDashboard(dashboard));
            } catch (Exception e) {
                runOnActiveUi(() -> handleError(e));
            } finally {
                // Runs after the render or error post, so the flag clears after the screen is
                // updated; the next 5 second reload is scheduled only while resumed.
                runOnActiveUi(() -> {
                    dashboardRefreshInFlight = false;
                    stopPullRefresh();
                    if (autoRefreshEnabled && canUseUi()) {
                        handler.postDelayed(refreshTask, 5_000);
                    }
                });
            }
        });
    }

    private void renderDashboard(JSONObject dashboard) {
        loading.setVisibility(View.GONE);
        JSONObject user = dashboard.optJSONObject("user");
        if (user != null) {
            String email = user.optString("email");
            ((TextView) findViewById(R.id.account_name)).setText(email);
        }

        JSONObject usage = dashboard.optJSONObject("usage");
        if (usage != null) {
            long totalBytes = usage.optLong("totalBytes");
            long limitBytes = usage.optLong("limitBytes");
            long remainingBytes = usage.optLong("remainingBytes");
            // Usage percent is capped at 100, and a zero or missing limit gives 0. Example: 300 MB
            // used of 1000 MB gives 30.
            int progress = limitBytes > 0
                    ? (int) Math.min(100, (totalBytes * 100) / limitBytes)
                    : 0;
            usageRemaining.setText(formatBytes(remainingBytes));
            usageProgress.setProgress(progress);
            usageDetail.setText(getString(
                    R.string.usage_detail,
                    formatBytes(totalBytes),
                    formatBytes(limitBytes)));
            usageProgress.setProgressTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(
                            this,
                            usage.optBoolean("exceeded") ? R.color.danger : R.color.foreground)));
        }

        JSONArray tunnels = dashboard.optJSONArray("tunnels");
        // Missing arrays become empty ones, so later loops and the receiver's redraw never see
        // null.
        currentTunnels = tunnels == null ? new JSONArray() : tunnels;
        JSONArray nodes = dashboard.optJSONArray("tunnelNodes");
        availableTunnelNodes = nodes == null ? new JSONArray() : nodes;
        renderTunnelNodeButtons();
        JSONObject capacity = dashboard.optJSONObject("tunnelCapacity");
        if (capacity != null) {
            int used = capacity.optInt("used");
            int limit = capacity.optInt("limit");
            int available = capacity.optInt("available");
            // Same capping as usage. Example: 3 of 5 tunnels used gives 60, and a limit of 0 gives
            // 0.
            int progress = limit > 0 ? Math.min(100, used * 100 / limit) : 0;
            tunnelCapacityAvailable.setText(String.valueOf(available));
            tunnelCapacityProgress.setProgress(progress);
            tunnelCapacityDetail.setText(getString(
                    R.string.tunnel_capacity_detail,
                    used,
                    limit));
        }
        renderTunnels(currentTunnels);
    }

    /**
     * Rebuilds every card; the receiver also calls this with the stored list to move the connected
     * highlight after a status change.
     */
    private void renderTunnels(JSONArray tunnels) {
        tunnelList.removeAllViews();
        emptyState.setVisibility(tunnels.length() == 0 ? View.VISIBLE : View.GONE);
        for (int index = 0; index < tunnels.length(); index++) {
            JSONObject tunnel = tunnels.optJSONObject(index);
            if (tunnel != null) tunnelList.addView(createTunnelCard(tunnel));
        }
    }

    /**
     * Builds one tunnel card. The connected state is fixed when the card is built, so the button's
     * action stays with it until the next redraw.
     */
    private View createTunnelCard(JSONObject tunnel) {
        String id = tunnel.optString("id");
        boolean active = running && id.equals(activeTunnelId);

        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        card.setLayoutParams(params);
        card.setRadius(dp(8));
        card.setCardElevation(dp(2));
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(ContextCompat.getColor(this, active ? R.color.success : R.color.line));
        card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.panel));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(15), dp(16), dp(12));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The scheme is stripped for display, and this shortened text is also the name shown in
        // the delete dialog.
        TextView publicUrl = text(tunnel.optString("publicUrl").replaceFirst("^[a-z]+://", ""), 13, true);
        publicUrl.setEllipsize(TextUtils.TruncateAt.END);
        publicUrl.setMaxLines(1);
        top.addView(publicUrl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (active) {
            TextView latency = text(activeLatencyMs >= 0
                    ? getString(R.string.latency_value, activeLatencyMs)
                    : getString(R.string.measuring_latency), 10, false);
            latency.setTextColor(ContextCompat.getColor(this, R.color.success));
            latency.setBackgroundResource(R.drawable.status_online);
            latency.setPadding(dp(8), dp(4), dp(8), dp(4));
            top.addView(latency);
        }
        column.addView(top);

        TextView subtitle = text(
                tunnel.optString("protocol").toUpperCase(Locale.ROOT)
                        + "  ·  "
                        + (tunnel.optString("nodeId", "asia").equals("americas")
                        ? getString(R.string.tunnel_node_americas)
                        : getString(R.string.tunnel_node_asia))
                        + "  ·  "
                        + tunnel.optString("targetHost")
                        + ":"
                        + tunnel.optInt("targetPort"),
                11,
                false);
        subtitle.setTextColor(ContextCompat.getColor(this, R.color.muted));
        subtitle.setPadding(0, dp(5), 0, dp(11));
        column.addView(subtitle);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        MaterialButton connect = button(getString(active ? R.string.disconnect : R.string.connect), active);
        MaterialButton delete = button(getString(R.string.delete), false);
        delete.setTextColor(ContextCompat.getColor(this, R.color.danger));
        actions.addView(connect);
        actions.addView(delete);
        column.addView(actions);
        card.addView(column);

        String name = publicUrl.getText().toString();
        connect.setOnClickListener(v -> {
            if (active) stopTunnel(id);
            else connectTunnel(id, connect);
        });
        delete.setOnClickListener(v -> confirmDelete(id, name));
        return card;
    }

    /**
     * Shared text factory: size in sp, foreground color, kerning on, and a sans-serif typeface
     * that is bold or normal.
     */
    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(this, R.color.foreground));
        view.setFontFeatureSettings("kern");
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Primary buttons use the filled Material style with foreground tint and white text; others
     * use the outlined style. Weight 1 gives equal widths in a row.
     */
    private MaterialButton button(String label, boolean primary) {
        MaterialButton button = new MaterialButton(this, null, primary
                ? com.google.android.material.R.attr.materialButtonStyle
                : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(38), 1);
        params.setMarginEnd(dp(8));
        button.setLayoutParams(params);
        button.setText(label);
        button.setTextSize(11);
        button.setAllCaps(false);
        button.setLetterSpacing(0);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setCornerRadius(dp(6));
        if (primary) {
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.foreground)));
            button.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        return button;
    }

    /**
     * A tunnel connect needs notifications enabled. Otherwise the tunnel and button are stored and
     * either the runtime permission (Android 13 and later, if not granted) or the settings dialog
     * is shown, and a launcher callback resumes the connect.
     */
    private void connectTunnel(String tunnelId, MaterialButton button) {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            pendingTunnelId = tunnelId;
            pendingConnectButton = button;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                showNotificationSettings();
            }
            return;
        }
        connectTunnelInternal(tunnelId, button);
    }

    /**
     * Fetches the tunnel's config, reads serverAddr and serverPort from it for the service extras,
     * and starts TunnelService. The button is always put back to connect afterwards; the connected
     * state shows up only when a status broadcast redraws the cards.
     */
    private void connectTunnelInternal(String tunnelId, MaterialButton button) {
        button.setEnabled(false);
        button.setText(R.string.connecting);
        Log.i(TAG, "Fetching protected config for tunnel=" + shortId(tunnelId));
        runBackground(() -> {
            try {
                JSONObject response = ApiClient.tunnelConfig(sessionToken, tunnelId);
                String config = response.getString("config");
                String serverHost = configValue(config, "serverAddr");
                // A missing or non-numeric port gives 0 through parseInt rather than an exception.
                int serverPort = parseInt(configValue(config, "serverPort"));
                Log.i(TAG, "Config loaded for tunnel=" + shortId(tunnelId) + " endpoint=" + serverHost + ":" + serverPort);

                // Stop any running native frpc instance before starting this tunnel.
                new FrpcBridge().nativeStop();

                Intent service = new Intent(this, TunnelService.class);
                service.setAction("com.jaldanix.vtunnel.START");
                service.putExtra("config", config);
                service.putExtra("tunnel_id", tunnelId);
                service.putExtra("server_host", serverHost);
                service.putExtra("server_port", serverPort);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
                else startService(service);
            } catch (Exception e) {
                Log.e(TAG, "Connect failed for tunnel=" + shortId(tunnelId), e);
                runOnActiveUi(() -> handleError(e));
            } finally {
                runOnActiveUi(() -> {
                    button.setEnabled(true);
                    button.setText(R.string.connect);
                });
            }
        });
    }

    /**
     * Both pending values are cleared together so the launcher callbacks never see only one of
     * them.
     */
    private void clearPendingConnection() {
        pendingTunnelId = null;
        pendingConnectButton = null;
    }

    /**
     * Cancel drops the pending connect; the settings button opens this app's notification
     * settings, and notificationSettings checks again on return.
     */
    private void showNotificationSettings() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notification_permission_title)
                .setMessage(R.string.notification_permission_required)
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        clearPendingConnection())
                .setPositiveButton(R.string.open_settings, (dialog, which) -> {
                    Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    settings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    notificationSettings.launch(settings);
                })
                .show();
    }

    /**
     * Stop is sent with a plain startService, and the card state changes when the service
     * broadcasts.
     */
    private void stopTunnel(String tunnelId) {
        Intent service = new Intent(this, TunnelService.class);
        service.setAction("com.jaldanix.vtunnel.STOP");
        service.putExtra("tunnel_id", tunnelId);
        startService(service);
    }

    private void createTunnel() {
        String targetHost = "127.0.0.1";
        String protocol = beginnerProtocol;
        String subdomain = "";
        int port = "udp".equals(beginnerProtocol) ? 19132 : 25565;
        if (expertMode) {
            protocol = expertProtocol;
            targetHost = hostInput.getText().toString().trim();
            subdomain = "http".equals(protocol) ? subdomainInput.getText().toString().trim() : "";
            port = parseInt(portInput.getText().toString());
            // Host may hold only letters, digits, dots and hyphens, and the port must be 1 to
            // 65535; a non-numeric port reads as 0 and fails here.
            if (targetHost.isEmpty() || !targetHost.matches("[a-zA-Z0-9.-]+") || port < 1 || port > 65535) {
                TopSnackbar.show(this, R.string.invalid_tunnel_fields, Snackbar.LENGTH_SHORT);
                return;
            }
            // An optional subdomain is lowercase letters, digits and hyphens, starting and ending
            // with a letter or digit, and is 1 or 3 to 32 characters long. Example: "a" and
            // "my-srv" pass; "ab" and "-x" fail.
            if (!subdomain.isEmpty() && !subdomain.matches("[a-z0-9](?:[a-z0-9-]{1,30}[a-z0-9])?")) {
                TopSnackbar.show(this, R.string.invalid_subdomain, Snackbar.LENGTH_SHORT);
                return;
            }
        }

        MaterialButton button = findViewById(R.id.btn_create);
        String finalProtocol = protocol;
        String finalTargetHost = targetHost;
        int finalPort = port;
        String finalSubdomain = subdomain;
        String finalTunnelNode = selectedTunnelNode;
        button.setEnabled(false); button.setText(R.string.creating);
        runBackground(() -> {
            try {
                ApiClient.createTunnel(sessionToken, finalProtocol, finalTargetHost,
                        finalPort, finalSubdomain, finalTunnelNode);
                runOnActiveUi(() -> {
                    // On success the app switches to the tunnels tab and reloads so the new tunnel
                    // appears.
                    showScreen(SCREEN_TUNNELS); toast(R.string.tunnel_created); refreshDashboard(false);
                });
            } catch (Exception e) { runOnActiveUi(() -> handleError(e)); }
            finally { runOnActiveUi(() -> { button.setEnabled(true); button.setText(R.string.create_tunnel); }); }
        });
    }

    private void confirmDelete(String tunnelId, String name) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete_tunnel)
                .setMessage(getString(R.string.delete_tunnel_confirm, name))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteTunnel(tunnelId))
                .show();
    }

    /**
     * A tunnel that is connected is stopped before the server delete is sent, and the list is
     * reloaded on success.
     */
    private void deleteTunnel(String tunnelId) {
        if (running && tunnelId.equals(activeTunnelId)) stopTunnel(tunnelId);
        runBackground(() -> {
            try {
                ApiClient.deleteTunnel(sessionToken, tunnelId);
                runOnActiveUi(() -> { toast(R.string.tunnel_deleted); refreshDashboard(false); });
            } catch (Exception e) { runOnActiveUi(() -> handleError(e)); }
        });
    }

    /**
     * Drops the task once the activity is finishing. A shut-down executor, or one that rejects the
     * task, is replaced by a new single-thread executor.
     */
    private void runBackground(Runnable task) {
        if (!canUseUi()) return;
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            if (!canUseUi()) return;
            Log.w(TAG, "Background executor rejected a task; recreating executor.", e);
            executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
        }
    }

    /**
     * UI state is checked when posting and again when running, since the activity can finish while
     * the task waits in the main queue.
     */
    private void runOnActiveUi(Runnable task) {
        if (!canUseUi()) return;
        runOnUiThread(() -> {
            if (canUseUi()) {
                task.run();
            }
        });
    }

    /**
     * The destroyed flag is set in onDestroy, before the framework's isDestroyed becomes true.
     */
    private boolean canUseUi() {
        return !destroyed && !isFinishing() && !isDestroyed();
    }

    /**
     * A 401 clears the stored session and returns to login. Other API errors show the server's
     * message, and non-API errors show the generic network text.
     */
    private void handleError(Exception e) {
        loading.setVisibility(View.GONE);
        stopPullRefresh();
        if (e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).status == 401) {
            new SecureSession(this).clear(); returnToLogin(); return;
        }
        TopSnackbar.show(this, e instanceof ApiClient.ApiException ? e.getMessage() : getString(R.string.network_error), Snackbar.LENGTH_LONG);
    }

    private void confirmLogout() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.logout, (dialog, which) -> {
                    // Stops the active tunnel and LAN link before the session is cleared.
                    if (running) stopTunnel(activeTunnelId);
                    // A starting link is stopped too, not just a running one.
                    if (lanRunning || lanStarting) startService(new Intent(this, LanVpnService.class).setAction("com.jaldanix.vtunnel.LAN_VPN_STOP"));
                    new SecureSession(this).clear(); returnToLogin();
                })
                .show();
    }

    /**
     * Returns the value of the first line that starts with the key followed by a space or "=",
     * with one pair of surrounding quotes removed, or "" if no line matches. Example: serverPort =
     * 7000 gives "7000". The space-or-equals check keeps a longer key that starts with the same
     * text from matching.
     */
    private String configValue(String config, String key) {
        for (String line : config.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(key + " ") || trimmed.startsWith(key + "=")) {
                String value = trimmed.substring(trimmed.indexOf('=') + 1).trim();
                return value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2
                        ? value.substring(1, value.length() - 1)
                        : value;
            }
        }
        return "";
    }

    /**
     * Non-numeric text gives 0, which the callers treat as an invalid port.
     */
    private int parseInt(String value) {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException ignored) { return 0; }
    }

    private void stopPullRefresh() {
        if (tunnelRefresh != null && tunnelRefresh.isRefreshing()) tunnelRefresh.setRefreshing(false);
    }

    /**
     * Only the first 8 characters of an id go into log lines.
     */
    private String shortId(String tunnelId) {
        if (tunnelId == null) return "unknown";
        return tunnelId.substring(0, Math.min(8, tunnelId.length()));
    }

    /**
     * CLEAR_TOP with NEW_TASK brings login to the front and removes activities above it, and
     * finish removes this one.
     */
    private void returnToLogin() {
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private void showLanguagePicker() {
        // The tags and display names are parallel arrays matched by index; an unknown stored tag
        // preselects English at index 0.
        String[] tags = {"en", "zh-CN", "zh-TW", "es", "pt-BR", "id", "ja", "ko"};
        String[] names = {"English", "简体中文", "繁體中文", "Español", "Português (Brasil)",
                "Bahasa Indonesia", "日本語", "한국어"};
        String current = getSharedPreferences(LoginActivity.PREFS_NAME, MODE_PRIVATE).getString(LoginActivity.PREF_LANGUAGE, "en");
        int selected = 0;
        for (int index = 0; index < tags.length; index++) if (tags[index].equals(current)) { selected = index; break; }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.language_title)
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    // The tag is saved before the locale is applied, so attachBaseContext and
                    // onCreate read the new language after recreate.
                    getSharedPreferences(LoginActivity.PREFS_NAME, MODE_PRIVATE).edit().putString(LoginActivity.PREF_LANGUAGE, tags[which]).apply();
                    dialog.dismiss();
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tags[which]));
                    recreate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void updateLanguageButton(MaterialButton button, String language) {
        button.setContentDescription(getString(R.string.language_title));
    }
    /**
     * Binary units with Locale.US formatting. Example: 1536 gives "1.5 KB", 1073741824 gives "1.00
     * GB", and 500 gives "500 B".
     */
    private String formatBytes(long bytes) {
        if (bytes >= 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2f GB", bytes / (1024d * 1024d * 1024d));
        }
        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024d * 1024d));
        }
        if (bytes >= 1024L) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024d);
        }
        return bytes + " B";
    }

    /**
     * Converts dp to pixels with rounding; for example, 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(int resource) {
        TopSnackbar.show(this, resource, Snackbar.LENGTH_SHORT);
    }

    /**
     * Launchers are created as field initializers because registerForActivityResult must run
     * before the activity starts.
     */
    private final ActivityResultLauncher<Intent> vpnPermission = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) startLanVpnService();
            });

    @Override
    protected void onResume() {
        // Clearing destroyed here re-enables background work and UI posts when the activity
        // returns.
        super.onResume();
        destroyed = false;
        autoRefreshEnabled = true;
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("com.jaldanix.vtunnel.STATUS_UPDATE");
            filter.addAction("com.jaldanix.vtunnel.LAN_VPN_STATUS");
            // The receiver is not exported, so only broadcasts from inside the app reach it; the
            // flag stops a second registration.
            ContextCompat.registerReceiver(this, tunnelReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        // Both services are asked for their current state, since broadcasts sent while the
        // receiver was unregistered during pause were missed.
        Intent query = new Intent(this, TunnelService.class);
        query.setAction("com.jaldanix.vtunnel.QUERY");
        startService(query);
        Intent lanQuery = new Intent(this, LanVpnService.class);
        lanQuery.setAction("com.jaldanix.vtunnel.LAN_VPN_QUERY");
        startService(lanQuery);
        // A silent reload also restarts the 5 second dashboard loop, which onPause stopped.
        refreshDashboard(true);
        handler.removeCallbacks(nodeLatencyRefreshTask);
        if (currentScreen == SCREEN_LAN_LINK) {
            refreshLanNodes();
            handler.postDelayed(nodeLatencyRefreshTask, 2_000);
        }
        if (currentScreen == SCREEN_LOBBY) refreshLobby(true);
    }

    @Override
    protected void onPause() {
        // All three polling loops stop and the receiver is removed, so nothing refreshes while the
        // activity is not in the foreground.
        autoRefreshEnabled = false;
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(lobbyRefreshTask);
        handler.removeCallbacks(nodeLatencyRefreshTask);
        if (receiverRegistered) {
            unregisterReceiver(tunnelReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first so any late runOnActiveUi or runBackground call is dropped; shutdownNow
        // interrupts the running job and discards queued ones.
        destroyed = true;
        autoRefreshEnabled = false;
        executor.shutdownNow();
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(lobbyRefreshTask);
        handler.removeCallbacks(nodeLatencyRefreshTask);
        if (nodePickerPopup != null) nodePickerPopup.dismiss();
        if (receiverRegistered) {
            unregisterReceiver(tunnelReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * After returning from notification settings, the pending connect continues only if
     * notifications are now on; otherwise it is dropped with a notice.
     */
    private final ActivityResultLauncher<Intent> notificationSettings =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                String tunnelId = pendingTunnelId; MaterialButton button = pendingConnectButton;
                if (NotificationManagerCompat.from(this).areNotificationsEnabled()
                        && tunnelId != null && button != null) {
                    clearPendingConnection();
                    connectTunnelInternal(tunnelId, button);
                    return;
                }
                clearPendingConnection();
                TopSnackbar.show(this, R.string.notification_permission_required,
                        Snackbar.LENGTH_LONG);
            });

    /**
     * A granted permission resumes the pending connect; a denial, or a grant with nothing pending,
     * falls back to the settings dialog.
     */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                Log.i(TAG, "Notification permission granted=" + granted);
                if (granted) {
                    String tunnelId = pendingTunnelId;
                    MaterialButton button = pendingConnectButton;
                    if (tunnelId != null && button != null) {
                        clearPendingConnection();
                        connectTunnelInternal(tunnelId, button);
                        return;
                    }
                }
                showNotificationSettings();
            });

    /**
     * Copies service state into fields and redraws. Tunnel updates redraw cards from the cached
     * list. LAN updates redraw the LAN screen and restart the latency loop when the link has ended
     * and the LAN screen is visible.
     */
    private final BroadcastReceiver tunnelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jaldanix.vtunnel.STATUS_UPDATE".equals(intent.getAction())) {
                running = intent.getBooleanExtra("running", false);
                activeTunnelId = intent.getStringExtra("tunnel_id");
                // Missing extras read as not running and -1 latency, so a bare status intent shows
                // no connected tunnel.
                activeLatencyMs = intent.getIntExtra("latency_ms", -1);
                renderTunnels(currentTunnels);
            } else if ("com.jaldanix.vtunnel.LAN_VPN_STATUS".equals(intent.getAction())) {
                lanRunning = intent.getBooleanExtra("lan_running", false);
                lanStarting = intent.getBooleanExtra("lan_starting", false);
                lanRelayReady = intent.getBooleanExtra("lan_relay_ready", false);
                activeLanRole = intent.getStringExtra("lan_role");
                activeLanRoom = intent.getStringExtra("lan_room_code");
                activeLanIp = intent.getStringExtra("lan_virtual_ip");
                lanError = intent.getStringExtra("lan_error");
                lanLatencyMs = intent.getIntExtra("lan_latency_ms", -1);
                lanPeerCount = intent.getIntExtra("lan_peer_count", 0);
                lanHostPresent = intent.getBooleanExtra("lan_host_present", false);
                activeLanPublic = intent.getBooleanExtra("lan_public", false);
                lanPublicUpdating = intent.getBooleanExtra("lan_public_updating", false);
                activeLanNode = intent.getStringExtra("lan_node_id");
                // String extras can be null when absent, and the render code calls isEmpty and
                // equals on them, so each is turned into "".
                if (activeLanRole == null) activeLanRole = "";
                if (activeLanRoom == null) activeLanRoom = "";
                if (activeLanIp == null) activeLanIp = "";
                if (lanError == null) lanError = "";
                if (activeLanNode == null) activeLanNode = "";
                renderLanLink();
                // The loop is cancelled first so repeated broadcasts do not stack extra 2 second
                // timers.
                handler.removeCallbacks(nodeLatencyRefreshTask);
                if (currentScreen == SCREEN_LAN_LINK && !lanRunning && !lanStarting)
                    handler.postDelayed(nodeLatencyRefreshTask, 2_000);
            }
        }
    };
}
