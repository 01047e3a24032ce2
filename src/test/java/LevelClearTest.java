/*
 * Plays level 1 to its end by removing every opponent, then steps through the level-complete,
 * tally and message screens to the next race. It then sets up the end of the last level and checks
 * that the final score is saved as the top high score.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelClearTest extends HostedGame {
  @Test
  public void clearingALevelTalliesUnlocksAndStartsTheNext() {
    MazeGame race = race(1);
    for (int p = 1; p < race.pieces.length; ++p) {
      // Kind -1 is neither player nor opponent, which leaves the player alone on the board.
      race.pieces[p][0] = -1;
    }
    waitFor("the level complete", () -> race.state == 2, 3000);
    assertEquals(2, BoardConfig.levelCount);
    press(FIRE);
    assertEquals(6, race.state);
    waitFor("the tally", () -> race.score > 0, 3000);
    press(FIRE);
    // A second FIRE ends the tally at once, with all of the time limit counted as used.
    assertEquals(race.timeLimit, race.timeUsed);
    assertTrue(race.score >= 800);
    press(FIRE);
    assertEquals(2, race.level);
    assertEquals(7, race.state);
    assertEquals(MainMenuScreen.levelMessages[0], String.join(" ", race.messages));
    press(FIRE);
    waitFor("the next race", () -> race.state == 1 && race.phase == 2, 3000);
    // after the last level
    race.level = BoardConfig.levelData.length;
    race.score = 7000;
    race.levelDone = true;
    race.state = 6;
    press(FIRE);
    assertEquals(5, race.state);
    press(FIRE);
    waitFor("the start menu", () -> GameCore.state == 2 && GameCore.currentScreen == GameCore.mainMenu, 5000);
    // Reads record 1 back from the store to check that the score was saved.
    GameCore.instance.loadDataRecord(1);
    assertEquals(7000, GameCore.highScores[0]);
  }
}
