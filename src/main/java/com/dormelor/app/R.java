package com.dormelor.app;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int additional_trusted_origins = 0x7f030000;
    }

    public static final class bool {
        private bool() {}

        public static int enableNotification = 0x7f050002;

        public static int enableSiteSettingsShortcut = 0x7f050003;
    }

    public static final class color {
        private color() {}

        public static int backgroundColor = 0x7f06001d;

        public static int colorPrimary = 0x7f060030;

        public static int colorPrimaryDark = 0x7f060031;

        public static int navigationColor = 0x7f060053;

        public static int navigationColorDark = 0x7f060054;

        public static int navigationDividerColor = 0x7f060055;

        public static int navigationDividerColorDark = 0x7f060056;

        public static int shortcut_background = 0x7f060067;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification_icon = 0x7f080073;

        public static int shortcut_legacy_background = 0x7f080082;

        public static int splash = 0x7f080083;
    }

    public static final class integer {
        private integer() {}

        public static int splashScreenFadeOutDuration = 0x7f0a0005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_maskable = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}

        public static int web_app_manifest = 0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static int appName = 0x7f0f001d;

        public static int assetStatements = 0x7f0f001e;

        public static int fallbackType = 0x7f0f0039;

        public static int fullScopeUrl = 0x7f0f003e;

        public static int gcm_defaultSenderId = 0x7f0f003f;

        public static int generatorApp = 0x7f0f0040;

        public static int google_api_key = 0x7f0f0041;

        public static int google_app_id = 0x7f0f0042;

        public static int google_crash_reporting_api_key = 0x7f0f0043;

        public static int google_storage_bucket = 0x7f0f0044;

        public static int hostName = 0x7f0f0045;

        public static int launchUrl = 0x7f0f0046;

        public static int launcherName = 0x7f0f0047;

        public static int orientation = 0x7f0f004b;

        public static int project_id = 0x7f0f004c;

        public static int providerAuthority = 0x7f0f004d;

        public static int webManifestUrl = 0x7f0f0056;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 0x7f120000;

        public static int shortcuts = 0x7f120002;
    }
}
