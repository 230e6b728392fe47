package com.lorrorix.receiver;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name            = 0x7f0d0000;
        public static int nearbo_ime_name     = 0x7f0d01cb;
        public static int nearbo_accessibility_description = 0x7f0d01ca;

        public static int cast_waiting_picture = 0x7f0d0067;
        public static int cast_connecting      = 0x7f0d001e;
        public static int cast_wireless        = 0x7f0d0068;
        public static int cast_other_device    = 0x7f0d0064;
        public static int cast_switching_codec = 0x7f0d0065;
        public static int cast_switching_episode = 0x7f0d0066;
        public static int cast_bar_hint        = 0x7f0d0011;
        public static int cast_bar_video       = 0x7f0d0015;
        public static int cast_bar_volume      = 0x7f0d0016;
        public static int cast_bar_speed       = 0x7f0d0012;
        public static int cast_bar_subtitles_on = 0x7f0d0014;
        public static int cast_bar_subtitles_off = 0x7f0d0013;
        public static int cast_bar_danmaku_on   = 0x7f0d000f;
        public static int cast_bar_danmaku_off  = 0x7f0d000e;
        public static int cast_bar_from        = 0x7f0d0010;
        public static int cast_link_title      = 0x7f0d0048;
        public static int cast_link_waiting    = 0x7f0d004a;
        public static int cast_link_title_unknown = 0x7f0d0049;
        public static int cast_eyebrow_switching = 0x7f0d0021;
        public static int cast_home_eyebrow_connecting = 0x7f0d0029;
        public static int cast_home_eyebrow_connected = 0x7f0d0028;
        public static int cast_home_eyebrow_music = 0x7f0d002a;
        public static int cast_home_eyebrow_pin = 0x7f0d002b;
        public static int cast_home_eyebrow_waiting_wifi = 0x7f0d002d;
        public static int cast_home_eyebrow_waiting = 0x7f0d002c;
        public static int cast_home_connecting_title = 0x7f0d0026;
        public static int cast_home_connecting_title_unknown = 0x7f0d0027;
        public static int cast_home_connected_title = 0x7f0d0024;
        public static int cast_home_music_title = 0x7f0d0032;
        public static int cast_home_pin_title = 0x7f0d0034;
        public static int cast_home_waiting_title = 0x7f0d0047;
        public static int cast_home_connecting_body = 0x7f0d0025;
        public static int cast_home_connected_body = 0x7f0d0023;
        public static int cast_home_music_body = 0x7f0d0031;
        public static int cast_home_pin_body  = 0x7f0d0033;
        public static int cast_home_waiting_body = 0x7f0d0046;
        public static int cast_home_status_connecting = 0x7f0d003b;
        public static int cast_home_status_connected = 0x7f0d003a;
        public static int cast_home_status_music = 0x7f0d003c;
        public static int cast_home_status_video = 0x7f0d003e;
        public static int cast_home_status_pin = 0x7f0d003d;
        public static int cast_home_status_waiting = 0x7f0d003f;
        public static int cast_home_back_hint = 0x7f0d0022;
        public static int cast_home_keys_hint = 0x7f0d0030;
        public static int cast_home_files      = 0x7f0d002e;
        public static int cast_home_update     = 0x7f0d0040;
        public static int cast_home_repair     = 0x7f0d0035;
        public static int cast_home_repair_running = 0x7f0d0038;
        public static int cast_home_repair_running_body = 0x7f0d0039;
        public static int cast_home_repair_done = 0x7f0d0036;
        public static int cast_home_repair_done_body = 0x7f0d0037;
        public static int cast_home_video_title = 0x7f0d0045;
        public static int cast_home_video_body = 0x7f0d0042;
        public static int cast_home_video_end = 0x7f0d0043;
        public static int cast_home_video_show = 0x7f0d0044;
        public static int cast_home_footer     = 0x7f0d002f;
        public static int cast_home_version    = 0x7f0d0041;
        public static int cast_busy_sync_eyebrow = 0x7f0d001c;
        public static int cast_busy_sync_title = 0x7f0d001d;
        public static int cast_busy_sync_body  = 0x7f0d001b;
        public static int cast_busy_output_eyebrow = 0x7f0d0017;
        public static int cast_busy_output_title = 0x7f0d0018;
        public static int cast_busy_output_to  = 0x7f0d0019;
        public static int cast_busy_output_tv  = 0x7f0d001a;
        public static int cast_ended_eyebrow   = 0x7f0d001f;
        public static int cast_ended_title     = 0x7f0d0020;

        public static int audio_output_title   = 0x7f0d0006;
        public static int audio_output_hint    = 0x7f0d0002;
        public static int audio_output_tv      = 0x7f0d0007;
        public static int audio_output_player_only = 0x7f0d0004;
        public static int audio_output_unsupported = 0x7f0d0008;
        public static int audio_output_searching = 0x7f0d0005;
        public static int audio_output_none    = 0x7f0d0003;
        public static int audio_output_current = 0x7f0d0001;
        public static int audio_route_notification = 0x7f0d000c;
        public static int audio_route_channel  = 0x7f0d000b;
        public static int audio_route_permission_denied = 0x7f0d000d;
        public static int audio_route_capture_unavailable = 0x7f0d000a;
        public static int audio_route_capture_denied = 0x7f0d0009;

        public static int cast_osd_hint        = 0x7f0d004d;
        public static int cast_osd_label_play  = 0x7f0d0050;
        public static int cast_osd_label_pause = 0x7f0d004f;
        public static int cast_osd_label_quality = 0x7f0d0051;
        public static int cast_osd_label_speed = 0x7f0d0052;
        public static int cast_osd_label_subtitles = 0x7f0d0053;
        public static int cast_osd_label_danmaku = 0x7f0d004e;
        public static int cast_osd_play        = 0x7f0d005a;
        public static int cast_osd_pause       = 0x7f0d0059;
        public static int cast_osd_quality     = 0x7f0d005b;
        public static int cast_osd_resolution  = 0x7f0d005f;
        public static int cast_osd_on          = 0x7f0d0058;
        public static int cast_osd_off         = 0x7f0d0057;
        public static int cast_osd_speed       = 0x7f0d0060;
        public static int cast_osd_speed_title = 0x7f0d0061;
        public static int cast_osd_no_speed    = 0x7f0d0055;
        public static int cast_osd_subtitles   = 0x7f0d0062;
        public static int cast_osd_subtitles_title = 0x7f0d0063;
        public static int cast_osd_no_subtitles = 0x7f0d0056;
        public static int cast_osd_danmaku     = 0x7f0d004b;
        public static int cast_osd_danmaku_title = 0x7f0d004c;
        public static int cast_osd_no_danmaku  = 0x7f0d0054;
        public static int cast_osd_quality_title = 0x7f0d005d;
        public static int cast_osd_quality_hint = 0x7f0d005c;
        public static int cast_osd_quality_unknown = 0x7f0d005e;

        public static int diag_title           = 0x7f0d00af;
        public static int diag_intro           = 0x7f0d009e;
        public static int diag_summary_heading = 0x7f0d00ae;
        public static int diag_sent_heading    = 0x7f0d00ab;
        public static int diag_not_sent_heading = 0x7f0d009f;
        public static int diag_send            = 0x7f0d00a8;
        public static int diag_sending         = 0x7f0d00a9;
        public static int diag_sent            = 0x7f0d00aa;
        public static int diag_done            = 0x7f0d009a;
        public static int diag_cancel          = 0x7f0d0099;
        public static int diag_retry           = 0x7f0d00a7;
        public static int diag_fail_network    = 0x7f0d009c;
        public static int diag_fail_busy       = 0x7f0d009b;
        public static int diag_fail_other      = 0x7f0d009d;
        public static int diag_auto_title      = 0x7f0d0097;
        public static int diag_auto_desc       = 0x7f0d0096;
        public static int diag_auto_turn_on    = 0x7f0d0098;
        public static int diag_auto_confirm_title = 0x7f0d0095;
        public static int diag_auto_confirm_message = 0x7f0d0094;
        public static int diag_settings_desc   = 0x7f0d00ad;
        public static int diag_not_sent_items  = 0x7f0d00a0;
        public static int diag_sent_items      = 0x7f0d00ac;

        public static int diag_prompt_crash    = 0x7f0d00a1;
        public static int diag_prompt_message  = 0x7f0d00a2;
        public static int diag_prompt_review   = 0x7f0d00a6;
        public static int diag_prompt_no       = 0x7f0d00a4;
        public static int diag_prompt_never    = 0x7f0d00a3;
        public static int diag_prompt_reboot   = 0x7f0d00a5;

        public static int lock_cast_hint       = 0x7f0d01c8;
        public static int lock_wifi_name       = 0x7f0d01c9;

        public static int store_name           = 0x7f0d0204;
        public static int store_app_browser    = 0x7f0d01ef;
        public static int store_app_browser_summary = 0x7f0d01f0;
        public static int store_app_weather    = 0x7f0d01fa;
        public static int store_app_weather_summary = 0x7f0d01fb;
        public static int store_app_player     = 0x7f0d01f6;
        public static int store_app_player_summary = 0x7f0d01f7;
        public static int store_app_reader     = 0x7f0d01f8;
        public static int store_app_reader_summary = 0x7f0d01f9;
        public static int store_app_docs       = 0x7f0d01f1;
        public static int store_app_docs_summary = 0x7f0d01f2;
        public static int store_app_files      = 0x7f0d01f3;
        public static int store_app_files_summary = 0x7f0d01f4;
        public static int store_app_info       = 0x7f0d01f5;
        public static int store_section_installed = 0x7f0d0209;
        public static int store_section_nearbo = 0x7f0d020a;
        public static int store_subtitle       = 0x7f0d020b;
        public static int store_badge_installed = 0x7f0d01fc;
        public static int store_badge_on_desktop = 0x7f0d01fd;
        public static int store_open           = 0x7f0d0206;
        public static int store_add_to_desktop = 0x7f0d01ed;
        public static int store_remove_from_desktop = 0x7f0d0207;
        public static int store_browser_downloading = 0x7f0d01fe;
        public static int store_browser_failed = 0x7f0d01ff;
        public static int store_coming_badge   = 0x7f0d0200;
        public static int store_coming_title   = 0x7f0d0201;
        public static int store_not_ready      = 0x7f0d0205;
        public static int store_uninstall      = 0x7f0d020c;
        public static int store_added_to_desktop = 0x7f0d01ee;
        public static int store_removed_from_desktop = 0x7f0d0208;
        public static int store_failed         = 0x7f0d0202;
        public static int store_footer         = 0x7f0d0203;

        public static int update_check_title   = 0x7f0d0227;
        public static int update_check_desc_never = 0x7f0d0224;
        public static int update_check_desc_last = 0x7f0d0223;
        public static int update_auto_title    = 0x7f0d021a;
        public static int update_auto_desc     = 0x7f0d0219;
        public static int update_checking      = 0x7f0d0228;
        public static int update_available_title = 0x7f0d021c;
        public static int update_available_message = 0x7f0d021b;
        public static int update_now           = 0x7f0d0233;
        public static int update_background    = 0x7f0d021d;
        public static int update_background_toast = 0x7f0d021e;
        public static int update_latest        = 0x7f0d0230;
        public static int update_latest_message = 0x7f0d0231;
        public static int update_later         = 0x7f0d022f;
        public static int update_permission_title = 0x7f0d023a;
        public static int update_permission_message = 0x7f0d0237;
        public static int update_permission_message_adb = 0x7f0d0238;
        public static int update_permission_allow = 0x7f0d0236;
        public static int update_permission_open = 0x7f0d0239;
        public static int update_not_installed = 0x7f0d0232;
        public static int update_ready_desc    = 0x7f0d023b;
        public static int update_downloading   = 0x7f0d022a;
        public static int update_cancel        = 0x7f0d0221;
        public static int update_cancelled     = 0x7f0d0222;
        public static int update_failed_title  = 0x7f0d022c;
        public static int update_failed_download = 0x7f0d022b;
        public static int update_failed_verify = 0x7f0d022d;
        public static int update_retry         = 0x7f0d023c;
        public static int update_check_failed  = 0x7f0d0225;
        public static int update_anyway        = 0x7f0d0218;
        public static int update_check_failed_message = 0x7f0d0226;
        public static int update_installer_missing = 0x7f0d022e;
        public static int update_busy_title    = 0x7f0d0220;
        public static int update_busy_message  = 0x7f0d021f;
        public static int update_os_too_old    = 0x7f0d0234;
        public static int update_os_too_old_message = 0x7f0d0235;
        public static int update_downloaded_later = 0x7f0d0229;

        public static int settings_app_name    = 0x7f0d01e3;

        public static int settings_title       = 0x7f0d01eb;

        public static int settings_group_desktop = 0x7f0d01e5;
        public static int settings_group_cast  = 0x7f0d01e4;
        public static int settings_group_network = 0x7f0d01e8;
        public static int settings_group_device = 0x7f0d01e6;
        public static int settings_group_remote = 0x7f0d01e9;
        public static int settings_group_diag  = 0x7f0d01e7;

        public static int launcher_desktop = 0x7f0d0166;
        public static int launcher_remote_devices = 0x7f0d01ae;
        public static int launcher_remote_devices_desc = 0x7f0d01af;
        public static int launcher_dlna_title  = 0x7f0d016e;
        public static int launcher_dlna_desc   = 0x7f0d016d;
        public static int launcher_airplay_devices_title = 0x7f0d0133;
        public static int launcher_airplay_devices_desc = 0x7f0d0131;
        public static int launcher_airplay_devices_empty = 0x7f0d0132;
        public static int launcher_airplay_forget = 0x7f0d0134;
        public static int launcher_airplay_forget_all = 0x7f0d0135;
        public static int launcher_airplay_forget_title = 0x7f0d0137;
        public static int launcher_airplay_forget_message = 0x7f0d0136;
        public static int launcher_airplay_forgot_one = 0x7f0d0139;
        public static int launcher_airplay_forgot_all = 0x7f0d0138;
        public static int launcher_airplay_pin_title = 0x7f0d013b;
        public static int launcher_airplay_pin_desc = 0x7f0d013a;
        public static int launcher_pin_always  = 0x7f0d019c;
        public static int launcher_pin_first   = 0x7f0d019d;
        public static int launcher_pin_never   = 0x7f0d019e;
        public static int launcher_frame_title = 0x7f0d017b;
        public static int launcher_frame_desc  = 0x7f0d017a;
        public static int launcher_alias_failed = 0x7f0d013c;
        public static int launcher_cast_settings = 0x7f0d0157;
        public static int launcher_cast_settings_hint = 0x7f0d0158;
        public static int launcher_cast_subtitle = 0x7f0d0159;
        public static int launcher_cast_name_title = 0x7f0d0151;
        public static int launcher_cast_name_desc = 0x7f0d014c;
        public static int launcher_cast_name_desc_nofp = 0x7f0d014d;
        public static int launcher_cast_name_prefix_hint = 0x7f0d014e;
        public static int launcher_cast_name_prefix_message = 0x7f0d014f;
        public static int launcher_cast_name_saved = 0x7f0d0150;
        public static int launcher_cast_reset_title = 0x7f0d0156;
        public static int launcher_cast_reset_desc = 0x7f0d0153;
        public static int launcher_cast_reset_desc_nofp = 0x7f0d0154;
        public static int launcher_cast_reset_done = 0x7f0d0155;
        public static int launcher_settings    = 0x7f0d01b3;
        public static int launcher_control_center = 0x7f0d015d;
        public static int launcher_settings_subtitle = 0x7f0d01b6;
        public static int launcher_settings_system = 0x7f0d01b7;
        public static int launcher_apps        = 0x7f0d0140;
        public static int launcher_display_cap_title = 0x7f0d016c;
        public static int launcher_display_cap_desc = 0x7f0d0169;
        public static int launcher_display_cap_retesting = 0x7f0d016a;
        public static int launcher_display_cap_status = 0x7f0d016b;
        public static int launcher_background  = 0x7f0d0144;
        public static int launcher_background_desc = 0x7f0d0147;
        public static int launcher_background_builtin = 0x7f0d0146;
        public static int launcher_background_bing = 0x7f0d0145;
        public static int launcher_dialog_theme = 0x7f0d0167;
        public static int launcher_dialog_theme_desc = 0x7f0d0168;
        public static int launcher_theme_system = 0x7f0d01bc;
        public static int launcher_theme_light = 0x7f0d01bb;
        public static int launcher_theme_dark  = 0x7f0d01ba;
        public static int launcher_dock_title  = 0x7f0d0178;
        public static int launcher_dock_desc   = 0x7f0d0172;
        public static int launcher_dock_auto   = 0x7f0d0170;
        public static int launcher_dock_add    = 0x7f0d016f;
        public static int launcher_dock_reset  = 0x7f0d0176;
        public static int launcher_dock_count  = 0x7f0d0171;
        public static int launcher_dock_full   = 0x7f0d0173;
        public static int launcher_dock_pick   = 0x7f0d0175;
        public static int launcher_dock_selected = 0x7f0d0177;
        public static int launcher_dock_hint   = 0x7f0d0174;
        public static int launcher_control_center_hint = 0x7f0d015e;
        public static int launcher_cast        = 0x7f0d014b;
        public static int launcher_now_playing = 0x7f0d0193;
        public static int launcher_now_playing_format = 0x7f0d0194;
        public static int launcher_no_apps     = 0x7f0d018f;

        public static int now_playing_untitled = 0x7f0d01e2;

        public static int now_playing_like     = 0x7f0d01d7;
        public static int now_playing_unlike   = 0x7f0d01e1;
        public static int now_playing_previous = 0x7f0d01df;
        public static int now_playing_play     = 0x7f0d01de;
        public static int now_playing_pause    = 0x7f0d01dd;
        public static int now_playing_next     = 0x7f0d01db;
        public static int now_playing_lyrics   = 0x7f0d01d8;
        public static int now_playing_lyrics_searching = 0x7f0d01d9;
        public static int now_playing_no_lyrics = 0x7f0d01dc;
        public static int now_playing_source   = 0x7f0d01e0;
        public static int now_playing_nearbo   = 0x7f0d01da;
        public static int now_playing_audio_from = 0x7f0d01d6;

        public static int wifi_needs_system    = 0x7f0d024c;

        public static int wifi_none            = 0x7f0d024d;
        public static int wifi_password_length = 0x7f0d0253;
        public static int wifi_password_hint   = 0x7f0d0252;
        public static int wifi_show_password   = 0x7f0d0258;
        public static int wifi_hide_password   = 0x7f0d023f;
        public static int wifi_join            = 0x7f0d0240;
        public static int wifi_system_settings = 0x7f0d025b;
        public static int wifi_system_settings_desc = 0x7f0d025c;
        public static int wifi_join_failed     = 0x7f0d0241;
        public static int wifi_wrong_password  = 0x7f0d025d;

        public static int debloat_title        = 0x7f0d0093;
        public static int debloat_subtitle     = 0x7f0d008b;
        public static int debloat_detecting    = 0x7f0d0075;
        public static int debloat_ready_root   = 0x7f0d007b;
        public static int debloat_ready_adb    = 0x7f0d007a;
        public static int debloat_no_permission = 0x7f0d0077;
        public static int debloat_tier_none    = 0x7f0d0091;
        public static int debloat_tier_root    = 0x7f0d0092;
        public static int debloat_tier_adb     = 0x7f0d0090;
        public static int debloat_action       = 0x7f0d0069;
        public static int debloat_skip         = 0x7f0d008a;
        public static int debloat_restore      = 0x7f0d0080;
        public static int debloat_no_candidates = 0x7f0d0076;
        public static int debloat_none_selected = 0x7f0d0078;
        public static int debloat_already_disabled = 0x7f0d006b;
        public static int debloat_ota_not_selected = 0x7f0d0079;
        public static int debloat_busy         = 0x7f0d006c;
        public static int debloat_cat_ads      = 0x7f0d006d;
        public static int debloat_cat_telemetry = 0x7f0d0071;
        public static int debloat_cat_store    = 0x7f0d0070;
        public static int debloat_cat_preloaded = 0x7f0d006f;
        public static int debloat_cat_other    = 0x7f0d006e;
        public static int debloat_reason_known = 0x7f0d007c;
        public static int debloat_reason_rule  = 0x7f0d007e;
        public static int debloat_reason_ota   = 0x7f0d007d;
        public static int debloat_reason_unknown = 0x7f0d007f;
        public static int debloat_details      = 0x7f0d0073;
        public static int debloat_details_failed = 0x7f0d0074;
        public static int debloat_restore_progress = 0x7f0d0087;
        public static int debloat_restoring    = 0x7f0d0089;
        public static int debloat_restore_none = 0x7f0d0085;
        public static int debloat_restore_confirm_title = 0x7f0d0082;
        public static int debloat_restore_confirm_message = 0x7f0d0081;
        public static int debloat_restore_yes  = 0x7f0d0088;
        public static int debloat_restore_done = 0x7f0d0083;
        public static int debloat_restore_ok_message = 0x7f0d0086;
        public static int debloat_restore_failed_message = 0x7f0d0084;
        public static int debloat_action_done  = 0x7f0d006a;
        public static int debloat_summary_title = 0x7f0d008f;
        public static int debloat_summary_message = 0x7f0d008d;
        public static int debloat_summary_failed_message = 0x7f0d008c;
        public static int debloat_summary_status = 0x7f0d008e;
        public static int debloat_close_only   = 0x7f0d0072;

        public static int files_hint            = 0x7f0d010c;
        public static int files_hint_mouse      = 0x7f0d010d;
        public static int files_empty_received  = 0x7f0d0109;
        public static int files_empty           = 0x7f0d0108;
        public static int files_pictures        = 0x7f0d0119;
        public static int files_movies          = 0x7f0d010f;
        public static int files_music           = 0x7f0d0110;
        public static int files_usb             = 0x7f0d012b;
        public static int files_usb_named       = 0x7f0d012c;
        public static int files_photo_hint      = 0x7f0d0116;
        public static int files_photo_hint_zoomed = 0x7f0d0118;
        public static int files_photo_hint_slideshow = 0x7f0d0117;
        public static int files_photo_broken    = 0x7f0d0114;
        public static int files_photo_count     = 0x7f0d0115;
        public static int files_group           = 0x7f0d010b;
        public static int files_received        = 0x7f0d011a;
        public static int files_received_title  = 0x7f0d011d;
        public static int files_received_notice = 0x7f0d011c;
        public static int files_received_more   = 0x7f0d011b;
        public static int files_cannot_open     = 0x7f0d00f7;
        public static int files_video_resume    = 0x7f0d012e;
        public static int files_video_failed    = 0x7f0d012d;
        public static int files_music_queue     = 0x7f0d0112;
        public static int files_music_failed    = 0x7f0d0111;
        public static int files_text_loading    = 0x7f0d0121;
        public static int files_text_more       = 0x7f0d0122;
        public static int files_text_hint       = 0x7f0d0120;
        public static int files_details         = 0x7f0d0106;
        public static int files_delete          = 0x7f0d00fb;
        public static int files_delete_title    = 0x7f0d00ff;
        public static int files_delete_body     = 0x7f0d00fc;
        public static int files_delete_failed   = 0x7f0d00fd;
        public static int files_deleted         = 0x7f0d0100;
        public static int files_missing         = 0x7f0d010e;
        public static int files_download        = 0x7f0d0107;
        public static int files_show_in_files   = 0x7f0d011e;
        public static int files_need_storage    = 0x7f0d0113;
        public static int files_allow_storage   = 0x7f0d00e7;
        public static int files_storage_denied  = 0x7f0d011f;
        public static int files_detail_type     = 0x7f0d0105;
        public static int files_detail_size     = 0x7f0d0104;
        public static int files_detail_date     = 0x7f0d0101;
        public static int files_detail_path     = 0x7f0d0103;
        public static int files_detail_from     = 0x7f0d0102;
        public static int files_type_photo      = 0x7f0d0127;
        public static int files_type_video      = 0x7f0d0129;
        public static int files_type_music      = 0x7f0d0125;
        public static int files_type_text       = 0x7f0d0128;
        public static int files_type_apk        = 0x7f0d0123;
        public static int files_type_folder     = 0x7f0d0124;
        public static int files_type_other      = 0x7f0d0126;
        public static int files_close           = 0x7f0d00fa;
        public static int files_unknown_sender  = 0x7f0d012a;
        public static int files_delete_folder_body = 0x7f0d00fe;
        public static int files_folder_count    = 0x7f0d010a;
        public static int files_cat_apk         = 0x7f0d00f8;
        public static int files_cat_docs        = 0x7f0d00f9;
        public static int files_apk_broken      = 0x7f0d00eb;
        public static int files_apk_allow_title = 0x7f0d00ea;
        public static int files_apk_allow_body  = 0x7f0d00e8;
        public static int files_apk_allow_go    = 0x7f0d00e9;
        public static int files_apk_new         = 0x7f0d00f0;
        public static int files_apk_update      = 0x7f0d00f5;
        public static int files_apk_installed   = 0x7f0d00ef;
        public static int files_apk_install     = 0x7f0d00ee;
        public static int files_apk_preparing   = 0x7f0d00f2;
        public static int files_apk_failed      = 0x7f0d00ed;
        public static int files_apk_done        = 0x7f0d00ec;
        public static int files_apk_not_in_build = 0x7f0d00f1;
        public static int files_apk_title       = 0x7f0d00f4;
        public static int files_apk_version     = 0x7f0d00f6;
        public static int files_apk_size        = 0x7f0d00f3;

        public static int launcher_settings_entry_hint = 0x7f0d01b4;
        public static int launcher_settings_hint = 0x7f0d01b5;

        public static int launcher_version_title       = 0x7f0d01c0;
        public static int launcher_nearbo_hint         = 0x7f0d018d;
        public static int launcher_restore_home        = 0x7f0d01b0;
        public static int launcher_restore_home_desc   = 0x7f0d01b1;
        public static int launcher_use_as_home         = 0x7f0d01be;
        public static int launcher_use_as_home_desc    = 0x7f0d01bf;
        public static int launcher_off                 = 0x7f0d0195;
        public static int launcher_on                  = 0x7f0d0197;
        public static int launcher_interrupt_title     = 0x7f0d018a;
        public static int launcher_interrupt_desc      = 0x7f0d0188;
        public static int launcher_interrupt_none      = 0x7f0d0189;
        public static int launcher_reject_busy_title   = 0x7f0d01ad;
        public static int launcher_reject_busy_desc    = 0x7f0d01ac;
        public static int launcher_box_optimization    = 0x7f0d0148;
        public static int launcher_box_optimization_desc = 0x7f0d0149;
        public static int launcher_debloat_title       = 0x7f0d0165;
        public static int launcher_debloat_desc        = 0x7f0d0160;
        public static int launcher_debloat_none        = 0x7f0d0161;
        public static int launcher_debloat_restore     = 0x7f0d0162;
        public static int launcher_debloat_restore_desc = 0x7f0d0163;
        public static int launcher_debloat_status      = 0x7f0d0164;
        public static int launcher_android_settings    = 0x7f0d013e;
        public static int launcher_android_settings_desc = 0x7f0d013f;
        public static int launcher_home_current        = 0x7f0d0186;
        public static int launcher_home_unknown        = 0x7f0d0187;
        public static int launcher_orientation_title   = 0x7f0d019b;
        public static int launcher_orientation_desc    = 0x7f0d0198;
        public static int launcher_orientation_landscape = 0x7f0d0199;
        public static int launcher_orientation_portrait = 0x7f0d019a;
        public static int launcher_crash_recovered     = 0x7f0d015f;

        public static int launcher_mute        = 0x7f0d018b;
        public static int launcher_unmute      = 0x7f0d01bd;
        public static int launcher_muted       = 0x7f0d018c;
        public static int launcher_volume      = 0x7f0d01c2;
        public static int launcher_power       = 0x7f0d01a0;
        public static int launcher_power_message = 0x7f0d01a3;
        public static int launcher_power_off   = 0x7f0d01a4;
        public static int launcher_power_reboot = 0x7f0d01a5;
        public static int launcher_power_standby = 0x7f0d01a6;
        public static int launcher_power_standby_hint = 0x7f0d01a7;
        public static int launcher_power_confirm_off = 0x7f0d01a1;
        public static int launcher_power_confirm_reboot = 0x7f0d01a2;
        public static int launcher_power_working = 0x7f0d01a9;
        public static int launcher_power_unavailable = 0x7f0d01a8;
        public static int launcher_chooser_title = 0x7f0d015a;

        public static int network_wifi_name    = 0x7f0d01d3;
        public static int network_wifi_disconnected = 0x7f0d01d2;
        public static int network_wifi_detail  = 0x7f0d01d1;
        public static int network_wifi_tail    = 0x7f0d01d4;
        public static int network_wired        = 0x7f0d01d5;
        public static int network_connected    = 0x7f0d01cc;
        public static int network_unknown      = 0x7f0d01d0;
        public static int network_strength_strong = 0x7f0d01ce;
        public static int network_strength_medium = 0x7f0d01cd;
        public static int network_strength_weak = 0x7f0d01cf;

        public static int switcher_title            = 0x7f0d0217;
        public static int switcher_hint             = 0x7f0d0212;
        public static int switcher_empty            = 0x7f0d0211;
        public static int switcher_system           = 0x7f0d0215;
        public static int switcher_system_locked    = 0x7f0d0216;
        public static int switcher_closed           = 0x7f0d0210;
        public static int switcher_close_still_running = 0x7f0d020f;
        public static int switcher_close_failed     = 0x7f0d020e;
        public static int switcher_close_command_failed = 0x7f0d020d;
        public static int switcher_open_failed      = 0x7f0d0214;
        public static int switcher_loading         = 0x7f0d0213;

        public static int launcher_no_recent        = 0x7f0d0192;
        public static int launcher_source           = 0x7f0d01b8;
        public static int launcher_source_format    = 0x7f0d01b9;
        public static int launcher_playing          = 0x7f0d019f;
        public static int launcher_video            = 0x7f0d01c1;
        public static int wifi_connected            = 0x7f0d023d;
        public static int wifi_not_connected        = 0x7f0d024e;
        public static int wifi_off                  = 0x7f0d024f;
        public static int wifi_current              = 0x7f0d023e;
        public static int wifi_secured              = 0x7f0d0257;
        public static int wifi_open                 = 0x7f0d0250;
        public static int wifi_saved                = 0x7f0d0255;
        public static int wifi_nearby               = 0x7f0d024b;
        public static int wifi_joining              = 0x7f0d0243;
        public static int wifi_joining_short        = 0x7f0d0244;
        public static int wifi_joined               = 0x7f0d0242;
        public static int wifi_rescan               = 0x7f0d0254;
        public static int wifi_scanning             = 0x7f0d0256;
        public static int wifi_password_for         = 0x7f0d0251;
        public static int wifi_key_letters          = 0x7f0d0247;
        public static int wifi_key_symbols          = 0x7f0d024a;
        public static int wifi_key_shift            = 0x7f0d0248;
        public static int wifi_key_delete           = 0x7f0d0246;
        public static int wifi_key_clear            = 0x7f0d0245;
        public static int wifi_key_space            = 0x7f0d0249;
        public static int wifi_signal               = 0x7f0d0259;
        public static int wifi_signal_ip            = 0x7f0d025a;

        public static int settings_network_desc        = 0x7f0d01ea;
        public static int display_test_title           = 0x7f0d00b2;
        public static int display_test_desc            = 0x7f0d00b0;
        public static int display_test_done            = 0x7f0d00b1;

        public static int launcher_hdmi_desc           = 0x7f0d0181;
        public static int launcher_screen_from         = 0x7f0d01b2;
        public static int launcher_no_input_title      = 0x7f0d0191;
        public static int launcher_no_input_message    = 0x7f0d0190;
        public static int launcher_audio               = 0x7f0d0141;
        public static int launcher_audio_from          = 0x7f0d0142;
        public static int launcher_audio_source        = 0x7f0d0143;
        public static int launcher_close_confirm_title = 0x7f0d015c;
        public static int launcher_close_confirm_message = 0x7f0d015b;
        public static int launcher_ok                  = 0x7f0d0196;
        public static int launcher_cancel              = 0x7f0d014a;
        public static int launcher_all_apps            = 0x7f0d013d;
        public static int launcher_hdmi_pill           = 0x7f0d0184;
        public static int launcher_network             = 0x7f0d018e;
        public static int launcher_cast_pill           = 0x7f0d0152;
        public static int launcher_recent              = 0x7f0d01ab;
        public static int launcher_waiting             = 0x7f0d01c3;
        public static int launcher_waiting_short       = 0x7f0d01c4;
        public static int launcher_press_ok            = 0x7f0d01aa;
        public static int launcher_greeting_morning    = 0x7f0d017e;
        public static int launcher_greeting_afternoon  = 0x7f0d017c;
        public static int launcher_greeting_evening    = 0x7f0d017d;
        public static int launcher_hdmi_title          = 0x7f0d0185;
        public static int launcher_hdmi_count          = 0x7f0d0180;
        public static int launcher_hdmi_connected      = 0x7f0d017f;
        public static int launcher_hdmi_none           = 0x7f0d0183;
        public static int launcher_hdmi_disconnected   = 0x7f0d0182;
        public static int launcher_ethernet            = 0x7f0d0179;
        public static int launcher_wifi                = 0x7f0d01c5;
        public static int launcher_wifi_connected      = 0x7f0d01c6;
        public static int launcher_wifi_disconnected   = 0x7f0d01c7;
        public static int launcher_address             = 0x7f0d012f;
        public static int launcher_address_unknown     = 0x7f0d0130;
    }

    public static final class xml {
        private xml() {
        }

        public static int nearbo_ime           = 0x7f100002;
        public static int nearbo_accessibility = 0x7f100000;
        public static int nearbo_files         = 0x7f100001;
    }

    public static final class id {
        private id() {
        }

        public static int nearbo_round_shadow    = 0x7f070076;
        public static int nearbo_idle_text_color = 0x7f070075;
        public static int waiting_overlay        = 0x7f07009d;
        public static int waiting_title          = 0x7f07009f;
        public static int waiting_status         = 0x7f07009e;
        public static int waiting_ip             = 0x7f07009b;
        public static int waiting_network        = 0x7f07009c;
        public static int waiting_hint           = 0x7f07009a;
        public static int btn_autostart          = 0x7f07002e;
        public static int airplay_surface_view   = 0x7f070028;
        public static int probe_surface          = 0x7f070080;
        public static int airplay_surface        = 0x7f070027;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher            = 0x7f0a0000;
        public static int ic_launcher_round      = 0x7f0a0003;
        public static int ic_launcher_monochrome = 0x7f0a0002;
        public static int ic_launcher_foreground = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_cast          = 0x7f050053;
        public static int ic_settings_gear = 0x7f050073;
        public static int launcher_bg_1    = 0x7f050082;
        public static int launcher_bg_2    = 0x7f050083;
        public static int launcher_bg_3    = 0x7f050084;
        public static int launcher_bg_4    = 0x7f050085;
        public static int launcher_bg_5    = 0x7f050086;
        public static int ic_play_glow     = 0x7f050070;
        public static int ic_store_browser = 0x7f050076;
        public static int ic_store_weather = 0x7f05007b;
        public static int ic_store_files   = 0x7f050078;
        public static int ic_store_docs    = 0x7f050077;
        public static int ic_store_reader  = 0x7f05007a;
        public static int ic_store_player  = 0x7f050079;
        public static int ic_own_weather   = 0x7f05006e;
        public static int ic_own_browser   = 0x7f050068;
        public static int ic_gear          = 0x7f050055;
        public static int nearbo_mark_silhouette = 0x7f050089;
        public static int ic_store_apps    = 0x7f050075;
        public static int ic_store_weather_tile = 0x7f05007c;
        public static int ic_wifi          = 0x7f050081;
        public static int ic_input         = 0x7f050056;
        public static int ic_memory        = 0x7f050057;
        public static int nearbo_logo_dark = 0x7f050087;
        public static int nearbo_logo_light = 0x7f050088;
        public static int ic_sun           = 0x7f05007d;
        public static int ic_moon          = 0x7f050058;
        public static int ic_restart       = 0x7f050072;
        public static int tv_banner        = 0x7f050097;
        public static int ic_own_files     = 0x7f05006a;
        public static int ic_own_docs      = 0x7f050069;
        public static int ic_own_manager   = 0x7f05006b;
        public static int ic_own_player    = 0x7f05006c;
        public static int ic_own_reader    = 0x7f05006d;
        public static int store_browser    = 0x7f050096;
        public static int ic_ethernet      = 0x7f050054;
        public static int ic_power         = 0x7f050071;
        public static int ic_volume        = 0x7f05007f;
        public static int ic_volume_off    = 0x7f050080;
        public static int ic_toggles       = 0x7f05007e;
        public static int ic_stat_nearbo   = 0x7f050074;
        public static int ic_np_previous   = 0x7f050060;
        public static int ic_np_play       = 0x7f05005f;
        public static int ic_np_pause      = 0x7f05005e;
        public static int ic_np_next       = 0x7f05005d;
        public static int ic_np_lyrics     = 0x7f05005b;
        public static int ic_np_heart      = 0x7f050059;
        public static int ic_np_heart_filled = 0x7f05005a;
        public static int ic_photo         = 0x7f05006f;
        public static int ic_np_music      = 0x7f05005c;
        public static int ic_osd_gauge     = 0x7f050064;
        public static int ic_osd_check     = 0x7f050063;
        public static int ic_osd_message_2 = 0x7f050065;
        public static int ic_osd_badge_hd  = 0x7f050062;
        public static int ic_osd_badge_cc  = 0x7f050061;
        public static int ic_osd_player_play = 0x7f050067;
        public static int ic_osd_player_pause = 0x7f050066;
    }

    public static final class raw {
        private raw() {
        }

        public static int probe_h264_2160       = 0x7f0c0004;
        public static int probe_h264_1440       = 0x7f0c0003;
        public static int probe_h264_1080       = 0x7f0c0002;
        public static int probe_hevc_666x1440   = 0x7f0c0008;
        public static int probe_hevc_2160       = 0x7f0c0007;
        public static int probe_hevc_1440       = 0x7f0c0006;
        public static int probe_hevc_1080       = 0x7f0c0005;
        public static int isrg_root_x1          = 0x7f0c0000;
        public static int isrg_root_x2          = 0x7f0c0001;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f090000;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f030009;
    }
}
