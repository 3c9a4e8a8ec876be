package com.telrator.idspacelite;

public final class R {
    private R() {}

    public static final class color {
        public static int black;
        public static int black_semi;
        public static int white;

        private color() {}

        static {
            black = 0x7f050021;
            black_semi = 0x7f050022;
            white = 0x7f050307;
        }
    }

    public static final class drawable {
        public static int apple_touch_icon;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int logo_copie_2;
        public static int web_app_manifest_192x192_modified;
        public static int web_app_manifest_192x192_modified__1_;
        public static int web_app_manifest_512x512_modified;

        private drawable() {}

        static {
            apple_touch_icon = 0x7f070078;
            ic_launcher_background = 0x7f070092;
            ic_launcher_foreground = 0x7f070093;
            logo_copie_2 = 0x7f07009d;
            web_app_manifest_192x192_modified = 0x7f0700e9;
            web_app_manifest_192x192_modified__1_ = 0x7f0700ea;
            web_app_manifest_512x512_modified = 0x7f0700eb;
        }
    }

    public static final class id {
        public static int button;
        public static int imageView;
        public static int main;
        public static int myWebView;
        public static int progressBar;
        public static int progressBar2;
        public static int reloader;
        public static int rlvo;
        public static int textView2;
        public static int textView3;
        public static int webv;
        public static int webview;

        private id() {}

        static {
            button = 0x7f080062;
            imageView = 0x7f0800de;
            main = 0x7f0800f4;
            myWebView = 0x7f080130;
            progressBar = 0x7f080166;
            progressBar2 = 0x7f080167;
            reloader = 0x7f08016c;
            rlvo = 0x7f080173;
            textView2 = 0x7f0801c8;
            textView3 = 0x7f0801c9;
            webv = 0x7f0801f3;
            webview = 0x7f0801f4;
        }
    }

    public static final class layout {
        public static int activity_main;
        public static int activity_nav;
        public static int activity_orther_url;

        private layout() {}

        static {
            activity_main = 0x7f0b001c;
            activity_nav = 0x7f0b001d;
            activity_orther_url = 0x7f0b001e;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {}

        static {
            ic_launcher = 0x7f0d0000;
            ic_launcher_foreground = 0x7f0d0001;
            ic_launcher_round = 0x7f0d0002;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {}

        static {
            app_name = 0x7f0f001c;
        }
    }

    public static final class style {
        public static int Base_Theme_IdspaceLite;
        public static int Theme_IdspaceLite;
        public static int TransparentTheme;

        private style() {}

        static {
            Base_Theme_IdspaceLite = 0x7f100059;
            Theme_IdspaceLite = 0x7f100228;
            TransparentTheme = 0x7f1002e8;
        }
    }

    public static final class xml {
        public static int backup_rules;
        public static int data_extraction_rules;

        private xml() {}

        static {
            backup_rules = 0x7f120000;
            data_extraction_rules = 0x7f120001;
        }
    }
}
