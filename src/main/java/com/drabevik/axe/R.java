package com.drabevik.axe;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int array_alarm_actions = 2130771968;

        public static final int array_alarm_days_everyday = 2130771969;

        public static final int array_screen_colors = 2130771970;

        public static final int settings_array_clock_types = 2130771971;

        public static final int settings_array_time_types = 2130771972;
    }

    public static final class drawable {
        private drawable() {}

        public static final int active_clock = 2131099648;

        public static final int arr_down = 2131099652;

        public static final int arr_left = 2131099653;

        public static final int blue_arrow = 2131099654;

        public static final int check = 2131099655;

        public static final int clock_ad = 2131099656;

        public static final int clock_al = 2131099657;

        public static final int clock_black = 2131099658;

        public static final int clock_dd = 2131099659;

        public static final int clock_dl = 2131099660;

        public static final int clock_white = 2131099661;

        public static final int clock_white_m = 2131099662;

        public static final int clock_white_s = 2131099663;

        public static final int clock_white_s_actv = 2131099664;

        public static final int delete = 2131099684;

        public static final int empty_clock_dial = 2131099685;

        public static final int empty_clock_dial_xl = 2131099686;

        public static final int empty_icon = 2131099687;

        public static final int ic_action_cancel = 2131099694;

        public static final int ic_action_forward = 2131099695;

        public static final int ic_backspace = 2131099696;

        public static final int ic_backspace_na = 2131099697;

        public static final int ic_launcher_background = 2131099698;

        public static final int ic_launcher_foreground = 2131099699;

        public static final int ic_launcher_monochrome = 2131099700;

        public static final int more_apps_icon = 2131099701;

        public static final int more_apps_icon_notif = 2131099702;

        public static final int play = 2131099717;

        public static final int plus_blue = 2131099718;

        public static final int plus_blue_big = 2131099719;

        public static final int red_clock = 2131099720;

        public static final int settings_black = 2131099721;

        public static final int settings_white = 2131099722;

        public static final int settings_white_s = 2131099723;

        public static final int share_icon = 2131099724;

        public static final int sound_icon = 2131099725;

        public static final int stop = 2131099726;

        public static final int stop_arrow = 2131099727;

        public static final int timer = 2131099730;

        public static final int timer_actv = 2131099731;

        public static final int timer_m = 2131099732;

        public static final int tray_alarm_big = 2131099733;

        public static final int tray_alarm_big_missed = 2131099734;

        public static final int tray_alarm_small = 2131099735;

        public static final int tray_alarm_small_act = 2131099736;

        public static final int tray_alarm_small_act_gb = 2131099737;

        public static final int tray_alarm_small_act_old = 2131099738;

        public static final int tray_alarm_small_gb = 2131099739;

        public static final int tray_alarm_small_missed = 2131099740;

        public static final int tray_alarm_small_missed_gb = 2131099741;

        public static final int tray_alarm_small_missed_old = 2131099742;

        public static final int tray_alarm_small_old = 2131099743;

        public static final int tv_active_alarm = 2131099744;

        public static final int tv_missed_alarm = 2131099745;

        public static final int wheel_bg = 2131099746;

        public static final int wheel_sep = 2131099747;

        public static final int widget_clock_hours = 2131099748;

        public static final int widget_clock_hours_xl = 2131099749;

        public static final int widget_clock_minutes = 2131099750;

        public static final int widget_clock_minutes_xl = 2131099751;

        public static final int x = 2131099752;
    }

    public static final class id {
        private id() {}

        public static final int layout = 2131165241;

        public static final int notification_image = 2131165248;

        public static final int notification_text = 2131165251;

        public static final int notification_title = 2131165252;

        public static final int w_clock = 2131165277;

        public static final int w_clock2 = 2131165278;

        public static final int w_container = 2131165279;

        public static final int w_container2 = 2131165280;

        public static final int w_container3 = 2131165281;

        public static final int w_date = 2131165282;

        public static final int w_date1 = 2131165283;

        public static final int w_date2 = 2131165284;

        public static final int w_date3 = 2131165285;

        public static final int w_date4 = 2131165286;

        public static final int w_date_container = 2131165287;

        public static final int w_date_container2 = 2131165288;

        public static final int w_extender = 2131165289;

        public static final int w_img = 2131165290;

        public static final int w_minutes_circles = 2131165291;

        public static final int w_minutes_circles2 = 2131165292;

        public static final int w_real_dial = 2131165293;

        public static final int w_time = 2131165294;

        public static final int w_time2 = 2131165295;

        public static final int w_view = 2131165296;
    }

    public static final class layout {
        private layout() {}

        public static final int alarm_notification = 2131296257;

        public static final int alarm_notification_one_row = 2131296258;

        public static final int widget_2x1 = 2131296269;

        public static final int widget_4x2_analog = 2131296270;

        public static final int widget_4x2_analog_xl = 2131296271;

        public static final int widget_4x2_digital = 2131296272;

        public static final int widget_4x2_digital_xl = 2131296273;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int banner = 2131361792;

        public static final int ic_launcher = 2131361793;

        public static final int ic_launcher_round = 2131361794;
    }

    public static final class string {
        private string() {}

        public static final int active_snooze_alarm_min = 2131492864;

        public static final int alarms_list_cmenu_title = 2131492865;

        public static final int alarms_list_create_new = 2131492866;

        public static final int alarms_list_new = 2131492867;

        public static final int alarms_list_title = 2131492868;

        public static final int app_desc = 2131492870;

        public static final int app_name = 2131492871;

        public static final int auto = 2131492872;

        public static final int colors = 2131492873;

        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131492874;

        public static final int default_web_client_id = 2131492894;

        public static final int delete = 2131492895;

        public static final int dlg_delete_q = 2131492896;

        public static final int dlg_edit_q = 2131492897;

        public static final int do_nothing = 2131492898;

        public static final int done = 2131492899;

        public static final int edit_alarm_default_name = 2131492900;

        public static final int edit_alarm_title = 2131492901;

        public static final int edit_choose_snooze = 2131492902;

        public static final int edit_fade_in_volume = 2131492903;

        public static final int edit_new_alarm_title = 2131492904;

        public static final int edit_new_timer_title = 2131492905;

        public static final int edit_no_time_error = 2131492906;

        public static final int edit_repeat_everyday = 2131492907;

        public static final int edit_repeat_once = 2131492908;

        public static final int edit_repeat_wkd = 2131492909;

        public static final int edit_repeat_wke = 2131492910;

        public static final int edit_silent = 2131492911;

        public static final int edit_snooze = 2131492912;

        public static final int edit_sound = 2131492913;

        public static final int edit_sound_not_found = 2131492914;

        public static final int edit_timer_default_name = 2131492915;

        public static final int edit_timer_title = 2131492916;

        public static final int edit_title = 2131492917;

        public static final int edit_title_hint = 2131492918;

        public static final int edit_vibrate = 2131492919;

        public static final int every_hour_minutes_short = 2131492920;

        public static final int every_minutes_short = 2131492921;

        public static final int flashlight = 2131492925;

        public static final int from = 2131492926;

        public static final int fullscreen = 2131492927;

        public static final int gcm_defaultSenderId = 2131492928;

        public static final int google_api_key = 2131492929;

        public static final int google_app_id = 2131492930;

        public static final int google_crash_reporting_api_key = 2131492931;

        public static final int google_storage_bucket = 2131492932;

        public static final int help = 2131492933;

        public static final int high_brightness = 2131492934;

        public static final int hour_minutes_short = 2131492935;

        public static final int minutes_short = 2131492936;

        public static final int more_apps = 2131492937;

        public static final int more_apps_buy = 2131492938;

        public static final int more_apps_error = 2131492939;

        public static final int more_apps_free = 2131492940;

        public static final int more_apps_open = 2131492941;

        public static final int no_results = 2131492945;

        public static final int notification_actv_alarm = 2131492946;

        public static final int notification_actv_alarms = 2131492947;

        public static final int notification_missed_alarm_text = 2131492948;

        public static final int notification_missed_alarms_text = 2131492949;

        public static final int notification_next_alarm = 2131492950;

        public static final int notification_next_timer = 2131492951;

        public static final int off = 2131492955;

        public static final int permission_explanation_message = 2131492964;

        public static final int permission_explanation_title = 2131492965;

        public static final int project_id = 2131492966;

        public static final int range_alarm = 2131492967;

        public static final int rate_msg = 2131492968;

        public static final int rate_never = 2131492969;

        public static final int rate_title = 2131492970;

        public static final int repeat = 2131492971;

        public static final int save = 2131492979;

        public static final int screen = 2131492980;

        public static final int set_alarm_time_h = 2131492981;

        public static final int set_alarm_time_less = 2131492982;

        public static final int set_alarm_time_min = 2131492983;

        public static final int set_timer_time_h = 2131492984;

        public static final int set_timer_time_less = 2131492985;

        public static final int set_timer_time_min = 2131492986;

        public static final int settings_choose_clock = 2131492987;

        public static final int settings_choose_time_format = 2131492988;

        public static final int settings_clock_key = 2131492989;

        public static final int settings_date_key = 2131492990;

        public static final int settings_hw_btns = 2131492991;

        public static final int settings_missed_key = 2131492992;

        public static final int settings_notifications_key = 2131492993;

        public static final int settings_system_sound = 2131492994;

        public static final int settings_time_key = 2131492995;

        public static final int settings_title = 2131492996;

        public static final int share_app = 2131492997;

        public static final int skip = 2131492998;

        public static final int snooze_until = 2131492999;

        public static final int sound_alarms = 2131493000;

        public static final int sound_music = 2131493001;

        public static final int sound_ringtones = 2131493002;

        public static final int sound_search = 2131493003;

        public static final int sound_title_alarm = 2131493004;

        public static final int sound_title_timer = 2131493005;

        public static final int stop = 2131493007;

        public static final int strobe_caution = 2131493008;

        public static final int strobe_light = 2131493009;

        public static final int to = 2131493013;

        public static final int two_val_one_row = 2131493014;

        public static final int two_val_two_row = 2131493015;

        public static final int widget_2x1_name = 2131493017;

        public static final int widget_4x2_name = 2131493018;

        public static final int widget_background = 2131493019;

        public static final int widget_choose_alarm = 2131493020;

        public static final int widget_customize = 2131493021;

        public static final int widget_delete_alarm_in_use_msg = 2131493022;

        public static final int widget_display_alarm = 2131493023;

        public static final int widget_display_analog = 2131493024;

        public static final int widget_display_digital = 2131493025;

        public static final int widget_show_next_alarm = 2131493026;
    }

    public static final class style {
        private style() {}

        public static final int ActiveAlarmTheme = 2131558400;

        public static final int BaseTheme = 2131558401;

        public static final int MainTheme = 2131558402;

        public static final int NotificationText = 2131558403;

        public static final int NotificationTitle = 2131558404;
    }

    public static final class xml {
        private xml() {}

        public static final int dream_info = 2131689472;

        public static final int fb_network_security = 2131689473;

        public static final int widget_2x1_info = 2131689475;

        public static final int widget_4x2_info = 2131689476;
    }
}
