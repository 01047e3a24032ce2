/*
 * Unlocks three levels and checks the loading screen. Then UP and DOWN in the level select wrap
 * between levels 1 and 3, Back drops the session, and a new Play starts again at level 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LevelSelectTest extends HostedGame {
  @Test
  public void loadingThenLevelSelectWrapsWithinUnlockedLevels() {
    startToMenu();
    BoardConfig.levelCount = 3;
    choose("Play");
    // The loading screen is recognised by white pixels in a band near the bottom and a black pixel
    // at the centre.
    waitFor("the loading screen", () -> GameCore.mode == 4 && shows(0xFFFFFF, 60, 213, 120, 30) && pixel(120, 100) == 0, 5000);
    waitFor("the level select", () -> GameCore.mode == 3 && GameCore.session.state == 0, 15000);
    MazeGame race = GameCore.session;
    assertEquals(1, race.level);
    press(UP);
    assertEquals(3, race.level);
    press(DOWN);
    assertEquals(1, race.level);
    press(DOWN);
    press(DOWN);
    assertEquals(3, race.level);
    press(RIGHT_SOFT);
    waitFor("the start menu", () -> GameCore.state == 2 && GameCore.currentScreen == GameCore.mainMenu, 5000);
    assertNull(GameCore.session);
    choose("Play");
    waitFor("the level select", () -> GameCore.mode == 3 && GameCore.session.state == 0, 15000);
    press(FIRE);
    waitFor("the race", () -> GameCore.session.state == 1, 5000);
    assertEquals(1, GameCore.session.level);
  }
}
