import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import javax.microedition.lcdui.Alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs RaceOfDeath in MicroEmulator inside the test JVM, the way the host starts it, and presses
 * keys on its canvas with the host's key codes. Each test class gets a JVM of its own.
 */
public abstract class HostedGame {
  /**
   * Key codes as the host sends them: negative for the soft, fire and arrow keys, 8 for clear.
   */
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = 8;

  /** Starts the game with the given JAD and waits for its first screen. */
  public static void start(final String jad) {
    launch(jad);
    // Allows 30 s for the emulator to start.
    waitFor("the first screen", () -> GameCore.state == 2 && GameCore.currentScreen != null, 30000);
  }

  /** Starts the game with the given JAD. */
  public static void launch(final String jad) {
    // --usesystemclassloader has the emulator load the game through the test's own class loader,
    // so the static fields the tests read are the game's.
    Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", screen[0], screen[1], "--propertiesjad", jad, "RaceOfDeath"}));
    // Headless.main blocks while the emulator runs; as a daemon, this thread neither holds up the
    // test nor keeps the JVM alive.
    host.setDaemon(true);
    host.start();
  }

  /** Width and height of the phone's screen for the next start. */
  public static String[] screen = {"240", "320"};

  /** The URLs the game handed to the host through MIDlet.platformRequest. */
  public static final List<String> platformRequests = new CopyOnWriteArrayList<>();

  static {
    // The URL is taken as the last space-separated word of the host's message.
    Message.addListener((level, title, text, error) -> platformRequests.add(text.substring(text.lastIndexOf(' ') + 1)));
  }

  /** A JAD of this test's own: the shipped one plus the given lines. */
  public static String jad(String name, String... lines) {
    try {
      Path path = Paths.get("target", name + ".jad");
      // Paths are relative, so tests must run from the project root, where RaceOfDeath.jad lies
      // and target/ exists.
      List<String> all = new ArrayList<>(Files.readAllLines(Paths.get("RaceOfDeath.jad")));
      all.addAll(Arrays.asList(lines));
      Files.write(path, all);
      return path.toString();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Whether the host has destroyed the game and gone back to its launcher. */
  public static boolean destroyed() {
    // Also true before the game has started, so this is meaningful only after start or launch.
    return !(MIDletBridge.getCurrentMIDlet() instanceof RaceOfDeath);
  }

  /** Starts with the shipped JAD and answers the sound prompt with No. */
  public static void startToMenu() {
    start("RaceOfDeath.jad");
    press(RIGHT_SOFT);
    waitFor("the start menu", () -> GameCore.currentScreen == GameCore.mainMenu, 5000);
  }

  /** From the start menu: Play, the level select, and the race of the given level once it is on. */
  public static MazeGame race(int level) {
    startToMenu();
    // Only raises the cap, so that the wanted level is unlocked.
    BoardConfig.levelCount = Math.max(BoardConfig.levelCount, level);
    choose("Play");
    waitFor("the level select", () -> GameCore.mode == 3 && GameCore.session.state == 0, 15000);
    // level must not exceed levelCount, since the level select wraps within the unlocked levels.
    while (GameCore.session.level != level) {
      press(DOWN);
    }
    press(FIRE);
    // A level with a message screen first (state 7) needs a second FIRE.
    if (GameCore.session.state == 7) {
      press(FIRE);
    }
    waitFor("the race", () -> GameCore.session.state == 1 && GameCore.session.phase == 2, 5000);
    return GameCore.session;
  }

  public static void waitFor(String what, BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + ", mode " + GameCore.mode + ", state " + GameCore.state);
      }
      // Polls every 20 ms.
      pause(20);
    }
  }

  /** Waits for the licence alert, checks its text and dismisses it. */
  public static void dismissLicence(String text) {
    waitFor("the licence alert", () -> RaceOfDeath.display != null && RaceOfDeath.display.getCurrent() instanceof Alert, 20000);
    Alert alert = (Alert) RaceOfDeath.display.getCurrent();
    assertEquals("License: ", alert.getTitle());
    assertEquals(text, alert.getString());
    // The alert is closed through its dismiss command, as a user would close it.
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
  }

  /** Presses a key and gives the game loop time to take it. */
  public static void press(int keyCode) {
    // Called on the test thread, outside the host's event queue; the 250 ms lets the game loop act
    // on the key.
    GameCanvas.instance.keyPressed(keyCode);
    pause(250);
  }

  public static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** The colour of a pixel of the phone's screen, as last painted. */
  public static int pixel(int x, int y) {
    J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    // Alpha is masked off so that results compare with 0xRRGGBB values.
    return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
  }

  /** Whether any pixel of the given area has the given colour. */
  public static boolean shows(int color, int x, int y, int width, int height) {
    for (int i = x; i < x + width; ++i) {
      for (int j = y; j < y + height; ++j) {
        if (pixel(i, j) == color) {
          return true;
        }
      }
    }
    return false;
  }

  /** The texts of a form's items, as they are drawn. */
  public static String[] entries(Form form) {
    String[] texts = new String[form.items.size()];
    for (int i = 0; i < texts.length; ++i) {
      // text() is what FormItem.paint draws, so this matches the screen.
      texts[i] = ((FormItem) form.items.elementAt(i)).text();
    }
    return texts;
  }

  /** Selects the start-menu entry with the given text. */
  public static void choose(String entry) {
    // The entry must lie at or below the current selection, because this only presses DOWN.
    while (!entry.equals(GameCore.currentScreen.selected.text())) {
      press(DOWN);
    }
    press(FIRE);
  }
}
