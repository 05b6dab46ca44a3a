package com.telnevel.sdk;

public final class R {
    public static final class string {
        public static final int app_name=0x7f0700a0;

        public static final int telnevel_loading=0x7f0700a4;
        public static final int telnevel_press_back_again=0x7f0700a5;
    }

    public static final class layout {
        public static final int activity_apus_pay=0x7f030021;
        public static final int activity_fortumo_payment=0x7f030022;
    }

    public static final class drawable {
        public static final int sdk_ic_launcher=0x7f0201bf;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f09000c;
        public static final int AppTheme=0x7f090097;
    }
}
