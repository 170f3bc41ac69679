/*
 * Groups the app's resource numbers by kind in nested holder classes: views, layouts, strings,
 * styles, menus and drawables. Code names them as, for example, ResourceIds.string.app_name. Every
 * entry is a static final int set from a literal, so the Java compiler copies its value into each
 * class that uses it, and a changed number only reaches those classes after they are recompiled.
 * Nothing here checks the numbers against anything else.
 */
package com.ralrovex.common;

public final class ResourceIds {
	
	//view
	public static final class id {
		/**
		 * View identifiers are not declared in numeric order, so they should be looked up by name,
		 * never by position or by adding to a neighbour's value.
		 */
		public static final int menuHelp = 2131361853;
		public static final int menuGame = 2131361841;
		public static final int menuField = 2131361840;
		public static final int menuProperty = 2131361839;
		public static final int menuArea = 2131361838;
		public static final int menuSmallGame = 2131361842;
		public static final int menuMapSmoothing = 2131361843;
		public static final int menuDownloadMap = 2131361844;
		public static final int menuDownloadGTMap = 2131361845;
		public static final int menuDownloadTerrainMap = 2131361846;
		public static final int menuDownloadSeaMap = 2131361847;
		public static final int menuDownloadPropertyMap = 2131361848;
		public static final int menuDownloadFieldMap = 2131361849;
		public static final int menuDownloadRoadGraph = 2131361850;
		public static final int menuExport = 2131361851;
		public static final int menuLatLon = 2131361852;
		/**
		 * Each constant carries only its number. Which view it selects is settled wherever that
		 * number is looked up.
		 */
		public static final int pairingLayout = 2131361807;
		public static final int mapArea = 2131361808;
		public static final int dialogProgressBar = 2131361810;
		public static final int exit_button = 2131361832;
		public static final int html_copyright_text = 2131361831;
		public static final int html_disclaimer_text = 2131361830;
		public static final int disclaimer_button = 2131361833;
		public static final int menuRole = 2131361834;
		public static final int SCROLLER_ID = 2131361829;
		public static final int menuSettings = 2131361835;
		public static final int progressPane = 2131361792;
		public static final int area1 = 2131361793;
		public static final int popupAnchor = 2131361800;
		public static final int app_settings_textsizes_spinner = 2131361801;
		public static final int app_settings_mapstyles_spinner = 2131361802;
		public static final int app_settings_cogs_spinner = 2131361803;
		public static final int app_settings_seasettings = 2131361804;
		public static final int app_settings_draft = 2131361805;
		public static final int app_settings_height = 2131361806;
		public static final int area2 = 2131361794;
		public static final int area3 = 2131361795;
		public static final int area4 = 2131361796;
		public static final int area5 = 2131361797;
		public static final int area6 = 2131361798;
		public static final int area7 = 2131361799;
		public static final int exclusive_checkable_group = 2131361837;
		public static final int submenu = 2131361836;
		public static final int bigButton = 2131361809;
		public static final int lat = 2131361811;
		public static final int lon = 2131361812;
		public static final int searchText = 2131361813;
		public static final int list = 2131361814;
		public static final int textView = 2131361815;
		public static final int textView6 = 2131361819;
		public static final int mmlfeedback_target_spinner = 2131361816;
		public static final int mmlfeedback_reason_spinner = 2131361817;
		public static final int mmlfeedback_other_target_edit = 2131361818;
		public static final int textView3 = 2131361821;
		public static final int mmlfeedback_desc_edit = 2131361820;
		public static final int mmlfeedback_name_edit = 2131361822;
		public static final int mmlfeedback_email_edit = 2131361823;
		public static final int mmlfeedback_phone_edit = 2131361824;	
		public static final int locIcon = 2131361825;		
		public static final int topItem = 2131361826;
		public static final int bottomItem = 2131361827;
		public static final int splashView = 2131361828;
		
	}
	
