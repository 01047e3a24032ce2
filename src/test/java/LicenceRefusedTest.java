/*
 * Starts the game against a local licence server and checks the query it receives: the game from
 * MRC-URL and the CarrierDeviceId as subNo. The alert must say invalid, and the game must then
 * stop with no screen left.
 */
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LicenceRefusedTest extends HostedGame {
  @Test
  public void refusedSubscriptionIsShownAndStopsTheGame() throws Exception {
    HttpServer server = LicenceServer.start(0);
    int port = server.getAddress().getPort();
    launch(jad("licence", "EnableMRC: ON", "MRC-URL: http://127.0.0.1:" + port + "/check?game=1", "CarrierDeviceId: 5551234"));
    dismissLicence("invalid");
    assertEquals("game=1&subNo=5551234", LicenceServer.lastQuery);
    waitFor("the MIDlet to be destroyed", HostedGame::destroyed, 5000);
    assertNull(GameCore.currentScreen);
    server.stop(0);
  }
}
