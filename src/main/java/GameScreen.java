/*
 * Runs a phone game's front end as a state machine: the platform calls tick once per frame, and
 * the screen number in state selects a menu, the intro cutscene, the story screen, the credits or
 * a fight. A handler leaves its screen by setting nextState. The next tick copies that value into
 * state and runs the new screen's entry block once, then runs the screen's per-frame code. Most
 * menus share one set of fields: setupMenu fills them, runMenu draws a frame and turns the key
 * press into a result code, and closeMenu releases the background. Progress and the sound and
 * vibration options are saved in a record store. Fights are handed to a CombatScreen created in
 * state 4.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
   public final boolean debug;

   /**
    * Set only by applyTheme. Being static, the values are shared by every instance.
    */
   public static Font textFont;
   public static int textColor;
   public static int shadowColor;
   public static int highlightColor;

   public Font menuFont;
   public Font titleFont;

   private Sprite background;
   private Sprite frame;

   private Sprite cursor;
   private Sprite arrows;
   private Sprite logo;

   /**
    * Always 0 here. Startup is driven by nextState, which the constructor sets instead.
    */
   private final int initialState;

   private int leftLabelId;
   private int rightLabelId;
   private String[] items;
   private boolean wrap;
   /**
    * Index into items of the highlighted entry. The menu result code is built from it as 2 +
    * selected.
    */
   private int selected;
   /**
    * Holds a selection across a closeMenu and setupMenu pair, so a menu opened with wrap true can
    * resume where the player left it. setupMenu uses it once and then zeroes it.
    */
   private int savedSelection;
   private int itemX;
   private int itemTop;
   private int visibleCount;
   private int firstRowY;
   /**
    * Index of the first item shown at the top row. runMenu keeps selected within the window that
    * starts here.
    */
   private int scrollOffset;
   /**
    * Allocated for each menu set up with wrap true and dropped by closeMenu. Nothing shown reads
    * it.
    */
   private int[] visited;
   /**
    * Makes sure the level menu (state 7) moves its rows down for the header line only once. State
    * 1 clears it before entering state 7.
    */
   private boolean headerShown;
   private int language;
   private boolean skipRequested;
   private Random random;
   private CombatScreen combat;
   public boolean needsInit;
   /**
    * A value of 0 in nextState means "stay on this screen". Any other value is moved into state at
    * the start of the next tick, and the entry blocks test for that moment.
    */
   private char state;
   private char nextState;
   private char frameCounter;
   public boolean redraw;
   /**
    * Highest progress reached, saved as one byte. Values 0 to 6 track the main levels; 7 to 10
    * unlock bonus fights. checkCheat sets it straight to 10.
    */
   public char maxLevel;
   public char currentLevel;
   /**
    * Index into codes for the story screen: 5 when maxLevel is 6, otherwise a random 0 to 3.
    */
   public char storyIndex;
   /**
    * Story screen step: 0 shows the prompt, 1 reveals the code, 2 shows the closing message.
    */
   public char phase;
   public char charIndex;
   public String codeText;
   public String[] codes;
   private boolean started;
   public final int startLevel;
   public int sequenceIndex;
   /**
    * 255 means no cheat sequence is in progress. checkCheat sets it to 0 when the first key of the
    * sequence arrives.
    */
   public int pendingKey;
   public final int[] cheatKeys;

   /**
    * Themes -2 and -1 both pick the small proportional font but use different text colours. Any
    * other value clears textFont to null and textColor to 0, so callers must not expect a font
    * after that.
    */
   public static void applyTheme(int theme) {
      switch(theme) {
      case -2:
         textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         textColor = 7564655;
         break;
      case -1:
         textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         textColor = 0xffffff;
         break;
      default:
         textFont = null;
         textColor = 0;
      }

   }

   public static int getDefaultIndex(int index) {
      return 0;
   }

   public static void reserveSlot(int index, int slot) {
   }

   /**
    * The next menu set up with wrap true then opens on its first item.
    */
   public void resetSelection() {
      this.savedSelection = 0;
   }

   /**
    * Looks up the item strings by text id, filling in args, then builds the menu exactly as
    * setupMenu does.
    */
   public void showMenu(int textId, String[] args, int spriteId, int leftLabelId, int rightLabelId, boolean wrap, int itemX, int itemTop) {
      this.setupMenu(this.getStrings(textId, args), spriteId, leftLabelId, rightLabelId, wrap, itemX, itemTop);
   }

   /**
    * Fits as many rows of height layoutY(11) as possible between itemTop + 1 and layoutY(90), but
    * never more rows than there are items. The block of rows is centred vertically in that space.
    * For example, if layoutY(11) is 11, itemTop is 10 and layoutY(90) is 90, the space is 90 - 11
    * = 79 and 7 rows fit. A 3-item list then gets visibleCount 3 and firstRowY 11 + (79 - 33) / 2
    * = 34. A spriteId of -1 means the menu has no background picture.
    */
   public void setupMenu(String[] items, int spriteId, int leftLabelId, int rightLabelId, boolean wrap, int itemX, int itemTop) {
      this.items = items;
      this.redraw = false;
      this.leftLabelId = leftLabelId;
      this.rightLabelId = rightLabelId;
      if (spriteId != -1) {
         this.background = this.getSprite(spriteId);
      } else {
         this.background = null;
      }

      this.wrap = wrap;
      this.itemX = itemX;
      this.itemTop = itemTop;
      int rowHeight = this.layoutY(11);
      int top = this.itemTop + 1;
      int space = this.layoutY(90) - top;
      this.visibleCount = space / rowHeight;
      // With an empty array visibleCount becomes 0, so runMenu draws no rows.
      if (this.visibleCount > this.items.length) {
         this.visibleCount = this.items.length;
      }

      this.firstRowY = top + (space - this.visibleCount * rowHeight) / 2;
      if (wrap) {
         this.visited = new int[this.items.length];
      }

      // Menus with wrap false always open on the first item. Menus with wrap true reopen on the
      // remembered entry, falling back to 0 when it lies past the end of the new list.
      this.selected = 0;
      this.scrollOffset = 0;
      if (wrap) {
         this.selected = this.savedSelection;
         if (this.selected > this.items.length - 1) {
            this.selected = 0;
         }

         this.savedSelection = 0;
      }

      this.setBounds(0, 0, this.width, this.height);
   }

   /**
    * Passing true hands the background to release; passing false only drops the reference without
    * releasing it. With wrap true, selection is remembered for the next setupMenu. Callers pass
    * this.selected when the main menu should reopen on the same entry.
    */
   public void closeMenu(boolean releaseBackground, int selection) {
      if (releaseBackground) {
         if (this.background != null) {
            this.background = this.release(this.background);
         }
      } else {
         this.background = null;
      }

      this.visited = null;
      if (this.wrap) {
         this.savedSelection = selection;
      }

   }

   /**
    * Returns 0 when there is nothing to act on, 1 for key 11, and 2 + selected for key 10 or 5.
    * Key 1 moves the selection back and key 2 moves it forward before the result is computed.
    * State 17 is different: it never moves the selection and returns 2 for key 10 or 5, 3 for key
    * 11. Before this is called, loadResources must have loaded frame, and state 1 also needs
    * cursor and the text pages need arrows.
    */
   public int runMenu() {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.width, this.height);
      this.drawHeader(this.leftLabelId != -1 ? this.getString(this.leftLabelId) : null, this.rightLabelId != -1 ? this.getString(this.rightLabelId) : null, true, 0, false);
      // The bonus menu shows one row per unlocked bonus fight. For example, maxLevel 8 gives 2
      // rows.
      if (this.state == 9) {
         this.visibleCount = this.maxLevel - 6;
      }

      // keep the selected row inside the visible part of the list
      if (this.wrap) {
         // With wrap true the window only scrolls when the selection leaves it. For example, with
         // visibleCount 3, selected 5 and scrollOffset 0, the test 0 < 5 - 2 moves scrollOffset to
         // 3, so rows show items 3, 4 and 5.
         if (this.scrollOffset > this.selected) {
            this.scrollOffset = this.selected;
         } else if (this.scrollOffset < this.selected - (this.visibleCount - 1)) {
            this.scrollOffset = this.selected - (this.visibleCount - 1);
         }
      } else {
         // With wrap false the window always starts at the selection, so each key press turns to
         // the next page of a text list.
         this.scrollOffset = this.selected;
      }

      this.frame.draw(0, 0, 0, 0);
      if (this.background != null) {
         this.background.draw(this.layoutX(8), this.layoutY(7), 0, 0);
      }

      if (this.logo != null) {
         this.logo.draw(this.width / 2 - this.logo.width / 2, this.layoutY(92), 0, 0);
      }

      this.beginFrame();
      this.graphics.setFont(this.menuFont);
      int rowHeight = this.layoutY(11);
      // The options screen (state 2) is laid out separately below, with a value column next to its
      // first two labels.
      if (this.state != 2) {
         for(int row = 0; row < this.visibleCount; ++row) {
            int index = this.scrollOffset + row;
            if (index < this.items.length) {
               int x = this.itemX;
               // The level and bonus menus centre each item. The x formula depends on whether
               // string 99 equals a fixed text.
               if (this.state == 7 || this.state == 9) {
                  if (this.getString(99).equals("COMBATTIMENTO")) {
                     x = this.width / 2 - this.menuFont.stringWidth(this.items[index]) / 2 - 30;
                  } else {
                     x = 41 - this.menuFont.stringWidth(this.items[index]) / 2 + 8;
                  }
               }

               // States 11, 12 and 3 are text pages. Their lines are centred, and arrows appear
               // when there are more pages in either direction.
               if (this.state != 11 && this.state != 12 && this.state != 3) {
                  if (this.selected == index) {
                     if (this.state == 1) {
                        this.cursor.draw(x - 2, row * rowHeight + this.itemTop - 2, 0, 0);
                        this.graphics.setColor(16053492);
                     } else {
                        this.graphics.setColor(0);
                     }
                  } else {
                     this.graphics.setColor(7564655);
                  }
               } else {
                  x = this.width / 2 - this.menuFont.stringWidth(this.items[index]) / 2;
                  this.graphics.setColor(4691408);
                  if (this.scrollOffset != 0) {
                     this.arrows.draw(20, 145 - this.arrows.height, 0, 0);
                  }

                  // There are more pages to the right while scrollOffset is below items.length -
                  // visibleCount, the highest offset the forward key allows for a menu with wrap
                  // false.
                  if (this.scrollOffset < this.items.length - this.visibleCount) {
                     this.arrows.draw(this.width - 20 - this.arrows.width, 145 - this.arrows.height, 1, 0);
                  }
               }

               // The first time the level menu draws, every row moves down one row height so
               // string 92 can be drawn above the first item. The shift stays in itemTop for as
               // long as that menu is open.
               if (this.state == 7 && row == 0 && !this.headerShown) {
                  this.itemTop += rowHeight;
                  this.headerShown = true;
               }

               // The colour chosen above is read back from graphics, so text takes whichever
               // colour the branch set.
               this.drawText(this.items[index], x, row * rowHeight + this.itemTop, this.graphics, this.graphics.getColor());
               if (this.state == 7 && row == 0) {
                  this.drawText(this.getString(92), x, this.itemTop - rowHeight, this.graphics, 0);
               }
            }
         }
      } else {
         // All option rows are drawn, without scrolling, straight through drawString.
         for(int row = 0; row < this.items.length; ++row) {
            int x = this.itemX;
            if (this.selected == row) {
               this.graphics.setColor(0);
            } else {
               this.graphics.setColor(7564655);
            }

            this.graphics.drawString(this.items[row], x, row * rowHeight + this.itemTop, Graphics.TOP | Graphics.LEFT);
            if (row == 0 || row == 1) {
               String value = "";
               // The values line up one column to the right of the wider of the first two labels,
               // plus two spaces. If that column reaches x 78, it moves left by the width of one
               // space.
               int valueX = this.menuFont.stringWidth(this.items[0]) > this.menuFont.stringWidth(this.items[1]) ? this.itemX + this.menuFont.stringWidth(this.items[0] + "  ") : this.itemX + this.menuFont.stringWidth(this.items[1] + "  ");
               if (valueX >= 78) {
                  valueX -= this.menuFont.stringWidth(" ");
               }

               // Row 0 shows the sound setting and row 1 shows vibration: string 85 when the
               // setting is on, string 86 when it is off.
               if (row == 0) {
                  if (!this.soundOn) {
                     value = this.getString(86);
                  } else {
                     value = this.getString(85);
                  }
               }

               if (row == 1) {
                  if (!this.vibrateOn) {
                     value = this.getString(86);
                  } else {
                     value = this.getString(85);
                  }
               }

               this.graphics.drawString(value, valueX, row * rowHeight + this.itemTop, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      if (this.state == 17) {
         if (this.pressedKey != 10 && this.pressedKey != 5) {
            if (this.pressedKey == 11) {
               return 3;
            }

            return 0;
         }

         return 2;
      } else {
         // The selection stops at the ends instead of wrapping around. The forward limit depends
         // on the menu: the unlocked bonus count in state 9, the last item when wrap is true, and
         // items.length - visibleCount otherwise, so the last page stays full.
         if (this.pressedKey == 1) {
            if (this.selected > 0) {
               --this.selected;
            }
         } else if (this.pressedKey == 2) {
            if (this.state == 9) {
               if (this.selected < this.maxLevel - 6 - 1) {
                  ++this.selected;
               }
            } else if (this.wrap) {
               if (this.selected < this.items.length - 1) {
                  ++this.selected;
               }
            } else if (this.selected < this.items.length - this.visibleCount) {
               ++this.selected;
            }
         }

         if (this.pressedKey != 10 && this.pressedKey != 5) {
            if (this.pressedKey == 11) {
               return 1;
            }

            return 0;
         }

         // For example, confirming the fourth entry (selected 3) returns 5.
         return 2 + this.selected;
      }
   }

   /**
    * The record layout is a byte for maxLevel, two booleans for sound and vibration, then a byte
    * for the language, the text table that applySetting loads. saveProgress must write the same
    * order. Defaults stay in place when no record exists.
    */
   public void loadProgress() {
      this.soundOn = true;
      this.vibrateOn = true;
      this.maxLevel = 0;
      this.language = 0;
      if (this.openRecord("rms_irobot_v2")) {
         this.maxLevel = (char)this.readByte();
         this.soundOn = this.readBoolean();
         this.vibrateOn = this.readBoolean();
         this.language = this.readByte();
         this.applySetting(this.language);
      }

      // Runs whether or not openRecord succeeded.
      this.closeRecord();
   }

   /**
    * Called when the options screen is left, when a level is beaten for the first time, on reset
    * and on exit. Options toggles are only written when the player leaves that screen.
    */
   public void saveProgress() {
      this.beginSave();
      this.writeByte(this.maxLevel);
      this.writeBoolean(this.soundOn);
      this.writeBoolean(this.vibrateOn);
      this.writeByte(this.language);
      this.commit("rms_irobot_v2");
   }

   /**
    * Each resource is loaded only while its field is null, so entering several menu states in a
    * row costs nothing extra. unloadResources clears them all, and the next call here rebuilds
    * them.
    */
   public void loadResources() {
      if (this.menuFont == null) {
         this.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }

      if (this.titleFont == null) {
         this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      }

      // Six four-digit codes, read in order by index storyIndex.
      if (this.codes == null) {
         this.codes = new String[6];
         this.codes[0] = "1972";
         this.codes[1] = "3128";
         this.codes[2] = "2154";
         this.codes[3] = "1420";
         this.codes[4] = "5823";
         this.codes[5] = "2035";
      }

      if (this.cursor == null) {
         this.cursor = this.getSprite(7);
      }

      if (this.logo == null) {
         this.logo = this.getSprite(8);
      }

      if (this.frame == null) {
         this.frame = this.getSprite(6);
      }

      if (this.arrows == null) {
         this.arrows = this.getSprite(9);
      }

      System.gc();
   }

   /**
    * Called before each fight so CombatScreen has the memory it needs. The fonts and codes are
    * rebuilt by loadResources when a menu state is entered again.
    */
   public void unloadResources() {
      this.background = this.release(this.background);
      this.cursor = this.release(this.cursor);
      this.arrows = this.release(this.arrows);
      this.logo = this.release(this.logo);
      this.frame = this.release(this.frame);
      this.clearCache();
      this.menuFont = null;
      this.titleFont = null;
      this.codes = null;
      this.codeText = null;
      System.gc();
   }

   /**
    * nextState 6 together with needsInit true makes the first tick draw the title and the
    * following tick start the intro cutscene.
    */
   public GameScreen(CMIDlet midlet) {
      super(midlet);
      this.debug = false;
      this.initialState = 0;
      this.random = new Random(System.currentTimeMillis());
      this.startLevel = 1;
      this.sequenceIndex = 0;
      this.pendingKey = 255;
      this.cheatKeys = new int[]{KEY_NUM2, KEY_NUM8, KEY_NUM6, KEY_NUM8, KEY_NUM7};
      this.started = false;
      this.needsInit = true;
      this.nextState = 6;
      this.skipRequested = false;
   }

   /**
    * Runs on the first tick after the title, so saved progress and settings are loaded before any
    * screen uses them.
    */
   private void initGame() {
      this.resetSelection();
      this.loadProgress();
      this.started = true;
   }

   /**
    * A tick with needsInit set only draws the title text and clears the flag. This is how state 6
    * and the level menus show a waiting frame before the next screen loads. On later ticks, a
    * pending nextState is moved into state and entering is true for that one tick, so each case
    * sets up its screen once and then handles input every frame.
    */
   public void tick() {
      if (this.needsInit) {
         this.drawTitle();
         this.needsInit = false;
      } else {
         if (!this.started) {
            this.initGame();
         }

         boolean entering = this.nextState != 0;
         if (entering) {
            this.state = this.nextState;
         }

         // Cleared before the switch so a handler that does not act leaves the state unchanged.
         this.nextState = 0;
         switch(this.state) {
         case 1:
            if (entering) {
               this.loadResources();
               // The seven entries give runMenu results 2 to 8, which the switch below maps to the
               // level menu, story or bonus fights, options, the two text pages, the version
               // screen and the credits.
               String[] mainItems = new String[7];
               mainItems[0] = this.getString(75);
               mainItems[1] = this.getString(76);
               mainItems[2] = this.getString(77);
               mainItems[3] = this.getString(78);
               mainItems[4] = this.getString(122);
               mainItems[5] = this.getString(125);
               mainItems[6] = this.getString(79);
               this.setupMenu(mainItems, 3, 121, 0, true, this.layoutX(50), this.layoutY(8));
            }

            // Checked every frame of the main menu, before the key press is used for navigation.
            this.checkCheat();
            // Every branch returns, so control never reaches case 2.
            switch(this.runMenu()) {
            case 0:
            case 1:
            default:
               return;
            case 2:
               this.headerShown = false;
               this.nextState = 7;
               this.closeMenu(true, 0);
               return;
            case 3:
               // Until the bonus fights are unlocked, the story screen is shown; from maxLevel 7
               // on, the bonus menu opens directly.
               if (this.maxLevel < 7) {
                  this.nextState = 10;
               } else {
                  this.nextState = 9;
               }

               this.closeMenu(true, 0);
               return;
            case 4:
               this.nextState = 2;
               this.closeMenu(true, 0);
               return;
            case 5:
               // the text pages and about keep no selection of their own, so the main menu gets
               // its selection back when they return to it
               this.nextState = 12;
               this.closeMenu(true, this.selected);
               return;
            case 6:
               this.nextState = 11;
               this.closeMenu(true, this.selected);
               return;
            case 7:
               this.nextState = 3;
               this.closeMenu(true, this.selected);
               return;
            case 8:
               this.nextState = 16;
               this.closeMenu(true, 0);
               return;
            }
         case 2:
            if (entering) {
               String[] optionItems = new String[3];
               optionItems[0] = this.getString(82);
               optionItems[1] = this.getString(84);
               optionItems[2] = this.getString(87);
               // Confirming row 0 or row 1 only flips the setting and stays on the screen. Row 2
               // goes to the reset confirmation.
               this.setupMenu(optionItems, 5, 121, 120, true, this.layoutX(10), this.layoutY(10));
            }

            switch(this.runMenu()) {
            case 1:
               this.nextState = 1;
               this.closeMenu(false, 0);
               break;
            case 2:
               this.soundOn = !this.soundOn;
               break;
            case 3:
               this.vibrateOn = !this.vibrateOn;
               break;
            case 4:
               this.nextState = 17;
               this.closeMenu(false, 0);
            }

            // Settings are written once, when the screen is left for the main menu or for the
            // reset dialog.
            if (this.nextState != 0) {
               this.saveProgress();
            }
            break;
         case 3:
            if (entering) {
               // The installed version from the application properties fills in string 119.
               String[] versionInfo = new String[]{this.midlet.getAppProperty("MIDlet-Version")};
               this.showMenu(119, versionInfo, -1, -1, 120, false, 0, this.layoutY(10));
            }

            if (this.runMenu() != 0) {
               this.nextState = 1;
               this.closeMenu(false, 0);
            }
            break;
         case 4:
            if (entering) {
               // Menu graphics are freed before the fight's own resources are created.
               this.unloadResources();
               this.combat = new CombatScreen(this, this.currentLevel);
               this.combat.delay = 0;
            }

            // run returns the next state, or 0 while the fight goes on. The combat object exists
            // only while state 4 is active, and is dropped as soon as the fight ends.
            this.nextState = this.combat.run();
            if (this.nextState != 0) {
               this.combat.dispose();
               this.combat = null;
               System.gc();
               // Runs after the combat object is dropped, with nextState already holding the
               // fight's result.
               this.finishCombat();
            }
            break;
         case 5:
            this.saveProgress();
            // Progress is written before the application ends.
            this.midlet.exit();
            break;
         case 6:
            if (entering) {
               this.loadResources();
               // Sets background to sprite 1, the first cutscene picture, with wrap true;
               // drawCutscene relies on wrap being true to draw pictures.
               this.showMenu(75, null, 1, 121, 120, true, 0, 0);
               this.frameCounter = 0;
            }

            // drawCutscene returns 1 once the intro ends, which leads to the main menu after one
            // title frame.
            this.nextState = this.drawCutscene();
            if (this.nextState != 0) {
               this.needsInit = true;
            }

            ++this.frameCounter;
            break;
         case 7:
            if (entering) {
               // While no more than the first six levels are unlocked, there is no list: the game
               // resumes at maxLevel directly. For example, maxLevel 3 starts level 3.
               if (this.maxLevel <= 5) {
                  this.currentLevel = this.maxLevel;
                  this.nextState = 4;
                  this.needsInit = true;
                  return;
               }

               String[] levelItems = new String[]{"1 - 1", "1 - 2", "2 - 1", "2 - 2", "3 - 1", "3 - 2"};
               this.setupMenu(levelItems, 5, 121, 120, true, 0, this.layoutY(10));
            }

            int levelChoice = this.runMenu();
            switch(levelChoice) {
            case 0:
            default:
               break;
            case 1:
               this.nextState = 1;
               this.closeMenu(true, 0);
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               this.nextState = 4;
               // Results 2 to 7 map to levels 0 to 5. For example, the entry "2 - 2" is item 3,
               // returns 5 and starts level 3.
               this.currentLevel = (char)(levelChoice - 2);
               this.closeMenu(true, 0);
               this.needsInit = true;
               break;
            }
            break;
         case 8:
         default:
            break;
         case 9:
            if (entering) {
               this.loadResources();
               String[] bonusItems = new String[4];
               bonusItems[0] = this.getString(99);
               bonusItems[1] = this.getString(101);
               bonusItems[2] = this.getString(102);
               bonusItems[3] = this.getString(100);
               this.setupMenu(bonusItems, 5, 121, 120, true, 0, this.layoutY(10));
            }

            int bonusChoice = this.runMenu();
            switch(bonusChoice) {
            case 0:
            default:
               break;
            case 1:
               this.nextState = 1;
               this.closeMenu(true, 0);
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               this.needsInit = true;
               this.nextState = 4;
               // Rows 0 to 3 first become levels 6 to 9, and then 7, 8 and 9 are rotated to 8, 9
               // and 7. So the rows play levels 6, 8, 9 and 7, the same order in which state 13
               // chains the bonus fights. For example, bonusChoice 3 gives 7, which becomes 8.
               this.currentLevel = (char)(bonusChoice - 2 + 6);
               if (this.currentLevel > 6) {
                  if (this.currentLevel == 7) {
                     this.currentLevel = 8;
                  } else if (this.currentLevel == 8) {
                     this.currentLevel = 9;
                  } else if (this.currentLevel == 9) {
                     this.currentLevel = 7;
                  }
               }

               this.closeMenu(true, 0);
            }
            break;
         case 10:
            if (entering) {
               String[] storyItems = new String[5];
               storyItems[0] = this.getString(93);
               storyItems[1] = this.getString(94);
               storyItems[2] = this.getString(97);
               storyItems[3] = this.getString(96);
               storyItems[4] = this.getString(95);
               this.setupMenu(storyItems, 4, 121, 120, true, 0, 0);
               // maxLevel 6 uses code 5. Otherwise Math.abs of nextInt() % 4 gives a random 0 to
               // 3.
               if (this.maxLevel == 6) {
                  this.storyIndex = 5;
               } else {
                  this.storyIndex = (char)Math.abs(this.random.nextInt() % 4);
               }

               this.charIndex = 0;
               this.phase = 0;
            }

            // 1 comes from key 11 on the prompt and 2 from the end of the message with maxLevel
            // below 6; both return to the main menu. 3 follows the unlock of the bonus fights.
            switch(this.drawStoryScreen()) {
            case 0:
            default:
               break;
            case 1:
            case 2:
               this.nextState = 1;
               this.closeMenu(true, 0);
               break;
            case 3:
               this.nextState = 9;
               this.closeMenu(true, 0);
            }
            break;
         case 11:
         case 12:
            if (entering) {
               String[] pages;
               if (this.state == 11) {
                  pages = this.getStrings(91, null);
               } else {
                  pages = this.getStrings(90, null);
               }

               this.setupMenu(pages, -1, -1, 120, false, 0, this.layoutY(10));
            }

            switch(this.runMenu()) {
            case 0:
            default:
               break;
            case 1:
               this.nextState = 1;
               this.closeMenu(true, 0);
            }
            break;
         case 13:
            if (entering) {
               // Main levels 0 to 5 advance by one, and a new best is saved. Reaching level 6
               // shows the ending screen (state 18) only if maxLevel is exactly 6; with more
               // progress already saved, it returns to the main menu. The bonus fights then chain
               // 6 to 8 to 9 to 7, raising maxLevel to 8, 9 and 10 and saving each step. Finishing
               // level 7 returns to the bonus menu.
               if (this.currentLevel < 6) {
                  this.nextState = 4;
                  ++this.currentLevel;
                  if (this.maxLevel < this.currentLevel) {
                     this.maxLevel = this.currentLevel;
                     this.saveProgress();
                  }

                  if (this.currentLevel == 6) {
                     if (this.maxLevel == 6) {
                        this.nextState = 18;
                     } else {
                        this.nextState = 1;
                     }
                  }
               } else if (this.currentLevel == 7) {
                  this.nextState = 9;
               } else if (this.currentLevel == 6) {
                  if (this.maxLevel < 8) {
                     this.maxLevel = 8;
                  }

                  this.saveProgress();
                  this.currentLevel = 8;
                  this.nextState = 4;
               } else if (this.currentLevel == 8) {
                  if (this.maxLevel < 9) {
                     this.maxLevel = 9;
                  }

                  this.saveProgress();
                  this.currentLevel = 9;
                  this.nextState = 4;
               } else if (this.currentLevel == 9) {
                  if (this.maxLevel < 10) {
                     this.maxLevel = 10;
                  }

                  this.saveProgress();
                  this.currentLevel = 7;
                  this.nextState = 4;
               }
            }
            break;
         case 16:
            if (entering) {
               this.setupMenu(this.getStrings(98, null), -1, -1, -1, false, 0, this.layoutY(35));
               this.frameCounter = 0;
            }

            // drawCredits returns 5 after 36 frames, and the game then saves and exits.
            if (this.drawCredits() == 5) {
               this.nextState = 5;
               this.closeMenu(true, 0);
            }
            break;
         case 17:
            if (entering) {
               this.setupMenu(this.getStrings(88, null), 5, 81, 80, false, this.layoutX(10), this.layoutY(10));
            }

            // Key 10 or 5 gives 2 and returns to the options unchanged. Key 11 gives 3, which
            // restores the defaults that loadProgress starts from and saves them at once.
            switch(this.runMenu()) {
            case 0:
               this.nextState = 0;
               break;
            case 1:
            default:
               break;
            case 2:
               this.nextState = 2;
               this.closeMenu(false, 0);
               break;
            case 3:
               this.soundOn = true;
               this.vibrateOn = true;
               this.maxLevel = 0;
               this.language = 0;
               this.saveProgress();
               this.nextState = 2;
               this.closeMenu(false, 0);
            }
            break;
         case 18:
            if (entering) {
               this.loadResources();
               this.setupMenu(this.getStrings(130, null), 5, -1, 120, false, this.layoutX(20), this.layoutY(10));
            }

            // Any key leaves the ending text for the main menu.
            if (this.runMenu() != 0) {
               this.nextState = 1;
               this.closeMenu(false, 0);
            }
         }

      }
   }

   /**
    * Returns 0 while the screen is still running. It returns 1 for key 11 on the prompt, 2 when
    * the message ends with maxLevel below 6, and 3 after raising maxLevel. items[0] must contain a
    * line break, because the two title lines are split at the first one. Key 10 or 5 on the prompt
    * starts the code reveal.
    */
   public int drawStoryScreen() {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.width, this.height);
      this.drawHeader(this.leftLabelId != -1 ? this.getString(this.leftLabelId) : null, this.rightLabelId != -1 ? this.getString(this.rightLabelId) : null, true, 0, false);
      if (this.background != null) {
         this.frame.draw(0, 0, 0, 0);
         this.background.draw(this.layoutX(8), this.layoutY(7), 0, 0);
      }

      this.graphics.setFont(this.titleFont);
      this.graphics.setColor(42165);
      this.graphics.drawString(this.items[0].substring(0, this.items[0].indexOf("\n")), this.layoutX(10), this.layoutY(12), Graphics.TOP | Graphics.LEFT);
      this.graphics.drawString(this.items[0].substring(this.items[0].indexOf("\n") + 1), this.layoutX(10), this.layoutY(25), Graphics.TOP | Graphics.LEFT);
      this.graphics.setFont(this.menuFont);
      this.graphics.setColor(16150272);
      if (this.phase == 0) {
         this.graphics.drawString(this.items[1], this.width / 2 - this.menuFont.stringWidth(this.items[1]) / 2, this.layoutY(46) + 8, Graphics.TOP | Graphics.LEFT);
      } else if (this.phase == 1) {
         this.graphics.drawString(this.items[2], this.width / 2 - this.menuFont.stringWidth(this.items[2]) / 2 + 5, this.layoutY(46) + 8, Graphics.TOP | Graphics.LEFT);
         ++this.frameCounter;
         // reveal the code one digit at a time, showing a random digit in the next position
         int digit = Math.abs(this.random.nextInt() % 10);
         this.codeText = this.codes[this.storyIndex].substring(0, this.charIndex) + digit;
         // The counter is reset at each step, so a new real digit appears every 13 frames and all
         // four are shown after 52 frames.
         if (this.frameCounter > 12) {
            this.frameCounter = 0;
            ++this.charIndex;
            // After charIndex is raised, the shown text is corrected to the exact revealed prefix.
            // When the random digit happens to match the real one, the text is already equal.
            if (!this.codeText.equals(this.codes[this.storyIndex].substring(0, this.charIndex))) {
               this.codeText = this.codes[this.storyIndex].substring(0, this.charIndex);
            }

            if (this.charIndex == 4) {
               ++this.phase;
            }
         }
      } else if (this.phase == 2) {
         // frameCounter starts again from 0 after the last digit, so the message stays for 13
         // frames before the screen returns a result.
         ++this.frameCounter;
         if (this.maxLevel == 6) {
            this.items[3] = this.items[3].replace('\n', ' ');
            this.drawText(this.items[3], this.width / 2 - this.menuFont.stringWidth(this.items[3]) / 2, this.layoutY(46) + 8, this.graphics, this.graphics.getColor());
         } else {
            this.items[4] = this.items[4].replace('\n', ' ');
            this.drawText(this.items[4], this.width / 2 - this.menuFont.stringWidth(this.items[4]) / 2, this.layoutY(46) + 8, this.graphics, this.graphics.getColor());
         }

         if (this.frameCounter > 12) {
            if (this.maxLevel < 6) {
               return 2;
            }

            // On the maxLevel 6 path this raises progress to 7, unlocking the bonus menu that
            // result 3 leads to.
            ++this.maxLevel;
            return 3;
         }
      }

      if (this.phase != 0) {
         // Centred on the width of four zeros, so the text keeps its left edge while digits are
         // added.
         this.graphics.drawString(this.codeText, this.width / 2 - this.menuFont.stringWidth("0000") / 2, this.layoutY(67) + 4 - this.menuFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
      }

      if ((this.pressedKey == 10 || this.pressedKey == 5) && this.phase == 0) {
         ++this.phase;
         this.charIndex = 0;
         this.codeText = "0";
         this.frameCounter = 0;
      }

      if (this.pressedKey == 11 && this.phase == 0) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Draws the waiting text from string 129, using a font created here if needed, because this
    * runs before loadResources on the very first tick. The first line's top sits at (height - font
    * height) >> 1; for example, height 160 and font height 14 give y 73. The second line goes one
    * font height below it.
    */
   public void drawTitle() {
      this.beginFrame();
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.width, this.height);
      if (this.menuFont == null) {
         this.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }

      this.graphics.setFont(this.menuFont);
      String[] lines = this.getStrings(129, null);
      this.graphics.setColor(16777215);
      int firstWidth = this.menuFont.stringWidth(lines[0]);
      int y = this.height - this.menuFont.getHeight() >> 1;
      this.drawText(lines[0], (this.width >> 1) - (firstWidth >> 1), y, this.graphics, this.graphics.getColor());
      y += this.menuFont.getHeight();
      int secondWidth = this.menuFont.stringWidth(lines[1]);
      this.drawText(lines[1], (this.width >> 1) - (secondWidth >> 1), y, this.graphics, this.graphics.getColor());
   }

   /**
    * Shows sprite 1 until frame 36, which jumps the counter to 71 so that tick's increment lands
    * on 72. Frame 72 swaps in sprite 0 with a two-line hint from string 127. Frame 108 swaps in
    * sprite 2, starts sound 146, and from then on shows only the hint's first line. Key 5 while
    * sprite 2 is shown jumps to frame 168. Which branch draws is chosen by comparing background
    * with the objects getSprite returns.
    */
   public char drawCutscene() {
      if (this.wrap) {
         if (this.background == this.getSprite(2)) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.width, this.height);
            this.drawSprite(this.background, 0, 0, true, 0, true, 0);
            this.logo.draw(this.width / 2 - this.logo.width / 2, this.layoutY(92), 0, 0);
            String hint = this.getString(127);
            int hintWidth = this.menuFont.stringWidth(hint.substring(0, hint.indexOf("\n")));
            this.graphics.setColor(16777215);
            this.drawText(hint.substring(0, hint.indexOf("\n")), this.width / 2 - hintWidth / 2 - 9, this.height - this.menuFont.getHeight(), this.graphics, this.graphics.getColor());
            if (this.pressedKey == 5) {
               this.skipRequested = true;
               this.frameCounter = 168;
            }
         } else if (this.background == this.getSprite(0)) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.width, this.height);
            this.drawSprite(this.background, 0, 0, true, 0, true, 0);
            String hint = this.getString(127);
            int hintWidth = this.menuFont.stringWidth(hint.substring(0, hint.indexOf("\n")));
            this.graphics.setColor(16777215);
            this.drawText(hint.substring(0, hint.indexOf("\n")), this.width / 2 - hintWidth / 2 - 10, this.height - this.menuFont.getHeight() * 2, this.graphics, this.graphics.getColor());
            int secondWidth = this.menuFont.stringWidth(hint.substring(hint.indexOf("\n") + 1));
            this.drawText(hint.substring(hint.indexOf("\n") + 1), this.width / 2 - secondWidth / 2 - 8, this.height - this.menuFont.getHeight(), this.graphics, this.graphics.getColor());
         } else {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, this.width, this.height);
            this.drawSprite(this.background, 0, 0, true, 0, true, 0);
         }
      } else {
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, this.width, this.height);
      }

      if (this.frameCounter == 36) {
         this.frameCounter = 71;
      } else if (this.frameCounter == 72) {
         this.background = this.release(this.background);
         this.background = this.getSprite(0);
      } else if (this.frameCounter == 108) {
         this.background = this.release(this.background);
         this.background = this.getSprite(2);
         this.playSound(146);
      } else if (this.frameCounter == 168) {
         // wait on the last picture until the sound ends or the player skips
         if (!this.isPlaying(146) || this.skipRequested) {
            this.background = this.release(this.background);
            this.stopSound(146);
            return 1;
         }

         --this.frameCounter;
      }

      return 0;
   }

   /**
    * Draws every item line centred below the logo, starting at itemTop, with the two-line hint at
    * the bottom. It counts the frames that state 16 started from 0 and returns 5 on the 36th call.
    */
   public int drawCredits() {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.width, this.height);
      this.logo.draw(this.width / 2 - this.logo.width / 2, 5, 0, 0);
      this.graphics.setFont(this.menuFont);
      int rowHeight = this.layoutY(11);

      for(int row = 0; row < this.items.length; ++row) {
         int index = this.scrollOffset + row;
         if (index < this.items.length) {
            int x = this.width / 2 - this.menuFont.stringWidth(this.items[index]) / 2;
            this.graphics.setColor(4691408);
            this.drawText(this.items[index], x, row * rowHeight + this.itemTop, this.graphics, this.graphics.getColor());
            String hint = this.getString(127);
            int hintWidth = this.menuFont.stringWidth(hint.substring(0, hint.indexOf("\n")));
            this.graphics.setColor(16777215);
            this.drawText(hint.substring(0, hint.indexOf("\n")), this.width / 2 - hintWidth / 2, this.height - this.menuFont.getHeight() * 2, this.graphics, this.graphics.getColor());
            int secondWidth = this.menuFont.stringWidth(hint.substring(hint.indexOf("\n") + 1));
            this.drawText(hint.substring(hint.indexOf("\n") + 1), this.width / 2 - secondWidth / 2, this.height - this.menuFont.getHeight(), this.graphics, this.graphics.getColor());
         }
      }

      ++this.frameCounter;
      if (this.frameCounter == 36) {
         return 5;
      } else {
         return 0;
      }
   }

   /**
    * Only state 4 has a combat object, so pausing is limited to that state. The object is gone
    * in the frame after a fight ends, before the state changes.
    */
   public void hideNotify() {
      if (this.state == 4 && this.combat != null) {
         this.combat.pause();
      }

   }

   // unlocks every level once the key sequence in cheatKeys has been entered
   public void checkCheat() {
      // For example, the keys 2, 8, 6, 8 and 7 pressed in order set maxLevel to 10. The new value
      // is kept in memory until a later saveProgress writes it. A wrong key returns to the idle
      // state, and that key is not counted as a new first key.
      if (this.keyCode != 0) {
         if (this.pendingKey == 255) {
            for(int start = 0; start < 1; ++start) {
               // Only the first key of the sequence can start it; pendingKey is then set to 0 and
               // sequenceIndex points at the second key.
               if (this.keyCode == this.cheatKeys[0]) {
                  this.pendingKey = start;
                  this.sequenceIndex = 1;
                  return;
               }
            }
         } else if (this.keyCode == this.cheatKeys[this.sequenceIndex]) {
            ++this.sequenceIndex;
            if (this.sequenceIndex >= this.cheatKeys.length) {
               this.maxLevel = 10;
               this.sequenceIndex = 0;
               this.pendingKey = 255;
            }
         } else {
            this.pendingKey = 255;
            this.sequenceIndex = 0;
         }
      }

   }
}