	//layout
	public static final class layout {
		/**
		 * Layout numbers work the same way as the view ids but form a separate group, so a layout
		 * number is never a view id.
		 */
		public static final int app_settings = 2130903042;
		public static final int list_layout = 2130903046;
		public static final int single_item_layout = 2130903048;
		public static final int latlonlayout = 2130903045;
		public static final int mmlfeedback = 2130903047;
		public static final int big_button = 2130903043;
		public static final int busy_spinner = 2130903044;
		public static final int splash_layout = 2130903049;
		public static final int activity_download_sea = 2130903041;
		public static final int activity_download = 2130903040;

		
	}
	
	//string
	public static final class string {
		/**
		 * String entries are grouped loosely by feature, with blank lines and the existing
		 * comments marking the groups.
		 */
		public static final int exportToMail = 2130968649;
		public static final int app_name = 2130968577;
		public static final int app_name_road_map = 2130968578;
		public static final int app_name_sea = 2130968579;
		public static final int app_name_terrain = 2130968580;	
		/**
		 * These hold the ids of string entries, not an address or port value themselves.
		 */
		public static final int IPADDRESS = 2130968749;
		public static final int IPPORT = 2130968750;

		public static final int not_licensed_title = 2130968608;
		public static final int submenuMapMode = 2130968618;
		public static final int map_mode_city = 2130968602;
		public static final int map_mode_night = 2130968603;
		public static final int map_mode_normal = 2130968604;
		public static final int map_mode_sea = 2130968676;
		public static final int submenuMapModeCondensed = 2130968619;
		public static final int ralrovex_settings = 2130968605;
		public static final int location_desc_title = 2130968601;
		public static final int submenuCOGLineTitle = 2130968729;
		public static final int submenuCOGLineTitleCondensed = 2130968730;
		public static final int route = 2130968610;
		public static final int route_desc_title = 2130968611;
		public static final int keylock_is_on_warning = 2130968667;
		public static final int app_settings_hint_in_meters = 2130968625; 
		public static final int app_settings_vessel_title = 2130968627;
		public static final int app_settings_draft = 2130968623;
		public static final int app_settings_height = 2130968624;
		public static final int protocol_version_error_title = 2130968693;
		public static final int protocol_version_error = 2130968692;
		public static final int in_download_queue = 2130968662;
		public static final int not_licensed_text = 2130968607;
		public static final int promo_new_features_text = 2130968690;
		public static final int promo_new_features_title = 2130968691;
		public static final int download_terrain_maps_menu = 2130968643;
		public static final int download_sea_maps_menu = 2130968642;
		public static final int download_property_maps_menu = 2130968639;;
		public static final int download_field_maps_menu = 2130968636;
		public static final int download_gt_maps_menu = 2130968637;
		public static final int download_road_graph_menu = 2130968640;
		public static final int routing_title = 2130968715;
		public static final int routing_line = 2130968712;
		public static final int settings_title = 2130968725;
		public static final int settings_cond_title = 2130968724;
		public static final int routing_sea = 2130968713;
		public static final int routing_fastest = 2130968711;
		public static final int routing_shortest = 2130968714;
		public static final int map_draw_game = 2130968672;
		public static final int map_draw_smallgame = 2130968674;
		public static final int map_draw_area = 2130968670;
		public static final int find_with_coordinates = 2130968651;
		public static final int find_with_coordinates_condensed = 2130968652;
		public static final int show_on_map_button = 2130968726;
		public static final int showonmap = 2130968727;
		public static final int give_coordinates_title = 2130968655;
		public static final int sending_location_info = 2130968722;
		public static final int emergency_location = 2130968644;
		public static final int end_emergency = 2130968645;
		public static final int send_emergency = 2130968721;
		public static final int error_in_coordinates = 2130968646;
		public static final int add_point = 2130968622;	
		public static final int remove_point = 2130968694;
		public static final int save_button = 2130968612;
		public static final int cancel_button = 2130968585;
		public static final int upgrade = 2130968744;
		public static final int later = 2130968668;			
		public static final int discard_button = 2130968587;
		public static final int welcome_title = 2130968748;
		public static final int welcome_text = 2130968747;
		public static final int upgrade_available = 2130968745; 
		
