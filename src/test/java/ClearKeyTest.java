/*
 * Checks that the clear key at the first screen, the sound prompt, destroys the MIDlet.
 */
import org.junit.Test;

public class ClearKeyTest extends HostedGame {
  @Test
  public void clearKeyAtTheSoundPromptStopsTheGame() {
    start("RaceOfDeath.jad");
    press(CLEAR);
    waitFor("the MIDlet to be destroyed", HostedGame::destroyed, 5000);
  }
}
