/*
 * Hosts level 2 on a 320 by 240 screen and checks that the board is mirrored to 15 columns by 13
 * rows, with the level data's axes swapped.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WideScreenTest extends HostedGame {
  @Test
  public void wideScreenTurnsTheBoardAndSwapsTheLevelsAxes() {
    screen = new String[] {"320", "240"};
    MazeGame race = race(2);
    assertTrue(BoardConfig.mirror);
    assertEquals(15, BoardConfig.cols);
    assertEquals(13, BoardConfig.rows);
    // level 2's player row {0, 3, 6, 12, ...} and its first item {101, 91, 6, 7}
    assertEquals(12, race.pieceSegments[0][0][1]);
    assertEquals(6, race.pieceSegments[0][0][2]);
    assertEquals(2, race.startDirs[0]);
    // The item's last two values, 6 and 7, come out swapped at indexes 2 and 3.
    assertEquals(7, race.items[0][2]);
    assertEquals(6, race.items[0][3]);
  }
}
