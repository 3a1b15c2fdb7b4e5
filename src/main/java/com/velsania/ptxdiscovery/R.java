package com.velsania.ptxdiscovery;

/**
 * Auto-generated file containing all resource references
 */
public final class R {
    private R() {
        // Empty private constructor to prevent instantiation
    }

    /** Color resources */
    public static final class color {
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int colorAccent = 2131034160;
        public static int status_bar_background = 2131035198;
        public static int navigation_bar_background = 2131035176;
        public static int green_light = 2131034210;
        public static int red = 2131035191;
        
        private color() {}
    }

    /** Drawable resources */
    public static final class drawable {
        public static int splash_bg = 2131165427;
        public static int splash_icon = 2131165428;
        public static int splash_line = 2131165429;
        public static int splash_logo = 2131165430;
        public static int splash_text = 2131165431;
        
        public static int button_background = 2131165313;
        public static int button_text_color = 2131165314;
        public static int text_frame = 2131165433;
        public static int textview_border = 2131165434;
        public static int scanning = 2131165426;
        
        public static int cic_info = 2131165317;
        public static int cic_info_selected = 2131165318;
        public static int cic_disclaimer = 2131165315;
        public static int cic_disclaimer_selected = 2131165316;
        
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        
        private drawable() {}
    }

    /** Layout resources */
    public static final class layout {
        public static int activity_splash = 2131492893;
        public static int activity_main = 2131492892;
        
        public static int fragment_nfc_tab = 2131492912;
        public static int fragment_tab_discover = 2131492913;
        public static int fragment_tab_hce = 2131492914;
        public static int fragment_tab_mpos = 2131492915;
        public static int fragment_disclaimer = 2131492911;
        
        private layout() {}
    }

    /** ID resources */
    public static final class id {
        public static int splash_view = 2131296748;
        public static int logo = 2131296501;
        public static int appName = 2131296332;
        public static int appIcon = 2131296331;
        
        public static int main_content = 2131296504;
        public static int appbar = 2131296333;
        public static int toolbar = 2131296808;
        public static int tabs = 2131296770;
        public static int pager = 2131296645;
        public static int fragment_container = 2131296439;
        public static int imageView1 = 2131296481;
        public static int spacer1 = 2131296745;
        public static int textView1 = 2131296791;
        public static int textView2 = 2131296792;
        public static int textView3 = 2131296793;
        public static int btnOpenUrl = 2131296348;
        public static int discScrollview1 = 2131296398;
        
        // HCE tab IDs
        public static int hce_contact_container = 2131296449;
        public static int hce_discScrollview1 = 2131296450;
        public static int hce_imageView1 = 2131296451;
        public static int hce_import_contacts_button = 2131296452;
        public static int hce_layout_text = 2131296453;
        public static int hce_layout_url = 2131296454;
        public static int hce_layout_vcard = 2131296455;
        public static int hce_set_ndef_button = 2131296456;
        public static int hce_spacer1 = 2131296457;
        public static int hce_spacer2 = 2131296458;
        public static int hce_spacer5 = 2131296459;
        public static int hce_textView1 = 2131296460;
        public static int hce_textView2 = 2131296461;
        public static int hce_textView_contact = 2131296462;
        public static int hce_textView_log = 2131296463;
        public static int hce_textView_log_title = 2131296464;
        public static int hce_text_edit_text = 2131296465;
        public static int hce_url_edit_text = 2131296466;
        public static int radioButton_text = 2131296689;
        public static int radioButton_url = 2131296690;
        public static int radioButton_url_type_custom = 2131296691;
        public static int radioButton_url_type_default = 2131296692;
        public static int radioButton_vcard = 2131296693;
        public static int rb_ndef_type_selection = 2131296695;
        public static int rb_ndef_type_url_type = 2131296696;
        
