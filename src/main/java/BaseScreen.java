import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas under GameScreen: the frame loop, keys, texts, pictures, sound, the saved record and
 * the drawing helpers.
 */
public abstract class BaseScreen extends GameCanvas implements Runnable {
   public final CMIDlet midlet;
   public final Graphics graphics;
   public final int width;
   public final int height;
   // the key pressed since the last frame: 1 up, 2 down, 3 left, 4 right, 5 fire, 10 left soft
   // key, 11 right soft key, 0 none; keyCode is its raw code
   public int pressedKey;
   public int keyCode;
   public boolean soundOn;
   public boolean vibrateOn;
   public boolean running;
   private Hashtable texts;
   private final Hashtable sprites;
   private final Hashtable players;
   private RecordStore store;
   private DataInputStream input;
   private ByteArrayOutputStream output;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;

   public BaseScreen(CMIDlet midlet) {
      // False keeps key events flowing to keyPressed, which is the only place pressedKey and
      // keyCode are set.
      super(false);
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.graphics = this.getGraphics();
      this.sprites = new Hashtable();
      this.players = new Hashtable();
      // Table 0 has to load here: until some table loads, texts is null and getString cannot be
      // used.
      this.applySetting(0);
      // beginFrame clips to these bounds, so they start as the whole screen.
      this.setBounds(0, 0, this.width, this.height);
   }

   public abstract void tick();

   public void start() {
      this.running = true;
      new Thread(this).start();
   }

   /**
    * The frame loop: the game's tick, the picture to the screen, then the key is used up so that
    * one press acts once.
    */
   public void run() {
      while(this.running) {
         // Each frame lasts about 66 ms, near 15 frames a second. A tick of 20 ms sleeps 46 ms; a
         // tick of 70 ms or more still sleeps 1 ms.
         long start = System.currentTimeMillis();
         this.tick();
         // destroyApp may clear running during the tick; that last frame is then not put on
         // screen.
         if (this.running) {
            this.flushGraphics();
         }

         this.pressedKey = 0;
         this.keyCode = 0;
         long rest = 66 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch (InterruptedException e) {
            // An interrupt ends the loop without a further tick.
            return;
         }
      }

   }

   /**
    * Only the last press before a tick counts; a second press in the same frame replaces the
    * first.
    */
   protected void keyPressed(int keyCode) {
      this.keyCode = keyCode;
      // The soft keys -6 and -7 are tested before getGameAction, so they never map to a direction
      // or fire.
      if (keyCode == -6) {
         this.pressedKey = 10;
      } else if (keyCode == -7) {
         this.pressedKey = 11;
      } else if (keyCode == KEY_NUM5) {
         this.pressedKey = 5;
      } else if (keyCode < 0) {
         switch(this.getGameAction(keyCode)) {
         case UP:
            this.pressedKey = 1;
            break;
         case DOWN:
            this.pressedKey = 2;
            break;
         case LEFT:
            this.pressedKey = 3;
            break;
         case RIGHT:
            this.pressedKey = 4;
            break;
         case FIRE:
            this.pressedKey = 5;
            break;
         default:
            this.pressedKey = 0;
         }
      } else {
         this.pressedKey = 0;
      }

   }

   /**
    * Reads text table n, the resource "/text" + n + ".txt": one text a line, its id, a space and
    * the text, in which '|' stands for a line break. A table that is not shipped leaves the
    * current one in use.
    */
   public void applySetting(int n) {
      Hashtable table = new Hashtable();
      try {
         // A table that is not shipped gives a null stream, the reader throws, and the catch below
         // keeps the old table.
         InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream("/text" + n + ".txt"), "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;
         do {
            c = reader.read();
            // End of stream also ends a line, so a last line with no newline is still read.
            if (c == '\n' || c == -1) {
               String text = line.toString();
               int space = text.indexOf(' ');
               // Lines without a space, or starting with one, are skipped. A non-numeric id
               // throws, and the whole new table is dropped.
               if (space > 0) {
                  table.put(Integer.valueOf(text.substring(0, space)), text.substring(space + 1).replace('|', '\n'));
               }

               line.setLength(0);
            } else if (c != '\r') {
               line.append((char)c);
            }
         } while(c != -1);

         reader.close();
         this.texts = table;
      } catch (Exception e) {
         // no such table: keep the one in use
      }

   }

   public String getString(int id) {
      // Null for an id the table lacks; getStrings then cannot split it.
      return (String)this.texts.get(new Integer(id));
   }

