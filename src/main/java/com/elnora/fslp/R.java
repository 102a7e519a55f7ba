package com.elnora.fslp;

/**
 * 资源 ID 索引。
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_brand = 2130968578;
    public static int ic_launcher_fg = 2130968585;
    /** 品牌标识图样。 */
    public static int brand_lockup = 2130968577;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_bg = 2130837508;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
    public static int studio = 2131296338;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;
  }
}
