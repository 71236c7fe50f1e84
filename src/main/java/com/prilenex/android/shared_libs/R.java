package com.prilenex.android.shared_libs;

public final class R {
  public static final class drawable {
    public final static int ic_action_search = 0x7f0200a7;

    public final static int ic_launcher = 0x7f0200ad;
  }

  public static final class string {
    public final static int app_name = 0x7f0d000c;
  }

  public static final class style {
    public final static int AppTheme = 0x7f0e0000;
  }

}
