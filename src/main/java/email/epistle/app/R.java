package email.epistle.app;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int activityBackground = 2131099675;
    public static int colorPrimary = 2131099703;
    public static int iconBackground = 2131099768;
    public static int notification_icon_color = 2131100596;
    public static int splashscreen_background = 2131100611;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131230894;
    public static int node_modules_exporouter_assets_arrow_down = 2131230970;
    public static int node_modules_exporouter_assets_arrow_right = 2131230971;
    public static int node_modules_exporouter_assets_checkmark = 2131230972;
    public static int node_modules_exporouter_assets_error = 2131230973;
    public static int node_modules_exporouter_assets_file = 2131230974;
    public static int node_modules_exporouter_assets_forward = 2131230975;
    public static int node_modules_exporouter_assets_pkg = 2131230976;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230977;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230978;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230979;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230980;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230981;
    public static int node_modules_exporouter_assets_sitemap = 2131230982;
    public static int node_modules_exporouter_assets_unmatched = 2131230983;
    public static int notification_icon = 2131230991;
    public static int rn_edit_text_material = 2131231002;
    public static int splashscreen_logo = 2131231004;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131361864;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_monochrome = 2131689474;
    public static int ic_launcher_round = 2131689475;
  }
  public static final class raw {
    private raw() {}
    public static int keep = 2131820545;
    public static int node_modules_expogooglefonts_cormorantgaramond_500medium_cormorantgaramond_500medium = 2131820546;
    public static int node_modules_expogooglefonts_cormorantgaramond_600semibold_cormorantgaramond_600semibold = 2131820547;
    public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 2131820548;
    public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 2131820549;
    public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 2131820550;
    public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 2131820551;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820552;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131886111;
    public static int expo_splash_screen_resize_mode = 2131886199;
    public static int expo_system_ui_user_interface_style = 2131886200;
    public static int gcm_defaultSenderId = 2131886220;
    public static int google_api_key = 2131886224;
    public static int google_app_id = 2131886225;
    public static int google_crash_reporting_api_key = 2131886226;
    public static int google_storage_bucket = 2131886227;
    public static int project_id = 2131886434;
    public static int react_native_dev_server_ip = 2131886438;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131951629;
    public static int Theme_App_SplashScreen = 2131952229;
  }
}
