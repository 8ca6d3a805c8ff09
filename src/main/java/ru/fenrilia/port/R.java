package ru.fenrilia.port;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  /**
   * String resources.
   */
  public static final class string {
    private string() {}

    public static int app_name=0x7f020000;
    public static int launcher_name=0x7f020001;
  }
  /**
   * Generated mipmap resources.
   */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f010000;
    public static int ic_launcher_back=0x7f010001;
  }
  /**
   * Automatic backup configuration resources.
   */
  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f030000;
    public static int data_extraction_rules=0x7f030001;
  }
}
