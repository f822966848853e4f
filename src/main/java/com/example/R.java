package com.example;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230841;
        public static int ic_launcher_foreground = 2131230842;
        public static int ic_social_facebook = 2131230847;
        public static int ic_social_telegram = 2131230848;
        public static int ic_social_whatsapp = 2131230849;
        public static int img_app_logo = 2131230851;
        public static int img_empty_state = 2131230852;
        public static int img_launcher_fg = 2131230853;
        public static int img_onboarding_career = 2131230854;
        public static int img_onboarding_study = 2131230855;
        public static int img_welcome_banner = 2131230856;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int royal_blue = 0x7f060062;
        public static int royal_blue_dark = 0x7f060063;
        public static int sky_accent = 0x7f060068;
        public static int white = 0x7f060073;

        private color() {
        }
    }

    public static final class string {
        public static int ad_badge = 0x7f10001b;
        public static int app_full_name = 0x7f10001f;
        public static int app_name = 0x7f100020;
        public static int app_tagline = 0x7f100021;
        public static int default_web_client_id = 0x7f100042;
        public static int firestore_database_id = 0x7f10004f;
        public static int gcm_defaultSenderId = 0x7f100050;
        public static int google_api_key = 0x7f100054;
        public static int google_app_id = 0x7f100055;
        public static int google_crash_reporting_api_key = 0x7f100056;
        public static int google_storage_bucket = 0x7f100057;
        public static int notification_channel_desc = 0x7f10009c;
        public static int notification_channel_name = 0x7f10009d;
        public static int project_id = 0x7f1000ae;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ScienceMaster = 0x7f11011d;
        public static int Theme_ScienceMaster_Splash = 0x7f11011e;

        private style() {
        }
    }

    public static final class font {
        public static int inter = 0x7f090000;
        public static int noto_sans_bengali = 0x7f090001;
        public static int plus_jakarta_sans = 0x7f090002;

        private font() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;

        private xml() {
        }
    }
}
