package ru.obnomex.android;

public final class R {

    private R() {
    }

    public static final class id {
        public static int webView = 2131231168;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyClient24Android = 2131690100;

        private style() {
        }
    }

    public static final class drawable {
        public static int logo = 2131165337;

        private drawable() {
        }
    }

}
