package com.ixlatra.homeserver;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131165322;
    }

    public static final class id {
        private id() {
        }

        public static int btnOpenTailscale = 2131230808;
        public static int btnRetry = 2131230809;
        public static int errorText = 2131230877;
        public static int errorView = 2131230878;
        public static int swipeRefresh = 2131231108;
        public static int webView = 2131231167;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int server_url = 2131624093;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_HomeServer = 2131690023;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;
    }
}
