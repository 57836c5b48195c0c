package com.huawei.hms.framework.common;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131820623;

        private string() {
        }

    }
}
