package Astro3003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** One short test for each job, played through the MIDlet as the emulator runs it. */
public class JobsTest {
   Phone phone;

   @After
   public void stop() throws Exception {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   @Test
   public void startShowsSplashesThenTitleWithMusic() throws Exception {
      this.phone = Phone.start(true);
      Game game = this.phone.game;
      this.phone.await("the first splash", 5, () -> game.state == 1000 && game.nextState == 2);
      this.phone.await("the loading splash", 5, () -> game.nextState == 49);
      this.phone.await("the title", 15, () -> game.state == 54 && game.stage == 0 && game.introPhase == 2);
      assertEquals(1, game.canvas.currentPlayer);
      assertEquals(32, game.doorY);
   }
}
