package Astro3003;

import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Game in MicroEmulator's headless host, as the README's start does, and plays it
 * through the canvas with the phone's key codes. Records are kept in files under target/, so that
 * a restart finds what the last run saved.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static final File HOME = new File("target/phone-home").getAbsoluteFile();

   static {
      System.setProperty("user.home", HOME.getPath());
   }

   final Game game;

   Phone(Game game) {
      this.game = game;
   }

   /** A new start; fresh forgets what earlier runs stored. */
   static Phone start(boolean fresh) throws Exception {
      if (fresh) {
         delete(HOME);
      }
      Object before = MIDletBridge.getCurrentMIDlet();
      Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Astro3003.Game"});
      long end = System.currentTimeMillis() + 10000;
      while (!(MIDletBridge.getCurrentMIDlet() instanceof Game) || MIDletBridge.getCurrentMIDlet() == before) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the MIDlet did not start");
         }
         Thread.sleep(20);
      }
      return new Phone((Game)MIDletBridge.getCurrentMIDlet());
   }

   /** Starts fresh and waits for the title with the logo up. */
   static Phone title() throws Exception {
      Phone phone = start(true);
      phone.await("the title", 20, () -> phone.game.state == 54 && phone.game.stage == 0 && phone.game.introPhase == 2);
      return phone;
   }

   static void delete(File file) {
      File[] files = file.listFiles();
      if (files != null) {
         for (File f : files) {
            delete(f);
         }
      }
      file.delete();
   }

   DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(this.game).getDisplayAccess();
   }

   void frames(int count) throws InterruptedException {
      Thread.sleep(count * 70L);
   }

   void hold(int key, int frameCount) throws InterruptedException {
      display().keyPressed(key);
      frames(frameCount);
      display().keyReleased(key);
      frames(2);
   }

   void press(int key) throws InterruptedException {
      hold(key, 2);
   }

   void await(String what, int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + this.game.state + ", stage " + this.game.stage + ")");
         }
         Thread.sleep(10);
      }
   }

   /** Opens the main menu from the title and picks the option with this code. */
   void pick(int code) throws InterruptedException {
      while (this.game.menu.codes[this.game.menu.selectedLine()] != code) {
         press(DOWN);
      }
      press('5');
   }

   /** Starts a new game from the title and waits for play on stage 1. */
   void newGame() throws InterruptedException {
      press('5');
      await("the main menu", 5, () -> this.game.state == 900);
      pick(1);
      await("stage 1", 20, () -> this.game.stage == 1 && this.game.state == 54);
   }

   /** Puts the player at (x, y) in pixels; the loop takes over from there. */
   void put(int x, int y) throws InterruptedException {
      this.game.playerX = x;
      this.game.playerY = y;
      frames(2);
   }

   /** Walks right until the stage ends. */
   void walkOut() throws InterruptedException {
      display().keyPressed(RIGHT);
      await("the stage's end", 10, () -> this.game.stageResult == 2);
      display().keyReleased(RIGHT);
   }

   /** Takes the items of stage 1, whose door then opens, and leaves it for stage 2. */
   void clearStage1() throws InterruptedException {
      put(84, 160);
      put(44, 104);
      put(132, 104);
      await("the door", 5, () -> this.game.tiles[5 * 24 + 18] == 0);
      put(120, 48);
      walkOut();
      await("stage 2", 20, () -> this.game.stage == 2 && this.game.state == 54);
   }

   /** The same for stage 2, the last one. */
   void clearStage2() throws InterruptedException {
      put(108, 208);
      put(100, 168);
      put(36, 112);
      put(108, 112);
      await("the door", 5, () -> this.game.tiles[13 * 24 + 18] == 0);
      put(120, 112);
      walkOut();
   }

   /** Ends the MIDlet's loop, so that destroyApp runs and the thread stops. */
   void stop() throws InterruptedException {
      this.game.quit = 1;
      this.game.thread.join(5000);
   }
}
