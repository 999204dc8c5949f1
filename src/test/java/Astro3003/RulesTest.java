package Astro3003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, run on a started Game whose loop was stopped. */
public class RulesTest {
   static Game game;

   @BeforeClass
   public static void stoppedGame() throws Exception {
      Phone phone = Phone.start(true);
      phone.await("the loaded game", 10, () -> phone.game.state == 1000 && phone.game.nextState == 49);
      phone.stop();
      game = phone.game;
   }

   // a 24-column stage 1 with nothing in it
   void emptyMap() {
      game.mapWidth = 24;
      game.mapHeight = 24;
      game.playerX = 40;
      for (int i = 0; i < game.tiles.length; i++) {
         game.tiles[i] = 0;
      }
   }

   @Test
   public void parsePagesSplitsGroupsLinesAndStrings() {
      String[][] pages = game.parsePages("{\r\nAb\r\n\r\nCd\r\n}\r\nEf|Gh\r\n{\r\nI\r\n}".getBytes());
      assertArrayEquals(new String[] {"Ab", " ", "Cd"}, pages[0]);
      assertArrayEquals(new String[] {"Ef"}, pages[1]);
      assertArrayEquals(new String[] {"Gh"}, pages[2]);
      assertArrayEquals(new String[] {" "}, pages[3]);
      assertEquals(4, pages.length);
      // the shipped text: the about page first and the farewell fourth
      assertEquals(4, game.pages.length);
      assertEquals("Juego de plataformas", game.pages[0][0]);
      assertEquals(5, game.pages[3].length);
   }

   @Test
   public void tileAtAndCollideMaskReadTheTilesUnderABox() {
      emptyMap();
      game.tiles[24 + 1] = 31;
      assertEquals(3, game.tileAt(13, 9));
      assertEquals(25, game.lastTile);
      // negative coordinates read row and column 0
      game.tileAt(-5, -5);
      assertEquals(0, game.lastTile);
      // spans are inclusive: x 13 and w 11 read columns 1 to 3, and the mask keeps its bits
      game.tiles[3] = 3;
      assertEquals(1, game.collideMask(13, 0, 11, 0, 1));
      assertEquals(2, game.collideMask(13, 9, 0, 0, 6));
      assertEquals(0, game.collideMask(0, 16, 40, 7, 7));
      game.tiles[3] = 0;
      game.tiles[4] = 3;
      assertEquals(0, game.collideMask(13, 0, 11, 0, 1));
      // near the right edge every point in the last 16 px reads the last column
      game.tiles[23] = 3;
      game.playerX = 24 * 8 - 16;
      assertEquals(1, game.collideMask(24 * 8 - 16, 0, 0, 0, 1));
      assertEquals(1, game.tileAt(24 * 8 - 12, 0));
      assertEquals(23, game.lastTile);
   }

   @Test
   public void aClimbAboveTheMapTopEndsThereWhenItRunsOutOrLands() {
      emptyMap();
      game.playerMode = 3;
      game.climbTimer = 1;
      game.inputX = 0;
      game.inputY = 0;
      game.playerY = -6;
      game.updateClimb();
      assertEquals(0, game.playerMode);
      assertEquals(-8, game.playerY);
      // landing on row 1: the feet snap to its top and the climb ends
      game.tiles[24 + 5] = 3;
      game.climbTimer = 5;
      game.inputY = 1;
      game.playerY = -11;
      game.updateClimb();
      assertEquals(-16, game.playerY);
      assertEquals(0, game.climbTimer);
   }

