package ps.villemall.app;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ville_mall_logo = 0x7f040022;
    public static int ville_mall_logo_image = 0x7f040023;
    public static int ic_launcher_foreground = 0x7f040015;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }
  public static final class color {
    private color() {}
    public static int background = 0x7f020000;
    public static int brand = 0x7f020001;
    public static int brand_dark = 0x7f020002;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0000;
    public static int retry = 0x7f0a001e;
    public static int offline_message = 0x7f0a001d;
    public static int camera_permission_title = 0x7f0a0003;
    public static int camera_permission_message = 0x7f0a0002;
    public static int camera_permission_denied = 0x7f0a0001;
    public static int notification_permission_title = 0x7f0a001c;
    public static int notification_permission_message = 0x7f0a001a;
    public static int notification_permission_settings = 0x7f0a001b;
    public static int notification_permission_granted = 0x7f0a0019;
    public static int notification_permission_denied = 0x7f0a0018;
    public static int notification_channel_name = 0x7f0a0017;
    public static int notification_channel_description = 0x7f0a0016;
  }
  public static final class raw {
    private raw() {}
    public static int ville_mall_alert = 0x7f090000;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0b0000;
  }
  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f0d0000;
  }
}
