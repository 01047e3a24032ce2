/**
 * The board's constants and levels. Coordinates are cells of the portrait board (cols x rows);
 * MazeGame.configureScreen turns the board for wide screens, and resetLevel then swaps x and y.
 */
public final class BoardConfig {
  /** The MainMenuScreen.gameMode of the full game, whose start menu offers Play. */
  public static final byte FULL_MODE = 0;
  /** Size of one cell and half of it, taken from /base.png by MazeGame.loadImages. */
  public static int cellW;
  public static int cellH;
  public static int offsetX;
  public static int offsetY;
  /**
   * The levels place x from 2 to 10 and y from 2 to 12, so cols must stay above 10 and rows above
   * 12.
   */
  public static int cols = 13;
  /**
   * With more rows than cols the board is portrait; levelData stays in this orientation even when
   * mirror is set.
   */
  public static int rows = 15;
  /** Set for the rotated (wide-screen) layout. */
  public static boolean mirror = false;
  /** Space kept free under the race's status bar. */
  public static int bottomMargin = 20;
  /** Cycle speeds, slowest first: a key in the direction of travel moves up one. */
  public static final int[] speedValues = {20, 40};
  /** Half-widths in pixels of a burst's bands, one per step of its growth. */
  public static final int[] trailWidths = {1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1};
  /** How long, in ms of race time, a ghost spell lasts. */
  public static final int ghostMillis = 3000;
  /** One extra life per this many points. */
  public static final int pointsPerLife = 3000;
  /** Left and right margin of a level's message screen. */
  public static final int messageMargin = 10;
  /** How many levels are unlocked. */
  public static int levelCount = 1;
  /** Set when record 0 is read. */
  public static int defaultSetting;
  /**
   * One array per level. Cycle rows: kind (0 player, 1 opponent), direction (0 +x, 1 +y, 2 -x,
   * 3 -y), x, y, trail length, time limit in s (player) or turn chance in tenths (opponents),
   * speed index. Item rows: 101, item (91 longer trail, 92 burst, 93 ghost), x, y.
   */
  public static final int[][][] levelData = {
    {
      {0, 3, 6, 12, 8, 90, 0},
      {1, 1, 3, 2, 6, 3, 0},
      {1, 1, 9, 2, 6, 3, 0}
    },
    {
      {0, 3, 6, 12, 8, 90, 0},
      {1, 1, 2, 2, 6, 3, 0},
      {1, 2, 10, 6, 6, 3, 0},
      {101, 91, 6, 7},
      {101, 91, 3, 9}
    },
    {
      {0, 3, 6, 12, 8, 100, 0},
      {1, 1, 2, 2, 6, 3, 0},
      {1, 1, 10, 2, 6, 3, 0},
      {1, 0, 2, 7, 6, 2, 0},
      {101, 92, 6, 8},
      {101, 91, 9, 10}
    },
    {
      {0, 3, 6, 12, 8, 120, 0},
      {1, 1, 2, 2, 7, 3, 0},
      {1, 1, 10, 2, 7, 3, 0},
      {1, 0, 2, 7, 7, 2, 1},
      {101, 93, 6, 10},
      {101, 92, 6, 8},
      {101, 91, 6, 6}
    }
  };
  /** {level, item}: the item that the message screen before that level tells of. */
  public static final int[][] bonusLevels = {{2, 91}, {3, 92}, {4, 93}};
  /** In demo mode, play stops before this level. */
  public static final int demoLevelLimit = 2;
}
