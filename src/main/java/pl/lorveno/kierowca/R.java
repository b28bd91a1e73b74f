package pl.lorveno.kierowca;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034176;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165298;
        public static int tpp5 = 2131165315;
        public static int tpp_banner = 2131165316;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131623976;
        public static int com_google_firebase_crashlytics_version_control_info = 2131623977;
        public static int gcm_defaultSenderId = 2131624000;
        public static int google_api_key = 2131624001;
        public static int google_app_id = 2131624002;
        public static int google_crash_reporting_api_key = 2131624003;
        public static int google_storage_bucket = 2131624004;
        public static int project_id = 2131624076;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ITSTransport = 2131689742;
        public static int Theme_TppKierowca = 2131689744;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {
        }
    }

    private R() {
    }
}
