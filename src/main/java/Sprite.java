import javax.microedition.lcdui.Image;

/**
 * One decoded image, as Platform loads it and Renderer draws it.
 */
public final class Sprite {
  public Image image;

  public Sprite(Image image) {
    // image must be set before getWidth or getHeight is called.
    this.image = image;
  }

  public final int getWidth() {
    return this.image.getWidth();
  }

  public final int getHeight() {
    return this.image.getHeight();
  }
}
