package com.galtatec.bridgepay.agent;

public final class R {

  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f080066;
    public static int welcome_a1 = 0x7f080077;
    public static int welcome_a2 = 0x7f080078;
    public static int welcome_a3 = 0x7f080079;
    public static int welcome_a4 = 0x7f08007a;
    public static int pb_lockup = 0x7f080074;
    private drawable() {}
  }

  public static final class font {
    public static int inter_variable = 0x7f090000;
    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0002;
    public static int ic_launcher_foreground = 0x7f0e0001;
    private mipmap() {}
  }

  public static final class color {
    public static int agent_green = 0x7f06001c;
    public static int agent_bg = 0x7f06001b;
    public static int ic_launcher_background = 0x7f060038;
    private color() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;
    private xml() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    private string() {}
  }

  public static final class style {
    public static int Theme_BridgePayAgent = 0x7f10010f;
    private style() {}
  }
}
