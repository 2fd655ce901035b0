package store.monych.moonship;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 2130837506;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_stat = 2130968582;
        public static int moon = 2130968583;
        public static int tv_banner = 2130968597;

        private drawable() {
        }
    }

    public static final class font {
        public static int manrope_bold = 2131034112;
        public static int manrope_extrabold = 2131034113;
        public static int manrope_medium = 2131034114;
        public static int manrope_semibold = 2131034115;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_background = 2131296257;
        public static int ic_launcher_foreground = 2131296258;
        public static int ic_launcher_round = 2131296259;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_back = 2131427411;
        public static int apps_found = 2131427412;
        public static int bl_installed_apps = 2131427413;
        public static int bl_mode_exclude_icon = 2131427414;
        public static int bl_mode_label = 2131427415;
        public static int bl_mode_only_icon = 2131427416;
        public static int excl_apps_selected = 2131427417;
        public static int excl_blacklist = 2131427418;
        public static int excl_search_apps = 2131427419;
        public static int excl_title = 2131427420;
        public static int excl_whitelist = 2131427421;
        public static int split_apps_short = 2131427422;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Moonship = 2131492874;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131623936;
        public static int network_security_config = 2131623937;

        private xml() {
        }
    }
}
