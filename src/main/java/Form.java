/*
 * Holds a vertical list of form rows, fits as many as the form height allows into a window, moves
 * a selection through that window with keys, and paints the visible rows with soft-key labels in
 * the bottom corners. Callers add rows with addItem or addText, then call layout, which moves the
 * window to the top, selects the first selectable visible row and builds the labels. handleKey
 * then calls scroll, which keeps firstVisible, visibleCount, selectedIndex and selected consistent
 * with each other. Triggered items go to menuHandler, or switch the current screen. Text wrapping
 * uses a static scratch vector shared by every form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Form {
  /**
   * Anchor passed to every row's paint call, either directly or through menuHandler.paintItem.
   */
  public int anchor = Graphics.TOP | Graphics.HCENTER;
  public int originX = 0;
  public int originY = 0;
  public Vector items;
  public Vector[] itemLists;
  public int extraIndex;
  public boolean scrollbarVisible;
  public boolean selectable;
  public boolean showHelpText;
  public FormItem selected;
  public FormItem leftItem;
  public FormItem rightItem;
  public int selectedIndex;
  /**
   * Index of the first painted row; computeVisible counts from here.
   */
  public int firstVisible;
  /**
   * Number of rows from firstVisible that fit; it stays -1 until the first layout.
   */
  public int visibleCount;
  public String leftLabel;
  public String rightLabel;
  public int width;
  public int height;
  /**
   * When positive, replaces height as the vertical space computeVisible may fill.
   */
  public int viewportHeight;
  /**
   * Bit set read by scroll, updateLabels, handleKey and paint; for example, 0x4000 stops the
   * selection from moving and lets paint run past visibleCount.
   */
  public int flags;
  public GameCore menuHandler;
  /**
   * Row count at which paint stops when useItemLimit is set, instead of the item count.
   */
  public int itemLimit;
  public boolean useItemLimit;
  public int alignment;
  public static int fontIndex = 1;
  private Sprite leftIcon;
  private Sprite rightIcon;
  private static Vector scratch;

  public Form(int width, int height) {
    this.showHelpText = true;
    this.items = new Vector();
    this.selectedIndex = -1;
    this.visibleCount = -1;
    this.viewportHeight = -1;
    this.itemLimit = 0;
    this.useItemLimit = false;
    this.alignment = 1;
    this.width = width;
    this.height = height;
  }

  public final FormItem addItem(FormItem item) {
    // The row's position in items becomes its index; addText appends rows without setting index.
    item.index = (short)this.items.size();
    this.items.addElement(item);
    return item;
  }

  public final void addText(String text) {
    int align = this.alignment;
    // An empty string still adds one row holding a single space.
    if (text.length() == 0) {
      FormItem spaceItem = new FormItem(1, " ");
      spaceItem.align = (byte) align;
      spaceItem.gap = 1;
      this.items.addElement(spaceItem);
      return;
    }
    // Splits on newlines, wraps each line to the form width, and makes every segment its own
    // type-1 row with gap 1.
    int lineStart = 0;
    int lineEnd = text.indexOf("\n");
    if (lineEnd < 0) {
      lineEnd = text.length();
    }
    while (lineStart < text.length()) {
      // Consecutive newlines give lineStart == lineEnd, which adds no row; "a\n\nb" yields the
      // rows "a" and "b", and a trailing newline adds nothing.
      String[] segments = lineStart == lineEnd ? new String[0] : Form.wrapText(text.substring(lineStart, lineEnd), this.width, align);
      for (int i = 0; i < segments.length; ++i) {
        FormItem item = new FormItem(1, segments[i]);
        item.align = (byte) align;
        item.gap = 1;
        this.items.addElement(item);
      }
      lineStart = lineEnd + 1;
      lineEnd = text.indexOf("\n", lineStart);
      if (lineEnd >= 0) continue;
      lineEnd = text.length();
    }
  }

  public final void layout() {
    // Restarts the window at the first row and clears the selection before searching again.
    this.firstVisible = 0;
    this.selectedIndex = -1;
    int size = this.items.size();
    // Type-0 rows get their unfocused alignment back, undoing any focus alignment set by paint.
    for (int i = 0; i < size; ++i) {
      FormItem item = (FormItem)this.items.elementAt(i);
      if (item.type != 0) continue;
      item.align = item.defaultAlign;
    }
    this.computeVisible();
    // Only rows that are visible after computeVisible can receive the first selection.
    int limit = Math.min(this.visibleCount, this.items.size());
    // The pre-increment starts the search at 0 from the -1 set above.
    while (++this.selectedIndex < limit) {
      FormItem candidate = (FormItem)this.items.elementAt(this.selectedIndex);
      if (candidate.isSelectable()) break;
    }
    // If no visible row is selectable, the index ends at limit and the last visible row is chosen:
    // with visibleCount 3 it runs 0, 1, 2, 3 and settles on 2. With no visible rows it becomes -1,
    // and selected keeps its earlier value.
    if (this.selectedIndex == limit) {
      this.selectedIndex = limit - 1;
    }
    if (this.selectedIndex >= 0) {
      this.selected = (FormItem)this.items.elementAt(this.selectedIndex);
    }
    this.updateLabels();
  }

  private void computeVisible() {
    // Fits rows greedily from firstVisible: each row's height must fit under the limit, and its
    // gap is added only after the row fits. With a limit of 30 and rows of height 10 and gap 1,
    // used goes to 11, then 22, and the third row would reach 32 and exceed 30, so visibleCount is
    // 2.
    int limit = this.height;
    if (this.viewportHeight > 0) {
      limit = this.viewportHeight;
    }
    int used = 0;
    int size = this.items.size();
    int index = this.firstVisible;
    if (!this.items.isEmpty()) {
      while (index < size) {
        FormItem item = (FormItem)this.items.elementAt(index);
        int nextUsed = used + item.height();
        if (nextUsed > limit) break;
        used = nextUsed + item.gap;
        ++index;
      }
    }
    this.visibleCount = index - this.firstVisible;
  }

  private void scroll(boolean previous) {
    System.err.println(new StringBuffer().append("GForm.scroll").append(previous).toString());
    if (this.items.isEmpty()) {
      return;
    }
    // While bit 0x4000 is set, the selection never moves.
    if ((this.flags & 0x4000) != 0) {
      return;
    }
    if (previous) {
      // Moving back may reach at most one row above the window, or any row when bit 0x20 is set.
      int minIndex = Math.max(0, this.firstVisible - 1);
      if ((this.flags & 0x20) != 0) {
        minIndex = 0;
      }
      // With bit 0x8000, leading type-1 rows are skipped so they cannot be selected; if the skip
      // reaches the second-to-last row, the bound falls back to 0.
      if ((this.flags & 0x8000) != 0) {
        while (((FormItem)this.items.elementAt(minIndex)).type == 1) {
          if (++minIndex >= this.items.size() - 1) {
            minIndex = 0;
            break;
          }
        }
      }
      // Steps back until it finds a selectable row or reaches the bound; if none is selectable,
      // the selection still lands on the bound.
      while (this.selectedIndex > minIndex) {
        --this.selectedIndex;
        FormItem candidate = (FormItem)this.items.elementAt(this.selectedIndex);
        if (candidate.isSelectable()) break;
      }
      // A selection above the window becomes the new first row, and the fit is recounted from
      // there.
      if (this.selectedIndex < this.firstVisible) {
        this.firstVisible = this.selectedIndex;
        this.computeVisible();
      }
    } else {
      // Moving forward may reach one row past the window, capped at the last item, or any row when
      // bit 0x20 is set.
      int lastVisible = this.firstVisible + this.visibleCount - 1;
      int maxIndex = Math.min(this.items.size() - 1, lastVisible + 1);
      if ((this.flags & 0x20) != 0) {
        maxIndex = this.items.size() - 1;
      }
      while (this.selectedIndex < maxIndex) {
        ++this.selectedIndex;
        FormItem candidate = (FormItem)this.items.elementAt(this.selectedIndex);
        if (candidate.isSelectable()) break;
      }
      // Advances the window one row at a time, recounting after each step, until the selected row
      // is inside it.
      while (this.selectedIndex > lastVisible) {
        ++this.firstVisible;
        this.computeVisible();
        lastVisible = this.firstVisible + this.visibleCount - 1;
      }
    }
    // selected is refreshed from selectedIndex, and the labels are rebuilt for the new row.
    this.selected = (FormItem)this.items.elementAt(this.selectedIndex);
    this.updateLabels();
  }

  public final void updateLabels() {
    // Labels are rebuilt from nothing; bit 0x2000 or having no selection skips the selection-based
    // left label.
    this.leftLabel = this.rightLabel = null;
    if (this.selected != null && (this.flags & 0x2000) == 0) {
      // An explicit left item wins: type 4 shows menuStrings[18] with the item's sprite as icon,
      // and type 1 shows its own string. Otherwise a type-0 selection picks menuStrings[10] or
      // [11] by its kind, its actionId and bit 0x800.
      if (this.leftItem != null && this.leftItem.type == 4) {
        this.leftLabel = GameCore.menuStrings[18];
        this.leftIcon = (Sprite)this.leftItem.value;
      } else if (this.leftItem != null && this.leftItem.type == 1) {
        this.leftLabel = (String)this.leftItem.value;
      } else if (this.selected.type == 0) {
        if ((this.selected.kind == 4 || this.selected.kind == 1 || this.selected.kind == 3) && this.selected.actionId == -1) {
          this.leftLabel = GameCore.menuStrings[10];
        } else if ((this.flags & 0x800) != 0) {
          this.leftLabel = GameCore.menuStrings[10];
        } else {
          this.leftLabel = GameCore.menuStrings[11];
        }
      }
    }
    // Falls back to the left item's own label text when no rule above chose one.
    if (this.leftLabel == null) {
      this.leftLabel = Form.labelText(this.leftItem);
    }
    // rightLabel is always null here after the reset; a selected row with noRightLabel hides the
    // right label.
    if (this.rightLabel == null && (this.selected == null || !this.selected.noRightLabel)) {
      this.rightLabel = Form.labelText(this.rightItem);
    }
  }

  private static String labelText(FormItem item) {
    // A type-0 item of kind 4 carries the string itself, while kind 3 and type-3 items index
    // menuStrings through valueIndex; every other item has no label.
    if (item != null) {
      if (item.type == 0) {
        if (item.kind == 4) {
          return (String) item.value;
        }
        if (item.kind == 3) {
          return GameCore.menuStrings[item.valueIndex];
        }
      } else if (item.type == 3) {
        return GameCore.menuStrings[item.valueIndex];
      }
    }
    return null;
  }

  public final void handleKey(int key) {
    FormItem trigger = null;
    // Keys 18 and 98 move the selection forward; keys 17 and 116 move it back.
    if (key == 18 || key == 98) {
      this.scroll(false);
    } else if (key == 17 || key == 116) {
      this.scroll(true);
    } else {
      // Key 14 activates the selection only while bit 0x2000 is clear; keys 19 and 20 count only
      // for cycling rows.
      boolean activate = key == 16 || key == 103 || key == 19 || key == 20 || (key == 14 && (this.flags & 0x2000) == 0);
      if (this.selected != null && this.selected.type == 0 && activate) {
        trigger = this.selected;
        // Kinds 5 and 6 are cycling rows whose value is an Object or int array. Key 19 steps index
        // back and the other activation keys step it forward, wrapping at both ends. With three
        // entries and index 2, key 20 gives 3, which equals the length and wraps to 0.
        if (this.selected.type == 0 && (this.selected.kind == 6 || this.selected.kind == 5)) {
          int length = this.selected.kind == 6 ? ((int[])this.selected.value).length : ((Object[])this.selected.value).length;
          if (key == 19) {
            if (--this.selected.index < 0) {
              this.selected.index = (short)(length - 1);
            }
          } else if (++this.selected.index == length) {
            this.selected.index = 0;
          }
        } else if (key == 19 || key == 20) {
          trigger = null;
        }
      }
    }
    // When the selection did not trigger, keys 14, 16 and 103 fall back to leftItem; on a screen
    // whose flags equal 4112 this also enables music, while the right item disables it.
    if (trigger == null && (key == 14 || key == 16 || key == 103) && this.leftItem != null) {
      if (GameCore.currentScreen.flags == 4112) {
        MusicManager.setEnabled(true);
      }
      trigger = this.leftItem;
    }
    // Keys 13 and 15 trigger rightItem unless the selected row hides the right label.
    if (trigger == null && (key == 13 || key == 15) && this.rightItem != null && (this.selected == null || !this.selected.noRightLabel)) {
      if (GameCore.currentScreen.flags == 4112) {
        MusicManager.setEnabled(false);
      }
      trigger = this.rightItem;
    }
    // The handler sees the trigger first; a type-3 trigger then replaces the current screen with
    // the Form stored in its value.
    if (trigger != null) {
      if (this.menuHandler != null) {
        this.menuHandler.handleMenuSelect(trigger, this);
      }
      if (trigger.type == 3) {
        GameCore.instance.setCurrentScreen((Form)trigger.value);
      }
    }
  }

  public final void paint(Renderer renderer) {
    // Rows are drawn by translating down after each one, so every item paints at its own local
    // origin.
    renderer.translate(this.originX, this.originY);
    int remaining = this.visibleCount;
    int limit = this.useItemLimit ? this.itemLimit : this.items.size();
    for (int index = this.firstVisible; index < limit; ++index) {
      FormItem item = (FormItem)this.items.elementAt(index);
      // Only type-0 and type-9 rows change alignment. With bit 2, every such row takes the form
      // alignment; otherwise the selected row uses focusedAlign and the rest use defaultAlign.
      if (item.type == 0 || item.type == 9) {
        if (index == this.selectedIndex) {
          if ((this.flags & 2) != 0) {
            item.align = (byte) this.alignment;
          } else {
            item.align = item.focusedAlign;
          }
        } else if ((this.flags & 2) != 0) {
          item.align = (byte) this.alignment;
        } else {
          item.align = item.defaultAlign;
        }
      }
      // Negating the translation makes the clip cover the whole screen in absolute coordinates,
      // undoing any clip a previous row left behind.
      renderer.setClip(-renderer.getTranslateX(), -renderer.getTranslateY(), GameCore.screenWidth, GameCore.screenHeight);
      if (this.menuHandler != null) {
        this.menuHandler.paintItem(this, item, this.anchor);
      } else {
        item.paint(renderer, this.anchor);
      }
      renderer.translate(0, item.gap + item.height());
      // Stops once visibleCount rows are drawn; with bit 0x4000 it keeps going up to limit.
      if ((this.flags & 0x4000) != 0 || --remaining != 0) continue;
      break;
    }
    // Translating by the negated offset returns to the absolute origin before the screen-fixed
    // overlays are drawn.
    renderer.translate(-renderer.getTranslateX(), -renderer.getTranslateY());
    renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    // With bits 0x10000 and 0x4000 both set, 25-pixel black bands cover the top and bottom edges.
    if ((this.flags & 0x10000) != 0 && (this.flags & 0x4000) != 0) {
      renderer.setColor(0);
      renderer.fillRect(0, 0, GameCore.screenWidth, 25);
      renderer.fillRect(0, GameCore.screenHeight - 25, GameCore.screenWidth, 25);
    }
    if (this.showHelpText && (this.leftLabel != null || this.rightLabel != null)) {
      int longest = 0;
      // longest is 0, so the labels sit flush against the left and right screen edges.
      int leftX = 0 + longest - renderer.getTranslateX();
      int rightX = GameCore.screenWidth + 0 - longest + renderer.getTranslateX();
      if (this.leftIcon != null) {
        renderer.drawImage(this.leftIcon, leftX, GameCore.screenHeight + 0 - this.leftIcon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
      } else if (this.leftLabel != null) {
        // A label that FontTable finds is drawn as a glyph from menuSprites[2], with its top at
        // the screen height minus that sprite's height; any other label is drawn as text anchored
        // to the bottom corner.
        int index = FontTable.findIndex(this.leftLabel);
        if (index != -1) {
          FontTable.drawGlyph(
            GameCore.menuSprites[2],
            leftX,
            GameCore.screenHeight - 0 - GameCore.getSpriteHeight(2),
            5,
            1,
            index,
            0);
        } else {
          MenuLoader.drawString(Form.fontIndex, this.leftLabel, leftX, GameCore.screenHeight - 0, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      if (this.rightIcon != null) {
        renderer.drawImage(this.rightIcon, rightX, GameCore.screenHeight + 0 - this.rightIcon.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
      } else if (this.rightLabel != null) {
        int index = FontTable.findIndex(this.rightLabel);
        if (index != -1) {
          // The glyph's x is shifted left by a fifth of the sprite's width, keeping it clear of
          // the right edge.
          FontTable.drawGlyph(
            GameCore.menuSprites[2],
            rightX - GameCore.getSpriteWidth(2) / 5,
            GameCore.screenHeight - 0 - GameCore.getSpriteHeight(2),
            5,
            1,
            index,
            0);
        } else {
          MenuLoader.drawString(Form.fontIndex, this.rightLabel, rightX, GameCore.screenHeight - 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
    }
    // The arrows show whether rows are hidden below and above the window.
    boolean hasNext = this.hasNext();
    boolean hasPrevious = this.hasPrevious();
    GameCore.instance.paintArrows(hasNext, hasPrevious, this.scrollbarVisible, this.selectable);
  }

  private boolean hasPrevious() {
    return this.firstVisible > 0;
  }

  private boolean hasNext() {
    return this.firstVisible + this.visibleCount < this.items.size();
  }

  // '|' is treated as a line break as well
  public static String[] wrapText(String text, int width, int fontIndex) {
    // Wraps each line by measured width, then copies the shared scratch vector into a new array,
    // so the next call, which empties scratch, leaves this result intact.
    String[] result;
    text = text.replace('|', '\n');
    // scratch is static, so it is emptied first to drop the lines from the previous call.
    scratch.removeAllElements();
    int cursor = 0;
    int newline;
    while ((newline = text.indexOf("\n", cursor)) != -1) {
      String line = text.substring(cursor, newline);
      Form.wrapLine(scratch, line, width, fontIndex);
      cursor = newline + 1;
    }
    Form.wrapLine(scratch, text.substring(cursor), width, fontIndex);
    result = new String[scratch.size()];
    scratch.copyInto(result);
    return result;
  }

  private static void wrapLine(Vector vector, String line, int width, int fontIndex) {
    // A line that fits as a whole is kept as one segment.
    if (MenuLoader.measureText(fontIndex, line) <= width) {
      vector.addElement(line);
      return;
    }
    // end walks through space positions while search keeps the previous one. Once start..end is at
    // least width wide, search is backed off until start..search is narrower, and the line is cut
    // there. With one unit per character, width 10 and "aaaa bbbb cccc", end goes 1, 4, 9, 14; at
    // 14 the cut falls at the space at 9, giving "aaaa bbbb" and then "cccc".
    int start = 0;
    int end = 1;
    int search = 1;
    while (start < end) {
      if (MenuLoader.measureText(fontIndex, line.substring(start, end)) >= width) {
        while (MenuLoader.measureText(fontIndex, line.substring(start, search)) >= width) {
          --search;
        }
        // A cut on a space drops that space; otherwise the character at search stays on the
        // current segment.
        if (line.charAt(search) == ' ') {
          vector.addElement(line.substring(start, search));
        } else {
          vector.addElement(line.substring(start, search + 1));
        }
        start = search + 1;
      } else if (end == line.length()) {
        vector.addElement(line.substring(start, end));
        return;
      }
      search = end;
      // 32 is the space character; with no further space, the segment runs to the end of the line.
      end = line.indexOf(32, end + 1);
      if (end != -1) continue;
      end = line.length();
    }
  }

  static {
    scratch = new Vector();
  }
}
