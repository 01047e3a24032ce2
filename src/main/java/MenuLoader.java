/**
 * Text in the system fonts (Platform.fonts), always in the menu colour: callers clear the screen
 * to black just before they draw text.
 */
public final class MenuLoader {
  public static final int COLOR = 0xFFFFFF;
  /** A menu font file to load; none is shipped, since text uses the system fonts. */
  public static String menuPath;

  public static boolean isReady() {
    // True only when menuPath has been set.
    return menuPath != null;
  }

  /**
   * The system fonts need no data; openMenu calls this only when menuPath names a file.
   */
  public static void load(DataReader in) {
  }

  public static void drawString(int font, String text, int x, int y, int anchor) {
    Renderer renderer = Platform.getRenderer();
    // The colour is set on every call, since other drawing may have changed it.
    renderer.setColor(COLOR);
    renderer.drawText(font, text.toCharArray(), 0, text.length(), x, y, anchor);
  }

  public static int measureText(int font, String text) {
    // font indexes Platform.fonts, as FormItem.align does.
    return Platform.fonts[font].stringWidth(text);
  }

  public static int fontHeight(int font) {
    return Platform.fonts[font].getHeight();
  }
}
