package com.peldero.gxmtv;

/**
 * 资源 ID 容器。
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int button_default = 2131230850;
        public static int button_focused = 2131230851;
        public static int button_state = 2131230852;

        public static int splash_landscape = 2131231031;
        public static int splash_portrait = 2131231032;
        public static int gradient = 2131230937;

        public static int home_card_background = 2131230938;
        public static int home_focus_cursor = 2131230939;
        public static int ic_home_bind = 2131230943;
        public static int ic_home_cache = 2131230944;
        public static int ic_home_display = 2131230945;
        public static int ic_home_screen = 2131230946;
        public static int ic_home_todo = 2131230947;
        public static int ic_launcher_background = 2131230949;
        public static int ic_launcher_foreground = 2131230950;
    }

    public static final class anim {
        private anim() {
        }

        public static int carousel_fade_in = 2130903072;
        public static int carousel_fade_out = 2130903073;
    }

    public static final class id {
        private id() {
        }

        public static int activity_splash_landscape = 2131361863;
        public static int activity_splash_portrait = 2131361864;
        public static int img_splash_landscape = 2131362092;
        public static int img_splash_portrait = 2131362093;

        public static int home_root = 2131362080;
        public static int home_scroll = 2131362081;
        public static int home_header_title = 2131362079;
        public static int home_header_subtitle = 2131362078;
        public static int home_content = 2131362075;
        public static int home_content_container = 2131362076;
        public static int section_title = 2131362268;
        public static int section_settings_title = 2131362267;
        public static int business_card_grid = 2131361903;
        public static int settings_card_grid = 2131362273;
        public static int home_focus_cursor = 2131362077;
        public static int card_container = 2131361911;
        public static int card_title = 2131361912;
        public static int bind_root_layout = 2131361891;
        public static int bind_title = 2131361896;
        public static int bind_step1 = 2131361893;
        public static int bind_step2 = 2131361894;
        public static int bind_step3 = 2131361895;
        public static int bind_qr_image = 2131361890;
        public static int bind_device_id = 2131361887;
        public static int bind_status_text = 2131361892;
        public static int bind_error_text = 2131361888;
        public static int bind_loading = 2131361889;
        public static int set_screen_layout = 2131362272;
        public static int buttonScreenSave = 2131361905;
        public static int buttonSwitchOrientation = 2131361906;
        public static int parent_layout = 2131362221;

        public static int view_pager = 2131362372;
        public static int webview = 2131362380;
        public static int player_view = 2131362229;
        public static int image_view = 2131362091;
        public static int image_loading = 2131362090;
        public static int video_loading = 2131362370;
        public static int textView = 2131362336;

        public static int carousel_root = 2131362448;
        public static int carousel_container = 2131362449;
        public static int carousel_transition_cover = 2131362450;
        public static int carousel_default_image = 2131362451;
        public static int upgrade_title = 2131362452;
        public static int upgrade_content = 2131362453;
        public static int upgrade_btn_later = 2131362454;
        public static int upgrade_btn_now = 2131362455;
        public static int member_popup_title = 2131362456;
        public static int member_popup_subtitle = 2131362457;
        public static int member_popup_hint = 2131362458;
        public static int member_popup_loading = 2131362459;
        public static int member_popup_qr = 2131362460;
        public static int member_popup_error = 2131362461;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_splash_landscape = 2131558433;
        public static int activity_splash_portrait = 2131558434;
        public static int activity_home = 2131558430;
        public static int item_home_header = 2131558462;
        public static int item_home_section_title = 2131558463;
        public static int item_home_card = 2131558461;
        public static int activity_main = 2131558431;
        public static int item_page = 2131558465;
        public static int item_image_page = 2131558464;
        public static int item_video_page = 2131558466;
        public static int activity_device_bind_landscape = 2131558428;
        public static int activity_device_bind_portrait = 2131558429;
        public static int activity_set_screen = 2131558432;

        public static int activity_carousel = 2131558480;
        public static int dialog_app_upgrade = 2131558481;
        public static int dialog_app_upgrade_progress = 2131558482;
        public static int dialog_member_popup = 2131558483;
    }

    public static final class string {
        private string() {
        }

        public static int home_title = 2131820691;
        public static int home_subtitle = 2131820690;
        public static int home_section_settings = 2131820689;
        public static int home_card_bind = 2131820665;
        public static int home_card_bind_desc = 2131820666;
        public static int home_card_display = 2131820669;
        public static int home_card_display_desc = 2131820670;
        public static int home_card_cache = 2131820667;
        public static int home_card_screen = 2131820681;
        public static int home_card_screen_desc = 2131820682;
        public static int home_card_todo_desc = 2131820684;
        public static int home_card_todo_toast = 2131820685;
        public static int home_business_load_failed = 2131820658;
        public static int home_card_media = 2131820676;
        public static int home_card_live = 2131820674;
        public static int home_card_schedule = 2131820680;
        public static int home_card_audit = 2131820663;
        public static int home_card_backup = 2131820664;
        public static int home_card_message = 2131820677;
        public static int home_card_tool = 2131820686;
        public static int home_card_user = 2131820688;
        public static int home_card_device = 2131820668;
        public static int home_card_network = 2131820678;
        public static int home_card_update = 2131820687;
        public static int home_card_log = 2131820675;
        public static int home_card_stats = 2131820683;
        public static int home_card_report = 2131820679;
        public static int home_card_about = 2131820662;
        public static int home_card_help = 2131820672;
        public static int home_card_display_setting = 2131820671;
        public static int home_card_language = 2131820673;
        public static int home_back_to_main_hint = 2131820657;
        public static int home_cache_clearing = 2131820661;
        public static int home_cache_clear_success = 2131820660;
        public static int home_cache_clear_failed = 2131820659;
        public static int bind_title = 2131820585;
        public static int bind_step1 = 2131820581;
        public static int bind_step2 = 2131820582;
        public static int bind_step3 = 2131820583;
        public static int bind_qr_desc = 2131820577;
        public static int bind_device_id = 2131820575;
        public static int bind_waiting = 2131820586;
        public static int bind_success = 2131820584;
        public static int bind_already_bound = 2131820574;
        public static int bind_load_failed = 2131820576;
        public static int bind_retry = 2131820579;
        public static int bind_skip = 2131820580;
        public static int bind_qr_empty = 2131820578;
        public static int screen_save_name = 2131820801;
        public static int screen_name = 2131820800;
        public static int screen_button_name = 2131820799;

        public static int display_image_content_desc = 2131820597;
        public static int app_name = 2131820572;

        public static int upgrade_already_latest = 2131820816;
        public static int upgrade_check_failed = 2131820817;
        public static int upgrade_no_url = 2131820818;
        public static int upgrade_need_install_permission = 2131820819;
        public static int upgrade_download_failed = 2131820820;
        public static int upgrade_install_started = 2131820821;
        public static int upgrade_install_failed = 2131820822;
        public static int member_popup_default_title = 2131820823;
        public static int member_popup_default_subtitle = 2131820824;
        public static int member_popup_default_hint = 2131820825;
        public static int member_popup_qr_empty = 2131820826;
        public static int member_popup_load_failed = 2131820827;
        public static int member_popup_unlocked = 2131820828;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_Gxmtv = 2131886169;
        public static int Theme_Gxmtv = 2131886673;

        public static int Theme_App_Splash = 2131886643;

        public static int Theme_App_Home = 2131886642;
        public static int ScreenActionButton = 2131886454;

        public static int Theme_App_setScreen = 2131886644;

        public static int UpgradeDialogTheme = 2131886688;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2132017153;
        public static int backup_rules = 2132017152;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689475;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131099681;
        public static int white = 2131100410;
        public static int button_text_color = 2131099690;

        public static int home_background = 2131099751;
        public static int home_section_title = 2131099760;
        public static int home_card_background = 2131099752;
        public static int home_card_background_focused = 2131099753;
        public static int home_card_stroke = 2131099754;
        public static int home_card_stroke_focused = 2131099755;
        public static int home_card_title = 2131099757;
        public static int home_card_subtitle = 2131099756;
        public static int home_icon_tint = 2131099758;
        public static int home_icon_tint_focused = 2131099759;
    }
}
