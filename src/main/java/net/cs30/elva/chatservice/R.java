package net.cs30.elva.chatservice;

public final class R
{
	public static final class attr
	{
		public static final int lineColorEt = 0x7f010000;
	}
	public static final class color
	{
		public static final int start_button_color = 0x7f0c0000;
		public static final int transparent = 0x7f0c0001;
		public static final int urlColor = 0x7f0c0002;
	}
	public static final class dimen
	{
		public static final int activity_horizontal_margin = 0x7f080024;
		public static final int activity_vertical_margin = 0x7f08005b;
	}
	public static final class drawable
	{
		public static final int ab_shadow_line = 0x7f020000;
		public static final int amin_pgbar = 0x7f02004d;
		public static final int button_border = 0x7f020059;
		public static final int cai_has_clicked = 0x7f02005a;
		public static final int chat_bot_addpic = 0x7f020091;
		public static final int chat_bot_conversation = 0x7f020092;
		public static final int chat_bot_fake_option = 0x7f020093;
		public static final int chat_bot_head_2 = 0x7f020094;
		public static final int chat_bot_input_new1 = 0x7f020095;
		public static final int chat_bot_msg_bg_left = 0x7f020096;
		public static final int chat_bot_msg_bg_right = 0x7f020097;
		public static final int chat_bot_send = 0x7f020098;
		public static final int chat_bot_title_manu = 0x7f020099;
		public static final int chat_voice = 0x7f02009a;
		public static final int default_guide_elva = 0x7f0200c3;
		public static final int default_player_elva = 0x7f0200c4;
		public static final int ding_has_clicked = 0x7f0200c7;
		public static final int ecs_backarrow = 0x7f0200c8;
		public static final int ecs_text_bg_1 = 0x7f0200c9;
		public static final int evaluate_submit = 0x7f0200ca;
		public static final int ic_launcher = 0x7f0200f9;
		public static final int imageviewboundshape = 0x7f020169;
		public static final int loading_01 = 0x7f02016a;
		public static final int loading_02 = 0x7f02016b;
		public static final int loading_03 = 0x7f02016c;
		public static final int loading_04 = 0x7f02016d;
		public static final int loading_05 = 0x7f02016e;
		public static final int loading_06 = 0x7f02016f;
		public static final int loading_07 = 0x7f020170;
		public static final int loading_08 = 0x7f020171;
		public static final int loading_09 = 0x7f020172;
		public static final int loading_10 = 0x7f020173;
		public static final int loading_11 = 0x7f020174;
		public static final int loading_12 = 0x7f020175;
		public static final int more = 0x7f02017f;
		public static final int zfcg = 0x7f0201c5;
	}
	public static final class id
	{
		public static final int action_settings = 0x7f0e01ad;
		public static final int ab__action_bar_top_bg = 0x7f0e00c1;
		public static final int ab__action_bar_top = 0x7f0e00c2;
		public static final int ab__func_bar = 0x7f0e00c3;
		public static final int ab_line_shadow = 0x7f0e00ba;
		public static final int ab__power = 0x7f0e00bf;
		public static final int ab__msg_list = 0x7f0e00be;
		public static final int ab__webview_container = 0x7f0e00bd;
		public static final int ab__bottom_area = 0x7f0e00bc;
		public static final int ab__msg_list_container = 0x7f0e00bb;
		public static final int rl_id1 = 0x7f0e00b3;
		public static final int ab__title = 0x7f0e00b4;
		public static final int ab__btn_back = 0x7f0e00b5;
		public static final int ab__main_title = 0x7f0e00b6;
		public static final int ab__btn_msg = 0x7f0e00b7;
		public static final int ab__btn_conversation = 0x7f0e00b8;
		public static final int ab__btn_manu = 0x7f0e00b9;
		public static final int ab__webview_main = 0x7f0e00ca;
		public static final int ab__reply_layout = 0x7f0e00cb;
		public static final int ab__reply_good = 0x7f0e00cc;
		public static final int ab__reply_bad = 0x7f0e00cd;
		public static final int rl_id2 = 0x7f0e00d0;
		public static final int ab__msg_web_progress = 0x7f0e00ce;
		public static final int ab__progress_main = 0x7f0e00cf;
		public static final int rl_line_shadow2 = 0x7f0e0095;
		public static final int rl__msg_up = 0x7f0e0096;
		public static final int rl_evaluation = 0x7f0e0094;
		public static final int rl_evaluation2 = 0x7f0e0098;
		public static final int tv_evaluation = 0x7f0e0097;
		public static final int ratingBar1 = 0x7f0e0099;
		public static final int ll_evaluation_tv = 0x7f0e009a;
		public static final int tv_evaluation_hated = 0x7f0e009b;
		public static final int tv_evaluation_loved = 0x7f0e009c;
		public static final int ll_evaluation_detail = 0x7f0e009d;
		public static final int rg_evaluation = 0x7f0e009e;
		public static final int rl_btn_evaluation = 0x7f0e009f;
		public static final int xzspfw = 0x7f0e00e7;
		public static final int xzspfw_parent = 0x7f0e00e6;
		public static final int xzspfw_title = 0x7f0e00e8;
		public static final int xzspfw_img = 0x7f0e00e9;
		public static final int xzspfw_content = 0x7f0e00ea;
		public static final int upload_image_prog = 0x7f0e00e2;
		public static final int msg_ll = 0x7f0e00df;
		public static final int ab__msg_left_main = 0x7f0e00d4;
		public static final int textView2 = 0x7f0e00d5;
		public static final int ab__msg_critic = 0x7f0e00d6;
		public static final int imageView = 0x7f0e00d8;
		public static final int imageView2 = 0x7f0e00da;
		public static final int ab__msg_critic_result = 0x7f0e00db;
		public static final int imageView1Parent = 0x7f0e00dd;
		public static final int imageView1 = 0x7f0e00de;
		public static final int ab__msg_critic_main = 0x7f0e0093;
		public static final int ab__msg_critic_result2 = 0x7f0e00a0;
		public static final int ab__critic_bad = 0x7f0e00d9;
		public static final int ab__critic_good = 0x7f0e00d7;
		public static final int ab__critic_result = 0x7f0e00dc;
		public static final int ab__critic_result2 = 0x7f0e00a1;
		public static final int ab__msg_left_time_layout = 0x7f0e00d2;
		public static final int ab__msg_left_timestr = 0x7f0e00d3;
		public static final int ab__msg_left_name = 0x7f0e00e0;
		public static final int ab__msg_left_content = 0x7f0e00e1;
		public static final int ab__upload_img = 0x7f0e00e3;
		public static final int ab__msg_left_url = 0x7f0e00e4;
		public static final int ab__msg_left_url2 = 0x7f0e00e5;
		public static final int ab__msg_action_area = 0x7f0e00ec;
		public static final int ab__msg_left_option = 0x7f0e00eb;
		public static final int ab__msg_middle_main = 0x7f0e00ed;
		public static final int ab__msg_middle_text = 0x7f0e00ee;
		public static final int ab__msg_right_time_layout = 0x7f0e00ef;
		public static final int ab__msg_right_timestr = 0x7f0e00f0;
		public static final int ab__msg_right_name = 0x7f0e00f1;
		public static final int ab__msg_right_content = 0x7f0e00f2;
		public static final int ab__open_albumParent = 0x7f0e00c4;
		public static final int ab__open_album = 0x7f0e00c5;
		public static final int ab__input_edit = 0x7f0e00c6;
		public static final int ab__chat_word_voice = 0x7f0e00c7;
		public static final int ab__input_send_btnParent = 0x7f0e00c8;
		public static final int ab__input_send_btn = 0x7f0e00c9;
		public static final int ab__faq_bottom_area = 0x7f0e00a8;
		public static final int ab__faq_question_footer = 0x7f0e00a3;
		public static final int ab__faq_question_footer_message = 0x7f0e00a9;
		public static final int ab__faq_helpful_button = 0x7f0e00ab;
		public static final int ab__faq_unhelpful_button = 0x7f0e00aa;
		public static final int ab__faq_contact_us_button = 0x7f0e00ac;
		public static final int ab__faq_power = 0x7f0e00ad;
		public static final int ab__faq_textView = 0x7f0e00ae;
		public static final int type16 = 0x7f0e00b2;
		public static final int ab__faq_list_ll = 0x7f0e00af;
		public static final int ab__faq_progressbar = 0x7f0e00a7;
		public static final int ab__faq_list = 0x7f0e00a4;
		public static final int ab__faq_list_container = 0x7f0e00a2;
		public static final int ab__faq_web_main = 0x7f0e00a6;
		public static final int ab__faq_web_container = 0x7f0e00a5;
		public static final int ab__faq_list_rl = 0x7f0e00b0;
		public static final int ab__faq_list_tv = 0x7f0e00b1;
		public static final int imageViewFull = 0x7f0e00d1;
		public static final int textView = 0x7f0e00c0;
	}
	public static final class layout
	{
		public static final int ab__main_message = 0x7f030003;
		public static final int ab__msg_left = 0x7f030004;
		public static final int ab__msg_middle = 0x7f030005;
		public static final int ab__msg_right = 0x7f030006;
		public static final int ab__evaluation = 0x7f030000;
		public static final int ab__faq = 0x7f030001;
		public static final int ab__faq_list = 0x7f030002;
	}
	public static final class menu
	{
		public static final int menu_chat_main = 0x7f0f0000;
	}
	public static final class string
	{
		public static final int app_name = 0x7f0700a0;
		public static final int action_settings = 0x7f07006a;
		public static final int main_title = 0x7f070072;
		public static final int hello_world = 0x7f0700c9;
		public static final int setting = 0x7f07007d;
		public static final int answer_satisfy = 0x7f07006b;
		public static final int action_link_introduction = 0x7f070069;
		public static final int break_off_remind = 0x7f07006c;
		public static final int elva__help_header = 0x7f07006d;
		public static final int elva__question_header = 0x7f07006e;
		public static final int goto_Elva = 0x7f07006f;
		public static final int mark_helpful_toast = 0x7f070073;
		public static final int mark_no = 0x7f070074;
		public static final int mark_unhelpful_toast = 0x7f070075;
		public static final int mark_yes = 0x7f070076;
		public static final int mark_yes_no_question = 0x7f070077;
		public static final int net_work_error = 0x7f070078;
		public static final int no_more_than_chars = 0x7f070079;
		public static final int no_png_upload = 0x7f07007a;
		public static final int permission_denied_message = 0x7f07007b;
		public static final int self_service_interface = 0x7f07007c;
		public static final int smaller_picture = 0x7f07007e;
		public static final int test_send1 = 0x7f07007f;
		public static final int test_send3 = 0x7f070081;
		public static final int test_send2 = 0x7f070080;
	}
	public static final class style
	{    
		public static final int AppBaseTheme = 0x7f09000c;
        public static final int AppTheme = 0x7f090097;
		public static final int textview_allgrade_content = 0x7f090085;
	}
	public static final class styleable
	{
		public static final int[] LineEditeText = { 0x7f010000 };
		public static final int LineEditeText_lineColorEt = 0;
	}
}
