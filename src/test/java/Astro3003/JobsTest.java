/*
 * Plays the real Game through Phone by pressing keys on the emulator's display and polling Game's
 * fields until a condition holds or a timeout fails the test. title() wipes stored records, while
 * restart keeps them, so saves and settings can be checked across runs. The loop keeps running on
 * its own thread while the test thread reads and writes fields such as playerX, so checks wait
 * with await.
 */
package Astro3003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One short test for each job, played through the MIDlet as the emulator runs it. */
public class JobsTest {
   Phone phone;
   /**
    * Kept equal to phone.game. Lambdas read this.game on each poll, so after restart they see the
    * new Game.
    */
   Game game;

   @After
   public void stop() throws Exception {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   void title() throws Exception {
      this.phone = Phone.title();
      this.game = this.phone.game;
   }

   /**
    * Starts another MIDlet without deleting records, so the new Game finds what the old one saved.
    * The 20-second wait covers the splashes, which play again.
    */
   void restart() throws Exception {
      this.phone.stop();
      this.phone = Phone.start(false);
      this.game = this.phone.game;
      this.phone.await("the title", 20, () -> this.game.state == 54 && this.game.introPhase == 2);
   }

   void openMainMenu() throws Exception {
      // menuKind tells the main menu apart from the pause menu, which also uses state 900.
      this.phone.press('5');
      this.phone.await("the main menu", 5, () -> this.game.state == 900 && this.game.menuKind == 10);
   }

   void openPauseMenu() throws Exception {
      this.phone.press(Phone.SOFT_LEFT);
      this.phone.await("the pause menu", 5, () -> this.game.state == 900 && this.game.menuKind == 30);
   }

   // puts the player on the mover
   boolean touch(Game.Mover mover) {
      // Called inside await conditions, so the player is put back on the moving walker at every
      // poll. Returning true lets it lead an && chain.
      this.game.playerX = mover.x;
      this.game.playerY = mover.y - 8;
      return true;
   }

   @Test
   public void startShowsSplashesThenTitleWithMusic() throws Exception {
      this.phone = Phone.start(true);
      Game game = this.phone.game;
      this.phone.await("the first splash", 5, () -> game.state == 1000 && game.nextState == 2);
      this.phone.await("the loading splash", 5, () -> game.nextState == 49);
      this.phone.await("the title", 15, () -> game.state == 54 && game.stage == 0 && game.introPhase == 2);
      // Music on gives the title's player 1, against -1 once music is turned off.
      assertEquals(1, game.canvas.currentPlayer);
      assertEquals(32, game.doorY);
   }

   @Test
   public void mainMenuMovesAndToggles() throws Exception {
      title();
      openMainMenu();
      this.phone.press(Phone.DOWN);
      assertEquals(1, this.game.menu.selection);
      this.phone.press(Phone.UP);
      assertEquals(0, this.game.menu.selection);
      // pick moves down until the selected row has this code, then selects it. Code 2 is the music
      // toggle, and picking it again below turns music back on.
      this.phone.pick(2);
      assertEquals(0, this.game.musicOn);
      assertEquals(-1, this.game.canvas.currentPlayer);
      this.phone.pick(3);
      assertEquals(0, this.game.soundOn);
      this.phone.pick(2);
      assertEquals(1, this.game.musicOn);
      assertEquals(1, this.game.canvas.currentPlayer);
   }

   @Test
   public void newGameLandsAndStartsStageOne() throws Exception {
      title();
      openMainMenu();
      // The awaits follow the landing in order: descent, open hatch, walk out of the ship, the
      // stage banner, then play.
      this.phone.pick(1);
      this.phone.await("the landing", 5, () -> this.game.introPhase == 10);
      this.phone.await("the open hatch", 10, () -> this.game.shipHatch == 1 && this.game.shipY == 71);
      this.phone.await("the walk out", 5, () -> this.game.playerActive == 1 && this.game.scriptActive == 1);
      this.phone.await("the banner", 20, () -> this.game.menu.active != 0 && this.game.menu.labels.contains(Texts.stage + " 1"));
      this.phone.await("play", 5, () -> this.game.state == 54);
      assertEquals(3, this.game.itemsLeft);
   }

   @Test
   public void clearingStageOneStartsStageTwo() throws Exception {
      title();
      this.phone.newGame();
      // Putting the player on an item takes it; put waits two frames before the count is read.
      this.phone.put(84, 160);
      assertEquals(2, this.game.itemsLeft);
      this.phone.put(44, 104);
      this.phone.put(132, 104);
      assertEquals(0, this.game.itemsLeft);
      // Tiles are indexed row * 24 + col, so these are row 5, column 18 and row 8, column 19,
      // which the opened door clears.
      this.phone.await("the door", 5, () -> this.game.tiles[5 * 24 + 18] == 0 && this.game.tiles[8 * 24 + 19] == 0);
      this.phone.put(120, 48);
      this.phone.walkOut();
      this.phone.await("stage 2", 20, () -> this.game.stage == 2 && this.game.state == 54);
      assertEquals(4, this.game.itemsLeft);
      assertEquals(2, this.game.maxStage);
   }

   @Test
   public void enemiesCostLivesAndHazardsHitAtOnce() throws Exception {
      title();
      this.phone.newGame();
      // The walker's position lives in its mover, reached through walkerSlots[0], walkers and
      // moverIndex.
      Game.Mover walker = this.game.movers[this.game.walkers[this.game.walkerSlots[0]].moverIndex];
      // From two lives, one touch leaves 1 and the next brings mode 6 with none left.
      this.phone.await("a lost life", 2, () -> this.touch(walker) && this.game.lives == 1);
      this.phone.await("the last hit", 10, () -> this.touch(walker) && this.game.playerMode == 6);
      assertEquals(0, this.game.lives);
      this.phone.await("the replay", 10, () -> this.game.state == 54 && this.game.lives == 2 && this.game.playerX == 16);
      this.phone.put(102, 104);
      // The hazard brings mode 6 on its first touch, with lives still at 2.
      this.phone.await("the hazard's hit", 2, () -> this.game.playerMode == 6);
      assertEquals(2, this.game.lives);
      this.phone.await("the replay", 10, () -> this.game.state == 54 && this.game.playerX == 16);
   }

   @Test
   public void powerUpsOfStageOne() throws Exception {
      title();
      this.phone.newGame();
      // the shot, fired at the walker
      this.phone.put(32, 160);
      assertEquals(1, this.game.powerUp);
      Game.Mover walker = this.game.movers[this.game.walkers[this.game.walkerSlots[0]].moverIndex];
      // Stands 40 pixels from the walker: at walker x 100 it stands at 60, at x 50 at 90.
      int x = walker.x > 60 ? walker.x - 40 : walker.x + 40;
      this.phone.put(x, 160);
      // One frame toward the walker turns the player to face it before '5' fires.
      this.phone.hold(walker.x > x ? Phone.RIGHT : Phone.LEFT, 1);
      this.phone.press('5');
      this.phone.await("the walker's end", 3, () -> this.game.walkerCount == 0);
      // the drill, against the breakable block
      this.phone.put(104, 160);
      assertEquals(3, this.game.powerUp);
      this.phone.put(112, 160);
      // Facing right at x 112, the drill breaks the block at row 21, column 16 and row 22, column
      // 17.
      this.phone.hold(Phone.RIGHT, 1);
      this.phone.press('5');
      this.phone.await("the broken block", 3, () -> this.game.tiles[21 * 24 + 16] == 0 && this.game.tiles[22 * 24 + 17] == 0);
      // the extra life
      this.phone.put(60, 48);
      assertEquals(3, this.game.lives);
   }

   @Test
   public void powerUpsOfStageTwo() throws Exception {
      title();
      this.phone.newGame();
      this.phone.clearStage1();
      // the blast, beside the hopper, and a step back
      this.phone.put(36, 208);
      assertEquals(2, this.game.powerUp);
      Game.Hopper hopper = this.game.hoppers[this.game.hopperSlots[0]];
      // keyPressed without a release keeps '5' held through the await below.
      this.phone.display().keyPressed('5');
      // The blast lands where the player stood when the action ended, so the player keeps beside
      // the drifting hopper until then and steps back out of the blast.
      this.phone.await("the blast", 3, () -> {
         this.game.playerX = this.game.movers[hopper.moverIndex].x + (hopper.dir == 0 ? -12 : 2);
         this.game.playerY = 208;
         return this.game.blastTimer > 28;
      });
      this.phone.display().keyReleased('5');
      this.phone.hold(Phone.LEFT, 4);
      this.phone.await("the hopper's end", 3, () -> this.game.hopperCount == 0);
      // the climb, up through the gap in the floor above
      this.phone.put(28, 168);
      assertEquals(4, this.game.powerUp);
      this.phone.put(12, 168);
      this.phone.press('5');
      this.phone.await("the flight", 3, () -> this.game.playerMode == 3);
      int fuel = this.game.climbTimer;
      // Ten frames of up, about 700 ms at Phone's 70 ms per frame, must lift the player from y 168
      // to above 150 and burn fuel.
      this.phone.hold(Phone.UP, 10);
      assertTrue(this.game.playerY < 150);
      assertTrue(this.game.climbTimer < fuel);
   }

   @Test
   public void pauseMenuContinueRetryHelpQuit() throws Exception {
      title();
      this.phone.newGame();
      openPauseMenu();
      // pick uses codes, so the order of the seven choices does not matter here.
      assertEquals(7, this.game.menu.choices);
      this.phone.pick(0);
      this.phone.await("play", 2, () -> this.game.state == 54);
      this.phone.put(84, 160);
      openPauseMenu();
      // Retry after one item restores all three items and the start position.
      this.phone.pick(7);
      this.phone.await("the replay", 10, () -> this.game.state == 54 && this.game.itemsLeft == 3 && this.game.playerX == 16);
      openPauseMenu();
      this.phone.pick(5);
      this.phone.await("the help page", 2, () -> this.game.menu.state == 2);
      // '1' closes the page and returns to the menu it was opened from.
      this.phone.press('1');
      this.phone.await("the pause menu again", 2, () -> this.game.menuKind == 30 && this.game.menu.state == 1);
      this.phone.pick(6);
      this.phone.await("game over", 3, () -> this.game.menu.labels.contains(Texts.gameOverLabel));
      this.phone.await("the title", 15, () -> this.game.stage == 0 && this.game.introPhase == 2);
   }

   @Test
   public void exitSavesAndContinueReturns() throws Exception {
      title();
      this.phone.newGame();
      this.phone.put(84, 160);
      openPauseMenu();
      // Code 19 saves the stage and ends the MIDlet.
      this.phone.pick(19);
      this.phone.await("the end of the MIDlet", 15, () -> !this.game.thread.isAlive());
      restart();
      openMainMenu();
      // With a save present the main menu's first choice has code 25, which resumes it.
      assertEquals(25, this.game.menu.codes[0]);
      this.phone.pick(25);
      this.phone.await("the saved stage", 15, () -> this.game.stage == 1 && this.game.state == 54);
      assertEquals(2, this.game.itemsLeft);
      // The item taken at (84, 160) is still gone, and frozenState is null because the save is
      // read once.
      assertEquals(0, this.game.tiles[21 * 24 + 11]);
      assertEquals(null, this.game.frozenState);
   }

   @Test
   public void stageSelectOnceStageTwoWasReached() throws Exception {
      title();
      this.phone.newGame();
      this.phone.clearStage1();
      restart();
      openMainMenu();
      // After clearing stage 1 and a restart, the stage list offers two stages. '5' takes the
      // selected one, which the test expects to be stage 2.
      this.phone.pick(15);
      this.phone.await("the stage list", 2, () -> this.game.menuKind == 50);
      assertEquals(2, this.game.menu.choices);
      this.phone.press('5');
      this.phone.await("stage 2", 15, () -> this.game.stage == 2 && this.game.state == 54);
   }

   @Test
   public void aboutHelpAndInfoPagesOpenAndClose() throws Exception {
      title();
      openMainMenu();
      // Code 4 opens the info page, code 5 the help page and code 1000 the about text.
      this.phone.pick(4);
      this.phone.await("the info page", 2, () -> this.game.menu.state == 2 && this.game.menuKind == 20);
      assertTrue(this.game.menu.labels.contains("Versión " + Game.version));
      this.phone.press('1');
      this.phone.await("the main menu again", 2, () -> this.game.menuKind == 10 && this.game.menu.state == 1);
      this.phone.pick(5);
      this.phone.await("the help page", 2, () -> this.game.menu.state == 2 && this.game.menuKind == 40);
      this.phone.press('1');
      this.phone.await("the main menu again", 2, () -> this.game.menuKind == 10 && this.game.menu.state == 1);
      this.phone.pick(1000);
      this.phone.await("the about text", 2, () -> this.game.state == 1000 && this.game.nextState == 5002);
      assertEquals(this.game.pages[0][0], this.game.menu.labels.elementAt(0));
      this.phone.await("the eyes", 5, () -> this.game.eyesVisible);
      this.phone.await("the second picture", 5, () -> this.game.nextState == 5004);
      this.phone.await("the title", 15, () -> this.game.state == 54 && this.game.introPhase == 2);
   }

   @Test
   public void clearingStageTwoEndsWithTheTakeOff() throws Exception {
      title();
      this.phone.newGame();
      this.phone.clearStage1();
      this.phone.clearStage2();
      // Clearing the last stage shows the ending text, which is the fourth page, then game over
      // and the ship's take-off from the title.
      this.phone.await("the ending text", 10, () -> this.game.state == 1000 && this.game.nextState == 5011);
      assertEquals(this.game.pages[3][0], this.game.menu.labels.elementAt(0));
      this.phone.await("game over", 10, () -> this.game.menu.labels.contains(Texts.gameOverLabel));
      this.phone.await("the take-off", 10, () -> this.game.stage == 0 && this.game.introPhase > 20);
      this.phone.await("the ship's climb", 15, () -> this.game.introPhase == 25);
      this.phone.await("the plain title", 15, () -> this.game.introPhase == 2);
      assertEquals(0, this.game.gameCompleted);
   }

   @Test
   public void settingsAreKeptAcrossARestart() throws Exception {
      title();
      openMainMenu();
      this.phone.pick(2);
      this.phone.pick(3);
      this.phone.press('0');
      this.phone.await("the title", 2, () -> this.game.state == 54);
      restart();
      // Both settings read 0 after the restart, and the title's music does not start.
      assertEquals(0, this.game.musicOn);
      assertEquals(0, this.game.soundOn);
      assertEquals(-1, this.game.canvas.currentPlayer);
   }

   @Test
   public void hidingTheCanvasStopsMusicAndPauses() throws Exception {
      title();
      this.phone.newGame();
      this.phone.put(84, 160);
      assertEquals(2, this.game.canvas.currentPlayer);
      Display display = Display.getDisplay(this.game);
      // Showing another Displayable hides the canvas, and the game pauses and stops its music.
      display.setCurrent(new Form(""));
      this.phone.await("the hidden canvas", 2, () -> this.game.paused);
      assertEquals(-1, this.game.canvas.currentPlayer);
      display.setCurrent(this.game.canvas);
      // Showing the canvas again brings up the pause menu instead of resuming play.
      this.phone.await("the pause menu", 2, () -> this.game.state == 900 && this.game.menuKind == 30);
   }

   @Test
   public void exitFromTheTitleShowsTheEndingAndEnds() throws Exception {
      title();
      openMainMenu();
      // Code 9 shows the ending text, then the MIDlet leaves and its loop thread ends.
      this.phone.pick(9);
      this.phone.await("the ending text", 2, () -> this.game.state == 1000 && this.game.nextState == 5011);
      assertEquals(this.game.pages[3][0], this.game.menu.labels.elementAt(0));
      this.phone.await("the end of the MIDlet", 10, () -> MIDletBridge.getCurrentMIDlet() != this.game);
      this.phone.await("the end of the loop thread", 2, () -> !this.game.thread.isAlive());
   }
}
