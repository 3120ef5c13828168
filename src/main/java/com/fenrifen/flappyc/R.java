package com.fenrifen.flappyc;

/** Generated resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int bird_flap_sheet = 0x7f010000;
        public static int game_background = 0x7f010001;
        public static int ground_fill = 0x7f010002;
        public static int ground_surface = 0x7f010003;
        public static int obstacle_body = 0x7f010004;
        public static int obstacle_cap = 0x7f010005;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {}
    }

    public static final class raw {
        public static int flap = 0x7f030000;
        public static int hit = 0x7f030001;
        public static int score = 0x7f030002;
        public static int start = 0x7f030003;

        private raw() {}
    }
}
