package com.telsalio.idm.android;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f06003d;
        public static int splash_bg = 0x7f06005b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_headphones = 0x7f0800b7;
        public static int ic_launcher_background = 0x7f0800b8;
        public static int ic_launcher_foreground = 0x7f0800b9;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int about_tagline = 0x7f10001b;
        public static int action_cancel = 0x7f10001c;
        public static int action_delete = 0x7f10001d;
        public static int action_open = 0x7f10001e;
        public static int action_pause = 0x7f10001f;
        public static int action_resume = 0x7f100020;
        public static int add_url_button = 0x7f100021;
        public static int add_url_hint = 0x7f100022;
        public static int app_name = 0x7f100024;
        public static int download_state_done = 0x7f100035;
        public static int download_state_error = 0x7f100036;
        public static int download_state_paused = 0x7f100037;
        public static int download_state_queued = 0x7f100038;
        public static int download_state_running = 0x7f100039;
        public static int empty_downloads = 0x7f10003b;
        public static int grant_accessibility = 0x7f100090;
        public static int grant_overlay = 0x7f100091;
        public static int nav_add = 0x7f1000d3;
        public static int nav_downloads = 0x7f1000d4;
        public static int nav_settings = 0x7f1000d5;
        public static int notif_channel_desc = 0x7f1000d8;
        public static int notif_channel_id = 0x7f1000d9;
        public static int notif_channel_name = 0x7f1000da;
        public static int setting_about = 0x7f1000e0;
        public static int setting_connections_per_file = 0x7f1000e1;
        public static int setting_destination = 0x7f1000e2;
        public static int setting_destination_default = 0x7f1000e3;
        public static int setting_max_concurrent = 0x7f1000e4;
        public static int setting_sniffer = 0x7f1000e5;
        public static int setting_sniffer_desc = 0x7f1000e6;
        public static int setting_website = 0x7f1000e7;
        public static int shortcut_downloads = 0x7f1000e8;
        public static int shortcut_downloads_long = 0x7f1000e9;
        public static int shortcut_new_incognito = 0x7f1000ea;
        public static int shortcut_new_incognito_long = 0x7f1000eb;
        public static int shortcut_new_tab = 0x7f1000ec;
        public static int shortcut_new_tab_long = 0x7f1000ed;
        public static int shortcut_voice_search = 0x7f1000ee;
        public static int shortcut_voice_search_long = 0x7f1000ef;
        public static int sniffer_description = 0x7f1000f0;
        public static int sniffer_summary = 0x7f1000f1;

        private string() {}
    }

    public static final class style {
        public static int Theme_FameIdm = 0x7f110134;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int shortcuts = 0x7f130001;
        public static int url_sniffer_service = 0x7f130002;

        private xml() {}
    }
}
