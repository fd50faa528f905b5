package com.valraren.splay;

public final class R {

    public static final class array {
        public static final int language_array = 0x7f030000;

        private array() {
        }
    }

    public static final class color {
        public static final int Black = 0x7f060000;
        public static final int White = 0x7f060001;
        public static final int back_80 = 0x7f06001f;
        public static final int background_bxh = 0x7f060020;
        public static final int background_color = 0x7f060021;
        public static final int background_light = 0x7f060024;
        public static final int background_logo = 0x7f060025;
        public static final int black = 0x7f060028;
        public static final int blue_500 = 0x7f060029;
        public static final int blue_700 = 0x7f06002a;
        public static final int blue_900 = 0x7f06002b;
        public static final int btn_end = 0x7f060036;
        public static final int btn_start = 0x7f060037;
        public static final int button_lophoc = 0x7f060038;
        public static final int colorAccent = 0x7f060041;
        public static final int colorPrimary = 0x7f060042;
        public static final int color_bxh_1 = 0x7f060043;
        public static final int color_bxh_2 = 0x7f060044;
        public static final int color_line = 0x7f060045;
        public static final int color_normal = 0x7f060046;
        public static final int designer_news = 0x7f06008b;
        public static final int divider_gray = 0x7f060090;
        public static final int fast_login_color = 0x7f060093;
        public static final int gray = 0x7f060096;
        public static final int green_500 = 0x7f060097;
        public static final int green_700 = 0x7f060098;
        public static final int grey_500 = 0x7f060099;
        public static final int grey_500_transparent = 0x7f06009a;
        public static final int grey_700 = 0x7f06009b;
        public static final int hint_disabled_dark = 0x7f06009e;
        public static final int information_user_color = 0x7f06009f;
        public static final int main_fragemnt_1 = 0x7f060250;
        public static final int orange_500 = 0x7f06032f;
        public static final int orange_700 = 0x7f060330;
        public static final int orange_900 = 0x7f060331;
        public static final int purple_700 = 0x7f06033b;
        public static final int red_500 = 0x7f06033c;
        public static final int scrim = 0x7f06033f;
        public static final int scroll_bar = 0x7f060340;
        public static final int scroll_color = 0x7f060341;
        public static final int scrollbar_track = 0x7f060342;
        public static final int tab_select = 0x7f06034e;
        public static final int tab_unfocus = 0x7f06034f;
        public static final int text_blue = 0x7f060351;
        public static final int text_color_bxh = 0x7f060352;
        public static final int text_color_bxh_hang = 0x7f060353;
        public static final int text_color_focus_main = 0x7f060354;
        public static final int text_color_unfocus_main = 0x7f060355;
        public static final int text_forgot_pw = 0x7f060356;
        public static final int text_login_color = 0x7f060357;
        public static final int textview_color = 0x7f060358;
        public static final int tintuc_select = 0x7f060359;
        public static final int tintuc_unselect = 0x7f06035a;
        public static final int txt_color_date_detail = 0x7f06035d;
        public static final int txt_color_focus = 0x7f06035e;
        public static final int txt_color_title_detail = 0x7f06035f;
        public static final int txt_color_unfocus = 0x7f060360;
        public static final int txt_unfocus = 0x7f060361;
        public static final int view_color = 0x7f060362;
        public static final int white_500 = 0x7f060363;
        public static final int yellow_100 = 0x7f060364;
        public static final int yellow_200 = 0x7f060365;
        public static final int yellow_300 = 0x7f060366;

        private color() {
        }
    }