        // POS tab IDs
        public static int pos_discScrollview1 = 2131296660;
        public static int pos_imageView1 = 2131296671;
        public static int pos_spacer1 = 2131296674;
        public static int pos_spacer2 = 2131296675;
        public static int pos_spacer3 = 2131296676;
        public static int pos_textView1 = 2131296677;
        public static int pos_textView2 = 2131296678;
        public static int pos_app_selection = 2131296657;
        public static int pos_app_type_LB = 2131296658;
        public static int pos_app_type_TA = 2131296659;
        public static int pos_log = 2131296672;
        public static int pos_log_desc = 2131296673;
        public static int pos_emv_status_container = 2131296669;
        public static int pos_emv_status_container_description = 2131296670;
        public static int pos_emv_Step1 = 2131296661;
        public static int pos_emv_Step1_Desc = 2131296662;
        public static int pos_emv_Step2 = 2131296663;
        public static int pos_emv_Step2_Desc = 2131296664;
        public static int pos_emv_Step3 = 2131296665;
        public static int pos_emv_Step3_Desc = 2131296666;
        public static int pos_emv_Step4 = 2131296667;
        public static int pos_emv_Step4_Desc = 2131296668;
        
        // WebView IDs
        public static int webView = 2131296835;
        
        public static int preventAutoFocus = 2131296685;
        
        private id() {}
    }

    /** String resources */
    public static final class string {
        public static int app_name = 2131755036;
        public static int renesas_electronics = 2131755274;
        
        public static int tab_text_Discovery = 2131755283;
        public static int tab_text_HCE = 2131755284;
        public static int tab_text_MPOS = 2131755285;
        
        public static int drawer_nfc = 2131755071;
        public static int drawer_app_info = 2131755069;
        public static int drawer_disclaimer = 2131755070;
        
        public static int discover_description = 2131755067;
        public static int discover_tag_info = 2131755068;
        public static int open_url = 2131755257;
        
        public static int hce_description = 2131755080;
        public static int hce_import_contacts = 2131755081;
        public static int hce_log_description = 2131755082;
        public static int hce_ndef_type_selection = 2131755083;
        public static int hce_ndef_type_selection_TEXT = 2131755084;
        public static int hce_ndef_type_selection_TEXT_custom_hint = 2131755085;
        public static int hce_ndef_type_selection_URL = 2131755086;
        public static int hce_ndef_type_selection_URL_custom = 2131755087;
        public static int hce_ndef_type_selection_URL_custom_hint = 2131755088;
        public static int hce_ndef_type_selection_URL_default = 2131755089;
        public static int hce_ndef_type_selection_VCARD = 2131755090;
        public static int hce_set_ndef_message = 2131755091;
        
        public static int nfc_aid_description = 2131755254;
        public static int nfc_service_description = 2131755255;
        
        public static int pos_description = 2131755263;
        public static int pos_emv_status = 2131755264;
        public static int pos_emv_step_1 = 2131755265;
        public static int pos_emv_step_2 = 2131755266;
        public static int pos_emv_step_3 = 2131755267;
        public static int pos_emv_step_4 = 2131755268;
        public static int pos_log_desc = 2131755269;
        public static int pos_type_Loopback = 2131755270;
        public static int pos_type_Transaction = 2131755271;
        public static int pos_type_selection = 2131755272;
        
        // Permission strings
        public static int contact_permission_warning = 2131755055;
        
        private string() {}
    }

    /** Style resources */
    public static final class style {
        // Theme styles
        public static int AppTheme = 2131820555;
        public static int AppTheme_AppBarOverlay = 2131820556;
        public static int AppTheme_PopupOverlay = 2131820558;
        public static int AppTheme_NoActionBar = 2131820557;
        
        // NFC-specific styles
        public static int NfcButton = 2131820907;
        public static int NfcTitleText = 2131820913;
        public static int NfcInstructionText = 2131820908;
        public static int NfcLogText = 2131820909;
        public static int NfcSpacer = 2131820912;
        public static int NfcRadioButton = 2131820910;
        public static int NfcScanningIcon = 2131820911;
        public static int TabTitleText = 2131821038;
        
        public static int TextInput = 2131821159;
        public static int TextInputLayout = 2131821160;
        
        private style() {}
    }

    /** Dimension resources */
    public static final class dimen {
        public static int button_background_padding = 2131099730;
        public static int button_background_radius = 2131099731;
        public static int text_frame_padding = 2131100534;
        public static int text_frame_radius = 2131100535;
        
        private dimen() {}
    }

    /** Mip-map resources */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        
        private mipmap() {}
    }

    /** XML resources */
    public static final class xml {
        public static int app_info = 2131951617;
        public static int apduservice = 2131951616;
        public static int nfc_tech_filter = 2131951618;

        private xml() {}
    }
}
