/**
 * Reads the string and image tables of the language files, and draws frames and regions of the
 * menu sprites.
 */
public final class FontTable {
  /** Characters for text built at run time (GameCore.render); sized by setFont. */
  public static char[] buffer;

  /**
   * A list: an unsigned short count, then that many UTF strings.
   */
  public static String[] readStrings(DataReader in) {
    // A count of 0 gives an empty array.
    String[] strings = new String[in.readUShort()];
    for (int i = 0; i < strings.length; ++i) {
      strings[i] = in.readUtf();
    }
    return strings;
  }

  /**
   * count entries, each a flag byte, an unsigned short length and that many bytes of an encoded
   * image; a length of 0 leaves the image null.
   */
  public static void readSprites(DataReader in, Sprite[] images, byte[] flags, int count) {
    for (int i = 0; i < count; ++i) {
      flags[i] = in.readByte();
      int length = in.readUShort();
      // For a length of 0, images[i] is not touched, so only a fresh array is left null there.
      if (length > 0) {
        byte[] data = new byte[length];
        in.readBytes(data);
        images[i] = Platform.createImage(data, 0, length);
      }
    }
  }

  /**
   * The height left for a form that starts at y = top and keeps bottom pixels free below it.
   */
  public static int measureHeight(int top, int bottom) {
    // Negative when top + bottom exceed the screen height.
    return GameCore.screenHeight - top - bottom;
  }

  /**
   * The frame of the soft-key strip (GameCore.menuSprites[2]) that shows label, or -1 when the
   * label is to be drawn as text. The shipped strip is a blank placeholder that shows no label.
   */
  public static int findIndex(String label) {
    return -1;
  }

  /**
   * Draws frame number frame of a sheet cut into cols x rows equal frames, its top-left corner at
   * (x, y).
   */
  public static void drawGlyph(Sprite sheet, int x, int y, int cols, int rows, int frame, int transform) {
    // Integer division: a 100-pixel sheet in 3 columns gives 33-pixel frames.
    int width = sheet.getWidth() / cols;
    int height = sheet.getHeight() / rows;
    // Frames run row by row: with cols 4, frame 6 is column 2, row 1. Anchor 20 is TOP | LEFT in
    // MIDP Graphics.
    Platform.getRenderer().drawRegion(sheet, frame % cols * width, frame / cols * height, width, height, transform, x, y, 20);
  }

  public static void drawTiles(Sprite sheet, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
    Platform.getRenderer().drawRegion(sheet, srcX, srcY, width, height, 0, x, y, anchor);
  }

  /**
   * Makes buffer room for size characters.
   */
  public static void setFont(int size) {
    // Replaces the buffer, so earlier contents are dropped.
    buffer = new char[size];
  }
}
