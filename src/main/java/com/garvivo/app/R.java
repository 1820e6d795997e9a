package com.garvivo.app;

public final class R {

    /**
     * Color resources.
     */
    public static final class color {
        public static int yt_background = 2131099797;
        public static int yt_red        = 2131099798;
        public static int yt_surface    = 2131099799;

        private color() {}
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        public static int app_logo   = 2131230799;
        public static int tv_banner  = 2131231249;

        private drawable() {}
    }

    /**
     * ID resources.
     */
    public static final class id {
        public static int tito_video_player_view = 2131362154;

        private id() {}
    }

    /**
     * Layout resources.
     */
    public static final class layout {
        public static int tito_video_player_view = 2131558481;

        private layout() {}
    }

    /**
     * Mipmap resources.
     */
    public static final class mipmap {
        public static int ic_launcher       = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    /**
     * String resources.
     */
    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    /**
     * Style resources.
     */
    public static final class style {
        public static int Theme_GarviVo = 2131820873;

        private style() {}
    }

    private R() {}
}
