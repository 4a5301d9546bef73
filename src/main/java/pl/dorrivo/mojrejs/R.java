package pl.dorrivo.mojrejs;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034114;
        public static int navy_900 = 2131034122;
        public static int navy_950 = 2131034123;
        public static int splash_background = 2131034126;
        public static int teal_500 = 2131034127;
        public static int transparent = 2131034128;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_custom_launcher = 2131165193;
        public static int ic_launcher_foreground = 2131165194;
        public static int ic_launcher_monochrome = 2131165195;
        public static int ic_notification_anchor = 2131165196;
        public static int ic_notification_mob = 2131165197;
        public static int ic_notification_sail = 2131165198;
        public static int ic_notification_weather = 2131165199;
        public static int ic_sailboat = 2131165200;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {}

        public static int anchor_channel_description = 2131492864;
        public static int anchor_channel_name = 2131492865;
        public static int app_name = 2131492867;
        public static int tracking_channel_description = 2131492960;
        public static int tracking_channel_name = 2131492961;
        public static int weather_channel_name = 2131492962;
    }

    public static final class style {
        private style() {}

        public static int Theme_MojRejsMazury = 2131558417;
        public static int Theme_MojRejsMazury_Starting = 2131558418;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131689472;
        public static int file_paths = 2131689473;
        public static int locales_config = 2131689474;
        public static int network_security_config = 2131689475;
    }
}
