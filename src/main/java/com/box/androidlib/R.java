package com.box.androidlib;

public final class R {
    public static final class drawable {
        public static final int ic_action_search = 2130837671;
        public static final int ic_launcher = 2130837677;
    }
    public static final class id {
        public static final int loginWebView = 2131427377;
    }
    public static final class layout {
        public static final int box_authentication = 2130903066;
    }
    public static final class string {
        public static final int app_name = 2131558412;
    }
    public static final class style {
        public static final int AppTheme = 2131623936;
    }
}
