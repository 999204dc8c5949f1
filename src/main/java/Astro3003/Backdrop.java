package Astro3003;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scrolling tile layer. It keeps the tiles it drew in an off-screen image of the view plus a
 * margin, used as a ring: map tile (col, row) is held in cell (col % cols, row % rows). paint
 * draws again only the tiles that scrolled in or were invalidated.
 */
public final class Backdrop {
   Image buffer;
   Graphics bufferGraphics;
   int viewW;
   int viewH;
   int cols;
   int rows;
   // the tile each cell holds, as row << 10 | col, or -1 when it must be drawn again
   int[] held;
   byte[] tiles;
   int mapCols;
   int mapRows;
   Image tileImage;
   int fillTile;
   int scrollX;
   int scrollY;
   // tiles invalidated since the last paint, as one box; empty while dirtyRight < dirtyLeft
   int dirtyLeft;
   int dirtyTop;
   int dirtyRight = -1;
   int dirtyBottom = -1;

   public final void setViewSize(int varWidth, int varHeight) {
      this.viewW = varWidth;
      this.viewH = varHeight;
      this.cols = varWidth / 8 + 2;
      this.rows = varHeight / 8 + 2;
      this.buffer = Image.createImage(this.cols * 8, this.rows * 8);
      this.bufferGraphics = this.buffer.getGraphics();
      this.held = new int[this.cols * this.rows];
      this.forgetAll();
   }
   /**
    * tiles is read live, so changes made in place show once they are invalidated. fillTile is the
    * sheet tile drawn for every cell outside the map: GameCanvas passes 0x1d, a wall in Game's flag
    * table.
    */
   public final void setMap(byte[] varTiles, int varColumns, int varRows, Image varTileImage, int varFillTile) {
      this.tiles = varTiles;
      this.mapCols = varColumns;
      this.mapRows = varRows;
      this.tileImage = varTileImage;
      this.fillTile = varFillTile;
      this.forgetAll();
   }
   public final void setScroll(int varX, int varY) {
      this.scrollX = varX;
      this.scrollY = varY;
   }
   public final void invalidateTile(int varCol, int varRow) {
      this.invalidateRect(varCol, varRow, 1, 1);
   }
   public final void invalidateRect(int varCol, int varRow, int varWidth, int varHeight) {
      if (this.dirtyRight < this.dirtyLeft) {
         this.dirtyLeft = varCol;
         this.dirtyTop = varRow;
         this.dirtyRight = varCol + varWidth - 1;
         this.dirtyBottom = varRow + varHeight - 1;
         return;
      }
      this.dirtyLeft = Math.min(this.dirtyLeft, varCol);
      this.dirtyTop = Math.min(this.dirtyTop, varRow);
      this.dirtyRight = Math.max(this.dirtyRight, varCol + varWidth - 1);
      this.dirtyBottom = Math.max(this.dirtyBottom, varRow + varHeight - 1);
   }
   final void forgetAll() {
      for (int i = 0; i < this.held.length; i++) {
         this.held[i] = -1;
      }
   }
   public final void paint(Graphics g) {
      if (this.dirtyRight >= this.dirtyLeft) {
         for (int i = 0; i < this.held.length; i++) {
            int col = this.held[i] & 1023;
            int row = this.held[i] >> 10;
            if (col >= this.dirtyLeft && col <= this.dirtyRight && row >= this.dirtyTop && row <= this.dirtyBottom) {
               this.held[i] = -1;
            }
         }
         this.dirtyRight = this.dirtyLeft - 1;
      }
      for (int row = this.scrollY / 8; row <= (this.scrollY + this.viewH - 1) / 8; row++) {
         for (int col = this.scrollX / 8; col <= (this.scrollX + this.viewW - 1) / 8; col++) {
            int cell = row % this.rows * this.cols + col % this.cols;
            if (this.held[cell] != (row << 10 | col)) {
               this.held[cell] = row << 10 | col;
               this.drawTile(col % this.cols * 8, row % this.rows * 8, col < this.mapCols && row < this.mapRows ? this.tiles[row * this.mapCols + col] & 0xff : this.fillTile);
            }
         }
      }
      // The ring is drawn up to four times, so that its wrapped parts meet inside the view.
      int x = -(this.scrollX % (this.cols * 8));
      int y = -(this.scrollY % (this.rows * 8));
      g.drawImage(this.buffer, x, y, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.buffer, x + this.cols * 8, y, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.buffer, x, y + this.rows * 8, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.buffer, x + this.cols * 8, y + this.rows * 8, Graphics.LEFT | Graphics.TOP);
   }
   // The sheet is 32 tiles wide and indexed by the tile value read as an unsigned byte.
   final void drawTile(int varX, int varY, int varTile) {
      this.bufferGraphics.setClip(varX, varY, 8, 8);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.fillRect(varX, varY, 8, 8);
      this.bufferGraphics.drawImage(this.tileImage, varX - (varTile & 31) * 8, varY - (varTile >> 5) * 8, Graphics.LEFT | Graphics.TOP);
   }
}
