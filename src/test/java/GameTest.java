/*
 * Starts the real CMIDlet in MicroEmulator with record stores held in memory, stops its frame
 * thread, and then plays GameScreen one tick at a time by calling keyPressed and tick itself.
 * Private GameScreen fields such as state, selected and background are read through reflection.
 * The helpers build on each other: until and choose drive the menus, restarted builds a second
 * GameScreen to read back what was saved, and pixels renders the current screen for colour checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Starts the real CMIDlet in MicroEmulator with no window and plays it frame by frame with the
 * phone's key codes, as a player would.
 */
public class GameTest {
   /**
    * Raw codes as the emulated phone sends them; the last test shows -1 to -5 count as up, down,
    * left, right and fire, and -6 and -7 as the soft keys.
    */
   private static final int UP = -1;
   private static final int DOWN = -2;
   private static final int FIRE = -5;
   private static final int LEFT_SOFT = -6;
   private static final int RIGHT_SOFT = -7;

   private CMIDlet midlet;
   private GameScreen screen;

   @Before
   public void start() throws Exception {
      // The descriptor holds only MIDlet-Version, which the About test expects to see as "Version
      // 1.2.3".
      File jad = File.createTempFile("program", ".jad");
      jad.deleteOnExit();
      FileWriter writer = new FileWriter(jad);
      writer.write("MIDlet-Version: 1.2.3\n");
      writer.close();
      org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "CMIDlet", "--propertiesjad", jad.getPath()});
      this.midlet = (CMIDlet)org.microemu.MIDletBridge.getCurrentMIDlet();
      this.screen = this.midlet.screen;
      // the test plays the frames itself
      this.screen.running = false;
      // One loop pass sleeps at most 66 ms, so 200 ms lets the frame thread see running false and
      // leave, and no tick then runs beside the test's own.
      Thread.sleep(200);
   }

   private static Object get(Object owner, String name) {
      try {
         // getDeclaredField on the runtime class finds only fields declared in GameScreen itself,
         // not those inherited from BaseScreen, which the tests reach directly.
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   private int state() {
      // state is a char field, so reflection returns it boxed as a Character.
      return ((Character)get(this.screen, "state")).charValue();
   }

   private int selected() {
      return ((Integer)get(this.screen, "selected")).intValue();
   }

   /**
    * Copies BaseScreen.run without the sleep or flushGraphics: the key is set, one tick runs, and
    * the key is cleared so that one press acts once; 0 means no press.
    */
   private void frame(int key) {
      if (key != 0) {
         this.screen.keyPressed(key);
      }

      this.screen.tick();
      this.screen.pressedKey = 0;
      this.screen.keyCode = 0;
   }

   /** Plays frames with the key held down for each until the game is in the state. */
   private void until(int key, int state) {
      // The cap of 3000 frames turns a state that is never reached into a failed assertion rather
      // than an endless loop; a nonzero key is pressed anew on every frame.
      for(int frame = 0; frame < 3000 && this.state() != state; ++frame) {
         this.frame(key);
      }

      assertEquals(state, this.state());
   }

   /** Moves the main menu's cursor to the entry and chooses it. */
   private void choose(int entry) {
      while(this.selected() != entry) {
         this.frame(this.selected() < entry ? DOWN : UP);
      }

      this.frame(FIRE);
      // The callers check the state only after this extra empty tick.
      this.frame(0);
   }

   /** A new game screen for the MIDlet, past its title frame and the loading of progress. */
   private GameScreen restarted() {
      // Two ticks are enough for the new screen to pass its title frame and load the saved record,
      // so its fields show what was last committed.
      GameScreen restarted = new GameScreen(this.midlet);
      restarted.tick();
      restarted.tick();
      return restarted;
   }

   private int[] pixels() {
      Image image = Image.createImage(this.screen.width, this.screen.height);
      this.screen.paint(image.getGraphics());
      int[] rgb = new int[this.screen.width * this.screen.height];
      // getRGB fills the array row by row, so the pixel at x, y sits at index y * width + x; pixel
      // then masks off the alpha byte.
      image.getRGB(rgb, 0, this.screen.width, 0, 0, this.screen.width, this.screen.height);
      return rgb;
   }

   private int pixel(int x, int y) {
      return this.pixels()[y * this.screen.width + x] & 0xffffff;
   }

   @Test
   public void introShowsPictures1Then0Then2AndFireSkipsTheLast() {
      String shown = "";
      for(int frame = 0; frame < 300 && !shown.endsWith("2"); ++frame) {
         this.frame(0);
         Sprite picture = (Sprite)get(this.screen, "background");
         // Appends an id only when it differs from the last one appended, so "102" means pictures
         // 1, 0 and 2 came in that order.
         if (picture != null && !shown.endsWith("" + picture.id)) {
            shown = shown + picture.id;
         }
      }

      assertEquals("102", shown);
      this.frame(FIRE);
      this.frame(0);
      this.frame(0);
      assertEquals(1, this.state());
   }

   @Test
   public void mainMenuMovesAndKeepsTheSelectionWhenComingBack() {
      this.until(0, 1);
      this.frame(UP);
      assertEquals(0, this.selected());
      // Eight presses of down from 0 end at 6, so the cursor stops at the last entry instead of
      // wrapping.
      for(int i = 0; i < 8; ++i) {
         this.frame(DOWN);
      }

      assertEquals(6, this.selected());
      this.choose(3);
      assertEquals(12, this.state());
      this.frame(RIGHT_SOFT);
      this.frame(0);
      assertEquals(1, this.state());
      assertEquals(3, this.selected());
   }

   @Test
   public void helpRowsScrollWithArrowsWhileRowsAreHidden() {
      this.until(0, 1);
      this.choose(3);
      // The row 4 pixels above y 145: before scrolling only the right-hand point shows the colour,
      // and after 20 presses of down only the left one does.
      int y = 145 - 4;
      assertEquals(0, this.pixel(24, y));
      assertEquals(0x4795d0, this.pixel(this.screen.width - 24, y));
      for(int i = 0; i < 20; ++i) {
         this.frame(DOWN);
      }

      assertEquals(0x4795d0, this.pixel(24, y));
      assertEquals(0, this.pixel(this.screen.width - 24, y));
   }

   @Test
   public void aboutShowsTheMidletVersion() {
      this.until(0, 1);
      this.choose(5);
      assertEquals("Version 1.2.3", ((String[])get(this.screen, "items"))[1]);
   }

   @Test
   public void optionsToggleAndAreSavedOnlyWhenLeaving() {
      this.until(0, 1);
      this.choose(2);
      this.frame(FIRE);
      this.frame(DOWN);
      this.frame(FIRE);
      assertFalse(this.screen.soundOn);
      assertFalse(this.screen.vibrateOn);
      // Sound and vibration are already off on this screen, yet a restarted screen still reads
      // sound on, because nothing is stored until the right soft key leaves the options.
      GameScreen restarted = this.restarted();
      assertTrue(restarted.soundOn);
      this.frame(RIGHT_SOFT);
      restarted = this.restarted();
      assertFalse(restarted.soundOn);
      assertFalse(restarted.vibrateOn);
   }

   @Test
   public void resetAsksAndWipesProgressOnlyOnTheRightKey() {
      this.until(0, 1);
      this.screen.maxLevel = 4;
      this.choose(2);
      this.frame(DOWN);
      this.frame(DOWN);
      this.frame(FIRE);
      this.frame(0);
      // State 17 asks for confirmation; the left soft key leaves maxLevel at 4, the right soft key
      // sets it to 0.
      assertEquals(17, this.state());
      this.frame(LEFT_SOFT);
      this.frame(0);
      assertEquals(2, this.state());
      assertEquals(4, this.screen.maxLevel);
      this.frame(DOWN);
      this.frame(DOWN);
      this.frame(FIRE);
      this.frame(RIGHT_SOFT);
      this.frame(0);
      assertEquals(2, this.state());
      assertEquals(0, this.screen.maxLevel);
   }

   @Test
   public void exitShowsTheCreditsThenSavesAndEndsTheMidlet() {
      this.until(0, 1);
      this.screen.maxLevel = 3;
      this.choose(6);
      assertEquals(16, this.state());
      // Waiting for state 5 covers the credits; the bridge then no longer returns this MIDlet, and
      // a new screen reads the maxLevel of 3 that was saved.
      this.until(0, 5);
      assertNotSame(this.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
      GameScreen restarted = this.restarted();
      assertEquals(3, restarted.maxLevel);
   }

   @Test
   public void unlockSequenceOpensEveryLevelAndOnlyWhenUnbroken() {
      this.until(0, 1);
      int[] broken = new int[]{50, 56, 49, 54, 56, 55};
      for(int i = 0; i < broken.length; ++i) {
         this.frame(broken[i]);
      }

      // A sequence that differs from cheatKeys leaves maxLevel at 0; only the exact sequence
      // raises it to 10.
      assertEquals(0, this.screen.maxLevel);
      for(int i = 0; i < this.screen.cheatKeys.length; ++i) {
         this.frame(this.screen.cheatKeys[i]);
      }

      assertEquals(10, this.screen.maxLevel);
      this.choose(0);
      assertEquals(7, this.state());
      this.frame(RIGHT_SOFT);
      this.frame(0);
      this.choose(1);
      assertEquals(9, this.state());
   }

   @Test
   public void playFightsAtTheHighestUnlockedLevelAndAWinOpensTheNext() {
      this.until(0, 1);
      this.screen.maxLevel = 2;
      this.choose(0);
      this.until(0, 4);
      assertEquals(2, this.screen.currentLevel);
      // Holding fire hits on every other frame, as the cooldown of 2 is counted down on the next
      // frame; level 2 brings 2 + 2 / 2 = 3 enemies of strength 5, so 15 hits win.
      this.until(FIRE, 13);
      this.frame(0);
      this.frame(0);
      assertEquals(4, this.state());
      assertEquals(3, this.screen.currentLevel);
      GameScreen restarted = this.restarted();
      assertEquals(3, restarted.maxLevel);
   }

   @Test
   public void aLostFightShowsItsResultThenReturnsToTheMainMenu() {
      this.until(0, 1);
      this.choose(0);
      this.until(0, 4);
      int frames = 0;
      while(this.state() == 4) {
         this.frame(0);
         ++frames;
      }

      assertEquals(1, this.state());
      // With no key pressed the enemy keeps striking; the lost result stays on screen for 30
      // frames before CombatScreen returns it, hence more than 30 frames in state 4.
      assertTrue(frames > 30);
      assertEquals(0, this.screen.maxLevel);
   }

   @Test
   public void aPausedFightStandsStillUntilResumedAndQuitsOnTheRightKey() {
      this.until(0, 1);
      this.choose(0);
      this.until(0, 4);
      this.frame(0);
      this.frame(RIGHT_SOFT);
      int[] paused = this.pixels();
      this.frame(0);
      this.frame(0);
      assertArrayEquals(paused, this.pixels());
      this.frame(FIRE);
      this.frame(0);
      assertFalse(java.util.Arrays.equals(paused, this.pixels()));
      // hideNotify pauses the fight as the right soft key does, so the next frames leave the
      // picture unchanged.
      this.screen.hideNotify();
      this.frame(0);
      paused = this.pixels();
      this.frame(0);
      assertArrayEquals(paused, this.pixels());
      // The fight is still paused from hideNotify, so this right soft key quits it and the game is
      // back in the main menu.
      this.frame(RIGHT_SOFT);
      this.screen.hideNotify();
      this.frame(0);
      assertEquals(1, this.state());
   }

   @Test
   public void winningTheSixthLevelShowsTheEndingThenTheLevelList() {
      this.until(0, 1);
      // Levels count from 0, so maxLevel 5 is the sixth level; winning it leads to state 18, and
      // afterwards the first menu entry opens the level list, state 7.
      this.screen.maxLevel = 5;
      this.choose(0);
      this.until(FIRE, 13);
      this.until(0, 18);
      this.frame(FIRE);
      this.frame(0);
      assertEquals(1, this.state());
      this.choose(0);
      assertEquals(7, this.state());
   }

   @Test
   public void storyRevealsACodeAndAfterTheEndingTheBonusLevelsChain6897() {
      this.until(0, 1);
      this.choose(1);
      assertEquals(10, this.state());
      this.frame(FIRE);
      this.until(0, 1);
      String code = this.screen.codeText;
      // The first story only has to show one of these four codes.
      assertTrue(code, "1972 3128 2154 1420".indexOf(code) >= 0 && code.length() == 4);
      this.screen.maxLevel = 6;
      this.choose(1);
      this.frame(FIRE);
      this.until(0, 9);
      assertEquals("2035", this.screen.codeText);
      assertEquals(7, this.screen.maxLevel);
      this.frame(FIRE);
      // After the ending the story raises maxLevel to 7 and gives this code, and each won fight
      // leads straight into the next level of the chain, ending with maxLevel 10.
      int[] chain = new int[]{6, 8, 9, 7};
      for(int i = 0; i < chain.length; ++i) {
         this.until(0, 4);
         assertEquals(chain[i], this.screen.currentLevel);
         this.until(FIRE, 13);
      }

      this.until(0, 9);
      assertEquals(10, this.screen.maxLevel);
   }

   @Test
   public void textsSplitAtLineBreaksAndTakeTheirArguments() {
      assertArrayEquals(new String[]{"ABOUT", "Version 9", "A fighting game", "for phones"}, this.screen.getStrings(119, new String[]{"9"}));
      // Every id here must exist in text table 0, which the constructor loads; 93 and 127 hold
      // exactly one line break each.
      int[] used = new int[]{0, 75, 76, 77, 78, 79, 80, 81, 82, 84, 85, 86, 87, 88, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 119, 120, 121, 122, 125, 127, 129, 130, 131, 132, 133, 134};
      for(int i = 0; i < used.length; ++i) {
         assertNotNull("text " + used[i], this.screen.getString(used[i]));
      }

      assertEquals(2, this.screen.getStrings(93, null).length);
      assertEquals(2, this.screen.getStrings(127, null).length);
   }

   @Test
   public void keysAreCountedAsGameScreenCountsThem() {
      int[] codes = new int[]{-1, -2, -3, -4, -5, 53, -6, -7, 50};
      // 53 is KEY_NUM5 and counts as fire; 50 is not negative and not KEY_NUM5, so it counts as no
      // key, but its raw code is still kept.
      int[] counted = new int[]{1, 2, 3, 4, 5, 5, 10, 11, 0};
      for(int i = 0; i < codes.length; ++i) {
         this.screen.keyPressed(codes[i]);
         assertEquals(counted[i], this.screen.pressedKey);
         assertEquals(codes[i], this.screen.keyCode);
      }

   }
}
