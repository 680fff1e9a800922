package com.example.highwaydrive_drivers;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 2131230844;
        public static int launch_background = 2131230845;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099719;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131689635;
        public static int NormalTheme = 2131689636;
    }
    public static final class xml {
        private xml() {}
        public static int filepaths = 2131820544;
    }
}
