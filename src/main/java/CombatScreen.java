import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * One fight, drawn on the GameScreen's graphics and driven by its keys. Enemies come from the
 * right one at a time; the level sets how many come and how strong, fast and quick to strike they
 * are. Fire hits the enemy in reach and knocks it back, left and right move the player, and a
 * step back out of reach makes the enemy begin its strike again.
 */
public class CombatScreen {
   private static final int REACH = 4;

   public int delay;
   private final GameScreen screen;
   private final int level;
   private Sprite player;
   private Sprite enemy;
   private int playerX;
   private int enemyX;
   private int playerStrength;
   private int enemyStrength;
   private int enemiesLeft;
   private int strikeCounter;
   private int cooldown;
   private boolean paused;
   private int result;

   public CombatScreen(GameScreen screen, int level) {
      this.screen = screen;
      this.level = level;
      this.player = screen.getSprite(10);
      this.enemy = screen.getSprite(11);
      this.playerX = screen.layoutX(10);
      this.playerStrength = 20;
      // Level 0 brings 2 enemies, level 5 brings 4.
      this.enemiesLeft = 2 + level / 2;
      this.nextEnemy();
   }

   private void nextEnemy() {
      this.enemyX = this.screen.width - this.enemy.width;
      // 3 + level is also the full strength the enemy's bar is scaled against.
      this.enemyStrength = 3 + this.level;
      this.strikeCounter = 0;
   }

   /**
    * Plays one frame and returns 0 while the fight goes on. Once it is won (13) or lost (1), the
    * result stays on screen for 30 frames and is then returned; quitting a paused fight returns 1
    * at once.
    */
   public char run() {
      int key = this.screen.pressedKey;
      if (this.result != 0) {
         // The result frame is drawn 30 more times; the 31st call returns it.
         if (++this.delay > 30) {
            return (char)this.result;
         }
      } else if (this.paused) {
         if (key == 11) {
            return 1;
         }

         // Any key other than fire or the right soft key keeps the fight paused.
         this.paused = key != 5;
      } else if (key == 11) {
         this.pause();
      } else {
         this.play(key);
      }

      this.draw();
      return 0;
   }

   public void pause() {
      this.paused = true;
   }

   public void dispose() {
      this.player = this.screen.release(this.player);
      this.enemy = this.screen.release(this.enemy);
   }

   private int gap() {
      // The pixels between the player's right edge and the enemy's left edge; never below 0, since
      // neither may pass the other.
      return this.enemyX - this.playerX - this.player.width;
   }

   private void play(int key) {
      if (key == 3) {
         this.playerX = Math.max(0, this.playerX - 8);
      } else if (key == 4) {
         this.playerX = Math.min(this.playerX + 8, this.enemyX - this.player.width);
      }

      // With a cooldown of 2, a fire key held down hits every second frame.
      if (this.cooldown > 0) {
         --this.cooldown;
      }

      if (key == 5 && this.cooldown == 0) {
         this.cooldown = 2;
         if (this.gap() <= REACH) {
            // The knock-back keeps the enemy fully on screen.
            this.enemyX = Math.min(this.enemyX + 6, this.screen.width - this.enemy.width);
            if (--this.enemyStrength == 0) {
               if (--this.enemiesLeft == 0) {
                  this.result = 13;
                  // The winning hit ends the frame, so no strike lands on it.
                  return;
               }

               this.nextEnemy();
            }
         }
      }

      if (this.gap() > REACH) {
         // The enemy closes 2 + level / 3 pixels a frame, stopping at the player's edge.
         this.enemyX = Math.max(this.enemyX - 2 - this.level / 3, this.playerX + this.player.width);
         if (key == 3) {
            this.strikeCounter = 0;
         }
      } else if (++this.strikeCounter >= 16 - this.level) {
         this.strikeCounter = 0;
         // Each strike costs 1 + level / 4; the starting 20 lasts 20 strikes at level 0.
         this.playerStrength = Math.max(0, this.playerStrength - 1 - this.level / 4);
         if (this.screen.vibrateOn) {
            Display.getDisplay(this.screen.midlet).vibrate(200);
         }

         if (this.playerStrength == 0) {
            this.result = 1;
         }
      }

   }

   private void draw() {
      Graphics g = this.screen.graphics;
      g.setColor(0);
      g.fillRect(0, 0, this.screen.width, this.screen.height);
      int floor = this.screen.layoutY(70);
      g.setColor(0x404850);
      g.fillRect(0, floor, this.screen.width, 2);
      this.player.draw(this.playerX, floor - this.player.height, 0, 0);
      this.enemy.draw(this.enemyX, floor - this.enemy.height, 1, 0);
      // the enemy's raised fist in the last frames before it strikes
      if (this.strikeCounter > 11 - this.level) {
         g.setColor(0xffff00);
         g.fillRect(this.enemyX - 4, floor - this.enemy.height + 8, 4, 4);
      }

      // strengths: the player's bar on the left, the enemy's on the right with the enemies left
      g.setColor(0x30a030);
      // 3 pixels per point: the starting 20 draws 60 pixels.
      g.fillRect(4, 4, this.playerStrength * 3, 6);
      g.setColor(0xc03030);
      // A full-strength enemy draws 60 pixels, the same as the player's full bar.
      int enemyBar = this.enemyStrength * 60 / (3 + this.level);
      g.fillRect(this.screen.width - 4 - enemyBar, 4, enemyBar, 6);
      this.screen.drawHeader(null, this.result != 0 ? null : this.screen.getString(this.paused ? 120 : 131), true, 0, false);
      this.screen.drawText("x" + this.enemiesLeft, this.screen.width - 4 - g.getFont().stringWidth("x" + this.enemiesLeft), 12, g, 0xc03030);
      String[] lines = null;
      if (this.result != 0) {
         lines = this.screen.getStrings(this.result == 13 ? 133 : 134, null);
      } else if (this.paused) {
         lines = this.screen.getStrings(132, null);
      }

      for(int i = 0; lines != null && i < lines.length; ++i) {
         this.screen.drawText(lines[i], this.screen.width / 2 - g.getFont().stringWidth(lines[i]) / 2, this.screen.layoutY(30) + i * g.getFont().getHeight(), g, 0xffffff);
      }

   }
}
