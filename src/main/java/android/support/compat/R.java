package android.support.compat;

public final class R {

    public static final class drawable {
        public static final int notification_action_background = 2131165317;
        public static final int notification_bg_low_normal = 2131165320;
        public static final int notification_bg_low_pressed = 2131165321;
        public static final int notification_bg_normal = 2131165322;
        public static final int notification_bg_normal_pressed = 2131165323;
        public static final int notification_tile_bg = 2131165327;
        public static final int notify_panel_notification_icon_bg = 2131165328;

        public static final int notification_bg = 2131165318;
        public static final int notification_bg_low = 2131165319;
        public static final int notification_icon_background = 2131165324;
        public static final int notification_template_icon_bg = 2131165325;
        public static final int notification_template_icon_low_bg = 2131165326;
    }

    public static final class layout {

        public static final int notification_action = 2131361821;
        public static final int notification_action_tombstone = 2131361822;

        public static final int notification_template_icon_group = 2131361830;
        public static final int notification_template_part_chronometer = 2131361834;
        public static final int notification_template_part_time = 2131361835;

        public static final int notification_template_custom_big = 2131361829;

    }

    public static final class id {

        public static final int action_container = 2131230722;
        public static final int action_divider = 2131230723;
        public static final int action_image = 2131230724;
        public static final int action_text = 2131230725;
        public static final int actions = 2131230726;
        public static final int async = 2131230732;
        public static final int blocking = 2131230735;
        public static final int chronometer = 2131230755;
        public static final int forever = 2131230815;
        public static final int icon_group = 2131230820;
        public static final int italic = 2131230827;
        public static final int line1 = 2131230845;
        public static final int line3 = 2131230846;
        public static final int normal = 2131230861;
        public static final int notification_background = 2131230862;
        public static final int notification_main_column = 2131230863;
        public static final int notification_main_column_container = 2131230864;
        public static final int right_icon = 2131230910;
        public static final int right_side = 2131230913;
        public static final int text = 2131230943;
        public static final int text2 = 2131230944;
        public static final int time = 2131230953;
        public static final int title = 2131230956;

        public static final int icon = 2131230819;
        public static final int info = 2131230824;

    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131493242;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099650;
        public static final int compat_button_inset_vertical_material = 2131099651;
        public static final int compat_button_padding_horizontal_material = 2131099652;
        public static final int compat_button_padding_vertical_material = 2131099653;
        public static final int compat_control_corner_material = 2131099654;
        public static final int notification_content_margin_start = 2131099684;
        public static final int notification_large_icon_height = 2131099685;
        public static final int notification_main_column_padding_top = 2131099687;
        public static final int notification_media_narrow_margin = 2131099688;
        public static final int notification_right_side_padding_top = 2131099690;
        public static final int notification_action_icon_size = 2131099681;
        public static final int notification_action_text_size = 2131099682;

        public static final int notification_big_circle_margin = 2131099683;
        public static final int notification_large_icon_width = 2131099686;
        public static final int notification_right_icon_size = 2131099689;
        public static final int notification_small_icon_background_padding = 2131099691;
        public static final int notification_small_icon_size_as_large = 2131099692;
        public static final int notification_subtext_size = 2131099693;
        public static final int notification_top_pad = 2131099694;
        public static final int notification_top_pad_large_text = 2131099695;

    }

    public static final class color {
        public static final int secondary_text_default_material_light = 2131034142;
        public static final int ripple_material_light = 2131034140;

        public static final int notification_icon_bg_color = 2131034137;

        public static final int notification_action_color_filter = 2131034136;

    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296262;
    }

    public static final class styleable {

        public static final int[] FontFamily = {
                2130903049,
                2130903050,
                2130903051,
                2130903052,
                2130903053,
                2130903054
        };

        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {
                2130903048,
                2130903055,
                2130903056
        };

        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
    }
}