   /**
    * Text id split at its line breaks, with args[i] put in place of "%i".
    */
   public String[] getStrings(int id, String[] args) {
      String text = this.getString(id);
      for(int i = 0; args != null && i < args.length; ++i) {
         // Only the first "%i" is replaced, and it is taken as two characters, so only %0 to %9
         // work. "Version %0" with {"9"} gives "Version 9".
         int at = text.indexOf("%" + i);
         if (at >= 0) {
            text = text.substring(0, at) + args[i] + text.substring(at + 2);
         }
      }

      Vector lines = new Vector();
      int start = 0;
      // "a\nb" gives {"a", "b"}; a text ending in '\n' gives an empty last line.
      for(int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
         lines.addElement(text.substring(start, end));
         start = end + 1;
      }

      lines.addElement(text.substring(start));
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Loads picture id, the resource "/" + id + ".png", once: the same object comes back until it
    * is released.
    */
   public Sprite getSprite(int id) {
      Integer key = new Integer(id);
      Sprite sprite = (Sprite)this.sprites.get(key);
      if (sprite == null) {
         try {
            sprite = new Sprite(id, Image.createImage("/" + id + ".png"), this.graphics);
         } catch (IOException e) {
            // A picture that is not shipped is a runtime failure, not a null sprite.
            throw new RuntimeException("picture " + id + ": " + e);
         }

         this.sprites.put(key, sprite);
      }

      return sprite;
   }

   public Sprite release(Sprite sprite) {
      // Only the cached object itself is removed, so releasing a sprite from before clearCache
      // leaves a newer copy cached. Null comes back so callers can write x = release(x).
      if (sprite != null && this.sprites.get(new Integer(sprite.id)) == sprite) {
         this.sprites.remove(new Integer(sprite.id));
      }

      return null;
   }

   public void clearCache() {
      this.sprites.clear();
   }

   public int layoutX(int percent) {
      // Integer percent, rounded down: width 176 at 10 gives 17.
      return this.width * percent / 100;
   }

   public int layoutY(int percent) {
      return this.height * percent / 100;
   }

   public void setBounds(int x, int y, int width, int height) {
      this.clipX = x;
      this.clipY = y;
      this.clipWidth = width;
      this.clipHeight = height;
   }

   public void beginFrame() {
      this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
   }

   /**
    * The soft-key labels: left over the left soft key, right over the right one, null for none;
    * at the bottom of the screen or at the top, margin pixels in from that edge.
    */
   public void drawHeader(String left, String right, boolean bottom, int margin, boolean bold) {
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // At the bottom, with a 14-pixel font, margin 0 and height 208, the labels start at y 194.
      int y = bottom ? this.height - font.getHeight() - margin : margin;
      this.graphics.setFont(font);
      if (left != null) {
         this.drawText(left, 2, y, this.graphics, 0xffffff);
      }

      if (right != null) {
         // The right label ends 2 pixels in from the right edge, as the left one starts 2 pixels
         // in.
         this.drawText(right, this.width - 2 - font.stringWidth(right), y, this.graphics, 0xffffff);
      }

   }

   public void drawText(String text, int x, int y, Graphics g, int colour) {
      g.setColor(colour);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the sprite at x, y, or that far from the middle of the screen on the axes that are
    * centred.
    */
   public void drawSprite(Sprite sprite, int x, int y, boolean centreX, int mirror, boolean centreY, int anchor) {
      if (centreX) {
         // A width of 176 and a sprite 40 wide add 68 to x.
         x += this.width / 2 - sprite.width / 2;
      }

      if (centreY) {
         y += this.height / 2 - sprite.height / 2;
      }

      sprite.draw(x, y, mirror, anchor);
   }

   public void playSound(int id) {
      if (this.soundOn) {
         try {
            Player player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            // isPlaying and stopSound see only the player last stored for an id.
            this.players.put(new Integer(id), player);
            player.start();
         } catch (Exception e) {
            // no audio device: the sound counts as not playing
         }
      }

   }

   public boolean isPlaying(int id) {
      Player player = (Player)this.players.get(new Integer(id));
      return player != null && player.getState() == Player.STARTED;
   }

   public void stopSound(int id) {
      Player player = (Player)this.players.remove(new Integer(id));
      if (player != null) {
         player.close();
      }

   }

   /**
    * True when the record store exists and holds a record, which readByte and readBoolean then
    * read in order.
    */
   public boolean openRecord(String name) {
      try {
         // False: a missing store throws and counts as no saved progress rather than being
         // created.
         this.store = RecordStore.openRecordStore(name, false);
         if (this.store.getNumRecords() > 0) {
            // Only one record is read; commit keeps exactly one in the store.
            this.input = new DataInputStream(new ByteArrayInputStream(this.store.enumerateRecords(null, null, false).nextRecord()));
            return true;
         }
      } catch (Exception e) {
         // no saved progress yet
      }

      return false;
   }

   public int readByte() {
      try {
         return this.input.readByte();
      } catch (IOException e) {
         // Reading past the end of the record gives 0, so a record shorter than the reader expects
         // fills the rest with defaults.
         return 0;
      }
   }

   public boolean readBoolean() {
      try {
         return this.input.readBoolean();
      } catch (IOException e) {
         return false;
      }
   }

   public void closeRecord() {
      try {
         if (this.store != null) {
            this.store.closeRecordStore();
         }
      } catch (Exception e) {
         // already closed
      }

      // Cleared even when closing failed, so the next openRecord starts fresh.
      this.store = null;
      this.input = null;
   }

   public void beginSave() {
      this.output = new ByteArrayOutputStream();
   }

   public void writeByte(int value) {
      // Only the low 8 bits are kept, and readByte reads them signed: 200 comes back as -56.
      this.output.write(value);
   }

   public void writeBoolean(boolean value) {
      this.output.write(value ? 1 : 0);
   }

   /**
    * Stores what was written since beginSave as the one record of the store, in place of the
    * last.
    */
   public void commit(String name) {
      byte[] data = this.output.toByteArray();
      try {
         // Deleting first leaves the new record as the only one. If the add below fails, the old
         // progress is already gone.
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         // nothing saved yet
      }

      try {
         RecordStore saved = RecordStore.openRecordStore(name, true);
         saved.addRecord(data, 0, data.length);
         saved.closeRecordStore();
      } catch (Exception e) {
         System.out.println("progress not saved: " + e);
      }

   }

   /**
    * Leaves the screen ready for the next state after a fight: full-screen clip, no key left over.
    */
   public void finishCombat() {
      this.setBounds(0, 0, this.width, this.height);
      this.beginFrame();
      this.pressedKey = 0;
      this.keyCode = 0;
   }
}
