/*
 * Pauses a hosted race with the left soft key and checks three things: the race clock holds while
 * paused, Fire resumes it, and Main menu asks for confirmation, where No goes back and Yes leaves
 * with the score recorded.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PauseTest extends HostedGame {
  @Test
  public void pauseMenuResumesWithTheClockHeldAndQuitsWithTheScoreSaved() {
    MazeGame race = race(1);
    press(LEFT_SOFT);
    waitFor("the pause menu", () -> GameCore.currentScreen == GameCore.pauseMenu, 3000);
    assertArrayEquals(new String[] {"Resume", "Sound", "Help", "Main menu"}, entries(GameCore.currentScreen));
    long clock = race.timeUsed;
    pause(1000);
    assertEquals(clock, race.timeUsed);
    press(FIRE);
    waitFor("the race again", () -> GameCore.state == 4 && race.timeUsed > clock, 3000);
    assertTrue(race.timeUsed < clock + 1000);
    press(LEFT_SOFT);
    waitFor("the pause menu", () -> GameCore.currentScreen == GameCore.pauseMenu, 3000);
    race.score = 2500;
    choose("Main menu");
    assertArrayEquals(new String[] {"Quit to main menu?"}, entries(GameCore.currentScreen));
    press(RIGHT_SOFT);
    assertSame(GameCore.pauseMenu, GameCore.currentScreen);
    choose("Main menu");
    press(LEFT_SOFT);
    waitFor("the start menu", () -> GameCore.state == 2 && GameCore.currentScreen == GameCore.mainMenu, 5000);
    assertEquals(2500, GameCore.highScores[0]);
    // Blanking the table before reloading record 1 proves that 2500 was written to the record, not
    // only kept in memory.
    GameCore.highScores = new int[5];
    GameCore.instance.loadDataRecord(1);
    assertEquals(2500, GameCore.highScores[0]);
  }
}
