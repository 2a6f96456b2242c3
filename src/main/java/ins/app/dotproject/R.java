package ins.app.dotproject;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034153;
        public static int purple_200 = 2131034900;
        public static int purple_500 = 2131034901;
        public static int purple_700 = 2131034902;
        public static int teal_200 = 2131034916;
        public static int teal_700 = 2131034917;
        public static int white = 2131034923;

        private color() {
        }
    }

    public static final class drawable {
        public static int back = 2131165307;
        public static int door_closed = 2131165344;
        public static int door_opened = 2131165345;
        public static int ic_launcher_background = 2131165359;
        public static int ic_launcher_foreground = 2131165361;
        public static int next = 2131165440;
        public static int settings = 2131165464;

        private drawable() {
        }
    }

    public static final class id {
        public static int InitTag = 2131230725;
        public static int action = 2131230770;
        public static int addSn = 2131230794;
        public static int appVersion = 2131230811;
        public static int back = 2131230821;
        public static int beaconWatching = 2131230824;
        public static int bottomLayout = 2131230831;
        public static int cameraPreview = 2131230840;
        public static int cell = 2131230843;
        public static int deleteList = 2131230888;
        public static int deviceList = 2131230896;
        public static int door_icon = 2131230906;
        public static int endInit = 2131230927;
        public static int forceREF = 2131230950;
        public static int frameCameraPreview = 2131230953;
        public static int ineo_sense = 2131230984;
        public static int infoTag = 2131230986;
        public static int install = 2131230989;
        public static int label = 2131230998;
        public static int logo = 2131231011;
        public static int masterBLE = 2131231016;
        public static int multi = 2131231073;
        public static int multiTimeout = 2131231074;
        public static int needToast = 2131231083;
        public static int next = 2131231087;
        public static int progressBar = 2131231133;
        public static int progressBarLayout = 2131231134;
        public static int progressText = 2131231135;
        public static int projet = 2131231138;
        public static int quit = 2131231139;
        public static int readList = 2131231142;
        public static int rootview = 2131231150;
        public static int save = 2131231154;
        public static int scan = 2131231159;
        public static int scanSeq = 2131231160;
        public static int scanback = 2131231161;
        public static int selectCell = 2131231178;
        public static int settings = 2131231182;
        public static int snScanned = 2131231193;
        public static int tagList = 2131231224;
        public static int tagListView = 2131231225;
        public static int text = 2131231241;
        public static int textViewItem = 2131231248;
        public static int textViewName = 2131231249;
        public static int timeText = 2131231260;
        public static int toQR = 2131231264;
        public static int toQRCell = 2131231265;
        public static int toast = 2131231266;
        public static int toolbar = 2131231268;
        public static int torch = 2131231272;
        public static int validSn = 2131231290;
        public static int verifTag = 2131231291;
        public static int watching = 2131231304;
        public static int zoomMoins = 2131231316;
        public static int zoomPlus = 2131231317;

        private id() {
        }
    }

    public static final class layout {
        public static int control_tag_layout = 2131427356;
        public static int list_device = 2131427375;
        public static int master_layout = 2131427381;
        public static int qr_layout = 2131427436;
        public static int real_time_layout = 2131427437;
        public static int scan_settings = 2131427438;
        public static int start_screen = 2131427442;
        public static int tag_layout = 2131427444;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int _1 = 2131755008;
        public static int _2 = 2131755009;
        public static int _3 = 2131755010;
        public static int acs_ble = 2131755038;
        public static int allow_permissions = 2131755039;
        public static int app_name = 2131755043;
        public static int app_version = 2131755044;
        public static int ble_scan_seq = 2131755047;
        public static int by_ineo_sense = 2131755057;
        public static int cancel = 2131755065;
        public static int cell_sn = 2131755066;
        public static int cell_sn_text = 2131755067;
        public static int check = 2131755071;
        public static int check_tags_installed = 2131755072;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755076;
        public static int com_google_firebase_crashlytics_version_control_info = 2131755077;
        public static int confirm = 2131755096;
        public static int display_beacon_on_toast = 2131755102;
        public static int door_state = 2131755103;
        public static int drop_installed_tags_list = 2131755104;
        public static int enter_sn_manually = 2131755106;
        public static int finish_config = 2131755112;
        public static int force_ref = 2131755113;
        public static int gcm_defaultSenderId = 2131755114;
        public static int go_to_qr_code_scanner = 2131755115;
        public static int go_to_real_time_screen = 2131755116;
        public static int go_to_tag_ble_screen = 2131755117;
        public static int go_to_the_hub_ble_screen = 2131755118;
        public static int google_api_key = 2131755119;
        public static int google_app_id = 2131755120;
        public static int google_crash_reporting_api_key = 2131755121;
        public static int google_storage_bucket = 2131755122;
        public static int hub_ble = 2131755124;
        public static int hub_ble_info = 2131755125;
        public static int hub_ble_init_text = 2131755126;
        public static int hub_ble_label_text = 2131755127;
        public static int init_hub_ble = 2131755131;
        public static int init_tag = 2131755132;
        public static int install = 2131755133;
        public static int installed_on_hub_ble = 2131755134;
        public static int launch_beacon_watching = 2131755136;
        public static int list_of_installed_tags = 2131755146;
        public static int multi_timeout = 2131755313;
        public static int off = 2131755319;
        public static int on = 2131755321;
        public static int perm_ble = 2131755327;
        public static int project_id = 2131755330;
        public static int quit = 2131755331;
        public static int read_list = 2131755334;
        public static int real_time = 2131755335;
        public static int scan_hub_ble = 2131755338;
        public static int scan_settings = 2131755339;
        public static int scan_tag_ble = 2131755340;
        public static int seconds = 2131755345;
        public static int select_cell_sn = 2131755346;
        public static int sn_hub_ble_scanned = 2131755351;
        public static int sn_tag_scanned = 2131755352;
        public static int start_text = 2131755354;
        public static int started = 2131755355;
        public static int tag_ble = 2131755362;
        public static int tag_init_text = 2131755363;
        public static int tag_label_text = 2131755364;
        public static int the_door_must_be_close = 2131755366;
        public static int timeout_in_s = 2131755367;
        public static int validate = 2131755370;
        public static int watch_beacon = 2131755371;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DOTProject = 2131821094;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
