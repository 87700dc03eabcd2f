package com.gartenex.cpenservice;

public final class R {
    public static final class array {
        public static final int btn_func_id=0x7f0a0005;
        public static final int btn_func_string=0x7f0a0004;
        public static final int menu_lang_ids=0x7f0a0001;
        public static final int menu_langs=0x7f0a0000;
        public static final int ocr_ixs=0x7f0a0003;
        public static final int ocr_langs=0x7f0a0002;
        public static final int txt_sep_id=0x7f0a0007;
        public static final int txt_sep_string=0x7f0a0006;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060005;
        public static final int cpen_blue=0x7f060006;
        public static final int d_blue=0x7f060002;
        public static final int d_gray=0x7f060004;
        public static final int gray=0x7f060003;
        public static final int l_blue=0x7f060001;
        public static final int white=0x7f060000;
    }
    public static final class dimen {
        public static final int last_screen_margin_bottom=0x7f070001;
        public static final int text_size=0x7f070000;
    }
    public static final class drawable {
        public static final int c_knapp_con=0x7f020000;
        public static final int c_knapp_disc=0x7f020001;
        public static final int cpen_icon=0x7f020002;
        public static final int cpen_screen_full_1=0x7f020003;
        public static final int cpen_screen_full_2=0x7f020004;
        public static final int google_play_icon_48x48=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int icon2=0x7f020008;
        public static final int launcher_cpen=0x7f020009;
        public static final int navigation_cancel=0x7f02000a;
        public static final int rounded_celll=0x7f02000b;
    }
    public static final class id {
        public static final int BtnTTS=0x7f0c0004;
        public static final int ChkTTS=0x7f0c0003;
        public static final int btn1=0x7f0c0005;
        public static final int btn2=0x7f0c0006;
        public static final int btn3=0x7f0c0007;
        public static final int btnDownload=0x7f0c000b;
        public static final int btnFinish=0x7f0c000c;
        public static final int editText1=0x7f0c000a;
        public static final int exit_menu=0x7f0c000e;
        public static final int imageView1=0x7f0c0009;
        public static final int imageview=0x7f0c0001;
        public static final int logInfo=0x7f0c0002;
        public static final int ocrRes=0x7f0c0000;
        public static final int txtHeadline=0x7f0c0008;
        public static final int viewPager=0x7f0c000d;
    }
    public static final class layout {
        public static final int cpen_core_main=0x7f030000;
        public static final int cpendroid_settings=0x7f030001;
        public static final int cpenwizard_footer=0x7f030002;
        public static final int cpenwizard_layout_one=0x7f030003;
        public static final int cpenwizard_layout_three=0x7f030004;
        public static final int cpenwizard_layout_two=0x7f030005;
        public static final int cpenwizard_main=0x7f030006;
        public static final int main=0x7f030007;
    }
    public static final class menu {
        public static final int main_menu=0x7f0b0000;
    }
    public static final class raw {
        public static final int ocrbtemplates_res400=0x7f050000;
        public static final int ocrbtemplates_res500=0x7f050001;
    }
    public static final class string {
        public static final int about_pref=0x7f080020;
        public static final int about_sum_pref=0x7f080021;
        public static final int about_title=0x7f08001f;
        public static final int app_name=0x7f080001;
        public static final int app_settings=0x7f080004;
        public static final int bluetooth_scan_android_title=0x7f08000b;
        public static final int bluetooth_scan_settings=0x7f080009;
        public static final int bluetooth_scan_settings_sum=0x7f08000a;
        public static final int bt_sum_string=0x7f080028;
        public static final int bt_title=0x7f080029;
        public static final int btn_settings=0x7f080012;
        public static final int btn_settings_sum=0x7f080011;
        public static final int connected=0x7f080033;
        public static final int cpen_battery=0x7f080026;
        public static final int cpen_battery_status=0x7f080027;
        public static final int cpen_closed=0x7f080034;
        public static final int cpen_con=0x7f080025;
        public static final int cpen_con_status=0x7f080006;
        public static final int cpen_connected=0x7f080031;
        public static final int cpen_discon=0x7f080024;
        public static final int cpen_disconnected=0x7f080030;
        public static final int cpen_status_title=0x7f080005;
        public static final int disconnected=0x7f080032;
        public static final int enable_bt_info_text=0x7f08002e;
        public static final int eula_accept=0x7f080018;
        public static final int eula_close=0x7f08001a;
        public static final int eula_eula=0x7f08001c;
        public static final int eula_refuse=0x7f080019;
        public static final int eula_string=0x7f08001b;
        public static final int eula_title=0x7f080017;
        public static final int failed_to_init=0x7f08002f;
        public static final int get_keyboard_settings=0x7f08000c;
        public static final int get_keyboard_sum=0x7f08000d;
        public static final int get_keyboard_title=0x7f08000e;
        public static final int hello=0x7f080000;
        public static final int help_pref=0x7f080023;
        public static final int help_title=0x7f080022;
        public static final int host_settings=0x7f080003;
        public static final int indicator_height=0x7f080002;
        public static final int input_sum_string=0x7f08002a;
        public static final int input_title=0x7f08002b;
        public static final int menu_lang_settings=0x7f08000f;
        public static final int menu_settings_sum=0x7f080010;
        public static final int ocr_lang_settings=0x7f080015;
        public static final int ocr_lang_title=0x7f080014;
        public static final int ocr_settings_sum=0x7f080013;
        public static final int readme_sum_string=0x7f08001e;
        public static final int readme_title=0x7f08001d;
        public static final int scan_failed=0x7f080035;
        public static final int searching=0x7f080036;
        public static final int settings_title=0x7f080016;
        public static final int txt_sep_settings=0x7f080007;
        public static final int txt_sep_settings_sum=0x7f080008;
        public static final int wait_for_cpen1=0x7f08002c;
        public static final int wait_for_cpen2=0x7f08002d;
    }
    public static final class style {
        public static final int Theme=0x7f090000;
        public static final int h_line=0x7f090006;
        public static final int indicator_style=0x7f090007;
        public static final int layout_f_w=0x7f090005;
        public static final int layout_fill=0x7f090004;
        public static final int layout_wrap=0x7f090003;
        public static final int text_option=0x7f090002;
        public static final int text_title=0x7f090001;
    }
    public static final class xml {
        public static final int cpen_preferences=0x7f040000;
        public static final int device_filter=0x7f040001;
    }
}
