package com.sytenia.nia;

public final class R {

    public static final class attr {
        public static final int buttonSize = 2130968681;
        public static final int circleCrop = 2130968728;
        public static final int colorScheme = 2130968759;
        public static final int font = 2130968898;
        public static final int fontProviderAuthority = 2130968900;
        public static final int fontProviderCerts = 2130968901;
        public static final int fontProviderFetchStrategy = 2130968902;
        public static final int fontProviderFetchTimeout = 2130968903;
        public static final int fontProviderPackage = 2130968904;
        public static final int fontProviderQuery = 2130968905;
        public static final int fontStyle = 2130968907;
        public static final int fontWeight = 2130968909;
        public static final int imageAspectRatio = 2130968939;
        public static final int imageAspectRatioAdjust = 2130968940;
        public static final int scopeUris = 2130969167;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099718;
        public static final int common_google_signin_btn_text_dark_default = 2131099719;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099720;
        public static final int common_google_signin_btn_text_dark_focused = 2131099721;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099722;
        public static final int common_google_signin_btn_text_light = 2131099723;
        public static final int common_google_signin_btn_text_light_default = 2131099724;
        public static final int common_google_signin_btn_text_light_disabled = 2131099725;
        public static final int common_google_signin_btn_text_light_focused = 2131099726;
        public static final int common_google_signin_btn_text_light_pressed = 2131099727;
        public static final int common_google_signin_btn_tint = 2131099728;
        public static final int notification_action_color_filter = 2131099804;
        public static final int notification_icon_bg_color = 2131099805;
        public static final int notification_material_background_media_default_color = 2131099806;
        public static final int primary_text_default_material_dark = 2131099812;
        public static final int ripple_material_light = 2131099817;
        public static final int secondary_text_default_material_dark = 2131099818;
        public static final int secondary_text_default_material_light = 2131099819;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165294;
        public static final int compat_button_inset_vertical_material = 2131165295;
        public static final int compat_button_padding_horizontal_material = 2131165296;
        public static final int compat_button_padding_vertical_material = 2131165297;
        public static final int compat_control_corner_material = 2131165298;
        public static final int notification_action_icon_size = 2131165409;
        public static final int notification_action_text_size = 2131165410;
        public static final int notification_big_circle_margin = 2131165411;
        public static final int notification_content_margin_start = 2131165412;
        public static final int notification_large_icon_height = 2131165413;
        public static final int notification_large_icon_width = 2131165414;
        public static final int notification_main_column_padding_top = 2131165415;
        public static final int notification_media_narrow_margin = 2131165416;
        public static final int notification_right_icon_size = 2131165417;
        public static final int notification_right_side_padding_top = 2131165418;
        public static final int notification_small_icon_background_padding = 2131165419;
        public static final int notification_small_icon_size_as_large = 2131165420;
        public static final int notification_subtext_size = 2131165421;
        public static final int notification_top_pad = 2131165422;
        public static final int notification_top_pad_large_text = 2131165423;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230845;
        public static final int common_google_signin_btn_icon_dark = 2131230846;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230847;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230848;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230849;
        public static final int common_google_signin_btn_icon_disabled = 2131230850;
        public static final int common_google_signin_btn_icon_light = 2131230851;
        public static final int common_google_signin_btn_icon_light_focused = 2131230852;
        public static final int common_google_signin_btn_icon_light_normal = 2131230853;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230854;
        public static final int common_google_signin_btn_text_dark = 2131230855;
        public static final int common_google_signin_btn_text_dark_focused = 2131230856;
        public static final int common_google_signin_btn_text_dark_normal = 2131230857;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230858;
        public static final int common_google_signin_btn_text_disabled = 2131230859;
        public static final int common_google_signin_btn_text_light = 2131230860;
        public static final int common_google_signin_btn_text_light_focused = 2131230861;
        public static final int common_google_signin_btn_text_light_normal = 2131230862;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230863;
        public static final int googleg_disabled_color_18 = 2131230876;
        public static final int googleg_standard_color_18 = 2131230877;
        public static final int notification_action_background = 2131230893;
        public static final int notification_bg = 2131230894;
        public static final int notification_bg_low = 2131230895;
        public static final int notification_bg_low_normal = 2131230896;
        public static final int notification_bg_low_pressed = 2131230897;
        public static final int notification_bg_normal = 2131230898;
        public static final int notification_bg_normal_pressed = 2131230899;
        public static final int notification_icon_background = 2131230900;
        public static final int notification_template_icon_bg = 2131230901;
        public static final int notification_template_icon_low_bg = 2131230902;
        public static final int notification_tile_bg = 2131230903;
        public static final int notify_panel_notification_icon_bg = 2131230904;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131361839;
        public static final int action_container = 2131361850;
        public static final int action_divider = 2131361852;
        public static final int action_image = 2131361853;
        public static final int action_text = 2131361859;
        public static final int actions = 2131361860;
        public static final int adjust_height = 2131361863;
        public static final int adjust_width = 2131361864;
        public static final int async = 2131361875;
        public static final int auto = 2131361876;
        public static final int blocking = 2131361886;
        public static final int cancel_action = 2131361902;
        public static final int chronometer = 2131361912;
        public static final int dark = 2131361939;
        public static final int end_padder = 2131361984;
        public static final int forever = 2131362004;
        public static final int icon = 2131362032;
        public static final int icon_group = 2131362033;
        public static final int icon_only = 2131362034;
        public static final int info = 2131362041;
        public static final int italic = 2131362052;
        public static final int light = 2131362062;
        public static final int line1 = 2131362063;
        public static final int line3 = 2131362064;
        public static final int media_actions = 2131362071;
        public static final int none = 2131362085;
        public static final int normal = 2131362086;
        public static final int notification_background = 2131362088;
        public static final int notification_main_column = 2131362089;
        public static final int notification_main_column_container = 2131362090;
        public static final int right_icon = 2131362122;
        public static final int right_side = 2131362123;
        public static final int spinner = 2131362163;
        public static final int standard = 2131362173;
        public static final int status_bar_latest_event_content = 2131362179;
        public static final int text = 2131362199;
        public static final int text2 = 2131362200;
        public static final int time = 2131362208;
        public static final int title = 2131362209;
        public static final int wide = 2131362240;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131427332;
        public static final int google_play_services_version = 2131427339;
        public static final int status_bar_notification_info_maxnum = 2131427346;

