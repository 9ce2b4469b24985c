package android.support.mediacompat;

public final class R {

    public static final class layout {

        public static final int notification_action = 2131361821;
        public static final int notification_action_tombstone = 2131361822;
        public static final int notification_media_action = 2131361823;
        public static final int notification_media_cancel_action = 2131361824;

        public static final int notification_template_big_media = 2131361825;
        public static final int notification_template_big_media_custom = 2131361826;
        public static final int notification_template_big_media_narrow = 2131361827;
        public static final int notification_template_big_media_narrow_custom = 2131361828;
        public static final int notification_template_custom_big = 2131361829;
        public static final int notification_template_icon_group = 2131361830;
        public static final int notification_template_lines_media = 2131361831;
        public static final int notification_template_media = 2131361832;
        public static final int notification_template_media_custom = 2131361833;
        public static final int notification_template_part_chronometer = 2131361834;
        public static final int notification_template_part_time = 2131361835;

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
        public static final int icon = 2131230819;
        public static final int icon_group = 2131230820;
        public static final int info = 2131230824;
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

        public static final int action0 = 2131230721;
        public static final int cancel_action = 2131230749;
        public static final int end_padder = 2131230809;
        public static final int media_actions = 2131230851;

        public static final int status_bar_latest_event_content = 2131230936;

    }

    public static final class color {

        public static final int primary_text_default_material_dark = 2131034139;
        public static final int notification_action_color_filter = 2131034136;
        public static final int secondary_text_default_material_dark = 2131034141;
        public static final int secondary_text_default_material_light = 2131034142;
        public static final int ripple_material_light = 2131034140;
        public static final int notification_icon_bg_color = 2131034137;

        public static final int notification_material_background_media_default_color = 2131034138;

    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131296262;

        public static final int cancel_button_image_alpha = 2131296256;

    }

}
