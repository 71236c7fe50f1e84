package com.box.onecloud.android;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837677;
    }
    public static final class layout {
        public static final int main = 2130903118;
    }
    public static final class string {
        public static final int app_name = 2131558412;
        public static final int hello = 2131558652;
    }
}
