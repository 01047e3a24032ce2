/*
 * Collects the MIDP services the game needs behind static methods: fonts, sleeping, app
 * properties, resource streams, images, sounds, persistence and a blocking license alert.
 * Rendering goes through one shared Renderer, whose Graphics GameCanvas.paint sets before each
 * frame. Each id's saved data is kept in the first record of a store named "RMS" plus that id.
 * Storage failures come back as null on reads and are ignored on writes.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform {
  public static Graphics graphics;
  public static final Renderer renderer = new Renderer();
  public static Font[] fonts;

  public static void initFonts() {
    // Renderer.drawText indexes this array: even entries are plain and odd entries bold, in small,
    // medium and large sizes.
    Platform.fonts = new Font[] {
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)
    };
  }

  public static void stopGame() {
    GameCanvas.stop();
  }

  public static void collectGarbage() {
    System.gc();
  }

  public static void showLicense(String message) {
    Alert licenseAlert = new Alert("License: ");
    licenseAlert.setString(message);
    licenseAlert.setType(AlertType.INFO);
    // -2 is Alert.FOREVER, so the alert stays until a command is chosen.
    licenseAlert.setTimeout(-2);
    licenseAlert.setCommandListener(new ReturnListener());

    Display display = RaceOfDeath.display;
    display.setCurrent(licenseAlert);
    try {
      // Blocks the calling thread, polling once a second until ReturnListener puts the game canvas
      // back.
      do {
        Thread.sleep(1000L);
      } while (display.getCurrent() != RaceOfDeath.gameCanvas);
    } catch (Exception ignored) {}
  }

  public static void sleep(int ms) {
    // Non-positive durations yield instead of sleeping.
    if (ms <= 0) {
      Thread.yield();
      return;
    }
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ignored) {}
  }

  public static long now() {
    return System.currentTimeMillis();
  }

  public static void copyArray(Object src, int srcIndex, Object dst, int dstIndex, int length) {
    System.arraycopy(src, srcIndex, dst, dstIndex, length);
  }

  public static String getAppProperty(String key) {
    return RaceOfDeath.instance.getAppProperty(key);
  }

  public static String getVersion() {
    return getAppProperty("MIDlet-Version");
  }

  /**
   * Stops every registered sound before handing url to the platform request; a failed request
   * is ignored and the caller still waits 300 ms.
   */
  public static void openPromoPage(String url) {
    UpdateTask.stopAll();
    try {
      RaceOfDeath.instance.platformRequest(url);
    } catch (Exception ignored) {}
    sleep(300);
  }

  public static DataReader openResource(String path) {
    InputStream stream = RaceOfDeath.instance.getClass().getResourceAsStream(path);
    if (stream == null) {
      return null;
    }
    return new DataReader(new DataInputStream(stream));
  }

  public static byte[] readRecord(int recordId) {
    return readRecordStore("RMS" + recordId, 0);
  }

  public static void writeRecord(int recordId, byte[] data, int length) {
    try {
      writeRecordStore("RMS" + recordId, 0, data, length);
    } catch (Exception ignored) {}
  }

  private static byte[] readRecordStore(String storeName, int recordNum) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, false);
      int count = store.getNumRecords();
      // Record ids in a record store start at 1, so slot recordNum is record 1 + recordNum; a
      // missing store or slot gives null.
      if (count < recordNum + 1) {
        return null;
      }
      return store.getRecord(1 + recordNum);
    } catch (Exception e) {
      return null;
    } finally {
      // The store is closed on every path, including the early null return.
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreException ignored) {}
      }
    }
  }

  private static void writeRecordStore(String storeName, int recordNum, byte[] data, int length) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      int count = store.getNumRecords();
      // Missing earlier slots are filled with one-byte records copied from data, and then the real
      // data is appended. For recordNum 0 in an empty store, missing is 0 and only the data is
      // added.
      if (count < recordNum + 1) {
        // pad with one-byte records up to the wanted slot
        int missing = recordNum + 1 - count - 1;
        int i = 0;
        while (i < missing) {
          store.addRecord(data, 0, 1);
          ++i;
        }
        store.addRecord(data, 0, length);
      } else {
        // An existing slot is overwritten in place.
        store.setRecord(1 + recordNum, data, 0, length);
      }
    } catch (Exception ignored) {
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException ignored) {}
    }
  }

  public static UpdateTask createSound(int soundType, String resourcePath) {
    return new SoundPlayer(soundType, resourcePath);
  }

  public static Renderer getRenderer() {
    return renderer;
  }

  public static int getCanvasWidth() {
    return GameCanvas.canvasWidth;
  }

  public static int getCanvasHeight() {
    return GameCanvas.canvasHeight;
  }

  public static Sprite createImage(byte[] data, int offset, int length) {
    return new Sprite(Image.createImage(data, offset, length));
  }

  public static Sprite loadImage(String resourcePath) {
    Image img = getImageResource(resourcePath);
    // A missing resource gives null rather than a Sprite.
    if (img == null) {
      return null;
    }
    return new Sprite(img);
  }

  private static Image getImageResource(String resourcePath) {
    InputStream stream = RaceOfDeath.instance.getClass().getResourceAsStream(resourcePath);
    if (stream == null) {
      return null;
    }
    return decodeImage(stream);
  }

  private static Image decodeImage(InputStream stream) {
    Image image = null;
    try {
      image = Image.createImage(stream);
      // Sleeps 50 ms after each successful decode; a decode failure leaves image null.
      sleep(50);
    } catch (Exception e) {
    } finally {
      try {
        stream.close();
      } catch (Exception ignored) {}
    }
    return image;
  }

  public static void requestRepaint() {
    // Only sets the flag; the game thread paints at the end of its current loop pass.
    GameCanvas.repaintNeeded = true;
  }
}
