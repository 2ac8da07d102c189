package com.seltevel.StorageUtils;

public final class R {
    private R() {
    }

    public static final class id {
        public static int app_overlay;

        private id() {
        }

        static {
            app_overlay = 2131296346;
        }
    }
}
