/*
 * Checks that MazeGame.recordScore keeps the five-entry high-score table in descending order. A
 * new score pushes the lowest entry out, and a score no greater than the last entry, such as 300
 * or 10 here, is dropped.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class RecordScoreTest {
  @Test
  public void scoresAreInsertedInOrderAndLowOnesAreLeftOut() {
    GameCore.highScores = new int[] {500, 400, 300, 200, 100};
    MazeGame.recordScore(350);
    assertArrayEquals(new int[] {500, 400, 350, 300, 200}, GameCore.highScores);
    MazeGame.recordScore(400);
    assertArrayEquals(new int[] {500, 400, 400, 350, 300}, GameCore.highScores);
    MazeGame.recordScore(300);
    MazeGame.recordScore(10);
    assertArrayEquals(new int[] {500, 400, 400, 350, 300}, GameCore.highScores);
    MazeGame.recordScore(900);
    assertArrayEquals(new int[] {900, 500, 400, 400, 350}, GameCore.highScores);
  }
}