		public static final int scangroup = 2130968719;
		public static final int leavegroup = 2130968669;
		public static final int joingroup = 2130968666;
		public static final int sendtogroup = 2130968723;
		public static final int removegrouppoititle = 2130968696;
		public static final int removegrouppoitext = 2130968695;
		public static final int saving_location_info = 2130968717;
		public static final int saving_route_warning = 2130968718;
		public static final int open_tracking = 2130968688;
		public static final int close_tracking = 2130968628; 	
		public static final int closegps = 2130968629;
		public static final int nickname_title = 2130968687;

		public static final int copyright_html = 2130968586;
		public static final int disclaimer_html = 2130968588;
		public static final int busy_loading = 2130968584;
		public static final int no_disk_space_left = 2130968606;
		public static final int submenuMapDrawingCondensed = 2130968617;
		public static final int submenuMapDrawing = 2130968616;
		public static final int submenuFontSizeTitleCondensed = 2130968615;
		public static final int submenuFontSizeTitle = 2130968614;
		public static final int fontSizeNormal = 2130968596;
		public static final int fontSizeLarge = 2130968595;
		public static final int fontSizeHuge = 2130968594;
		public static final int waiting_for_gps = 2130968621;
		public static final int point = 2130968609;
		public static final int track = 2130968620;
		public static final int smoother_map = 2130968613;
		public static final int faster_map = 2130968593;


		//gps settings
		public static final int gps_settings_title = 2130968599;
		public static final int gps_settings_body = 2130968597;
		public static final int gps_settings_settings_button = 2130968598;

		//map feedback
		public static final int mml_map_feedback_title = 2130968685;
		public static final int mml_feedback_contact_title = 2130968680;
		public static final int mml_feedback_contact_hint_name = 2130968678;
		public static final int mml_feedback_contact_hint_email = 2130968677;
		public static final int mml_feedback_contact_hint_telno = 2130968679;
		public static final int mml_feedback_target = 2130968684;	
		public static final int mml_other_feedback_target_hint = 2130968686;
		public static final int mml_feedback_reason = 2130968683;	
		public static final int send_email_using = 2130968720;
		public static final int mml_feedback_desc_hint = 2130968681;
		public static final int mml_feedback_desc_title = 2130968682;

		public static final int download_maps_menu = 2130968591;
		public static final int helpMenuString = 2130968600;
		public static final int download_maps = 2130968590;
		public static final int download_sdcard = 2130968641;
		public static final int download = 2130968635;
		public static final int download_interrupted = 2130968638;
		public static final int error_in_downloading = 2130968647;
		public static final int error_in_internet_connection = 2130968648;
		public static final int saved_to = 2130968716;
		public static final int error = 2130968592;
		public static final int delete = 2130968632;
		public static final int do_not_show_again = 2130968634;
		public static final int area_downloaded = 2130968582;
		public static final int area_downloading = 2130968583;
		public static final int continue_download = 2130968631;
		public static final int terrain_map_missing = 2130968740;
		public static final int terrain_map_missing_instructions = 2130968741;
		public static final int accept = 2130968576;
		public static final int do_not_agree = 2130968589;
		public static final int apply_button = 2130968581;
		public static final int in_internal_memory = 2130968663;
		public static final int in_memory_card = 2130968664;
		public static final int interrupt = 2130968665;

		public static final int map_draw_field = 2130968671;
		public static final int map_draw_property = 2130968673;

		public static final int role_title = 2130968710;
		/**
		 * role1 to role12 are declared and numbered in text order: role1, role10, role11, role12,
		 * role2 and on. A number range therefore does not follow the numeric suffixes, and code
		 * building a role from an index needs its own mapping.
		 */
		public static final int role1 = 2130968698;
		public static final int role10 = 2130968699;
		public static final int role11 = 2130968700;
		public static final int role12 = 2130968701;
		public static final int role2 = 2130968702;
		public static final int role3 = 2130968703;
		public static final int role4 = 2130968704;
		public static final int role5 = 2130968705;
		public static final int role6 = 2130968706;
		public static final int role7 = 2130968707;
		public static final int role8 = 2130968708;
		public static final int role9 = 2130968709;
		
