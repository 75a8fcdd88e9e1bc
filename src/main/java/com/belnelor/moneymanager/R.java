package com.belnelor.moneymanager;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_belnelor_logo = 0x7f0800d1;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001e;
        public static int developer_name = 0x7f100071;
        public static int gcm_defaultSenderId = 0x7f10007b;
        public static int google_api_key = 0x7f10007c;
        public static int google_app_id = 0x7f10007d;
        public static int google_crash_reporting_api_key = 0x7f10007e;
        public static int google_storage_bucket = 0x7f10007f;
        public static int project_id = 0x7f10011e;

        private string() {}
    }

    public static final class style {
        public static int Theme_MoneyManager = 0x7f110250;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130003;

        private xml() {}
    }
}
