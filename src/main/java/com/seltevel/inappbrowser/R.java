package com.seltevel.inappbrowser;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_in_anim;
        public static int slide_out_anim;

        private anim() {
        }

        static {
            slide_in_anim = 2130771996;
            slide_out_anim = 2130771997;
        }
    }

    public static final class color {
        public static int black;
        public static int blue;
        public static int purple_200;
        public static int purple_500;
        public static int purple_700;
        public static int teal_200;
        public static int teal_700;
        public static int white;

        private color() {
        }

        static {
            black = 2131034289;
            blue = 2131034290;
            purple_200 = 2131034361;
            purple_500 = 2131034362;
            purple_700 = 2131034363;
            teal_200 = 2131034377;
            teal_700 = 2131034378;
            white = 2131034381;
        }
    }

    public static final class drawable {
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;

        private drawable() {
        }

        static {
            ic_launcher_background = 2131165400;
            ic_launcher_foreground = 2131165401;
        }
    }

    public static final class id {
        public static int BrowserCloseButton;
        public static int BrowserHeader;
        public static int BrowserHeaderBack;
        public static int BrowserHeaderImage;
        public static int BrowserSubviewCloseButton;
        public static int BrowserSubviewWebView;
        public static int BrowserWebView;
        public static int ClickBlockOverlay;

        private id() {
        }

        static {
            BrowserCloseButton = 2131296257;
            BrowserHeader = 2131296258;
            BrowserHeaderBack = 2131296259;
            BrowserHeaderImage = 2131296260;
            BrowserSubviewCloseButton = 2131296261;
            BrowserSubviewWebView = 2131296262;
            BrowserWebView = 2131296263;
            ClickBlockOverlay = 2131296265;
        }
    }

    public static final class layout {
        public static int browser_layout_phone;
        public static int browser_layout_tablet;
        public static int browser_subview;

        private layout() {
        }

        static {
            browser_layout_phone = 2131492935;
            browser_layout_tablet = 2131492936;
            browser_subview = 2131492937;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131558402;
            ic_launcher_round = 2131558405;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 2131755044;
        }
    }

    public static final class style {
        public static int Theme_Transparent;

        private style() {
        }

        static {
            Theme_Transparent = 2131820852;
        }
    }

    public static final class xml {
        public static int backup_rules;
        public static int data_extraction_rules;

        private xml() {
        }

        static {
            backup_rules = 2131951616;
            data_extraction_rules = 2131951618;
        }
    }
}
