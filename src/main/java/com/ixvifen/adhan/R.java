package com.ixvifen.adhan;

public final class R {
	public static final class color {
		public static final int accent=0x7f010000;
		public static final int bg=0x7f010001;
		public static final int divider=0x7f010002;
		public static final int muted=0x7f010003;
		public static final int ok=0x7f010004;
		public static final int primary=0x7f010005;
		public static final int primaryDark=0x7f010006;
		public static final int primaryLight=0x7f010007;
		public static final int rowHighlight=0x7f010008;
		public static final int text=0x7f010009;
		public static final int warn=0x7f01000a;
		public static final int white=0x7f01000b;
	}
	public static final class drawable {
		public static final int bg_banner_note=0x7f020000;
		public static final int bg_banner_warn=0x7f020001;
		public static final int bg_button=0x7f020002;
		public static final int bg_button_soft=0x7f020003;
		public static final int bg_card=0x7f020004;
		public static final int bg_header=0x7f020005;
		public static final int bg_row_highlight=0x7f020006;
		public static final int ic_launcher=0x7f020007;
		public static final int ic_notification=0x7f020008;
	}
	public static final class id {
		public static final int aboutBtn=0x7f030000;
		public static final int aboutText=0x7f030001;
		public static final int alertBanner=0x7f030002;
		public static final int alertsSwitch=0x7f030003;
		public static final int cityText=0x7f030004;
		public static final int clearFile=0x7f030005;
		public static final int countdown=0x7f030006;
		public static final int customName=0x7f030007;
		public static final int dateText=0x7f030008;
		public static final int diagBtn=0x7f030009;
		public static final int diagLogEmpty=0x7f03000a;
		public static final int diagLogRows=0x7f03000b;
		public static final int diagPlay=0x7f03000c;
		public static final int diagReschedule=0x7f03000d;
		public static final int diagRows=0x7f03000e;
		public static final int diagSettings=0x7f03000f;
		public static final int diagTest=0x7f030010;
		public static final int fallbackNote=0x7f030011;
		public static final int footer=0x7f030012;
		public static final int hikayatBtn=0x7f030013;
		public static final int logEmpty=0x7f030014;
		public static final int logRows=0x7f030015;
		public static final int nextName=0x7f030016;
		public static final int nextTime=0x7f030017;
		public static final int permRows=0x7f030018;
		public static final int pickCity=0x7f030019;
		public static final int pickFile=0x7f03001a;
		public static final int prayerRows=0x7f03001b;
		public static final int soundBtn=0x7f03001c;
		public static final int soundList=0x7f03001d;
		public static final int soundNote=0x7f03001e;
		public static final int testInMinute=0x7f03001f;
		public static final int testNow=0x7f030020;
		public static final int useLocation=0x7f030021;
	}
	public static final class layout {
		public static final int activity_about=0x7f040000;
		public static final int activity_diagnostics=0x7f040001;
		public static final int activity_main=0x7f040002;
		public static final int activity_sound=0x7f040003;
	}
	public static final class raw {
		public static final int snd_aaqib=0x7f050000;
		public static final int snd_azan=0x7f050001;
		public static final int snd_beautiful=0x7f050002;
		public static final int snd_nabawi=0x7f050003;
		public static final int snd_sabah=0x7f050004;
	}
	public static final class string {
		public static final int about=0x7f060000;
		public static final int about_title=0x7f060001;
		public static final int adhan_now=0x7f060002;
		public static final int alerts_on=0x7f060003;
		public static final int allow=0x7f060004;
		public static final int app_name=0x7f060005;
		public static final int asr=0x7f060006;
		public static final int choose=0x7f060007;
		public static final int chosen=0x7f060008;
		public static final int deep_link_applied=0x7f060009;
		public static final int deep_link_unknown_city=0x7f06000a;
		public static final int dhuhr=0x7f06000b;
		public static final int diag_bad=0x7f06000c;
		public static final int diag_battery=0x7f06000d;
		public static final int diag_count=0x7f06000e;
		public static final int diag_dnd=0x7f06000f;
		public static final int diag_dnd_off=0x7f060010;
		public static final int diag_dnd_on=0x7f060011;
		public static final int diag_exact=0x7f060012;
		public static final int diag_exact_note=0x7f060013;
		public static final int diag_lasterror=0x7f060014;
		public static final int diag_next=0x7f060015;
		public static final int diag_next_none=0x7f060016;
		public static final int diag_no_error=0x7f060017;
		public static final int diag_notifications=0x7f060018;
		public static final int diag_ok=0x7f060019;
		public static final int diag_open=0x7f06001a;
		public static final int diag_remaining=0x7f06001b;
		public static final int diag_reschedule=0x7f06001c;
		public static final int diag_settings=0x7f06001d;
		public static final int diag_sub=0x7f06001e;
		public static final int diag_system_alarm=0x7f06001f;
		public static final int diag_system_alarm_none=0x7f060020;
		public static final int diag_time=0x7f060021;
		public static final int diag_title=0x7f060022;
		public static final int diag_volume=0x7f060023;
		public static final int diag_volume_zero=0x7f060024;
		public static final int fajr=0x7f060025;
		public static final int footer=0x7f060026;
		public static final int granted=0x7f060027;
		public static final int isha=0x7f060028;
		public static final int license_label=0x7f060029;
		public static final int log_empty=0x7f06002a;
		public static final int log_expected=0x7f06002b;
		public static final int log_fired=0x7f06002c;
		public static final int log_no_exact=0x7f06002d;
		public static final int log_on_time=0x7f06002e;
		public static final int log_test=0x7f06002f;
		public static final int log_title=0x7f060030;
		public static final int maghrib=0x7f060031;
		public static final int next_prayer=0x7f060032;
		public static final int not_granted=0x7f060033;
		public static final int open_hikayat=0x7f060034;
		public static final int perm_alarm=0x7f060035;
		public static final int perm_alarm_desc=0x7f060036;
		public static final int perm_battery=0x7f060037;
		public static final int perm_battery_desc=0x7f060038;
		public static final int perm_notif=0x7f060039;
		public static final int perm_notif_desc=0x7f06003a;
		public static final int perms_title=0x7f06003b;
		public static final int pick_city=0x7f06003c;
		public static final int preview=0x7f06003d;
		public static final int rescheduled=0x7f06003e;
		public static final int sound_bad_file=0x7f06003f;
		public static final int sound_card_open=0x7f060040;
		public static final int sound_card_title=0x7f060041;
		public static final int sound_clear_file=0x7f060042;
		public static final int sound_custom_desc=0x7f060043;
		public static final int sound_custom_title=0x7f060044;
		public static final int sound_no_file=0x7f060045;
		public static final int sound_pick_file=0x7f060046;
		public static final int sound_saved=0x7f060047;
		public static final int sound_screen_sub=0x7f060048;
		public static final int sound_screen_title=0x7f060049;
		public static final int stop=0x7f06004a;
		public static final int stop_preview=0x7f06004b;
		public static final int sunrise=0x7f06004c;
		public static final int test_alert=0x7f06004d;
		public static final int test_in_minute=0x7f06004e;
		public static final int test_now=0x7f06004f;
		public static final int time_now=0x7f060050;
		public static final int use_location=0x7f060051;
		public static final int warn_battery=0x7f060052;
		public static final int warn_exact=0x7f060053;
		public static final int warn_late=0x7f060054;
		public static final int warn_late_suffix=0x7f060055;
	}
	public static final class style {
		public static final int AppTheme=0x7f070000;
	}
}
