import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RaceOfDeath extends MIDlet {
   public static RaceOfDeath instance;
   public static Display display;
   public static GameCanvas gameCanvas;

   public final void destroyApp(boolean unconditional) {
      GameCanvas.stop();
   }

   public final void pauseApp() {
      if(gameCanvas != null) {
         gameCanvas.hideNotify();
      }

   }

   public final void startApp() {
      instance = this;
      // Display being null marks the first start; a later call resumes after pauseApp, whose
      // hideNotify the canvas must see undone.
      if(display == null) {
         gameCanvas = new GameCanvas();
         display = Display.getDisplay(this);
         gameCanvas.setFullScreenMode(true);
         display.setCurrent(gameCanvas);
         gameCanvas.start();
      } else {
         gameCanvas.showNotify();
      }

   }

}
