import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** MazeGame's private board rules, on a small hand-made board. */
public class BoardRulesTest {
  /**
   * Handles only int parameters, and looks the method up by its exact int signature; setAccessible
   * reaches the private rules.
   */
  private static void call(MazeGame game, String name, int... args) throws Exception {
    Class<?>[] types = new Class<?>[args.length];
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; ++i) {
      types[i] = int.class;
      values[i] = args[i];
    }
    Method method = MazeGame.class.getDeclaredMethod(name, types);
    method.setAccessible(true);
    method.invoke(game, values);
  }

  private static MazeGame board(int[]... pieces) {
    MazeGame game = new MazeGame();
    game.cells = new int[7][7][1];
    for (int x = 0; x < 7; ++x) {
      for (int y = 0; y < 7; ++y) {
        // The outer ring holds 999, so every edge cell blocks; inner cells hold -1, which the
        // rules read as empty.
        game.cells[x][y][0] = x == 0 || y == 0 || x == 6 || y == 6 ? 999 : -1;
      }
    }
    game.pieces = pieces;
    game.pieceModes = new int[pieces.length];
    game.pieceDirs = new int[pieces.length];
    game.pieceSpeeds = new int[pieces.length];
    game.decided = new boolean[pieces.length];
    for (int p = 0; p < pieces.length; ++p) {
      // Both start as the row's direction (index 1).
      game.pieceModes[p] = game.pieceDirs[p] = pieces[p][1];
    }
    return game;
  }

  @Test
  public void opponentsTurnAwayFromBlockedCellsAndHeadOnMeetings() throws Exception {
    MazeGame game = board(new int[] {0, 0, 1, 1, 3, 60, 0}, new int[] {1, 0, 3, 5, 3, 0, 0});
    // heading +x with the wall below: the only way open other than ahead is up, and turn chance 0 keeps it straight
    call(game, "chooseDirection", 1);
    assertEquals(0, game.pieceDirs[1]);
    // Cleared so that chooseDirection decides piece 1 again.
    game.decided[1] = false;
    // The player's trail now fills the cell ahead, (4, 5).
    game.cells[4][5][0] = 0;
    call(game, "chooseDirection", 1);
    assertEquals(3, game.pieceDirs[1]);
    // nothing open: the direction stays and the cycle runs into the trail
    game.decided[1] = false;
    game.pieceDirs[1] = 0;
    game.cells[3][4][0] = 0;
    call(game, "chooseDirection", 1);
    assertEquals(0, game.pieceDirs[1]);
    // the player follows headDir even into a blocked cell
    game.headDir = 3;
    call(game, "chooseDirection", 0);
    assertEquals(3, game.pieceDirs[0]);
  }

  @Test
  public void aGhostSharesACellAndLeavesOnlyItself() throws Exception {
    MazeGame game = board(new int[] {0, 0, 1, 1, 3, 60, 0}, new int[] {1, 0, 3, 3, 3, 0, 0});
    call(game, "addOccupant", 0, 3, 3);
    // The cell grows by one slot, and that slot is left empty (-1).
    assertArrayEquals(new int[] {0, -1}, game.cells[3][3]);
    game.cells[3][3][1] = 1;
    call(game, "removeFromCell", 0, 3, 3);
    assertArrayEquals(new int[] {1}, game.cells[3][3]);
  }
}
