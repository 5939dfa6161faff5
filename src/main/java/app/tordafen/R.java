package app.tordafen;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f08009a;
    public static int ic_notification = 0x7f08009b;

    private drawable() {}
  }
  public static final class id {
    public static int widget_streak_count = 0x7f090131;
    public static int widget_streak_label = 0x7f090132;
    public static int widget_streak_subtitle = 0x7f090133;

    private id() {}
  }
  public static final class layout {
    public static int widget_streak = 0x7f0c04b3;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }
  public static final class string {
    public static int accessibility_desc = 0x7f0f001b;
    public static int accessibility_label = 0x7f0f001c;
    public static int app_name = 0x7f0f001e;
    public static int device_admin_label = 0x7f0f003e;
    public static int gcm_defaultSenderId = 0x7f0f0048;
    public static int google_api_key = 0x7f0f004f;
    public static int google_app_id = 0x7f0f0050;
    public static int google_crash_reporting_api_key = 0x7f0f0051;
    public static int google_storage_bucket = 0x7f0f0052;
    public static int project_id = 0x7f0f0090;

    private string() {}
  }
  public static final class style {
    public static int Theme_Pacto = 0x7f10012f;

    private style() {}
  }
  public static final class xml {
    public static int accessibility_service_config = 0x7f120000;
    public static int data_extraction_rules = 0x7f120001;
    public static int device_admin = 0x7f120002;
    public static int file_provider_paths = 0x7f120003;
    public static int streak_widget_info = 0x7f120005;

    private xml() {}
  }
}
