package net.valnovia.mobile;

/**
 * Resource identifiers used by the Java application/service.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_valnovia = 2130968582;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
    public static int channel_service = 2131296265;
    public static int channel_signals = 2131296266;
    public static int channel_updates = 2131296267;
    public static int download_failed = 2131296269;
    public static int download_saved = 2131296270;
    public static int service_stop = 2131296274;
    public static int service_text = 2131296275;
    public static int service_title = 2131296276;
    public static int start_failed = 2131296277;
    public static int starting = 2131296278;
    public static int update_apply = 2131296280;
    public static int update_available = 2131296281;
    public static int update_dismiss = 2131296282;
    public static int update_notes_empty = 2131296283;
    public static int update_notes_title = 2131296284;
    public static int update_operation_active = 2131296285;
    public static int update_ready_text = 2131296286;
    public static int update_ready_title = 2131296287;
    public static int update_stop_confirmation = 2131296288;
    public static int webview_update_required = 2131296289;
  }

  public static final class style {
    private style() {}

    public static int Theme_Valnovia = 2131361797;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131492864;
  }
}
