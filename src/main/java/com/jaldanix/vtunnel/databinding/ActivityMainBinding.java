/*
 * Turns the views of the activity_main layout into a single object with one typed final field per
 * required view. The static inflate methods inflate the layout, optionally add it to a parent, and
 * hand the root to bind. bind looks up each id under that root in a fixed order and stops at the
 * first id it cannot find, throwing a NullPointerException that names that id. Only when every
 * lookup succeeds does it call the private constructor, which stores each view once; the fields
 * are never reassigned afterwards.
 */
package com.jaldanix.vtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jaldanix.vtunnel.ConnectionLineView;
import com.jaldanix.vtunnel.R;
import com.jaldanix.vtunnel.RoomCodeView;

/**
 * Immutable holder for the views of one inflated activity_main tree; a new instance comes only
 * from inflate or bind, since the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; it is the same LinearLayout object that the public field root
   * also holds.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountName;

  @NonNull
  public final LinearLayout beginnerPanel;

  @NonNull
  public final MaterialButton btnCreate;

  @NonNull
  public final MaterialButton btnLanguage;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final LinearLayout expertPanel;

  @NonNull
  public final TextInputEditText inputHost;

  /**
   * Declared with the app's own RoomCodeView type, so the view at input_lan_room must be that
   * class or a subclass, or the typed lookup in bind fails with a ClassCastException.
   */
  @NonNull
  public final RoomCodeView inputLanRoom;

  @NonNull
  public final TextInputEditText inputPort;

  @NonNull
  public final TextInputEditText inputSubdomain;

  @NonNull
  public final TextView lanHostLatency;

  /**
   * Like lanJoinLine, typed as ConnectionLineView; the layout must place that view class at the
   * matching id for the cast in bind to succeed.
   */
  @NonNull
  public final ConnectionLineView lanHostLine;

  @NonNull
  public final TextView lanJoinLatency;

  @NonNull
  public final ConnectionLineView lanJoinLine;

  @NonNull
  public final MaterialButton lanNodeMenu;

  @NonNull
  public final TextView lanRoleDetail;

  @NonNull
  public final MaterialButton lanRoleHost;

  @NonNull
  public final MaterialButton lanRoleJoin;

  @NonNull
  public final LinearLayout lanRolePanel;

  @NonNull
  public final TextView lanRoleTitle;

  @NonNull
  public final TextView lanRoomHelp;

  @NonNull
  public final TextView lanRoomVisibility;

  @NonNull
  public final TextView lanStatus;

  @NonNull
  public final TextView lanVirtualAddress;

  /**
   * A ProgressBar field; bind requires a ProgressBar or subclass at the loading id, as it does for
   * the other two progress fields.
   */
  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView lobbyEmpty;

  @NonNull
  public final LinearLayout lobbyList;

  @NonNull
  public final MaterialButton modeBeginner;

  @NonNull
  public final MaterialButton modeExpert;

  @NonNull
  public final MaterialButton presetBedrock;

  @NonNull
  public final MaterialButton presetJava;

  @NonNull
  public final TextView presetSummary;

  @NonNull
  public final MaterialButton protocolHttp;

  @NonNull
  public final MaterialButton protocolTcp;

  @NonNull
  public final MaterialButton protocolUdp;

  /**
   * Holds the same object as rootView, because bind passes one root reference for both constructor
   * arguments.
   */
  @NonNull
  public final LinearLayout root;

  /**
   * The screen fields use two container types, NestedScrollView and SwipeRefreshLayout; each id
   * must match its declared type exactly or a subclass, or bind throws when it assigns the lookup
   * result.
   */
  @NonNull
  public final NestedScrollView screenCreate;

  @NonNull
  public final NestedScrollView screenLanLink;

  @NonNull
  public final SwipeRefreshLayout screenLobby;

  @NonNull
  public final SwipeRefreshLayout screenTunnels;

  @NonNull
  public final TextInputLayout subdomainLayout;

  @NonNull
  public final MaterialButton tabCreate;

  @NonNull
  public final MaterialButton tabLanLink;

  @NonNull
  public final MaterialButton tabLobby;

  @NonNull
  public final MaterialButton tabTunnels;

  @NonNull
  public final TextView tunnelCapacityAvailable;

  @NonNull
  public final TextView tunnelCapacityDetail;

  @NonNull
  public final ProgressBar tunnelCapacityProgress;

  @NonNull
  public final LinearLayout tunnelList;

  @NonNull
  public final NestedScrollView tunnelScroll;

  @NonNull
  public final TextView usageDetail;

  @NonNull
  public final ProgressBar usageProgress;

  @NonNull
  public final TextView usageRemaining;

  /**
   * Only bind calls this constructor, after it has checked every view for null. The parameters
   * follow the same order as the fields. Several share a type, such as the many TextView and
   * MaterialButton arguments, so swapping two of them in the call still compiles but silently
   * binds each field to the wrong view.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView accountName,
      @NonNull LinearLayout beginnerPanel, @NonNull MaterialButton btnCreate,
      @NonNull MaterialButton btnLanguage, @NonNull MaterialButton btnLogout,
      @NonNull TextView emptyState, @NonNull LinearLayout expertPanel,
      @NonNull TextInputEditText inputHost, @NonNull RoomCodeView inputLanRoom,
      @NonNull TextInputEditText inputPort, @NonNull TextInputEditText inputSubdomain,
      @NonNull TextView lanHostLatency, @NonNull ConnectionLineView lanHostLine,
      @NonNull TextView lanJoinLatency, @NonNull ConnectionLineView lanJoinLine,
      @NonNull MaterialButton lanNodeMenu, @NonNull TextView lanRoleDetail,
      @NonNull MaterialButton lanRoleHost, @NonNull MaterialButton lanRoleJoin,
      @NonNull LinearLayout lanRolePanel, @NonNull TextView lanRoleTitle,
      @NonNull TextView lanRoomHelp, @NonNull TextView lanRoomVisibility,
      @NonNull TextView lanStatus, @NonNull TextView lanVirtualAddress, @NonNull ProgressBar loading,
      @NonNull TextView lobbyEmpty, @NonNull LinearLayout lobbyList,
      @NonNull MaterialButton modeBeginner, @NonNull MaterialButton modeExpert,
      @NonNull MaterialButton presetBedrock, @NonNull MaterialButton presetJava,
      @NonNull TextView presetSummary, @NonNull MaterialButton protocolHttp,
      @NonNull MaterialButton protocolTcp, @NonNull MaterialButton protocolUdp,
      @NonNull LinearLayout root, @NonNull NestedScrollView screenCreate,
      @NonNull NestedScrollView screenLanLink, @NonNull SwipeRefreshLayout screenLobby,
      @NonNull SwipeRefreshLayout screenTunnels, @NonNull TextInputLayout subdomainLayout,
      @NonNull MaterialButton tabCreate, @NonNull MaterialButton tabLanLink,
      @NonNull MaterialButton tabLobby, @NonNull MaterialButton tabTunnels,
      @NonNull TextView tunnelCapacityAvailable, @NonNull TextView tunnelCapacityDetail,
      @NonNull ProgressBar tunnelCapacityProgress, @NonNull LinearLayout tunnelList,
      @NonNull NestedScrollView tunnelScroll, @NonNull TextView usageDetail,
      @NonNull ProgressBar usageProgress, @NonNull TextView usageRemaining) {
    // rootView and the later root assignment receive the same reference, which keeps getRoot and
    // the public root field pointing at one view.
    this.rootView = rootView;
    this.accountName = accountName;
    this.beginnerPanel = beginnerPanel;
    this.btnCreate = btnCreate;
    this.btnLanguage = btnLanguage;
    this.btnLogout = btnLogout;
    this.emptyState = emptyState;
    this.expertPanel = expertPanel;
    this.inputHost = inputHost;
    this.inputLanRoom = inputLanRoom;
    this.inputPort = inputPort;
    this.inputSubdomain = inputSubdomain;
    this.lanHostLatency = lanHostLatency;
    this.lanHostLine = lanHostLine;
    this.lanJoinLatency = lanJoinLatency;
    this.lanJoinLine = lanJoinLine;
    this.lanNodeMenu = lanNodeMenu;
    this.lanRoleDetail = lanRoleDetail;
    this.lanRoleHost = lanRoleHost;
    this.lanRoleJoin = lanRoleJoin;
    this.lanRolePanel = lanRolePanel;
    this.lanRoleTitle = lanRoleTitle;
    this.lanRoomHelp = lanRoomHelp;
    this.lanRoomVisibility = lanRoomVisibility;
    this.lanStatus = lanStatus;
    this.lanVirtualAddress = lanVirtualAddress;
    this.loading = loading;
    this.lobbyEmpty = lobbyEmpty;
    this.lobbyList = lobbyList;
    this.modeBeginner = modeBeginner;
    this.modeExpert = modeExpert;
    this.presetBedrock = presetBedrock;
    this.presetJava = presetJava;
    this.presetSummary = presetSummary;
    this.protocolHttp = protocolHttp;
    this.protocolTcp = protocolTcp;
    this.protocolUdp = protocolUdp;
    // Same object as rootView; kept as a separate public field so callers can reach the root with
    // its concrete LinearLayout type.
    this.root = root;
    this.screenCreate = screenCreate;
    this.screenLanLink = screenLanLink;
    this.screenLobby = screenLobby;
    this.screenTunnels = screenTunnels;
    this.subdomainLayout = subdomainLayout;
    this.tabCreate = tabCreate;
    this.tabLanLink = tabLanLink;
    this.tabLobby = tabLobby;
    this.tabTunnels = tabTunnels;
    this.tunnelCapacityAvailable = tunnelCapacityAvailable;
    this.tunnelCapacityDetail = tunnelCapacityDetail;
    this.tunnelCapacityProgress = tunnelCapacityProgress;
    this.tunnelList = tunnelList;
    this.tunnelScroll = tunnelScroll;
    this.usageDetail = usageDetail;
    this.usageProgress = usageProgress;
    this.usageRemaining = usageRemaining;
  }

  /**
   * Satisfies ViewBinding. It returns the stored root without a lookup, and the narrowed
   * LinearLayout return type spares callers a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent and no attaching; the inflated tree stays detached, and the
   * caller must add getRoot() somewhere to show it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent needs a non-null parent: with a null parent and true, the addView call below
   * throws a NullPointerException. With a parent and false, the parent only informs inflation, and
   * the tree is not added.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot, so inflate returns the layout's own root rather than
    // the parent. bind needs that root, since it casts it to LinearLayout and searches its
    // children.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching happens here instead of inside LayoutInflater so that root still refers to the
      // layout's root view when it is passed to bind.
      parent.addView(root);
    }
    // Any missing view makes bind throw, so after an attach the view may already be in the parent
    // when the exception escapes.
    return bind(root);
  }

  /**
   * Works on any already-inflated view tree whose root is a LinearLayout holding all of the
   * required ids. It returns a fully populated binding or throws; it never returns null and never
   * gives a partial binding.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Every view is required; the first missing id is reported below.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path with a plain break
    // instead of repeating the throw. Falling off the end of the block is impossible, because its
    // last statement returns.
    missingId: {
      // id is set before each lookup, so when a break happens it still holds the id that failed.
      // This is what lets the code after the block report the right name.
      id = R.id.account_name;
      // findChildViewById is generic, so the assignment casts the result to TextView. A view found
      // under this id with an unrelated type throws a ClassCastException here rather than
      // producing the missing-id error.
      TextView accountName = ViewBindings.findChildViewById(rootView, id);
      if (accountName == null) {
        // Ends the whole lookup at the first absent view: later ids are never searched, so only
        // the first missing one in this order is ever reported.
        break missingId;
      }

      id = R.id.beginner_panel;
      LinearLayout beginnerPanel = ViewBindings.findChildViewById(rootView, id);
      if (beginnerPanel == null) {
        break missingId;
      }

      id = R.id.btn_create;
      MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btn_language;
      MaterialButton btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.empty_state;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.expert_panel;
      LinearLayout expertPanel = ViewBindings.findChildViewById(rootView, id);
      if (expertPanel == null) {
        break missingId;
      }

      id = R.id.input_host;
      TextInputEditText inputHost = ViewBindings.findChildViewById(rootView, id);
      if (inputHost == null) {
        break missingId;
      }

      id = R.id.input_lan_room;
      RoomCodeView inputLanRoom = ViewBindings.findChildViewById(rootView, id);
      if (inputLanRoom == null) {
        break missingId;
      }

      id = R.id.input_port;
      TextInputEditText inputPort = ViewBindings.findChildViewById(rootView, id);
      if (inputPort == null) {
        break missingId;
      }

      id = R.id.input_subdomain;
      TextInputEditText inputSubdomain = ViewBindings.findChildViewById(rootView, id);
      if (inputSubdomain == null) {
        break missingId;
      }

      id = R.id.lan_host_latency;
      TextView lanHostLatency = ViewBindings.findChildViewById(rootView, id);
      if (lanHostLatency == null) {
        break missingId;
      }

      id = R.id.lan_host_line;
      ConnectionLineView lanHostLine = ViewBindings.findChildViewById(rootView, id);
      if (lanHostLine == null) {
        break missingId;
      }

      id = R.id.lan_join_latency;
      TextView lanJoinLatency = ViewBindings.findChildViewById(rootView, id);
      if (lanJoinLatency == null) {
        break missingId;
      }

      id = R.id.lan_join_line;
      ConnectionLineView lanJoinLine = ViewBindings.findChildViewById(rootView, id);
      if (lanJoinLine == null) {
        break missingId;
      }

      id = R.id.lan_node_menu;
      MaterialButton lanNodeMenu = ViewBindings.findChildViewById(rootView, id);
      if (lanNodeMenu == null) {
        break missingId;
      }

      id = R.id.lan_role_detail;
      TextView lanRoleDetail = ViewBindings.findChildViewById(rootView, id);
      if (lanRoleDetail == null) {
        break missingId;
      }

      id = R.id.lan_role_host;
      MaterialButton lanRoleHost = ViewBindings.findChildViewById(rootView, id);
      if (lanRoleHost == null) {
        break missingId;
      }

      id = R.id.lan_role_join;
      MaterialButton lanRoleJoin = ViewBindings.findChildViewById(rootView, id);
      if (lanRoleJoin == null) {
        break missingId;
      }

      id = R.id.lan_role_panel;
      LinearLayout lanRolePanel = ViewBindings.findChildViewById(rootView, id);
      if (lanRolePanel == null) {
        break missingId;
      }

      id = R.id.lan_role_title;
      TextView lanRoleTitle = ViewBindings.findChildViewById(rootView, id);
      if (lanRoleTitle == null) {
        break missingId;
      }

      id = R.id.lan_room_help;
      TextView lanRoomHelp = ViewBindings.findChildViewById(rootView, id);
      if (lanRoomHelp == null) {
        break missingId;
      }

      id = R.id.lan_room_visibility;
      TextView lanRoomVisibility = ViewBindings.findChildViewById(rootView, id);
      if (lanRoomVisibility == null) {
        break missingId;
      }

      id = R.id.lan_status;
      TextView lanStatus = ViewBindings.findChildViewById(rootView, id);
      if (lanStatus == null) {
        break missingId;
      }

      id = R.id.lan_virtual_address;
      TextView lanVirtualAddress = ViewBindings.findChildViewById(rootView, id);
      if (lanVirtualAddress == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.lobby_empty;
      TextView lobbyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (lobbyEmpty == null) {
        break missingId;
      }

      id = R.id.lobby_list;
      LinearLayout lobbyList = ViewBindings.findChildViewById(rootView, id);
      if (lobbyList == null) {
        break missingId;
      }

      id = R.id.mode_beginner;
      MaterialButton modeBeginner = ViewBindings.findChildViewById(rootView, id);
      if (modeBeginner == null) {
        break missingId;
      }

      id = R.id.mode_expert;
      MaterialButton modeExpert = ViewBindings.findChildViewById(rootView, id);
      if (modeExpert == null) {
        break missingId;
      }

      id = R.id.preset_bedrock;
      MaterialButton presetBedrock = ViewBindings.findChildViewById(rootView, id);
      if (presetBedrock == null) {
        break missingId;
      }

      id = R.id.preset_java;
      MaterialButton presetJava = ViewBindings.findChildViewById(rootView, id);
      if (presetJava == null) {
        break missingId;
      }

      id = R.id.preset_summary;
      TextView presetSummary = ViewBindings.findChildViewById(rootView, id);
      if (presetSummary == null) {
        break missingId;
      }

      id = R.id.protocol_http;
      MaterialButton protocolHttp = ViewBindings.findChildViewById(rootView, id);
      if (protocolHttp == null) {
        break missingId;
      }

      id = R.id.protocol_tcp;
      MaterialButton protocolTcp = ViewBindings.findChildViewById(rootView, id);
      if (protocolTcp == null) {
        break missingId;
      }

      id = R.id.protocol_udp;
      MaterialButton protocolUdp = ViewBindings.findChildViewById(rootView, id);
      if (protocolUdp == null) {
        break missingId;
      }

      // The root is cast instead of looked up, because it is the tree's top view rather than one
      // of its children. The cast sits after protocol_udp, so a missing view before it is reported
      // before a root of the wrong type would throw a ClassCastException.
      LinearLayout root = (LinearLayout) rootView;

      // Lookups resume after the root cast in the same way, continuing through the remaining ids.
      id = R.id.screen_create;
      NestedScrollView screenCreate = ViewBindings.findChildViewById(rootView, id);
      if (screenCreate == null) {
        break missingId;
      }

      id = R.id.screen_lan_link;
      NestedScrollView screenLanLink = ViewBindings.findChildViewById(rootView, id);
      if (screenLanLink == null) {
        break missingId;
      }

      id = R.id.screen_lobby;
      SwipeRefreshLayout screenLobby = ViewBindings.findChildViewById(rootView, id);
      if (screenLobby == null) {
        break missingId;
      }

      id = R.id.screen_tunnels;
      SwipeRefreshLayout screenTunnels = ViewBindings.findChildViewById(rootView, id);
      if (screenTunnels == null) {
        break missingId;
      }

      id = R.id.subdomain_layout;
      TextInputLayout subdomainLayout = ViewBindings.findChildViewById(rootView, id);
      if (subdomainLayout == null) {
        break missingId;
      }

      id = R.id.tab_create;
      MaterialButton tabCreate = ViewBindings.findChildViewById(rootView, id);
      if (tabCreate == null) {
        break missingId;
      }

      id = R.id.tab_lan_link;
      MaterialButton tabLanLink = ViewBindings.findChildViewById(rootView, id);
      if (tabLanLink == null) {
        break missingId;
      }

      id = R.id.tab_lobby;
      MaterialButton tabLobby = ViewBindings.findChildViewById(rootView, id);
      if (tabLobby == null) {
        break missingId;
      }

      id = R.id.tab_tunnels;
      MaterialButton tabTunnels = ViewBindings.findChildViewById(rootView, id);
      if (tabTunnels == null) {
        break missingId;
      }

      // The three tunnel_capacity lookups follow the same pattern. Each field type must match the
      // view declared at its id: a TextView, a TextView and a ProgressBar.
      id = R.id.tunnel_capacity_available;
      TextView tunnelCapacityAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tunnelCapacityAvailable == null) {
        break missingId;
      }

      id = R.id.tunnel_capacity_detail;
      TextView tunnelCapacityDetail = ViewBindings.findChildViewById(rootView, id);
      if (tunnelCapacityDetail == null) {
        break missingId;
      }

      id = R.id.tunnel_capacity_progress;
      ProgressBar tunnelCapacityProgress = ViewBindings.findChildViewById(rootView, id);
      if (tunnelCapacityProgress == null) {
        break missingId;
      }

      id = R.id.tunnel_list;
      LinearLayout tunnelList = ViewBindings.findChildViewById(rootView, id);
      if (tunnelList == null) {
        break missingId;
      }

      id = R.id.tunnel_scroll;
      NestedScrollView tunnelScroll = ViewBindings.findChildViewById(rootView, id);
      if (tunnelScroll == null) {
        break missingId;
      }

      id = R.id.usage_detail;
      TextView usageDetail = ViewBindings.findChildViewById(rootView, id);
      if (usageDetail == null) {
        break missingId;
      }

      id = R.id.usage_progress;
      ProgressBar usageProgress = ViewBindings.findChildViewById(rootView, id);
      if (usageProgress == null) {
        break missingId;
      }

      // Last lookup. When it succeeds, every local in the block is non-null, which the
      // constructor's @NonNull parameters rely on.
      id = R.id.usage_remaining;
      TextView usageRemaining = ViewBindings.findChildViewById(rootView, id);
      if (usageRemaining == null) {
        break missingId;
      }

      // Reached only when no break ran. root is passed twice, first as rootView and again as the
      // root field, and the argument order must match the constructor's parameter order exactly.
      return new ActivityMainBinding(root, accountName, beginnerPanel, btnCreate, btnLanguage,
          btnLogout, emptyState, expertPanel, inputHost, inputLanRoom, inputPort, inputSubdomain,
          lanHostLatency, lanHostLine, lanJoinLatency, lanJoinLine, lanNodeMenu, lanRoleDetail,
          lanRoleHost, lanRoleJoin, lanRolePanel, lanRoleTitle, lanRoomHelp, lanRoomVisibility,
          lanStatus, lanVirtualAddress, loading, lobbyEmpty, lobbyList, modeBeginner, modeExpert,
          presetBedrock, presetJava, presetSummary, protocolHttp, protocolTcp, protocolUdp, root,
          screenCreate, screenLanLink, screenLobby, screenTunnels, subdomainLayout, tabCreate,
          tabLanLink, tabLobby, tabTunnels, tunnelCapacityAvailable, tunnelCapacityDetail,
          tunnelCapacityProgress, tunnelList, tunnelScroll, usageDetail, usageProgress,
          usageRemaining);
    }
    // Reached only by a break, so id is the first required id that was not found. getResourceName
    // turns it into the full resource name in package:type/entry form, giving a readable message
    // instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is used for the missing view, so callers see the same exception type
    // whichever of the required ids is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
