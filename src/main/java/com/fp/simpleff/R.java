package com.fp.simpleff;

public final class R {
    
	public static final class attr {
		public static final int backgroundColor = 0x7f010000;
		public static final int keywords = 0x7f010003;
		public static final int primaryTextColor = 0x7f010001;
		public static final int refreshInterval = 0x7f010004;
		public static final int secondaryTextColor = 0x7f010002;
	}
	
	
	public static final class drawable {
		public static final int allowed=0x7f020000;
		public static final int request=0x7f02000c;
		public static final int settings=0x7f02000e;
		public static final int first = 0x7f020005;
		public static final int fourth = 0x7f020006;
		public static final int last = 0x7f020007;
		public static final int second = 0x7f02000d;
		public static final int third = 0x7f020011;
		public static final int fifth = 0x7f020004;
		public static final int btn_toggle = 0x7f020002;
		public static final int btn_toggle_bg = 0x7f020003;
		public static final int off = 0x7f02000a;
		public static final int on = 0x7f02000b;
		public static final int bg = 0x7f020001;
		public static final int map = 0x7f020008;
		public static final int sfficon = 0x7f02000f;
		public static final int me = 0x7f020009;
		public static final int them = 0x7f020010;
	}
	
	public static final class id {
		public static final int layout_root = 0x7f060000;
		public static final int text = 0x7f060001;
		public static final int initialDialogImage = 0x7f060002;
		public static final int gridItem = 0x7f060003;
		public static final int grid_Item_Image = 0x7f060004;
		public static final int grid_Item_Text = 0x7f060005;
				
		public static final int selectcontact =0x7f060006;
		public static final int txtPhoneNumber = 0x7f060007;
		public static final int sendsms_button = 0x7f060008;
		public static final int sv = 0x7f060009;
		
		public static final int tableLayout1 = 0x7f06000a;
		public static final int tableRow4 = 0x7f06000b;
		public static final int textView9=0x7f06000c;
		public static final int tableRow2 =  0x7f06000d;
		public static final int tableRow3ns = 0x7f060019;
		public static final int texture = 0x7f060017;
		public static final int mapTexButton = 0x7f060018;
		public static final int tableRow4n = 0x7f06001a;
		public static final int tableRow5 = 0x7f06001b;
		public static final int busyModeButton = 0x7f06001c;
		public static final int findOptionButton= 0x7f060013;
		public static final int tableRow84n= 0x7f06001d;
		public static final int tableRow48n= 0x7f06001e;
		public static final int tableRow4e8n= 0x7f06001f;
		public static final int blacklist_add= 0x7f060020;
		public static final int add_blacklist_button= 0x7f060021;
		public static final int tableRow8c4n= 0x7f060025;
		public static final int tableRodw48n= 0x7f060022;
		public static final int remove_blacklist_button= 0x7f060024;
		public static final int tableRow4ve8n= 0x7f060023;
		public static final int tableRow44n = 0x7f060014;
		public static final int tableRown2 = 0x7f060015;
		public static final int settings_out_text= 0x7f060012;
		public static final int tableRow6= 0x7f060011;
		public static final int TextBusyMsg= 0x7f06000e;
		public static final int tableRown22= 0x7f060010;
		public static final int editBusyMsg = 0x7f06000f;
		public static final int tableRow7 = 0x7f060016;
		public static final int revoke_button = 0x7f060026;
		public static final int myStartPageGrid = 0x7f060027;
		
	}

	public static final class layout {
		public static final int firstdialog = 0x7f030000;
		public static final int grid_item = 0x7f030001;
		public static final int incomingrequest = 0x7f030002;
		public static final int locationrequest=0x7f030003;
		public static final int settings = 0x7f030004;
		public static final int startpagegrid = 0x7f030005;
	}

	public static final class string {
		public static final int app_name = 0x7f040000;
		public static final int waitingLoc = 0x7f040001;
		public static final int mapview_name=0x7f040002;
		public static final int settings_name=0x7f040003;
		public static final int finder_name=0x7f040004;
		public static final int request_name=0x7f040005;
		public static final int handler_name=0x7f040006;
		public static final int startpage_name=0x7f040007;
		public static final int mapButton=0x7f040009;
		public static final int texturedMap_option=0x7f040008;
		public static final int options = 0x7f04000A;
		public static final int phoneNumber_enter = 0x7f04000C;
		public static final int phoneMessage_enter = 0x7f04000D;
		public static final int send_sms = 0x7f04000E;
		public static final int messagingPage_name = 0x7f04000B;
		public static final int drivingMode_option= 0x7f040011;
		public static final int busyMode_option= 0x7f040012;
		public static final int lookup_contacts = 0x7f040010;
		public static final int send_loc_req = 0x7f04000F;
		public static final int driving_msg = 0x7f040013;
		public static final int driving_msg_set = 0x7f040014;
		public static final int busy_msg = 0x7f040015;
		public static final int busy_msg_set = 0x7f040016;
		public static final int save_settings = 0x7f040017;
		public static final int save = 0x7f040018;
		public static final int loc_find_option = 0x7f040019;
		public static final int blacklist_text = 0x7f04001A;
		public static final int add_to_blacklist = 0x7f04001B;
		public static final int blacklist_remove_text = 0x7f04001C;
		public static final int revoke_msg = 0x7f04001D;
		public static final int update_msg = 0x7f04001E;
		public static final int revoke_from = 0x7f04001F;
		
		
		
		
		
		
		public static final int admob_unit_id=0x7f040020;
		
		public static final int main_list_format=0x7f040022;
		public static final int main_list_geo_not_set=0x7f040023;
		public static final int main_menu_open_map=0x7f040021;
		public static final int map_title=0x7f040024;
		public static final int map_menu_zoom_in=0x7f040025;
		public static final int map_menu_zoom_out=0x7f040026;
		public static final int map_menu_back_to_list=0x7f040027;
		public static final int map_menu_back=0x7f040028;
		public static final int map_overlay_own_name=0x7f040029;
		public static final int location_request=0x7f04002A;
		public static final int notification_short=0x7f04002B;
		public static final int notification_detailed=0x7f04002C;
		
		
	}

	
	public static final class styleable {
		public static final int[] com_admob_android_ads_AdView = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004 };
		public static final int com_admob_android_ads_AdView_backgroundColor = 0;
		public static final int com_admob_android_ads_AdView_keywords = 3;
		public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
		public static final int com_admob_android_ads_AdView_refreshInterval = 4;
		public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
	}
	
	
	public static final class style {
		public static final int Widget_Button_Toggle = 0x7f050000;
		public static final int customButtonTheme = 0x7f050001;
	}
	
	
}