    public static final class dimen {
        public static final int btn_height = 0x7f070054;
        public static final int btn_text_size = 0x7f070055;
        public static final int dialog_corners = 0x7f0700a3;
        public static final int fb_margin_override_bottom = 0x7f0700b1;
        public static final int fb_margin_override_lr = 0x7f0700b2;
        public static final int fb_margin_override_textpadding = 0x7f0700b3;
        public static final int fb_margin_override_top = 0x7f0700b4;
        public static final int list_item_spacing = 0x7f0700c0;
        public static final int list_item_spacing_half = 0x7f0700c1;
        public static final int padding_dialog = 0x7f070339;
        public static final int padding_normal = 0x7f07033a;
        public static final int padding_update = 0x7f07033b;
        public static final int secondary_text_size = 0x7f07033c;
        public static final int spacing_large = 0x7f07033d;
        public static final int spacing_micro = 0x7f07033e;
        public static final int spacing_normal = 0x7f07033f;
        public static final int text_start = 0x7f070344;
        public static final int third_text_size = 0x7f070345;
        public static final int view_percent = 0x7f07034e;
        public static final int view_percent_portrait = 0x7f07034f;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int arrowtriangle = 0x7f080078;
        public static final int banner_default = 0x7f08007b;
        public static final int blue_bg_focus = 0x7f08007c;
        public static final int blue_bg_normal = 0x7f08007d;
        public static final int blue_button_selector = 0x7f08007e;
        public static final int btn_background_facebook = 0x7f08007f;
        public static final int btn_background_google = 0x7f080080;
        public static final int btn_google = 0x7f080085;
        public static final int btn_google_signin_dark_disabled = 0x7f080086;
        public static final int btn_google_signin_dark_focus = 0x7f080087;
        public static final int btn_google_signin_dark_normal = 0x7f080088;
        public static final int btn_google_signin_dark_pressed = 0x7f080089;
        public static final int btn_login_with_gg_selector = 0x7f08008a;
        public static final int btn_register_account_selector = 0x7f08008f;
        public static final int btn_register_mobile_selector = 0x7f080090;
        public static final int button_default = 0x7f080091;
        public static final int button_default_click = 0x7f080092;
        public static final int button_default_normal = 0x7f080093;
        public static final int circle_button = 0x7f080095;
        public static final int circle_button_2 = 0x7f080096;
        public static final int close = 0x7f080097;
        public static final int com_facebook_button_icon = 0x7f08009c;
        public static final int custom_border_bxh = 0x7f0800c7;
        public static final int custom_border_thongbao = 0x7f0800c8;
        public static final int custom_border_tintuc = 0x7f0800c9;
        public static final int custom_border_tintuc_detail = 0x7f0800ca;
        public static final int custom_border_tintuc_image = 0x7f0800cb;
        public static final int custom_button_main_image_button = 0x7f0800cc;
        public static final int custom_button_main_image_button_2 = 0x7f0800cd;
        public static final int custom_scrollbar_thumb = 0x7f0800ce;
        public static final int custom_scrollbar_thumb_tintuc = 0x7f0800cf;
        public static final int custom_scrollbar_track = 0x7f0800d0;
        public static final int custom_tintuc_default = 0x7f0800d1;
        public static final int custom_tintuc_default_click = 0x7f0800d2;
        public static final int custom_tintuc_default_normal = 0x7f0800d3;
        public static final int dialog_background = 0x7f0800d9;
        public static final int edittex_update_info_selector = 0x7f0800da;
        public static final int edittext_update_info_focus = 0x7f0800db;
        public static final int edittext_update_info_normal = 0x7f0800dc;
        public static final int edt_fix_bg_focus = 0x7f0800dd;
        public static final int edt_fix_bg_normal = 0x7f0800de;
        public static final int edt_gray_selector = 0x7f0800df;
        public static final int facebook = 0x7f0800e0;
        public static final int facebook_1 = 0x7f0800e1;
        public static final int facebook_2 = 0x7f0800e2;
        public static final int fast_login_bg_focus = 0x7f0800e3;
        public static final int fast_login_bg_normal = 0x7f0800e4;
        public static final int fast_login_button_selector = 0x7f0800e5;
        public static final int gamecontroller = 0x7f0801df;
        public static final int gg_bg_focus = 0x7f0801e0;
        public static final int gg_bg_normal = 0x7f0801e1;
        public static final int gg_button_selector = 0x7f0801e2;
        public static final int google_8 = 0x7f0801e3;
        public static final int google_icon_8 = 0x7f0801e4;
        public static final int green_bg_focus = 0x7f0801e7;
        public static final int green_bg_normal = 0x7f0801e8;
        public static final int green_button_selector = 0x7f0801e9;
        public static final int grey_bg_focus = 0x7f0801ea;
        public static final int grey_bg_normal = 0x7f0801eb;
        public static final int grey_button_selector = 0x7f0801ec;
        public static final int grey_round_fill_focus = 0x7f0801ed;
        public static final int ic_arrow_spinner = 0x7f0801ef;
        public static final int ic_avatar = 0x7f0801f0;
        public static final int ic_baseline_arrow_back_24 = 0x7f0801f2;
        public static final int ic_baseline_date_range_24 = 0x7f0801f3;
        public static final int ic_baseline_person_24 = 0x7f0801f4;
        public static final int ic_baseline_phone_24 = 0x7f0801f5;
        public static final int ic_close = 0x7f0801ff;
        public static final int ic_contact_blue = 0x7f080200;
        public static final int ic_contact_blue1 = 0x7f080201;
        public static final int ic_fb1 = 0x7f080202;
        public static final int ic_fb2 = 0x7f080203;
        public static final int ic_green_check = 0x7f080204;
        public static final int ic_keyboard_arrow_down_black_24dp = 0x7f080205;
        public static final int ic_lock = 0x7f080207;
        public static final int ic_next = 0x7f08020f;
        public static final int ic_profile = 0x7f080212;
        public static final int ic_refresh_blue = 0x7f080213;
        public static final int ic_register_account_focus = 0x7f080214;
        public static final int ic_register_account_normal = 0x7f080215;
        public static final int ic_register_mobile = 0x7f080216;
        public static final int ic_register_mobile_focus = 0x7f080217;
        public static final int ic_stat_onesignal_default = 0x7f080219;
        public static final int ic_warning = 0x7f08021a;
        public static final int icon_chat = 0x7f08021b;
        public static final int icon_cskh = 0x7f08021c;
        public static final int icon_done = 0x7f08021d;
        public static final int icon_fb = 0x7f08021e;
        public static final int icon_group = 0x7f08021f;
        public static final int icon_home = 0x7f080220;
        public static final int igoogle_1 = 0x7f080221;
        public static final int image_button_default = 0x7f080222;
        public static final int image_button_default_click = 0x7f080223;
        public static final int image_button_default_click_show_image = 0x7f080224;
        public static final int image_button_default_normal = 0x7f080225;
        public static final int image_button_default_normal_show_image = 0x7f080226;
        public static final int image_button_show_image = 0x7f080227;
        public static final int main_bg = 0x7f080233;
        public static final int main_bg_update_info = 0x7f080234;
        public static final int new_window_1 = 0x7f080265;
        public static final int orange_bg_focus = 0x7f080272;
        public static final int orange_bg_normal = 0x7f080273;
        public static final int orange_button_selector = 0x7f080274;
        public static final int progress_medium_holo = 0x7f080275;
        public static final int rectangle_24 = 0x7f080276;
        public static final int rectangle_25 = 0x7f080277;
        public static final int send_sms_bg_focus = 0x7f080278;
        public static final int send_sms_bg_normal = 0x7f080279;
        public static final int send_sms_button_selector = 0x7f08027a;
        public static final int spinner_48_inner_holo = 0x7f08027b;
        public static final int spinner_48_outer_holo = 0x7f08027c;
        public static final int spinner_border = 0x7f08027d;
        public static final int splay_logo = 0x7f08027e;
        public static final int splay_text_link = 0x7f08027f;
        public static final int taikhoan_select = 0x7f080280;
        public static final int taikhoan_unselect = 0x7f080281;
        public static final int toast_frame = 0x7f080283;
        public static final int union_select = 0x7f080286;
        public static final int union_unselect = 0x7f080287;
        public static final int untitled_1_03 = 0x7f080288;
        public static final int untitled_1_05 = 0x7f080289;
        public static final int untitled_1_07 = 0x7f08028a;
        public static final int vector_10 = 0x7f08028b;
        public static final int vector_12 = 0x7f08028c;
        public static final int vector_13 = 0x7f08028d;
        public static final int vector_14 = 0x7f08028e;
        public static final int vector_5 = 0x7f08028f;
        public static final int vector_6 = 0x7f080290;
        public static final int vector_7 = 0x7f080291;
        public static final int vector_8 = 0x7f080292;
        public static final int vector_9 = 0x7f080293;
        public static final int view_bg = 0x7f080294;
        public static final int voice_rcd_hint_bg = 0x7f080295;
        public static final int white_bg_focus = 0x7f080296;
        public static final int white_bg_normal = 0x7f080297;
        public static final int white_button_selector = 0x7f080298;

