package com.lanrano.tfinstaller;

public final class R {

    private R() {}

    public static final class string {
        public static int tfp_g = 2131493010;
        public static int tfp_req = 2131493011;
        public static int tfp_req_u = 2131493012;

        private string() {}
    }

    public static final class drawable {
        public static int i_but_bg = 2131099690;
        public static int i_but_shape = 2131099691;
        public static int i_but_shape_press1 = 2131099692;
        public static int i_but_shape_press2 = 2131099693;
        public static int tficn1 = 2131099728;
        public static int tficn2 = 2131099729;

        private drawable() {}
    }
}
