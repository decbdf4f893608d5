package com.cytezo.office.cloud;

public final class R {
    private R() {}

    public static final class drawable {
        public static int nat_icon_foreground = 0x7f020000;
        public static int nat_mark = 0x7f020001;

        private drawable() {}
    }

    public static final class color {
        public static int nat_charcoal = 0x7f010000;
        public static int nat_green = 0x7f010001;
        public static int nat_stone = 0x7f010002;

        private color() {}
    }

    public static final class style {
        public static int Theme_NatOffice = 0x7f070000;
        public static int Theme_NatOffice_Base = 0x7f070001;
        public static int Theme_NatOffice_SystemBars = 0x7f070002;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {}
    }

    public static final class id {
        public static int loading_progress = 0x7f030000;
        public static int office_content = 0x7f030001;
        public static int office_root = 0x7f030002;
        public static int retry = 0x7f030003;
        public static int status_hint = 0x7f030004;
        public static int status_panel = 0x7f030005;
        public static int status_title = 0x7f030006;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int connection_error = 0x7f060006;
        public static int connection_help = 0x7f060007;
        public static int retry = 0x7f06000A;
        public static int loading = 0x7f060008;
        public static int webview_error = 0x7f06000F;
        public static int nat_mark_path = 0x7f060009;
        public static int cloud_unavailable = 0x7f060005;
        public static int cloud_retry_hint = 0x7f060004;
        public static int cloud_app_name = 0x7f060003;
        public static int share_title = 0x7f06000D;
        public static int share_hint = 0x7f06000B;
        public static int share_open = 0x7f06000C;
        public static int share_unavailable = 0x7f06000E;
        public static int attachment_picker_unavailable = 0x7f060001;
        public static int attachment_type_error = 0x7f060002;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f080000;

        private xml() {}
    }
}
