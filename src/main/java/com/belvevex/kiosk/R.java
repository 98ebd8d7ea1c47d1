package com.belvevex.kiosk;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int closeOverlayBtn = 0x7f080046;
        public static int connectServerBtn = 0x7f080048;
        public static int dashboardWebView = 0x7f08004d;
        public static int kioskRoot = 0x7f080063;
        public static int kwsDiagnosticsText = 0x7f080064;
        public static int overlayErrorText = 0x7f080074;
        public static int overlaySubtitle = 0x7f080075;
        public static int overlayTitle = 0x7f080076;
        public static int serverUrlInput = 0x7f08008d;
        public static int setupOverlay = 0x7f08008e;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int btn_close_overlay = 0x7f0d001d;
        public static int btn_connect = 0x7f0d001e;
        public static int overlay_subtitle = 0x7f0d0026;
        public static int overlay_title = 0x7f0d0027;
        public static int server_url_hint = 0x7f0d0029;
    }

    public static final class style {
        private style() {}

        public static int Theme_BelveVexKiosk = 0x7f0e00f4;
    }
}
