/*
 * Runs a tile-map platform game as a MIDlet whose worker thread, started by the constructor, loads
 * resources and then loops at about one frame per 65 ms. Each frame syncInput copies keys from
 * GameCanvas, updateState advances a numeric state machine, and the canvas is asked to repaint.
 * During play the stage lives in the tiles byte array, read through tileFlagTable, while the
 * player, enemies and tile animations are updated twice per frame from fixed slot pools backed by
 * Mover objects. Delays pass through state 1000 until timerEnd, and menus run in state 900 until
 * they return to menuReturnState. Settings and one frozen stage are kept in two record stores
 * between launches.
 */
package Astro3003;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game
extends MIDlet
implements Runnable {
   /**
    * Shared both ways: the game reads moveX, moveY and actionCode from it and sets fields on it
    * such as clearPending, repaintPending and splashImage.
    */
   GameCanvas canvas;
   Thread thread;
   /**
    * Position handed to menu.show when the text pages of openMenu kinds 20 and 40 are displayed.
    */
   int menuX = 4;
   int menuY = 5;
   /**
    * Filled from the MIDlet-Version application property at the start of run, or with an empty
    * string when the property is absent.
    */
   static String version;
   /**
    * 91 entries rising from 0 to 256, indexed by introStep 0 to 90 and always divided by 256, so
    * an entry scales a distance by a fraction. Example: introStep 45 reads 181, and 181 * 231 /
    * 256 = 163, putting the ship at shipY = -160 + 163 = 3 in title phase 10.
    */
   int[] sineTable = new int[]{0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256};
   /**
    * Copied from the canvas by syncInput each frame; inputX and inputY are compared against -1 and
    * 1 as directions, and runScript overwrites them while a script is driving the player.
    */
   int inputX;
   int inputY;
   int action;
   /**
    * Values from the previous frame; a press counts only on the frame where the current value
    * differs from these, so holding a key does not repeat menu moves or power-up use.
    */
   int prevInputY;
   int prevAction;
   /**
    * One-shot requests that the next syncInput turns into action 10 or 5; if both are set, the
    * back request wins because it is applied last.
    */
   boolean pendingMenu = false;
   boolean pendingBack = false;
   /**
    * Current case of updateState: 900 means a menu is open, 1000 means waiting for timerEnd, 5000
    * to 5004 run the about sequence and 5010 to 5011 the closing text.
    */
   int state = 0;
   /**
    * Both are 0 or 1 and are stored in prefs[0] and prefs[1] by savePrefs.
    */
   int musicOn = 1;
   int soundOn = 1;
   /**
    * Any nonzero value ends gameLoop; run then calls destroyApp.
    */
   int quit = 0;
   /**
    * Margins that centre the playfield when the canvas is larger than 176 by 192; set by initGame
    * together with the clamped screenW and screenH.
    */
   int offsetX;
   int offsetY;
   int screenW;
   int screenH;
   Menu menu;
   String[][] pages;
   long frameStart;
   int sleepMs;
   boolean paused = false;
   /**
    * Counts frames down to the next DeviceControl.setLights call in gameLoop.
    */
   int lightTimer;
   boolean menuRequested = false;
   /**
    * Three frames loaded in state 5001 and dropped in 5003; eyesVisible is true only from state
    * 5002 until 5003.
    */
   Image[] eyeImages;
   int eyeFrame;
   boolean eyesVisible;
   /**
    * Chosen by handleMenuResult before state 5010: true makes state 5011 set quit, false sends the
    * run to game over and back to the title.
    */
   boolean quitAfterEnding;
   /**
    * Source sheet for TileAnim, replaced by the bytes of /map/Anims.map in loadAnims and read as
    * rows of animSheetWidth (16) cells.
    */
   byte[] animTiles = new byte[256];
   /**
    * Set only through setLastMenuCode: 2 when an option menu opens, 1 or 0 as menus close and play
    * states change.
    */
   int menuCode = 0;
   int lives;
   /**
    * Set to 1 when clearing a stage would raise stage above 2; initTitle then runs the take-off
    * sequence once and resets it.
    */
   int gameCompleted;
   /**
    * Set to 1 by the new-game menu choice; title phase 2 polls it to start the launch, and
    * resetRun and the end of title phase 1 clear it.
    */
   int startRequested;
   /**
    * Ticks of immunity after tryHit takes a life; set to 25 and lowered once per frame in
    * updateEntities, so it lasts 25 frames even though enemies update twice per frame.
    */
   int invincibleTimer;
   /**
    * stage is the stage being played, 0 for the title. loadedStage is the stage whose map sits in
    * mapData, -1 after resetRun so the next loadStage rereads. maxStage is the highest reached,
    * kept in prefs[2] and clamped to 1 through 10 when loaded.
    */
   int stage;
   int loadedStage;
   int maxStage;
   /**
    * 1 for stages and the title's ship phases, 0 during the title's opening phases.
    */
   int showPlayfield = 0;
   int refreshPending = 0;
   /**
    * Top-left pixel of the view into the map, recomputed by clampCamera after each update tick.
    */
   int cameraX;
   int cameraY;
   /**
    * Live tile codes of the stage in row-major order, mapWidth cells per row; buildStage copies
    * mapData in and fills the cells past the map with 2, and play then rewrites cells as pickups
    * are taken and animations run.
    */
   byte[] tiles = new byte[2048];
   /**
    * Map as read from the resource, padded when needed; play does not change it, so restarting the
    * same stage rebuilds tiles from it without rereading.
    */
   byte[] mapData;
   /**
    * Size in 8-pixel cells of the map in mapData, after any padding done by loadStage.
    */
   int mapWidth = 64;
   int mapHeight = 12;
   // width and height in tiles of each stage map
   int[] stageSizes = new int[]{32, 24, 24, 24, 24, 32, 64, 12, 24, 32, 13, 64, 40, 24, 24, 40, 40, 16, 40, 24, 12, 64};
   /**
    * Digit strings for stage numbers 0 to 10, used to build map file names and stage labels.
    */
   String[] numbers = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
   /**
    * 0 while playing; state 54 moves to 55 once it is nonzero. 1 takes a life in state 55 and
    * shows game over if none remain, 2 moves on to the next stage, and 3, set when the death or
    * hit sequence ends, rebuilds the same stage.
    */
   int stageResult;
   /**
    * Count of tile-44 cells in the map; each flag-8 pickup lowers it, and at zero the door
    * animation starts if doorTile was found.
    */
   int itemsLeft;
   /**
    * Map index of the cell that buildStage found below a qualifying tile 80, or 0 when none was
    * found.
    */
   int doorTile;
   /**
    * Index into delays, masked to 0..15 before each use so it wraps around the table, also across
    * stages.
    */
   int delayIndex;
   /**
    * Multiplied by 6 to give each tile-125 animation its own first wait and loop pause, so
    * neighbouring animations drift out of step; entry 30, for example, gives 180 ticks.
    */
   final int[] delays = new int[]{20, 30, 15, 38, 22, 17, 40, 36, 15, 45, 14, 37, 28, 19, 42, 24};
   int viewW;
   int viewH;
   /**
    * Offsets that put the 16 by 24 pixel player in the view centre; on a 176 by 192 view they are
    * 176 / 2 - 8 = 80 and 192 / 2 - 12 = 84.
    */
   int halfViewX;
   int halfViewY;
   /**
    * Nonzero when updateObjects should move and animate the player; 0 on the title until its
    * script or the ending takes over.
    */
   int playerActive;
   /**
    * Sprite frame chosen by updatePlayerFrame from playerMode, powerUp, facing and animCounter.
    */
   int playerFrame;
   int playerX;
   int playerY;
   int bobOffset;
   /**
    * 0 faces right, 1 left; it is added to frame numbers to pick the mirrored frame and multiplied
    * into probe offsets such as x + 16 - facing * 17, which gives x + 16 facing right and x - 1
    * facing left.
    */
   int facing;
   /**
    * Selects the per-tick update: 1 updateJump, 2 updateSlide, 3 updateClimb, 4 updateAction, 5
    * updateDeath, 6 updateHit, and 0 the walking and falling path.
    */
   int playerMode;
   /**
    * 0 for none, or 1 to 4 after takePickup; usePowerUp spends it, and updateAction resets it to 0
    * when an action ends, except number 4, which turns into climbing.
    */
   int powerUp;
   /**
    * Ticks left in a jump or power-up action; in a jump it is also the jumpTable index plus one.
    */
   int modeTimer;
   /**
    * General tick counter for the current mode; masked to 0..1023 each frame, a multiple of the
    * 8-tick walk cycle, so the walk animation does not jump when it wraps.
    */
   int animCounter;
   int falling;
   /**
    * Set to 1 by Platform.update while the player stands on it; updatePlayer then skips gravity
    * and clears it, so support lasts only until the next player tick unless the platform sets it
    * again.
    */
   int onPlatform;
   /**
    * Ticks of climbing left; set to 80 when the climbing pickup is taken and again when its action
    * ends.
    */
   int climbTimer;
   /**
    * Vertical offsets applied while climbing, one step every two ticks.
    */
   final int[] bobTable = new int[]{-1, 0, 1, 0};
   final int[] climbFrames = new int[]{10, 12};
   /**
    * Frame numbers advance by 2 because facing adds 1 to reach the left-facing copy of each frame.
    */
   final int[] walkFrames = new int[]{0, 2, 4, 6};
   final int[] slideFrames = new int[]{122, 123, 124, 125, 126, 127};
   final int[] hitFrames = new int[]{128, 130, 132, 134, 136, 134, 136, 134, 136, 134, 136, 138};
   final int[] actionFrames = new int[]{10, 12};
   /**
    * Action length in ticks for powerUp values 1 to 4: 8, 8, 24 and 8.
    */
   final int[] actionDurations = new int[]{12, 8, 8, 24, 8};
   /**
    * Vertical step per tick, read from the end: modeTimer starts at 12 and index modeTimer - 1
    * gives -6, -4, -4, -2, -2, 0, 0, 2, 2, 4, 4, 6. The 18-pixel rise equals the fall, so an
    * unobstructed jump lands at its starting height.
    */
   final int[] jumpTable = new int[]{6, 4, 4, 2, 2, 0, 0, -2, -2, -4, -4, -6};
   /**
    * Phase and countdown of the death and hit sequences: phase 0 plays the animation, phase 1
    * waits 32 ticks before stageResult becomes 3.
    */
   int deathPhase;
   int deathTimer;
   int hitPhase;
   int hitTimer;
   /**
    * Flags from the last tileAt call in checkTile, read afterwards by takePickup.
    */
   int tileFlags;
   /**
    * Map index of the cell around which a blast breaks tiles; set by startBlast.
    */
   int blastTile;
   /**
    * Counts 32 down to 0 once a blast starts: at 20 the second effect starts, at 14 tiles break,
    * and while it is between 5 and 19 the blast hurts the player and kills walkers and hoppers it
    * overlaps.
    */
   int blastTimer;
   int blastX;
   int blastY;
   /**
    * Horizontal speed of the shot, 4 or -4 pixels per tick.
    */
   int shotSpeed;
   /**
    * Ticks left for the shot, 0 when none is flying.
    */
   int shotTimer;
   /**
    * Mover slot of the shot, -1 when no shot exists.
    */
   int shotMover = -1;
   int animSheetWidth = 16;
   /**
    * Map index of the cell last probed by tileAt; checkTile, takePickup, usePowerUp,
    * checkSpecialTiles and checkFloorTiles read it right after calling tileAt.
    */
   int lastTile;
   // collision flags, indexed by tile value + 128
   final short[] tileFlagTable = new short[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2048, 2048, 2048, 2048, 0, 0, 0, 0, 1, 1, 1, 0, 0,
         2048, 2048, 2048, 2048, 1, 0, 0, 4096, 4352, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 2048, 2048, 4608, 4864, 0, 0, 0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 3, 0,
         0, 4, 4, 0, 0, 1, 1, 0, 0, 32, 288, 8, 264, 128, 384, 1, 1, 64, 320, 16, 272, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
         0, 0, 4, 4, 4, 4, 0, 0, 0, 0, 544, 800, 520, 776, 640, 896, 1, 1, 576, 832, 528, 784, 1, 0, 0, 0, 0, 0, 0,
         0, 0, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2048, 2048, 2048, 2048, 2048, 2048, 0, 0, 1, 1, 1, 1, 1,
         0, 0, 0, 0, 1};
   /**
    * Each pool pairs an object array with a slot list: the first count entries of the list name
    * live slots and the rest free ones. add takes list[count++]; update walks the live entries
    * and, when an object reports it is done, nulls it and swaps its slot with the last live one.
    * Anims hold 32 and every other pool 12.
    */
   int animCount;
   int[] animSlots;
   TileAnim[] anims;
   int moverCount;
   int[] moverSlots;
   Mover[] movers;
   int walkerCount;
   int[] walkerSlots;
   Walker[] walkers;
   /**
    * Vertical offsets added to a hovering hopper, one per tick; the eight entries sum to zero, so
    * the bobbing causes no drift.
    */
   final int[] wobble = new int[]{-1, 0, 1, 0, 1, 0, -1, 0};
   int hopperCount;
   int[] hopperSlots;
   Hopper[] hoppers;
   int launcherCount;
   int[] launcherSlots;
   Launcher[] launchers;
   /**
    * Vertical steps of a dropper's arc, read from the last index down to 0: it rises 3, 2, 2, 1, 1
    * pixels, holds for 3 ticks, then sinks by the same amounts before free fall takes over.
    */
   int[] dropArc = new int[]{3, 2, 2, 1, 1, 0, 0, 0, -1, -1, -2, -2, -3};
   int dropperCount;
   int[] dropperSlots;
   Dropper[] droppers;
   int platformCount;
   int[] platformSlots;
   Platform[] platforms;
   /**
    * Absolute time in milliseconds after which checkWait moves state to nextState.
    */
   long timerEnd;
   int nextState;
   /**
    * Title and ending animation state: introPhase selects a step in updateTitle, introStep indexes
    * sineTable, and shipHatch, flameFrame and logoState are reset to -1 by resetIntro.
    */
   int introActive;
   int introTimer;
   int shipX;
   int shipY;
   int flicker;
   int doorY;
   int shipHatch;
   int flameFrame;
   int logoState;
   int introStep;
   int introPhase;
   /**
    * While scriptActive is nonzero, runScript replaces player input with the commands of script.
    */
   int scriptActive = 0;
   int scriptPos;
   int scriptWait;
   int[] script;
   // pairs of (command, frames)
   int[] introScript = new int[]{1, 92, 2, 1, 1, 30, 0, 0};
   /**
    * Commands: 0 stops the script, 1 walks right, 2 presses up, 3 walks left, 4 ends the ending
    * walk and moves the title to phase 22. The first command runs for its count of calls and each
    * later one for one call more, so introScript walks right for 92 calls, presses up for 2, walks
    * right for 31, then stops.
    */
   int[] endingScript = new int[]{2, 13, 3, 68, 2, 1, 3, 16, 2, 1, 3, 6, 4, 0};
   /**
    * menuKind is the open menu (10 main, 20 info, 30 pause, 40 help, 50 stage list; 21 and 41 mark
    * a dismissed page), prevMenuKind the one to reopen after a page, and menuReturnState the state
    * restored on close.
    */
   int menuKind;
   int prevMenuKind;
   int menuReturnState;
   /**
    * Stored settings: music flag, sound flag, highest stage reached and stage of the frozen game;
    * these defaults are written when the store is empty.
    */
   byte[] prefs = new byte[]{1, 1, 0, 0};
   /**
    * Bytes of a resumable game found at startup, or null; startStage restores from it once and
    * clearSave then drops it.
    */
   byte[] frozenState;
   /**
    * Stage number of the frozen game, taken from prefs[3] by readFrozen and set by saveGame.
    */
   int savedStage;

   /**
    * The worker thread starts here, before startApp, and does all loading and updating; startApp
    * only shows the canvas and clears paused.
    */
   public Game() {
      System.gc();
      this.canvas = new GameCanvas(this);
      System.gc();
      this.thread = new Thread(this);
      System.gc();
      this.thread.start();
   }
   protected final void startApp() {
      Display.getDisplay(this).setCurrent(this.canvas);
      this.paused = false;
   }
   /**
    * Stores settings always, and freezes the game only while a stage above 0 is being played in
    * state 54; run also calls it once gameLoop ends.
    */
   public final void destroyApp(boolean unconditional) {
      this.quit = 1;
      this.savePrefs();
      if (this.stage > 0 && this.state == 54) {
         this.saveGame();
      }
      this.notifyDestroyed();
   }
   /**
    * The loop keeps running but skips input, updates and painting while paused is true.
    */
   public final void pauseApp() {
      this.paused = true;
   }
   /**
    * The canvas size must be known before initGame, which reads it to fix the playfield; an
    * exception from any step ends the loop and still reaches destroyApp, which saves settings.
    */
   public final void run() {
      Game.version = this.getAppProperty("MIDlet-Version");
      if (Game.version == null) {
         Game.version = "";
      }
      try {
         System.gc();
         this.canvas.updateSize();
         System.gc();
         this.initGame();
         System.gc();
         this.showCanvas();
         System.gc();
         this.gameLoop();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      this.destroyApp(true);
   }
   /**
    * Reads a resource whole in two passes because its length is not known in advance: the first
    * pass counts bytes, the second opens it again and fills an array of exactly that size.
    * Exceptions are swallowed, so the caller then gets the 1024-byte scratch buffer or a partly
    * filled array.
    */
   public final byte[] readResource(String varFilename) {
      System.gc();
      InputStream in = this.getClass().getResourceAsStream(varFilename);
      byte[] buffer = new byte[1024];
      try {
         // first pass only measures the resource size
         int varTotal = 0;
         int varRead;
         while ((varRead = in.read(buffer, 0, buffer.length)) > 0) {
            varTotal += varRead;
         }
         in.close();
         System.gc();
         buffer = new byte[varTotal];
         InputStream in2 = this.getClass().getResourceAsStream(varFilename);
         // read may return fewer bytes than asked, so it is repeated at the advancing offset until
         // the array is full.
         for (int varPos = in2.read(buffer, 0, buffer.length); varPos < buffer.length; varPos += in2.read(buffer, varPos, buffer.length - varPos)) {
         }
         in2.close();
      } catch (Exception ex) {
      }
      System.gc();
      return buffer;
   }
   /**
    * Previous values are saved before the new ones are read, so edge tests compare this frame with
    * the last.
    */
   public final void syncInput() {
      this.prevInputY = this.inputY;
      this.prevAction = this.action;
      this.inputX = this.canvas.moveX;
      this.inputY = this.canvas.moveY;
      this.action = this.canvas.actionCode;
      if (this.pendingMenu) {
         this.pendingMenu = false;
         this.action = 10;
      }
      if (this.pendingBack) {
         this.pendingBack = false;
         this.action = 5;
      }
   }
   /**
    * Splits a text resource into pages of lines. Outside braces each printable run is a one-line
    * entry; between { and } a group becomes one entry whose line count is kept as a negative
    * number before its offset pairs. A line ends at a control byte, | or }, bytes from 128 up can
    * only continue a line, and lines shorter than 2 characters become a single space. Example:
    * {Hello CR LF CR LF World} yields one page of Hello, a space and World.
    */
   final String[][] parsePages(byte[] text) {
      int count = 0;
      int groupStart = 0;
      short[] offsets = new short[1024];
      int inString = 0;
      int inGroup = 0;
      int bIgnoreFirstLineBreak = 1;
      int numStrings = 0;
      for (int i2 = 0; i2 < text.length; i2++)
      {
         // A } ends the line it interrupts and closes the group too, so the last line of a group
         // needs no line break.
         if (inString != 0)//we were parsing a sentence
         {
            if (text[i2] == '}')
            {
               inGroup = 0;
               inString = 1;
            }
            // The second slot of the pair receives the length, measured from the start saved in
            // the first slot.
            if ((text[i2] < 32 && text[i2] >= 0) || text[i2] == '|' || text[i2] == '}')
            {
               offsets[count + 1] = (short)(i2 - offsets[count]);
               count += 2;
               inString = 0;
            }
         }
         else if (text[i2] == '}') //set group out
         {
            inGroup = 0;
         }
         else if (text[i2] == '{') //set group
         {
            groupStart = count;
            offsets[count++] = 0;
            inString = 0;
            inGroup = 1;
            numStrings++;
         }
         else if (inGroup != 0 && text[i2] == '\n')//the line break ending a line is skipped, a blank line becomes an empty entry
         {
            // Each line that starts sets bIgnoreFirstLineBreak, so the LF after its CR is skipped;
            // a further LF with no line in between adds an entry of length 1, which later becomes
            // a blank line.
            if (bIgnoreFirstLineBreak != 0)
            {
               bIgnoreFirstLineBreak = 0;
            }
            else
            {
               offsets[count++] = (short)i2;
               offsets[count++] = 1;
               if (inGroup == 0)
                  numStrings++;
               else
                  offsets[groupStart]--;
            }
         }
         else if (text[i2] >= 32)
         {
            inString = 1;
            offsets[count] = (short)i2;
            if (inGroup == 0)
               numStrings++;
            else
               offsets[groupStart]--;
            bIgnoreFirstLineBreak = 1;
         }
      }

      // a negative entry holds the number of lines of a group
      String[][] result = new String[numStrings][];
      int pos = 0;
      // Walks offsets in the order they were written: a group's header is consumed first, while a
      // top-level string has no header and counts as one line.
      for (int i2 = 0; i2 < numStrings; i2++) {
         short first;
         int lineCount;
         if ((first = offsets[pos]) < 0) {
            lineCount = first * -1;
            pos++;
         } else {
            lineCount = 1;
         }
         result[i2] = new String[lineCount];
         for (int i3 = 0; i3 < lineCount; i3++) {
            result[i2][i3] = new String(text, offsets[pos++], offsets[pos++]);
            // Entries of 0 or 1 characters, including the length-1 entries made for blank lines,
            // become a single space.
            if (result[i2][i3].length() < 2) {
               result[i2][i3] = " ";
            }
         }
      }
      return result;
   }
   /**
    * Loads settings first, then fixes the playfield from the canvas size. Example: a 240 by 320
    * canvas gives offsetX (240 - 176) / 2 = 32, offsetY (320 - 192) / 2 = 64 and a 176 by 192
    * playfield. pages[0] and pages[3] are later read by states 5000 and 5010.
    */
   public final void initGame() {
      this.loadPrefs();

      this.musicOn = this.prefs[0];

      this.soundOn = this.prefs[1];

      // A stored value outside 1..10, including the 0 written on first launch, becomes 1.
      this.maxStage = this.prefs[2] < 11 && this.prefs[2] > 0 ? this.prefs[2] : 1;
      this.screenW = this.canvas.canvasWidth;
      this.screenH = this.canvas.canvasHeight;
      if (this.screenW <= 176) {
         this.offsetX = 0;
      } else {
         this.offsetX = ( this.screenW - 176) / 2;
         this.screenW = 176;
      }
      if (this.screenH <= 192) {
         this.offsetY = 0;
      } else {
         this.offsetY = ( this.screenH - 192 ) / 2;
         this.screenH = 192;
      }
      menu = new Menu( this.screenW, this.screenH);
      System.gc();
      this.pages = this.parsePages(this.readResource("/demo.txt"));
      System.gc();
   }
   public final void showCanvas() {
      this.canvas.setBackgroundSize();
   }
   /**
    * Each frame is budgeted 65 ms: after update and paint the loop sleeps for the remainder, at
    * least 1 ms. Example: a frame that took 20 ms sleeps 45 ms, one that took 80 ms sleeps 1 ms.
    * While paused only the light refresh and the sleep run.
    */
   public final void gameLoop() {
      canvas.wasVisible = true;
      while (quit == 0) {
         frameStart = System.currentTimeMillis();
         if (paused == false) {
            syncInput();
            updateState();
            // Resume handling runs after the update, so it acts on the state this frame left
            // behind.
            if (canvas.resumePending) {
               canvas.resumePending = false;
               handleResume();
            }
            canvas.repaintPending = true;
            canvas.repaint();
            canvas.serviceRepaints();
         }
         // lightTimer runs from 20 down to -1, so setLights(0, 100) repeats every 21 frames, about
         // every 1.4 seconds.
         if (--lightTimer < 0) {
            lightTimer = 20;
            DeviceControl.setLights(0, 100);
         }
         sleepMs = 65 - (int)(System.currentTimeMillis() - frameStart);
         if (sleepMs < 1) {
            sleepMs = 1;
         }
         try {
            Thread.sleep(sleepMs);
         } catch (Exception ex) {
         }
      }
   }
   /**
    * Acts only in a menu or in play: on the title it raises canvas.overlayPending and restarts
    * music track 1, in a stage it only requests a refresh.
    */
   public final void handleResume() {
      if (state == 900) {
         menu.redrawPending = 1;
      }
      if (state == 900 || state == 54) {
         if (stage == 0) {
            canvas.overlayPending = true;
            canvas.playMusic(1, 0);
            return;
         }
         requestRefresh();
      }
   }
   /**
    * Advances the game's flow one step per frame. Startup runs 0, 1 and 2 for two splash screens,
    * then 20 starts a 3-second wait to 49 before loading, so loading time counts toward it. 50
    * resets to the title, 51 builds the stage, 52 and 53 show and close the stage banner, 54 plays
    * until stageResult is set and 55 decides what follows. Cases that call enterWait or
    * scheduleNextWait leave state at 1000, so a ++state before them has no lasting effect.
    */
   public final void updateState() {
      switch (state) {
         case 0: {
            ++state;
            return;
         }
         case 1: {
            canvas.clearColor = 0xFFFFFF;
            canvas.clearPending = true;
            canvas.splashImage = canvas.loadImage("/gfx/movistar.png");
            this.scheduleNextWait(3000, 2);
            return;
         }
         case 2: {
            canvas.clearColor = 0xFFFFFF;
            canvas.clearPending = true;
            canvas.splashImage = canvas.loadImage("/gfx/Loading.png");
            this.state = 20;
            return;
         }
         case 20: {
            this.scheduleNext(3000, 49);
            this.loadAnims();
            // Index order matters to playMusic: 0 is played on a hit, 1 on the title, 2 on
            // pickups, 3 after a cleared stage and 4 at a blast.
            this.canvas.loadPlayers(new String[]{"/Astro_muerte.mid", "/Astro_intro.mid", "/Astro_item.mid", "/Astro_level.mid", "/Astro_explosion.mid"});
            ++this.state;
            enterWait();
            return;
         }
         case 49: {
            ++state;
            return;
         }
         case 50: {
            // scheduleNext only sets nextState 52 and the deadline; the wait begins when state 51
            // calls enterWait after building the stage, and with a delay of 0 it ends on the next
            // frame.
            this.resetRun();
            this.scheduleNext(0, 52);
            ++this.state;
            return;
         }
         case 51: {
            startStage();
            System.gc();
            enterWait();
            return;
         }
         case 52: {
            // On a stage, objects are updated once before the banner's 2-second wait.
            if (stage != 0) {
               updateEntities();
               requestRefresh();
               showMenu(0);
               this.scheduleNextWait(2000, this.state + 1);
               return;
            }
            ++this.state;
            return;
         }
         case 53: {
            setLastMenuCode(1);
            closeMenu();
            // Title music starts unless player 1 is already the current one.
            if (stage == 0 && canvas.currentPlayer != 1) {
               canvas.playMusic(1, 0);
            }
            this.menuRequested = false;
            ++this.state;
            return;
         }
         case 54: {
            updateEntities();
            requestRefresh();
            // On the title, once phase 2 has been reached, any fresh press opens the main menu.
            if (action != 0 && prevAction == 0 && stage == 0 && introPhase == 2) {
               openMenu(10);
               return;
            }
            // Returns here on the title and whenever neither a fresh menu press nor menuRequested
            // is seen; otherwise the pause menu opens and play resumes in this state when it
            // closes.
            if (!this.menuRequested && (action != 10 || prevAction == 10) || stage == 0) {
               if (this.stageResult != 0) {
                  ++this.state;
               }
               return;
            }
            this.menuRequested = false;
            openMenu(30);
            return;
         }
         case 55: {
            // Objects are freed before any branch; the scheduled 0 ms wait toward 52 is what state
            // 51 enters after rebuilding.
            setLastMenuCode(0);
            clearStage();
            this.scheduleNext(0, 52);
            // A life is taken only for result 1; with lives already 0 they go below zero, the
            // game-over banner shows for 3 seconds and state 60 returns to the title. The quit
            // option, for example, sets lives 0 and result 1, giving -1 and game over.
            if (this.stageResult == 1 && --this.lives < 0) {
               showMenu(2);
               this.scheduleNextWait(3000, 60);
               return;
            }
            // Finishing the title, loadedStage 0, shows the end label and stops music; finishing a
            // stage shows the cleared banner and its jingle for 4 seconds while the next stage
            // loads. Once stage would pass 2 the run counts as completed and the closing text
            // follows.
            if (this.stageResult == 2) {
               showMenu(loadedStage == 0 ? 3 : 1);
               if (loadedStage != 0) {
                  this.scheduleNext(4000, 52);
               }
               if (loadedStage != 0) {
                  canvas.playMusic(3, 1);
               } else {
                  canvas.stopMusic();
               }
               if (++this.stage > 2) {
                  this.gameCompleted = 1;
                  this.stage = 0;
                  this.quitAfterEnding = false;
                  this.state = 5010;
                  return;
               }
            }
            // Every other outcome, including result 3 and result 1 with lives left, rebuilds the
            // current stage through state 51.
            this.state = 51;
            return;
         }
         case 60: {
            closeMenu();
            this.state = 50;
            return;
         }
         case 900: {
            updateMenu();
            return;
         }
         case 1000: {
            checkWait();
            return;
         }
         case 5000: {
            // About sequence: the first text page is shown on white and the door image is released
            // before the pictures load; state 5004 loads it again before returning to 50.
            setLastMenuCode(0);
            this.canvas.doorImage = null;
            System.gc();
            this.menu.begin();
            for (int i = 0; i < this.pages[0].length; ++i) {
               this.menu.addText(17, this.pages[0][i]);
            }
            this.menu.commit();
            this.canvas.clearColor = 0xFFFFFF;
            this.canvas.clearPending = true;
            ++this.state;
            return;
         }
         case 5001: {
            // The timer starts before the three images load, so their loading time counts toward
            // the 3 seconds.
            this.scheduleNext(3000, this.state + 1);
            this.eyeImages = new Image[3];
            this.eyeImages[0] = this.canvas.loadImage("/ojo1.png");
            this.eyeImages[1] = this.canvas.loadImage("/ojo2.png");
            this.eyeImages[2] = this.canvas.loadImage("/ojo3.png");
            this.enterWait();
            return;
         }
         case 5002: {
            this.canvas.clearColor = 0;
            this.canvas.clearPending = true;
            this.canvas.splashImage = this.canvas.loadImage("/Imagen0.png");
            this.scheduleNextWait(3000, this.state + 1);
            this.eyeFrame = 0;
            this.canvas.frameDelay = 0;
            this.eyesVisible = true;
            return;
         }
         case 5003: {
            this.eyesVisible = false;
            this.eyeImages = null;
            this.canvas.clearColor = 0;
            this.canvas.clearPending = true;
            this.canvas.splashImage = this.canvas.loadImage("/Imagen1.png");
            this.scheduleNextWait(3000, this.state + 1);
            return;
         }
         case 5004: {
            this.canvas.doorImage = this.canvas.loadImage("/gfx/SprPorta.png");
            this.state = 50;
            return;
         }
         // Closing text from pages[3] shows for 5 seconds before 5011 chooses between exiting and
         // game over.
         case 5010: {
            setLastMenuCode(0);
            System.gc();
            this.menu.begin();
            for (int i = 0; i < this.pages[3].length; ++i) {
               this.menu.addText(17, this.pages[3][i]);
            }
            this.menu.commit();
            this.canvas.clearColor = 0xFFFFFF;
            this.canvas.clearPending = true;
            this.scheduleNextWait(5000, this.state + 1);
            return;
         }
         case 5011: {
            if (this.quitAfterEnding) {
               ++this.state;
               this.quit = 1;
               return;
            }
            // Forces game over: state 55 lowers lives to -1 and shows the game-over banner before
            // returning to the title.
            this.canvas.clearColor = 0xFFFFFF;
            this.canvas.clearPending = true;
            this.lives = 0;
            this.stageResult = 1;
            this.state = 55;
            break;
         }
         default:
            break;
      }
   }
   /**
    * prefs[3], the frozen stage, is left as saveGame last set it.
    */
   public final void savePrefs() {
      this.prefs[0] = (byte)this.musicOn;
      this.prefs[1] = (byte)this.soundOn;
      this.prefs[2] = (byte)this.maxStage;
      this.writePrefs();
   }
   /**
    * Also loads the frozen game, which needs prefs[3], read by loadPrefs in initGame, to know its
    * stage.
    */
   public final void loadAnims() {
      this.animTiles = this.readResource("/map/Anims.map");
      this.canvas.loadImages();
      this.frozenState = this.loadFrozen();
      System.gc();
   }
   public final void setLastMenuCode(int varCode) {
      this.menuCode = varCode;
   }
   /**
    * loadedStage -1 forces the next loadStage to read the map file, even for stage 0.
    */
   public final void resetRun() {
      this.stage = 0;
      this.loadedStage = -1;
      this.startRequested = 0;
   }
   /**
    * Builds a stage in a fixed order: pools are recreated, a frozen game replaces stage with its
    * saved stage, the map is loaded and scanned, and only then is the frozen state restored so its
    * tiles and enemies overwrite those from the map. The save is cleared right after, so it
    * resumes once. Lives are reset to 2 on every build, restarts included.
    */
   public final void startStage() {
      this.lives = 2;
      this.invincibleTimer = 0;
      // maxStage is raised before any saved stage is substituted.
      if (this.stage > this.maxStage) {
         this.maxStage = this.stage;
      }
      this.initAnims();
      this.initMovers();
      if (this.stage > 0 && this.frozenState != null) {
         this.stage = this.savedStage;
      }
      this.loadStage();
      this.buildStage();
      if (this.stage > 0 && this.frozenState != null) {
         this.restoreGame();
         this.clearSave();
      }
      this.canvas.setBackgroundMap();
   }
   /**
    * Runs two logic ticks per frame, so every per-tick speed and counter in the player and enemy
    * code moves at twice the frame rate; invincibility alone counts frames.
    */
   public final void updateEntities() {
      this.updateObjects();
      this.updateAnims();
      this.updateMovers();
      this.updateObjects();
      this.updateAnims();
      this.updateMovers();
      if (this.invincibleTimer > 0) {
         --this.invincibleTimer;
      }
   }
   public final void requestRefresh() {
      this.refreshPending = 1;
   }
   public final void clearStage() {
      this.clearObjects();
      this.clearAnims();
      this.clearMovers();
   }
   /**
    * Resets per-stage counters and the enemy pools every time, but reads the map only when a
    * different stage is needed, so restarting a stage reuses mapData.
    */
   public final void loadStage() {
      this.stageResult = 0;
      this.itemsLeft = 0;
      this.doorTile = 0;
      this.clearScript();
      this.resetIntro();
      this.initWalkers();
      this.initHoppers();
      this.initLaunchers();
      this.initDroppers();
      this.initPlatforms();
      this.computeView();
      if (this.loadedStage != this.stage) {
         this.loadedStage = this.stage;
         this.mapWidth = this.stageSizes[this.stage * 2 + 0];
         this.mapHeight = this.stageSizes[this.stage * 2 + 1];
         this.mapData = this.readResource("/map/stage" + this.numbers[this.stage] + ".map");
         // The title map is 32 cells wide: rows 12 to 17 are copied to 18 to 23, then rows 0 to 8
         // to 9 to 17. The order matters, since the second copy overwrites the rows 12 to 17 that
         // the first one reads.
         if (this.stage == 0) {
            for (int i = 0; i < 192; i++) {
               this.mapData[i + 576] = this.mapData[i + 384];
            }
            for (int i = 0; i < 288; i++) {
               this.mapData[i + 288] = this.mapData[i + 0];
            }
         }
         // maps smaller than the screen are centered inside a border of solid tiles
         int varCols = this.screenW / 8;
         int varRows = this.screenH / 8;
         // Example on a 176 by 192 playfield, 22 by 24 cells: a 64 by 12 map stays 64 wide, grows
         // to 24 rows and starts at (24 - 12) / 2 * 64 = 384, row 6; a 13 by 64 map grows to 22
         // columns and starts at column (22 - 13) / 2 = 4.
         if (varCols > this.mapWidth || varRows > this.mapHeight) {
            int varStart = 0;
            int varWidth;
            if (varCols > this.mapWidth) {
               varWidth = varCols;
               varStart = (varCols - this.mapWidth) / 2;
            } else {
               varWidth = this.mapWidth;
            }
            int varHeight;
            if (varRows > this.mapHeight) {
               varHeight = varRows;
               varStart += (varRows - this.mapHeight) / 2 * varWidth;
            } else {
               varHeight = this.mapHeight;
            }
            byte[] padded = new byte[varWidth * varHeight];
            for (int i = 0; i < padded.length; i++) {
               // Border cells get tile code 1, which checkTile treats as leaving the stage.
               padded[i] = 1;
            }
            for (int row = 0; row < this.mapHeight; row++) {
               for (int col = 0; col < this.mapWidth; col++) {
                  padded[varStart + row * varWidth + col] = this.mapData[row * this.mapWidth + col];
               }
            }
            this.mapData = padded;
            this.mapWidth = varWidth;
            this.mapHeight = varHeight;
         }
      }
   }
   /**
    * Copies the map into tiles and turns marker codes into objects. Negative markers become
    * platforms, hoppers, walkers and the player start and are cleared; hoppers and walkers are
    * skipped when a frozen game will be restored, since restoreGame adds its own and overwrites
    * tiles. Other recognised codes are counted or given animations but stay in place.
    */
   public final void buildStage() {
      this.resetPlayer();
      if (this.stage == 0) {
         this.initTitle();
         this.showPlayfield = 0;
      } else {
         this.showPlayfield = 1;
      }
      for (int i = 0; i < 2048; i++) {
         this.tiles[i] = i < this.mapData.length ? this.mapData[i] : 2;
      }
      for (int i = 0; i < this.mapWidth * this.mapHeight; i++) {
         switch (this.tiles[i]) {
            case -4: {
               this.addPlatform(i % this.mapWidth * 8, i / this.mapWidth * 8);
               this.tiles[i] = 0;
               break;
            }
            case -3:
               if (this.frozenState == null) {
                  this.addHopper(i % this.mapWidth * 8, i / this.mapWidth * 8);
                  this.tiles[i] = 0;
               }
               break;
            case -2:
               if (this.frozenState == null) {
                  this.addWalker(i % this.mapWidth * 8, i / this.mapWidth * 8);
                  this.tiles[i] = 0;
               }
               break;
            case -1:
               // The player's top is one cell above the marker: marker row 5 gives playerY 32, and
               // the floor probe at playerY + 24 = 56 reads row 7.
               this.playerY = i / this.mapWidth * 8 - 8;
               this.playerX = i % this.mapWidth * 8;
               if (this.tiles[i + 1] == 67) {
                  this.tiles[i] = 66;
                  break;
               }
               this.tiles[i] = 0;
               break;
            case 44:
               this.itemsLeft++;
               break;
            case 55: {
               this.addLauncher(i, i % this.mapWidth * 8 + 3, i / this.mapWidth * 8 - 2);
               break;
            }
            case 80:
               // The door is the cell below a tile 80 when that cell is 38 and there is no 40 one
               // column to its left or two columns to its right.
               if (this.tiles[i + this.mapWidth] == 38 && this.tiles[i + this.mapWidth - 1] != 40 && this.tiles[i + this.mapWidth + 2] != 40) {
                  this.doorTile = i + this.mapWidth;
               }
               break;
            case 116: {
               this.addAnimLoop(i, 0, 7, 2, 3, 8, 1, 1, 40);
               break;
            }
            case 125: {
               // Masking first keeps delayIndex inside the 16 entries even though the
               // post-increment below lets it reach 16.
               this.delayIndex &= 0xf;
               this.addAnimTimed(i, 0, 13, 2, 2, 5, 2, 1, this.delays[this.delayIndex] * 6, this.delays[this.delayIndex++] * 6);
               break;
            }
            default:
               break;
         }
      }
   }
   /**
    * The player moves before the blast, shot, title and enemies, so they test against its new
    * position, and the camera is clamped last. Platforms run after the player, so the support they
    * give is used on the next tick.
    */
   public final void updateObjects() {
      if (this.playerActive != 0) {
         this.updatePlayerFrame();
      }
      if (this.blastTimer != 0) {
         this.updateBlast();
      }
      if (this.shotTimer != 0) {
         this.updateShot();
      }
      if (this.introActive != 0) {
         this.updateTitle();
      }
      this.updateWalkers();
      this.updateHoppers();
      this.updateLaunchers();
      this.updateDroppers();
      this.updatePlatforms();
      this.clampCamera();
   }
   public final void clearObjects() {
      if (this.shotTimer != 0) {
         this.releaseShot();
      }
      this.clearWalkers();
      this.clearHoppers();
      this.clearLaunchers();
      this.clearDroppers();
      this.clearPlatforms();
   }
   /**
    * Result 2 is also how the stage-select and continue options start a stage and how the title
    * hands over to stage 1.
    */
   public final void finishStage() {
      this.stageResult = 2;
   }
   public final void computeView() {
      this.viewW = this.screenW;
      this.viewH = this.screenH;
      this.halfViewX = this.viewW / 2 - 8;
      this.halfViewY = this.viewH / 2 - 12;
   }
   /**
    * Centres on the player, then clamps the far edge before the near one, so a map narrower than
    * the view ends at 0. Example: a 24-cell map is 192 pixels, so on a 176 view cameraX is at most
    * 16, and a player at x 150 gives 150 - 80 = 70, clamped to 16.
    */
   public final void clampCamera() {
      this.cameraX = this.playerX - this.halfViewX;
      this.cameraY = this.playerY - this.halfViewY;
      if (this.cameraX > this.mapWidth * 8 - this.viewW) {
         this.cameraX = this.mapWidth * 8 - this.viewW;
      }
      if (this.cameraX < 0) {
         this.cameraX = 0;
      }
      if (this.cameraY > this.mapHeight * 8 - this.viewH) {
         this.cameraY = this.mapHeight * 8 - this.viewH;
      }
      if (this.cameraY < 0) {
         this.cameraY = 0;
      }
   }
   /**
    * Stage 0 leaves the player inactive; the title's script phases activate it.
    */
   public final void resetPlayer() {
      this.bobOffset = 0;
      this.facing = 0;
      this.playerMode = 0;
      this.powerUp = 0;
      this.modeTimer = 0;
      this.animCounter = 0;
      this.playerFrame = 0;
      this.playerX = 40;
      this.playerY = 8;
      this.climbTimer = 0;
      this.onPlatform = 0;
      this.playerActive = this.stage != 0 ? 1 : 0;
   }
   /**
    * Moves the player first, then picks the frame. Walking frames use powerUp * 16 as a block of
    * 16 per power-up; powerUp 2, facing left and animCounter 5 give 32 + 1 + walkFrames[2] = 37.
    * Death frames end at 80 + 40 + facing with animCounter 41, and hit frames index hitFrames by
    * animCounter / 2, at most 11 since updateHit holds the counter at 23.
    */
   public final void updatePlayerFrame() {
      this.updatePlayer();
      this.playerFrame = 0;
      this.animCounter &= 0x3FF;
      switch (this.playerMode) {
         case 0: {
            this.playerFrame = this.powerUp * 16 + this.facing + this.walkFrames[this.animCounter >> 1 & 3];
            if (this.falling == 1) {
               this.playerFrame = this.powerUp * 16 + this.facing + 8;
               return;
            }
            break;
         }
         case 1: {
            this.playerFrame = this.powerUp * 16 + this.facing + 8;
            return;
         }
         case 2: {
            // Repeated subtraction keeps animCounter in 0..5 so it can index slideFrames.
            while (this.animCounter >= 6) {
               this.animCounter -= 6;
            }
            this.playerFrame = this.slideFrames[this.animCounter];
            return;
         }
         case 3: {
            this.playerFrame = this.facing + this.climbFrames[this.animCounter >> 1 & 1];
            return;
         }
         case 4: {
            this.playerFrame = this.powerUp * 16 + this.facing + this.actionFrames[this.animCounter >> 2 & 1];
            return;
         }
         case 5: {
            this.playerFrame = 80 + (this.animCounter & ~1) + this.facing;
            return;
         }
         case 6: {
            this.playerFrame = this.hitFrames[this.animCounter >> 1] + this.facing;
            break;
         }
         default:
            break;
      }
   }
   /**
    * Leaving the map to the right, left or top ends the stage. Hit checks and any script run every
    * tick before the mode is dispatched, so the script's input is in place for this tick's
    * movement. Modes 5, 4, 3 and 2 take the whole tick, as does a jump still in progress;
    * otherwise gravity applies, and only a grounded player can advance a hit, use a power-up or
    * walk.
    */
   public final void updatePlayer() {
      if (this.playerX == this.mapWidth * 8 | this.playerX <= -16 | this.playerY <= -20) {
         this.finishStage();
         return;
      }
      this.checkHits();
      if (this.scriptActive != 0) {
         this.runScript();
      }
      if (this.playerMode == 5) {
         this.updateDeath();
         return;
      }
      if (this.playerMode == 4) {
         this.updateAction();
         return;
      }
      if (this.playerMode == 3) {
         this.updateClimb();
         return;
      }
      if (this.playerMode == 2) {
         this.updateSlide();
         return;
      }
      if (this.playerMode == 1 && this.updateJump()) {
         return;
      }
      this.falling = 0;
      // Falls 2 pixels while no cell under the feet, from x + 2 to x + 13 at y + 24, has flag 1, 2
      // or 4; power-up 4 can still be used in the air.
      if (this.onPlatform == 0 && this.collideMask(this.playerX + 2, this.playerY + 24, 11, 0, 7) == 0) {
         this.playerY += 2;
         this.falling = 1;
         if (this.powerUp == 4 && this.action == 5 && this.prevAction != 5) {
            this.usePowerUp();
         }
         return;
      }
      // Cleared here, so platform support must be renewed by Platform.update every tick.
      this.onPlatform = 0;
      if (this.playerMode == 6) {
         this.updateHit();
         return;
      }
      // A fresh press of action 5 starts the held power-up; usePowerUp does nothing for powerUp 0.
      if (this.action == 5 && this.prevAction != 5) {
         this.usePowerUp();
      }
      // Pickups and floor triggers are checked before walking, at the position reached last tick.
      if (this.playerMode == 0) {
         this.checkFloorTiles();
         this.checkSpecialTiles();
         this.updateWalking();
      }
   }
   /**
    * Starts the action for the held power-up by setting mode 4 for actionDurations ticks; powerUp
    * 0 does nothing.
    */
   public final void usePowerUp() {
      switch (this.powerUp) {
         case 1: {
            this.playerMode = 4;
            this.modeTimer = this.actionDurations[this.powerUp];
            this.animCounter = 0;
            return;
         }
         case 2: {
            this.playerMode = 4;
            this.modeTimer = this.actionDurations[this.powerUp];
            this.animCounter = 0;
            return;
         }
         case 3: {
            // Power-up 3 breaks tiles at once: flag-2 cells at chest and waist height, one and two
            // cells ahead, start a one-shot animation from sheet cell (0, 0). Example: facing left
            // at x 40, the probes are at x 36 and 28.
            this.canvas.vibrate(200);
            if ((this.tileAt(this.playerX + 18 - this.facing * 22, this.playerY + 8) & 2) == 2) {
               this.addAnim(this.lastTile, 0, 0, 1, 1, 6, 3, 0);
            }
            if ((this.tileAt(this.playerX + 18 - this.facing * 22, this.playerY + 16) & 2) == 2) {
               this.addAnim(this.lastTile, 0, 0, 1, 1, 6, 3, 0);
            }
            if ((this.tileAt(this.playerX + 26 - this.facing * 38, this.playerY + 8) & 2) == 2) {
               this.addAnim(this.lastTile, 0, 0, 1, 1, 6, 3, 0);
            }
            if ((this.tileAt(this.playerX + 26 - this.facing * 38, this.playerY + 16) & 2) == 2) {
               this.addAnim(this.lastTile, 0, 0, 1, 1, 6, 3, 0);
            }
            this.playerMode = 4;
            this.modeTimer = this.actionDurations[this.powerUp];
            this.animCounter = 0;
            return;
         }
         case 4: {
            this.playerMode = 4;
            this.modeTimer = this.actionDurations[this.powerUp];
            this.animCounter = 0;
            break;
         }
         default:
            break;
      }
   }
   /**
    * Counts the action down, powerUp 3 animating twice as fast. At zero, power-up 1 fires and 2
    * starts a blast, both then returning to walking with the power-up spent; 4 switches to
    * climbing for 80 ticks and keeps powerUp 4; 3 had its effect when it began.
    */
   public final void updateAction() {
      switch (this.powerUp) {
         case 1: {
            ++this.animCounter;
            break;
         }
         case 2: {
            ++this.animCounter;
            break;
         }
         case 3: {
            this.animCounter += 2;
            break;
         }
         case 4: {
            ++this.animCounter;
            break;
         }
         default: {
            return;
         }
      }
      --this.modeTimer;
      if (this.modeTimer > 0) {
         return;
      }
      switch (this.powerUp) {
         case 1: {
            this.fireShot();
            break;
         }
         case 2: {
            this.startBlast();
            break;
         }
         case 4: {
            this.playerMode = 3;
            this.animCounter = 0;
            this.climbTimer = 80;
            return;
         }
         default:
            break;
      }
      this.playerMode = 0;
      this.powerUp = 0;
   }
   /**
    * Moves 2 pixels when the column just beside the body, from y + 8 to y + 23, has no flag-1
    * cell; blocked presses still turn and animate. Down enters mode 2 when both foot corners stand
    * on flag-4 cells; up does so when both corners at y + 22 are flag 4, and otherwise starts a
    * 12-tick jump.
    */
   public final void updateWalking() {
      if (this.inputX == -1) {
         this.facing = 1;
         if (this.collideMask(this.playerX - 1, this.playerY + 8, 0, 15, 1) == 0) {
            this.playerX -= 2;
         }
         ++this.animCounter;
      } else if (this.inputX == 1) {
         this.facing = 0;
         if (this.collideMask(this.playerX + 16, this.playerY + 8, 0, 15, 1) == 0) {
            this.playerX += 2;
         }
         ++this.animCounter;
      }
      if (this.inputY == 1) {
         if ((this.tileAt(this.playerX + 2, this.playerY + 24) & 4) != 0 && (this.tileAt(this.playerX + 13, this.playerY + 24) & 4) != 0) {
            this.playerMode = 2;
            this.animCounter = 0;
            return;
         }
      } else if (this.inputY == -1) {
         if ((this.tileAt(this.playerX + 2, this.playerY + 22) & 4) != 0 && (this.tileAt(this.playerX + 13, this.playerY + 22) & 4) != 0) {
            this.playerMode = 2;
            this.animCounter = 0;
            return;
         }
         this.playerMode = 1;
         this.modeTimer = 12;
         this.animCounter = 0;
      }
   }
   /**
    * Allows movement in all four directions while climbTimer runs; side probes cover y + 10 to y +
    * 20 and the head probe is at y + 4. Pressing down onto a flag-1 cell ends climbing and rounds
    * y down to a multiple of 8, so 45 becomes 40; when the timer runs out y is rounded to a
    * multiple of 4 instead.
    */
   public final void updateClimb() {
      this.bobOffset = this.bobTable[this.animCounter >> 1 & 3];
      if (this.inputX == -1) {
         this.facing = 1;
         if (this.collideMask(this.playerX - 1, this.playerY + 10, 0, 10, 1) == 0) {
            this.playerX -= 2;
         }
      } else if (this.inputX == 1) {
         this.facing = 0;
         if (this.collideMask(this.playerX + 16, this.playerY + 10, 0, 10, 1) == 0) {
            this.playerX += 2;
         }
      }
      if (this.inputY == -1) {
         if (this.collideMask(this.playerX + 2, this.playerY + 4, 11, 0, 1) == 0) {
            this.playerY -= 2;
         }
      } else if (this.inputY == 1) {
         if (this.collideMask(this.playerX + 2, this.playerY + 24, 11, 0, 1) != 0) {
            this.playerMode = 0;
            this.powerUp = 0;
            this.bobOffset = 0;
            this.playerY &= 0xfffffff8;
            this.climbTimer = 0;
            return;
         }
         this.playerY += 2;
      }
      ++this.animCounter;
      --this.climbTimer;
      if (this.climbTimer == 0) {
         this.playerMode = 0;
         this.powerUp = 0;
         this.bobOffset = 0;
         this.playerY &= 0xfffffffc;
      }
   }
   /**
    * Moves 2 pixels up or down while flag-4 cells continue that way; leaving them, or pressing
    * left or right, returns to walking.
    */
   public final void updateSlide() {
      if (this.inputY == -1) {
         if (this.collideMask(this.playerX, this.playerY + 22, 15, 0, 4) != 0) {
            this.playerY -= 2;
            ++this.animCounter;
         } else {
            this.playerMode = 0;
            // The canvas value is zeroed too, so syncInput reads no vertical input until the
            // canvas sets moveY again.
            canvas.moveY = 0;
         }
      } else if (this.inputY == 1) {
         if (this.collideMask(this.playerX, this.playerY + 24, 15, 0, 4) != 0) {
            this.playerY += 2;
            ++this.animCounter;
         } else {
            this.playerMode = 0;
         }
      }
      if (this.inputX == -1 || this.inputX == 1) {
         this.playerMode = 0;
      }
   }
   /**
    * Also reached from the retry option of the pause menu.
    */
   public final void startDeath() {
      this.canvas.vibrate(200);
      this.playerMode = 5;
      this.animCounter = 0;
      this.deathPhase = 0;
   }
   /**
    * Plays 42 ticks of animation, leaving animCounter at 41 for the last frame, then waits 32
    * ticks and sets stageResult 3, which rebuilds the stage. At two ticks per frame the whole
    * sequence takes 37 frames.
    */
   public final void updateDeath() {
      switch (this.deathPhase) {
         case 0: {
            ++this.animCounter;
            if (this.animCounter < 42) break;
            --this.animCounter;
            ++this.deathPhase;
            this.deathTimer = 32;
            break;
         }
         case 1: {
            --this.deathTimer;
            if (this.deathTimer > 0) break;
            this.stageResult = 3;
            break;
         }
         default:
            break;
      }
   }
   /**
    * Mode 6 is entered only here; updatePlayer runs updateHit only once gravity has found ground,
    * so a hit that starts in the air waits for landing.
    */
   public final void startHit() {
      this.playerMode = 6;
      this.animCounter = 0;
      this.hitPhase = 0;
      this.canvas.vibrate(200);
      this.canvas.playMusic(0, 1);
   }
   /**
    * Same shape as updateDeath with 24 ticks of animation, so index 11 of hitFrames is the final
    * frame.
    */
   public final void updateHit() {
      switch (this.hitPhase) {
         case 0: {
            ++this.animCounter;
            if (this.animCounter < 24) break;
            --this.animCounter;
            ++this.hitPhase;
            this.hitTimer = 32;
            break;
         }
         case 1: {
            --this.hitTimer;
            if (this.hitTimer > 0) break;
            this.stageResult = 3;
            break;
         }
         default:
            break;
      }
   }
   /**
    * Returns true while the jump continues. A rising step that meets a head probe from y + 14 sets
    * modeTimer to 6, so the next index 4 starts the fall; a falling step that meets the foot probe
    * sets it to 1, ending the jump this tick. The player also drifts 2 pixels toward facing each
    * tick unless that side is blocked.
    */
   public final boolean updateJump() {
      int varDy;
      if ((varDy = this.jumpTable[this.modeTimer - 1]) < 0) {
         if (this.collideMask(this.playerX + 2, this.playerY + 14 + varDy, 11, 0, 1) == 0) {
            this.playerY += varDy;
         } else {
            this.modeTimer = 6;
         }
      } else if (varDy > 0) {
         if (this.collideMask(this.playerX, this.playerY + 23 + varDy, 15, 0, 1) == 0) {
            this.playerY += varDy;
         } else {
            this.modeTimer = 1;
         }
      }
      if (this.collideMask(this.playerX + 16 - this.facing * 17, this.playerY + 14, 0, 9, 1) == 0) {
         this.playerX += 2 - this.facing * 4;
      }
      ++this.animCounter;
      --this.modeTimer;
      if (this.modeTimer < 1) {
         this.playerMode = 0;
         return false;
      }
      return true;
   }
   /**
    * The player's hit box is x + 2 to x + 13 and y + 10 to y + 21, tested inclusively against the
    * given box.
    */
   public final boolean overlapsPlayer(int varX, int varY, int varW, int varH) {
      if (this.playerX + 2 <= varX + varW && this.playerX + 13 >= varX && this.playerY + 10 <= varY + varH && this.playerY + 21 >= varY) {
         return true;
      }
      return false;
   }
   // returns true only when the last life is lost
   public final boolean tryHit(int varX, int varY, int varW, int varH) {
      // Contact while not invincible costs a life and starts 25 frames of immunity; when lives
      // would drop below 0 they stay at 0 and true is returned, which for enemies starts the hit
      // sequence.
      if (this.invincibleTimer == 0 && this.overlapsPlayer(varX, varY, varW, varH)) {
         if (--this.lives < 0) {
            this.lives = 0;
            return true;
         }
         this.invincibleTimer = 25;
         return false;
      }
      return false;
   }
   /**
    * Probes the four corners of the hit box, then the blast, which hurts while blastTimer is 5 to
    * 19.
    */
   public final void checkHits() {
      this.checkTile(this.playerX + 4, this.playerY + 10);
      this.checkTile(this.playerX + 11, this.playerY + 10);
      this.checkTile(this.playerX + 4, this.playerY + 21);
      this.checkTile(this.playerX + 11, this.playerY + 21);
      if (this.blastTimer < 20 && this.blastTimer > 4 && this.overlapsPlayer(this.blastX + 4, this.blastY + 4, 8, 8) && this.playerMode != 6) {
         this.startHit();
      }
   }
   /**
    * Tile code 1, which also pads small maps, ends the stage; pickups are taken only while
    * walking, jumping or climbing, and flag 2048 starts a hit unless one is already running.
    */
   public final void checkTile(int varX, int varY) {
      this.tileFlags = this.tileAt(varX, varY);
      if (this.tiles[this.lastTile] == 1 && this.playerMode != 6) {
         this.finishStage();
         return;
      }
      if ((this.tileFlags & 0x10F8) != 0 && (this.playerMode == 0 || this.playerMode == 1 || this.playerMode == 3)) {
         this.takePickup();
      }
      if ((this.tileFlags & 0x800) != 0 && this.playerMode != 6) {
         this.startHit();
      }
   }
   /**
    * While a power-up is held, only flags 8 and 4096 can be collected. Pickups cover 2 by 2 cells,
    * and bits 256 and 512 tell which quarter was probed, so lastTile steps left, up or both to
    * reach the top-left cell. Example: flags 288 are 256 plus 32, so the probe hit the right
    * column, lastTile moves one left, and power-up 3 is given.
    */
   public final void takePickup() {
      if (this.powerUp != 0 && (this.tileFlags & 0x1008) == 0) {
         return;
      }
      if ((this.tileFlags & 0x300) == 256) {
         --this.lastTile;
      }
      if ((this.tileFlags & 0x300) == 512) {
         this.lastTile -= this.mapWidth;
      }
      if ((this.tileFlags & 0x300) == 768) {
         this.lastTile -= this.mapWidth + 1;
      }
      this.tiles[this.lastTile] = 0;
      this.tiles[this.lastTile + 1] = 0;
      this.tiles[this.lastTile + this.mapWidth] = 0;
      this.tiles[this.lastTile + this.mapWidth + 1] = 0;
      // Only the top-left and bottom-right cells are passed to invalidateTile.
      this.canvas.background.invalidateTile(this.lastTile % this.mapWidth, this.lastTile / this.mapWidth);
      this.canvas.background.invalidateTile(this.lastTile % this.mapWidth + 1, this.lastTile / this.mapWidth + 1);
      // The door animation starts when the last flag-8 item is taken, if buildStage found a door.
      if ((this.tileFlags & 0x10F8) == 8 && --this.itemsLeft == 0 && this.doorTile != 0) {
         this.addAnim(this.doorTile, 0, 2, 2, 4, 4, 4, 0);
      }
      // Extra lives stop at 9.
      if ((this.tileFlags & 0x10F8) == 4096 && this.lives < 9) {
         ++this.lives;
      }
      if ((this.tileFlags & 0x10F8) == 16) {
         this.powerUp = 1;
      }
      if ((this.tileFlags & 0x10F8) == 64) {
         this.powerUp = 2;
      }
      if ((this.tileFlags & 0x10F8) == 32) {
         this.powerUp = 3;
      }
      if ((this.tileFlags & 0x10F8) == 128) {
         this.powerUp = 4;
         this.climbTimer = 80;
      }
      this.canvas.playMusic(2, 1);
   }
   /**
    * Places the blast one cell ahead of the player and the tile target at row (y + 28) / 8, then
    * updateBlast runs it for 32 ticks. Example: facing right at x 40, y 64 gives blastX 45, target
    * column (8 + 45) / 8 = 6 and row 92 / 8 = 11.
    */
   public final void startBlast() {
      this.blastX = this.playerX + 5 - this.facing * 11;
      this.blastY = this.playerY;
      this.addMover(this.blastX, this.blastY + 8, 0, 6, 2, 0);
      this.blastTile = (this.playerY + 28) / 8 * this.mapWidth + (8 + this.playerX + 5 - this.facing * 11) / 8;
      this.blastTimer = 32;
   }
   /**
    * At 20 the second effect, sound and vibration start; at 14 the target cell, its left and right
    * neighbours and the two cells diagonally above break if they have flag 2.
    */
   public final void updateBlast() {
      if (this.blastTimer == 20) {
         this.addMover(this.blastX, this.blastY + 16, 6, 10, 2, 0);
         this.canvas.playMusic(4, 1);
         this.canvas.vibrate(200);
      }
      --this.blastTimer;
      if (this.blastTimer == 14) {
         if ((this.tileFlagTable[this.tiles[this.blastTile - 1] + 128] & 2) == 2) {
            this.addAnim(this.blastTile - 1, 0, 0, 1, 1, 6, 3, 0);
         }
         if ((this.tileFlagTable[this.tiles[this.blastTile + 0] + 128] & 2) == 2) {
            this.addAnim(this.blastTile + 0, 0, 0, 1, 1, 6, 3, 0);
         }
         if ((this.tileFlagTable[this.tiles[this.blastTile + 1] + 128] & 2) == 2) {
            this.addAnim(this.blastTile + 1, 0, 0, 1, 1, 6, 3, 0);
         }
         if ((this.tileFlagTable[this.tiles[this.blastTile - this.mapWidth - 1] + 128] & 2) == 2) {
            this.addAnim(this.blastTile - this.mapWidth - 1, 0, 0, 1, 1, 6, 3, 0);
         }
         if ((this.tileFlagTable[this.tiles[this.blastTile - this.mapWidth + 1] + 128] & 2) == 2) {
            this.addAnim(this.blastTile - this.mapWidth + 1, 0, 0, 1, 1, 6, 3, 0);
         }
      }
   }
   /**
    * Only one shot exists, so an old one is released first; if no mover slot is free, nothing is
    * fired.
    */
   public final void fireShot() {
      if (this.shotMover != -1) {
         this.releaseShot();
      }
      this.shotMover = this.addMover(this.playerX + 5 - this.facing * 11, this.playerY + 14, 16, 4, 1, 1);
      if (this.shotMover == -1) {
         return;
      }
      this.shotSpeed = this.facing == 0 ? 4 : -4;
      this.shotTimer = 200;
   }
   /**
    * The shot lives 200 ticks and stops at any flag-1 or flag-2 cell under a 10-pixel-wide probe.
    */
   public final void updateShot() {
      --this.shotTimer;
      if (this.shotTimer == 0) {
         this.releaseShot();
         return;
      }
      if (this.collideMask(this.movers[this.shotMover].x + 3, this.movers[this.shotMover].y - 2, 10, 0, 3) != 0) {
         this.releaseShot();
         return;
      }
      this.movers[this.shotMover].x += this.shotSpeed;
   }
   /**
    * clearMover marks the mover for removal on a later update instead of freeing its slot at once.
    */
   public final void releaseShot() {
      this.clearMover(this.shotMover);
      this.shotMover = -1;
      this.shotTimer = 0;
   }
   /**
    * Converts a pixel point to a map index, stores it in lastTile and returns that cell's flags.
    * Bits as tested: 1 blocks walking, 2 marks cells that blasts and power-up 3 break, 4 allows
    * mode 2, floors accept 1, 2 or 4; 8, 16, 32, 64, 128 and 4096 are pickups, 256 and 512 locate
    * a pickup quarter, 2048 hurts. Negative coordinates clamp to 0; when point and player are both
    * within 16 pixels of the right edge, x is pinned to the last column so the index stays in its
    * row.
    */
   public final int tileAt(int varX, int varY) {
      if (varY < 0) {
         varY = 0;
      }
      if (varX < 0) {
         varX = 0;
      } else if (varX >= this.mapWidth * 8 - 16 && this.playerX >= this.mapWidth * 8 - 16) {
         varX = this.mapWidth * 8 - 8;
      }
      this.lastTile = varY / 8 * this.mapWidth + varX / 8;
      return this.tileFlagTable[this.tiles[this.lastTile] + 128];
   }
   /**
    * ORs the flags of every cell touched by the box from (x, y) to (x + w, y + h) and keeps only
    * the bits in mask. Example: x 42, y 100, w 11, h 0 covers columns 5 and 6 of row 12. The edge
    * clamping matches tileAt.
    */
   public final int collideMask(int varX, int varY, int varW, int varH, int varMask) {
      if (varY < 0) {
         varY = 0;
      }
      if (varX < 0) {
         varX = 0;
      } else if (varX >= this.mapWidth * 8 - 16 && this.playerX >= this.mapWidth * 8 - 16) {
         varX = this.mapWidth * 8 - 8;
      }
      int varTile = varY / 8 * this.mapWidth + varX / 8;
      int varCounterX = (varX + varW) / 8 - varX / 8;
      int varCounterY = (varY + varH) / 8 - varY / 8;
      int varResult = 0;

      for (; varCounterY > -1; --varCounterY) {
         for (int varDx = varCounterX; varDx > -1; --varDx) {
            varResult |= this.tileFlagTable[this.tiles[varTile + varDx] + 128];
         }
         varTile += this.mapWidth;
      }
      return varResult & varMask;
   }
   /**
    * Looks at the cell ahead of the feet; tile -78 there is consumed once and starts a 2 by 4
    * animation three rows up, on the side where a neighbour 38 or 39 is found.
    */
   public final void checkSpecialTiles() {
      this.tileAt(this.playerX + 12 - 8 * this.facing, this.playerY + 20);
      if (this.tiles[this.lastTile] == -78) {
         this.tiles[this.lastTile] = 0;
         if (this.tiles[this.lastTile + 1] == 38) {
            this.addAnim(this.lastTile - 3 * this.mapWidth + 1, 0, 2, 2, 4, 4, 4, 0);
            return;
         }
         if (this.tiles[this.lastTile - 1] == 39) {
            this.addAnim(this.lastTile - 3 * this.mapWidth - 2, 0, 2, 2, 4, 4, 4, 0);
         }
      }
   }
   /**
    * Tile 63 under the left, middle or right of the feet becomes -92 at once, so the same cell
    * cannot start a second animation, then plays a 5-frame one-shot animation.
    */
   public final void checkFloorTiles() {
      this.tileAt(this.playerX + 2, this.playerY + 24);
      if (this.tiles[this.lastTile] == 63) {
         this.tiles[this.lastTile] = -92;
         this.addAnim(this.lastTile, 1, 1, 1, 1, 5, 2, 0);
      }
      this.tileAt(this.playerX + 8, this.playerY + 24);
      if (this.tiles[this.lastTile] == 63) {
         this.tiles[this.lastTile] = -92;
         this.addAnim(this.lastTile, 1, 1, 1, 1, 5, 2, 0);
      }
      this.tileAt(this.playerX + 13, this.playerY + 24);
      if (this.tiles[this.lastTile] == 63) {
         this.tiles[this.lastTile] = -92;
         this.addAnim(this.lastTile, 1, 1, 1, 1, 5, 2, 0);
      }
   }
   /**
    * Takes the next free slot, or returns -1 when all 32 are in use. src = srcY * 16 + srcX is the
    * sheet cell of frame 0, and each later frame starts width cells further right.
    */
   public final int addAnim(int varDstPos, int varSrcX, int varSrcY, int varW, int varH, int varFrames, int varSpeed, int varType) {
      if (this.animCount == 32) {
         return -1;
      }
      int varSlot = this.animSlots[this.animCount++];
      this.anims[varSlot] = new TileAnim();
      this.anims[varSlot].dst = varDstPos;
      this.anims[varSlot].src = varSrcY * this.animSheetWidth + varSrcX;
      this.anims[varSlot].width = varW;
      this.anims[varSlot].height = varH;
      this.anims[varSlot].framesLeft = varFrames;
      this.anims[varSlot].frames = varFrames;
      this.anims[varSlot].frame = 0;
      this.anims[varSlot].speed = varSpeed;
      this.anims[varSlot].wait = 0;
      this.anims[varSlot].type = varType;
      return varSlot;
   }
   /**
    * Adds an animation that waits loopPause extra ticks between cycles when its type is 1.
    */
   public final int addAnimLoop(int varDstPos, int varSrcX, int varSrcY, int varW, int varH, int varFrames, int varSpeed, int varType, int varLoopStep) {
      int varSlot = this.addAnim(varDstPos, varSrcX, varSrcY, varW, varH, varFrames, varSpeed, varType);
      if (varSlot != -1) {
         this.anims[varSlot].loopPause = varLoopStep;
      }
      return varSlot;
   }
   /**
    * Like addAnimLoop, but also delays the first frame by varWaitFrames ticks.
    */
   public final int addAnimTimed(int varDstPos, int varSrcX, int varSrcY, int varW, int varH, int varFrames, int varSpeed, int varType, int varLoopStep, int varWaitFrames) {
      int varSlot = this.addAnim(varDstPos, varSrcX, varSrcY, varW, varH, varFrames, varSpeed, varType);
      if (varSlot != -1) {
         this.anims[varSlot].loopPause = varLoopStep;
         this.anims[varSlot].wait = varWaitFrames;
      }
      return varSlot;
   }
   /**
    * Allocates fresh arrays with slot i free at list position i.
    */
   public final void initAnims() {
      this.animCount = 0;
      this.animSlots = new int[32];
      this.anims = new TileAnim[32];
      for (int varI = 0; varI < 32; ++varI) {
         this.animSlots[varI] = varI;
      }
   }
   /**
    * animSlots keeps its last order, which still lists each slot once, so the pool stays usable.
    */
   public final void clearAnims() {
      for (int varI = 0; varI < 32; ++varI) {
         this.anims[varI] = null;
      }
      this.animCount = 0;
   }
   /**
    * A finished animation swaps its slot with the last live one and the count drops; varI steps
    * back so the slot moved into place is still updated this tick.
    */
   public final void updateAnims() {
      for (int varI = 0; varI < this.animCount; ++varI) {
         if (this.anims[this.animSlots[varI]].update()) {
            int varSlot = this.animSlots[varI];
            this.anims[varSlot] = null;
            this.animSlots[varI] = this.animSlots[--this.animCount];
            this.animSlots[this.animCount] = varSlot;
            --varI;
         }
      }
   }
   /**
    * Shared by every enemy, the shot, blasts and death effects; returns -1 when all 12 slots are
    * used.
    */
   public final int addMover(int varX, int varY, int varFirstFrame, int varSteps, int varPauseFrames, int varType) {
      if (this.moverCount == 12) {
         return -1;
      }
      int varSlot = this.moverSlots[this.moverCount++];
      this.movers[varSlot] = new Mover();
      this.movers[varSlot].x = varX;
      this.movers[varSlot].y = varY;
      this.movers[varSlot].firstFrame = varFirstFrame;
      this.movers[varSlot].steps = varSteps;
      this.movers[varSlot].total = varSteps;
      this.movers[varSlot].pos = 0;
      this.movers[varSlot].pauseTime = varPauseFrames;
      this.movers[varSlot].pauseLeft = varPauseFrames;
      this.movers[varSlot].mode = varType;
      return varSlot;
   }
   /**
    * The mover pool is rebuilt in startStage, while the enemy pools that point into it are rebuilt
    * in loadStage.
    */
   public final void initMovers() {
      this.moverCount = 0;
      this.moverSlots = new int[12];
      this.movers = new Mover[12];
      for (int varI = 0; varI < 12; ++varI) {
         this.moverSlots[varI] = varI;
      }
   }
   /**
    * Mode -1 with stopped cleared makes the mover's next step return true, which frees its slot.
    */
   public final void clearMover(int varSlot) {
      this.movers[varSlot].mode = -1;
      this.movers[varSlot].stopped = 0;
   }
   public final void clearMovers() {
      for (int varI = 0; varI < 12; ++varI) {
         this.movers[varI] = null;
      }
      this.moverCount = 0;
   }
   public final void updateMovers() {
      for (int varI = 0; varI < this.moverCount; ++varI) {
         if (this.movers[this.moverSlots[varI]].update()) {
            int varSlot = this.moverSlots[varI];
            this.movers[varSlot] = null;
            this.moverSlots[varI] = this.moverSlots[--this.moverCount];
            this.moverSlots[this.moverCount] = varSlot;
            --varI;
         }
      }
   }
   /**
    * Returns -1 before taking a walker slot when no mover can be added.
    */
   public final int addWalker(int varX, int varY) {
      if (this.walkerCount == 12) {
         return -1;
      }
      int varMover;
      if ((varMover = this.addMover(varX, varY, 24, 4, 2, 1)) == -1) {
         return -1;
      }
      int varSlot = this.walkerSlots[this.walkerCount++];
      this.walkers[varSlot] = new Walker();
      this.walkers[varSlot].moverIndex = varMover;
      this.walkers[varSlot].dir = 0;
      return varSlot;
   }
   public final void initWalkers() {
      this.walkerCount = 0;
      this.walkerSlots = new int[12];
      this.walkers = new Walker[12];
      for (int varI = 0; varI < 12; ++varI) {
         this.walkerSlots[varI] = varI;
      }
   }
   public final void clearWalkers() {
      for (int varI = 0; varI < 12; ++varI) {
         this.walkers[varI] = null;
      }
      this.walkerCount = 0;
   }
   public final void updateWalkers() {
      for (int varI = 0; varI < this.walkerCount; ++varI) {
         if (this.walkers[this.walkerSlots[varI]].update()) {
            int varSlot = this.walkerSlots[varI];
            this.walkers[varSlot] = null;
            this.walkerSlots[varI] = this.walkerSlots[--this.walkerCount];
            this.walkerSlots[this.walkerCount] = varSlot;
            --varI;
         }
      }
   }
   /**
    * Its mover runs frames 20 onward in mode 3, bouncing through positions 0 to 3, which
    * Hopper.update watches.
    */
   public final int addHopper(int varX, int varY) {
      if (this.hopperCount == 12) {
         return -1;
      }
      int varMover;
      if ((varMover = this.addMover(varX, varY, 20, 4, 2, 3)) == -1) {
         return -1;
      }
      int varSlot = this.hopperSlots[this.hopperCount++];
      this.hoppers[varSlot] = new Hopper();
      this.hoppers[varSlot].moverIndex = varMover;
      this.hoppers[varSlot].dir = 0;
      return varSlot;
   }
   public final void initHoppers() {
      this.hopperCount = 0;
      this.hopperSlots = new int[12];
      this.hoppers = new Hopper[12];
      for (int i = 0; i < 12; ++i) {
         this.hopperSlots[i] = i;
      }
   }
   public final void clearHoppers() {
      for (int i = 0; i < 12; ++i) {
         this.hoppers[i] = null;
      }
      this.hopperCount = 0;
   }
   public final void updateHoppers() {
      for (int i = 0; i < this.hopperCount; ++i) {
         if (this.hoppers[this.hopperSlots[i]].update()) {
            int n = this.hopperSlots[i];
            this.hoppers[n] = null;
            this.hopperSlots[i] = this.hopperSlots[--this.hopperCount];
            this.hopperSlots[this.hopperCount] = n;
            --i;
         }
      }
   }
   /**
    * tile is the map index animated when the launcher fires; x and y are where its droppers start.
    */
   public final int addLauncher(int varTile, int varX, int varY) {
      if (this.launcherCount == 12) {
         return -1;
      }
      int varSlot = this.launcherSlots[this.launcherCount++];
      this.launchers[varSlot] = new Launcher();
      this.launchers[varSlot].tile = varTile;
      this.launchers[varSlot].x = varX;
      this.launchers[varSlot].y = varY;
      return varSlot;
   }
   public final void initLaunchers() {
      this.launcherCount = 0;
      this.launcherSlots = new int[12];
      this.launchers = new Launcher[12];
      for (int i = 0; i < 12; ++i) {
         this.launcherSlots[i] = i;
      }
   }
   public final void clearLaunchers() {
      for (int i = 0; i < 12; ++i) {
         this.launchers[i] = null;
      }
      this.launcherCount = 0;
   }
   public final void updateLaunchers() {
      for (int i = 0; i < this.launcherCount; ++i) {
         if (this.launchers[this.launcherSlots[i]].update()) {
            int n = this.launcherSlots[i];
            this.launchers[n] = null;
            this.launcherSlots[i] = this.launcherSlots[--this.launcherCount];
            this.launcherSlots[this.launcherCount] = n;
            --i;
         }
      }
   }
   /**
    * The dropper heads toward the player: dir 0, leftward, when the player's centre playerX + 8 is
    * left of x + 5. The arc starts at the last dropArc entry.
    */
   public final int addDropper(int varX, int varY) {
      if (this.dropperCount == 12) {
         return -1;
      }
      int varMover;
      if ((varMover = this.addMover(varX, varY, 28, 1, 2, 1)) == -1) {
         return -1;
      }
      int varSlot = this.dropperSlots[this.dropperCount++];
      this.droppers[varSlot] = new Dropper();
      this.droppers[varSlot].moverIndex = varMover;
      this.droppers[varSlot].dir = this.playerX + 8 < varX + 5 ? 0 : 1;
      this.droppers[varSlot].tableIndex = this.dropArc.length - 1;
      this.droppers[varSlot].state = 0;
      return varSlot;
   }
   public final void initDroppers() {
      this.dropperCount = 0;
      this.dropperSlots = new int[12];
      this.droppers = new Dropper[12];
      for (int i = 0; i < 12; ++i) {
         this.dropperSlots[i] = i;
      }
   }
   public final void clearDroppers() {
      for (int i = 0; i < 12; ++i) {
         this.droppers[i] = null;
      }
      this.dropperCount = 0;
   }
   public final void updateDroppers() {
      for (int i = 0; i < this.dropperCount; ++i) {
         if (this.droppers[this.dropperSlots[i]].update()) {
            int n = this.dropperSlots[i];
            this.droppers[n] = null;
            this.dropperSlots[i] = this.dropperSlots[--this.dropperCount];
            this.dropperSlots[this.dropperCount] = n;
            --i;
         }
      }
   }
   /**
    * A platform is two 16-pixel movers side by side, showing frames 32 and 33.
    */
   public final int addPlatform(int varX, int varY) {
      if (this.platformCount == 12) {
         return -1;
      }
      int varLeft;
      if ((varLeft = this.addMover(varX, varY, 32, 1, 2, 1)) == -1) {
         return -1;
      }
      int varRight;
      if ((varRight = this.addMover(varX + 16, varY, 33, 1, 2, 1)) == -1) {
         return -1;
      }
      int varSlot = this.platformSlots[this.platformCount++];
      this.platforms[varSlot] = new Platform();
      this.platforms[varSlot].leftMover = varLeft;
      this.platforms[varSlot].rightMover = varRight;
      return varSlot;
   }
   public final void initPlatforms() {
      this.platformCount = 0;
      this.platformSlots = new int[12];
      this.platforms = new Platform[12];
      for (int i = 0; i < 12; ++i) {
         this.platformSlots[i] = i;
      }
   }
   public final void clearPlatforms() {
      for (int i = 0; i < 12; ++i) {
         this.platforms[i] = null;
      }
      this.platformCount = 0;
   }
   public final void updatePlatforms() {
      for (int i = 0; i < this.platformCount; ++i) {
         if (this.platforms[this.platformSlots[i]].update()) {
            int n = this.platformSlots[i];
            this.platforms[n] = null;
            this.platformSlots[i] = this.platformSlots[--this.platformCount];
            this.platformSlots[this.platformCount] = n;
            --i;
         }
      }
   }
   /**
    * Sets target and deadline without entering the wait; a later enterWait starts it.
    */
   public final void scheduleNext(int varDelayMs, int varNextState) {
      this.nextState = varNextState;
      this.timerEnd = System.currentTimeMillis() + varDelayMs;
   }
   public final void enterWait() {
      this.state = 1000;
   }
   public final void scheduleNextWait(int varDelayMs, int varNextState) {
      this.nextState = varNextState;
      this.timerEnd = System.currentTimeMillis() + varDelayMs;
      this.state = 1000;
   }
   /**
    * Runs in state 1000 each frame; the state changes on the first frame after timerEnd.
    */
   public final void checkWait() {
      if (this.timerEnd < System.currentTimeMillis()) {
         this.state = this.nextState;
      }
   }
   public final void resetIntro() {
      this.introActive = 0;
      this.shipHatch = -1;
      this.flameFrame = -1;
      this.logoState = -1;
   }
   /**
    * Normal titles start at phase 0; after a completed game phase 20 first plays the walk back to
    * the ship, and updateTitle restarts at phase 0 after phase 27.
    */
   public final void initTitle() {
      if (this.gameCompleted == 0) {
         this.introPhase = 0;
         this.shipX = 10;
         this.shipY = 70;
      } else {
         this.introPhase = 20;
         this.shipX = 10;
         this.shipY = 71;
         // The take-off plays on the first title after a completed game only.
         this.gameCompleted = 0;
      }
      this.introActive = 1;
   }
   /**
    * Phases 0 to 2 move the door image in and wait for startRequested; 10 to 13 bring the ship
    * down and walk the player out through introScript; 20 to 27 walk the player back through
    * endingScript and fly the ship off. During phases 10 to 14 a fresh press skips ahead by ending
    * the title stage.
    */
   public final void updateTitle() {
      if (this.action != 0 && this.prevAction == 0 && this.introPhase >= 10 && this.introPhase <= 14) {
         this.scriptActive = 0;
         this.stageResult = 2;
      }
      switch (this.introPhase) {
         case 0: {
            this.showPlayfield = 0;
            this.resetPlayer();
            this.logoState = 0;
            this.doorY = 128;
            this.introStep = 0;
            this.flicker = 0;
            // No break follows, so phase 1 runs on the same tick and the door starts moving at
            // once.
            ++this.introPhase;
         }
         case 1: {
            int height = this.canvas.doorImage.getHeight();
            // Lowers doorY from the image height plus the centring margin to the margin as
            // introStep goes 0 to 90 in steps of 3. Example: a 100-pixel image on a 192 screen
            // starts at 146 and ends at 46.
            this.doorY = height - this.sineTable[this.introStep] * height / 256 + (this.screenH - height) / 2;
            this.introStep += 3;
            if (this.introStep > 90) {
               ++this.introPhase;
               this.startRequested = 0;
               return;
            }
            break;
         }
         case 2: {
            if (this.startRequested != 0) {
               this.logoState = -1;
               this.introStep = 0;
               this.introPhase = 10;
               return;
            }
            break;
         }
         case 10: {
            this.showPlayfield = 1;
            // The ship descends from -160 to 71 as introStep goes 0 to 90, and the player rides
            // with it from halfViewY down to 122.
            this.shipY = -160 + this.sineTable[this.introStep] * 231 / 256;
            // Flame frames start after step 45 and alternate with flicker; at step 90 they are
            // forced to 5 and count down in phase 11.
            this.flameFrame = this.introStep > 45 ? (this.introStep - 45) * 5 / 46 + this.flicker : -1;
            if (++this.flicker == 2) {
               this.flicker = 0;
            }
            this.playerY = this.halfViewY + this.sineTable[this.introStep] * (122 - this.halfViewY) / 256;
            this.shipHatch = 0;
            if (++this.introStep > 90) {
               this.introStep = 90;
               this.flameFrame = 5;
               ++this.introPhase;
               return;
            }
            break;
         }
         case 11: {
            // Post-decrement: the phase moves on after the tick that sees 0, leaving flameFrame at
            // -1.
            if (this.flameFrame-- == 0) {
               ++this.introPhase;
               // Waiting with the current state as target pauses the title for 1 second and then
               // resumes updates in the same state.
               this.scheduleNextWait(1000, this.state);
               return;
            }
            break;
         }
         case 12: {
            this.shipHatch = 1;
            ++this.introPhase;
            this.scheduleNextWait(500, this.state);
            return;
         }
         case 13: {
            this.playerActive = 1;
            this.startScript(this.introScript);
            ++this.introPhase;
            return;
         }
         case 20: {
            this.showPlayfield = 1;
            this.resetPlayer();
            // The ending starts the player at 224, 168 facing left, with the hatch open.
            this.playerX = 224;
            this.playerY = 168;
            this.facing = 1;
            this.playerActive = 1;
            this.shipHatch = 1;
            this.introStep = 0;
            this.flameFrame = -1;
            this.flicker = 0;
            ++this.introPhase;
            this.startScript(this.endingScript);
            return;
         }
         case 22: {
            this.playerX = 40;
            ++this.introPhase;
            this.scheduleNextWait(700, this.state);
            return;
         }
         case 23: {
            this.shipHatch = 0;
            ++this.introPhase;
            this.scheduleNextWait(1000, this.state);
            return;
         }
         case 24: {
            if (++this.flameFrame == 5) {
               this.flicker = 0;
               this.introStep = 90;
               ++this.introPhase;
               return;
            }
            break;
         }
         // Reverses the descent: introStep counts 90 down to 0 so the ship rises back to -160,
         // then the flame keeps flickering for 21 more ticks.
         case 25: {
            this.flameFrame = 4 + this.flicker;
            if (++this.flicker == 2) {
               this.flicker = 0;
            }
            this.shipY = -160 + this.sineTable[this.introStep] * 231 / 256;
            if (--this.introStep < 0) {
               this.introTimer = 20;
               ++this.introPhase;
               return;
            }
            break;
         }
         case 26: {
            this.flameFrame = 4 + this.flicker;
            if (++this.flicker == 2) {
               this.flicker = 0;
            }
            if (--this.introTimer < 0) {
               ++this.introPhase;
               return;
            }
            break;
         }
         case 27: {
            this.introPhase = 0;
            break;
         }
         default:
            break;
      }
   }
   public final void clearScript() {
      this.scriptActive = 0;
   }
   /**
    * Loads the first command's wait count; runScript then advances through the array two entries
    * at a time.
    */
   public final void startScript(int[] varNewScript) {
      this.script = varNewScript;
      this.scriptWait = this.script[1];
      this.scriptPos = 0;
      this.scriptActive = 1;
   }
   /**
    * Clears both the game's and the canvas's directional input on every call, so player keys
    * cannot mix in, then applies the current command. Command 4 hands control back to the title at
    * phase 22 and hides the player.
    */
   public final void runScript() {
      this.inputX = 0;
      this.canvas.moveX = 0;
      this.inputY = 0;
      this.prevInputY = 0;
      this.canvas.moveY = 0;
      if (--this.scriptWait < 0) {
         this.scriptPos += 2;
         this.scriptWait = this.script[this.scriptPos + 1];
      }
      switch (this.script[this.scriptPos]) {
         case 0: {
            this.scriptActive = 0;
            return;
         }
         case 1: {
            this.inputX = 1;
            return;
         }
         case 2: {
            this.inputY = -1;
            return;
         }
         case 3: {
            this.inputX = -1;
            return;
         }
         case 4: {
            this.scriptActive = 0;
            this.playerActive = 0;
            this.introPhase = 22;
            break;
         }
         default:
            break;
      }
   }
   /**
    * Fills the menu with banner lines: 0 the stage number, 1 the cleared message, 2 game over, 3
    * the end label.
    */
   public final void showMenu(int varKind) {
      switch (varKind) {
         case 0: {
            this.menu.begin();
            this.menu.addLine(273, Texts.stage + " " + this.numbers[this.stage]);
            this.menu.commit();
            return;
         }
         case 1: {
            this.menu.begin();
            this.menu.addLine(273, Texts.stage);
            this.menu.addLine(273, Texts.clearedLabel);
            this.menu.commit();
            return;
         }
         case 2: {
            this.menu.begin();
            this.menu.addLine(273, Texts.gameOverLabel);
            this.menu.commit();
            return;
         }
         case 3: {
            this.menu.begin();
            this.menu.addLine(273, Texts.endLabel);
            this.menu.commit();
            break;
         }
         default:
            break;
      }
   }
   public final void closeMenu() {
      this.menu.close();
   }
   /**
    * Records the previous kind and the state to return to, builds the menu and enters state 900;
    * other kinds change only those records. Kinds 20 and 40 are text pages shown at menuX, menuY;
    * the rest are option lists whose third argument is the code handleMenuResult receives.
    */
   public final void openMenu(int varKind) {
      this.prevMenuKind = this.menuKind;
      this.menuKind = varKind;
      this.menuReturnState = this.state;
      switch (varKind) {
         case 10: {
            this.menu.begin();
            // Continue appears only when a valid frozen game was found.
            if (this.frozenState != null) {
               this.menu.addOption(17, Texts.continueLabel, 25);
            }
            this.menu.addOption(17, Texts.newGameLabel, 1);
            if (this.maxStage > 1) {
               this.menu.addOption(17, Texts.selectStageLabel, 15);
            }
            this.menu.addOption(17, Texts.aboutLabel, 1000);
            this.menu.addToggle(17, Texts.musicLabel, 2, this.musicOn);
            this.menu.addToggle(17, Texts.soundLabel, 3, this.soundOn);
            this.menu.addOption(17, Texts.helpLabel, 5);
            this.menu.addOption(17, Texts.infoLabel, 4);
            this.menu.addOption(17, Texts.exitLabel, 9);
            this.menu.finish();
            this.setLastMenuCode(2);
            break;
         }
         case 20: {
            this.menu.begin();
            Texts.fillInfo(this.menu);
            this.menu.show(this.menuX, this.menuY);
            break;
         }
         case 30: {
            this.menu.begin();
            this.menu.addOption(17, Texts.continueLabel, 0);
            this.menu.addOption(17, Texts.retryLabel, 7);
            this.menu.addToggle(17, Texts.musicLabel, 2, this.musicOn);
            this.menu.addToggle(17, Texts.soundLabel, 3, this.soundOn);
            this.menu.addOption(17, Texts.helpLabel, 5);
            this.menu.addOption(17, Texts.quitLabel, 6);
            this.menu.addOption(17, Texts.exitLabel, 19);
            this.menu.finish();
            this.setLastMenuCode(2);
            break;
         }
         case 40: {
            this.menu.begin();
            Texts.fillHelp(this.menu);
            this.menu.show(this.menuX, this.menuY);
            break;
         }
         case 50: {
            this.menu.begin();
            // Stages are listed from maxStage down to 1, so selection 0 is the highest;
            // handleMenuResult turns the index back into a stage.
            for (int varI = this.maxStage; varI > 0; --varI) {
               this.menu.addOption(17, Texts.stage + " " + varI, 16);
            }
            this.menu.finish();
            this.setLastMenuCode(2);
            break;
         }
         default: {
            return;
         }
      }
      this.state = 900;
   }
   /**
    * Kinds 21 and 41 mean a text page was dismissed last frame, so the page closes and its parent
    * menu opens again. A fresh action 10 closes any menu and resumes. Edge-triggered up, down and
    * select become keys 2, 8 and 5 for menu.navigate, and while menu.state is 2 any fresh press
    * dismisses the page.
    */
   public final void updateMenu() {
      switch (this.menuKind) {
         case 21: {
            this.closeMenuRestore();
            this.requestRefresh();
            this.openMenu(this.prevMenuKind);
            break;
         }
         case 41: {
            this.closeMenuRestore();
            this.requestRefresh();
            this.openMenu(this.prevMenuKind);
            break;
         }
         default:
            break;
      }
      if (this.action == 10 && this.prevAction != 10) {
         this.closeMenuRestore();
         this.setLastMenuCode(1);
         return;
      }
      int varKey = 0;
      if (this.inputY == -1 && this.prevInputY != -1) {
         varKey = 2;
      }
      if (this.inputY == 1 && this.prevInputY != 1) {
         varKey = 8;
      }
      if (this.action == 5 && this.prevAction != 5) {
         varKey = 5;
      }
      if (this.action != 0 && this.prevAction == 0 && this.menu.state == 2) {
         this.handleMenuResult(-2);
         return;
      }
      this.handleMenuResult(this.menu.navigate(varKey, this.inputY));
   }
   /**
    * -2 dismisses a text page and marks it by raising menuKind, 20 to 21 or 40 to 41, for
    * updateMenu. Other values are option codes; options that open another menu first restore
    * menuReturnState, so the new menu records the play state and not 900.
    */
   public final void handleMenuResult(int varResult) {
      if (varResult == -2) {
         this.closeSubmenu();
         this.requestRefresh();
         ++this.menuKind;
         return;
      }
      switch (varResult) {
         case 0: {
            this.closeMenuRestore();
            this.setLastMenuCode(1);
            return;
         }
         // New game: the frozen game is discarded, and the title's phase 2 sees startRequested and
         // starts the launch.
         case 1: {
            this.clearSave();
            this.closeMenuRestore();
            this.setLastMenuCode(1);
            this.startRequested = 1;
            return;
         }
         case 2: {
            // On the title the change is heard at once; in a stage only the setting is stored.
            this.musicOn = this.menu.getSelected();
            if (this.stage == 0) {
               if (this.musicOn == 0) {
                  this.canvas.stopMusic();
                  return;
               }
               this.canvas.playMusic(1, 0);
               return;
            }
            break;
         }
         case 3: {
            this.soundOn = this.menu.getSelected();
            return;
         }
         case 4: {
            this.closeMenuRestore();
            this.requestRefresh();
            this.openMenu(20);
            return;
         }
         case 5: {
            this.closeMenuRestore();
            this.requestRefresh();
            this.openMenu(40);
            return;
         }
         // Quit: lives 0 and result 1 make state 55 show game over and return to the title.
         case 6: {
            this.closeMenuRestore();
            this.lives = 0;
            this.stageResult = 1;
            return;
         }
         case 7: {
            this.closeMenuRestore();
            this.startDeath();
            return;
         }
         // Save and exit: the game is frozen, then control falls into the exit case and shows the
         // closing text before quitting.
         case 19: {
            this.saveGame();
         }
         case 9: {
            this.closeMenuRestore();
            this.requestRefresh();
            this.quitAfterEnding = true;
            this.state = 5010;
            break;
         }
         case 15: {
            this.closeMenuRestore();
            this.requestRefresh();
            this.openMenu(50);
            return;
         }
         // Example: with maxStage 2 the list reads Stage 2, Stage 1; picking index 1 sets stage 0,
         // and state 55 then adds 1 to start stage 1.
         case 16: {
            this.clearSave();
            this.closeMenuRestore();
            this.stage = this.maxStage - this.menu.selection - 1;
            this.finishStage();
            return;
         }
         // Continue from the title: finishing the title moves to stage 1, and startStage then
         // swaps in the saved stage and restores it.
         case 25: {
            this.closeMenuRestore();
            this.requestRefresh();
            this.finishStage();
            return;
         }
         // About: state 5000 shows the first text page and the pictures, then returns to the title
         // through state 50.
         case 1000: {
            this.closeMenuRestore();
            this.state = 5000;
            return;
         }
         default:
            break;
      }
   }
   public final void closeSubmenu() {
      this.menu.close();
   }
   public final void closeMenuRestore() {
      this.menu.close();
      this.state = this.menuReturnState;
      this.setLastMenuCode(0);
   }
   /**
    * Uses record 1 of the AstroPrefs store: on first run the defaults are written, otherwise the
    * stored bytes replace prefs. Errors are ignored, leaving prefs as they were.
    */
   public final void loadPrefs() {
      try {
         RecordStore store = RecordStore.openRecordStore("AstroPrefs", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(this.prefs, 0, this.prefs.length);
         } else {
            this.prefs = store.getRecord(1);
         }
         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }
   public final void writePrefs() {
      try {
         RecordStore store = RecordStore.openRecordStore("AstroPrefs", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(this.prefs, 0, this.prefs.length);
         } else {
            store.setRecord(1, this.prefs, 0, this.prefs.length);
         }
         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }
   /**
    * Also copies the frozen stage number from prefs[3], so loadPrefs must run first. Returns null
    * when there is no record or a step fails.
    */
   public final byte[] readFrozen() {
      this.savedStage = this.prefs[3];
      byte[] data = null;
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("AstroFrozen", true);
         if (store.getNumRecords() > 0) {
            data = store.getRecord(1);
         }
      } catch (Exception ex) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception ex) {
         }
      }
      return data;
   }
   /**
    * Keeps a single record, id 1, replaced on every save; errors are ignored.
    */
   public final void writeFrozen(byte[] varValue) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("AstroFrozen", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(varValue, 0, varValue.length);
         } else {
            store.setRecord(1, varValue, 0, varValue.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }
   // the first int of a saved game is 1 while it is valid, 0 once cleared
   public final byte[] loadFrozen() {
      // Returns null when there is no record, the flag is 0 or the first int cannot be read.
      byte[] data = this.readFrozen();
      int varValid = 0;
      if (data != null) {
         ByteArrayInputStream bis = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bis);
         try {
            varValid = dis.readInt();
            dis.close();
         } catch (Exception ex) {
         }
      }
      if (varValid == 0) {
         data = null;
      }
      return data;
   }
   /**
    * restoreGame reads this layout back in the same order: int 1, then 18 ints of player and blast
    * state, then the 2048 tile bytes. Next come the walkers and hoppers, each group as a count
    * followed by dir and 11 mover ints per object, and the anims as a count followed by 12 ints
    * each. The stage number goes to prefs[3] instead. Droppers, platforms, launchers and the shot
    * are not written; buildStage recreates platforms and launchers from the map.
    */
   public final void saveGame() {
      this.savedStage = this.stage;
      this.prefs[3] = (byte)this.savedStage;
      this.writePrefs();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      try {
         dos.writeInt(1);
         dos.writeInt(this.playerActive);
         dos.writeInt(this.playerFrame);
         dos.writeInt(this.playerX);
         dos.writeInt(this.playerY);
         dos.writeInt(this.bobOffset);
         dos.writeInt(this.facing);
         dos.writeInt(this.playerMode);
         dos.writeInt(this.powerUp);
         dos.writeInt(this.modeTimer);
         dos.writeInt(this.animCounter);
         dos.writeInt(this.falling);
         dos.writeInt(this.onPlatform);
         dos.writeInt(this.climbTimer);
         dos.writeInt(this.itemsLeft);
         dos.writeInt(this.blastTile);
         dos.writeInt(this.blastTimer);
         dos.writeInt(this.blastX);
         dos.writeInt(this.blastY);
         dos.write(this.tiles);
         dos.writeInt(this.walkerCount);
         for (int varI = 0; varI < this.walkerCount; ++varI) {
            dos.writeInt(this.walkers[this.walkerSlots[varI]].dir);
            int varSlot = this.walkers[this.walkerSlots[varI]].moverIndex;
            dos.writeInt(this.movers[varSlot].x);
            dos.writeInt(this.movers[varSlot].y);
            dos.writeInt(this.movers[varSlot].firstFrame);
            dos.writeInt(this.movers[varSlot].steps);
            dos.writeInt(this.movers[varSlot].total);
            dos.writeInt(this.movers[varSlot].pos);
            dos.writeInt(this.movers[varSlot].pauseTime);
            dos.writeInt(this.movers[varSlot].pauseLeft);
            dos.writeInt(this.movers[varSlot].mode);
            dos.writeInt(this.movers[varSlot].dir);
            dos.writeInt(this.movers[varSlot].stopped);
         }
         dos.writeInt(this.hopperCount);
         for (int varI = 0; varI < this.hopperCount; ++varI) {
            dos.writeInt(this.hoppers[this.hopperSlots[varI]].dir);
            int varSlot = this.hoppers[this.hopperSlots[varI]].moverIndex;
            dos.writeInt(this.movers[varSlot].x);
            dos.writeInt(this.movers[varSlot].y);
            dos.writeInt(this.movers[varSlot].firstFrame);
            dos.writeInt(this.movers[varSlot].steps);
            dos.writeInt(this.movers[varSlot].total);
            dos.writeInt(this.movers[varSlot].pos);
            dos.writeInt(this.movers[varSlot].pauseTime);
            dos.writeInt(this.movers[varSlot].pauseLeft);
            dos.writeInt(this.movers[varSlot].mode);
            dos.writeInt(this.movers[varSlot].dir);
            dos.writeInt(this.movers[varSlot].stopped);
         }
         // Only anims whose src is 0, that is started from sheet cell (0, 0) such as the
         // tile-breaking ones, are counted and written; the looping animations of tiles 116 and
         // 125 are rebuilt by buildStage from mapData.
         int varCount = 0;
         for (int varI = 0; varI < this.animCount; ++varI) {
            if (this.anims[this.animSlots[varI]].src == 0) {
               ++varCount;
            }
         }
         dos.writeInt(varCount);
         for (int varI = 0; varI < this.animCount; ++varI) {
            if (this.anims[this.animSlots[varI]].src == 0) {
               dos.writeInt(this.anims[this.animSlots[varI]].src);
               dos.writeInt(this.anims[this.animSlots[varI]].dst);
               dos.writeInt(this.anims[this.animSlots[varI]].width);
               dos.writeInt(this.anims[this.animSlots[varI]].height);
               dos.writeInt(this.anims[this.animSlots[varI]].framesLeft);
               dos.writeInt(this.anims[this.animSlots[varI]].frames);
               dos.writeInt(this.anims[this.animSlots[varI]].frame);
               dos.writeInt(this.anims[this.animSlots[varI]].speed);
               dos.writeInt(this.anims[this.animSlots[varI]].wait);
               dos.writeInt(this.anims[this.animSlots[varI]].type);
               dos.writeInt(this.anims[this.animSlots[varI]].step);
               dos.writeInt(this.anims[this.animSlots[varI]].loopPause);
            }
         }
      } catch (Exception ex) {
      }
      this.writeFrozen(bos.toByteArray());
   }
   /**
    * Must run after buildStage: it overwrites tiles with the saved 2048 bytes and appends walkers,
    * hoppers and animations to the pools. Each object is added with placeholder arguments, then
    * every field is overwritten in the order saveGame wrote them. A read error stops restoring and
    * keeps what was read so far.
    */
   public final void restoreGame() {
      ByteArrayInputStream bis = new ByteArrayInputStream(this.frozenState);
      DataInputStream dis = new DataInputStream(bis);
      try {
         // Skips the validity flag already checked by loadFrozen.
         dis.readInt();
         this.playerActive = dis.readInt();
         this.playerFrame = dis.readInt();
         this.playerX = dis.readInt();
         this.playerY = dis.readInt();
         this.bobOffset = dis.readInt();
         this.facing = dis.readInt();
         this.playerMode = dis.readInt();
         this.powerUp = dis.readInt();
         this.modeTimer = dis.readInt();
         this.animCounter = dis.readInt();
         this.falling = dis.readInt();
         this.onPlatform = dis.readInt();
         this.climbTimer = dis.readInt();
         this.itemsLeft = dis.readInt();
         this.blastTile = dis.readInt();
         this.blastTimer = dis.readInt();
         this.blastX = dis.readInt();
         this.blastY = dis.readInt();
         dis.read(this.tiles);
         int varWalkers = dis.readInt();
         for (int varI = 0; varI < varWalkers; ++varI) {
            int varWalker = this.addWalker(0, 0);
            int varSlot = this.walkers[varWalker].moverIndex;
            this.walkers[varWalker].dir = dis.readInt();
            this.movers[varSlot].x = dis.readInt();
            this.movers[varSlot].y = dis.readInt();
            this.movers[varSlot].firstFrame = dis.readInt();
            this.movers[varSlot].steps = dis.readInt();
            this.movers[varSlot].total = dis.readInt();
            this.movers[varSlot].pos = dis.readInt();
            this.movers[varSlot].pauseTime = dis.readInt();
            this.movers[varSlot].pauseLeft = dis.readInt();
            this.movers[varSlot].mode = dis.readInt();
            this.movers[varSlot].dir = dis.readInt();
            this.movers[varSlot].stopped = dis.readInt();
         }
         int varHoppers = dis.readInt();
         for (int varI = 0; varI < varHoppers; ++varI) {
            int varHopper = this.addHopper(0, 0);
            int varSlot = this.hoppers[varHopper].moverIndex;
            this.hoppers[varHopper].dir = dis.readInt();
            this.movers[varSlot].x = dis.readInt();
            this.movers[varSlot].y = dis.readInt();
            this.movers[varSlot].firstFrame = dis.readInt();
            this.movers[varSlot].steps = dis.readInt();
            this.movers[varSlot].total = dis.readInt();
            this.movers[varSlot].pos = dis.readInt();
            this.movers[varSlot].pauseTime = dis.readInt();
            this.movers[varSlot].pauseLeft = dis.readInt();
            this.movers[varSlot].mode = dis.readInt();
            this.movers[varSlot].dir = dis.readInt();
            this.movers[varSlot].stopped = dis.readInt();
         }
         int varAnims = dis.readInt();
         for (int varI = 0; varI < varAnims; ++varI) {
            int varAnim = this.addAnim(0, 0, 0, 1, 1, 6, 3, 0);
            this.anims[varAnim].src = dis.readInt();
            this.anims[varAnim].dst = dis.readInt();
            this.anims[varAnim].width = dis.readInt();
            this.anims[varAnim].height = dis.readInt();
            this.anims[varAnim].framesLeft = dis.readInt();
            this.anims[varAnim].frames = dis.readInt();
            this.anims[varAnim].frame = dis.readInt();
            this.anims[varAnim].speed = dis.readInt();
            this.anims[varAnim].wait = dis.readInt();
            this.anims[varAnim].type = dis.readInt();
            this.anims[varAnim].step = dis.readInt();
            this.anims[varAnim].loopPause = dis.readInt();
         }
         dis.close();
      } catch (Exception ex) {
      }
   }
   /**
    * Overwrites the stored data with a single 0 int, which loadFrozen treats as no save, and
    * forgets the in-memory copy; nothing is written when there is no save.
    */
   public final void clearSave() {
      if (this.frozenState != null) {
         this.frozenState = null;
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         try {
            dos.writeInt(0);
         } catch (Exception ex) {
         }
         this.writeFrozen(bos.toByteArray());
      }
   }

   // copies frames from the animation sheet into the tile map
   class TileAnim {
      /**
       * src and dst are indexes into animTiles and tiles; frame counts frames from src, framesLeft
       * counts down to the end of a cycle, and wait holds the ticks until the next copy.
       */
      int src;
      int dst;
      int width;
      int height;
      int framesLeft;
      int frames;
      int frame = 0;
      int speed;
      int wait = 0;
      int type;
      int step = 1;
      int loopPause = 0;

      /**
       * Waits, copies the current frame's width by height block into tiles, invalidates it, then
       * advances by type: 0 plays once and is removed, 1 loops with loopPause extra ticks between
       * cycles, 2 plays forward and back once and is removed, 3 bounces forever. Example for type
       * 2 with 4 frames: 0, 1, 2, 3, 2, 1, 0, then removed.
       */
      public final boolean update() {
         if (this.wait > 0) {
            --this.wait;
            return false;
         }
         this.wait = this.speed;
         // Frames lie side by side in the sheet, width cells apart.
         int srcPos = this.src + this.width * this.frame;
         int dstPos = this.dst;
         for (int varRow = 0; varRow < this.height; ++varRow) {
            for (int varCol = 0; varCol < this.width; ++varCol) {
               tiles[dstPos + varCol] = animTiles[srcPos + varCol];
            }
            srcPos += animSheetWidth;
            dstPos += mapWidth;
         }
         canvas.background.invalidateRect(this.dst % mapWidth, this.dst / mapWidth, this.width, this.height);
         switch (this.type) {
            case 0: {
               ++this.frame;
               --this.framesLeft;
               if (this.framesLeft != 0) break;
               return true;
            }
            case 1: {
               ++this.frame;
               --this.framesLeft;
               if (this.framesLeft != 0) break;
               this.framesLeft = this.frames;
               this.frame = 0;
               // wait was just set to speed, so adding loopPause lengthens only the gap before the
               // next cycle.
               this.wait += this.loopPause;
               break;
            }
            case 2: {
               this.frame += this.step;
               --this.framesLeft;
               if (this.framesLeft != 0) break;
               if (this.step == 1) {
                  this.framesLeft = this.frames - 1;
                  this.frame -= 2;
                  this.step = -1;
                  break;
               }
               return true;
            }
            case 3: {
               this.frame += this.step;
               --this.framesLeft;
               if (this.framesLeft != 0) break;
               if (this.step == 1) {
                  this.framesLeft = this.frames - 1;
                  this.frame -= 2;
                  this.step = -1;
                  break;
               }
               this.framesLeft = this.frames - 1;
               this.frame = 1;
               this.step = 1;
               break;
            }
            default:
               break;
         }
         return false;
      }
   }

   class Mover {
      /**
       * x and y are pixel positions; pos is the frame position counted from firstFrame, steps the
       * positions left in the current run and total the run length; pauseTime ticks pass between
       * steps. stopped freezes the mover and mode picks its update rule.
       */
      int x;
      int y;
      int firstFrame;
      int steps;
      int total;
      int pos;
      int pauseTime;
      int pauseLeft;
      int mode;
      int dir = 1;
      int stopped = 0;

      /**
       * Returns true when the slot should be freed. Mode -1 frees it at its next step, 0 steps
       * through total positions once, 1 loops, and 3 bounces. Example for mode 3 with total 4: pos
       * goes 1, 2, 3, 2, 1, 0, 1, 2, 3 and so on, since reaching 4 or -1 is turned back at once.
       */
      public final boolean update() {
         if (this.stopped != 0) {
            return false;
         }
         if (this.steps == 0) {
            return true;
         }
         if (this.pauseLeft > 0) {
            --this.pauseLeft;
            return false;
         }
         this.pauseLeft = this.pauseTime;
         switch (this.mode) {
            case -1: {
               return true;
            }
            case 0: {
               ++this.pos;
               --this.steps;
               if (this.steps != 0) break;
               return true;
            }
            case 1: {
               ++this.pos;
               --this.steps;
               if (this.steps != 0) break;
               // steps becomes the number of positions just played, so every loop has the same
               // length.
               this.steps = this.pos;
               this.pos = 0;
               break;
            }
            case 3: {
               this.pos += this.dir;
               --this.steps;
               if (this.steps != 0) break;
               if (this.dir == 1) {
                  this.steps = this.total - 1;
                  this.pos -= 2;
                  this.dir = -1;
                  break;
               }
               this.steps = this.total - 1;
               this.pos = 1;
               this.dir = 1;
               break;
            }
            default:
               break;
         }
         return false;
      }
   }

   class Walker {
      /**
       * moverIndex is the walker's mover, which holds its position; dir 0 walks left and 1 right.
       */
      int moverIndex;
      int dir;

      /**
       * Each tick: contact may take a life, and a blast or the shot kills it, leaving a 4-step
       * effect from frame 38 and freeing both slots. Otherwise it falls 1 pixel when nothing with
       * flag 1, 2 or 4 lies under its 16-pixel width, or walks 1 pixel and turns at a flag-1 or
       * flag-2 wall or where no floor lies under its leading edge.
       */
      public final boolean update() {
         // tryHit reports only the loss of the last life, so only then does contact start the hit
         // sequence; earlier contacts just take lives.
         if (tryHit(movers[this.moverIndex].x + 4, movers[this.moverIndex].y + 4, 8, 8) && playerMode != 6) {
            startHit();
         }
         if (blastTimer < 20 && blastTimer > 4 && blastY + 13 > movers[this.moverIndex].y + 2 && blastY + 2 < movers[this.moverIndex].y + 13 && blastX + 13 > movers[this.moverIndex].x + 2 && blastX + 2 < movers[this.moverIndex].x + 13) {
            addMover(movers[this.moverIndex].x, movers[this.moverIndex].y, 38, 4, 3, 0);
            clearMover(this.moverIndex);
            return true;
         }
         if (shotTimer != 0 && movers[shotMover].y + 6 > movers[this.moverIndex].y + 2 && movers[shotMover].y + 2 < movers[this.moverIndex].y + 13 && movers[shotMover].x + 9 > movers[this.moverIndex].x + 2 && movers[shotMover].x + 7 < movers[this.moverIndex].x + 13) {
            canvas.vibrate(200);
            addMover(movers[this.moverIndex].x, movers[this.moverIndex].y, 38, 4, 3, 0);
            clearMover(this.moverIndex);
            return true;
         }
         if (collideMask(movers[this.moverIndex].x, movers[this.moverIndex].y + 16, 15, 0, 7) == 0) {
            movers[this.moverIndex].y++;
         } else if (this.dir == 0) {
            if (collideMask(movers[this.moverIndex].x - 1, movers[this.moverIndex].y, 0, 15, 3) == 0 && collideMask(movers[this.moverIndex].x - 1, movers[this.moverIndex].y + 16, 0, 0, 7) != 0) {
               movers[this.moverIndex].x--;
            } else {
               this.dir = 1;
            }
         } else if (this.dir == 1) {
            if (collideMask(movers[this.moverIndex].x + 16, movers[this.moverIndex].y, 0, 15, 3) == 0 && collideMask(movers[this.moverIndex].x + 16, movers[this.moverIndex].y + 16, 0, 0, 7) != 0) {
               movers[this.moverIndex].x++;
            } else {
               this.dir = 0;
            }
         }
         return false;
      }
   }

   // drops a projectile when the player passes near
   class Launcher {
      int tile;
      int x;
      int y;
      int timer;
      int state = 0;

      public final boolean update() {
         switch (this.state) {
            case 0: {
               // The player counts as near when playerX is between x - 35 and x + 29, both
               // exclusive.
               if (this.x - 3 - 16 < playerX + 16 && this.x - 3 + 32 > playerX) {
                  // Plays a 4-frame type-2 anim, launches a dropper 8 ticks later, then rests 100
                  // ticks. A launcher is never removed.
                  addAnim(this.tile, 0, 10, 2, 2, 4, 2, 2);
                  this.timer = 8;
                  ++this.state;
               }
               break;
            }
            case 1: {
               if (--this.timer == 0) {
                  addDropper(this.x, this.y);
                  this.timer = 100;
                  ++this.state;
               }
               break;
            }
            case 2: {
               if (--this.timer == 0) {
                  this.state = 0;
               }
               break;
            }
            default:
               break;
         }
         return false;
      }
   }

   class Hopper {
      /**
       * state steps the cycle, timer times its phases, fireTimer spaces droppers and tick indexes
       * wobble.
       */
      int moverIndex;
      int dir;
      int tick = 0;
      int state = 0;
      int timer = 100;
      int fireTimer = 100;

      /**
       * After the same contact, blast and shot checks as Walker, it cycles: state 0 waits for its
       * mover to reach position 3 and freezes it; state 1 patrols sideways with wobble for 300
       * ticks, dropping droppers near the player, then waits until both corners are over a floor
       * and restarts the mover; state 2 waits for position 0 and freezes; state 3 rests 100 ticks
       * and begins again.
       */
      public final boolean update() {
         if (tryHit(movers[this.moverIndex].x + 4, movers[this.moverIndex].y + 4, 8, 8) && playerMode != 6) {
            startHit();
         }
         if (blastTimer < 20 && blastTimer > 4 && blastY + 13 > movers[this.moverIndex].y + 2 && blastY + 2 < movers[this.moverIndex].y + 13 && blastX + 13 > movers[this.moverIndex].x + 2 && blastX + 2 < movers[this.moverIndex].x + 13) {
            addMover(movers[this.moverIndex].x, movers[this.moverIndex].y, 34, 4, 3, 0);
            clearMover(this.moverIndex);
            return true;
         }
         if (shotTimer != 0 && movers[shotMover].y + 6 > movers[this.moverIndex].y + 2 && movers[shotMover].y + 2 < movers[this.moverIndex].y + 13 && movers[shotMover].x + 9 > movers[this.moverIndex].x + 2 && movers[shotMover].x + 7 < movers[this.moverIndex].x + 13) {
            canvas.vibrate(200);
            addMover(movers[this.moverIndex].x, movers[this.moverIndex].y, 34, 4, 3, 0);
            clearMover(this.moverIndex);
            return true;
         }
         switch (this.state) {
            case 0: {
               if (movers[this.moverIndex].pos == 3) {
                  movers[this.moverIndex].stopped = 1;
                  this.timer = 300;
                  ++this.state;
               }
               break;
            }
            case 1: {
               if (--this.fireTimer < 0) {
                  // Near means within 32 pixels of playerX; the first dropper comes after 101
                  // ticks and later ones every 51, counted across cycles.
                  if (movers[this.moverIndex].x - 16 < playerX + 16 && movers[this.moverIndex].x + 32 > playerX) {
                     addDropper(movers[this.moverIndex].x, movers[this.moverIndex].y - 6);
                  }
                  this.fireTimer = 50;
               }
               if (this.dir == 0) {
                  if (collideMask(movers[this.moverIndex].x - 1, movers[this.moverIndex].y + 8, 0, 6, 3) == 0) {
                     movers[this.moverIndex].x--;
                  } else {
                     this.dir = 1;
                  }
               } else if (this.dir == 1) {
                  if (collideMask(movers[this.moverIndex].x + 16, movers[this.moverIndex].y + 8, 0, 6, 3) == 0) {
                     movers[this.moverIndex].x++;
                  } else {
                     this.dir = 0;
                  }
               }
               movers[this.moverIndex].y += wobble[this.tick++ & 7];
               if (--this.timer < 0) {
                  this.timer = 0;
                  if ((tileAt(movers[this.moverIndex].x + 2, movers[this.moverIndex].y + 18) & 7) != 0 && (tileAt(movers[this.moverIndex].x + 13, movers[this.moverIndex].y + 18) & 7) != 0) {
                     movers[this.moverIndex].stopped = 0;
                     ++this.state;
                  }
               }
               break;
            }
            case 2: {
               if (movers[this.moverIndex].pos == 0) {
                  movers[this.moverIndex].stopped = 1;
                  this.timer = 100;
                  ++this.state;
               }
               break;
            }
            case 3: {
               if (--this.timer < 0) {
                  movers[this.moverIndex].stopped = 0;
                  this.state = 0;
               }
               break;
            }
            default:
               break;
         }
         return false;
      }
   }

   class Dropper {
      /**
       * tableIndex walks dropArc backwards during the arc; state 0 is the arc and 1 the fall.
       */
      int moverIndex;
      int dir;
      int tableIndex;
      int state;

      /**
       * Hurts through the same tryHit rule on a 5 by 5 box. During the arc it follows dropArc and
       * moves 2 pixels a tick toward dir unless blocked; it then falls 3 pixels a tick until a
       * flag 1, 2 or 4 cell lies under it, where it is replaced by a 4-step effect from frame 28
       * and removed.
       */
      public final boolean update() {
         if (tryHit(movers[this.moverIndex].x + 3, movers[this.moverIndex].y + 9, 5, 5) && playerMode != 6) {
            startHit();
         }
         switch (this.state) {
            case 0: {
               movers[this.moverIndex].y += dropArc[this.tableIndex];
               if (--this.tableIndex < 0) {
                  this.state = 1;
               }
               if (this.dir == 0) {
                  if (collideMask(movers[this.moverIndex].x + 3 - 1, movers[this.moverIndex].y + 9, 0, 5, 3) == 0) {
                     movers[this.moverIndex].x -= 2;
                  }
                  break;
               }
               if (this.dir == 1 && collideMask(movers[this.moverIndex].x + 8 + 1, movers[this.moverIndex].y + 9, 0, 5, 3) == 0) {
                  movers[this.moverIndex].x += 2;
               }
               break;
            }
            case 1: {
               if (collideMask(movers[this.moverIndex].x + 4, movers[this.moverIndex].y + 14 + 3, 4, 0, 7) == 0) {
                  movers[this.moverIndex].y += 3;
                  break;
               }
               int x = movers[this.moverIndex].x;
               int y = movers[this.moverIndex].y;
               clearMover(this.moverIndex);
               addMover(x, y, 28, 4, 2, 0);
               return true;
            }
            default:
               break;
         }
         return false;
      }
   }

   class Platform {
      /**
       * leftMover and rightMover carry the two halves; dir is -1 rising and 1 sinking; wasCarrying
       * records whether the player stood on it last tick.
       */
      int leftMover;
      int rightMover;
      int dir = -1;
      int wasCarrying = 0;

      /**
       * Moves both halves 2 pixels a tick and reverses on meeting any cell with flags in 4095,
       * probing 16 pixels below or 24 above its top so the player has room. When the player is not
       * climbing, stands within its 32-pixel width and has feet from 2 above to 8 below its top,
       * the player is set on top and onPlatform is raised.
       */
      public final boolean update() {
         if (this.dir == 1) {
            if (collideMask(movers[this.leftMover].x, movers[this.leftMover].y + 16, 31, 0, 4095) == 0) {
               movers[this.leftMover].y += 2;
               movers[this.rightMover].y += 2;
            } else {
               this.dir = -1;
            }
         } else if (this.dir == -1) {
            if (collideMask(movers[this.leftMover].x, movers[this.leftMover].y - 24, 31, 0, 4095) == 0) {
               movers[this.leftMover].y -= 2;
               movers[this.rightMover].y -= 2;
            } else {
               this.dir = 1;
            }
         }
         if (playerMode != 3 && playerX + 6 >= movers[this.leftMover].x && playerX + 10 <= movers[this.leftMover].x + 32 && playerY + 24 >= movers[this.leftMover].y - 2 && playerY + 24 <= movers[this.leftMover].y + 8) {
            playerY = movers[this.leftMover].y - 24;
            onPlatform = 1;
            // Only the first carrying tick resets the mode, which ends a jump on landing, so later
            // jumps from the platform are not cut off.
            if (this.wasCarrying == 0) {
               playerMode = 0;
            }
            this.wasCarrying = 1;
         } else {
            this.wasCarrying = 0;
         }
         return false;
      }
   }
}
