package com.selnolix.service;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int down_d=0x7f020000;
        public static final int down_p=0x7f020001;
        public static final int down_selector=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int line=0x7f020005;
        public static final int notify_bg=0x7f020006;
        public static final int notify_icon=0x7f020007;
        public static final int up_d=0x7f020008;
        public static final int up_p=0x7f020009;
        public static final int up_selector=0x7f02000a;
        public static final int vol_add_d=0x7f02000b;
        public static final int vol_add_p=0x7f02000c;
        public static final int vol_add_selector=0x7f02000d;
        public static final int vol_minus_d=0x7f02000e;
        public static final int vol_minus_p=0x7f02000f;
        public static final int vol_minus_selector=0x7f020010;
    }

    public static final class id {
        public static final int btn1=0x7f050009;
        public static final int btn1_lay=0x7f050008;
        public static final int btn2=0x7f05000b;
        public static final int btn2_lay=0x7f05000a;
        public static final int btn3=0x7f05000d;
        public static final int btn3_lay=0x7f05000c;
        public static final int btn4=0x7f05000f;
        public static final int btn4_lay=0x7f05000e;
        public static final int btn_lay=0x7f050007;
        public static final int divider_line=0x7f050006;
        public static final int icon=0x7f050002;
        public static final int icon_lay=0x7f050001;
        public static final int layoutMain=0x7f050000;
        public static final int text2=0x7f050004;
        public static final int text3=0x7f050005;
        public static final int text_lay=0x7f050003;
    }

    public static final class layout {
        public static final int main=0x7f030000;
        public static final int notification_layout=0x7f030001;
    }

    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