        private drawable() {
        }
    }

    public static final class font {
        public static final int sfprodisplay_regular = 0x7f090001;
        public static final int sfprodisplayregural = 0x7f090002;

        private font() {
        }
    }

    public static final class id {
        public static final int barrier1 = 0x7f0a009f;
        public static final int barrier2 = 0x7f0a00a0;
        public static final int btnBangHoi = 0x7f0a00ad;
        public static final int btnCapDo = 0x7f0a00ae;
        public static final int btnClose = 0x7f0a00af;
        public static final int btnLucChien = 0x7f0a00b0;
        public static final int btn_back = 0x7f0a00b1;
        public static final int btn_call = 0x7f0a00b2;
        public static final int btn_cancel = 0x7f0a00b3;
        public static final int btn_chat = 0x7f0a00b4;
        public static final int btn_close = 0x7f0a00b5;
        public static final int btn_confirm = 0x7f0a00b6;
        public static final int btn_confirm_info = 0x7f0a00b7;
        public static final int btn_cskh = 0x7f0a00b8;
        public static final int btn_fb = 0x7f0a00b9;
        public static final int btn_finish = 0x7f0a00ba;
        public static final int btn_gg = 0x7f0a00bb;
        public static final int btn_group = 0x7f0a00bc;
        public static final int btn_guest_login = 0x7f0a00bd;
        public static final int btn_ib_fb = 0x7f0a00be;
        public static final int btn_login = 0x7f0a00bf;
        public static final int btn_mobile_register = 0x7f0a00c0;
        public static final int btn_next = 0x7f0a00c1;
        public static final int btn_ok = 0x7f0a00c2;
        public static final int btn_register = 0x7f0a00c3;
        public static final int btn_reset_pw = 0x7f0a00c4;
        public static final int btn_return = 0x7f0a00c5;
        public static final int btn_send_sms = 0x7f0a00c6;
        public static final int btn_text = 0x7f0a00c7;
        public static final int btn_trangchu = 0x7f0a00c8;
        public static final int btnclose = 0x7f0a00c9;
        public static final int cb_check_show_image = 0x7f0a00cf;
        public static final int ccp = 0x7f0a00d0;
        public static final int chathead_image_frame = 0x7f0a00d8;
        public static final int chathead_imageview = 0x7f0a00d9;
        public static final int chbox_tos = 0x7f0a00da;
        public static final int container = 0x7f0a00f6;
        public static final int container_1 = 0x7f0a00f7;
        public static final int container_button_ingame = 0x7f0a00f8;
        public static final int contanner_main = 0x7f0a00f9;
        public static final int content = 0x7f0a00fa;
        public static final int divider_left = 0x7f0a0119;
        public static final int divider_right = 0x7f0a011a;
        public static final int ed_date = 0x7f0a0125;
        public static final int ed_name = 0x7f0a0126;
        public static final int ed_number = 0x7f0a0127;
        public static final int edt_last_digit = 0x7f0a012b;
        public static final int edt_otp1 = 0x7f0a012c;
        public static final int edt_otp2 = 0x7f0a012d;
        public static final int edt_otp3 = 0x7f0a012e;
        public static final int edt_otp4 = 0x7f0a012f;
        public static final int edt_otp5 = 0x7f0a0130;
        public static final int edt_otp6 = 0x7f0a0131;
        public static final int edt_otp_full = 0x7f0a0132;
        public static final int edt_password = 0x7f0a0133;
        public static final int edt_username = 0x7f0a0134;
        public static final int edt_username_kol = 0x7f0a0135;
        public static final int fl_image = 0x7f0a014c;
        public static final int frag_dialog_info = 0x7f0a0150;
        public static final int frag_dialog_kol = 0x7f0a0151;
        public static final int group = 0x7f0a015a;
        public static final int guideline = 0x7f0a015d;
        public static final int header = 0x7f0a015e;
        public static final int iBback = 0x7f0a0164;
        public static final int ibClose = 0x7f0a0165;
        public static final int imageView = 0x7f0a016d;
        public static final int imv_icon = 0x7f0a0172;
        public static final int ivBXH = 0x7f0a017a;
        public static final int ivBanner = 0x7f0a017b;
        public static final int ivHang = 0x7f0a017c;
        public static final int ivIconVip = 0x7f0a017d;
        public static final int ivImageSpinner = 0x7f0a017e;
        public static final int ivNotify = 0x7f0a017f;
        public static final int ivTaiKhoan = 0x7f0a0180;
        public static final int ivTinTuc = 0x7f0a0181;
        public static final int ivUrlimage = 0x7f0a0182;
        public static final int iv_icon_fb = 0x7f0a0183;
        public static final int iv_icon_gg = 0x7f0a0184;
        public static final int iv_icon_guest_account = 0x7f0a0185;
        public static final int language_spinner = 0x7f0a0189;
        public static final int layout_dot = 0x7f0a018c;
        public static final int lbL_warning = 0x7f0a018d;
        public static final int lbl_content = 0x7f0a018e;
        public static final int lbl_duplicate_username = 0x7f0a018f;
        public static final int lbl_email = 0x7f0a0190;
        public static final int lbl_forgot_pass_1 = 0x7f0a0191;
        public static final int lbl_mobile = 0x7f0a0192;
        public static final int lbl_register_success = 0x7f0a0193;
        public static final int lbl_success = 0x7f0a0194;
        public static final int lbl_user_id = 0x7f0a0195;
        public static final int lbl_username = 0x7f0a0196;
        public static final int llBXH = 0x7f0a01a2;
        public static final int llChat = 0x7f0a01a3;
        public static final int llFanpage = 0x7f0a01a4;
        public static final int llGroup = 0x7f0a01a5;
        public static final int llItemBXH = 0x7f0a01a6;
        public static final int llMobile = 0x7f0a01a7;
        public static final int llTintuc = 0x7f0a01a8;
        public static final int llTrangchu = 0x7f0a01a9;
        public static final int ll_close = 0x7f0a01aa;
        public static final int ll_end = 0x7f0a01ab;
        public static final int ll_layout_gg = 0x7f0a01ac;
        public static final int ll_number = 0x7f0a01ad;
        public static final int ll_private = 0x7f0a01ae;
        public static final int ll_tintuc = 0x7f0a01af;
        public static final int ll_title = 0x7f0a01b0;
        public static final int logo = 0x7f0a01b1;
        public static final int lvBXH = 0x7f0a01b2;
        public static final int lvListServer = 0x7f0a01b3;
        public static final int lvTintuc = 0x7f0a01b4;
        public static final int mainFragment = 0x7f0a01b6;
        public static final int message = 0x7f0a01d0;
        public static final int native_cta = 0x7f0a01f2;
        public static final int native_icon_image = 0x7f0a01f3;
        public static final int native_main_image = 0x7f0a01f4;
        public static final int native_outer_view = 0x7f0a01f5;
        public static final int native_privacy_information_icon_image = 0x7f0a01f6;
        public static final int native_sponsored_text_view = 0x7f0a01f7;
        public static final int native_text = 0x7f0a01f8;
        public static final int native_title = 0x7f0a01f9;
        public static final int pager = 0x7f0a0223;
        public static final int password_confirm_float_label = 0x7f0a0229;
        public static final int password_float_label = 0x7f0a022a;
        public static final int progress_dialog_msg = 0x7f0a0237;
        public static final int radio_email = 0x7f0a023a;
        public static final int radio_group = 0x7f0a023b;
        public static final int radio_group_username = 0x7f0a023c;
        public static final int radio_mobile = 0x7f0a023d;
        public static final int rlIvHang = 0x7f0a0248;
        public static final int rlSpinner = 0x7f0a0249;
        public static final int rl_show_image = 0x7f0a024b;
        public static final int rl_tab = 0x7f0a024c;
        public static final int rl_title = 0x7f0a024d;
        public static final int root_view = 0x7f0a024e;
        public static final int spServer = 0x7f0a0274;
        public static final int tabs = 0x7f0a028c;
        public static final int text = 0x7f0a029a;
        public static final int title = 0x7f0a02b0;
        public static final int title2 = 0x7f0a02b1;
        public static final int title_user = 0x7f0a02b2;
        public static final int tvName = 0x7f0a02c1;
        public static final int tvNamefull = 0x7f0a02c2;
        public static final int tvSuKien = 0x7f0a02c3;
        public static final int tvTenNhanVat = 0x7f0a02c4;
        public static final int tvTinTuc = 0x7f0a02c5;
        public static final int tvVip = 0x7f0a02c6;
        public static final int tv_code_invail = 0x7f0a02c7;
        public static final int tv_confirm_notice_end = 0x7f0a02c8;
        public static final int tv_confirm_notice_start = 0x7f0a02c9;
        public static final int tv_date = 0x7f0a02ca;
        public static final int tv_email = 0x7f0a02cb;
        public static final int tv_id = 0x7f0a02cc;
        public static final int tv_mobile = 0x7f0a02cd;
        public static final int tv_name = 0x7f0a02ce;
        public static final int tv_or = 0x7f0a02cf;
        public static final int tv_sent_otp = 0x7f0a02d0;
        public static final int tv_sent_otp_again = 0x7f0a02d1;
        public static final int tv_text_otp = 0x7f0a02d2;
        public static final int tv_title = 0x7f0a02d3;
        public static final int tv_title_2 = 0x7f0a02d4;
        public static final int tv_user_id = 0x7f0a02d5;
        public static final int tv_username = 0x7f0a02d6;
        public static final int txtBXH = 0x7f0a02d7;
        public static final int txtCSKH = 0x7f0a02d8;
        public static final int txtCap = 0x7f0a02d9;
        public static final int txtDate = 0x7f0a02da;
        public static final int txtDetail = 0x7f0a02db;
        public static final int txtFanpage = 0x7f0a02dc;
        public static final int txtGroup = 0x7f0a02dd;
        public static final int txtHang = 0x7f0a02de;
        public static final int txtHotline = 0x7f0a02df;
        public static final int txtId = 0x7f0a02e0;
        public static final int txtLucChien = 0x7f0a02e1;
        public static final int txtMaychu = 0x7f0a02e2;
        public static final int txtMessage = 0x7f0a02e3;
        public static final int txtName = 0x7f0a02e4;
        public static final int txtSpace = 0x7f0a02e5;
        public static final int txtTaiKhoan = 0x7f0a02e6;
        public static final int txtThongBao = 0x7f0a02e7;
        public static final int txtTinTuc = 0x7f0a02e8;
        public static final int txtTitle = 0x7f0a02e9;
        public static final int txtTrangchu = 0x7f0a02ea;
        public static final int txtVip = 0x7f0a02eb;
        public static final int txt_des = 0x7f0a02ec;
        public static final int txt_forgot_pass = 0x7f0a02ed;
        public static final int txt_guest_login = 0x7f0a02ee;
        public static final int txt_number = 0x7f0a02ef;
        public static final int txt_sdk = 0x7f0a02f0;
        public static final int txt_title_account = 0x7f0a02f1;
        public static final int username_float_label = 0x7f0a02f9;
        public static final int version = 0x7f0a02fa;
        public static final int view_bxh = 0x7f0a02fb;
        public static final int view_divider_below = 0x7f0a02fc;
        public static final int view_fb = 0x7f0a02fd;
        public static final int view_gg = 0x7f0a02fe;
        public static final int view_taikhoan = 0x7f0a0300;
        public static final int view_thongbao = 0x7f0a0301;
        public static final int view_tintuc = 0x7f0a0302;
        public static final int viewpager = 0x7f0a0307;
        public static final int webview = 0x7f0a030a;
        public static final int webview_kol = 0x7f0a030b;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_authen = 0x7f0d001c;
        public static final int activity_image_button = 0x7f0d001d;
        public static final int dialog_info = 0x7f0d0036;
        public static final int dialog_input_kol = 0x7f0d0037;
        public static final int dialog_locked_account = 0x7f0d0038;
        public static final int dialog_remove_user = 0x7f0d0039;
        public static final int dialog_show_list_server = 0x7f0d003a;
        public static final int dialog_update_info = 0x7f0d003b;
        public static final int dialog_webview_kol = 0x7f0d003c;
        public static final int float_button_layout = 0x7f0d003e;
        public static final int footer_support = 0x7f0d003f;
        public static final int footer_support_no_language = 0x7f0d0040;
        public static final int fragment_authen = 0x7f0d0041;
        public static final int fragment_bxh = 0x7f0d0042;
        public static final int fragment_confirm_mobile = 0x7f0d0043;
        public static final int fragment_detail_ingame = 0x7f0d0044;
        public static final int fragment_duplicate_username = 0x7f0d0045;
        public static final int fragment_forgot_pw = 0x7f0d0046;
        public static final int fragment_forgot_pw_1 = 0x7f0d0047;
        public static final int fragment_forgot_pw_2 = 0x7f0d0048;
        public static final int fragment_forgot_pw_3 = 0x7f0d0049;
        public static final int fragment_guest_login_info = 0x7f0d004a;
        public static final int fragment_image_button = 0x7f0d004b;
        public static final int fragment_login = 0x7f0d004c;
        public static final int fragment_missing_info_account = 0x7f0d004d;
        public static final int fragment_register_account = 0x7f0d004e;
        public static final int fragment_register_guest_account = 0x7f0d004f;
        public static final int fragment_register_mobile = 0x7f0d0050;
        public static final int fragment_register_success = 0x7f0d0051;
        public static final int fragment_remove_user = 0x7f0d0052;
        public static final int fragment_remove_user_s1 = 0x7f0d0053;
        public static final int fragment_show_image = 0x7f0d0054;
        public static final int fragment_sukien = 0x7f0d0055;
        public static final int fragment_support_dialog = 0x7f0d0056;
        public static final int fragment_support_item_list_item = 0x7f0d0057;
        public static final int fragment_thongbao = 0x7f0d0058;
        public static final int fragment_tintuc = 0x7f0d0059;
        public static final int fragment_tintucgame = 0x7f0d005a;
        public static final int fragment_update_info_s1 = 0x7f0d005b;
        public static final int fragment_update_info_s2 = 0x7f0d005c;
        public static final int fragment_update_info_s3 = 0x7f0d005d;
        public static final int fragment_update_info_success = 0x7f0d005e;
        public static final int fragment_user = 0x7f0d005f;
        public static final int fragment_web = 0x7f0d0060;
        public static final int fragment_web_kol = 0x7f0d0061;
        public static final int header_normal = 0x7f0d0062;
        public static final int header_normal_back = 0x7f0d0063;
        public static final int header_normal_update_info = 0x7f0d0064;
        public static final int image_banner = 0x7f0d0065;
        public static final int item_bxh = 0x7f0d0066;
        public static final int item_tintuc = 0x7f0d0067;
        public static final int login_msg = 0x7f0d006c;
        public static final int native_ad_list_item = 0x7f0d00a0;
        public static final int notification_badge = 0x7f0d00a3;
        public static final int pager_item = 0x7f0d00b2;
        public static final int progress_dialog_with_bg = 0x7f0d00b3;
        public static final int spinner_item_language = 0x7f0d00b7;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int back_1 = 0x7f0f0002;
        public static final int close = 0x7f0f0003;
        public static final int close_1 = 0x7f0f0004;
        public static final int ic_launcher = 0x7f0f0005;
        public static final int icon_chat = 0x7f0f0006;
        public static final int icon_cskh = 0x7f0f0007;
        public static final int icon_fb = 0x7f0f0008;
        public static final int icon_group = 0x7f0f0009;
        public static final int icon_home = 0x7f0f000a;
        public static final int logo = 0x7f0f000b;
        public static final int photo_2021 = 0x7f0f000c;
        public static final int vector_1428 = 0x7f0f000d;
        public static final int vector_1429 = 0x7f0f000e;
        public static final int vector_21 = 0x7f0f000f;
        public static final int vector_27 = 0x7f0f0010;
        public static final int vector_9 = 0x7f0f0011;
        public static final int vector_bxh = 0x7f0f0012;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int agency = 0x7f110001;
        public static final int sdk_cert_key = 0x7f110034;

