/*
 * Checks that both the clear key and the Exit entry open the exit prompt, that its right soft key
 * returns to the start menu, and that its left soft key destroys the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ExitTest extends HostedGame {
  @Test
  public void clearKeyAndExitAskFirstAndYesDestroysTheMidlet() {
    startToMenu();
    press(CLEAR);
    assertArrayEquals(new String[] {"Exit game?"}, entries(GameCore.currentScreen));
    press(RIGHT_SOFT);
    assertEquals(GameCore.mainMenu, GameCore.currentScreen);
    choose("Exit");
    assertArrayEquals(new String[] {"Exit game?"}, entries(GameCore.currentScreen));
    press(LEFT_SOFT);
    waitFor("the MIDlet to be destroyed", HostedGame::destroyed, 5000);
  }
}
