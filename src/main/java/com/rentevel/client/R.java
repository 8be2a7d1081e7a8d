package com.rentevel.client;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f050019;

    public static int background = 0x7f05001e;

    public static int background_dark = 0x7f05001f;

    public static int black = 0x7f050024;

    public static int card_background = 0x7f05002f;

    public static int divider = 0x7f05005e;

    public static int error = 0x7f05005f;

    public static int gray = 0x7f050064;

    public static int latency_high = 0x7f050067;

    public static int latency_low = 0x7f050068;

    public static int latency_medium = 0x7f050069;

    public static int latency_very_high = 0x7f05006a;

    public static int primary = 0x7f0502f9;

    public static int primary_dark = 0x7f0502fa;

    public static int purple_200 = 0x7f050303;

    public static int purple_500 = 0x7f050304;

    public static int purple_700 = 0x7f050305;

    public static int ripple = 0x7f050306;

    public static int success = 0x7f05030d;

    public static int surface = 0x7f05030e;

    public static int teal_200 = 0x7f050315;

    public static int teal_700 = 0x7f050316;

    public static int text_hint = 0x7f050317;

    public static int text_primary = 0x7f050318;

    public static int text_secondary = 0x7f050319;

    public static int warning = 0x7f05031c;

    public static int white = 0x7f05031d;
  }

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 0x7f060051;

    public static int activity_vertical_margin = 0x7f060052;

    public static int fab_margin = 0x7f060092;

    public static int nav_header_height = 0x7f060308;

    public static int nav_header_vertical_spacing = 0x7f060309;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_connect_ring_inner = 0x7f070079;

    public static int bg_connect_ring_inner_disconnected = 0x7f07007a;

    public static int bg_connect_ring_outer = 0x7f07007b;

    public static int bg_connect_ring_outer_disconnected = 0x7f07007c;

    public static int bg_drag_handle = 0x7f07007d;

    public static int bg_glass_card_primary = 0x7f07007e;

    public static int bg_glass_card_secondary = 0x7f07007f;

    public static int bg_latency_bad = 0x7f070080;

    public static int bg_latency_good = 0x7f070081;

    public static int bg_latency_medium = 0x7f070082;

    public static int bg_latency_unknown = 0x7f070083;

    public static int bg_notification_badge = 0x7f070084;

    public static int bg_top_bar_gradient = 0x7f070085;

    public static int gradient_background = 0x7f070093;

    public static int ic_arrow_back_white = 0x7f070095;

    public static int ic_copy = 0x7f07009f;

    public static int ic_disconnect = 0x7f0700a0;

    public static int ic_flash_on = 0x7f0700a1;

    public static int ic_menu_large = 0x7f0700a6;

    public static int ic_notification = 0x7f0700ab;

    public static int ic_notification_bell = 0x7f0700ac;

    public static int ic_pause = 0x7f0700ad;

    public static int ic_play = 0x7f0700ae;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_512 = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class id {
    private id() {}

    public static int aboutButton = 0x7f08000e;

    public static int account = 0x7f080031;

    public static int accountValueText = 0x7f080032;

    public static int actionButtonContainer = 0x7f080033;

    public static int action_notifications = 0x7f080047;

    public static int action_refresh = 0x7f080048;

    public static int action_settings = 0x7f080049;

    public static int allowBypassSwitch = 0x7f080052;

    public static int autoStartSwitch = 0x7f080060;

    public static int backButton = 0x7f080061;

    public static int bottomNavigation = 0x7f080069;

    public static int btnCopy = 0x7f08006e;

    public static int btnGenerate = 0x7f08006f;

    public static int chipStatus = 0x7f08007f;

    public static int connectButton = 0x7f08008a;

    public static int connectContainer = 0x7f08008b;

    public static int connectFab = 0x7f08008c;

    public static int connectIcon = 0x7f08008d;

    public static int connectInnerRing = 0x7f08008e;

    public static int connectOuterRing = 0x7f08008f;

    public static int connectText = 0x7f080090;

    public static int connectionModeGroup = 0x7f080091;

    public static int currentNodeText = 0x7f08009c;

    public static int deviceLastActiveText = 0x7f0800ad;

    public static int deviceNameText = 0x7f0800ae;

    public static int deviceRecyclerView = 0x7f0800af;

    public static int deviceUuidText = 0x7f0800b0;

    public static int devicesButton = 0x7f0800b1;

    public static int dialogCloseButton = 0x7f0800b2;

    public static int dialogContent = 0x7f0800b3;

    public static int dialogDate = 0x7f0800b4;

    public static int dialogTitle = 0x7f0800b5;

    public static int dragHandle = 0x7f0800c2;

    public static int drawer_layout = 0x7f0800c7;

    public static int drawer_switch = 0x7f0800c8;

    public static int emailEditText = 0x7f0800d2;

    public static int emailLabel = 0x7f0800d3;

    public static int emailLayout = 0x7f0800d4;

    public static int emailText = 0x7f0800d5;

    public static int emptyLayout = 0x7f0800d7;

    public static int emptyText = 0x7f0800d8;

    public static int expired = 0x7f0800e0;

    public static int expiredDesc = 0x7f0800e1;

    public static int expiredIcon = 0x7f0800e2;

    public static int expiredTitle = 0x7f0800e3;

    public static int expiryLabel = 0x7f0800e4;

    public static int expiryText = 0x7f0800e5;

    public static int expiryValueText = 0x7f0800e6;

    public static int exportLogButton = 0x7f0800e7;

    public static int fragmentContainer = 0x7f0800f6;

    public static int globalMode = 0x7f0800fc;

    public static int guideline = 0x7f080103;

    public static int headerText = 0x7f080104;

    public static int helpButton = 0x7f080106;

    public static int labelCurrentNode = 0x7f08011e;

    public static int latencyText = 0x7f080120;

    public static int layoutGenerate = 0x7f080122;

    public static int layoutInviteCode = 0x7f080123;

    public static int logLevelSpinner = 0x7f08012d;

    public static int loginButton = 0x7f08012e;

    public static int loginFragmentContainer = 0x7f08012f;

    public static int messageText = 0x7f08014c;

    public static int navHeaderLogo = 0x7f08016e;

    public static int navHeaderTitle = 0x7f08016f;

    public static int nav_buy_package = 0x7f080170;

    public static int nav_device = 0x7f080172;

    public static int nav_global_mode = 0x7f080173;

    public static int nav_graph = 0x7f080174;

    public static int nav_home = 0x7f080175;

    public static int nav_invite = 0x7f080177;

    public static int nav_logout = 0x7f080178;

    public static int nav_ticket = 0x7f080179;

    public static int nav_view = 0x7f08017a;

    public static int nav_website = 0x7f08017b;

    public static int nodeActionContainer = 0x7f080188;

    public static int nodeCard = 0x7f080189;

    public static int nodeListCard = 0x7f08018a;

    public static int nodeRecyclerView = 0x7f08018b;

    public static int nodeText = 0x7f08018c;

    public static int nodes = 0x7f08018d;

    public static int notificationDate = 0x7f080191;

    public static int notificationRecyclerView = 0x7f080192;

    public static int notificationTitle = 0x7f080193;

    public static int notification_badge = 0x7f080195;

    public static int notification_icon = 0x7f080196;

    public static int passwordEditText = 0x7f0801b3;

    public static int passwordLayout = 0x7f0801b4;

    public static int planLabel = 0x7f0801bb;

    public static int planText = 0x7f0801bc;

    public static int progressBar = 0x7f0801c3;

    public static int recyclerInviteCodes = 0x7f0801c9;

    public static int refreshNodeButton = 0x7f0801cb;

    public static int registerButton = 0x7f0801cc;

    public static int remainingTrafficText = 0x7f0801cd;

    public static int renewButton = 0x7f0801ce;

    public static int revokeButton = 0x7f0801d1;

    public static int settings = 0x7f0801f2;

    public static int showNotificationSwitch = 0x7f0801f8;

    public static int smartMode = 0x7f080200;

    public static int statusCard = 0x7f080219;

    public static int statusDot = 0x7f08021a;

    public static int statusText = 0x7f08021b;

    public static int subtitleText = 0x7f080220;

    public static int swipeRefresh = 0x7f080222;

    public static int swipeRefreshLayout = 0x7f080223;

    public static int testAllButton = 0x7f080233;

    public static int textCodeLabel = 0x7f080236;

    public static int textHistoryTitle = 0x7f080238;

    public static int textInviteCode = 0x7f080239;

    public static int titleText = 0x7f08024a;

    public static int toolbar = 0x7f08024d;

    public static int trafficLabel = 0x7f080251;

    public static int trafficProgressBar = 0x7f080252;

    public static int trafficRemainingValueText = 0x7f080253;

    public static int trafficText = 0x7f080254;

    public static int usedTrafficText = 0x7f080262;

    public static int userInfoCard = 0x7f080263;
  }

  public static final class layout {
    private layout() {}

    public static int activity_device = 0x7f0b001c;

    public static int activity_login = 0x7f0b001d;

    public static int activity_main = 0x7f0b001e;

    public static int activity_main_new = 0x7f0b001f;

    public static int activity_notification = 0x7f0b0020;

    public static int activity_settings = 0x7f0b0021;

    public static int activity_subscription_expired = 0x7f0b0022;

    public static int bottom_nav = 0x7f0b0023;

    public static int dialog_notification_detail = 0x7f0b0034;

    public static int fragment_account = 0x7f0b0036;

    public static int fragment_expired = 0x7f0b0037;

    public static int fragment_home = 0x7f0b0038;

    public static int fragment_invite = 0x7f0b0039;

    public static int fragment_login = 0x7f0b003a;

    public static int fragment_node_list = 0x7f0b003b;

    public static int fragment_node_list_bottom_sheet = 0x7f0b003c;

    public static int fragment_settings = 0x7f0b003d;

    public static int item_device = 0x7f0b0041;

    public static int item_invite_code = 0x7f0b0042;

    public static int item_node = 0x7f0b0043;

    public static int item_node_header = 0x7f0b0044;

    public static int item_notification = 0x7f0b0045;

    public static int layout_notification_icon = 0x7f0b0046;

    public static int layout_switch_item = 0x7f0b0047;

    public static int nav_header_main = 0x7f0b007b;
  }

  public static final class menu {
    private menu() {}

    public static int activity_main_drawer = 0x7f0d0000;

    public static int bottom_nav_menu = 0x7f0d0001;

    public static int main_menu = 0x7f0d0002;

    public static int menu_home = 0x7f0d0003;

    public static int menu_node_list = 0x7f0d0004;
  }

  public static final class navigation {
    private navigation() {}

    public static int nav_graph = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f11001b;

    public static int account = 0x7f11001c;

    public static int account_banned = 0x7f11001d;

    public static int account_expired = 0x7f11001e;

    public static int account_label = 0x7f11001f;

    public static int account_subscription = 0x7f110020;

    public static int account_unknown = 0x7f110021;

    public static int all_nodes_unavailable = 0x7f110022;

    public static int allow_bypass = 0x7f110023;

    public static int app_name = 0x7f110025;

    public static int auth_not_logged_in = 0x7f110027;

    public static int auto_select = 0x7f110028;

    public static int auto_start = 0x7f110029;

    public static int back = 0x7f11002a;

    public static int back_to_app = 0x7f11002b;

    public static int battery_optimization = 0x7f11002c;

    public static int buy_package = 0x7f110033;

    public static int channel_description = 0x7f11003b;

    public static int channel_name = 0x7f11003c;

    public static int commission_rule_1 = 0x7f110041;

    public static int commission_rule_2 = 0x7f110042;

    public static int commission_rule_3 = 0x7f110043;

    public static int commission_rule_4 = 0x7f110044;

    public static int commission_rule_5 = 0x7f110045;

    public static int commission_rules = 0x7f110046;

    public static int connect = 0x7f110047;

    public static int connected = 0x7f110048;

    public static int connecting = 0x7f110049;

    public static int connection_failed = 0x7f11004a;

    public static int connection_mode = 0x7f11004b;

    public static int contact_support = 0x7f11004c;

    public static int copied_to_clipboard = 0x7f11004d;

    public static int copy_invite_code = 0x7f11004f;

    public static int copyright = 0x7f110050;

    public static int country = 0x7f110051;

    public static int created_at = 0x7f110052;

    public static int device_id = 0x7f110054;

    public static int device_limit_exceeded = 0x7f110055;

    public static int device_list = 0x7f110056;

    public static int device_list_fetch_failed = 0x7f110057;

    public static int device_name = 0x7f110058;

    public static int device_not_found_or_removed = 0x7f110059;

    public static int device_ping_report_failed = 0x7f11005a;

    public static int device_revoke_failed = 0x7f11005b;

    public static int device_revoke_failed_with_code = 0x7f11005c;

    public static int device_revoke_success = 0x7f11005d;

    public static int disconnect = 0x7f11005e;

    public static int disconnected = 0x7f11005f;

    public static int email = 0x7f110060;

    public static int email_required = 0x7f110061;

    public static int empty = 0x7f110062;

    public static int error = 0x7f110063;

    public static int expiry = 0x7f110067;

    public static int expiry_label = 0x7f110068;

    public static int export_log = 0x7f110069;

    public static int export_logs = 0x7f11006a;

    public static int faq = 0x7f11006e;

    public static int favorite = 0x7f11006f;

    public static int forgot_password = 0x7f110070;

    public static int frequent_switch = 0x7f110071;

    public static int generate_invite_code = 0x7f110072;

    public static int global_mode = 0x7f110073;

    public static int help = 0x7f110074;

    public static int home = 0x7f110076;

    public static int ic_launcher_background = 0x7f110077;

    public static int ic_launcher_foreground = 0x7f110078;

    public static int info = 0x7f11007a;

    public static int invite_code = 0x7f11007b;

    public static int invite_codes_fetch_failed = 0x7f11007c;

    public static int invite_generate_empty = 0x7f11007d;

    public static int invite_generate_failed = 0x7f11007e;

    public static int invite_rewards = 0x7f11007f;

    public static int ip_address = 0x7f110080;

    public static int japan_tokyo = 0x7f110082;

    public static int last_active_time = 0x7f110083;

    public static int last_login = 0x7f110084;

    public static int latency = 0x7f110085;

    public static int loading = 0x7f110086;

    public static int log_level = 0x7f110087;

    public static int login = 0x7f110088;

    public static int login_device_limit_alert = 0x7f110089;

    public static int login_failed = 0x7f11008a;

    public static int login_generic_failed = 0x7f11008b;

    public static int login_invalid_credentials = 0x7f11008c;

    public static int login_invalid_email = 0x7f11008d;

    public static int login_network_timeout = 0x7f11008e;

    public static int login_network_unreachable = 0x7f11008f;

    public static int login_server_busy = 0x7f110090;

    public static int login_server_connect_failed = 0x7f110091;

    public static int login_subtitle = 0x7f110092;

    public static int login_success = 0x7f110093;

    public static int login_unauthorized = 0x7f110094;

    public static int login_unexpected_error = 0x7f110095;

    public static int logout = 0x7f110096;

    public static int mode = 0x7f1100bd;

    public static int ms = 0x7f1100be;

    public static int network_unavailable = 0x7f1100ff;

    public static int network_unstable = 0x7f110100;

    public static int never = 0x7f110101;

    public static int no_devices_available = 0x7f110102;

    public static int no_nodes_available = 0x7f110103;

    public static int no_testable_nodes = 0x7f110104;

    public static int node_list = 0x7f110105;

    public static int node_list_fetch_failed_with_code = 0x7f110106;

    public static int node_maintenance = 0x7f110107;

    public static int node_offline = 0x7f110108;

    public static int node_rate_limit = 0x7f110109;

    public static int node_selected = 0x7f11010a;

    public static int node_test_complete = 0x7f11010b;

    public static int node_timeout = 0x7f11010c;

    public static int node_unavailable = 0x7f11010d;

    public static int node_unreachable_short = 0x7f11010e;

    public static int node_unselected = 0x7f11010f;

    public static int nodes = 0x7f110110;

    public static int notifications_fetch_failed = 0x7f110112;

    public static int official_website = 0x7f110113;

    public static int password = 0x7f110114;

    public static int password_error = 0x7f110115;

    public static int password_required = 0x7f110116;

    public static int plan = 0x7f11011c;

    public static int refresh = 0x7f11011e;

    public static int refresh_nodes = 0x7f11011f;

    public static int register = 0x7f110120;

    public static int register_time = 0x7f110121;

    public static int remaining_traffic = 0x7f110122;

    public static int renew_now = 0x7f110123;

    public static int retry = 0x7f110124;

    public static int retry_later = 0x7f110125;

    public static int revoke_device = 0x7f110126;

    public static int select_node = 0x7f11012b;

    public static int settings = 0x7f11012c;

    public static int show_notification = 0x7f11012d;

    public static int smart_mode = 0x7f110130;

    public static int status_format = 0x7f110132;

    public static int storage_insufficient = 0x7f110133;

    public static int submit_ticket = 0x7f110134;

    public static int subscribe_info_fetch_failed = 0x7f110135;

    public static int subscription_expired = 0x7f110136;

    public static int subscription_expired_desc = 0x7f110137;

    public static int subscription_expired_message = 0x7f110138;

    public static int subscription_valid = 0x7f110139;

    public static int switch_node = 0x7f11013b;

    public static int tap_to_connect = 0x7f11013c;

    public static int test_all = 0x7f11013d;

    public static int testing = 0x7f11013e;

    public static int total_traffic = 0x7f11013f;

    public static int traffic_remaining_label = 0x7f110140;

    public static int traffic_usage = 0x7f110141;

    public static int tutorial = 0x7f110142;

    public static int unknown = 0x7f110143;

    public static int unknown_error = 0x7f110144;

    public static int update_failed = 0x7f110145;

    public static int used_traffic = 0x7f110146;

    public static int user_agent = 0x7f110147;

    public static int user_info_fetch_failed = 0x7f110148;

    public static int uuid = 0x7f110149;

    public static int version = 0x7f11014c;

    public static int vpn_connected = 0x7f11014d;

    public static int vpn_connecting = 0x7f11014e;

    public static int vpn_disconnected = 0x7f11014f;

    public static int vpn_permission_denied = 0x7f110150;

    public static int warn = 0x7f110151;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_RENTEVELClient_ToolbarTitle = 0x7f1201f3;

    public static int Theme_RENTEVELClient = 0x7f120248;

    public static int Widget_RENTEVELClient_Button = 0x7f12035b;

    public static int Widget_RENTEVELClient_Card = 0x7f12035c;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;
  }
}
