/**
 * One entry of a Form. type: 0 menu entry (selectable), 1 text line, 3 link (value is the Form it
 * opens), 4 icon. kind says what the entry shows: 1 the Sprite in value, 3 menuStrings[valueIndex],
 * 4 the String in value, 5 value[index] of an Object[], 6 menuStrings[value[index]] of an int[].
 * align is the index into Platform.fonts that the entry is drawn with.
 */
public final class FormItem {
  public int type;
  public int kind;
  public Object value;
  public int valueIndex;
  public short index;
  public byte defaultAlign = 2;
  public byte focusedAlign = 3;
  public byte align = 2;
  public int gap = 6;
  public int actionId = -1;
  public boolean noRightLabel;
  public int anchor;
  public int layout;
  public String[] options;
  public byte tag;

  public FormItem(int type, Object value) {
    this.type = type;
    this.value = value;
    // Anything that is not a String, Sprite or int[], null included, gets kind 5, which text()
    // reads as an Object[].
    if (value instanceof String) {
      this.kind = 4;
    } else if (value instanceof Sprite) {
      this.kind = 1;
    } else if (value instanceof int[]) {
      this.kind = 6;
    } else {
      this.kind = 5;
    }
  }

  public FormItem(int type, int valueIndex) {
    this.type = type;
    this.kind = 3;
    this.valueIndex = valueIndex;
  }

  public final boolean isSelectable() {
    return this.type == 0;
  }

  public final void setValue(int index) {
    // Stored as a short: an index above 32767 wraps.
    this.index = (short) index;
  }

  public final int height() {
    if (this.kind == 1) {
      return ((Sprite) this.value).getHeight();
    }
    // Text entries are as tall as the font that align selects.
    return MenuLoader.fontHeight(this.align);
  }

  /**
   * Draws the entry at the current translation, placed by anchor.
   */
  public final void paint(Renderer renderer, int anchor) {
    if (this.kind == 1) {
      renderer.drawImage((Sprite) this.value, 0, 0, anchor);
    } else {
      MenuLoader.drawString(this.align, this.text(), 0, 0, anchor);
    }
  }

  final String text() {
    switch (this.kind) {
      case 3:
        return GameCore.menuStrings[this.valueIndex];
      case 5:
        // String.valueOf shows a null element as "null".
        return String.valueOf(((Object[]) this.value)[this.index]);
      case 6:
        return GameCore.menuStrings[((int[]) this.value)[this.index]];
      default:
        return (String) this.value;
    }
  }
}
