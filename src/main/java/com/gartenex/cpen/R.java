package com.gartenex.cpen;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020007;
        public static final int icon2=0x7f020008;
    }
    public static final class id {
        public static final int exit_menu=0x7f0c000e;
        public static final int imageview=0x7f0c0001;
        public static final int logInfo=0x7f0c0002;
        public static final int ocrRes=0x7f0c0000;
    }
    public static final class layout {
        public static final int main=0x7f030007;
		public static final int cpen_core_main=0x7f030000;
    }
    public static final class menu {
        public static final int main_menu=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f080001;
        public static final int hello=0x7f080000;
    }
    public static final class raw {

        public static final int ocrbtemplates_res400 = 0x7f050000;
        public static final int ocrbtemplates_res500 = 0x7f050001;

    }
}