        private integer() {
        }
    }

    public static final class layout {
        public static final int accounts_activity = 2131558429;
        public static final int notification_action = 2131558470;
        public static final int notification_action_tombstone = 2131558471;
        public static final int notification_media_action = 2131558472;
        public static final int notification_media_cancel_action = 2131558473;
        public static final int notification_template_big_media = 2131558474;
        public static final int notification_template_big_media_custom = 2131558475;
        public static final int notification_template_big_media_narrow = 2131558476;
        public static final int notification_template_big_media_narrow_custom = 2131558477;
        public static final int notification_template_custom_big = 2131558478;
        public static final int notification_template_icon_group = 2131558479;
        public static final int notification_template_lines_media = 2131558480;
        public static final int notification_template_media = 2131558481;
        public static final int notification_template_media_custom = 2131558482;
        public static final int notification_template_part_chronometer = 2131558483;
        public static final int notification_template_part_time = 2131558484;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755048;
        public static final int common_google_play_services_enable_button = 2131755083;
        public static final int common_google_play_services_enable_text = 2131755084;
        public static final int common_google_play_services_enable_title = 2131755085;
        public static final int common_google_play_services_install_button = 2131755086;
        public static final int common_google_play_services_install_text = 2131755087;
        public static final int common_google_play_services_install_title = 2131755088;
        public static final int common_google_play_services_notification_channel_name = 2131755089;
        public static final int common_google_play_services_notification_ticker = 2131755090;
        public static final int common_google_play_services_unknown_issue = 2131755091;
        public static final int common_google_play_services_unsupported_text = 2131755092;
        public static final int common_google_play_services_update_button = 2131755093;
        public static final int common_google_play_services_update_text = 2131755094;
        public static final int common_google_play_services_update_title = 2131755095;
        public static final int common_google_play_services_updating_text = 2131755096;
        public static final int common_google_play_services_wear_update_text = 2131755097;
        public static final int common_open_on_phone = 2131755098;
        public static final int common_signin_button_text = 2131755099;
        public static final int common_signin_button_text_long = 2131755100;
        public static final int status_bar_notification_info_overflow = 2131755176;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820828;
        public static final int TextAppearance_Compat_Notification_Info = 2131820829;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131820830;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820831;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131820832;
        public static final int TextAppearance_Compat_Notification_Media = 2131820833;
        public static final int TextAppearance_Compat_Notification_Time = 2131820834;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131820835;
        public static final int TextAppearance_Compat_Notification_Title = 2131820836;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131820837;
        public static final int Widget_Compat_NotificationActionContainer = 2131821015;
        public static final int Widget_Compat_NotificationActionText = 2131821016;

        private style() {
        }
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] FontFamily = {2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968898, 2130968907, 2130968908, 2130968909, 2130969337};
        public static final int[] LoadingImageView = {2130968728, 2130968939, 2130968940};
        public static final int[] SignInButton = {2130968681, 2130968759, 2130969167};

        private styleable() {
        }
    }

    private R() {
    }
}
