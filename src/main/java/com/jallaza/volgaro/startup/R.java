package com.jallaza.volgaro.startup;

public final class R {
    public static final class color {
        public static int geely_background = 0x7f010001;
        public static int geely_surface = 0x7f010008;
        public static int geely_text = 0x7f01000b;
        public static int geely_secondary = 0x7f010005;
        public static int geely_accent = 0x7f010000;
        public static int geely_destructive = 0x7f010002;
        public static int geely_dialog = 0x7f010003;
        public static int geely_segment = 0x7f010006;
        public static int geely_selected = 0x7f010007;
        public static int geely_divider = 0x7f010004;
        public static int geely_switch_off = 0x7f010009;
        public static int geely_switch_on = 0x7f01000a;
        private color() {}
    }

    public static final class drawable {
        public static int ic_startup = 0x7f020008;
        public static int ic_startup_notification = 0x7f020009;

        public static int oneoshmi_ic_link = 0x7f02000f;
        public static int ic_connections = 0x7f020002;
        public static int ic_dvr = 0x7f020003;
        public static int icon_menu_sunroof_normal = 0x7f02000b;
        public static int icon_menu_sunroof_selected = 0x7f02000c;

        public static int ic_icon_menu_adas_normal = 0x7f020004;
        public static int ic_icon_menu_adas_selected = 0x7f020005;
        public static int icon_car_model_for_sunroof = 0x7f02000a;
        public static int ic_apps = 0x7f020000;
        public static int icon_menu_system_normal = 0x7f02000d;
        public static int ic_climate_recirculation = 0x7f020001;
        public static int icon_menu_system_selected = 0x7f02000e;
        public static int ic_more = 0x7f020006;
        public static int ic_notch = 0x7f020007;
        private drawable() {}
    }

    public static final class font {
        public static int alibaba_puhuiti_medium = 0x7f030000;
        public static int alibaba_puhuiti_regular = 0x7f030001;

        private font() {}
    }

    public static final class string {
        public static int notch_description = 0x7f040000;
        public static int notch_name = 0x7f040001;
        private string() {}
    }

    public static final class xml {
        public static int carplay_notch = 0x7f060000;
        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        private style() {}
    }

    private R() {}
}
