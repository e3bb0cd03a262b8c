package com.bririlix.arzoon;

public final class R {
  private R() {
  }

  public static final class color {
    public static int development_background = 0x7f05000f;

    private color() {
    }
  }

  public static final class drawable {
    public static int development_foreground = 0x7f070013;
    public static int ic_launcher = 0x7f07001c;
    public static int ic_notification = 0x7f07001d;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_round = 0x7f0b0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0d0001;
    public static int pushy_foreground_service_connected = 0x7f0d001c;
    public static int pushy_foreground_service_connecting = 0x7f0d001d;
    public static int pushy_foreground_service_disconnected = 0x7f0d001e;
    public static int pushy_foreground_service_title = 0x7f0d001f;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0000;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f100000;
    public static int network_security_config = 0x7f100001;

    private xml() {
    }
  }
}
