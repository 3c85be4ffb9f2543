package com.jaldanix.vtunnel;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_add = 2131230880;
        public static int ic_arrow_down = 2131230882;
        public static int ic_arrow_up = 2131230883;
        public static int ic_back = 2131230884;
        public static int ic_check = 2131230891;
        public static int ic_close = 2131230894;
        public static int ic_google_g = 2131230895;
        public static int ic_language = 2131230897;
        public static int ic_launcher_background = 2131230898;
        public static int ic_launcher_foreground = 2131230899;
        public static int ic_launcher_monochrome = 2131230900;
        public static int ic_link = 2131230901;
        public static int ic_lobby = 2131230902;
        public static int ic_logo = 2131230903;
        public static int ic_notification = 2131230911;
        public static int ic_region = 2131230912;
        public static int ic_tunnels = 2131230914;
        public static int panel_bg = 2131230989;
        public static int segmented_bg = 2131230990;
        public static int status_offline = 2131230991;
        public static int status_online = 2131230992;
        public static int terminal_bg = 2131230993;
        public static int text_cursor = 2131230995;
        public static int logo_tile_bg = 2131230915;
    }

    public static final class font {
        private font() {}

        public static int noto_serif_sc_regular = 2131296256;
        public static int noto_serif_sc_semibold = 2131296257;
        public static int space_grotesk_semibold = 2131296258;
        public static int vtunnel_font = 2131296259;
    }

    public static final class id {
        private id() {}

        public static int account_name = 2131361840;
        public static int beginner_panel = 2131361886;
        public static int btn_back = 2131361895;
        public static int btn_close = 2131361896;
        public static int btn_create = 2131361897;
        public static int btn_forgot_password = 2131361898;
        public static int btn_google_sign_in = 2131361899;
        public static int btn_language = 2131361900;
        public static int btn_login = 2131361901;
        public static int btn_login_instead = 2131361902;
        public static int btn_logout = 2131361903;
        public static int btn_register = 2131361904;
        public static int btn_register_submit = 2131361905;
        public static int empty_state = 2131361984;
        public static int expert_panel = 2131361992;
        public static int input_email = 2131362040;
        public static int input_host = 2131362041;
        public static int input_lan_room = 2131362042;
        public static int input_password = 2131362043;
        public static int input_password_confirm = 2131362044;
        public static int input_port = 2131362045;
        public static int input_subdomain = 2131362046;
        public static int input_verification_code = 2131362047;
        public static int lan_node_menu = 2131362059;
        public static int lan_host_latency = 2131362055;
        public static int lan_host_line = 2131362056;
        public static int lan_join_latency = 2131362057;
        public static int lan_join_line = 2131362058;
        public static int lan_role_detail = 2131362060;
        public static int lan_role_host = 2131362061;
        public static int lan_role_join = 2131362062;
        public static int lan_role_panel = 2131362063;
        public static int lan_role_title = 2131362064;
        public static int lan_room_help = 2131362065;
        public static int lan_room_visibility = 2131362066;
        public static int lan_status = 2131362067;
        public static int lan_virtual_address = 2131362068;
        public static int loading = 2131362079;
        public static int lobby_empty = 2131362080;
        public static int lobby_list = 2131362081;
        public static int login_progress = 2131362082;
        public static int mode_beginner = 2131362112;
        public static int mode_expert = 2131362113;
        public static int preset_bedrock = 2131362197;
        public static int preset_java = 2131362198;
        public static int preset_summary = 2131362199;
        public static int protocol_http = 2131362203;
        public static int protocol_tcp = 2131362204;
        public static int protocol_udp = 2131362205;
        public static int register_code_container = 2131362209;
        public static int register_network_note = 2131362210;
        public static int register_progress = 2131362211;
        public static int root = 2131362218;
        public static int screen_create = 2131362226;
        public static int screen_lobby = 2131362228;
        public static int screen_lan_link = 2131362227;
        public static int screen_tunnels = 2131362229;
        public static int subdomain_layout = 2131362283;
        public static int tab_create = 2131362288;
        public static int tab_lan_link = 2131362289;
        public static int tab_lobby = 2131362290;
        public static int tab_tunnels = 2131362291;
        public static int tunnel_capacity_available = 2131362337;
        public static int tunnel_capacity_detail = 2131362338;
        public static int tunnel_capacity_progress = 2131362339;
        public static int tunnel_list = 2131362340;
        public static int tunnel_scroll = 2131362341;
        public static int usage_detail = 2131362346;
        public static int usage_progress = 2131362347;
        public static int usage_remaining = 2131362348;
        public static int web_progress = 2131362359;
        public static int web_view = 2131362360;
    }

    public static final class layout {
        private layout() {}

        public static int activity_forgot_password = 2131558428;
        public static int activity_login = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_register = 2131558431;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820577;
        public static int account = 2131820571;
        public static int tunnel = 2131820915;
        public static int local_port = 2131820744;
        public static int subdomain = 2131820914;
        public static int create = 2131820635;
        public static int log_starting_core = 2131820748;
        public static int log_fetching_config = 2131820747;
        public static int tunnel_created = 2131820917;

        public static int activity_log = 2131820572;
        public static int activity_log_hint = 2131820573;
        public static int app_tagline = 2131820578;
        public static int auth_or = 2131820580;
        public static int available_tunnels = 2131820581;
        public static int back = 2131820582;
        public static int bedrock_defaults = 2131820583;
        public static int beginner_mode = 2131820584;
        public static int clear_log = 2131820601;
        public static int clipboard_empty = 2131820603;
        public static int close = 2131820604;
        public static int config_empty = 2131820623;
        public static int config_hint = 2131820624;
        public static int config_label = 2131820625;
        public static int config_pasted = 2131820626;
        public static int config_supporting = 2131820627;
        public static int confirm_password = 2131820629;
        public static int connect = 2131820630;
        public static int connected_to = 2131820631;
        public static int connecting = 2131820632;
        public static int connection_log = 2131820633;
        public static int continue_with_google = 2131820634;
        public static int create_account = 2131820636;
        public static int create_bedrock_description = 2131820637;
        public static int create_bedrock_tunnel = 2131820638;
        public static int create_mode_description = 2131820639;
        public static int create_tunnel = 2131820640;
        public static int creating = 2131820641;
        public static int delete = 2131820643;
        public static int delete_tunnel = 2131820644;
        public static int delete_tunnel_confirm = 2131820645;
        public static int disconnect = 2131820646;
        public static int email = 2131820647;
        public static int expert_mode = 2131820650;
        public static int forgot_password = 2131820661;
        public static int forgot_password_title = 2131820662;
        public static int google_sign_in_failed = 2131820666;
        public static int have_account_login = 2131820667;
        public static int hero_body = 2131820668;
        public static int hero_title = 2131820669;
        public static int host_this_phone = 2131820671;
        public static int invalid_subdomain = 2131820673;
        public static int invalid_tunnel_fields = 2131820674;
        public static int java_defaults = 2131820676;
        public static int lan_active_address = 2131820677;
        public static int lan_create_failed = 2131820678;
        public static int lan_create_room = 2131820679;
        public static int lan_disconnected_by_admin = 2131820680;
        public static int lan_host_address = 2131820681;
        public static int lan_host_detail = 2131820682;
        public static int lan_host_mode = 2131820683;
        public static int lan_host_offline = 2131820684;
        public static int lan_host_offline_label = 2131820685;
        public static int lan_host_online = 2131820686;
        public static int lan_host_ready_title = 2131820687;
        public static int lan_host_room_help = 2131820688;
        public static int lan_host_waiting = 2131820689;
        public static int lan_invalid_room = 2131820690;
        public static int lan_join_address = 2131820691;
        public static int lan_join_description = 2131820692;
        public static int lan_join_mode = 2131820693;
        public static int lan_join_offline = 2131820694;
        public static int lan_join_online = 2131820695;
        public static int lan_join_ready_title = 2131820696;
        public static int lan_join_room = 2131820697;
        public static int lan_join_room_help = 2131820698;
        public static int lan_join_waiting = 2131820699;
        public static int lan_latency = 2131820700;
        public static int lan_link_description = 2131820701;
        public static int lan_link_tab = 2131820702;
        public static int lan_link_title = 2131820703;
        public static int lan_lobby_current = 2131820704;
        public static int lan_lobby_empty = 2131820705;
        public static int lan_lobby_full = 2131820706;
        public static int lan_lobby_join = 2131820707;
        public static int lan_lobby_players = 2131820708;
        public static int lan_lobby_region = 2131820709;
        public static int lan_lobby_tab = 2131820710;
        public static int lan_lobby_title = 2131820711;
        public static int lan_lobby_unavailable = 2131820712;
        public static int lan_lobby_update_failed = 2131820713;
        public static int lan_node_americas = 2131820714;
        public static int lan_node_asia = 2131820715;
        public static int lan_node_latency = 2131820716;
        public static int lan_node_unavailable = 2131820717;
        public static int lan_public_room = 2131820718;
        public static int lan_room_help = 2131820719;
        public static int lan_room_hint = 2131820720;
        public static int lan_room_private = 2131820721;
        public static int lan_room_public = 2131820722;
        public static int lan_room_reachable = 2131820723;
        public static int lan_room_title = 2131820724;
        public static int lan_room_unavailable = 2131820725;
        public static int lan_room_visibility_updating = 2131820726;
        public static int lan_start_host = 2131820727;
        public static int lan_start_join = 2131820728;
        public static int lan_status_connecting = 2131820729;
        public static int lan_status_creating = 2131820730;
        public static int lan_status_idle = 2131820731;
        public static int lan_status_running = 2131820732;
        public static int lan_status_title = 2131820733;
        public static int lan_stop = 2131820734;
        public static int lan_traffic_quota_exceeded = 2131820735;
        public static int lan_vpn_permission_required = 2131820736;
        public static int lan_vpn_running = 2131820737;
        public static int lan_vpn_started = 2131820738;
        public static int lan_waiting_peer = 2131820739;
        public static int language_title = 2131820740;
        public static int latency_value = 2131820741;
        public static int loading = 2131820742;
        public static int local_host = 2131820743;
        public static int log_cleared = 2131820745;
        public static int log_config_received = 2131820746;
        public static int login = 2131820749;
        public static int login_description = 2131820750;
        public static int login_fields_required = 2131820751;
        public static int login_invalid = 2131820752;
        public static int login_title = 2131820753;
        public static int logout = 2131820754;
        public static int logout_confirm = 2131820755;
        public static int measuring_latency = 2131820794;
        public static int my_tunnels = 2131820857;
        public static int network_error = 2131820858;
        public static int no_account_register = 2131820859;
        public static int no_tunnels = 2131820860;
        public static int not_connected = 2131820861;
        public static int notification_channel_description = 2131820862;
        public static int notification_channel_name = 2131820863;
        public static int notification_failed = 2131820864;
        public static int notification_permission_required = 2131820865;
        public static int notification_permission_title = 2131820866;
        public static int notification_running = 2131820867;
        public static int notification_running_latency = 2131820868;
        public static int notification_starting = 2131820869;
        public static int notification_stopped = 2131820870;
        public static int open_dashboard = 2131820871;
        public static int open_settings = 2131820872;
        public static int password = 2131820873;
        public static int paste_config = 2131820875;
        public static int preset_bedrock = 2131820880;
        public static int preset_java = 2131820881;
        public static int region_checking = 2131820882;
        public static int region_unavailable = 2131820883;
        public static int register_code_expired = 2131820884;
        public static int register_code_invalid = 2131820885;
        public static int register_code_sent = 2131820886;
        public static int register_conflict = 2131820887;
        public static int register_description = 2131820888;
        public static int register_email_invalid = 2131820889;
        public static int register_email_unavailable = 2131820890;
        public static int register_failed = 2131820891;
        public static int register_human_check = 2131820892;
        public static int register_network_limit = 2131820893;
        public static int register_password_mismatch = 2131820894;
        public static int register_password_short = 2131820895;
        public static int register_rate_limited = 2131820896;
        public static int register_title = 2131820897;
        public static int register_verified_free = 2131820898;
        public static int register_verified_no_free = 2131820899;
        public static int remaining_today = 2131820900;
        public static int start_tunnel = 2131820907;
        public static int status_offline = 2131820909;
        public static int status_offline_detail = 2131820910;
        public static int status_online = 2131820911;
        public static int status_online_detail = 2131820912;
        public static int stop_tunnel = 2131820913;
        public static int tunnel_capacity_detail = 2131820916;
        public static int tunnel_deleted = 2131820918;
        public static int tunnel_node_americas = 2131820919;
        public static int tunnel_node_asia = 2131820920;
        public static int tunnels = 2131820921;
        public static int tunnels_description = 2131820922;
        public static int unknown_server = 2131820923;
        public static int usage_detail = 2131820924;
        public static int verification_code = 2131820925;
        public static int verify_and_create = 2131820926;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131099673;
        public static int accent_soft = 2131099676;
        public static int accent_strong = 2131099677;
        public static int background = 2131099680;
        public static int black = 2131099686;
        public static int danger = 2131099712;
        public static int danger_soft = 2131099713;
        public static int foreground = 2131099758;
        public static int lan_disabled = 2131099763;
        public static int lan_disabled_icon = 2131099764;
        public static int lan_offline = 2131099765;
        public static int lan_online = 2131099766;
        public static int lan_waiting = 2131099767;
        public static int line = 2131099768;
        public static int line_strong = 2131099769;
        public static int muted = 2131100394;
        public static int on_accent = 2131100397;
        public static int panel = 2131100398;
        public static int panel_soft = 2131100399;
        public static int success = 2131100414;
        public static int success_soft = 2131100415;
        public static int terminal_bg = 2131100422;
        public static int terminal_fg = 2131100423;
        public static int white = 2131100426;
    }

    public static final class style {
        private style() {}

        public static int Animation_VTunnel_None = 2131886091;
        public static int ShapeAppearance_VTunnel_Medium = 2131886465;
        public static int ShapeAppearance_VTunnel_Small = 2131886466;
        public static int TextAppearance_VTunnel_Button = 2131886603;
        public static int Theme_VTunnel = 2131886710;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
