/*
 * Forwards drawing to the Graphics that GameCanvas installs for each frame. On top of that it
 * picks fonts by index and provides a drawRegion that draws untransformed regions through
 * clipping.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer {
  public Graphics graphics;

  public final int getTranslateX() {
    return this.graphics.getTranslateX();
  }

  public final int getTranslateY() {
    return this.graphics.getTranslateY();
  }

  public final void drawImage(Sprite sprite, int x, int y, int anchor) {
    this.graphics.drawImage(sprite.image, x, y, anchor);
  }

  public final void drawRegion(Sprite sprite, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
    int clipX = this.graphics.getClipX();
    int clipY = this.graphics.getClipY();
    int clipWidth = this.graphics.getClipWidth();
    int clipHeight = this.graphics.getClipHeight();
    int nativeTransform = Renderer.mapTransform(transform);
    // An untransformed region is drawn by clipping to the region and drawing the whole image
    // offset so that srcX, srcY lands at x, y; the old clip is restored afterwards.
    if (nativeTransform == 0) {
      // untransformed: emulate drawRegion with a clip rectangle
      if ((anchor & 1) != 0) {
        x -= width / 2;
      } else if ((anchor & 8) != 0) {
        x -= width;
      }
      if ((anchor & 2) != 0) {
        y -= height / 2;
      } else if ((anchor & 0x20) != 0) {
        y -= height;
      }
      // The region is drawn only when its top-left corner lies inside the current clip; the new
      // clip replaces the old one rather than intersecting it.
      if (x >= clipX && x <= clipX + clipWidth && y >= clipY && y <= clipY + clipHeight) {
        this.graphics.setClip(x, y, width, height);
        this.graphics.drawImage(sprite.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
      return;
    }
    this.graphics.drawRegion(sprite.image, srcX, srcY, width, height, nativeTransform, x, y, anchor);
  }

  private static int mapTransform(int transform) {
    // Transforms 1 to 3 pass through unchanged; any other value becomes 0 and takes the clipping
    // path.
    switch (transform) {
      case 1: {
        return 1;
      }
      case 2: {
        return 2;
      }
      case 3: {
        return 3;
      }
    }
    return 0;
  }

  public final void setColor(int color) {
    this.graphics.setColor(color);
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {
    this.graphics.drawLine(x1, y1, x2, y2);
  }

  public final void fillRect(int x, int y, int width, int height) {
    this.graphics.fillRect(x, y, width, height);
  }

  public final void setClip(int x, int y, int width, int height) {
    this.graphics.setClip(x, y, width, height);
  }

  public final void translate(int x, int y) {
    this.graphics.translate(x, y);
  }

  public final void drawText(int fontIndex, char[] chars, int offset, int length, int x, int y, int anchor) {
    // Platform.initFonts must have run first.
    this.graphics.setFont(Platform.fonts[fontIndex]);
    this.graphics.drawChars(chars, offset, length, x, y, anchor);
  }
}
