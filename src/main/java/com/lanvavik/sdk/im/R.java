package com.lanvavik.sdk.im;

public final class R {
    public static final class attr {
        public static final int hint = 2130772209;
        public static final int inputType = 2130772211;
        public static final int singleLine = 2130772210;
    }
    public static final class color {
        public static final int im_facebook_blue = 2131492944;
        public static final int purple = 2131492971;
        public static final int ten_percent_black = 2131492982;
        public static final int text_alpha_black = 2131492983;
        public static final int text_dark = 2131492984;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230756;
        public static final int activity_vertical_margin = 2131230811;
    }
    public static final class drawable {
        public static final int back = 2130837584;
        public static final int btn_apus = 2130837585;
        public static final int btn_apus_pressed = 2130837586;
        public static final int btn_facebook = 2130837587;
        public static final int btn_facebook_pressed = 2130837588;
        public static final int btn_facebook_white = 2130837589;
        public static final int btn_facebook_white_pressed = 2130837590;
        public static final int btn_google_plus = 2130837591;
        public static final int btn_google_plus_pressed = 2130837592;
        public static final int default_avatar_grey_bg = 2130837698;
        public static final int facebook = 2130837707;
        public static final int google = 2130837708;
        public static final int ic_launcher = 2130837753;
        public static final int selector_btn_apus = 2130837952;
        public static final int selector_btn_facebook = 2130837953;
        public static final int selector_btn_facebook_white = 2130837954;
        public static final int selector_btn_google_plus = 2130837955;
        public static final int user = 2130837956;
    }
    public static final class id {
        public static final int back = 2131624228;
        public static final int back_icon = 2131624229;
        public static final int btn_apus_login = 2131624235;
        public static final int content = 2131624295;
        public static final int default_avatar = 2131624237;
        public static final int et_nick = 2131624239;
        public static final int et_password = 2131624233;
        public static final int et_password2 = 2131624240;
        public static final int et_text = 2131624284;
        public static final int et_username = 2131624232;
        public static final int facebook_login_button = 2131624296;
        public static final int fragment = 2131624238;
        public static final int g_plus_sign_in_button = 2131624297;
        public static final int logout_button = 2131624298;
        public static final int none = 2131623966;
        public static final int right_btn_layout1 = 2131624230;
        public static final int textEmailAddress = 2131623995;
        public static final int textPassword = 2131623996;
        public static final int title = 2131624188;
        public static final int title_divider = 2131624231;
        public static final int titlebar_layout = 2131624227;
        public static final int tv_reg = 2131624234;
        public static final int user_center_top_content = 2131624236;
        public static final int v_line = 2131624285;
    }
    public static final class layout {
        public static final int apus_login_act = 2130903075;
        public static final int apus_login_center_act = 2130903076;
        public static final int apus_reg_act = 2130903077;
        public static final int common_edit_text = 2130903087;
        public static final int common_edit_text_view = 2130903088;
        public static final int loading_progress = 2130903101;
        public static final int login_fragment = 2130903102;
        public static final int logout_fragment = 2130903103;
        public static final int user_center_login_act = 2130903134;
    }
    public static final class string {
        public static final int app_version = 2131165345;
        public static final int apus_loading = 2131165347;
        public static final int apus_login_fail = 2131165314;
        public static final int apus_login_name = 2131165315;
        public static final int apus_login_pwd = 2131165316;
        public static final int apus_login_succ = 2131165317;
        public static final int apus_reg = 2131165318;
        public static final int apus_reg_apus = 2131165319;
        public static final int apus_reg_fail = 2131165320;
        public static final int apus_reg_name = 2131165321;
        public static final int apus_reg_name_err = 2131165322;
        public static final int apus_reg_nick = 2131165323;
        public static final int apus_reg_nick_err = 2131165324;
        public static final int apus_reg_pwd = 2131165325;
        public static final int apus_reg_pwd2 = 2131165326;
        public static final int apus_reg_pwd2_err = 2131165327;
        public static final int apus_reg_pwd_err = 2131165328;
        public static final int apus_reg_succ = 2131165329;
        public static final int btn_reg_apus = 2131165351;
        public static final int login_apus = 2131165388;
        public static final int login_facebook = 2131165296;
        public static final int login_google = 2131165297;
        public static final int reg_apus = 2131165392;
        public static final int register_fail = 2131165393;
        public static final int register_via_facebook = 2131165394;
        public static final int register_via_google = 2131165395;
        public static final int register_via_google_waiting = 2131165396;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131296268;
        public static final int button_base = 2131296676;
        public static final int dialog = 2131296683;
        public static final int im_dialog = 2131296684;
    }
    public static final class styleable {
        /** Attributes that can be used with a CommonEditText.
           @see #CommonEditText_hint
           @see #CommonEditText_inputType
           @see #CommonEditText_singleLine
         */
        public static final int[] CommonEditText = {
            2130772209, 2130772210, 2130772211
        };
        public static final int CommonEditText_hint = 0;
        public static final int CommonEditText_inputType = 2;
        public static final int CommonEditText_singleLine = 1;
    }
}
