package com.example.helper;

public final class R {

    public static final class anim {
        public static int slide_in_bottom = 2130772012;
        public static int slide_in_left = 2130772013;
        public static int slide_in_right = 2130772014;
        public static int slide_in_top = 2130772015;
        public static int slide_out_bottom = 2130772016;
        public static int slide_out_left = 2130772017;
        public static int slide_out_right = 2130772018;
        public static int slide_out_top = 2130772019;

        private anim() {
        }
    }

    public static final class color {
        public static int _button_ineo = 2131034112;
        public static int _color_ineo_1 = 2131034113;
        public static int _color_ineo_2 = 2131034114;
        public static int _ineo_dark_blue = 2131034115;
        public static int _ineo_dark_blue_ = 2131034116;
        public static int _ineo_dark_blue_hint = 2131034117;
        public static int _loginBack = 2131034118;
        public static int _scan_square = 2131034119;
        public static int black = 2131034153;
        public static int blue = 2131034154;
        public static int gray = 2131034226;
        public static int grayText = 2131034227;
        public static int ic_launcher_background = 2131034230;
        public static int loginBack = 2131034231;
        public static int olyntech_background = 2131034885;
        public static int olyntech_blue = 2131034886;
        public static int olyntech_dark_gray = 2131034887;
        public static int olyntech_gray = 2131034888;
        public static int olyntech_green = 2131034889;
        public static int olyntech_orange = 2131034890;
        public static int orange = 2131034891;
        public static int purple_200 = 2131034900;
        public static int purple_500 = 2131034901;
        public static int purple_700 = 2131034902;
        public static int red = 2131034903;
        public static int teal_200 = 2131034916;
        public static int teal_700 = 2131034917;
        public static int transparent = 2131034920;
        public static int white = 2131034923;
        public static int yellow = 2131034924;

        private color() {
        }
    }

    public static final class drawable {
        public static int action_button_shape = 2131165304;
        public static int button_shape = 2131165316;
        public static int camera = 2131165317;
        public static int check_box = 2131165318;
        public static int connexion_icon = 2131165338;
        public static int edittext_background = 2131165346;
        public static int ic_launcher_background = 2131165359;
        public static int ic_launcher_fore_ground_background = 2131165360;
        public static int ic_launcher_foreground = 2131165361;
        public static int ic_launcher_foreground_background = 2131165362;
        public static int ic_torch_off = 2131165371;
        public static int ic_torch_on = 2131165372;
        public static int img = 2131165373;
        public static int img_1 = 2131165374;
        public static int important_button_background = 2131165375;
        public static int important_button_background_gray = 2131165376;
        public static int info_icon = 2131165377;
        public static int login_background = 2131165378;
        public static int logo_olyntec = 2131165379;
        public static int menu = 2131165401;
        public static int orange_square = 2131165454;
        public static int pencil = 2131165455;
        public static int popup_background = 2131165456;
        public static int progress_bar = 2131165457;
        public static int search_background = 2131165458;
        public static int search_icon = 2131165459;
        public static int send_button = 2131165460;
        public static int send_button_background = 2131165461;
        public static int send_button_background_gray = 2131165462;
        public static int send_button_gray = 2131165463;
        public static int square_scan = 2131165465;
        public static int zoom_moins = 2131165469;
        public static int zoom_plus = 2131165470;

        private drawable() {
        }
    }

    public static final class id {
        public static int displayed = 2131230905;
        public static int inputText = 2131230987;

        private id() {
        }
    }

    public static final class layout {
        public static int popup_perso = 2131427434;
        public static int popup_perso_input = 2131427435;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755043;
        public static int app_version = 2131755044;
        public static int back = 2131755046;
        public static int bluetooth_cancelled = 2131755048;
        public static int bluetooth_disabled = 2131755049;
        public static int bluetooth_enabled = 2131755050;
        public static int connection = 2131755097;
        public static int disconnection = 2131755101;
        public static int need_bluetooth = 2131755315;
        public static int need_gps = 2131755316;
        public static int not_supported = 2131755318;
        public static int ok = 2131755320;
        public static int plz_bluetooth = 2131755328;
        public static int plz_gps = 2131755329;
        public static int refreshListsniffingStart = 2131755336;
        public static int refreshListsniffingStop = 2131755337;
        public static int snDevice = 2131755350;

        private string() {
        }
    }

    public static final class style {
        public static int CustomOverflowMenuStyle = 2131820834;
        public static int Theme_INS_Padlock = 2131821101;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951618;

        private xml() {
        }
    }

    private R() {
    }
}
