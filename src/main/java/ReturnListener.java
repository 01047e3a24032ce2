/*
 * Any command on the alert returns the display to the game canvas, which ends the wait in
 * Platform.showLicense.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ReturnListener implements CommandListener {
  public final void commandAction(Command command, Displayable display) {
    RaceOfDeath.display.setCurrent(RaceOfDeath.gameCanvas);
  }
}
