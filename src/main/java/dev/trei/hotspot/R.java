package dev.trei.hotspot;

/** Aapt-generated resource references. */
public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2130837508;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2130968582;

    private drawable() {}
  }

  public static final class font {
    public static int jetbrains_mono_bold = 2131034112;
    public static int jetbrains_mono_medium = 2131034113;
    public static int jetbrains_mono_regular = 2131034114;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;

    private mipmap() {}
  }

  public static final class string {
    public static int retry = 2131361869;
    public static int shortcut_feedback_disabled = 2131361871;
    public static int shortcut_feedback_long = 2131361872;
    public static int shortcut_feedback_short = 2131361873;
    public static int shortcut_leaving_long = 2131361874;
    public static int shortcut_leaving_short = 2131361875;
    public static int shortcut_target_package = 2131361876;
    public static int update_check_failed = 2131361883;
    public static int update_install_failed = 2131361884;

    private string() {}
  }

  public static final class style {
    public static int Theme_HotspotStation = 2131427336;

    private style() {}
  }

  public static final class xml {
    public static int shortcuts = 2131558400;

    private xml() {}
  }
}
