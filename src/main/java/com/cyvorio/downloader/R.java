package com.cyvorio.downloader;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_paste = 2131165281;
        public static int ic_download = 2131165278;
        public static int ic_help = 2131165280;
        public static int ic_folder = 2131165279;
        public static int ic_delete = 2131165277;
        public static int ic_support_email = 2131165282;
        public static int ic_support_telegram = 2131165283;
        public static int launcher_foreground = 2131165284;
        public static int cyvorio_logo = 2131165301;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_CyvoRio = 2131689743;

        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131820544;

        private xml() {}
    }
}