        private raw() {
        }
    }

    public static final class string {
        public static final int account_not_exist = 0x7f120020;
        public static final int btn_back = 0x7f12002a;
        public static final int btn_bind_account = 0x7f12002b;
        public static final int btn_bind_account_vi = 0x7f12002c;
        public static final int btn_continues = 0x7f12002d;
        public static final int btn_guest_login = 0x7f12002e;
        public static final int btn_login = 0x7f12002f;
        public static final int btn_next = 0x7f120030;
        public static final int btn_play_game = 0x7f120031;
        public static final int btn_register = 0x7f120032;
        public static final int btn_success = 0x7f120033;
        public static final int btn_update = 0x7f120034;
        public static final int button_confirm = 0x7f120035;
        public static final int cancel = 0x7f12003d;
        public static final int cancel_vi = 0x7f12003e;
        public static final int checkbox_validator = 0x7f120042;
        public static final int close = 0x7f120045;
        public static final int code_kol_invail = 0x7f120046;
        public static final int code_kol_success = 0x7f120047;
        public static final int code_referral = 0x7f120048;
        public static final int confirm_otp = 0x7f12007f;
        public static final int confirm_otp_1 = 0x7f120080;
        public static final int confirm_otp_2 = 0x7f120081;
        public static final int confirmation = 0x7f120082;
        public static final int congrats = 0x7f120083;
        public static final int content_update_info = 0x7f120084;
        public static final int dial_app_not_install = 0x7f120086;
        public static final int email = 0x7f120088;
        public static final int error = 0x7f120089;
        public static final int fast_login_account = 0x7f12008f;
        public static final int field_not_set = 0x7f120091;
        public static final int forgot_password = 0x7f120092;
        public static final int ggplay_payment_success = 0x7f120095;
        public static final int header_desc = 0x7f12009a;
        public static final int help = 0x7f12009b;
        public static final int hint_confirm_pw = 0x7f12009d;
        public static final int hint_last_4_digits = 0x7f12009e;
        public static final int hint_new_password = 0x7f12009f;
        public static final int hint_new_password_confirm = 0x7f1200a0;
        public static final int hint_new_username = 0x7f1200a1;
        public static final int inapp_purchase_notify = 0x7f1200a3;
        public static final int info_missing = 0x7f1200a4;
        public static final int input_otp = 0x7f1200a5;
        public static final int invalid_session = 0x7f1200a6;
        public static final int invalid_url = 0x7f1200a7;
        public static final int language = 0x7f1200a9;
        public static final int lbl_account_info = 0x7f1200aa;
        public static final int lbl_duplicate_user = 0x7f1200ab;
        public static final int lbl_fast_login_warning = 0x7f1200ac;
        public static final int lbl_fast_login_warning_vi = 0x7f1200ad;
        public static final int lbl_forgot_pass_s1 = 0x7f1200ae;
        public static final int lbl_news = 0x7f1200af;
        public static final int lbl_pivacy_policy = 0x7f1200b0;
        public static final int lbl_register_success = 0x7f1200b1;
        public static final int lbl_title_BXH = 0x7f1200b2;
        public static final int lbl_title_dialog_out_timer = 0x7f1200b3;
        public static final int lbl_title_dialog_success = 0x7f1200b4;
        public static final int lbl_title_forgot_pass = 0x7f1200b5;
        public static final int lbl_title_forgot_pass_s1 = 0x7f1200b6;
        public static final int lbl_title_forgot_pass_s2 = 0x7f1200b7;
        public static final int lbl_title_forgot_pass_s3 = 0x7f1200b8;
        public static final int lbl_title_remove_user = 0x7f1200b9;
        public static final int lbl_title_remove_user_s1 = 0x7f1200ba;
        public static final int lbl_title_remove_user_s2 = 0x7f1200bb;
        public static final int lbl_title_remove_user_s3 = 0x7f1200bc;
        public static final int lbl_title_sukien = 0x7f1200bd;
        public static final int lbl_title_taikhoan = 0x7f1200be;
        public static final int lbl_title_thongbao = 0x7f1200bf;
        public static final int lbl_title_tos = 0x7f1200c0;
        public static final int list_server_game = 0x7f1200c1;
        public static final int loading = 0x7f1200c2;
        public static final int locked_account = 0x7f1200c7;
        public static final int login_with_facebook = 0x7f1200c8;
        public static final int login_with_google = 0x7f1200c9;
        public static final int logout_success = 0x7f1200ca;
        public static final int logout_success_vi = 0x7f1200cb;
        public static final int maintain_error_message = 0x7f1200dc;
        public static final int message_click_too_fast = 0x7f1200f3;
        public static final int message_data_null = 0x7f1200f4;
        public static final int message_error_play_game_end = 0x7f1200f5;
        public static final int message_error_update = 0x7f1200f6;
        public static final int mobile = 0x7f1200f7;
        public static final int must_input_otp = 0x7f120136;
        public static final int must_provide_info = 0x7f120137;
        public static final int network_error_message = 0x7f120138;
        public static final int notice = 0x7f12013a;
        public static final int ok = 0x7f12013d;
        public static final int or = 0x7f12013e;
        public static final int password_hint = 0x7f12013f;
        public static final int phone_hint = 0x7f120148;
        public static final int recharge_error_message = 0x7f12014a;
        public static final int register_account = 0x7f12014b;
        public static final int register_password_hint = 0x7f12014c;
        public static final int register_username = 0x7f12014d;
        public static final int resend_otp = 0x7f12014e;
        public static final int sdk_version = 0x7f12014f;
        public static final int send_sms_confirm_otp_end = 0x7f120156;
        public static final int send_sms_confirm_otp_end_1 = 0x7f120157;
        public static final int send_sms_confirm_otp_start = 0x7f120158;
        public static final int splay = 0x7f12015b;
        public static final int support_call = 0x7f12015d;
        public static final int support_cancel = 0x7f12015e;
        public static final int support_web = 0x7f12015f;
        public static final int text_des_remove_user_s1 = 0x7f120163;
        public static final int text_info = 0x7f120164;
        public static final int text_sukien = 0x7f120165;
        public static final int text_tintuc = 0x7f120166;
        public static final int title_bind_account = 0x7f120167;
        public static final int title_date = 0x7f120168;
        public static final int title_des_update_info = 0x7f120169;
        public static final int title_id = 0x7f12016a;
        public static final int title_info = 0x7f12016b;
        public static final int title_info_date = 0x7f12016c;
        public static final int title_info_date_user = 0x7f12016d;
        public static final int title_info_gra = 0x7f12016e;
        public static final int title_info_name = 0x7f12016f;
        public static final int title_info_name_account = 0x7f120170;
        public static final int title_info_name_user = 0x7f120171;
        public static final int title_info_phone = 0x7f120172;
        public static final int title_info_phone_user = 0x7f120173;
        public static final int title_login = 0x7f120174;
        public static final int title_login_err = 0x7f120175;
        public static final int title_register_err = 0x7f120176;
        public static final int title_signup = 0x7f120177;
        public static final int title_update_info = 0x7f120178;
        public static final int title_update_info_error = 0x7f120179;
        public static final int title_user = 0x7f12017a;
        public static final int title_user_name = 0x7f12017b;
        public static final int tos_2 = 0x7f12017c;
        public static final int tos_and_privacy = 0x7f12017d;
        public static final int tos_and_privacy_2 = 0x7f12017e;
        public static final int txt_confirm_info = 0x7f12017f;
        public static final int txt_confirm_success = 0x7f120180;
        public static final int txt_confirm_success_cotinue = 0x7f120181;
        public static final int txt_otp = 0x7f120182;
        public static final int txt_sent_otp = 0x7f120183;
        public static final int txt_sent_otp_again = 0x7f120184;
        public static final int txt_sent_otp_email = 0x7f120185;
        public static final int unknown_error = 0x7f120186;
        public static final int update_password_successfully = 0x7f120187;
        public static final int user_canceled = 0x7f120188;
        public static final int userid = 0x7f120189;
        public static final int username = 0x7f12018a;
        public static final int username_hint = 0x7f12018b;
        public static final int validator_confirm = 0x7f12018c;
        public static final int validator_email = 0x7f12018d;
        public static final int validator_empty = 0x7f12018e;
        public static final int validator_password_length = 0x7f12018f;
        public static final int validator_phone = 0x7f120190;
        public static final int validator_regexp = 0x7f120191;
        public static final int validator_simple_pw = 0x7f120192;
        public static final int validator_simple_user = 0x7f120193;
        public static final int validator_string_length_no_space = 0x7f120194;
        public static final int validator_url = 0x7f120195;
        public static final int validator_user_name_only_number = 0x7f120196;
        public static final int validator_user_name_string_length = 0x7f120197;
        public static final int validator_username_different_from_pass = 0x7f120198;
        public static final int version_sdk = 0x7f120199;
        public static final int waiting_for_otp = 0x7f12019a;
        public static final int welcome_back_msg = 0x7f12019b;

