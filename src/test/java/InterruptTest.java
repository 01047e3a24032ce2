/*
 * Pauses and resumes the MIDlet through the host. Checks that the game comes back on its PAUSED
 * screen with no track playing, and that the right soft key returns to the start menu.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class InterruptTest extends HostedGame {
  @Test
  public void hostPauseShowsPausedAndRightSoftGoesBack() throws Exception {
    startToMenu();
    MIDletBridge.getMIDletAccess().pauseApp();
    pause(500);
    MIDletBridge.getMIDletAccess().startApp();
    // The PAUSED screen is state 7 with mode 6; currentTrack -1 means no track.
    waitFor("the PAUSED screen", () -> GameCore.state == 7 && GameCore.mode == 6, 5000);
    assertEquals(-1, MusicManager.currentTrack);
    press(RIGHT_SOFT);
    waitFor("the menu again", () -> GameCore.state == 2, 3000);
    assertSame(GameCore.mainMenu, GameCore.currentScreen);
  }
}
