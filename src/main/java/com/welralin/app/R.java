package com.welralin.app;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class color {
        public static final int white = 0x7f030000;
        public static final int black = 0x7f030001;
        public static final int blue = 0x7f030002;
        public static final int ic_launcher_background = 0x7f030003;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int add_file = 0x7f040001;
        public static final int pay_with = 0x7f040002;
        public static final int share = 0x7f040003;
        public static final int no_app = 0x7f040004;
        public static final int no_upi_app = 0x7f040005;
        public static final int update_title = 0x7f040006;
        public static final int update_message = 0x7f040007;
        public static final int webview_missing = 0x7f040008;
        public static final int update_button = 0x7f040009;
        public static final int later = 0x7f04000a;
        public static final int close = 0x7f04000b;
        public static final int photo_saved = 0x7f04000c;
        public static final int choose_again = 0x7f04000d;
        public static final int speak_now = 0x7f04000e;
        public static final int storage_bucket = 0x7f04000f;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_round = 0x7f020003;
        public static final int ic_launcher_foreground = 0x7f020001;
        public static final int ic_launcher_monochrome = 0x7f020002;
    }

    public static final class attr {
    }
}
