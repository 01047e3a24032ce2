/*
 * Starts the game once in demo mode, with a JAD that adds DemoMode and DemoURL, and runs three
 * tests that depend on one another in name order. The intro and sound prompt lead to the start
 * menu. Starting the level at the demo limit offers the full game, and Back returns to the menu.
 * Exit asks to buy before the MIDlet is destroyed. Page requests are checked through
 * platformRequests.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Demo mode, in the order a player meets it: intro, level limit, exit prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends HostedGame {
  /**
   * The tests look for this exact URL among the requests the host receives.
   */
  private static final String URL = "http://127.0.0.1/full-game";

  @BeforeClass
  public static void startDemo() {
    start(jad("demo", "DemoMode: ON", "DemoURL: " + URL));
  }

  @Test
  public void a_introThenSoundPromptThenMenuWithBanner() {
    assertTrue(GameCore.demoMode);
    assertArrayEquals(new String[] {"Demo version"}, entries(GameCore.currentScreen));
    assertEquals("Yes", GameCore.currentScreen.leftLabel);
    assertEquals("Exit", GameCore.currentScreen.rightLabel);
    press(LEFT_SOFT);
    assertArrayEquals(new String[] {"Enable sound?"}, entries(GameCore.currentScreen));
    press(RIGHT_SOFT);
    assertSame(GameCore.mainMenu, GameCore.currentScreen);
    // The banner is found by the colour of one pixel and polled, since it may be painted after the
    // menu is current.
    waitFor("the demo banner", () -> pixel(91, 8) == 0xC00000, 3000);
  }

  @Test
  public void b_levelLimitOffersTheFullGameAndBackReturns() {
    // Unlocks levels up to the demo limit, so one DOWN from level 1 reaches level 2.
    BoardConfig.levelCount = BoardConfig.demoLevelLimit;
    choose("Play");
    waitFor("the level select", () -> GameCore.mode == 3 && GameCore.session.state == 0, 15000);
    press(DOWN);
    assertEquals(BoardConfig.demoLevelLimit, GameCore.session.level);
    press(FIRE);
    // Starting a level at the demo limit shows this prompt instead of a race.
    assertArrayEquals(new String[] {"Demo over: get the full game?"}, entries(GameCore.currentScreen));
    press(LEFT_SOFT);
    waitFor("the page request", () -> platformRequests.contains(URL), 3000);
    // Kept, because the race's level is checked after Back, which sets it to 1.
    MazeGame race = GameCore.session;
    press(RIGHT_SOFT);
    assertEquals(1, race.level);
    waitFor("the start menu", () -> GameCore.state == 2 && GameCore.currentScreen == GameCore.mainMenu, 5000);
  }

  @Test
  public void c_exitAsksToBuyFirst() {
    platformRequests.clear();
    choose("Exit");
    press(LEFT_SOFT);
    assertArrayEquals(new String[] {"Get the full game?"}, entries(GameCore.currentScreen));
    press(LEFT_SOFT);
    waitFor("the page request", () -> platformRequests.contains(URL), 3000);
    press(RIGHT_SOFT);
    waitFor("the MIDlet to be destroyed", HostedGame::destroyed, 5000);
  }
}
