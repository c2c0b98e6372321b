package ro.rensavex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_stat_question = 0x7f07007e;
        public static int observator_mark = 0x7f070092;
        public static int slanic_hero = 0x7f07009c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e0020;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class font {
        private font() {}

        public static int barlow_semi_condensed_bold = 0x7f080000;
        public static int barlow_semi_condensed_semibold = 0x7f080001;
        public static int ibm_plex_mono_medium = 0x7f080002;
        public static int ibm_plex_sans_bold = 0x7f080003;
        public static int ibm_plex_sans_medium = 0x7f080004;
        public static int ibm_plex_sans_regular = 0x7f080005;
        public static int ibm_plex_sans_semibold = 0x7f080006;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f110001;
        public static int file_paths = 0x7f110000;
    }

    public static final class style {
        private style() {}

        public static int Theme_RensaVex = 0x7f0f010e;
    }
}
