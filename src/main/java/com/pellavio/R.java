package com.pellavio;

public final class R {

  private R() {}

  public static final class drawable {
    public static int ic_stat_chat = 0x7f080077;
    public static int rn_edit_text_material = 0x7f080089;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0005;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001d;
    public static int gcm_defaultSenderId = 0x7f0f0067;
    public static int google_api_key = 0x7f0f006b;
    public static int google_app_id = 0x7f0f006c;
    public static int google_crash_reporting_api_key = 0x7f0f006d;
    public static int google_storage_bucket = 0x7f0f006e;
    public static int project_id = 0x7f0f007a;
    public static int react_native_dev_server_ip = 0x7f0f007c;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f100007;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f120000;
    public static int file_paths = 0x7f120001;

    private xml() {}
  }
}
