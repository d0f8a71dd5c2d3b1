package ru.talmerio.smartoffice.roomtablet.pwalocker;

public final class R {
  private R() {}

  public static final class color {
    public static final int app_default_color = 0x7f05001d;

    public static final int black = 0x7f050022;

    public static final int default_text_color = 0x7f050030;

    public static final int description_text_color = 0x7f050031;

    public static final int ic_launcher_background = 0x7f050062;

    public static final int lock_background_color = 0x7f050063;

    public static final int lock_color = 0x7f050064;

    public static final int logo_color_1 = 0x7f050065;

    public static final int logo_color_2 = 0x7f050066;

    public static final int snake_bar_color = 0x7f05024a;

    public static final int snake_bar_text_color = 0x7f05024b;

    public static final int spinner_background_color = 0x7f05024c;

    public static final int spinner_color = 0x7f05024d;

    public static final int white = 0x7f050259;

    private color() {}
  }

  public static final class drawable {
    public static final int background_button_round_shape = 0x7f070057;

    public static final int background_snack_bar = 0x7f070058;

    public static final int background_spinner = 0x7f070059;

    public static final int ic_lock = 0x7f070069;

    public static final int ic_logo = 0x7f07006a;

    private drawable() {}
  }

  public static final class id {
    public static final int coordinator_layout_snake_bar = 0x7f080085;

    public static final int image_view_locker_state = 0x7f0800d7;

    public static final int image_view_logo = 0x7f0800d8;

    public static final int relative_layout_change_lock_state = 0x7f080153;

    public static final int relative_layout_progress_bar = 0x7f080154;

    public static final int text_view_locker_number = 0x7f0801b5;

    public static final int text_view_locker_state = 0x7f0801b6;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_foreground = 0x7f0d0001;

    public static final int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0f001c;

    public static final int bluetooth_scan_error = 0x7f0f001e;

    public static final int communication_error = 0x7f0f0026;

    public static final int empty_lock_description = 0x7f0f0027;

    public static final int kerong_lock_description = 0x7f0f002f;

    public static final int locker = 0x7f0f0030;

    public static final int locker_is_to_far = 0x7f0f0031;

    public static final int locker_not_found = 0x7f0f0032;

    public static final int logo = 0x7f0f0033;

    public static final int spinner = 0x7f0f008b;

    private string() {}
  }

  public static final class style {
    public static final int Theme_PWALocker = 0x7f10023d;

    private style() {}
  }
}
