package com.box.boxandroidlibv2;

public final class R {
    public static final class drawable {
        public static final int boxandroidlibv2_box_background_header = 2130837594;
        public static final int boxandroidlibv2_btn_bar_press = 2130837595;
        public static final int boxandroidlibv2_btn_bar_selector = 2130837596;
        public static final int boxandroidlibv2_btn_bar_white = 2130837597;
        public static final int boxandroidlibv2_btn_cta_blue = 2130837598;
        public static final int boxandroidlibv2_btn_cta_blue_press = 2130837599;
        public static final int boxandroidlibv2_btn_cta_states = 2130837600;
        public static final int boxandroidlibv2_btn_round_blue = 2130837601;
        public static final int boxandroidlibv2_btn_round_blue_press = 2130837602;
        public static final int boxandroidlibv2_btn_toggle_round_blue_states = 2130837603;
        public static final int boxandroidlibv2_dialog_warning = 2130837604;
        public static final int boxandroidlibv2_generic = 2130837605;
        public static final int boxandroidlibv2_ic_breadcrumb_arrow = 2130837606;
        public static final int boxandroidlibv2_ic_newfolder = 2130837607;
        public static final int boxandroidlibv2_ic_progress_spinner = 2130837608;
        public static final int boxandroidlibv2_icon_folder_personal = 2130837609;
        public static final int boxandroidlibv2_line_divider = 2130837610;
        public static final int boxandroidlibv2_list_item_divider = 2130837611;
        public static final int boxandroidlibv2_list_item_selector = 2130837612;
        public static final int boxandroidlibv2_list_selected_state = 2130837613;
        public static final int boxandroidlibv2_modal_divider = 2130837614;
        public static final int boxandroidlibv2_navigation_selector = 2130837615;
        public static final int boxandroidlibv2_progress_spinner = 2130837616;
        public static final int boxandroidlibv2_rectangle_light_blue = 2130837617;
        public static final int boxandroidlibv2_rectangle_light_grey = 2130837618;
    }
    public static final class id {
        public static final int PickerListView = 2131427391;
        public static final int boxItemMain = 2131427383;
        public static final int btnChoose = 2131427393;
        public static final int customTitle = 2131427389;
        public static final int folderChooserSpinner = 2131427390;
        public static final int icon = 2131427384;
        public static final int metaline = 2131427387;
        public static final int metaline_description = 2131427388;
        public static final int name = 2131427386;
        public static final int oauthview = 2131427378;
        public static final int password_edit = 2131427382;
        public static final int password_view = 2131427381;
        public static final int spinner = 2131427385;
        public static final int textView_navigationItem = 2131427394;
        public static final int transfersLayout = 2131427392;
        public static final int username_edit = 2131427380;
        public static final int username_view = 2131427379;
    }
    public static final class layout {
        public static final int boxandroidlibv2_activity_oauth = 2130903067;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2130903068;
        public static final int boxandroidlibv2_box_folder_list_item = 2130903069;
        public static final int boxandroidlibv2_box_list_item = 2130903070;
        public static final int boxandroidlibv2_custom_title = 2130903071;
        public static final int boxandroidlibv2_layout_file_picker = 2130903072;
        public static final int boxandroidlibv2_layout_folder_picker = 2130903073;
        public static final int boxandroidlibv2_layout_picker = 2130903074;
        public static final int boxandroidlibv2_navigation_dropdown_item_folder = 2130903075;
        public static final int boxandroidlibv2_navigation_item_folder = 2130903076;
    }
    public static final class string {
        public static final int boxandroidlibv2_Authenticating = 2131558417;
        public static final int boxandroidlibv2_Cancel = 2131558418;
        public static final int boxandroidlibv2_Continue = 2131558419;
        public static final int boxandroidlibv2_Create_folder = 2131558420;
        public static final int boxandroidlibv2_Go_back = 2131558421;
        public static final int boxandroidlibv2_Please_wait = 2131558422;
        public static final int boxandroidlibv2_Problem_fetching_folder = 2131558423;
        public static final int boxandroidlibv2_Security_Warning = 2131558424;
        public static final int boxandroidlibv2_Select = 2131558425;
        public static final int boxandroidlibv2_There_are_problems_with_the_security_certificate_for_this_site = 2131558426;
        public static final int boxandroidlibv2_alert_dialog_cancel = 2131558427;
        public static final int boxandroidlibv2_alert_dialog_ok = 2131558428;
        public static final int boxandroidlibv2_alert_dialog_password = 2131558429;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2131558430;
        public static final int boxandroidlibv2_alert_dialog_username = 2131558431;
        public static final int boxandroidlibv2_ssl_error_warning_DATE_INVALID = 2131558432;
        public static final int boxandroidlibv2_ssl_error_warning_EXPIRED = 2131558433;
        public static final int boxandroidlibv2_ssl_error_warning_ID_MISMATCH = 2131558434;
        public static final int boxandroidlibv2_ssl_error_warning_INVALID = 2131558435;
        public static final int boxandroidlibv2_ssl_error_warning_NOT_YET_VALID = 2131558436;
        public static final int boxandroidlibv2_ssl_error_warning_UNTRUSTED = 2131558437;
        public static final int boxandroidlibv2_ssl_should_not_proceed = 2131558438;
        public static final int boxandroidlibv2_title_activity_oauth = 2131558439;
    }
    public static final class style {
        public static final int Theme_Boxandroidlibv2_DialogNoTitle = 2131623972;
    }
}
