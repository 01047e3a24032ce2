/*
 * Crashes into the wall on level 1 to lose a life, then sets lives and score by hand. With enough
 * points a crash still continues the race, and the last loss ends the game and saves the score
 * among the records.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LivesTest extends HostedGame {
  @Test
  public void crashCostsALifeAndTheLastLossEndsTheGameAndSavesTheScore() {
    MazeGame race = race(1);
    press(UP);
    waitFor("the crash into the wall", () -> race.state == 3, 10000);
    press(FIRE);
    assertEquals(1, race.lives);
    waitFor("the level replayed", () -> race.state == 1 && race.phase == 2, 3000);
    // one more life per BoardConfig.pointsPerLife points
    race.lives = 0;
    race.score = 3000;
    race.state = 3;
    press(FIRE);
    // At 3000 points with no lives, the crash still leads back to the race, state 1.
    assertEquals(1, race.state);
    race.score = 4500;
    race.state = 3;
    press(FIRE);
    // At 4500 points the same crash ends the game, state 4.
    assertEquals(4, race.state);
    press(FIRE);
    waitFor("the start menu", () -> GameCore.state == 2 && GameCore.currentScreen == GameCore.mainMenu, 5000);
    // Clears the scores so the values checked come only from records 1 and 2.
    GameCore.highScores = new int[5];
    GameCore.instance.loadDataRecord(1);
    GameCore.instance.loadDataRecord(2);
    assertEquals(4500, GameCore.highScores[0]);
    // A record never given a score reads as 1000.
    assertEquals(1000, GameCore.highScores[1]);
  }
}
