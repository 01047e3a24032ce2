import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ItemsTest extends HostedGame {
  @Test
  public void itemsAreTakenKeptAndUsed() {
    // the third opponent's row crosses the player's column before the last item: it starts away
    BoardConfig.levelData[3][3] = new int[] {1, 2, 2, 7, 7, 0, 1};
    MazeGame race = race(4);
    waitFor("the ghost item", () -> race.ghosts == 1, 5000);
    waitFor("the burst item", () -> race.bursts != null, 5000);
    waitFor("the trail item", () -> race.longTrail[0], 5000);
    // The trail item lengthened the player's trail to 16.
    assertEquals(16, race.pieceSegments[0].length);
    // All three items were taken: 300 points.
    assertEquals(300, race.score);
    // an opponent in the player's row or column, whichever it moves along, when the burst goes off
    int axis = race.pieceDirs[1] % 2 == 0 ? 3 : 2;
    race.pieces[1][axis] = race.pieces[0][axis];
    // Sent directly, without press's pause, so the checks below see the state right after the key.
    GameCanvas.instance.keyPressed(FIRE);
    assertEquals(0, race.ghosts);
    assertNull(race.bursts);
    assertTrue(race.ghostForm[0]);
    waitFor("the opponent hit by the burst", () -> race.moveTimers[1] != -1, 2000);
    waitFor("the burst to end", () -> race.bonusSlots[1][0] == 0, 3000);
  }
}
