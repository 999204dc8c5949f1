package Astro3003;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menus, banners and text pages, drawn over the play area. Lines are added between begin and
 * one of finish (choices to move through), commit (lines only shown, centred) or show (a page
 * drawn from a point, which scrolls while up or down is held).
 */
public final class Menu {
   int width;
   int height;
   // non-zero while the menu is open
   int active = 0;
   // 1 for a list of choices, 2 for a page from show, 0 otherwise
   int state = 0;
   // non-zero while the menu has to be drawn again
   int redrawPending = 0;
   // the chosen row, counted among the choices only
   int selection;
   Vector labels = new Vector();
   int[] styles = new int[64];
   // the code of each line, -1 for a line that is not a choice
   int[] codes = new int[64];
   // the value of each toggle, -1 for a line that is not a toggle
   int[] values = new int[64];
   int choices;
   int pageX;
   int pageY;
   int scroll;

   public Menu(int varWidth, int varHeight) {
      this.width = varWidth;
      this.height = varHeight;
   }
   public final void begin() {
      this.labels.removeAllElements();
      this.choices = 0;
      this.selection = 0;
      this.scroll = 0;
   }
   final void add(int varStyle, String varLabel, int varCode, int varValue) {
      int i = this.labels.size();
      this.labels.addElement(varLabel);
      this.styles[i] = varStyle;
      this.codes[i] = varCode;
      this.values[i] = varValue;
   }
   // A line of text, broken into as many lines as the play area's width needs.
   public final void addText(int varStyle, String varText) {
      Font font = this.fontOf(varStyle);
      int start = 0;
      int end = 0;
      while (end < varText.length()) {
         int next = varText.indexOf(' ', end + 1);
         if (next < 0) {
            next = varText.length();
         }
         if (end > start && font.stringWidth(varText.substring(start, next)) > this.width - 12) {
            this.add(varStyle, varText.substring(start, end), -1, -1);
            start = end + 1;
         }
         end = next;
      }
      this.add(varStyle, varText.substring(start), -1, -1);
   }
   public final void addLine(int varStyle, String varText) {
      this.add(varStyle, varText, -1, -1);
   }
   public final void addOption(int varStyle, String varLabel, int varCode) {
      this.add(varStyle, varLabel, varCode, -1);
      this.choices++;
   }
   public final void addToggle(int varStyle, String varLabel, int varCode, int varValue) {
      this.add(varStyle, varLabel, varCode, varValue);
      this.choices++;
   }
   public final void finish() {
      this.open(1);
   }
   public final void commit() {
      this.open(0);
   }
   public final void show(int varX, int varY) {
      this.pageX = varX;
      this.pageY = varY;
      this.open(2);
   }
   final void open(int varState) {
      this.state = varState;
      this.active = 1;
      this.redrawPending = 1;
   }
   public final void close() {
      this.active = 0;
      this.state = 0;
   }
   /**
    * key is 2 (up), 8 (down) or 5 (select) on a fresh press and 0 otherwise. Returns the chosen
    * code on 5, after a toggle has flipped its value, and -1 otherwise.
    */
   public final int navigate(int varKey, int varInputY) {
      if (this.state == 2) {
         int varMax = Math.max(0, this.pageY * 2 + this.labels.size() * this.lineHeight(0) - this.height);
         int varScroll = Math.min(varMax, Math.max(0, this.scroll + varInputY * 4));
         if (varScroll != this.scroll) {
            this.scroll = varScroll;
            this.redrawPending = 1;
         }
         return -1;
      }
      if (this.state != 1 || this.choices == 0) {
         return -1;
      }
      switch (varKey) {
         case 2: {
            this.selection = (this.selection + this.choices - 1) % this.choices;
            this.redrawPending = 1;
            return -1;
         }
         case 8: {
            this.selection = (this.selection + 1) % this.choices;
            this.redrawPending = 1;
            return -1;
         }
         case 5: {
            int i = this.selectedLine();
            if (this.values[i] != -1) {
               this.values[i] = 1 - this.values[i];
            }
            this.redrawPending = 1;
            return this.codes[i];
         }
         default:
            return -1;
      }
   }
   // The value of the chosen toggle.
   public final int getSelected() {
      return this.values[this.selectedLine()];
   }
   final int selectedLine() {
      int varChoice = -1;
      for (int i = 0; i < this.labels.size(); i++) {
         if (this.codes[i] != -1 && ++varChoice == this.selection) {
            return i;
         }
      }
      return 0;
   }
   // Style bit 256 marks the banners, drawn in a large bold font.
   final Font fontOf(int varStyle) {
      if ((varStyle & 256) != 0) {
         return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      }
      return Font.getDefaultFont();
   }
   final int lineHeight(int varLine) {
      return this.fontOf(this.styles[varLine]).getHeight() + 2;
   }
   final String textOf(int varLine) {
      String varLabel = (String)this.labels.elementAt(varLine);
      if (this.values[varLine] == -1) {
         return varLabel;
      }
      return varLabel + (this.values[varLine] != 0 ? " [X]" : " [ ]");
   }
   /**
    * Draws the menu when it changed since it was last drawn; the canvas keeps what was drawn. A
    * page covers the play area; a list or lines are a box sized to them, centred.
    */
   public final void paint(Graphics g) {
      if (this.redrawPending == 0) {
         return;
      }
      this.redrawPending = 0;
      int varCount = this.labels.size();
      int varBoxW = 0;
      int varBoxH = 8;
      for (int i = 0; i < varCount; i++) {
         varBoxW = Math.max(varBoxW, this.fontOf(this.styles[i]).stringWidth(this.labels.elementAt(i) + " [X]") + 12);
         varBoxH += this.lineHeight(i);
      }
      int varBoxX = (this.width - varBoxW) / 2;
      int varBoxY = (this.height - varBoxH) / 2;
      if (this.state == 2) {
         varBoxX = 0;
         varBoxY = 0;
         varBoxW = this.width;
         varBoxH = this.height;
      }
      g.setClip(0, 0, this.width, this.height);
      g.setColor(0x102060);
      g.fillRect(varBoxX, varBoxY, varBoxW - 1, varBoxH - 1);
      g.setColor(0xFFFFFF);
      g.drawRect(varBoxX, varBoxY, varBoxW - 1, varBoxH - 1);
      int varY = this.state == 2 ? this.pageY - this.scroll : varBoxY + 4;
      for (int i = 0; i < varCount; i++) {
         if (this.state == 1 && i == this.selectedLine()) {
            g.setColor(0xC04000);
            g.fillRect(varBoxX + 2, varY, varBoxW - 5, this.lineHeight(i) - 1);
         }
         g.setColor(0xFFFFFF);
         g.setFont(this.fontOf(this.styles[i]));
         int varAnchor = this.styles[i] & ~256;
         int varX = (varAnchor & Graphics.HCENTER) != 0 ? varBoxX + varBoxW / 2 : varBoxX + this.pageX;
         g.drawString(this.textOf(i), varX, varY + 1, varAnchor);
         varY += this.lineHeight(i);
      }
   }
}
