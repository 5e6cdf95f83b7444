package com.yx05.games;

public final class R {
    private R() {}

    public static final class drawable {
        public static int auth_checkbox_checked = 2131165308;
        public static int auth_checkbox_unchecked = 2131165309;
        public static int auth_close = 2131165310;
        public static int auth_dialog_bg = 2131165311;
        public static int bg_auth_icon_round = 2131165326;
        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;
        public static int login_btn_bg = 2131165369;
        public static int splash = 2131165443;

        private drawable() {}
    }

    public static final class id {
        public static int appIcon = 2131230805;
        public static int auth = 2131230810;
        public static int btCancel = 2131230855;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689523;
        public static int package_name = 2131689647;
        public static int title_activity_main = 2131689665;

        private string() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886082;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;
        public static int authsdk_activity_dialog = 2131756254;
        public static int authsdk_app_theme_day = 2131756255;
        public static int authsdk_app_theme_light = 2131756256;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034216;

        private color() {}
    }
    public static final class layout {
        private layout() {}
        public static int activity_auth = 2131427356;
        public static int activity_main = 2131427358;
    }
}
