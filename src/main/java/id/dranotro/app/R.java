package id.dranotro.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_round      = 0x7f080001;

        private mipmap() {}
    }
    public static final class xml {
        public static int file_paths             = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        public static int network_security_https = 0x7f0d0002;

        private xml() {}
    }
    public static final class drawable {
        public static int ic_notif          = 0x7f04001d;
        public static int ic_launcher_foreground = 0x7f04001b;
        public static int ic_launcher_monochrome = 0x7f04001c;

        private drawable() {}
    }
    public static final class color {
        public static int green             = 0x7f020010;
        public static int bg                 = 0x7f020002;
        public static int rumana_icon_background = 0x7f020013;

        private color() {}
    }
    public static final class string       { public static int app_name = 0x7f0a0001; private string() {} }
    public static final class style        { public static int AppTheme = 0x7f0b0000; private style() {} }
}
