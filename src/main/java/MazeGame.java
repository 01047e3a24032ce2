/*
 * Runs a grid game in which piece 0, steered by the player, and computer-driven pieces move square
 * by square, each leaving a trail that blocks the board. Items on the board lengthen a trail, fire
 * a blast along a row and column, or give a timed ghost form that can pass through trails.
 * handleKey steers and moves between screens, tick advances game time and calls updatePieces on
 * every play step, and paint draws whatever screen `state` selects. loadImages must run first to
 * size the board from the base tile and allocate `cells`, and resetLevel then rebuilds every
 * per-piece and per-item array from BoardConfig.levelData. All of these methods share state
 * through parallel arrays indexed by piece or item number, with `cells` recording what holds each
 * square.
 */
import java.util.Random;

public final class MazeGame
  extends GameBase
{
  /**
   * Static, so pauseGame and every instance see the same flag. While it is set, paint returns
   * before drawing anything, and key 14 only sets it when it is clear.
   */
  public static boolean paused;
  /**
   * Set in state 6 once the remaining time has all been turned into score, either by tick counting
   * it up or by the first select press adding the rest at once. The next select press then moves
   * on to the following level.
   */
  public boolean levelDone = false;
  public Sprite baseImage;
  public Sprite backgroundImage;
  /**
   * Trail images. The first index is 0 for horizontal pieces and 1 for vertical ones. The second
   * index is chosen by p == 0 for a trail head and by the segment's stored kind for older
   * segments.
   */
  public Sprite[][] arrowImages;
  /**
   * Indexed by piece kind (pieces[p][0], 0 or 1) and by direction 0 to 3. pieceLitImages is drawn
   * instead while the piece has a doubled trail.
   */
  public Sprite[][] pieceImages;
  public Sprite[][] pieceLitImages;
  public Sprite consoleImage;
  public Sprite speedImage;
  public Sprite pointImage;
  /**
   * Crash frames: row 0 for the player and row 1 for other pieces. drawCycles shows frame
   * moveTimers[p] / 2, so timers 0 to 9 map to frames 0 to 4.
   */
  public Sprite[][] blockImages;
  /**
   * Ghost overlays indexed by kind, direction and animation frame. The file names follow that same
   * order of digits.
   */
  public Sprite[][][] ghostFrames;
  public int frameCount = 0;
  /**
   * Crash counter for each piece. It is -1 while the piece moves normally, 0 when a crash starts,
   * and advanceCrash raises it by one on each step until it passes 8 and the piece leaves the
   * board.
   */
  public int[] moveTimers;
  public String[] messages = null;
  /**
   * Occupancy by column and row. Entry [0] is 999 for the border wall, -1 for empty, 101 for an
   * item, or the index of the piece whose head or trail holds the square. A square holds more than
   * one entry only while ghost-form pieces share it.
   */
  public int[][][] cells;
  /**
   * Trail of each piece, newest first. Each segment holds kind, x, y and a shape code from
   * chooseSprite, with -1 in slots not yet reached. Its length is pieces[p][4], or twice that
   * after a trail-growth item.
   */
  public int[][][] pieceSegments;
  public int[] startDirs;
  /**
   * Screen state: -1 until loadImages runs, 0 level choice, 1 play, 2 level cleared, 3 life lost,
   * 4 no lives left, 5 past the last level, 6 time-bonus tally, 7 message screen before a level
   * listed in BoardConfig.bonusLevels.
   */
  public int state = -1;
  /**
   * Row of BoardConfig.bonusLevels that matched the current level. It picks both the message text
   * and the sprite in drawMessages.
   */
  public int levelIndex;
  /**
   * One row per piece, copied from level data: [0] kind (-1 once removed), [1] start direction,
   * [2] x, [3] y, [4] trail length, [5] turn chance out of 10 (for piece 0, the time limit in
   * seconds), [6] current speed index. Row 0 is the player.
   */
  public int[][] pieces;
  /**
   * One row per level entry of type 101: [1] effect code 91, 92 or 93 (90 once collected), [2] x,
   * [3] y.
   */
  public int[][] items;
  /**
   * Direction the player has asked for. chooseDirection copies it into pieceDirs[0] when the
   * player is at a square centre.
   */
  public int headDir = -1;
  /**
   * Trail shape for the square a piece is in: 0 horizontal, 1 vertical, 2 to 9 corners.
   * chooseSprite works it out from the entry and exit directions.
   */
  public int[] spriteIndex;
  /**
   * Direction the piece was moving when it entered its current square. pieceDirs can differ from
   * it after a turn chosen at the centre.
   */
  public int[] pieceModes;
  public int[] pieceDirs;
  /**
   * Progress inside a square for each piece on x and y, in twelfths of a pixel. It runs between
   * -offsetX*12 and offsetX*12, and reaching the far end moves the piece into the next square.
   */
  public int[][] pieceOffsets;
  /**
   * Speed index each piece should use. It is copied into pieces[p][6] when the piece chooses a
   * direction or enters a square, so the player's speed keys take effect only at those points.
   */
  public int[] pieceSpeeds;
  /**
   * Offset added per step for each speed index, scaled from BoardConfig.speedValues by the cell
   * width in resetLevel.
   */
  public int[] speedSteps;
  /**
   * Spare lives before any score bonus. Both the count shown on screen and the game-over test add
   * score / BoardConfig.pointsPerLife to it.
   */
  public int lives = 2;
  /**
   * Non-player pieces still on the board after the last updatePieces, including ones still in
   * their crash animation. tick ends the level when it is 0.
   */
  public int activeCount = -1;
  public int score = 0;
  /**
   * elapsed grows by 50 on each play step, and timeUsed is elapsed minus startTime. resetLevel
   * sets startTime to 0, and state 6 later counts timeUsed up to timeLimit.
   */
  public long startTime;
  public long elapsed;
  public long timeUsed;
  public int level;
  public int maxLevel;
  public boolean[] longTrail;
  /**
   * One row per item, used once its blast is fired: [0] 1 while active, [1] owner piece, [2]
   * column and [3] row of the blast centre, [4] index into BoardConfig.trailWidths, which grows on
   * each checkCollisions call.
   */
  public int[][] bonusSlots;
  public boolean[] ghostForm;
  /**
   * Value of elapsed when each piece entered ghost form. updatePieces compares against it to end
   * the form.
   */
  public long[] ghostStart;
  public long timeLimit;
  public static long pauseStart;
  public long bonusTime;
  /**
   * Ghost items the player holds. Each select press during play spends one.
   */
  public int ghosts;
  /**
   * Item indices of the blasts the player holds, in pickup order, or null when none are held.
   */
  public int[] bursts;
  /**
   * Sub-state of play. Phases 0 and 1 each show an intro text for one half-second tick, and phase
   * 2 is live play, the only phase in which the steering keys act.
   */
  public int phase = 0;
  /**
   * True once a non-player piece has chosen its direction for the current square, and cleared when
   * it enters a new square. resetLevel sets it true, so each piece keeps its start direction
   * through its first square.
   */
  public boolean[] decided;

  public Renderer canvas;
  
  /**
   * Switches to a rotated 15 by 13 board when the canvas is not at least four cells taller than it
   * is wide. resetLevel then swaps x and y in every level entry. For example, a 176 by 208 canvas
   * with 10-pixel cells differs by 32, which is under 40, so the board is rotated. This reads
   * cellW, so the cell size must already be set.
   */
  private static void configureScreen()
  {
    if (Platform.getCanvasHeight() - Platform.getCanvasWidth() < 4 * BoardConfig.cellW)
    {
      BoardConfig.mirror = true;
      BoardConfig.cols = 15;
      BoardConfig.rows = 13;
      BoardConfig.bottomMargin = 0;
      if (Platform.getCanvasHeight() < 130) {
        BoardConfig.bottomMargin = -5;
      }
    }
  }
  
  /**
   * Loads every image, sizes the board from the base tile and puts the game on the level choice
   * screen. It must run before resetLevel or paint.
   */
  public final boolean loadImages()
  {
    // Record 0 is the same record that tick saves after raising BoardConfig.levelCount, so it is
    // loaded before a level is chosen.
    GameCore.instance.loadDataRecord(0);
    
    baseImage = Platform.loadImage("/base.png");
    consoleImage = Platform.loadImage("/console.png");
    speedImage = Platform.loadImage("/speed.png");
    pointImage = Platform.loadImage("/i_p.png");
    
    arrowImages = new Sprite[2][2];
    arrowImages[0][0] = Platform.loadImage("/0.png");
    arrowImages[0][1] = Platform.loadImage("/1.png");
    arrowImages[1][0] = Platform.loadImage("/2.png");
    arrowImages[1][1] = Platform.loadImage("/3.png");
    
    pieceImages = new Sprite[2][4];
    pieceLitImages = new Sprite[2][4];
    for (int kind = 0; kind < 2; kind++) {
      for (int dir = 0; dir < 4; dir++) {
        if (kind == 0)
        {
          pieceImages[kind][dir] = Platform.loadImage(new StringBuffer().append("/p").append(dir).append(".png").toString());
          pieceLitImages[kind][dir] = Platform.loadImage(new StringBuffer().append("/lp").append(dir).append(".png").toString());
        }
        else
        {
          pieceImages[kind][dir] = Platform.loadImage(new StringBuffer().append("/e").append(dir).append(".png").toString());
          pieceLitImages[kind][dir] = Platform.loadImage(new StringBuffer().append("/le").append(dir).append(".png").toString());
        }
      }
    }
    ghostFrames = new Sprite[2][4][2];
    ghostFrames[0][0][0] = Platform.loadImage("/ghost000.png");
    ghostFrames[0][0][1] = Platform.loadImage("/ghost001.png");
    ghostFrames[0][1][0] = Platform.loadImage("/ghost010.png");
    ghostFrames[0][1][1] = Platform.loadImage("/ghost011.png");
    ghostFrames[0][2][0] = Platform.loadImage("/ghost020.png");
    ghostFrames[0][2][1] = Platform.loadImage("/ghost021.png");
    ghostFrames[0][3][0] = Platform.loadImage("/ghost030.png");
    ghostFrames[0][3][1] = Platform.loadImage("/ghost031.png");
    
    ghostFrames[1][0][0] = Platform.loadImage("/ghost100.png");
    ghostFrames[1][0][1] = Platform.loadImage("/ghost101.png");
    ghostFrames[1][1][0] = Platform.loadImage("/ghost110.png");
    ghostFrames[1][1][1] = Platform.loadImage("/ghost111.png");
    ghostFrames[1][2][0] = Platform.loadImage("/ghost120.png");
    ghostFrames[1][2][1] = Platform.loadImage("/ghost121.png");
    ghostFrames[1][3][0] = Platform.loadImage("/ghost130.png");
    ghostFrames[1][3][1] = Platform.loadImage("/ghost131.png");
    
    blockImages = new Sprite[2][5];
    blockImages[0][0] = Platform.loadImage("/b1.png");
    blockImages[0][1] = Platform.loadImage("/b2.png");
    blockImages[0][2] = Platform.loadImage("/b3.png");
    blockImages[0][3] = Platform.loadImage("/b4.png");
    blockImages[0][4] = Platform.loadImage("/b5.png");
    
    blockImages[1][0] = Platform.loadImage("/r1.png");
    blockImages[1][1] = Platform.loadImage("/r2.png");
    blockImages[1][2] = Platform.loadImage("/r3.png");
    blockImages[1][3] = Platform.loadImage("/r4.png");
    blockImages[1][4] = Platform.loadImage("/r5.png");
    
    // Cell size comes from the base tile, and the half sizes mark the square centres that pieces
    // and trails are drawn through. configureScreen reads cellW, so it has to come after these
    // lines.
    BoardConfig.cellW = baseImage.getWidth();
    BoardConfig.cellH = baseImage.getHeight();
    BoardConfig.offsetX = (BoardConfig.cellW >> 1);
    BoardConfig.offsetY = (BoardConfig.cellH >> 1);
    configureScreen();
    
    // Allocated only after configureScreen, because the rotated layout changes cols and rows. Each
    // square starts with a single entry.
    cells = new int[BoardConfig.cols][BoardConfig.rows][1];
    
    // Starts on the level choice screen with two spare lives, no score and level 1.
    state = 0;
    lives = 2;
    score = 0;
    level = 1;
    return true;
  }
  
  /**
   * Rebuilds every per-level array from BoardConfig.levelData[level - 1] and enters play with
   * state 1 and phase 0. Ghosts, bursts, blasts, doubled trails and crash timers all start fresh.
   */
  public final void resetLevel()
  {
    phase = 0;
    timeUsed = 0L;
    levelDone = false;
    backgroundImage = null;
    // Backgrounds repeat every five levels, for example level 7 gives (7 - 1) % 5 + 1 = 2.
    backgroundImage = Platform.loadImage(new StringBuffer().append("/background").append((level - 1) % 5 + 1).append(".png").toString());
    
    int pieceCount = 0;
    ghosts = 0;
    bursts = null;
    // border cells are walls (999), inner cells start empty (-1)
    for (int x = 0; x < BoardConfig.cols; x++) {
      for (int y = 0; y < BoardConfig.rows; y++) {
        if ((x == 0) || (y == 0) || (x == BoardConfig.cols - 1) || (y == BoardConfig.rows - 1))
          cells[x][y][0] = 999;
        else
          cells[x][y][0] = -1;
      }
    }
    // level entries of type 101 are items, all others are pieces
    for (int n = 0; n < BoardConfig.levelData[(level - 1)].length; n++) {
      if (BoardConfig.levelData[(level - 1)][n][0] != 101) {
        pieceCount++;
      }
    }
    // The first pieceCount entries are copied as pieces and the remaining entries as items, so
    // level data has to list all pieces before any type-101 entry.
    pieces = null;
    pieces = new int[pieceCount][BoardConfig.levelData[(level - 1)][0].length];
    
    ghostForm = null;
    ghostForm = new boolean[pieceCount];
    ghostStart = new long[pieceCount];
    decided = new boolean[pieceCount];
    for (int p = 0; p < pieceCount; p++) {
      ghostForm[p] = false;
      decided[p] = true;
      ghostStart[p] = 0L;
      for (int f = 0; f < BoardConfig.levelData[(level - 1)][p].length; f++) {
        if (BoardConfig.mirror)
        {
          // rotated layout: swap x/y and the matching directions
          if (f == 1) {
            // Directions 0 and 1 swap, as do 2 and 3, because transposing the board turns +x into
            // +y and -x into -y.
            switch (BoardConfig.levelData[(level - 1)][p][f])
            {
            case 0: 
              pieces[p][f] = 1;
              break;
            case 1: 
              pieces[p][f] = 0;
              break;
            case 2: 
              pieces[p][f] = 3;
              break;
            case 3: 
              pieces[p][f] = 2;
            }
          } else if (f == 2) {
            pieces[p][f] = BoardConfig.levelData[(level - 1)][p][3];
          } else if (f == 3) {
            pieces[p][f] = BoardConfig.levelData[(level - 1)][p][2];
          } else {
            pieces[p][f] = BoardConfig.levelData[(level - 1)][p][f];
          }
        } else {
          pieces[p][f] = BoardConfig.levelData[(level - 1)][p][f];
        }
      }
    }
    // The player's turn-chance field doubles as the time limit in seconds, so a value of 90 gives
    // 90000 ms.
    timeLimit = (1000 * pieces[0][5]);
    
    bonusTime = 0L;
    items = null;
    bonusSlots = null;
    // When a level has no items, items and bonusSlots stay null, and every method that reads them
    // checks for that.
    if (BoardConfig.levelData[(level - 1)].length > pieceCount) {
      items = new int[BoardConfig.levelData[(level - 1)].length - pieceCount][BoardConfig.levelData[(level - 1)][pieceCount].length];
      bonusSlots = new int[BoardConfig.levelData[(level - 1)].length - pieceCount][5];
      for (int n = pieceCount; n < BoardConfig.levelData[(level - 1)].length; n++) {
        // Every blast slot starts idle with no owner.
        bonusSlots[(n - pieceCount)][0] = 0;
        bonusSlots[(n - pieceCount)][1] = -1;
        bonusSlots[(n - pieceCount)][2] = -1;
        bonusSlots[(n - pieceCount)][3] = -1;
        bonusSlots[(n - pieceCount)][4] = -1;
        for (int f = 0; f < BoardConfig.levelData[(level - 1)][pieceCount].length; f++) {
          if (BoardConfig.mirror)
          {
            if (f == 2) {
              items[(n - pieceCount)][f] = BoardConfig.levelData[(level - 1)][n][3];
            } else if (f == 3) {
              items[(n - pieceCount)][f] = BoardConfig.levelData[(level - 1)][n][2];
            } else {
              items[(n - pieceCount)][f] = BoardConfig.levelData[(level - 1)][n][f];
            }
          } else {
            items[(n - pieceCount)][f] = BoardConfig.levelData[(level - 1)][n][f];
          }
        }
        // Item squares are marked 101 so that a piece can move onto them and collectItem is
        // triggered.
        cells[items[(n - pieceCount)][2]][items[(n - pieceCount)][3]][0] = 101;
      }
    }
    spriteIndex = null;
    spriteIndex = new int[pieces.length];
    moveTimers = null;
    moveTimers = new int[pieces.length];
    pieceModes = new int[pieces.length];
    pieceDirs = new int[pieces.length];
    for (int p = 0; p < pieces.length; p++) {
      moveTimers[p] = -1;
      pieceModes[p] = pieces[p][1];
      pieceDirs[p] = pieces[p][1];
      // Each start square holds its piece's index, so other pieces treat it as blocked from the
      // first step.
      cells[pieces[p][2]][pieces[p][3]][0] = p;
    }
    pieceSegments = null;
    pieceSegments = new int[pieceCount][][];
    longTrail = null;
    longTrail = new boolean[pieceCount];
    pieceOffsets = null;
    pieceOffsets = new int[pieceCount][2];
    pieceSpeeds = new int[pieceCount];
    for (int p = 0; p < pieceCount; p++) {
      pieceSpeeds[p] = pieces[p][6];
      pieceOffsets[p][0] = 0;
      pieceOffsets[p][1] = 0;
      longTrail[p] = false;
      int length = pieces[p][4];
      // Only segment 0 starts on the board. The other segments are -1 until shiftTrail moves
      // positions down the trail as the piece moves.
      pieceSegments[p] = new int[length][4];
      for (int seg = 0; seg < length; seg++) {
        if (seg == 0)
        {
          pieceSegments[p][seg][0] = pieces[p][0];
          pieceSegments[p][seg][1] = pieces[p][2];
          pieceSegments[p][seg][2] = pieces[p][3];
          pieceSegments[p][seg][3] = -1;
        }
        else
        {
          pieceSegments[p][seg][0] = -1;
          pieceSegments[p][seg][1] = -1;
          pieceSegments[p][seg][2] = -1;
          pieceSegments[p][seg][3] = -1;
        }
      }
    }
    startDirs = null;
    startDirs = new int[pieces.length];
    for (int p = 0; p < startDirs.length; p++) {
      startDirs[p] = pieces[p][1];
    }
    speedSteps = null;
    speedSteps = new int[BoardConfig.speedValues.length];
    for (int n = 0; n < BoardConfig.speedValues.length; n++) {
      // For example, a speed value of 6 with a 20-pixel base tile gives a step of 6, and with a
      // 30-pixel tile it gives 9.
      speedSteps[n] = (BoardConfig.speedValues[n] * baseImage.getWidth() / 20);
    }
    // The player first heads in its level start direction.
    headDir = startDirs[0];
    state = 1;
    elapsed = 0L;
    startTime = 0L;
    // High-score records 1 onward are reloaded at every level start, one record per table entry.
    for (int n = 0; n < GameCore.highScores.length; n++) {
      GameCore.instance.loadDataRecord(1 + n);
    }
  }
  
  /**
   * Inserts newScore into the descending high-score table when it beats the fifth entry, dropping
   * the lowest. For example, [50, 40, 30, 20, 10] with 35: the first loop keeps 50 and 40 and sets
   * insertAt to 2, and the second loop fills from the end, giving [50, 40, 35, 30, 20]. An equal
   * score is not greater, so the new score goes ahead of it.
   */
  public static void recordScore(int newScore)
  {
    if (newScore > GameCore.highScores[4])
    {
      int[] ranked = new int[GameCore.highScores.length];
      int insertAt = 0;
      for (int n = 0; n < GameCore.highScores.length; n++) {
        if (GameCore.highScores[n] > newScore)
        {
          ranked[n] = GameCore.highScores[n];
          insertAt = n + 1;
        }
      }
      for (int n = GameCore.highScores.length - 1; n >= insertAt; n--) {
        if (n == insertAt) {
          ranked[n] = newScore;
        } else {
          ranked[n] = GameCore.highScores[(n - 1)];
        }
      }
      GameCore.highScores = ranked;
    }
  }
  
  /**
   * Directions are 0 = +x, 1 = +y, 2 = -x, 3 = -y. During play (state 1, phase > 1), a key against
   * the piece's current direction keeps headDir and lowers the speed index. A key in that direction
   * raises it, up to speedSteps.length - 1. A perpendicular key only turns. The player can
   * therefore never reverse into its own trail.
   */
  public final void handleKey(int key)
  {
    if (state == -1) {
      return;
    }
    switch (key)
    {
    // Key codes 19 and 102 steer toward -x. While the piece moves on y, a pending request for +x
    // blocks a switch to -x until the next square centre applies it.
    case 19: 
    case 102: 
      if ((state == 1) && (phase > 1)) {
        if (pieceDirs[0] == 0)
        {
          headDir = 0;
          if (pieceSpeeds[0] > 0) {
            pieceSpeeds[0] -= 1;
          }
        }
        else if (pieceDirs[0] == 2)
        {
          if (pieceSpeeds[0] < speedSteps.length - 1) {
            pieceSpeeds[0] += 1;
          }
        }
        else if ((headDir != 0) && (pieceDirs[0] != 0)) {
          headDir = 2;
        }
      }
      break;
    // Key codes 20 and 104 steer toward +x, mirroring the case above.
    case 20: 
    case 104: 
      if ((state == 1) && (phase > 1)) {
        if (pieceDirs[0] == 2)
        {
          headDir = 2;
          if (pieceSpeeds[0] > 0) {
            pieceSpeeds[0] -= 1;
          }
        }
        else if (pieceDirs[0] == 0)
        {
          if (pieceSpeeds[0] < speedSteps.length - 1) {
            pieceSpeeds[0] += 1;
          }
        }
        else if ((headDir != 2) && (pieceDirs[0] != 2)) {
          headDir = 0;
        }
      }
      break;
    // Key codes 17 and 116 steer toward -y during play. On the level choice screen they step the
    // level down, wrapping from 1 to BoardConfig.levelCount.
    case 17: 
    case 116: 
      if (state == 0)
      {
        if (level > 1)
          level -= 1;
        else
          level = BoardConfig.levelCount;
      }
      else if ((state == 1) && (phase > 1)) {
        if (pieceDirs[0] == 1)
        {
          headDir = 1;
          if (pieceSpeeds[0] > 0) {
            pieceSpeeds[0] -= 1;
          }
        }
        else if (pieceDirs[0] == 3)
        {
          if (pieceSpeeds[0] < speedSteps.length - 1) {
            pieceSpeeds[0] += 1;
          }
        }
        else if ((headDir != 1) && (pieceDirs[0] != 1)) {
          headDir = 3;
        }
      }
      break;
    // Key codes 18 and 98 steer toward +y during play and step the level up on the level choice
    // screen.
    case 18: 
    case 98: 
      if (state == 0)
      {
        // Down wraps from BoardConfig.levelCount, the highest unlocked level, to level 1.
        if (level < BoardConfig.levelCount) {
          level += 1;
        } else {
          level = 1;
        }
      }
      else if ((state == 1) && (phase > 1)) {
        if (pieceDirs[0] == 3)
        {
          headDir = 3;
          if (pieceSpeeds[0] > 0) {
            pieceSpeeds[0] -= 1;
          }
        }
        else if (pieceDirs[0] == 1)
        {
          if (pieceSpeeds[0] < speedSteps.length - 1) {
            pieceSpeeds[0] += 1;
          }
        }
        else if ((headDir != 3) && (pieceDirs[0] != 3)) {
          headDir = 1;
        }
      }
      break;
    // Key codes 16 and 103 act as select. Between levels they move through the screen states, and
    // during play they spend a ghost and fire a burst.
    case 16: 
    case 103: 
      if ((state == 0) || (state == 6) || (state == 5) || (state == 3) || (state == 4))
      {
        // Out of lives or past the last level: the score joins the table, every record is saved,
        // and lives, score and level are reset before returning to the menu.
        if ((state == 4) || (state == 5)) {
          recordScore(score);
          for (int n = 0; n < GameCore.highScores.length; n++) {
            GameCore.instance.saveDataRecord(1 + n);
          }
          lives = 2;
          score = 0;
          level = 1;
          GameCore.instance.setCurrentScreen(GameCore.mainMenu);
          MazeGame.paused = false;
          GameCore.returnToMenu();
          return;
        }
        if (state == 3)
        {
          // With two spare lives and no score, the third lost life takes lives to -1 and ends the
          // game. Every BoardConfig.pointsPerLife points adds one more chance.
          lives -= 1;
          if (lives + score / BoardConfig.pointsPerLife < 0)
          {
            state = 4;
            return;
          }
        }
        if (state == 6) {
          if (!levelDone)
          {
            // first press adds the remaining time bonus at once
            levelDone = true;
            // Whole seconds left are worth 10 points each, so 12500 ms left adds 120.
            score = (int)(score + (timeLimit - timeUsed) / 1000L * 10L);
            timeUsed = timeLimit;
            return;
          }
          lives = 2;
          // Lives go back to two for each new level, and lives earned from score still count on
          // top through pointsPerLife.
          level += 1;
          if (level > BoardConfig.levelData.length)
          {
            state = 5;
            return;
          }
        }
        // The demo prompt is shown, but the method does not return, so the level below still
        // loads.
        if ((GameCore.demoMode) && (level >= BoardConfig.demoLevelLimit))
        {
          GameCore.state = 2;
          GameCore.instance.setCurrentScreen(MainMenuScreen.instance.buildDemoLimitPrompt());
        }
        // A level listed in BoardConfig.bonusLevels first shows its wrapped message in state 7,
        // over its own background, and the next select press starts it.
        for (int n = 0; n < BoardConfig.bonusLevels.length; n++) {
          if (level == BoardConfig.bonusLevels[n][0])
          {
            levelIndex = n;
            state = 7;
            messages = Form.wrapText(MainMenuScreen.levelMessages[levelIndex], Platform.getCanvasWidth() - 2 * BoardConfig.messageMargin, 1);
            backgroundImage = null;
            backgroundImage = Platform.loadImage(new StringBuffer().append("/background").append((level - 1) % 5 + 1).append(".png").toString());
            
            return;
          }
        }
        resetLevel();
      }
      // These checks run after the block above, so one press that leaves state 7 resets the level
      // and then lands in the state == 1 branch. That branch also puts piece 0 in ghost form if
      // ghosts remain, and fires a held burst.
      if (state == 7)
      {
        resetLevel();
        messages = null;
      }
      // Select after a cleared level opens the time-bonus tally. The state-6 block above has
      // already run, so counting starts only with tick and the next press.
      if (state == 2) {
        state = 6;
      }
      // On the press that has just started a level, resetLevel has set ghosts to 0 and bursts to
      // null, so nothing is spent or fired.
      if (state == 1) {
        // During play, select spends one ghost to put the player piece in ghost form and fires the
        // oldest held burst.
        if (ghosts > 0)
        {
          ghosts -= 1;
          startGhost(0);
        }
        fireBurst();
      }
      break;
    case 13: 
    case 15: 
      // Key codes 13 and 15 leave the level choice screen for the menu, resetting the level to 1.
      if (state == 0)
      {
        level = 1;
        GameCore.instance.setCurrentScreen(GameCore.mainMenu);
        MazeGame.paused = false;
        GameCore.returnToMenu();
        return;
      }
      break;
    case 14: 
      // Key 14 pauses and records when the pause began. A press while already paused does nothing
      // here.
      if (!MazeGame.paused)
      {
        MazeGame.paused = true;
        MazeGame.pauseStart = System.currentTimeMillis();
        return;
      }
      break;
    }
  }
  
  /**
   * Pauses from outside the key handler and also stops the music. tick plays the music again on
   * its next play step once paused is cleared.
   */
  public static void pauseGame()
  {
    MazeGame.paused = true;
    MusicManager.stop();
  }
  
  /**
   * Draws the screen for the current state and then the footer sprite. While paused, it only
   * fetches the renderer and draws nothing.
   */
  public final void paint()
  {
    canvas = Platform.getRenderer();
    if (MazeGame.paused) {
      return;
    }
    switch (state)
    {
    case 0: 
      canvas.setColor(0);
      canvas.setClip(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
      canvas.fillRect(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
      if (MainMenuScreen.titleImage != null) {
        canvas.drawImage(MainMenuScreen.titleImage, Platform.getCanvasWidth() >> 1, 0, 17);
      }
      MenuLoader.drawString(4, GameCore.menuStrings[118], Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) - 10 - 0, 33);
      
      canvas.drawRegion(GameCore.menuSprites[0], 0, 0, GameCore.menuSprites[0].getWidth(), GameCore.menuSprites[0].getHeight() >> 1, 0, Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) + 30 - 15 - 0, 33);
      
      MenuLoader.drawString(1, new StringBuffer().append(GameCore.menuStrings[93]).append(": ").append(level).toString(), Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) + 30 - 0, 3);
      
      canvas.drawRegion(GameCore.menuSprites[0], 0, GameCore.menuSprites[0].getHeight() >> 1, GameCore.menuSprites[0].getWidth(), GameCore.menuSprites[0].getHeight() >> 1, 0, Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) + 30 + 15 - 0, 17);
      
      drawBanner();
      break;
    case 1: 
      canvas.drawImage(backgroundImage, 0, 0, 0);
      // Shifts the origin so the board, cols * cellW wide, is centred across the canvas. Together
      // with the translate by 10 below, the board sits 3 pixels lower. Both shifts are undone
      // before drawStatus so the status bar uses screen coordinates.
      canvas.translate(-(BoardConfig.cellW * BoardConfig.cols - Platform.getCanvasWidth()) >> 1, -7);
      
      canvas.translate(0, 10);
      // Drawing order is grid, blast bands, trails, pieces, then items, so blasts sit under trails
      // and items are drawn on top of everything.
      drawGrid(canvas);
      drawTargets(canvas);
      drawTrails(canvas);
      drawCycles(canvas);
      drawItems(canvas);
      canvas.translate(0, -10);
      
      canvas.translate(BoardConfig.cellW * BoardConfig.cols - Platform.getCanvasWidth() >> 1, 7);
      
      drawStatus(canvas);
      // The two intro phases each show their own text over the board while tick holds them for
      // half a second.
      if (phase == 0) {
        MenuLoader.drawString(4, GameCore.menuStrings[119], Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) - 20, 17);
      }
      else if (phase == 1) {
        MenuLoader.drawString(4, GameCore.menuStrings[120], Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) - 20, 17);
      }
      
      break;
    case 2: 
      canvas.setColor(0);
      canvas.fillRect(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
      if (MainMenuScreen.titleImage != null) {
        canvas.drawImage(MainMenuScreen.titleImage, Platform.getCanvasWidth() >> 1, 0, 17);
      }
      MenuLoader.drawString(4, new StringBuffer().append(GameCore.menuStrings[93]).append(": ").append(level).toString(), Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) - 30, 17);
      
      MenuLoader.drawString(4, GameCore.menuStrings[117], Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) - 10, 17);
      
      break;
    case 3: 
      canvas.setColor(0);
      canvas.fillRect(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
      if (MainMenuScreen.titleImage != null) {
        canvas.drawImage(MainMenuScreen.titleImage, Platform.getCanvasWidth() >> 1, 0, 17);
      }
      MenuLoader.drawString(4, GameCore.menuStrings[124], Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) - 20, 17);
      
      break;
    case 4: 
      canvas.setColor(0);
      canvas.fillRect(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
      MenuLoader.drawString(4, GameCore.menuStrings[103], Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) - 20, 17);
      
      break;
    case 5: 
      canvas.setColor(0);
      canvas.fillRect(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
      if (MainMenuScreen.titleImage != null) {
        canvas.drawImage(MainMenuScreen.titleImage, Platform.getCanvasWidth() >> 1, 0, 17);
      }
      MenuLoader.drawString(4, GameCore.menuStrings[123], Platform.getCanvasWidth() >> 1, (Platform.getCanvasHeight() >> 1) - 20, 17);
      
      break;
    case 6: 
      canvas.setColor(0);
      canvas.fillRect(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
      if (MainMenuScreen.titleImage != null) {
        canvas.drawImage(MainMenuScreen.titleImage, Platform.getCanvasWidth() >> 1, 0, 17);
      }
      MenuLoader.drawString(4, new StringBuffer().append(GameCore.menuStrings[93]).append(": ").append(level).toString(), Platform.getCanvasWidth() >> 1, 20, 17);
      
      MenuLoader.drawString(4, GameCore.menuStrings[117], Platform.getCanvasWidth() >> 1, 40, 17);
      
      MenuLoader.drawString(1, new StringBuffer().append(GameCore.menuStrings[121]).append(": ").toString(), 15, Platform.getCanvasHeight() >> 1, 20);
      
      // Remaining time in the tally. It shrinks as tick or the select key moves timeUsed up to
      // timeLimit.
      MenuLoader.drawString(1, formatTime(timeLimit - timeUsed), Platform.getCanvasWidth() - 15, Platform.getCanvasHeight() >> 1, 24);
      
      MenuLoader.drawString(1, new StringBuffer().append(GameCore.menuStrings[122]).append(":").toString(), 15, (Platform.getCanvasHeight() >> 1) + 20, 20);
      
      MenuLoader.drawString(1, new StringBuffer().append("").append(score).toString(), Platform.getCanvasWidth() - 15, (Platform.getCanvasHeight() >> 1) + 20, 24);
      
      break;
    case 7: 
      drawMessages(canvas);
      break;
    }
    drawFooter(canvas);
  }
  
  private static void drawBanner()
  {
    FontTable.drawGlyph(GameCore.menuSprites[2], GameCore.screenWidth - 0 - GameCore.getSpriteWidth(2) / 5, GameCore.screenHeight - 0 - GameCore.getSpriteHeight(2), 5, 1, 2, 0);
  }
  
  /**
   * Formats milliseconds as two-digit seconds, a colon and two-digit hundredths. For example, 5070
   * gives "05:07" and 65430 gives "65:43". Seconds of 100 or more simply print with more digits.
   */
  private static String formatTime(long millis)
  {
    String seconds;
    if (millis / 1000L < 10L) {
      seconds = new StringBuffer().append("0").append(millis / 1000L).toString();
    } else {
      seconds = new StringBuffer().append("").append(millis / 1000L).toString();
    }
    String hundredths;
    if (millis % 1000L / 10L < 10L) {
      hundredths = new StringBuffer().append("0").append(millis % 1000L / 10L).toString();
    } else {
      hundredths = new StringBuffer().append("").append(millis % 1000L / 10L).toString();
    }
    return new StringBuffer().append(seconds).append(":").append(hundredths).toString();
  }
  
  /**
   * Resets the clip first, because the board and status drawing leave narrower clips set.
   */
  private static void drawFooter(Renderer canvas)
  {
    canvas.setClip(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
    canvas.drawImage(GameCore.menuSprites[1], 1, Platform.getCanvasHeight() - 1, 36);
  }
  
  /**
   * Shows the item sprite for this bonus level's effect code (91 to 93) and the wrapped message
   * lines, starting at y 50 and spaced one font height plus 2 pixels apart. It relies on handleKey
   * having set messages and backgroundImage.
   */
  private void drawMessages(Renderer canvas)
  {
    canvas.drawImage(backgroundImage, 0, 0, 0);
    
    Sprite sp = null;
    switch (BoardConfig.bonusLevels[levelIndex][1])
    {
    case 91: 
      sp = GameCore.bonusSprites[0];
      break;
    case 92: 
      sp = GameCore.bonusSprites[1];
      break;
    case 93: 
      sp = GameCore.bonusSprites[2];
    }
    if (sp != null) {
      if (Platform.getCanvasHeight() < 130) {
        canvas.drawImage(sp, 10, 5, 0);
      } else {
        canvas.drawImage(sp, 10, 10, 0);
      }
    }
    canvas.setColor(65280);
    for (int line = 0; line < messages.length; line++) {
      MenuLoader.drawString(1, messages[line], BoardConfig.messageMargin, 50 + line * (MenuLoader.fontHeight(1) + 2), 0);
    }
  }
  
  /**
   * Draws each active blast as a cross through its centre: a band along its row and a band along
   * its column, each 2 * trailWidths[w] + 1 pixels thick, clipped to the area between the centres
   * of the outermost playable squares. This matches checkCollisions, which hits any piece in that
   * row or column.
   */
  private void drawTargets(Renderer canvas)
  {
    if (items != null) {
      for (int n = 0; n < items.length; n++) {
        if (bonusSlots[n][0] == 1)
        {
          canvas.setColor(13959160);
          canvas.setClip(BoardConfig.cellW + BoardConfig.offsetX - 1, BoardConfig.cellH + BoardConfig.offsetY - 1, (BoardConfig.cols - 3) * BoardConfig.cellW + 1, (BoardConfig.rows - 3) * BoardConfig.cellH + 1);
          
          canvas.fillRect(BoardConfig.cellW + BoardConfig.offsetX, bonusSlots[n][3] * BoardConfig.cellH + BoardConfig.offsetY - 1 - BoardConfig.trailWidths[bonusSlots[n][4]], (BoardConfig.cols - 1) * BoardConfig.cellW - BoardConfig.offsetX - 2, 2 * BoardConfig.trailWidths[bonusSlots[n][4]] + 1);
          
          canvas.fillRect(bonusSlots[n][2] * BoardConfig.cellW + BoardConfig.offsetX - 1 - BoardConfig.trailWidths[bonusSlots[n][4]], BoardConfig.cellH + BoardConfig.offsetY, 2 * BoardConfig.trailWidths[bonusSlots[n][4]] + 1, (BoardConfig.rows - 1) * BoardConfig.cellH - BoardConfig.offsetY - 2);
        }
      }
    }
  }
  
  /**
   * Only codes 91 to 93 are drawn, so an item disappears once collectItem tags it 90.
   */
  private void drawItems(Renderer canvas)
  {
    if (items != null) {
      for (int n = 0; n < items.length; n++) {
        switch (items[n][1])
        {
        case 91: 
          canvas.drawImage(GameCore.bonusSprites[0], items[n][2] * BoardConfig.cellW + BoardConfig.offsetX, items[n][3] * BoardConfig.cellH + BoardConfig.offsetY, 3);
          
          break;
        case 92: 
          canvas.drawImage(GameCore.bonusSprites[1], items[n][2] * BoardConfig.cellW + BoardConfig.offsetX, items[n][3] * BoardConfig.cellH + BoardConfig.offsetY, 3);
          
          break;
        case 93: 
          canvas.drawImage(GameCore.bonusSprites[2], items[n][2] * BoardConfig.cellW + BoardConfig.offsetX, items[n][3] * BoardConfig.cellH + BoardConfig.offsetY, 3);
        }
      }
    }
  }
  
  /**
   * Draws score, remaining time, speed bar, lives and held items in screen coordinates. The
   * console image is left out on canvases under 130 pixels tall.
   */
  private void drawStatus(Renderer canvas)
  {
    canvas.setClip(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
    MenuLoader.drawString(1, new StringBuffer().append(GameCore.menuStrings[122]).append(": ").append(score).toString(), Platform.getCanvasWidth() - 10, 2, 24);
    
    MenuLoader.drawString(1, formatTime(timeLimit - timeUsed), 10, 2, 20);
    
    if (Platform.getCanvasHeight() >= 130) {
      canvas.drawImage(consoleImage, Platform.getCanvasWidth() >> 1, Platform.getCanvasHeight() - BoardConfig.bottomMargin, 33);
    }
    // clip the speed bar to the player's current speed
    canvas.setClip(Platform.getCanvasWidth() - speedImage.getWidth() >> 1, Platform.getCanvasHeight() - BoardConfig.bottomMargin - 15 - speedImage.getHeight(), speedSteps[pieces[0][6]] * speedImage.getWidth() / speedSteps[1], speedImage.getHeight());
    
    // The clip set just above keeps speedSteps[i] / speedSteps[1] of the bar. With steps 3 and 6
    // and a 40-pixel bar, index 0 shows 20 pixels and index 1 shows the whole bar.
    canvas.drawImage(speedImage, Platform.getCanvasWidth() - speedImage.getWidth() >> 1, Platform.getCanvasHeight() - BoardConfig.bottomMargin - 15, 36);
    
    canvas.setClip(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
    
    canvas.drawImage(pointImage, (Platform.getCanvasWidth() >> 1) - 55, Platform.getCanvasHeight() - BoardConfig.bottomMargin - 9, 40);
    
    // Lives shown include score bonuses, so 2 lives and 2500 points at 1000 per life show x4.
    MenuLoader.drawString(1, new StringBuffer().append("x").append(lives + score / BoardConfig.pointsPerLife).toString(), (Platform.getCanvasWidth() >> 1) - 55, Platform.getCanvasHeight() - BoardConfig.bottomMargin - 9, 36);
    
    // Ghost and burst counters use the same position, and the burst counter is drawn last.
    if (ghosts > 0)
    {
      canvas.drawImage(GameCore.bonusSprites[2], (Platform.getCanvasWidth() >> 1) + 55, Platform.getCanvasHeight() - BoardConfig.bottomMargin - 9, 40);
      
      MenuLoader.drawString(1, new StringBuffer().append("X").append(ghosts).toString(), (Platform.getCanvasWidth() >> 1) + 57, Platform.getCanvasHeight() - BoardConfig.bottomMargin - 9, 36);
    }
    if (bursts != null)
    {
      canvas.drawImage(GameCore.bonusSprites[1], (Platform.getCanvasWidth() >> 1) + 55, Platform.getCanvasHeight() - BoardConfig.bottomMargin - 9, 40);
      
      MenuLoader.drawString(1, new StringBuffer().append("X").append(bursts.length).toString(), (Platform.getCanvasWidth() >> 1) + 57, Platform.getCanvasHeight() - BoardConfig.bottomMargin - 9, 36);
    }
  }
  
  /**
   * Tiles the whole board but clips to the rectangle between the centres of column 1 and column
   * cols - 2, and of row 1 and row rows - 2, which are the lines pieces travel on.
   */
  private void drawGrid(Renderer canvas)
  {
    canvas.setClip(BoardConfig.cellW + BoardConfig.offsetX - 1, BoardConfig.cellH + BoardConfig.offsetY - 1, (BoardConfig.cols - 3) * BoardConfig.cellW + 1, (BoardConfig.rows - 3) * BoardConfig.cellH + 1);
    
    for (int x = 0; x < BoardConfig.cols; x++) {
      for (int y = 0; y < BoardConfig.rows; y++) {
        canvas.drawImage(baseImage, x * BoardConfig.cellW, y * BoardConfig.cellH, 0);
      }
    }
  }
  
  /**
   * Only pieces still on the board have their trails drawn. Segment 0 is drawn from the head's
   * position, and slots never filled have shape -1, which matches no case in drawSegment and draws
   * nothing.
   */
  private void drawTrails(Renderer canvas)
  {
    canvas.setClip(0, 0, Platform.getCanvasWidth(), Platform.getCanvasHeight());
    for (int p = 0; p < pieceSegments.length; p++) {
      for (int seg = 0; seg < pieceSegments[p].length; seg++) {
        if (pieces[p][0] != -1) {
          if (seg == 0) {
            drawTrailHead(canvas, p);
          } else {
            drawSegment(canvas, p, seg);
          }
        }
      }
    }
  }
  
  /**
   * Draws a one-third stub of the trail image starting at the edge the head entered through,
   * chosen by pieceModes, so the trail reaches into the head's own square.
   */
  private void drawTrailHead(Renderer canvas, int p)
  {
    canvas.setClip(BoardConfig.cellW + BoardConfig.offsetX - 1, BoardConfig.cellH + BoardConfig.offsetY - 1, (BoardConfig.cols - 3) * BoardConfig.cellW + 1, (BoardConfig.rows - 3) * BoardConfig.cellH + 1);
    
    switch (pieceModes[p])
    {
    case 0: 
    {
      Sprite img = p == 0 ? arrowImages[0][0] : arrowImages[0][1];
      canvas.drawRegion(img, 0, 0, img.getWidth() / 3, img.getHeight(), 0, pieces[p][2] * BoardConfig.cellW, pieces[p][3] * BoardConfig.cellH + BoardConfig.offsetY - 1, 6);
      break;
    }
    case 1: 
    {
      Sprite img = p == 0 ? arrowImages[1][0] : arrowImages[1][1];
      canvas.drawRegion(img, 0, 0, img.getWidth(), img.getHeight() / 3, 0, pieces[p][2] * BoardConfig.cellW + BoardConfig.offsetX - 1, pieces[p][3] * BoardConfig.cellH, 17);
      break;
    }
    case 2: 
    {
      Sprite img = p == 0 ? arrowImages[0][0] : arrowImages[0][1];
      canvas.drawRegion(img, 0, 0, img.getWidth() / 3, img.getHeight(), 0, (pieces[p][2] + 1) * BoardConfig.cellW, pieces[p][3] * BoardConfig.cellH + BoardConfig.offsetY - 1, 10);
      break;
    }
    case 3: 
    {
      Sprite img = p == 0 ? arrowImages[1][0] : arrowImages[1][1];
      canvas.drawRegion(img, 0, 0, img.getWidth(), img.getHeight() / 3, 0, pieces[p][2] * BoardConfig.cellW + BoardConfig.offsetX - 1, (pieces[p][3] + 1) * BoardConfig.cellH, 33);
      break;
    }
    }
  }
  
  /**
   * Draws a stored segment by its shape code. Codes 0 and 1 are straight pieces through the square
   * centre, and each corner pair is drawn as two halves clipped to one side of the centre. The x >
   * 1, x < cols - 2, y > 1 and y < rows - 2 checks skip a half that would point at the border.
   */
  private void drawSegment(Renderer canvas, int p, int seg)
  {
    switch (pieceSegments[p][seg][3]) {
    case 0: 
      canvas.setClip(BoardConfig.cellW + BoardConfig.offsetX - 1, BoardConfig.cellH, (BoardConfig.cols - 3) * BoardConfig.cellW + 1, (BoardConfig.rows - 2) * BoardConfig.cellH);
      
      canvas.drawImage(arrowImages[0][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH + BoardConfig.offsetY - 1, 6);
      
      break;
    case 1: 
      canvas.setClip(BoardConfig.cellW, BoardConfig.cellH + BoardConfig.offsetY - 1, (BoardConfig.cols - 2) * BoardConfig.cellW, (BoardConfig.rows - 3) * BoardConfig.cellH + 1);
      
      canvas.drawImage(arrowImages[1][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW + BoardConfig.offsetX - 1, pieceSegments[p][seg][2] * BoardConfig.cellH, 17);
      
      break;
    // Shapes 2 and 9 join the -x half to the +y half.
    case 2: 
    case 9: 
      if (pieceSegments[p][seg][1] > 1) {
        canvas.setClip(pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH, BoardConfig.offsetX, BoardConfig.cellH);
        
        canvas.drawImage(arrowImages[0][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH + BoardConfig.offsetY - 1, 6);
      }
      if (pieceSegments[p][seg][2] < BoardConfig.rows - 2) {
        canvas.setClip(pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH + BoardConfig.offsetY, BoardConfig.cellW, BoardConfig.cellH);
        
        canvas.drawImage(arrowImages[1][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW + BoardConfig.offsetX - 1, pieceSegments[p][seg][2] * BoardConfig.cellH, 17);
      }
      break;
    // Shapes 3 and 5 join the -x half to the -y half.
    case 3: 
    case 5: 
      if (pieceSegments[p][seg][1] > 1) {
        canvas.setClip(pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH, BoardConfig.offsetX, BoardConfig.cellH);
        
        canvas.drawImage(arrowImages[0][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH + BoardConfig.offsetY - 1, 6);
      }
      if (pieceSegments[p][seg][2] > 1) {
        canvas.setClip(pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH, BoardConfig.cellW, BoardConfig.offsetY);
        
        canvas.drawImage(arrowImages[1][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW + BoardConfig.offsetX - 1, pieceSegments[p][seg][2] * BoardConfig.cellH, 17);
      }
      break;
    // Shapes 4 and 6 join the +x half to the -y half.
    case 4: 
    case 6: 
      if (pieceSegments[p][seg][1] < BoardConfig.cols - 2) {
        canvas.setClip(pieceSegments[p][seg][1] * BoardConfig.cellW + BoardConfig.offsetX, pieceSegments[p][seg][2] * BoardConfig.cellH, BoardConfig.cellW, BoardConfig.cellH);
        
        canvas.drawImage(arrowImages[0][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH + BoardConfig.offsetY - 1, 6);
      }
      if (pieceSegments[p][seg][2] > 1) {
        canvas.setClip(pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH, BoardConfig.cellW, BoardConfig.offsetY);
        
        canvas.drawImage(arrowImages[1][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW + BoardConfig.offsetX - 1, pieceSegments[p][seg][2] * BoardConfig.cellH, 17);
      }
      break;
    // Shapes 7 and 8 join the +x half to the +y half.
    case 7: 
    case 8: 
      if (pieceSegments[p][seg][1] < BoardConfig.cols - 2) {
        canvas.setClip(pieceSegments[p][seg][1] * BoardConfig.cellW + BoardConfig.offsetX, pieceSegments[p][seg][2] * BoardConfig.cellH, BoardConfig.cellW, BoardConfig.cellH);
        
        canvas.drawImage(arrowImages[0][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH + BoardConfig.offsetY - 1, 6);
      }
      if (pieceSegments[p][seg][2] < BoardConfig.rows - 2) {
        canvas.setClip(pieceSegments[p][seg][1] * BoardConfig.cellW, pieceSegments[p][seg][2] * BoardConfig.cellH + BoardConfig.offsetY, BoardConfig.cellW, BoardConfig.cellH);
        
        canvas.drawImage(arrowImages[1][pieceSegments[p][seg][0]], pieceSegments[p][seg][1] * BoardConfig.cellW + BoardConfig.offsetX - 1, pieceSegments[p][seg][2] * BoardConfig.cellH, 17);
      }
      break;
    }
  }
  
  /**
   * Draws each live piece at its square plus pieceOffsets / 12 pixels along its direction. It
   * shows crash frames while the crash timer runs, the lit image when the trail is doubled, and a
   * ghost overlay in ghost form. For example, moving +x at offset 0 in column 4 with 20-pixel
   * cells, the piece is drawn at x = 4 * 20 + 0 + 5 = 85.
   */
  private void drawCycles(Renderer canvas)
  {
    canvas.setClip(0, 0, Platform.getCanvasWidth() + 20, Platform.getCanvasHeight());
    
    for (int p = 0; p < pieces.length; p++) {
      if (pieces[p][0] != -1)
      {
        Sprite img = null;
        if (moveTimers[p] != -1)
        {
          if (p == 0) {
            img = blockImages[0][(moveTimers[p] / 2)];
          } else {
            img = blockImages[1][(moveTimers[p] / 2)];
          }
        } else if (longTrail[p]) {
          img = pieceLitImages[pieces[p][0]][pieceDirs[p]];
        } else {
          img = pieceImages[pieces[p][0]][pieceDirs[p]];
        }
        Sprite ghost = null;
        if (ghostForm[p]) {
          // Pieces in ghost form get a ghost overlay that alternates frames every two ticks.
          if (frameCount % 4 < 2) {
            ghost = ghostFrames[pieces[p][0]][pieceDirs[p]][0];
          } else {
            ghost = ghostFrames[pieces[p][0]][pieceDirs[p]][1];
          }
        }
        switch (pieceDirs[p])
        {
        case 0: 
          canvas.drawImage(img, pieces[p][2] * BoardConfig.cellW + pieceOffsets[p][0] / 12 + 5, pieces[p][3] * BoardConfig.cellH + BoardConfig.offsetY, 3);
          
          if (ghost != null)
            canvas.drawImage(ghost, pieces[p][2] * BoardConfig.cellW + pieceOffsets[p][0] / 12 + 5, pieces[p][3] * BoardConfig.cellH + BoardConfig.offsetY, 3);
          break;
        case 1: 
          canvas.drawImage(img, pieces[p][2] * BoardConfig.cellW + BoardConfig.offsetX, pieces[p][3] * BoardConfig.cellH + pieceOffsets[p][1] / 12 + 5, 3);
          
          if (ghost != null)
            canvas.drawImage(ghost, pieces[p][2] * BoardConfig.cellW + BoardConfig.offsetX, pieces[p][3] * BoardConfig.cellH + pieceOffsets[p][1] / 12 + 5, 3);
          break;
        case 2: 
          canvas.drawImage(img, (pieces[p][2] + 1) * BoardConfig.cellW + pieceOffsets[p][0] / 12 - 5, pieces[p][3] * BoardConfig.cellH + BoardConfig.offsetY, 3);
          
          if (ghost != null)
            canvas.drawImage(ghost, (pieces[p][2] + 1) * BoardConfig.cellW + pieceOffsets[p][0] / 12 - 5, pieces[p][3] * BoardConfig.cellH + BoardConfig.offsetY, 3);
          break;
        case 3: 
          canvas.drawImage(img, pieces[p][2] * BoardConfig.cellW + BoardConfig.offsetX, (pieces[p][3] + 1) * BoardConfig.cellH + pieceOffsets[p][1] / 12 - 5, 3);
          
          if (ghost != null)
            canvas.drawImage(ghost, pieces[p][2] * BoardConfig.cellW + BoardConfig.offsetX, (pieces[p][3] + 1) * BoardConfig.cellH + pieceOffsets[p][1] / 12 - 5, 3);
          break;
        }
      }
    }
  }
  
  /**
   * Sets the shape for the current square from the entry direction (pieceModes) and the exit
   * direction (pieceDirs). Going straight gives 0 or 1. A turn gives one of the corner codes 2 to
   * 9. For example, entering while moving +x and leaving toward +y gives 2, which drawSegment
   * draws as a -x half and a +y half.
   */
  private void chooseSprite(int p)
  {
    switch (pieceModes[p])
    {
    case 0: 
      switch (pieceDirs[p])
      {
      case 0: 
        spriteIndex[p] = 0;
        break;
      case 1: 
        spriteIndex[p] = 2;
        break;
      case 2: 
        spriteIndex[p] = 0;
        break;
      case 3: 
        spriteIndex[p] = 3;
      }
      break;
    case 1: 
      switch (pieceDirs[p])
      {
      case 0: 
        spriteIndex[p] = 4;
        break;
      case 1: 
        spriteIndex[p] = 1;
        break;
      case 2: 
        spriteIndex[p] = 5;
        break;
      case 3: 
        spriteIndex[p] = 1;
      }
      break;
    case 2: 
      switch (pieceDirs[p])
      {
      case 0: 
        spriteIndex[p] = 0;
        break;
      case 1: 
        spriteIndex[p] = 7;
        break;
      case 2: 
        spriteIndex[p] = 0;
        break;
      case 3: 
        spriteIndex[p] = 6;
      }
      break;
    case 3: 
      switch (pieceDirs[p])
      {
      case 0: 
        spriteIndex[p] = 8;
        break;
      case 1: 
        spriteIndex[p] = 1;
        break;
      case 2: 
        spriteIndex[p] = 9;
        break;
      case 3: 
        spriteIndex[p] = 1;
      }
      break;
    }
  }
  
  /**
   * Runs when a piece reaches a square centre. The player takes headDir. Another piece picks a
   * random free direction once per square, weighted by its turn chance.
   */
  private void chooseDirection(int p)
  {
    // The player's speed key takes effect here as well as on entering a square.
    pieces[p][6] = pieceSpeeds[p];
    boolean canRight;
    boolean canLeft;
    boolean canDown;
    boolean canUp;
    // A side is open when the neighbouring square is empty or holds an item. Walls, trails and
    // heads all block it.
    canRight = (cells[(pieces[p][2] + 1)][pieces[p][3]][0] == -1) || (cells[(pieces[p][2] + 1)][pieces[p][3]][0] == 101);
    
    canLeft = (cells[(pieces[p][2] - 1)][pieces[p][3]][0] == -1) || (cells[(pieces[p][2] - 1)][pieces[p][3]][0] == 101);
    
    canDown = (cells[pieces[p][2]][(pieces[p][3] + 1)][0] == -1) || (cells[pieces[p][2]][(pieces[p][3] + 1)][0] == 101);
    
    canUp = (cells[pieces[p][2]][(pieces[p][3] - 1)][0] == -1) || (cells[pieces[p][2]][(pieces[p][3] - 1)][0] == 101);
    
    // avoid running head-on into another piece two cells away
    for (int other = 1; other < pieces.length; other++) {
      if (p != other) {
        if ((pieceDirs[p] == 0) && (pieces[p][2] + 2 == pieces[other][2]) && (pieces[p][3] == pieces[other][3]) && (pieceDirs[other] == 2))
          canRight = false;
        if ((pieceDirs[p] == 2) && (pieces[p][2] - 2 == pieces[other][2]) && (pieces[p][3] == pieces[other][3]) && (pieceDirs[other] == 0))
          canLeft = false;
        if ((pieceDirs[p] == 1) && (pieces[p][2] == pieces[other][2]) && (pieces[p][3] + 2 == pieces[other][3]) && (pieceDirs[other] == 3))
          canDown = false;
        if ((pieceDirs[p] == 3) && (pieces[p][2] == pieces[other][2]) && (pieces[p][3] - 2 == pieces[other][3]) && (pieceDirs[other] == 1))
          canUp = false;
      }
    }
    // The player's direction is whatever was last requested, even toward a blocked square.
    if (p == 0)
    {
      pieceDirs[p] = headDir;
      return;
    }
    // Returns if the piece has already chosen in this square. Without this check, a second call at
    // the same centre would roll again.
    if (decided[p]) {
      return;
    }
    int turnChance = pieces[p][5];
    // With a turn chance of 2, forward and both sides open gives a roll of 0 to 1 for the first
    // side, 2 to 3 for the other, and 4 to 9 for straight on: 20%, 20% and 60%. With only one side
    // open, that side is taken on rolls below 4.
    int roll = Math.abs(new Random().nextInt()) % 10;
    switch (pieceModes[p])
    {
    case 0: 
      if (canRight)
      {
        if ((canDown) && (canUp))
        {
          if (roll < turnChance) {
            pieceDirs[p] = 1;
          } else if ((roll >= turnChance) && (roll < 2 * turnChance)) {
            pieceDirs[p] = 3;
          } else {
            pieceDirs[p] = 0;
          }
        } else if ((!canDown) && (canUp))
        {
          if (roll < 2 * turnChance) {
            pieceDirs[p] = 3;
          } else {
            pieceDirs[p] = 0;
          }
        } else if ((canDown) && (!canUp))
        {
          if (roll < 2 * turnChance) {
            pieceDirs[p] = 1;
          } else {
            pieceDirs[p] = 0;
          }
        }
        else {
          pieceDirs[p] = 0;
        }
        
      }
      else if ((canDown) && (canUp))
      {
        if (roll < 5) {
          pieceDirs[p] = 1;
        } else {
          pieceDirs[p] = 3;
        }
      } else if ((!canDown) && (canUp))
        pieceDirs[p] = 3;
      else if ((canDown) && (!canUp)) {
        pieceDirs[p] = 1;
      }
      break;
    case 1: 
      if (canDown)
      {
        if ((canRight) && (canLeft))
        {
          if (roll < turnChance) {
            pieceDirs[p] = 0;
          } else if ((roll >= turnChance) && (roll < 2 * turnChance)) {
            pieceDirs[p] = 2;
          } else {
            pieceDirs[p] = 1;
          }
        } else if ((!canRight) && (canLeft))
        {
          if (roll < 2 * turnChance) {
            pieceDirs[p] = 2;
          } else {
            pieceDirs[p] = 1;
          }
        } else if ((canRight) && (!canLeft))
        {
          if (roll < 2 * turnChance) {
            pieceDirs[p] = 0;
          } else {
            pieceDirs[p] = 1;
          }
        }
        else {
          pieceDirs[p] = 1;
        }
        
      }
      else if ((canRight) && (canLeft))
      {
        if (roll < 5) {
          pieceDirs[p] = 0;
        } else {
          pieceDirs[p] = 2;
        }
      } else if ((!canRight) && (canLeft))
        pieceDirs[p] = 2;
      else if ((canRight) && (!canLeft)) {
        pieceDirs[p] = 0;
      }
      break;
    case 2: 
      if (canLeft)
      {
        if ((canDown) && (canUp))
        {
          if (roll < turnChance) {
            pieceDirs[p] = 1;
          } else if ((roll >= turnChance) && (roll < 2 * turnChance)) {
            pieceDirs[p] = 3;
          } else {
            pieceDirs[p] = 2;
          }
        } else if ((!canDown) && (canUp))
        {
          if (roll < 2 * turnChance) {
            pieceDirs[p] = 3;
          } else {
            pieceDirs[p] = 2;
          }
        } else if ((canDown) && (!canUp))
        {
          if (roll < 2 * turnChance) {
            pieceDirs[p] = 1;
          } else {
            pieceDirs[p] = 2;
          }
        }
        else {
          pieceDirs[p] = 2;
        }
        
      }
      else if ((canDown) && (canUp))
      {
        if (roll < 5) {
          pieceDirs[p] = 1;
        } else {
          pieceDirs[p] = 3;
        }
      } else if ((!canDown) && (canUp))
        pieceDirs[p] = 3;
      else if ((canDown) && (!canUp)) {
        pieceDirs[p] = 1;
      }
      break;
    case 3: 
      if (canUp)
      {
        if ((canRight) && (canLeft))
        {
          if (roll < turnChance) {
            pieceDirs[p] = 0;
          } else if ((roll >= turnChance) && (roll < 2 * turnChance)) {
            pieceDirs[p] = 2;
          } else {
            pieceDirs[p] = 3;
          }
        } else if ((!canRight) && (canLeft))
        {
          if (roll < 2 * turnChance) {
            pieceDirs[p] = 2;
          } else {
            pieceDirs[p] = 3;
          }
        } else if ((canRight) && (!canLeft))
        {
          if (roll < 2 * turnChance) {
            pieceDirs[p] = 0;
          } else {
            pieceDirs[p] = 3;
          }
        }
        else {
          pieceDirs[p] = 3;
        }
        
      }
      else if ((canRight) && (canLeft))
      {
        if (roll < 5) {
          pieceDirs[p] = 0;
        } else {
          pieceDirs[p] = 2;
        }
      } else if ((!canRight) && (canLeft))
        pieceDirs[p] = 2;
      else if ((canRight) && (!canLeft)) {
        pieceDirs[p] = 0;
      }
      break;
    }
    // Marks the choice as made so repeated calls at this centre keep it.
    decided[p] = true;
  }
  
  /**
   * Applies item type 91 (trail growth), 92 (burst) or 93 (ghost) for piece p standing on it. The
   * player gets bursts and ghosts to use later, while other pieces trigger the effect on the spot.
   * The item is then tagged 90 and the cell reclaimed for the piece.
   */
  private void collectItem(int p, int item) {
    if (items != null)
    {
      switch (items[item][1])
      {
      case 91: 
        // doubles the trail length
        if (!longTrail[p])
        {
          longTrail[p] = true;
          // For example, a 5-segment trail becomes 10 slots, with the old five kept in order and
          // five unused ones after them, which shiftTrail fills as the piece moves. A second
          // trail-growth item has no effect.
          int[][] longer = new int[pieces[p][4] * 2][4];
          for (int seg = 0; seg < longer.length; seg++) {
            if (seg < pieces[p][4])
            {
              longer[seg][0] = pieceSegments[p][seg][0];
              longer[seg][1] = pieceSegments[p][seg][1];
              longer[seg][2] = pieceSegments[p][seg][2];
              longer[seg][3] = pieceSegments[p][seg][3];
            }
            else
            {
              longer[seg][0] = -1;
              longer[seg][1] = -1;
              longer[seg][2] = -1;
              longer[seg][3] = -1;
            }
          }
          pieceSegments[p] = longer;
        }
        break;
      case 92: 
        if (p == 0) {
          addBurst();
        } else {
          fireBurstAt(p);
        }
        break;
      case 93: 
        if (p == 0) {
          ghosts += 1;
        } else {
          startGhost(p);
        }
        break;
      }
      // The square that held 101 now holds the piece like any trail square, and only the player
      // scores 100 points for the item.
      items[item][1] = 90;
      cells[pieces[p][2]][pieces[p][3]][0] = p;
      if (p == 0) {
        score += 100;
      }
    }
  }
  
  /**
   * Bursts are kept in pickup order as item indices. fireBurst fires index 0 first.
   */
  private void addBurst()
  {
    if (bursts == null) {
      bursts = new int[1];
      // A burst is recorded as the item under the player, and that item's bonusSlots row becomes
      // the blast when it is fired.
      bursts[0] = findItemIndex(pieces[0][2], pieces[0][3]);
      return;
    }
    // Appends to the end, for example [3] plus item 5 becomes [3, 5].
    int[] grown = new int[bursts.length + 1];
    for (int n = 0; n < grown.length; n++) {
      if (n == grown.length - 1) {
        grown[n] = findItemIndex(pieces[0][2], pieces[0][3]);
      } else {
        grown[n] = bursts[n];
      }
    }
    bursts = grown;
  }
  
  /**
   * Fires the oldest held burst, then drops it by copying the rest down one place, so [3, 5]
   * becomes [5] and a single entry becomes null.
   */
  private void fireBurst()
  {
    if (bursts == null) {
      return;
    }
    // A fired burst becomes a blast owned by piece 0, centred on the player's current cell, starting
    // at width index 0.
    bonusSlots[bursts[0]][0] = 1;
    bonusSlots[bursts[0]][1] = 0;
    bonusSlots[bursts[0]][2] = pieces[0][2];
    bonusSlots[bursts[0]][3] = pieces[0][3];
    bonusSlots[bursts[0]][4] = 0;
    if (bursts.length == 1) {
      bursts = null;
    }
    else
    {
      int[] rest = new int[bursts.length - 1];
      for (int n = 0; n < rest.length; n++) {
        rest[n] = bursts[(n + 1)];
      }
      bursts = rest;
    }
  }
  
  /**
   * A non-player piece on a burst item fires its blast right away. Owner p protects that piece from
   * its own blast in checkCollisions.
   */
  private void fireBurstAt(int p)
  {
    bonusSlots[findItemIndex(pieces[p][2], pieces[p][3])][0] = 1;
    bonusSlots[findItemIndex(pieces[p][2], pieces[p][3])][1] = p;
    bonusSlots[findItemIndex(pieces[p][2], pieces[p][3])][2] = pieces[p][2];
    bonusSlots[findItemIndex(pieces[p][2], pieces[p][3])][3] = pieces[p][3];
    bonusSlots[findItemIndex(pieces[p][2], pieces[p][3])][4] = 0;
  }
  
  /**
   * Linear search for the item at (x, y). It returns the last match, or -1 when there is none or
   * the level has no items.
   */
  private int findItemIndex(int x, int y) {
    int found = -1;
    if (items != null) {
      for (int n = 0; n < items.length; n++) {
        if ((x == items[n][2]) && (y == items[n][3]))
        {
          found = n;
        }
      }
    }
    return found;
  }
  
  /**
   * Called for piece p on each step it takes inside a square. Every active blast widens by one on
   * each call, so with three pieces moving a blast widens three times per tick. At the last width
   * the blast is switched off, but it still hits pieces on that call.
   */
  private void checkCollisions(int p)
  {
    if (items != null) {
      for (int n = 0; n < bonusSlots.length; n++) {
        if (bonusSlots[n][0] == 1) {
          if (bonusSlots[n][4] < BoardConfig.trailWidths.length - 1) {
            bonusSlots[n][4] += 1;
          } else {
            bonusSlots[n][0] = 0;
          }
          // a piece in the row or column of someone else's blast is hit
          if ((bonusSlots[n][1] != p) && ((pieces[p][2] == bonusSlots[n][2]) || (pieces[p][3] == bonusSlots[n][3])))
          {
            moveTimers[p] = 0;
            // The crash starts at 0 and advanceCrash moves it on at once, so a blast crash runs
            // one step ahead of a square crash.
            advanceCrash(p);
          }
        }
      }
    }
  }

  /**
   * Ghost form is timed from the current elapsed value, and updatePieces ends it after
   * BoardConfig.ghostMillis.
   */
  private void startGhost(int p)
  {
    ghostForm[p] = true;
    ghostStart[p] = elapsed;
  }
  
  /**
   * Puts p in front of the cell's occupants, so cells[x][y][0] is the newest arrival. Only pieces in
   * ghost form share cells.
   */
  private void addOccupant(int p, int x, int y) {
    // For example, a square holding [2] becomes [5, 2] when piece 5 arrives.
    int[] occupants = new int[cells[x][y].length + 1];
    for (int n = 0; n < occupants.length; n++) {
      if (n == 0) {
        occupants[n] = p;
      } else {
        occupants[n] = cells[x][y][(n - 1)];
      }
    }
    cells[x][y] = occupants;
  }
  
  /**
   * Removes the lowest-index entry equal to p by copying the others down one place, so removing 5
   * from [5, 2] leaves [2].
   */
  private void removeOccupant(int p, int x, int y) {
    int index = -1;
    int[] occupants = new int[cells[x][y].length - 1];
    for (int n = cells[x][y].length - 1; n >= 0; n--) {
      if (p == cells[x][y][n]) {
        index = n;
      }
    }
    for (int n = 0; n < occupants.length; n++) {
      if (n < index) {
        occupants[n] = cells[x][y][n];
      } else {
        occupants[n] = cells[x][y][(n + 1)];
      }
    }
    cells[x][y] = occupants;
  }
  
  /**
   * Calls removeOccupant for each entry equal to p found during the scan. Each call replaces the
   * array, so later passes read the shorter one.
   */
  private void removeFromCell(int p, int x, int y) {
    for (int n = 0; n < cells[x][y].length; n++) {
      if (cells[x][y][n] == p)
      {
        removeOccupant(p, x, y);
      }
    }
  }
  
  /**
   * A piece moving into an occupied non-item cell crashes whatever piece sits there, unless the
   * mover is in ghost form and the cell is not a wall. The mover itself keeps going.
   */
  private void crashPiecesAt(int x, int y) {
    // Starts the crash of every live piece whose head is at (x, y). Callers have already moved the
    // mover's head there, so the mover is always among them. A piece whose trail, rather than its
    // head, fills the square is not matched.
    for (int p = 0; p < pieces.length; p++) {
      if ((pieces[p][0] != -1) && (pieces[p][2] == x) && (pieces[p][3] == y))
      {
        moveTimers[p] = 0;
      }
    }
  }
  
  /**
   * Advances every live piece by one step, recounts activeCount and ends expired ghost forms.
   * Inside a square a piece only moves its offset. At the far edge it enters the next square,
   * handles whatever is there, and shifts its trail.
   */
  private void updatePieces()
  {
    activeCount = 0;
    for (int p = 0; p < pieces.length; p++) {
      // Ghost form lasts BoardConfig.ghostMillis milliseconds of elapsed game time, because elapsed
      // grows by 50 per tick.
      if ((ghostForm[p]) && (elapsed - ghostStart[p] > BoardConfig.ghostMillis)) {
        ghostForm[p] = false;
      }
      if ((pieces[p][0] != -1) && (pieces[p][0] != 101))
      {
        if (p != 0) {
          activeCount += 1;
        }
        switch (pieceDirs[p])
        {
        case 0: 
          if (moveTimers[p] == -1)
          {
            if (pieceOffsets[p][0] == 0)
            {
              chooseDirection(p);
              chooseSprite(p);
            }
            // With 20-pixel cells offsetX is 10, so the limit is 120. At step 6 the piece goes
            // from -120 to the centre in 20 steps and reaches 120 in 20 more, then enters the next
            // square on the following step.
            if (pieceOffsets[p][0] < BoardConfig.offsetX * 12)
            {
              pieceOffsets[p][0] += speedSteps[pieces[p][6]];
              checkCollisions(p);
            }
            else
            {
              // Entering the next square applies the requested speed and lets a non-player piece
              // choose again at the next centre.
              pieces[p][6] = pieceSpeeds[p];
              decided[p] = false;
              // The shape for the cell just left is written into segment 0 before shiftTrail
              // copies it one place down the trail.
              pieceSegments[p][0][3] = spriteIndex[p];
              // The offset restarts at the far side so the drawn position does not jump: column x
              // at +offsetX*12 and column x+1 at -offsetX*12 give the same pixel.
              pieceOffsets[p][0] = (-BoardConfig.offsetX * 12);
              pieces[p][2] += 1;
              // In the new square, an empty square is claimed and an item is collected. A ghost
              // shares any non-wall square, and anything else starts the crash of every head
              // there, including the mover's.
              if (cells[pieces[p][2]][pieces[p][3]][0] != -1)
              {
                if (cells[pieces[p][2]][pieces[p][3]][0] == 101) {
                  collectItem(p, findItemIndex(pieces[p][2], pieces[p][3]));
                } else if ((ghostForm[p]) && (cells[pieces[p][2]][pieces[p][3]][0] != 999)) {
                  addOccupant(p, pieces[p][2], pieces[p][3]);
                } else {
                  crashPiecesAt(pieces[p][2], pieces[p][3]);
                }
              }
              else {
                cells[pieces[p][2]][pieces[p][3]][0] = p;
              }
              shiftTrail(p);
              // pieceModes catches up with the direction now taken, ready for chooseSprite in the
              // new square.
              pieceModes[p] = pieceDirs[p];
            }
          } else {
            advanceCrash(p);
          }
          
          break;
        // Same as the +x case, moving +y on the y offset.
        case 1: 
          if (moveTimers[p] == -1)
          {
            if (pieceOffsets[p][1] == 0)
            {
              chooseDirection(p);
              chooseSprite(p);
            }
            if (pieceOffsets[p][1] < BoardConfig.offsetX * 12)
            {
              pieceOffsets[p][1] += speedSteps[pieces[p][6]];
              checkCollisions(p);
            }
            else
            {
              pieces[p][6] = pieceSpeeds[p];
              decided[p] = false;
              pieceSegments[p][0][3] = spriteIndex[p];
              pieceOffsets[p][1] = (-BoardConfig.offsetX * 12);
              pieces[p][3] += 1;
              if (cells[pieces[p][2]][pieces[p][3]][0] != -1)
              {
                if (cells[pieces[p][2]][pieces[p][3]][0] == 101) {
                  collectItem(p, findItemIndex(pieces[p][2], pieces[p][3]));
                } else if ((ghostForm[p]) && (cells[pieces[p][2]][pieces[p][3]][0] != 999)) {
                  addOccupant(p, pieces[p][2], pieces[p][3]);
                } else {
                  crashPiecesAt(pieces[p][2], pieces[p][3]);
                }
              }
              else {
                cells[pieces[p][2]][pieces[p][3]][0] = p;
              }
              
              shiftTrail(p);
              pieceModes[p] = pieceDirs[p];
            }
          }
          else {
            advanceCrash(p);
          }
          
          break;
        // Same pattern toward -x: the offset falls toward -offsetX*12 and restarts at +offsetX*12.
        case 2: 
          if (moveTimers[p] == -1)
          {
            if (pieceOffsets[p][0] == 0)
            {
              chooseDirection(p);
              chooseSprite(p);
            }
            if (pieceOffsets[p][0] > -BoardConfig.offsetX * 12)
            {
              pieceOffsets[p][0] -= speedSteps[pieces[p][6]];
              checkCollisions(p);
            }
            else
            {
              pieces[p][6] = pieceSpeeds[p];
              decided[p] = false;
              pieceSegments[p][0][3] = spriteIndex[p];
              pieceOffsets[p][0] = (BoardConfig.offsetX * 12);
              pieces[p][2] -= 1;
              if (cells[pieces[p][2]][pieces[p][3]][0] != -1)
              {
                if (cells[pieces[p][2]][pieces[p][3]][0] == 101) {
                  collectItem(p, findItemIndex(pieces[p][2], pieces[p][3]));
                } else if ((ghostForm[p]) && (cells[pieces[p][2]][pieces[p][3]][0] != 999)) {
                  addOccupant(p, pieces[p][2], pieces[p][3]);
                } else {
                  crashPiecesAt(pieces[p][2], pieces[p][3]);
                }
              }
              else {
                cells[pieces[p][2]][pieces[p][3]][0] = p;
              }
              
              shiftTrail(p);
              pieceModes[p] = pieceDirs[p];
            }
          } else {
            advanceCrash(p);
          }
          
          break;
        // Same pattern toward -y on the y offset.
        case 3: 
          if (moveTimers[p] == -1)
          {
            if (pieceOffsets[p][1] == 0)
            {
              chooseDirection(p);
              chooseSprite(p);
            }
            if (pieceOffsets[p][1] > -BoardConfig.offsetX * 12)
            {
              pieceOffsets[p][1] -= speedSteps[pieces[p][6]];
              checkCollisions(p);
            }
            else
            {
              pieces[p][6] = pieceSpeeds[p];
              decided[p] = false;
              pieceSegments[p][0][3] = spriteIndex[p];
              pieceOffsets[p][1] = (BoardConfig.offsetX * 12);
              pieces[p][3] -= 1;
              if (cells[pieces[p][2]][pieces[p][3]][0] != -1)
              {
                if (cells[pieces[p][2]][pieces[p][3]][0] == 101) {
                  collectItem(p, findItemIndex(pieces[p][2], pieces[p][3]));
                } else if ((ghostForm[p]) && (cells[pieces[p][2]][pieces[p][3]][0] != 999)) {
                  addOccupant(p, pieces[p][2], pieces[p][3]);
                } else {
                  crashPiecesAt(pieces[p][2], pieces[p][3]);
                }
              }
              else {
                cells[pieces[p][2]][pieces[p][3]][0] = p;
              }
              
              shiftTrail(p);
              pieceModes[p] = pieceDirs[p];
            }
          }
          else {
            advanceCrash(p);
          }
          
          break;
        }
      }
    }
  }
  
  /**
   * Moves the trail on by one square. The oldest segment's square is freed, or p is taken out of
   * it if the square is shared. Each segment moves one slot toward the tail, and segment 0 takes
   * the head's new position. Shape codes move with them, so segment 1 gets the shape just written
   * into segment 0. With three segments, [A, B, C] becomes [new, A, B] and C's square is freed.
   */
  private void shiftTrail(int p)
  {
    // A new array on each call, so freed squares never share one array that a later cells[x][y][0]
    // write would change for all of them.
    int[] empty = { -1 };
    if (longTrail[p])
    {
      // Nothing is freed until the trail has filled its last slot.
      if (pieceSegments[p][(2 * pieces[p][4] - 1)][0] != -1) {
        if (cells[pieceSegments[p][(2 * pieces[p][4] - 1)][1]][pieceSegments[p][(2 * pieces[p][4] - 1)][2]].length > 1)
        {
          removeOccupant(p, pieceSegments[p][(2 * pieces[p][4] - 1)][1], pieceSegments[p][(2 * pieces[p][4] - 1)][2]);
        }
        else
        {
          cells[pieceSegments[p][(2 * pieces[p][4] - 1)][1]][pieceSegments[p][(2 * pieces[p][4] - 1)][2]] = empty; }
      }
      for (int seg = 2 * pieces[p][4] - 1; seg >= 0; seg--)
      {
        if (seg == 0)
        {
          pieceSegments[p][seg][0] = pieces[p][0];
          pieceSegments[p][seg][1] = pieces[p][2];
          pieceSegments[p][seg][2] = pieces[p][3];
        }
        else
        {
          pieceSegments[p][seg][0] = pieceSegments[p][(seg - 1)][0];
          pieceSegments[p][seg][1] = pieceSegments[p][(seg - 1)][1];
          pieceSegments[p][seg][2] = pieceSegments[p][(seg - 1)][2];
          pieceSegments[p][seg][3] = pieceSegments[p][(seg - 1)][3];
        }
      }
    }
    else
    {
      if (pieceSegments[p][(pieces[p][4] - 1)][0] != -1) {
        if (cells[pieceSegments[p][(pieces[p][4] - 1)][1]][pieceSegments[p][(pieces[p][4] - 1)][2]].length > 1)
        {
          removeOccupant(p, pieceSegments[p][(pieces[p][4] - 1)][1], pieceSegments[p][(pieces[p][4] - 1)][2]);
        }
        else
        {
          cells[pieceSegments[p][(pieces[p][4] - 1)][1]][pieceSegments[p][(pieces[p][4] - 1)][2]] = empty;
        }
      }
      for (int seg = pieces[p][4] - 1; seg >= 0; seg--)
      {
        if (seg == 0)
        {
          pieceSegments[p][seg][0] = pieces[p][0];
          pieceSegments[p][seg][1] = pieces[p][2];
          pieceSegments[p][seg][2] = pieces[p][3];
        }
        else
        {
          pieceSegments[p][seg][0] = pieceSegments[p][(seg - 1)][0];
          pieceSegments[p][seg][1] = pieceSegments[p][(seg - 1)][1];
          pieceSegments[p][seg][2] = pieceSegments[p][(seg - 1)][2];
          pieceSegments[p][seg][3] = pieceSegments[p][(seg - 1)][3];
        }
      }
    }
  }
  
  /**
   * Once the timer passes 8, the player pauses the game for 300 ms and moves to state 3, while any
   * other piece is marked removed. Every square holding p is then cleared, including its whole
   * trail. A crash started at 0 is removed on its tenth call.
   */
  private void advanceCrash(int p)
  {
    // after the crash animation the piece is removed from the board
    if (moveTimers[p] > 8)
    {
      if (p == 0) {
        Platform.sleep(300);
        state = 3;
      } else {
        pieces[p][0] = -1;
      }
      for (int x = 0; x < BoardConfig.cols; x++) {
        for (int y = 0; y < BoardConfig.rows; y++) {
          if (cells[x][y].length > 1) {
            for (int n = 0; n < cells[x][y].length; n++) {
              removeFromCell(p, x, y);
            }
          } else if (cells[x][y][0] == p) {
            cells[x][y][0] = -1;
          }
        }
      }
    }
    // The timer also rises on the step that removes the piece.
    moveTimers[p] += 1;
  }
  
  /**
   * One game step. During play it runs the two half-second intro phases, then advances game time,
   * moves every piece and checks for timeout and level end. In state 6 it counts remaining time
   * into the score. Exceptions are printed rather than passed to the caller.
   */
  public final void tick()
  {
    try
    {
      if (state == 1) {
        if (!MazeGame.paused) {
          // Music plays during play and stops in every other state.
          MusicManager.play(2, true);
        } else {
          MusicManager.stop();
        }
        if (phase == 0)
        {
          Platform.requestRepaint();
          Platform.sleep(500);
          phase = 1;
          return;
        }
        if (phase == 1)
        {
          Platform.requestRepaint();
          Platform.sleep(500);
          phase = 2;
          return;
        }
        // Game time, not wall time: each step adds 50 ms however long it took.
        elapsed += 50L;
        frameCount += 1;
        
        timeUsed = (elapsed - startTime);
        updatePieces();
        // Running out of time loses a life through state 3, just as a player crash does.
        if (timeUsed > timeLimit)
        {
          state = 3;
          timeUsed = timeLimit;
        }
        // The level ends when no other piece remains. If the player is still mid-crash at that
        // moment, the life is lost instead.
        if (activeCount == 0)
        {
          if (moveTimers[0] != -1)
          {
            state = 3;
          }
          else
          {
            // Clearing the highest unlocked level unlocks the next, as long as more levels exist,
            // and saves record 0. For example, with levelCount 3, clearing level 3 of 10 sets it
            // to 4.
            if (level >= BoardConfig.levelCount) {
              if (BoardConfig.levelCount < BoardConfig.levelData.length)
                BoardConfig.levelCount = (level + 1);
              GameCore.instance.saveDataRecord(0);
            }
            state = 2;
          }
        }
      } else {
        MusicManager.stop();
      }
      // Each step moves one second of remaining time into the score at 10 points. For example,
      // 12000 ms left gives 120 points over 12 steps, and the 13th step sets levelDone. A part
      // second left still earns a full 10 points.
      if (state == 6)
      {
        if (!levelDone) {
          if (timeLimit > timeUsed)
          {
            timeUsed += 1000L;
            score += 10;
          }
          else
          {
            timeUsed = timeLimit;
            levelDone = true;
          }
        }
      }
      Platform.requestRepaint();
    }
    catch (Exception exception) {
      System.out.println(new StringBuffer().append("run = ").append(exception.toString()).toString());
    }
  }
}
