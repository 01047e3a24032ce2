/*
 * Follows start-up through two splash images, each recognised by a pixel colour, and then a Yes/No
 * sound prompt. Answering No leaves music off and opens the main menu with Play selected and a
 * Select soft key.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest extends HostedGame {
  @Test
  public void startShowsSplashSoundPromptThenStartMenu() {
    // start runs on its own thread so that this thread can poll the splash states while start-up
    // is still under way.
    new Thread(() -> start("RaceOfDeath.jad")).start();
    // The long 20 second limit covers the whole load before the first splash; the later steps get
    // 5 seconds each.
    waitFor("the first splash image", () -> GameCore.mode == 1 && GameCore.subState > 4 && pixel(120, 160) == 0x400000, 20000);
    waitFor("the second splash image", () -> GameCore.mode == 1 && pixel(120, 100) == 0x004000, 5000);
    assertEquals("Loading...", GameCore.menuStrings[14]);
    waitFor("the sound prompt", () -> GameCore.state == 2 && GameCore.currentScreen != null, 5000);
    assertEquals(240, GameCore.screenWidth);
    Form prompt = GameCore.currentScreen;
    assertEquals(0x1010, prompt.flags);
    assertArrayEquals(new String[] {"Enable sound?"}, entries(prompt));
    assertEquals("Yes", prompt.leftLabel);
    assertEquals("No", prompt.rightLabel);
    press(RIGHT_SOFT);
    waitFor("the start menu", () -> GameCore.currentScreen == GameCore.mainMenu, 5000);
    assertFalse(MusicManager.enabled);
    assertArrayEquals(new String[] {"Play", "Sound", "High scores", "Help", "About", "Exit"}, entries(GameCore.currentScreen));
    assertEquals("Play", GameCore.currentScreen.selected.text());
    assertEquals("Select", GameCore.currentScreen.leftLabel);
  }
}
