/*
 * Holds a fixed table of named int constants inside the nested class a_3, read by static field
 * reference, with no state that changes once the class has initialized. Most fields are
 * compile-time constants, so their values are copied into any class that reads them. The two
 * renlarix_vast_endcard fields are blank finals set in the static initializer instead, so readers
 * fetch those two values at run time.
 */
package com.renlarix.a;

/**
 * Outer holder with no members of its own; all content sits in a_3.
 */
public final class a_2 {
    public static final class a_3 {
        /**
         * Values rise by one per field from here through the skip_to_previous entry, ending at
         * 2131231247.
         */
        public static final int media2_widget_custom_progress = 2131231221;
        public static final int media2_widget_custom_progress_thumb = 2131231222;
        public static final int media2_widget_ic_audiotrack = 2131231223;
        public static final int media2_widget_ic_check = 2131231224;
        public static final int media2_widget_ic_chevron_left = 2131231225;
        public static final int media2_widget_ic_chevron_right = 2131231226;
        public static final int media2_widget_ic_default_album_image = 2131231227;
        public static final int media2_widget_ic_forward_30 = 2131231228;
        public static final int media2_widget_ic_fullscreen = 2131231229;
        public static final int media2_widget_ic_fullscreen_exit = 2131231230;
        public static final int media2_widget_ic_launch = 2131231231;
        public static final int media2_widget_ic_pause_circle_filled = 2131231232;
        public static final int media2_widget_ic_play_circle_filled = 2131231233;
        public static final int media2_widget_ic_replay_circle_filled = 2131231234;
        public static final int media2_widget_ic_rewind_10 = 2131231235;
        public static final int media2_widget_ic_settings = 2131231236;
        public static final int media2_widget_ic_skip_next = 2131231237;
        public static final int media2_widget_ic_skip_previous = 2131231238;
        public static final int media2_widget_ic_speed = 2131231239;
        public static final int media2_widget_ic_subtitle_off = 2131231240;
        public static final int media2_widget_ic_subtitle_on = 2131231241;
        public static final int media2_widget_title_bar_gradient = 2131231242;
        public static final int media_session_service_notification_ic_music_note = 2131231243;
        public static final int media_session_service_notification_ic_pause = 2131231244;
        public static final int media_session_service_notification_ic_play = 2131231245;
        public static final int media_session_service_notification_ic_skip_to_next = 2131231246;
        public static final int media_session_service_notification_ic_skip_to_previous = 2131231247;
        /**
         * Having no initializer, this is not a constant expression, so it cannot be a switch case
         * label; its value comes from the static block below.
         */
        public static final int renlarix_vast_endcard_close_btn;
        public static final int renlarix_vast_endcard_transparent_close_btn;
        /**
         * From here to the end, values again rise by one, from 2131231272 to 2131231283, above the
         * two set in the static block.
         */
        public static final int notification_action_background = 2131231272;
        public static final int notification_bg = 2131231273;
        public static final int notification_bg_low = 2131231274;
        public static final int notification_bg_low_normal = 2131231275;
        public static final int notification_bg_low_pressed = 2131231276;
        public static final int notification_bg_normal = 2131231277;
        public static final int notification_bg_normal_pressed = 2131231278;
        public static final int notification_icon_background = 2131231279;
        public static final int notification_template_icon_bg = 2131231280;
        public static final int notification_template_icon_low_bg = 2131231281;
        public static final int notification_tile_bg = 2131231282;
        public static final int notify_panel_notification_icon_bg = 2131231283;

        static {
            // Each blank static final must be assigned exactly once here; 2131231260 and
            // 2131231261 fall between the two consecutive runs declared above.
            renlarix_vast_endcard_close_btn = 2131231260;
            renlarix_vast_endcard_transparent_close_btn = 2131231261;
        }
    }
}
