package com.brivinia.erp;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int launcher_icon = 2131165299;
    public static int sahm_launcher_logo = 2131165313;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131558429;
    public static int app_url = 2131558430;
    public static int asset_statements = 2131558431;
    public static int gcm_defaultSenderId = 2131558462;
    public static int google_api_key = 2131558463;
    public static int google_app_id = 2131558464;
    public static int incoming_call_channel = 2131558465;
    public static int incoming_call_open = 2131558466;
    public static int notifications_browser_required = 2131558470;
    public static int project_id = 2131558471;
    public static int unlock_description = 2131558479;
    public static int unlock_title = 2131558480;
  }
}