   // the colour that the backdrop holds for map tile (col, row)
   int heldColour(int col, int row) {
      Backdrop backdrop = game.canvas.background;
      int[] rgb = new int[1];
      backdrop.buffer.getRGB(rgb, 0, 1, col % backdrop.cols * 8 + 4, row % backdrop.rows * 8 + 4, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void backdropRedrawsWhatWasInvalidatedOrScrolledIn() {
      game.stage = 1;
      game.frozenState = null;
      game.startStage();
      Backdrop backdrop = game.canvas.background;
      Graphics g = Image.createImage(176, 192).getGraphics();
      backdrop.setScroll(0, 0);
      backdrop.paint(g);
      int wall = heldColour(0, 0);
      assertEquals(wall, heldColour(12, 22));
      // a taken pickup names two corners; all four of its tiles are drawn again
      game.tileFlags = 8;
      game.lastTile = 21 * 24 + 11;
      game.takePickup();
      backdrop.paint(g);
      assertEquals(0, heldColour(11, 21));
      assertEquals(0, heldColour(12, 21));
      assertEquals(0, heldColour(11, 22));
      assertEquals(0, heldColour(12, 22));
      // a tile changed in view is kept as drawn until invalidated; one out of view shows once it
      // scrolls in
      game.tiles[24 + 23] = 0;
      game.tiles[24] = 0;
      backdrop.paint(g);
      assertEquals(wall, heldColour(0, 1));
      backdrop.setScroll(16, 0);
      backdrop.paint(g);
      assertEquals(0, heldColour(23, 1));
   }

   @Test
   public void menuMovesTogglesAndScrollsPages() {
      Menu menu = game.menu;
      menu.begin();
      menu.addLine(17, "-");
      menu.addOption(17, "a", 0);
      menu.addToggle(17, "b", 2, 1);
      menu.finish();
      assertEquals(-1, menu.navigate(0, 1));
      assertEquals(-1, menu.navigate(2, -1));
      assertEquals(1, menu.selection);
      // the toggle flips before its code is returned
      assertEquals(2, menu.navigate(5, 0));
      assertEquals(0, menu.getSelected());
      menu.navigate(8, 1);
      assertEquals(0, menu.navigate(5, 0));
      // the help page is taller than the play area: it scrolls while down is held, up to its end
      menu.begin();
      Texts.fillHelp(menu);
      menu.show(4, 5);
      int last = -1;
      while (menu.scroll != last) {
         last = menu.scroll;
         menu.navigate(0, 1);
      }
      assertEquals(10 + menu.labels.size() * menu.lineHeight(0) - 192, menu.scroll);
      menu.navigate(0, -1);
      assertEquals(last - 4, menu.scroll);
   }

   @Test
   public void poolsFillFreeAndReuseSlots() {
      game.initMovers();
      game.initWalkers();
      game.initPlatforms();
      int first = game.addMover(0, 0, 0, 1, 0, 0);
      int second = game.addMover(0, 0, 0, 5, 0, 0);
      game.updateMovers();
      // the finished mover is gone and the one swapped into its place was still updated
      assertEquals(1, game.moverCount);
      assertNull(game.movers[first]);
      assertEquals(1, game.movers[second].pos);
      assertEquals(first, game.addMover(0, 0, 0, 5, 0, 0));
      // a platform takes two movers, and a full mover pool refuses a walker and its own slot
      assertEquals(0, game.addPlatform(0, 0));
      assertEquals(4, game.moverCount);
      for (int i = 4; i < 12; i++) {
         game.addMover(0, 0, 0, 5, 0, 0);
      }
      assertEquals(-1, game.addMover(0, 0, 0, 5, 0, 0));
      assertEquals(-1, game.addWalker(0, 0));
      assertEquals(0, game.walkerCount);
      // clearMover removes a mover at its next step
      game.clearMover(second);
      game.updateMovers();
      assertEquals(11, game.moverCount);
      assertNull(game.movers[second]);
   }

   @Test
   public void restoreGameReadsBackWhatSaveGameWrote() {
      game.stage = 1;
      game.frozenState = null;
      game.startStage();
      Game.Mover walker = game.movers[game.walkers[game.walkerSlots[0]].moverIndex];
      walker.x = 100;
      game.walkers[game.walkerSlots[0]].dir = 1;
      game.playerX = 84;
      game.playerY = 160;
      game.facing = 1;
      game.lives = 1;
      game.tileFlags = 8;
      game.lastTile = 21 * 24 + 11;
      game.takePickup();
      game.addAnim(21 * 24 + 16, 0, 0, 1, 1, 6, 3, 0);
      game.anims[game.animSlots[game.animCount - 1]].frame = 2;
      byte[] tiles = game.tiles.clone();
      game.saveGame();

      game.frozenState = game.loadFrozen();
      assertNotNull(game.frozenState);
      game.stage = 1;
      game.startStage();
      assertEquals(84, game.playerX);
      assertEquals(160, game.playerY);
      assertEquals(1, game.facing);
      assertEquals(2, game.itemsLeft);
      assertArrayEquals(tiles, game.tiles);
      assertEquals(1, game.walkerCount);
      walker = game.movers[game.walkers[game.walkerSlots[0]].moverIndex];
      assertEquals(100, walker.x);
      assertEquals(168, walker.y);
      assertEquals(1, game.walkers[game.walkerSlots[0]].dir);
      Game.TileAnim anim = game.anims[game.animSlots[game.animCount - 1]];
      assertEquals(21 * 24 + 16, anim.dst);
      assertEquals(2, anim.frame);
      assertEquals(6, anim.frames);
      // the save is used once
      assertNull(game.frozenState);
      assertNull(game.loadFrozen());
   }
}