        private string() {
        }
    }

    public static final class style {
        public static final int AllCapButton = 0x7f130002;
        public static final int AppTabLayout = 0x7f13000c;
        public static final int AppTabLayout2 = 0x7f13000d;
        public static final int AppTabLayout3 = 0x7f13000e;
        public static final int AppTabTextAppearance = 0x7f13000f;
        public static final int CustomDialogTheme = 0x7f130128;
        public static final int DialogTheme = 0x7f130129;
        public static final int MyCustomTabLayout = 0x7f13013e;
        public static final int MyCustomTextAppearance = 0x7f13013f;
        public static final int Splay = 0x7f13019d;
        public static final int Splay_Translucent = 0x7f13019e;
        public static final int Splay_Translucent_Login = 0x7f13019f;
        public static final int Splay_TransparentCompat = 0x7f1301a0;
        public static final int checkBoxStyle = 0x7f130472;
        public static final int error_appearance = 0x7f13047c;
        public static final int mediumCustomProgressBar = 0x7f13047d;
        public static final int pin_edittext_style = 0x7f13047e;
        public static final int text_login_style = 0x7f13047f;
        public static final int text_register_success_style = 0x7f130480;
        public static final int text_user_name = 0x7f130481;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f150004;

        private xml() {
        }
    }

    private R() {
    }
}
