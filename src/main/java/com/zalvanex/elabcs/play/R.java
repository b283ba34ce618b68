package com.zalvanex.elabcs.play;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_banner;
    public static int unity_static_splash;

    static {
      app_banner = 2131099756;
      unity_static_splash = 2131099814;
    }
  }

  public static final class mipmap {
    private mipmap() {}

    public static int app_icon;
    public static int app_icon_round;
    public static int ic_launcher_background;
    public static int ic_launcher_foreground;

    static {
      app_icon = 2131427328;
      app_icon_round = 2131427329;
      ic_launcher_background = 2131427330;
      ic_launcher_foreground = 2131427331;
    }
  }

  public static final class string {
    private string() {}

    public static int app_name;

    static {
      app_name = 2131558434;
    }
  }
}
