/*
 * Plays level 1 of a hosted race and checks several things: the up and down keys change the
 * player's speed, the race clock tracks wall-clock time, and left, down and right turns steer the
 * cycle into its own trail, which ends with the state reached on a lost life and Crashed! shown.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RaceTest extends HostedGame {
  @Test
  public void cycleMovesTurnsChangesSpeedAndCrashesIntoItsTrail() {
    MazeGame race = race(1);
    long clockStart = race.timeUsed;
    long realStart = System.currentTimeMillis();
    assertEquals(8, race.pieceSegments[0].length);
    waitFor("the first cell", () -> race.pieces[0][3] == 11, 3000);
    press(UP);
    assertEquals(1, race.pieceSpeeds[0]);
    press(DOWN);
    assertEquals(0, race.pieceSpeeds[0]);
    assertEquals(3, race.headDir);
    // the clock runs in real seconds
    long clock = race.timeUsed - clockStart;
    long real = System.currentTimeMillis() - realStart;
    // The 60% to 140% band absorbs scheduling jitter; for example, 1000 ms of real time must give
    // between 600 and 1400 ms of race time.
    assertTrue(clock + " ms of race time in " + real + " ms", clock > real * 6 / 10 && clock < real * 14 / 10);
    press(LEFT);
    waitFor("the left turn", () -> race.pieceDirs[0] == 2, 3000);
    int x = race.pieces[0][2];
    waitFor("a cell to the left", () -> race.pieces[0][2] == x - 1, 3000);
    press(DOWN);
    waitFor("the turn down", () -> race.pieceDirs[0] == 1, 3000);
    press(RIGHT);
    waitFor("the turn right", () -> race.pieceDirs[0] == 0, 3000);
    waitFor("the crash into the trail", () -> race.moveTimers[0] != -1, 3000);
    waitFor("the life lost", () -> race.state == 3, 3000);
    assertEquals("Crashed!", GameCore.menuStrings[124]);
  }
}
