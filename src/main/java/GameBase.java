/**
 * Common base of the screen flow (GameCore) and the race (MazeGame).
 */
public abstract class GameBase {
  /** Set by the start menu when a game is started from it. */
  public boolean newGameFlag;
  /** Milliseconds the race spent in the pause menu; GameCore.resumeFromPause adds to it. */
  public long pausedTime;
}
