/*
 * Starts the game and answers the sound prompt with the left soft key, then checks that music is
 * enabled, the main menu plays track 1 and playback goes through SoundPlayer.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SoundPromptTest extends HostedGame {
  @Test
  public void yesTurnsMusicOnAndTheMenuPlaysItsTrack() {
    start("RaceOfDeath.jad");
    press(LEFT_SOFT);
    waitFor("the start menu", () -> GameCore.currentScreen == GameCore.mainMenu, 5000);
    assertTrue(MusicManager.enabled);
    waitFor("the menu music", () -> MusicManager.currentTrack == 1, 5000);
    assertSame(SoundPlayer.class, MusicManager.player.getClass());
  }
}
