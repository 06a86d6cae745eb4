package com.renletec.s_client;

public final class R {

    private R() {
    }

    public final static class color {

        private color() {
        }

        public static int launch_background = 2131034164;
    }

    public final static class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2131165285;
        public static int ic_tile_vpn = 2131165286;
        public static int launch_background = 2131165287;
    }

    public final static class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
    }

    public final static class string {

        private string() {
        }

        public static int app_name = 2131558428;
    }

    public final static class style {

        private style() {
        }

        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;
    }

    public final static class xml {

        private xml() {
        }

        public static int file_paths = 2131755008;
    }
}
