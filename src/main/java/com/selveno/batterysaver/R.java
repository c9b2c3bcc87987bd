package com.selveno.batterysaver;

public final class R {
    private R() {}
    public static final class array {

        public static int reply_entries = 2130903040;
        public static int reply_values = 2130903041;
        private array() {}
    }
    public static final class color {

        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int white = 2131100610;
        private color() {}
    }
    public static final class drawable {

        public static int baseline_app_settings_alt_24 = 2131230841;
        public static int baseline_energy_savings_leaf_24 = 2131230842;
        public static int baseline_lock_clock_24 = 2131230843;
        public static int ic_baseline_power_settings_new_24 = 2131230859;
        public static int ic_launcher_background = 2131230871;
        public static int ic_launcher_foreground = 2131230872;
        private drawable() {}
    }
    public static final class id {

        public static int buttonDownloadShutdown = 2131296362;
        public static int buttonSetAdmin = 2131296364;
        public static int layoutRequirements = 2131296506;
        public static int layoutSetting = 2131296507;
        public static int menu_service_status = 2131296545;
        public static int menu_settings = 2131296546;
        public static int settings = 2131296690;
        public static int text1 = 2131296749;
        public static int textDefault = 2131296751;
        public static int textViewVersion = 2131296757;
        public static int tvDelayAirplaneMode = 2131296787;
        public static int tvDelayLockScreen = 2131296788;
        private id() {}
    }
    public static final class layout {

        public static int activity_main = 2131492892;
        public static int settings_activity = 2131492995;
        private layout() {}
    }
    public static final class menu {

        public static int menu = 2131623936;
        private menu() {}
    }
    public static final class mipmap {

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        private mipmap() {}
    }
    public static final class string {

        public static int app_name = 2131820572;
        public static int description = 2131820597;
        public static int shutdown_app_not_installed = 2131820738;
        public static int title_activity_settings = 2131820743;
        private string() {}
    }
    public static final class style {

        public static int Base_Theme_BatterySaver = 2131886168;
        public static int Theme_BatterySaver = 2131886792;
        private style() {}
    }
    public static final class xml {

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int device_admin = 2132017154;
        public static int root_preferences = 2132017160;
        private xml() {}
    }
}
