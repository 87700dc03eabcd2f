package com.gartenex.cpenwizard;

public final class R {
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
        public static final int cpen_icon=0x7f020002;
        public static final int cpen_screen_full_1=0x7f020003;
        public static final int cpen_screen_full_2=0x7f020004;
        public static final int google_play_icon_48x48=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int launcher_cpen=0x7f020009;
        public static final int navigation_cancel=0x7f02000a;
        public static final int rounded_celll=0x7f02000b;
    }
    public static final class id {
        public static final int btn1=0x7f0c0005;
        public static final int btn2=0x7f0c0006;
        public static final int btn3=0x7f0c0007;
        public static final int btnDownload=0x7f0c000b;
        public static final int btnFinish=0x7f0c000c;
        public static final int editText1=0x7f0c000a;
        public static final int imageView1=0x7f0c0009;
        public static final int txtHeadline=0x7f0c0008;
        public static final int viewPager=0x7f0c000d;
    }
    public static final class layout {
        public static final int cpenwizard_footer=0x7f030002;
        public static final int cpenwizard_layout_one=0x7f030003;
        public static final int cpenwizard_layout_three=0x7f030004;
        public static final int cpenwizard_layout_two=0x7f030005;
        public static final int cpenwizard_main=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f080001;
        public static final int hello=0x7f080000;
        public static final int indicator_height=0x7f080002;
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
}
