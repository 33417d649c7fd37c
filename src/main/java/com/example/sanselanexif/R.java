package com.example.sanselanexif;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f0e0005;
        public static final int AppTheme=0x7f0e0006;
    }
    public static final class string {
        public static final int action_settings=0x7f0d013a;
        public static final int app_name=0x7f0d013b;
        public static final int hello_world=0x7f0d0147;
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
    }
    public static final class layout {
        public static final int activity_main=0x7f0a001b;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f070067;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f06004c;
        public static final int activity_vertical_margin=0x7f06004d;
    }
}
