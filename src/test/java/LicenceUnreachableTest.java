/*
 * Points the licence check at a port that was free a moment before, so that nothing answers, and
 * expects a connection-failed alert and the MIDlet to be destroyed.
 */
import java.net.ServerSocket;

import org.junit.Test;

public class LicenceUnreachableTest extends HostedGame {
  @Test
  public void noServerShowsConnectionFailedAndStopsTheGame() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    launch(jad("unreachable", "EnableMRC: ON", "MRC-URL: http://127.0.0.1:" + port + "/check?game=1", "CarrierDeviceId: 5551234"));
    dismissLicence("connection failed");
    waitFor("the MIDlet to be destroyed", HostedGame::destroyed, 5000);
  }
}
