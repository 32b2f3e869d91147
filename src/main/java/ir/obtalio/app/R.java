package ir.obtalio.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f04000f;
        public static int obtalio_burgundy = 0x7f040010;
        public static int obtalio_burgundy_dark = 0x7f040011;
        public static int obtalio_cream = 0x7f040012;
        public static int obtalio_gold = 0x7f040013;
        public static int obtalio_rose = 0x7f040014;
        public static int obtalio_transparent = 0x7f040015;
        public static int obtalio_white = 0x7f040016;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f06001b;
        public static int obtalio_logo = 0x7f06001c;
        public static int obtalio_logo_transparent = 0x7f06001d;
        public static int obtalio_system_splash_icon = 0x7f06001e;
        public static int splash_background = 0x7f06002c;
        public static int splash_card_background = 0x7f06002d;
        public static int splash_circle_fill = 0x7f06002e;
        public static int splash_circle_outline = 0x7f06002f;
        public static int splash_loader_bar = 0x7f060030;
        public static int splash_loader_track = 0x7f060031;
        public static int splash_logo_background = 0x7f060032;
        public static int splash_pill_background = 0x7f060033;
        public static int splash_skip_background = 0x7f060034;
        public static int system_splash_background = 0x7f060035;
    }

    public static final class id {
        private id() {}

        public static int backgroundGlowBottom = 0x7f070031;
        public static int backgroundGlowTop = 0x7f070032;
        public static int brandLatinText = 0x7f070035;
        public static int eyebrowText = 0x7f07003e;
        public static int loaderBar = 0x7f070052;
        public static int loaderTrack = 0x7f070053;
        public static int loadingText = 0x7f070054;
        public static int logoContainer = 0x7f070056;
        public static int logoImage = 0x7f070057;
        public static int mainRoot = 0x7f070059;
        public static int skipButton = 0x7f070068;
        public static int splashCard = 0x7f07006a;
        public static int splashContent = 0x7f07006b;
        public static int splashOverlay = 0x7f07006c;
        public static int subtitleText = 0x7f07006e;
        public static int titleText = 0x7f070083;
        public static int webView = 0x7f070093;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f090000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0003;
        public static int gcm_defaultSenderId = 0x7f0c0023;
        public static int google_api_key = 0x7f0c0024;
        public static int google_app_id = 0x7f0c0025;
        public static int google_crash_reporting_api_key = 0x7f0c0026;
        public static int google_storage_bucket = 0x7f0c0027;
        public static int logo_content_description = 0x7f0c002a;
        public static int project_id = 0x7f0c006f;
        public static int splash_brand_latin = 0x7f0c0074;
        public static int splash_eyebrow = 0x7f0c0075;
        public static int splash_loading = 0x7f0c0076;
        public static int splash_skip = 0x7f0c0077;
        public static int splash_subtitle = 0x7f0c0078;
        public static int splash_title = 0x7f0c0079;
    }

    public static final class style {
        private style() {}

        public static int Theme_Obtalio = 0x7f0d0009;
        public static int Theme_Obtalio_Launcher = 0x7f0d000a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
    }
}
