package y1.shacheng.lt;

public final class R {
    public static final class id {
        public static final int myProgressBar = 0x7f030001;
        public static final int welcom = 0x7f030002;
        // aapt resource value: 0x7f030000
        public static final int activity_main = 0x7f030000;
    }

    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
        public static final int navpage = 0x7f010003;
    }

    public static final class dimen {
        // aapt resource value: 0x7f020000
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;
    }

    public static final class layout {
        // aapt resource value: 0x7f040000
        public static final int activity_main = 0x7f040000;
    }

    public static final class mipmap {
        public static final int bg = 0x7f050000;
        public static final int ic_launcher = 0x7f050001;
        public static final int welcom = 0x7f050002;
    }

    public static final class string {
        // aapt resource value: 0x7f060000
        public static final int app_name = 0x7f060000;
    }
}
