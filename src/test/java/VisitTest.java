/*
 * Starts the game with descriptor attributes that enable the visit feature, then checks that the
 * main menu gains a Visit entry, No on its dialog returns to the menu, and Yes passes the
 * configured URL to the host as a platform request.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

public class VisitTest extends HostedGame {
  @Test
  public void visitEntryOpensItsDialogAndYesHandsThePageToTheHost() {
    String url = "http://127.0.0.1/visit";
    start(jad("visit", "Visit-Disney-Enable: ON", "Visit-Disney-URL: " + url));
    press(RIGHT_SOFT);
    assertArrayEquals(new String[] {"Play", "Sound", "High scores", "Visit", "Help", "About", "Exit"}, entries(GameCore.currentScreen));
    choose("Visit");
    assertArrayEquals(new String[] {"Visit our site?"}, entries(GameCore.currentScreen));
    press(RIGHT_SOFT);
    assertSame(GameCore.mainMenu, GameCore.currentScreen);
    choose("Visit");
    press(LEFT_SOFT);
    waitFor("the page request", () -> platformRequests.contains(url), 3000);
  }
}
