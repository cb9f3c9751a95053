import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture, drawn on the screen's graphics.
 */
public class Sprite {
   public final int id;
   public final int width;
   public final int height;
   private final Image image;
   private final Graphics graphics;

   public Sprite(int id, Image image, Graphics graphics) {
      this.id = id;
      this.image = image;
      this.graphics = graphics;
      // Read once; drawing always uses the whole picture at this size.
      this.width = image.getWidth();
      this.height = image.getHeight();
   }

   /**
    * Mirror 1 draws the picture flipped left to right. The anchor is a Graphics anchor; 0 is the
    * top left corner.
    */
   public void draw(int x, int y, int mirror, int anchor) {
      // The graphics passed in at construction are used, so a sprite draws only onto the screen
      // that loaded it.
      this.graphics.drawRegion(this.image, 0, 0, this.width, this.height, mirror == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, anchor);
   }
}
