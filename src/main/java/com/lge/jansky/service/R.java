package com.lge.jansky.service;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int tmobile_icon = 0x7f020001;
        public static final int stat_notify_jansky_tmus = 0x7f020000;
    }

    public static final class id {
        public static final int ses_url_rb_staging = 0x7f070002;
        public static final int ses_url_rg = 0x7f070000;
        public static final int ses_url_rb_manual = 0x7f070003;
        public static final int ses_url_edit = 0x7f070004;
        public static final int ses_url_rb_production = 0x7f070001;
    }

    public static final class array {
        public static final int janskyenabled_entry = 0x7F050000;
        public static final int janskyenabled_entry_value = 0x7F050001;
    }

    public static final class xml {
        public static final int hidden_settings = 0x7f040000;
        public static final int network_security_config = 0x7f040002;
        public static final int hidden_settings_dc = 0x7f040001;
    }

    public static final class layout {
        public static final int preference_ses_url = 0x7f030000;
    }

    public static final class string {
        public static final int jansky_service_name = 0x7f060000;
        public static final int alert_jansky_config_false_message = 0x7f060002;
        public static final int alert_jansky_config_false_title = 0x7f060001;
        public static final int alert_jansky_config_true_message = 0x7f060004;
        public static final int alert_jansky_config_true_title = 0x7f060003;
        public static final int dialog_button_settings = 0x7f060005;
        public static final int alert_logout_logbackin_message = 0x7f060007;
        public static final int alert_logout_logbackin_title = 0x7f060006;
        public static final int request_line_notification_approved = 0x7f060008;
        public static final int request_line_notification_rejected = 0x7f060009;
        public static final int line_activated_notification_text = 0x7f06000b;
        public static final int line_activated_notification_title = 0x7f06000a;
        public static final int toast_account_changed_logout = 0x7f06000c;
        public static final int toast_global_logout = 0x7f06000d;
        public static final int toast_some_line_not_registered = 0x7f06000e;
        public static final int hidden_title = 0x7f06000f;
        public static final int hidden_toast_reboot_required = 0x7f060010;
        public static final int hidden_toast_invalid_input = 0x7f060011;
        public static final int hidden_toast_load_file_done = 0x7f060012;
        public static final int hidden_toast_load_file_error = 0x7f060013;
        public static final int hidden_toast_dc_save_xml = 0x7f060014;
        public static final int hidden_toast_tutorial = 0x7f060015;
        public static final int hidden_dc_ses_url = 0x7f060016;
        public static final int hidden_dc_device_group = 0x7f060017;
        public static final int hidden_dc_no_update = 0x7f060019;
        public static final int hidden_dc_save_xml = 0x7f06001a;
        public static final int hidden_dc_load_xml = 0x7f06001b;
        public static final int hidden_dc_reset = 0x7f06001c;
        public static final int hidden_dc_tables = 0x7f06001d;
        public static final int hidden_jansky = 0x7f06001e;
        public static final int hidden_janskyenabled = 0x7f06001f;
        public static final int hidden_always_update_e911addr = 0x7f060020;
        public static final int hidden_sync_timer = 0x7F060021;
        public static final int key_hidden_dc_ses_url =0x7f060025;
        public static final int key_hidden_user_agent_value =0x7f060033;
        public static final int key_hidden_user_agent_enabled =0x7f060032;
        public static final int hidden_user_agent_enabled=0x7f060023;
        public static final int hidden_user_agent_value=0x7f060024;
        public static final int hidden_show_tutorial = 0x7F060022;
        public static final int key_hidden_dc_device_group =0x7f060026;
        public static final int key_hidden_dc_no_update =0x7f060027;
        public static final int key_hidden_dc_save_xml =0x7f060028;
        public static final int key_hidden_dc_load_xml =0x7f060029;
        public static final int key_hidden_dc_reset =0x7f06002b;         
        public static final int key_hidden_dc_tables =0x7f06002c;
        public static final int key_hidden_jansky = 0x7F06002d;
        public static final int key_hidden_janskyenabled = 0x7F06002e;
        public static final int key_hidden_dc_refresh_time =0x7f06002a;
        public static final int key_hidden_always_update_e911addr = 0x7f06002f;
        public static final int key_hidden_sync_timer = 0x7F060030;
        public static final int key_hidden_show_tutorial = 0x7F060031;
        public static final int hidden_dc_refresh_time =0x7f060018;
    }
}
