/*
 * Groups integer resource identifiers by kind into nested holder classes named after the resource
 * type (color, drawable, mipmap, string, style, xml), each listing its ids as static int fields.
 * The outer class and every holder have private constructors, so none can be instantiated from
 * other classes and the ids are only read as static fields.
 */
package ca.prirato.mantooqapp;

public final class AppResources {
    /**
     * Private so the class serves only as a namespace for the nested holders.
     */
    private AppResources() {}

    public static final class color {
        private color() {}

        /**
         * These fields are not final, so the literals are not compile-time constants: readers get
         * the value stored at class initialization rather than a copy inlined into their own code.
         */
        public static int primary = 0x7f050059;
    }

    public static final class drawable {
        private drawable() {}

        public static int android12splash = 0x7f07004f;
        public static int background = 0x7f070057;
        public static int ic_categories = 0x7f070082;
        public static int ic_download = 0x7f070083;
        public static int ic_folder = 0x7f070084;
        public static int ic_home = 0x7f070085;
        public static int ic_playlist = 0x7f070089;
        public static int ic_speed = 0x7f07008a;
        public static int launch_background = 0x7f07008b;
        public static int splash = 0x7f07009a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_monochrome = 0x7f0d0003;
        public static int notification_ic = 0x7f0d0004;
    }

    public static final class string {
        private string() {}

        /**
         * Only ids are held here; none of the string values appear in this class.
         */
        public static int app_name = 0x7f0f001e;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0026;
        public static int default_web_client_id = 0x7f0f003b;
        public static int facebook_app_id = 0x7f0f0046;
        public static int facebook_client_token = 0x7f0f0047;
        public static int firebase_database_url = 0x7f0f004c;
        public static int gcm_defaultSenderId = 0x7f0f004d;
        public static int google_api_key = 0x7f0f004e;
        public static int google_app_id = 0x7f0f004f;
        public static int google_crash_reporting_api_key = 0x7f0f0050;
        public static int google_storage_bucket = 0x7f0f0051;
        public static int project_id = 0x7f0f0054;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f1000a2;
        public static int NormalTheme = 0x7f1000a3;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 0x7f120000;
        public static int provider_paths = 0x7f120005;
    }
}
