import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: on the first start it shows the game screen full screen and runs its frame
 * loop.
 */
public class CMIDlet extends MIDlet {
   public GameScreen screen;

   protected void startApp() {
      // startApp runs again after a pause; this keeps one screen and one frame thread.
      if (this.screen == null) {
         this.screen = new GameScreen(this);
         Display.getDisplay(this).setCurrent(this.screen);
         this.screen.start();
      }

   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      // The frame loop stops after its current frame.
      this.screen.running = false;
   }

   public void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