		public static final int rename = 2130968697;
		
		public static final int app_settings_title = 2130968626;	
		
		public static final int subsNoConnectionTitle = 2130968735;	
		public static final int subsNoConnectionText = 2130968734;	
		public static final int subsNoPermissionTitle = 2130968737;	
		public static final int subsNoPermissionText = 2130968736;	

		public static final int update_available_text = 2130968742;	
		public static final int update_available_title = 2130968743;	
		public static final int using_gps = 2130968746;	
		
		public static final int in_app_property = 2130968661;
		public static final int in_app_field = 2130968660;

		public static final int problem_settingup_inapp_billing = 2130968689;
		public static final int subscription_not_supported = 2130968739;
		public static final int free_subscription_active = 2130968653;
		public static final int free_subscription_active_text = 2130968654;
		
		public static final int subsEmailTitle = 2130968732;
		public static final int subsEmailBody = 2130968731;	
		
		public static final int subsSend = 2130968738;
		public static final int subsExit = 2130968733;
		
		public static final int group_is_online_warning = 2130968658;	

		public static final int gpxEmailTitle = 2130968657;
		public static final int gpxEmailBody = 2130968656;
		public static final int export_routes_points = 2130968650;

		public static final int club = 2130968630;
		public static final int diamond = 2130968633;
		public static final int heart = 2130968659;
		public static final int spade = 2130968728;
    }
	
	//style
	public static final class style {
		/**
		 * Style numbers form their own group, separate from the view, layout and string ids.
		 */
		public static final int SplashScreen = 2131230720;
		public static final int Theme_NoBackground = 2131230721;
	}
	
	//menu
	public static final class menu {
		/**
		 * The two menu numbers are separate from the menu item ids held in the id group.
		 */
		public static final int download = 2131296256;
		public static final int mainmenu = 2131296257;
	}
	   
    public static final class drawable {
        
        /**
         * Drawable numbers, one per image, are referenced by the exact names below.
         */
        public static final int ic_action_house_icon = 2130837510;
        public static final int ic_action_pinetree_icon = 2130837511;
        public static final int nuolipun = 2130837527;
        public static final int trackingbutton = 2130837534;
        public static final int load_map_view = 2130837518;
        public static final int load_map_parts_view = 2130837517;
        public static final int draw_poi = 2130837505;
        public static final int draw_poi_red = 2130837506;
        public static final int roles = 2130837528;
        public static final int trackingon = 2130837535;
        public static final int notracking = 2130837525;
        public static final int compass = 2130837504;
        public static final int settings = 2130837533;
        public static final int route_save = 2130837529;
        public static final int route_save_red = 2130837530;
        public static final int ralrovex_logo_new = 2130837521;
        public static final int search_poi = 2130837532;
        public static final int search = 2130837531;
        public static final int lockon = 2130837520;
        public static final int lock = 2130837519;
        public static final int ralrovex_nappi = 2130837522;
        public static final int nuoli = 2130837526;
        public static final int transparent = 2130837536;
        public static final int net_active = 2130837523;
        public static final int net_inactive = 2130837524;
        
        
        
        /**
         * The GPS status icons come as tracking/no-tracking and net/no-net variants, and each name
         * must be used exactly as written here.
         */
        public static final int gpsoff = 2130837509;
        public static final int ic_gps_tracking_nonet = 2130837514;
        public static final int ic_gsp_tracking_net = 2130837515;
        public static final int ic_gps_notracking_nonet = 2130837512;
        public static final int ic_gps_notrackint_net = 2130837513;
        public static final int ic_launcher = 2130837516;
        public static final int gps_nappi = 2130837507;
        public static final int gps_nuoli = 2130837508;
        
    }

	
	
	
}
