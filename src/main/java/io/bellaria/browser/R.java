package io.bellaria.browser;

/**
 * Generated-style resource IDs.
 * This file mirrors what Android Studio generates automatically when
 * resources are compiled. It contains only resource IDs — no logic.
 */
public final class R {

    private R() {} // not instantiable

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}

        public static int urlInput          = 2131231165;
        public static int modeToggle        = 2131230963;
        public static int shieldCount       = 2131231079;
        public static int btnBurn           = 2131230808;
        public static int btnHome           = 2131230809;

        public static int webView           = 2131231174;
        public static int progressBar       = 2131231042;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_bellaria_logo  = 2131165318;
    }

    public static final class string {
        private string() {}

        public static int publisher_name    = 2131624095;
    }

    public static final class style {
        private style() {}

        public static int Theme_BellariaBrowser = 2131689995;
    }
}
