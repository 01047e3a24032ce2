/*
 * Runs the game on its own thread. Each loop pass handles pausing, updates the MainMenuScreen and,
 * when Platform.requestRepaint has set repaintNeeded, paints synchronously. requestRepaint sets
 * paintPending and blocks until paint has rendered a frame and cleared it, so updating and drawing
 * never overlap. hideNotify and showNotify drive a pause that lasts until the canvas is visible
 * again, and keyPressed translates device key codes into the game's own codes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static GameCanvas instance = null;
  /**
   * Set to 1 by stop, which ends the game loop after the current pass.
   */
  private static volatile int state;
  private static Thread gameThread;
  public static int canvasWidth;
  public static int canvasHeight;
  private volatile boolean visible;
  /**
   * wasHidden stays true until handlePause consumes it; visible tracks the latest show or hide.
   */
  private volatile boolean wasHidden;
  public static boolean repaintNeeded = true;
  public static MainMenuScreen game;
  // letter keys that are passed through unchanged
  private static final int[] keyMap = new int[]{
    'm', 'm',
    'r', 'r',
    't', 't',
    'y', 'y',
    'f', 'f',
    'g', 'g',
    'h', 'h',
    'v', 'v',
    'b', 'b',
    'n', 'n'
  };
  /**
   * True while a frame requested by requestRepaint has not yet been painted.
   */
  private static volatile boolean paintPending;

  public GameCanvas() {
    instance = this;
  }

  public final void start() {
    state = 0;
    gameThread = new Thread(this);
    gameThread.start();
  }

  public static void stop() {
    state = 1;
    UpdateTask.stopAll();
  }

  public final void showNotify() {
    visible = true;
  }

  public final void hideNotify() {
    wasHidden = true;
    visible = false;
    MazeGame.pauseStart = System.currentTimeMillis();
    UpdateTask.stopAll();
  }

  public final void run() {
    try {
      gameLoop();
    } catch (Exception ignored) {}
    // When the loop ends, whether normally or through an exception, the application is destroyed.
    RaceOfDeath.instance.notifyDestroyed();
  }

  private void gameLoop() {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    Platform.initFonts();
    game = new MainMenuScreen();
    while (state != 1) {
      handlePause();
      game.update();
      if (repaintNeeded) {
        repaintNeeded = false;
        requestRepaint();
      }
    }
  }

  private void handlePause() {
    // The outer loop repeats if the canvas is hidden again while the thread waits for it to become
    // visible.
    if (wasHidden) {
      game.pauseGame();
      while (wasHidden) {
        wasHidden = false;
        do {
          Platform.sleep(100);
        } while (!visible);
      }
      game.confirmTransition();
    }
  }

  public final void keyPressed(int keyCode) {
    int mapped = mapKey(keyCode);
    if (game != null) {
      game.handleKey(mapped);
    }
  }

  public final void keyReleased(int keyCode) {}

  private static int mapKey(int keyCode) {
    int i = 0;
    // keyMap holds pairs of a code and its result; the listed letters map to themselves before the
    // switch is tried.
    while (i < keyMap.length) {
      int expected = keyMap[i];
      if (keyCode == expected) {
        return keyMap[i + 1];
      }
      i += 2;
    }

    switch (keyCode) {
      case -7:
        return 15;
      
      case -6:
        return 14;
      
      case -5:
        return 16;
      
      case -4:
        return 20;
      
      case -3:
        return 19;
      
      case -2:
        return 18;
      
      case -1:
        return 17;
      
      case 8:
        return 13;
      
      case 35:
        return 106;
      
      case 42:
        return 117;
      
      // digits 0-9 map to 109..118
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
        // Digits map to 109 plus their value, so '5' (53) becomes 114; codes not listed give -1.
        return 109 + (keyCode - 48);
      
      default:
        return -1;
    }
  }

  public final synchronized void paint(Graphics graphics) {
    if (null == game) {
      graphics.setClip(0, 0, canvasWidth, canvasHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, canvasWidth, canvasHeight);
      graphics.setColor(0xFFFFFF);
      graphics.drawString("Loading...", canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
      return;
    }
    // Paints not requested by requestRepaint draw nothing.
    if (!paintPending) {
      return;
    }
    Platform.graphics = graphics;
    Platform.renderer.graphics = graphics;
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    try {
      // Resets any leftover translation so rendering starts at the canvas origin.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      game.render();
    } catch (Exception ignored) {}
    paintPending = false;
  }

  private static void requestRepaint() {
    paintPending = true;
    instance.repaint();
    instance.serviceRepaints();
    while (paintPending) {
      Platform.sleep(10);
    }
  }

  public final void sizeChanged(int width, int height) {}
}
